/*
 * Base for native-handle wrappers: self holds the handle, with -1 meaning none or released.
 */
package com.drasarex.sdk.core;

public class Object {
  long self;

  public Object() {
    self = -1;
  }

  protected long getCPtr() {
    return self;
  }

  public void release() {
    if (self > 0) {
      NativeInterface.release(self);
      self = -1;
    }
  }
}
