package pelmelix;

import go.Seq;

/**
 * Holds only statics. Its static initializer runs Seq.touch() before _init(), so the binding
 * runtime is ready before this package's native setup. Every class in the package calls touch() in
 * its own static block to trigger this.
 */
public abstract class Pelmelix {
  static { Seq.touch(); _init(); }
  
  private Pelmelix() {} // uninstantiable
  
  // touch is called from other bound packages to initialize this package
  public static void touch() {}
  
  /**
   * Runs once, from the static initializer.
   */
  private static native void _init();
  
  /**
   * Status codes: SUCCESS is zero, and each error kind is a multiple of 1000.
   */
  public static final long SUCCESS = 0;
  
  public static final long PARAM_INVALID = 1000;
  
  public static final long IO_ERROR = 2000;
  
  public static final long JSON_DECODE_ERROR = 3000;
  
  public static final long OTHER_ERROR = 5000;
  
  public static final String COMPARE_API = "https://api-cn.faceplusplus.com/facepp/v3/compare";
  
  public static final String OCR_API = "https://api-cn.faceplusplus.com/cardpp/v1/ocridcard";
  
  public static final String ID_CARD_FRONT = "front";
  
  public static final String ID_CARD_BACK = "back";
  
  // base64DecodeToString 加密字节码输出为string
  //  src 加密字节码
  public static native String base64DecodeToString(byte[] src);
  
  // base64Decode 解密字节码
  //  src 加密字节码
  public static native byte[] base64Decode(byte[] src);
  
  // base64Encode 字节码加密
  //  src 原始字节码
  public static native byte[] base64Encode(byte[] src);
  
  // base64EncodeToString 字节码加密输出为string
  //  src 原始字节码
  public static native String base64EncodeToString(byte[] src);
  
  public static native String base64DecodeStringToString(String src);
  
  public static native byte[] base64DecodeString(String src);
  
  // fppFaceCompare 人脸识别
  //  f1 人脸图片1
  //  f2 人脸图片2
  //  key face++ api key
  //  secret face++ api secret
  //  cb 回调函数
  public static native void fppFaceCompare(byte[] f1, byte[] f2, String key, String secret, FaceCompareCallback cb);
  
  // fppIdCardOcr 证件识别
  //  p 证件图片
  //  key face++ api key
  //  secret face++ api secret
  //  cb 回调函数
  public static native void fppIdCardOcr(byte[] p, String key, String secret, IdCardOcrCallback cb);
  /**
   * Java face of a callback implemented on the Go side. fcCallback is forwarded to native code,
   * and incRefnum keeps the Go object alive while its number is in use.
   */
  private static final class proxyFaceCompareCallback implements Seq.Proxy, FaceCompareCallback {
    private final Seq.Ref ref;
    
    @Override public final int incRefnum()	{
      Seq.incGoRef(ref.refnum);
      return ref.refnum;
    }
    
    proxyFaceCompareCallback(Seq.Ref ref) { this.ref = ref; }
    
    @Override public native void fcCallback(FPRel r, long code, Exception e);
  }
  /**
   * Same arrangement for the ID card OCR callback, forwarding icoCallback to native code.
   */
  private static final class proxyIdCardOcrCallback implements Seq.Proxy, IdCardOcrCallback {
    private final Seq.Ref ref;
    
    @Override public final int incRefnum()	{
      Seq.incGoRef(ref.refnum);
      return ref.refnum;
    }
    
    proxyIdCardOcrCallback(Seq.Ref ref) { this.ref = ref; }
    
    @Override public native void icoCallback(ICORel r, long code, Exception e);
  }
}
