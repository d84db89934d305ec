/*
 * Wraps a native context handle and creates Gallery, Recognizer and Tracker wrappers, each holding
 * a native pointer derived from this context's handle.
 */
package com.drasarex.sdk.core;

public class Context extends Object {

  public Context() {
    this.self = NativeInterface.createContext();
  }

  public Gallery createGallery() {
    long CPtr = NativeInterface.createGallery(this.self);
    return new Gallery(CPtr);
  }

  public Recognizer createRecognizer() {
    long CPtr = NativeInterface.createRecognizer(this.self);
    return new Recognizer(CPtr);
  }

  public Tracker createTracker() {
    long CPtr = NativeInterface.createTracker(this.self);
    return new Tracker(CPtr);
  }

  public void release() {
    // A handle of zero or below counts as not live, and setting it to -1 makes a repeated release
    // a no-op.
    if (self > 0) {
      NativeInterface.contextRelease(this.self);
      this.self = -1;
    }
  }
}
