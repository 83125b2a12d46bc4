package pelmelix;

// IdCardOcrCallback 证件识别回调
public abstract interface IdCardOcrCallback {
  
  // icoCallback 证件识别的回调
  //  r http请求返回值的处理结果
  //  code 远程服务返回码
  //  e 执行错误信息
  public abstract void icoCallback(ICORel r, long code, Exception e);
}
