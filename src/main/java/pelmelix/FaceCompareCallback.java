package pelmelix;

// FaceCompareCallback 人脸比对回调
public abstract interface FaceCompareCallback {
  
  // fcCallback 回调入口
  public abstract void fcCallback(FPRel r, long code, Exception e);
}
