/*
 * ICORel holds one ID-card OCR result in a native object behind a Seq.Ref. The recognized cards
 * are not Java fields: getCardCount reports how many exist, and getCard(i) fetches one by index
 * from the native side. equals, hashCode and toString use only the error message, request id and
 * time used.
 */
package pelmelix;

import go.Seq;

import java.util.Arrays;

// ICORel idCard ocr返回值
public final class ICORel implements Seq.Proxy {
  static { Pelmelix.touch(); }
  
  private final Seq.Ref ref;
  
  /**
   * Adds a Go-side reference for ref.refnum through Seq and returns it.
   */
  @Override public final int incRefnum()	{
    Seq.incGoRef(ref.refnum);
    return ref.refnum;
  }
  
  /**
   * Wraps an existing handle and allocates nothing.
   */
  ICORel(Seq.Ref ref) { this.ref = ref; }
  
  public ICORel() { this.ref = __New(); }
  
  private static native Seq.Ref __New();
  
  /**
   * Only three values take part, and the cards reached through getCard are not compared.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ICORel)) {
      return false;
    }
    ICORel that = (ICORel)o;
    String thisErrorMessage = this.getErrorMessage();
    String thatErrorMessage = that.getErrorMessage();
    if (thisErrorMessage == null) {
      if (thatErrorMessage != null)  {
        return false;
      }
    } else if (!thisErrorMessage.equals(thatErrorMessage)) {
      return false;
    }
    String thisRequestId = this.getRequestId();
    String thatRequestId = that.getRequestId();
    if (thisRequestId == null) {
      if (thatRequestId != null)  {
        return false;
      }
    } else if (!thisRequestId.equals(thatRequestId)) {
      return false;
    }
    if (this.getTimeUsed() != that.getTimeUsed()) {
      return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    // Hashes the same three values equals compares, with timeUsed boxed to Long.
    return Arrays.hashCode(new Object[] {getErrorMessage(), getRequestId(), getTimeUsed()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ICORel").append("{");
    b.append("ErrorMessage:").append(getErrorMessage()).append(",");
    b.append("RequestId:").append(getRequestId()).append(",");
    b.append("TimeUsed:").append(getTimeUsed()).append(",");
    return b.append("}").toString();
  }
  
  // getCard 获取识别到的证件信息
  //  i 证件编号
  public native Card getCard(long i);
  
  // getCardCount 获取识别的证件个数
  public native long getCardCount();
  
  public final native String getErrorMessage();
  public final native void setErrorMessage(String v);
  
  public final native String getRequestId();
  public final native void setRequestId(String v);
  
  public final native long getTimeUsed();
  public final native void setTimeUsed(long v);
}
