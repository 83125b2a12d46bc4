/*
 * Thresholds holds three float values for a comparison result in a native object behind a Seq.Ref,
 * read through native getters. FPRel compares and prints its Thresholds through these methods. The
 * static initializer runs Pelmelix.touch() first.
 */
package pelmelix;

import go.Seq;

import java.util.Arrays;

// Thresholds 阈值
public final class Thresholds implements Seq.Proxy {
  static { Pelmelix.touch(); }
  
  private final Seq.Ref ref;
  
  /**
   * Adds a Go-side reference for ref.refnum and returns it.
   */
  @Override public final int incRefnum()	{
    Seq.incGoRef(ref.refnum);
    return ref.refnum;
  }
  
  Thresholds(Seq.Ref ref) { this.ref = ref; }
  
  public Thresholds() { this.ref = __New(); }
  
  private static native Seq.Ref __New();
  
  /**
   * The three floats are compared with !=, and the first mismatch returns false.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Thresholds)) {
      return false;
    }
    Thresholds that = (Thresholds)o;
    if (this.getE13() != that.getE13()) {
      return false;
    }
    if (this.getE14() != that.getE14()) {
      return false;
    }
    if (this.getE15() != that.getE15()) {
      return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    // Hashes the same three values, each boxed to Float.
    return Arrays.hashCode(new Object[] {getE13(), getE14(), getE15()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Thresholds").append("{");
    b.append("E13:").append(getE13()).append(",");
    b.append("E14:").append(getE14()).append(",");
    b.append("E15:").append(getE15()).append(",");
    return b.append("}").toString();
  }
  
  public final native float getE13();
  public final native void setE13(float v);
  
  public final native float getE14();
  public final native void setE14(float v);
  
  public final native float getE15();
  public final native void setE15(float v);
}
