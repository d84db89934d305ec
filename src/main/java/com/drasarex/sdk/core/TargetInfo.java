/*
 * Result holder for recognition and tracking, passed to native code, which fills it in place; each
 * instance starts with a 16-float pose array and isTracking set to 1.
 */
package com.drasarex.sdk.core;

import com.drasarex.sdk.data.Item;

//识别或跟踪的模型信息
public class TargetInfo {
  //pose*viewMatrix可以得到模型姿态。
  public float[] pose;
  //是否在跟踪状态
  public int isTracking;
  //模型id
  public int targetId;
  //模型名称
  public String modelId;
  public int state;
  public int sourceType;

  /**
   * Stays null until setArItems is called; the constructor does not allocate it.
   */
  public Item[] arItems;

  public TargetInfo() {
    pose = new float[16];
    isTracking = 1;
  }

  public int getIsTracking() {
    return isTracking;
  }

  public void setIsTracking(int isTracking) {
    this.isTracking = isTracking;
  }

  public Item[] getArItems() {
    return arItems;
  }

  public void setArItems(Item[] arItems) {
    this.arItems = arItems;
  }

  public int getSourceType() {
    return sourceType;
  }

  public void setSourceType(int sourceType) {
    this.sourceType = sourceType;
  }
}
