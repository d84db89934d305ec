/*
 * Wraps a native game pointer and forwards rendering, model, label, animation, camera-label, touch
 * and lifecycle calls to NativeInterface. A lazily created shared instance is offered through
 * Instance(), but the constructors are public, so other instances can also exist. Only frame()
 * checks the pointer; every other method passes cptr through as is, including after release() has
 * set it to 0.
 */
package com.drasarex.sdk.core;

import com.drasarex.sdk.utils.FilePath;

public class Game {
  /**
   * Shared instance returned by Instance(); release() clears it, so the next Instance() call
   * builds a fresh Game with a new native pointer.
   */
  private static Game sSingleton = null;
  private long cptr;

  /**
   * Synchronized so that concurrent first calls create only one shared instance.
   */
  public static synchronized Game Instance() {
    if (sSingleton == null) {
      sSingleton = new Game();
    }
    return sSingleton;
  }

  /**
   * Takes the game path from FilePath's shared instance.
   */
  public Game() {
    this(FilePath.Instance().getGamePath());
  }

  public Game(String gamePath) {
    this.cptr = NativeInterface.createGame(gamePath);
  }

  public void setViewSize(int width, int height) {
    // Takes no game pointer, so the size goes to native code without reference to this instance's
    // handle.
    NativeInterface.setViewSize(width, height);
  }

  public void run() {
    NativeInterface.gameRun(cptr);
  }

  public void frame() {
    // Skips the native frame once release() has zeroed cptr, so a render loop can keep calling
    // frame() after release.
    if (cptr > 0) {
      NativeInterface.gameFrame(cptr);
    }
  }

  public void initModelTransform(int modelId, float[] pose_mat) {
    NativeInterface.initModelTransform(cptr, modelId, pose_mat);
  }

  public void setCameraProjectionMatrix(float[] projection_mat) {
    NativeInterface.setCameraProjectionMatrix(cptr, projection_mat);
  }

  public void setModelPoseMatrix(int modelId, float[] pose_mat) {
    NativeInterface.setModelPoseMatrix(cptr, modelId, pose_mat);
  }

  public void loadModel(String dbName, String fileName, int modelId)  {
    NativeInterface.loadModel(cptr, dbName, fileName,modelId);
  }

  public void LoadModelToARModel(String dbName, String fileName, int modelId)  {
    NativeInterface.LoadModelToARModel(cptr, dbName, fileName,modelId);
  }

  public void updateARModelLoading(int modelId, float ProgressFraction)  {
    NativeInterface.updateARModelLoading(cptr, modelId, ProgressFraction);
  }

  /**
   * Two overloads: this one passes raw pixel bytes with explicit width and height, and the next
   * passes a file path; both forward the pma and reverse flags unchanged.
   */
  public void addSimpleLabel(int labelId, int width, int height, byte[] data, boolean pma,boolean reverse)  {
    NativeInterface.addSimpleLabel(cptr, labelId, width, height, data, pma,reverse);
  }

  public void addSimpleLabel(int labelId, String labelPath, boolean pma ,boolean reverse)  {
    NativeInterface.addSimpleLabelPath(cptr, labelId, labelPath, pma,reverse);
  }
  public void addVideoLabel(int labelId)  {
      NativeInterface.addVideoLabel(cptr,labelId);
  }

  public void loadVideoToLabel( int widgetId, int tex, int name, int flags, boolean alpha, float[] affine){
      NativeInterface.loadVideoToLabel(cptr,  widgetId,  tex,  name,  flags,  alpha,  affine);
  }

  public void scaleModel(int modelId, float scale)  {
    NativeInterface.scaleModel(cptr, modelId, scale);
  }

  public void rotateModel(int modelId, float angle)  {
    NativeInterface.rotateModel(cptr, modelId, angle);
  }

  public void showModel(int modelId)  {
    NativeInterface.showModel(cptr, modelId);
  }

  public void hideModel(int modelId)  {
    NativeInterface.hideModel(cptr, modelId);
  }

  public void unloadModel(int modelId)  {
    NativeInterface.unloadModel(cptr, modelId);
  }

  public void playAnim(int modelId)  {
    NativeInterface.playDefaultAnimation(cptr, modelId);
  }

  public void pauseAnim(int modelId)  {
    NativeInterface.pauseDefaultAnimation(cptr, modelId);
  }

  public void stopAnim(int modelId)  {
    NativeInterface.stopDefaultAnimation(cptr, modelId);
  }

  public void bindTextureOutGame(int textureID, int pixelFormat) {
    NativeInterface.bindTextureOutGame(cptr, textureID, pixelFormat);
  }

  public boolean touchEvent(int action, int x, int y, int touchId) {
    // Returns the native result unchanged; action and touchId map to the native type and id
    // parameters in the same order.
    return NativeInterface.touchEvent(cptr, action, x, y, touchId);
  }

  public void switchCameraLabel(boolean showIcon){
    NativeInterface.switchCameraLabel(cptr, showIcon);
  }

  public void switchCameraSanning(boolean showIcon){
    NativeInterface.switchCameraSanning(cptr, showIcon);
  }

  public void addCameraLabel(int index, int width, int cameraFacing, int x ,  int y){
    NativeInterface.addCameraLabel(cptr, index,width,cameraFacing,x,y);
  }

  public void updateCameraLabel(int cameraIndex, int cameraFacing, int x, int y){
    NativeInterface.updateCameraLabel(cptr,cameraIndex,cameraFacing,x,y);
  }
  public void setARModelLoadingSize(int width ,int height,int widgetId){
    NativeInterface.setARModelLoadingSize(cptr,width,height,widgetId);
  }

  public void removeCameraLabel(){
    NativeInterface.removeCameraLabel(cptr);
  }

  public void resume() {
    NativeInterface.resumeGame(cptr);
  }

  public void pause() {
    NativeInterface.pauseGame(cptr);
  }

  public void release(){
    // The pointer is zeroed only after the native release, and the shared instance is cleared even
    // when this Game is not the one Instance() returned.
    NativeInterface.releaseGame(cptr);
    cptr = 0;
    sSingleton = null;
  }

}
