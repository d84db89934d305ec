/*
 * Declares the JNI bridge to the native-lib library, which is loaded once when the class
 * initializes. All methods are protected except getCalibInfo, which is public. Native objects
 * travel as long handles: the create methods return them, and the wrapper classes pass them back
 * as the first argument. Results come back either as return values or by native code filling
 * arrays and objects the caller supplies, such as project, ModelInfo and TargetInfo.
 */
package com.drasarex.sdk.core;

public class NativeInterface {
  static {
    // Used to load the 'native-lib' library on application startup.
    System.loadLibrary("native-lib");
  }

  /**
   * Game functions: each takes the pointer returned by createGame, except setViewSize, which takes
   * none.
   */
  protected native static long createGame(String gamePath);
  protected native static void setViewSize(int width, int height);
  protected native static void pauseGame(long cPtr);
  protected native static void resumeGame(long cPtr);
  protected native static void releaseGame(long cPtr);
  protected native static void gameFrame(long cPtr);
  protected native static void gameRun(long cPtr);
  protected native static void initModelTransform(long cPtr, int modelId, float[] pose_mat);
  protected native static void setCameraProjectionMatrix(long cPtr, float[] projection_mat);
  protected native static void setModelPoseMatrix(long cPtr, int modelId, float[] pose_mat);
  protected native static void loadModel(long cPtr, String dbName, String fileName, int modelId);
  protected native static void LoadModelToARModel(long cPtr, String dbName, String fileName, int modelId);
  protected native static void updateARModelLoading(long cPtr, int modelId, float ProgressFraction);
  protected native static void addSimpleLabel(long cPtr, int labelId,int width, int height, byte[] data, boolean pma,boolean reverse);
  protected native static void addSimpleLabelPath(long cPtr, int labelId, String labelPath, boolean pma, boolean reverse);
  protected native static void addVideoLabel(long cPtr,int labelId);
  protected native static void loadVideoToLabel(long cPtr, int widgetId, int tex, int name, int flags, boolean alpha, float[] affine);
  protected native static void scaleModel(long cPtr, int modelId, float scale);
  protected native static void rotateModel(long cPtr, int modelId, float angle);
  protected native static void showModel(long cPtr, int modelId);
  protected native static void hideModel(long cPtr, int modelId);
  protected native static void unloadModel(long cPtr, int modelId);
  protected native static void playDefaultAnimation(long cPtr, int modelId);
  protected native static void pauseDefaultAnimation(long cPtr, int modelId);
  protected native static void stopDefaultAnimation(long cPtr, int modelId);
  protected native static void bindTextureOutGame(long cPtr, int textureID, int pixelFormat);
  /**
   * Its boolean result is returned unchanged by Game.touchEvent.
   */
  protected native static boolean touchEvent(long cPtr, int type, int x, int y, int id);
  protected native static void switchCameraLabel(long cPtr, boolean showIcon);
  protected native static void switchCameraSanning(long cPtr, boolean showIcon);
  protected native static void addCameraLabel(long cPtr,int index, int width, int cameraFacing, int x , int y );
  protected native static void updateCameraLabel(long cPtr, int cameraIndex, int cameraFacing, int x, int y );
  protected native static void setARModelLoadingSize(long cPtr, int width,int height ,int widgetId);
  protected native static void removeCameraLabel(long cPtr);

  protected native static long createContext();
  /**
   * Returns a long that Context.release ignores.
   */
  protected native static long contextRelease(long cPtr);

  /**
   * A gallery handle is created from a context handle, and galleryInitialize receives enum
   * ordinals rather than enum values.
   */
  protected native static long createGallery(long cPtr);
  protected native static void galleryInitialize(long cPtr, int recogAlgorithm, int trackingAlgorithm);
  protected native static void addModelDBFile(long cPtr, String filePath, String name, String fileName);
  protected native static void galleryRealize(long cPtr);
  protected native static void galleryUnrealize(long cPtr);
  protected native static boolean isGalleryRealized(long cPtr);
  protected native static int getModelCount(long cPtr);
  protected native static void removeAllModel(long cPtr);
  /**
   * Writes into the caller's ModelInfo instead of returning a new object; Gallery reuses one
   * instance for every call.
   */
  protected native static void getModelInfo(long cPtr, String ModelName, ModelInfo modelInfo);

  /**
   * The recognizer and tracker initialize calls take their own handle plus a gallery handle.
   */
  protected native static long createRecognizer(long cPtr);
  protected native static void recognizerInitialize(long recognizerPtr, long galleryPtr);
  protected native static void setRecognizeOptions(long cPtr, boolean enableExtendedDistance, boolean enableWideViewAngle, int extType);
  /**
   * recognize and track fill a TargetInfo array, while the Single forms fill one TargetInfo; the
   * Java wrappers return 0 without calling these when their handle is not positive.
   */
  protected native static int recognize(long cPtr, byte[] imageData, int width, int height, TargetInfo[] targetInfos);
  protected native static int recognizeSingle(long cPtr, byte[] imageData, int width, int height, TargetInfo targetInfo);

  /**
   * getImageFeatureCount, clearTargetList, getGlProject and getCalibInfo take no handle argument.
   */
  protected native static int getImageFeatureCount(byte[] imageData, int width, int height);
  protected native static long createTracker(long cPtr);
  protected native static void trackerInitialize(long trackerPtr, long galleryPtr);
  protected native static void clearTargetList();
  /**
   * The int result is discarded by Tracker.trackingFilteringStrength.
   */
  protected native static int trackingFilteringStrength(long cPtr, float strength);
  protected native static int track(long cPtr, byte[] imageData, int width, int height, TargetInfo[] targetInfos);
  protected native static int trackSingle(long cPtr, byte[] imageData, int width, int height, TargetInfo targetInfo);

  /**
   * Fills the 16-float array that Global allocates, using the near and far values passed in.
   */
  protected native static void getGlProject(float near, float far, float[] project);

  /**
   * Generic release reached through Object.release; Context overrides release to call
   * contextRelease instead.
   */
  protected native static void release(long cPtr);
  public native static void getCalibInfo(int width, int height);
}
