/*
 * Legality holds five float scores of a card's legality check in a native object behind a Seq.Ref.
 * Every value is read through native getters, so equality and hashing follow the native state at
 * call time. Card compares and prints its Legality through these methods. The static initializer
 * runs Pelmelix.touch() before first use.
 */
package pelmelix;

import go.Seq;

import java.util.Arrays;

public final class Legality implements Seq.Proxy {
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
   * Adopts an existing native handle.
   */
  Legality(Seq.Ref ref) { this.ref = ref; }
  
  public Legality() { this.ref = __New(); }
  
  private static native Seq.Ref __New();
  
  /**
   * All five scores are primitive floats compared with !=, so there is no null handling and the
   * first differing score returns false.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Legality)) {
      return false;
    }
    Legality that = (Legality)o;
    if (this.getEdited() != that.getEdited()) {
      return false;
    }
    if (this.getIdPhoto() != that.getIdPhoto()) {
      return false;
    }
    if (this.getPhotocopy() != that.getPhotocopy()) {
      return false;
    }
    if (this.getScreen() != that.getScreen()) {
      return false;
    }
    if (this.getTempIdPhoto() != that.getTempIdPhoto()) {
      return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    // Boxes the five floats to Float so that Arrays.hashCode can combine them in the same order
    // equals checks them.
    return Arrays.hashCode(new Object[] {getEdited(), getIdPhoto(), getPhotocopy(), getScreen(), getTempIdPhoto()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Legality").append("{");
    b.append("Edited:").append(getEdited()).append(",");
    b.append("IdPhoto:").append(getIdPhoto()).append(",");
    b.append("Photocopy:").append(getPhotocopy()).append(",");
    b.append("Screen:").append(getScreen()).append(",");
    b.append("TempIdPhoto:").append(getTempIdPhoto()).append(",");
    // Each score is followed by a comma, so the text ends with ",}".
    return b.append("}").toString();
  }
  
  public final native float getEdited();
  public final native void setEdited(float v);
  
  public final native float getIdPhoto();
  public final native void setIdPhoto(float v);
  
  public final native float getPhotocopy();
  public final native void setPhotocopy(float v);
  
  public final native float getScreen();
  public final native void setScreen(float v);
  
  public final native float getTempIdPhoto();
  public final native void setTempIdPhoto(float v);
}
