/*
 * Wraps a native tracker handle from Context.createTracker; track and trackSingle pass camera
 * frames and TargetInfo holders to native code and return its count, or 0 when the handle is not
 * positive.
 */
package com.drasarex.sdk.core;

public class Tracker extends Object {
  protected Tracker(long self) {
    this.self = self;
  }

  //初始化跟踪器，模型不需跟识别在同一gallery
  //@gallery 模型
  public void initialize(Gallery gallery) {
    // Unlike Recognizer.initialize, this also checks the gallery handle, so an unallocated or
    // released gallery is skipped without error.
    if(self > 0 && gallery.getCPtr() > 0) {
      NativeInterface.trackerInitialize(self,gallery.getCPtr());
    }
  }

  public void trackingFilteringStrength(float strength) {
    if (self > 0) {
      NativeInterface.trackingFilteringStrength(self,strength);
    }
  }

  //对所有模型进行跟踪
  public int track(byte[] imageData, int width, int height, TargetInfo[] targetInfo) {
    if (self > 0) {
      return NativeInterface.track(self,imageData,width,height,targetInfo);
    }
    return 0;
  }

  //对指定模型进行跟踪
  public int trackSingle(byte[] imageData, int width, int height, TargetInfo targetInfo) {
    if (self > 0) {
      // Only this single-target path returns 0 for a null frame in Java; track forwards it.
      if (imageData == null) {
          return 0;
      }
      return NativeInterface.trackSingle(self,imageData,width,height,targetInfo);
    }
    return 0;
  }
}
