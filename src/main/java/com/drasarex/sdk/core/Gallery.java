/*
 * Holds a native gallery handle and forwards model-database calls to NativeInterface. Every method
 * checks that the handle is positive and otherwise does nothing or returns false, 0 or null.
 */
package com.drasarex.sdk.core;

public class Gallery extends Object {
  /**
   * One instance is reused by every getModelInfo call and filled in place by native code, so a
   * later call overwrites the result an earlier caller received.
   */
  ModelInfo modelInfo;

  protected Gallery(long self) {
    this.self = self;
    modelInfo = new ModelInfo();
  }

  public void initialize(RecogAlgorithm recogAlgorithm, TrackingAlgorithm trackingAlgorithm) {
    if (self > 0) {
      // The enums are passed by ordinal, so reordering RecogAlgorithm or TrackingAlgorithm
      // constants changes the values native code receives.
      NativeInterface.galleryInitialize(self,recogAlgorithm.ordinal(),trackingAlgorithm.ordinal());
    }
  }

  public void addModelDBFile(String filePath, String name, String fileName) {
    if (self > 0) {
      NativeInterface.addModelDBFile(self,filePath, name, fileName);
    }
  }

  public void realize() {
    if (self > 0) {
      NativeInterface.galleryRealize(self);
    }
  }

  public void unrealize() {
    if (self > 0) {
      NativeInterface.galleryUnrealize(self);
    }
  }

  public boolean isRealized() {
    if (self > 0 ) {
      return NativeInterface.isGalleryRealized(self);
    }
    return false;
  }

  public int getModelCount() {
    if (self > 0) {
      return NativeInterface.getModelCount(self);
    }
    return 0;
  }

  public void removeAll() {
    if (self > 0) {
      NativeInterface.removeAllModel(self);
    }
  }

  public ModelInfo getModelInfo(String modelName) {
    if (self > 0) {
      NativeInterface.getModelInfo(self,modelName,modelInfo);
      return modelInfo;
    }
    return null;
  }
}
