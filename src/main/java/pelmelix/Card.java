/*
 * Card wraps one native identity-document record through a Seq.Ref, and every field lives on the
 * native side. Each field is read and written only through native getter and setter pairs, so
 * equals, hashCode and toString call those getters on each use and never read Java fields. The
 * static initializer calls Pelmelix.touch() so the package's native setup runs before any Card
 * exists. A Card either adopts an existing handle or allocates a new native record through __New.
 */
package pelmelix;

import go.Seq;

import java.util.Arrays;

// Card 检测到的证件信息
public final class Card implements Seq.Proxy {
  static { Pelmelix.touch(); }
  
  /**
   * The only Java-side state is this handle to the native record, and it is fixed for the
   * wrapper's lifetime.
   */
  private final Seq.Ref ref;
  
  /**
   * Asks Seq to add one reference to the native object at ref.refnum, then returns that same
   * number so the caller can pass the object across the boundary.
   */
  @Override public final int incRefnum()	{
    Seq.incGoRef(ref.refnum);
    return ref.refnum;
  }
  
  /**
   * Wraps a handle that already exists and does not allocate a new native record.
   */
  Card(Seq.Ref ref) { this.ref = ref; }
  
  /**
   * Allocates a new native record through __New and keeps its handle.
   */
  public Card() { this.ref = __New(); }
  
  private static native Seq.Ref __New();
  
  /**
   * Compares values read through the getters, not handles, so two wrappers around different native
   * records with equal fields are equal. For each string field, two nulls match and a single null
   * does not. Legality is compared with its own equals, which also compares values.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Card)) {
      return false;
    }
    Card that = (Card)o;
    String thisAddress = this.getAddress();
    String thatAddress = that.getAddress();
    if (thisAddress == null) {
      if (thatAddress != null)  {
        return false;
      }
    } else if (!thisAddress.equals(thatAddress)) {
      return false;
    }
    String thisBirthday = this.getBirthday();
    String thatBirthday = that.getBirthday();
    if (thisBirthday == null) {
      if (thatBirthday != null)  {
        return false;
      }
    } else if (!thisBirthday.equals(thatBirthday)) {
      return false;
    }
    String thisGender = this.getGender();
    String thatGender = that.getGender();
    if (thisGender == null) {
      if (thatGender != null)  {
        return false;
      }
    } else if (!thisGender.equals(thatGender)) {
      return false;
    }
    String thisIdCardNum = this.getIdCardNum();
    String thatIdCardNum = that.getIdCardNum();
    if (thisIdCardNum == null) {
      if (thatIdCardNum != null)  {
        return false;
      }
    } else if (!thisIdCardNum.equals(thatIdCardNum)) {
      return false;
    }
    String thisIssued = this.getIssued();
    String thatIssued = that.getIssued();
    if (thisIssued == null) {
      if (thatIssued != null)  {
        return false;
      }
    } else if (!thisIssued.equals(thatIssued)) {
      return false;
    }
    Legality thisLegality = this.getLegality();
    Legality thatLegality = that.getLegality();
    if (thisLegality == null) {
      if (thatLegality != null)  {
        return false;
      }
    } else if (!thisLegality.equals(thatLegality)) {
      return false;
    }
    String thisName = this.getName();
    String thatName = that.getName();
    if (thisName == null) {
      if (thatName != null)  {
        return false;
      }
    } else if (!thisName.equals(thatName)) {
      return false;
    }
    String thisRace = this.getRace();
    String thatRace = that.getRace();
    if (thisRace == null) {
      if (thatRace != null)  {
        return false;
      }
    } else if (!thisRace.equals(thatRace)) {
      return false;
    }
    String thisSide = this.getSide();
    String thatSide = that.getSide();
    if (thisSide == null) {
      if (thatSide != null)  {
        return false;
      }
    } else if (!thisSide.equals(thatSide)) {
      return false;
    }
    // Type is a primitive long, so plain != decides it with no null case.
    if (this.getType() != that.getType()) {
      return false;
    }
    String thisValidDate = this.getValidDate();
    String thatValidDate = that.getValidDate();
    if (thisValidDate == null) {
      if (thatValidDate != null)  {
        return false;
      }
    } else if (!thisValidDate.equals(thatValidDate)) {
      return false;
    }
    return true;
  }
  
  /**
   * Uses the same eleven getter values as equals, so equal cards hash alike. getType is boxed to
   * Long. Values are read live, so a setter call changes the hash of a card already stored in a
   * hash-based collection.
   */
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getAddress(), getBirthday(), getGender(), getIdCardNum(), getIssued(), getLegality(), getName(), getRace(), getSide(), getType(), getValidDate()});
  }
  
  /**
   * Every field, including the last, is followed by a comma, for example
   * "Card{Address:x,...,ValidDate:y,}". Null fields print as "null", and Legality prints through
   * its own toString.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Card").append("{");
    b.append("Address:").append(getAddress()).append(",");
    b.append("Birthday:").append(getBirthday()).append(",");
    b.append("Gender:").append(getGender()).append(",");
    b.append("IdCardNum:").append(getIdCardNum()).append(",");
    b.append("Issued:").append(getIssued()).append(",");
    b.append("Legality:").append(getLegality()).append(",");
    b.append("Name:").append(getName()).append(",");
    b.append("Race:").append(getRace()).append(",");
    b.append("Side:").append(getSide()).append(",");
    b.append("Type:").append(getType()).append(",");
    b.append("ValidDate:").append(getValidDate()).append(",");
    return b.append("}").toString();
  }
  
  // isIdCard 被检测的证件是否为身份证
  public native boolean isIdCard();
  
  // mayIdPhoto id照
  public native boolean mayIdPhoto();
  
  /**
   * Each getter reads the native field on every call, and nothing is cached in Java.
   */
  public final native String getAddress();
  public final native void setAddress(String v);
  
  public final native String getBirthday();
  public final native void setBirthday(String v);
  
  public final native String getGender();
  public final native void setGender(String v);
  
  public final native String getIdCardNum();
  public final native void setIdCardNum(String v);
  
  public final native String getIssued();
  public final native void setIssued(String v);
  
  public final native Legality getLegality();
  public final native void setLegality(Legality v);
  
  public final native String getName();
  public final native void setName(String v);
  
  public final native String getRace();
  public final native void setRace(String v);
  
  public final native String getSide();
  public final native void setSide(String v);
  
  /**
   * Type is the one numeric field here, carried as a long rather than a string.
   */
  public final native long getType();
  public final native void setType(long v);
  
  public final native String getValidDate();
  public final native void setValidDate(String v);
}
