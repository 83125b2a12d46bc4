/*
 * FPRel holds one face-comparison result in a native object reached through a Seq.Ref. Its fields
 * are read only through native getters, so equality, hashing and printing reflect the native
 * values at call time. Thresholds is a nested native wrapper and is compared and printed through
 * its own methods. The static initializer runs Pelmelix.touch() before first use.
 */
package pelmelix;

import go.Seq;

import java.util.Arrays;

// FPRel 人脸比对返回值
public final class FPRel implements Seq.Proxy {
  static { Pelmelix.touch(); }
  
  private final Seq.Ref ref;
  
  /**
   * Adds a Go-side reference for ref.refnum through Seq and returns that number.
   */
  @Override public final int incRefnum()	{
    Seq.incGoRef(ref.refnum);
    return ref.refnum;
  }
  
  /**
   * Adopts an existing native handle without allocating.
   */
  FPRel(Seq.Ref ref) { this.ref = ref; }
  
  public FPRel() { this.ref = __New(); }
  
  private static native Seq.Ref __New();
  
  /**
   * Confidence is a float compared with !=, and timeUsed is a long. The two strings are null-safe,
   * and Thresholds is compared by value through its equals.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof FPRel)) {
      return false;
    }
    FPRel that = (FPRel)o;
    if (this.getConfidence() != that.getConfidence()) {
      return false;
    }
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
    Thresholds thisThresholds = this.getThresholds();
    Thresholds thatThresholds = that.getThresholds();
    if (thisThresholds == null) {
      if (thatThresholds != null)  {
        return false;
      }
    } else if (!thisThresholds.equals(thatThresholds)) {
      return false;
    }
    if (this.getTimeUsed() != that.getTimeUsed()) {
      return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    // Confidence and timeUsed are boxed to Float and Long so that Arrays.hashCode can combine all
    // five values, which are the same fields equals checks.
    return Arrays.hashCode(new Object[] {getConfidence(), getErrorMessage(), getRequestId(), getThresholds(), getTimeUsed()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("FPRel").append("{");
    b.append("Confidence:").append(getConfidence()).append(",");
    b.append("ErrorMessage:").append(getErrorMessage()).append(",");
    b.append("RequestId:").append(getRequestId()).append(",");
    b.append("Thresholds:").append(getThresholds()).append(",");
    b.append("TimeUsed:").append(getTimeUsed()).append(",");
    // Output always ends with ",}", because each field appends a trailing comma.
    return b.append("}").toString();
  }
  
  public final native float getConfidence();
  public final native void setConfidence(float v);
  
  public final native String getErrorMessage();
  public final native void setErrorMessage(String v);
  
  public final native String getRequestId();
  public final native void setRequestId(String v);
  
  public final native Thresholds getThresholds();
  public final native void setThresholds(Thresholds v);
  
  public final native long getTimeUsed();
  public final native void setTimeUsed(long v);
}
