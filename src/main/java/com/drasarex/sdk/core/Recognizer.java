package com.drasarex.sdk.core;

//识别器，接收相机图片数据，对目标进行识别，返回识别结果
public class Recognizer extends Object {

  protected Recognizer(long self) {
     this.self = self;
  }

  //初始化识别器
  //@gallery 模型
  public void initialize(Gallery gallery) {
    // Unlike Tracker.initialize, the gallery handle is not checked, so a released gallery passes
    // -1.
    if (self > 0) {
      NativeInterface.recognizerInitialize(self,gallery.getCPtr());
    }
  }

  /**
   * recogExtType is sent by ordinal, so its declaration order matters.
   */
  public void setOptions(RecognitionOptions options) {
    if (self > 0) {
      NativeInterface.setRecognizeOptions(self, options.enableExtendedDistance,
          options.enableWideViewAngle, options.recogExtType.ordinal());
    }
  }

  //接收相机帧数据，开始对所有模型进行识别。
  //@imageData 相机数据。
  //@width 图片分辨率宽
  //@height 图片分辨率高
  //@targetInfo 返回的识别到的模型信息
  //@return 0：失败，>0识别到的模型数量
  public int recognize(byte[] imageData, int width, int height, TargetInfo[] targetInfo) {
    // Unlike recognizeSingle, a null imageData is passed on to native code.
    if (self > 0) {
      return NativeInterface.recognize(self, imageData, width, height,targetInfo);
    }
    return 0;
  }

  //接收相机帧数据，对指定id的模型进行识别
  //@imageData 相机数据。
  //@width 图片分辨率宽
  //@height 图片分辨率高
  //@targetInfo 返回的识别到的模型信息
  public int recognizeSingle(byte[] imageData, int width, int height, TargetInfo targetInfo) {
    if (self > 0) {
      if (imageData == null) {
        return 0;
      }
      return NativeInterface.recognizeSingle(self,imageData, width, height,targetInfo);
    }
    return 0;
  }
}
