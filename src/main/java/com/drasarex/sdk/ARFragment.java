/*
 * Runs a camera AR screen with two modes. In scanning mode, each frame goes to a local recognition
 * thread, and also to a cloud recognition thread while scanning with a network. In gallery mode,
 * AR items fetched from a server are listed. onCreateView builds the views and recognition
 * objects, then either checks stored targets against server hashes or loads local db files; either
 * way addModelFromDir runs last and starts both threads. Cloud hits and loaded packages collect
 * target ids and suspend the process thread, and onRunnableSuspend adds them to the gallery before
 * processing resumes. A single uiState field decides which views show, whether frames are
 * processed, and what camera, share and back clicks do.
 */
package com.drasarex.sdk;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasarex.sdk.adapter.CardAdapter;
import com.drasarex.sdk.adapter.CardScaleHelper;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Context;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.RecogAlgorithm;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.core.TrackingAlgorithm;
import com.drasarex.sdk.data.ARItem;
import com.drasarex.sdk.data.Instance;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.data.Resource;
import com.drasarex.sdk.data.TargetProperty;
import com.drasarex.sdk.listener.CloudRecoListener;
import com.drasarex.sdk.listener.DownloadListener;
import com.drasarex.sdk.listener.GLCallback;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.listener.ShotCallback;
import com.drasarex.sdk.listener.SingleProcessListener;
import com.drasarex.sdk.net.HiRequest;
import com.drasarex.sdk.net.HttpUtil;
import com.drasarex.sdk.thread.CloudRecogThread;
import com.drasarex.sdk.thread.HSUncaughtException;
import com.drasarex.sdk.thread.RunnableSateCallback;
import com.drasarex.sdk.thread.SingleProcessThread;
import com.drasarex.sdk.thread.ThreadPool;
import com.drasarex.sdk.utils.DiskCacheManager;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.JsonParseUtil;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.utils.NetUtil;
import com.drasarex.sdk.utils.SharedPreferencesUtil;
import com.drasarex.sdk.utils.WeChatShare;
import com.drasarex.sdk.view.GameView;
import com.drasarex.sdk.view.NewScanView;
import com.drasarex.sdk.widget.SingletonProxy;
import com.drasarex.sdk.widget.Widget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Receives callbacks from the process thread, the cloud thread, downloads, the game view's shots
 * and GL surface, and the frame source, and most of them read or change uiState. The
 * showBottomMuenu and useDefaultShare setters must be called before onCreateView, because the
 * bottom menu's visibility and listener are set there only once.
 */
public class ARFragment extends Fragment
        implements RunnableSateCallback, SingleProcessListener, RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, DownloadListener, CloudRecoListener, NewFrameListener, ShotCallback, GLCallback {
    /**
     * Starts in SCAN. onRecognized without tracking moves it to SCAN_RECOGNIZED_NOTRACKING,
     * onTracking to SCAN_TRACKGING, and onLost back to SCAN. A camera click moves it to a shot
     * state, onShot to a share state, and handleBack out of share and item states.
     */
    protected UIState uiState = UIState.SCAN;
    /**
     * Creates gallery, recognizer and tracker in onCreateView, and is released last in
     * onRunnableStop, after the objects it created.
     */
    Context context;
    /**
     * Holds the target models; recognizer and tracker are initialized from it again after each
     * realize() in addModels and addModelFromDir.
     */
    Gallery gallery;
    Recognizer recognizer;
    Tracker tracker;


    FrameLayout layout_2;
    View view;
    TextView title;
    NewScanView scanView;
    GameView gameView;
    RadioGroup radioGroup;
    RadioButton rb_gallery;
    RadioButton rb_scan;
    RelativeLayout cameraLayout;
    ImageView cameraImg;
    ImageView backImg;
    private RelativeLayout galley_rl;
    ImageView shareImg;
    RelativeLayout shareLayout;
    TextView shareFriend;
    TextView shareFriendZone;
    ProgressBar progressBar;
    TextView progressTxt;
    RecyclerView mRecyclerView;
    /**
     * Local recognition and tracking thread, started by addModelFromDir. It is suspended for model
     * changes, tracked shots and pauses, and resumed afterwards.
     */
    SingleProcessThread processThread;
    /**
     * Cloud recognition thread; it gets frames only in SCAN with a network and reports target ids
     * through cloudSuccess.
     */
    private CloudRecogThread cloudThread;
    /**
     * Objects of the AR item on screen, taken from a gallery card or a recognized target and
     * handed to showItem.
     */
    Item[] items;
    private CardScaleHelper mCardScaleHelper = null;
    private CardAdapter mAdapter;
    /**
     * Size of the shown model: fixed at 500 by 500 for gallery items, and read from the gallery's
     * ModelInfo for a recognized target.
     */
    int modelWidth;
    int modelHeight;
    /**
     * Name of the chosen gallery item; it is put back into the title when leaving GALLERY_SHARE.
     */
    String arName;
    /**
     * Cloud target ids not yet added to the gallery. Appends happen under the fragment's monitor,
     * and addModels empties the list under the same monitor.
     */
    private List<String> cloudResult;
    /**
     * Last screenshot, which share() sends; it is recycled in onDestroy.
     */
    private Bitmap bitmap1;

    /**
     * Receives what codes 1 to 5 from this class; what each code does is decided inside MyHandler.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Set by onPause only when it suspended the process thread, so that onResume resumes it once
     * and then clears the flag.
     */
    boolean needResumeProcess = false;
    /**
     * Set first in onDestroy. Pool tasks check it before loading models or starting threads, so
     * work that finishes after destruction does not start them.
     */
    boolean hasDestroy = false;
    /**
     * The AR list is requested on the first gallery visit that has a network; later visits keep
     * the adapter's data.
     */
    boolean hasGetList = false;
    /**
     * True from a shot request until onShot, so repeated camera clicks ask the game view for only
     * one shot.
     */
    boolean inShot = false;
    /**
     * Set once the first frame has set up the projection matrices in onNewFrame; they are computed
     * once per fragment.
     */
    boolean hasCalibrate = false;
    /**
     * Ids from packages loaded through the instance asyncLoadCloudPackageWithPath. Like
     * cloudResult, they wait here to be added in onRunnableSuspend.
     */
    private List<String> additionalIds;

    protected boolean mUseDefaultShare = false;
    protected boolean mShowBottomMenu = true;
    /**
     * Applied to the tracker when onCreateView creates it; setTrackingFilteringStrength can change
     * it before or after that.
     */
    private float trackStength = 0.6f;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and the cache root are set up first, because the asset copies below and all
        // later model paths are built from FilePath.
        SharedPreferencesUtil.Instance().init(getActivity());
        FilePath.Instance().initRootPath(getActivity().getExternalCacheDir().getPath());
        HSUncaughtException.getInstance().register();
        SingletonProxy.getInstance().init(getActivity().getApplicationContext());

        // Copies a bundled image and the game folder from the app assets into the cache folders.
        FileUtil.copyAssetsFileToSDCard(getActivity(), "music/audio.png", FilePath.Instance().getImgPath()+"audio.png",false);
        FileUtil.CopyAssets2SDcard(getActivity(),"game",FilePath.Instance().getGamePath(),false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The game view is added before the inflated overlay, so title, buttons and lists draw on
        // top of the rendered camera and models.
        layout_2 = new FrameLayout(getActivity());

        gameView = new GameView(getActivity());
        gameView.setShotCallback(this);
        gameView.setGlCallback(this);

        view = getActivity().getLayoutInflater().inflate(R.layout.ar_view, null);
        title = (TextView) view.findViewById(R.id.title);
        scanView = (NewScanView) view.findViewById(R.id.scan);


        progressTxt = (TextView) view.findViewById(R.id.progressText);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // The menu flag is read here and once more below for the listener; changing it after this
        // point does not change the menu.
        if(!mShowBottomMenu) radioGroup.setVisibility(View.GONE);
        rb_gallery = (RadioButton) view.findViewById(R.id.rb_gallery);
        rb_scan = (RadioButton) view.findViewById(R.id.rb_scan);
        galley_rl = (RelativeLayout) view.findViewById(R.id.galley_rl);

        cameraLayout = (RelativeLayout) view.findViewById(R.id.camera_layout);
        cameraImg = (ImageView) view.findViewById(R.id.camera_iv);
        cameraImg.setOnClickListener(this);
        backImg = (ImageView) view.findViewById(R.id.back);
        backImg.setOnClickListener(this);
        // Queues message 5 to run half a second later.
        myHandler.sendEmptyMessageDelayed(5, 500);
        if(mShowBottomMenu) radioGroup.setOnCheckedChangeListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        shareLayout = (RelativeLayout) view.findViewById(R.id.share_layout);
        shareFriend = (TextView) view.findViewById(R.id.share_friend_tv);
        shareFriendZone = (TextView) view.findViewById(R.id.share_friendzone_tv);
        shareImg = (ImageView) view.findViewById(R.id.share_img);
        shareFriend.setOnClickListener(this);
        shareFriendZone.setOnClickListener(this);

        initRecyclerView(view);
        layout_2.addView(gameView);
        layout_2.addView(view);
        context = new Context();
        gallery = context.createGallery();
        // Both recognition and tracking use the KPM algorithm. Recognizer and tracker are created
        // empty and are initialized only once models are realized.
        gallery.initialize(RecogAlgorithm.KPM, TrackingAlgorithm.KPM);
        gameView.setGallery(gallery);
        recognizer = context.createRecognizer();
        tracker = context.createTracker();
        tracker.trackingFilteringStrength(trackStength);


        // Neither thread starts here; addModelFromDir starts both after the first model load.
        cloudThread = new CloudRecogThread();
        cloudThread.setCloudRecoListener(this);

        processThread = new SingleProcessThread(recognizer, tracker, gallery, this);


        if (!NetUtil.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "无网络链接！", Toast.LENGTH_LONG).show();
        }


        try {
            // Reads the app key and secret from the activity's manifest meta-data. HiRequest gets
            // them only when both keys are present; a lookup failure is only printed.
            ActivityInfo appInfo = getActivity().getApplicationContext().getPackageManager().getActivityInfo(getActivity().getComponentName(),PackageManager.GET_META_DATA);
            if(appInfo.metaData!=null && appInfo.metaData.containsKey("HiAR_APPKEY") && appInfo.metaData.containsKey("HiAR_APPSECRET"))
                HiRequest.setAppkeyAndSecret(appInfo.metaData.getString("HiAR_APPKEY"), appInfo.metaData.getString("HiAR_APPSECRET"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // With a network, stored targets are first checked against the server and stale files are
        // deleted. Both branches end in addModelFromDir.
        if (NetUtil.isNetworkConnected(getActivity())) {
            compareResource();
        } else {
            addModelFromDir();
        }

        // Registered here and removed in onDestroy, so frames and process results reach this
        // fragment only while its views exist.
        ListenerManager.Instance().addSingleProcessListener(this);
        ListenerManager.Instance().addNewFrameListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The baseline 160 dpi divided by the screen density; for example, 160 / 480 gives 0.333
        // on a 480 dpi screen.
        Constants.DPI = (160.0f/metrics.densityDpi)*1.0f;
        LogUtil.Logi("dpi: " + metrics.densityDpi);
        return layout_2;
    }


    /**
     * Runs on the pool thread. Joins the stored ids into a comma list (ids a and b give "a,b," and
     * then "a,b") and asks the server for their resource hashes. For each returned id, the first
     * hash plus the tracing flag is stored. Where that hash differs from the local one, the id's
     * db and json files are deleted. Because of the finally block, an early return with no stored
     * ids and any exception both still lead to addModelFromDir, unless the fragment is destroyed.
     */
    private void compareResource() {
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Set<String> ids = SharedPreferencesUtil.Instance().getIds();
                    if (ids == null || ids.isEmpty()) return;
                    Iterator<String> ite = ids.iterator();
                    StringBuilder sb = new StringBuilder();
                    while (ite.hasNext()) {
                        String id = ite.next();
                        sb.append(id + ",");
                    }
                    String strIds = sb.toString();
                    String resourceStr = strIds.substring(0, strIds.length() - 1);
                    String result = HiRequest.getResourceMD5(resourceStr);
                    LogUtil.Logi("resourceMD5: " + result);
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    int retCode = jsonObject.getIntValue("retCode");
                    if (retCode == 0) {
                        JSONObject resources = jsonObject.getJSONObject("items");
                        Set<String> keys = resources.keySet();
                        Iterator<String> iterator = keys.iterator();
                        while (iterator.hasNext()) {
                            String id = iterator.next();
                            JSONObject json = resources.getJSONObject(id);
                            TargetProperty targetProperty = JSONObject.parseObject(json.toString(), TargetProperty.class);
                            String md5 = "";
                            // A missing or empty hash array leaves md5 at its empty default.
                            if (targetProperty.getResourcemd5() != null && targetProperty.getResourcemd5().length > 0) {
                                md5 = targetProperty.getResourcemd5()[0];
                            }
                            String localMd5 = SharedPreferencesUtil.Instance().getMd5(id);
                            // The new value is written before the comparison, so the comparison
                            // uses the local value read just above.
                            SharedPreferencesUtil.Instance().put(id, md5 + targetProperty.getIsTracing());
                            if (!localMd5.equals(md5)) {
                                String keyPath = FilePath.Instance().getKeyPath() + id + ".db";
                                File keyFile = new File(keyPath);
                                // A file is deleted only when its canonical path stays inside its
                                // folder. The id's preference is removed only together with an
                                // existing db file.
                                if (isInFolder(FilePath.Instance().getKeyPath(), keyFile) && keyFile.exists()) {
                                    keyFile.delete();
                                    SharedPreferencesUtil.Instance().remove(id);
                                }
                                String jsonPath = FilePath.Instance().getJsonPath() + id + ".json";
                                File jsonFile = new File(jsonPath);
                                if (isInFolder(FilePath.Instance().getJsonPath(), jsonFile) && jsonFile.exists()) jsonFile.delete();
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("compareResource", e.toString());
                } finally {
                    if (!hasDestroy) addModelFromDir();
                }
            }
        });
    }

    /**
     * Sets up a horizontal card list of gallery items with CardScaleHelper attached, starting at
     * position 0.
     */
    private void initRecyclerView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new CardAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new CardAdapter.MoreLoadListener() {


            @Override
            public void onMoreBtn(View view) {
                Toast.makeText(getActivity(), "去看看", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onItemClick(int position) {
                galley_rl.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                if(mShowBottomMenu) radioGroup.setVisibility(View.GONE);
                if(mUseDefaultShare) {
                    cameraLayout.setVisibility(View.VISIBLE);
                }
                uiState = UIState.GALLERY_ITEM;
                ARItem item = mAdapter.getDataList().get(position);
                arName = item.getName();
                title.setText(arName);
                if (item.getResources() == null || item.getResources().length == 0) {
                    Toast.makeText(getActivity(), "未设置资源！", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first resource's objects are shown.
                items = item.getResources()[0].getData().getObjects();
                modelWidth = 500;
                modelHeight = 500;
                showItem(items);

            }
        });
        mCardScaleHelper = new CardScaleHelper();
        mCardScaleHelper.setCurrentItemPos(0);
        mCardScaleHelper.attachToRecyclerView(mRecyclerView);
    }


    /**
     * Runs on the pool thread. For each "3d" item, the file name is cut at its first dot
     * ("car.fbx" becomes "car", "a.b.zip" becomes "a"), and that name is the model folder. An
     * existing folder is skipped, and later items are still checked. Otherwise the content
     * is downloaded to a shared model.zip, unzipped into the folder, and the zip is deleted.
     */
    private void showItem(final Item[] items) {
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Downloads happen only in GALLERY_ITEM. From other states, such as the back
                    // step from SCAN_NOTRACKING_SHARE or onSurfaceCreated while not tracking, the
                    // items go straight to message 1.
                    if (uiState == UIState.GALLERY_ITEM) {
                        for (Item item : items) {
                            if (item.getType().equals("3d")) {
                                int index2 = item.getFileName().indexOf(".");
                                String fileName;
                                if (index2 > -1) {
                                    fileName = item.getFileName().substring(0, index2);
                                } else {
                                    fileName = item.getFileName();
                                }
                                File file = new File(FilePath.Instance().getModelPath() + fileName);
                                // A file name that would resolve outside the model folder is
                                // skipped.
                                if (!isInFolder(FilePath.Instance().getModelPath(), file)) continue;
                                if (file.exists()) continue;
                                String zipPath = FilePath.Instance().getModelPath() + "model.zip";

                                // Progress goes to this fragment's DownloadListener methods, which
                                // drive the progress bar and text.
                                HttpUtil.doGetDownloadFile(item.getContent(), zipPath, ARFragment.this);
                                File f = new File(FilePath.Instance().getModelPath() + fileName + File.separator);
                                f.mkdir();
                                FileUtil.unZipFile(FilePath.Instance().getModelPath() + fileName + File.separator, zipPath);
                                File zipFile = new File(zipPath);
                                if (zipFile.exists()) zipFile.delete();
                            }
                        }
                    }
                    // Message 1 carries the items to the UI thread. An IOException in any download
                    // skips this step, so nothing is handed on.
                    Message message = myHandler.obtainMessage();
                    message.obj = items;
                    message.what = 1;
                    myHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRecognized(final TargetInfo target) {
        if(uiState==UIState.GALLERY){//return if in the gallery
            gameView.onLost(target);
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (target.getIsTracking() == 0) {
                    uiState = UIState.SCAN_RECOGNIZED_NOTRACKING;
                    Game.Instance().switchCameraSanning(false);
                    if(mShowBottomMenu) {
                        radioGroup.setClickable(false);
                        rb_scan.setClickable(false);
                        rb_gallery.setClickable(false);
                    }
                    items = target.getArItems();
                    // The model size comes from the gallery entry whose id matches the recognized
                    // target.
                    ModelInfo modelInfo = gallery.getModelInfo(target.modelId);
                    modelWidth = modelInfo.width;
                    modelHeight = modelInfo.height;
                    scanView.setVisibility(View.GONE);
                    if(mShowBottomMenu) radioGroup.setVisibility(View.GONE);
                    if (uiState != UIState.SCAN_SHOT && mUseDefaultShare)
                        cameraLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onTracking(TargetInfo target) {
        if (uiState != UIState.SCAN_TRACKGING) {
            uiState = UIState.SCAN_TRACKGING;
            myHandler.removeMessages(3);
            myHandler.sendEmptyMessage(3);
            if(mShowBottomMenu){
                radioGroup.setClickable(false);
                rb_scan.setClickable(false);
                rb_gallery.setClickable(false);
            }
        }
    }

    @Override
    public void onLost(TargetInfo target) {
        if (uiState != UIState.SCAN) {
            uiState = UIState.SCAN;
            myHandler.removeMessages(4);
            myHandler.sendEmptyMessageDelayed(4, 20);
            if(mShowBottomMenu){
                radioGroup.setClickable(true);
                rb_scan.setClickable(true);
                rb_gallery.setClickable(true);
            }
        }
    }


    /**
     * Fetches the gallery list on the pool thread. With retCode 0, the "items" array is parsed
     * into ARItem objects and handed to the adapter on the UI thread. A failure is only printed,
     * and hasGetList stays true, so the list is not requested again.
     */
    public void getARList() {
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    String result = HiRequest.getARList();
                    final JSONObject jsonObject = JSON.parseObject(result);
                    int retCode = jsonObject.getIntValue("retCode");
                    jsonObject.getIntValue("total");
                    if (retCode == 0) {
                        final List<ARItem> arlist = JSONObject.parseArray(jsonObject.getString("items"), ARItem.class);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mAdapter.setDatas(arlist);
                            }
                        });
                    }
                    // Logs the milliseconds spent on the request and parsing.
                    LogUtil.Logi("pre time: " + (System.currentTimeMillis() - start));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        if (uiState == UIState.SCAN) {
            Constants.SHOW_CAMERA_SCAN = true;
        } else {
            Constants.SHOW_CAMERA_SCAN = false;
        }

        gameView.onResume();
        if (needResumeProcess) {
            processThread.myResume();
            needResumeProcess = false;
        }
    }

    long flagTime = 0;

    @Override
    public void onPause() {
        super.onPause();
        flagTime = System.currentTimeMillis();
        gameView.onPause();
        if (uiState == UIState.SCAN || uiState == UIState.SCAN_TRACKGING) {
            processThread.mySuspendImmediately();
            if (uiState == UIState.SCAN_TRACKGING) {
                backImg.setVisibility(View.VISIBLE);
                scanView.setVisibility(View.VISIBLE);
                uiState = UIState.SCAN;
                if(mShowBottomMenu) radioGroup.setVisibility(View.VISIBLE);
                if(mUseDefaultShare) cameraLayout.setVisibility(View.GONE);
            }
            needResumeProcess = true;
        }
    }


    @Override
    public void onDestroy() {
        hasDestroy = true;
        if (bitmap1 != null) {
            bitmap1.recycle();
            bitmap1 = null;
        }
        if (scanView != null) {
            scanView.stopAni();
            scanView.release();
        }
        gameView.setShotCallback(null);
        gameView.setGlCallback(null);
        layout_2.removeAllViews();
        items = null;

        cloudThread.setCloudRecoListener(null);
        cloudThread.myStop();
        processThread.myStop();

        Game.Instance().release();
        SingletonProxy.getInstance().release();
        ListenerManager.Instance().removeNewFrameListener(this);
        ListenerManager.Instance().removeSingleProcessListener(this);

        super.onDestroy();
    }


    @Override
    public void onRunnableStop() {
        recognizer.release();
        tracker.release();
        gallery.unrealize();
        gallery.removeAll();
        gallery.release();
        context.release();
        DiskCacheManager.Instance().autoClearChche();
        LogUtil.Logi("onRunnableStop");

    }

    @Override
    public void onRunnableSuspend() {
        //使云端结果返回了才添加到数据库
        LogUtil.Logi("onRunnableSuspend");
        if (cloudResult != null && cloudResult.size() > 0) {
            addModels(cloudResult);
        }

        if (additionalIds != null && additionalIds.size() > 0) {
            addModels(additionalIds);
        }

    }

    /**
     * The gallery must be unrealized before models are added and realized after. Recognizer and
     * tracker are then initialized against it again before the process thread resumes. The list
     * passed in is cloudResult or additionalIds itself; it is cleared under the same monitor that
     * appenders use, so new ids wait until the add and clear are done.
     */
    private void addModels(final List<String> ids) {
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                if (gallery.isRealized()) gallery.unrealize();

                synchronized (ARFragment.this) {
                    Iterator<String> ite = ids.iterator();
                    while (ite.hasNext()) {
                        String id = ite.next();
                        // Each id maps to <key folder>/<id>.db, with the id given as both name
                        // arguments.
                        gallery.addModelDBFile(FilePath.Instance().getKeyPath() + id + ".db", id, id);
                    }
                    gallery.realize();
                    ids.clear();
                }
                recognizer.initialize(gallery);
                tracker.initialize(gallery);
                processThread.myResume();
            }
        });

    }


    /**
     * Loads every file in the key folder into the gallery. Each id is the file name with ".db"
     * removed, so "t1.db" gives "t1", and the full name is passed last. Recognizer and tracker are
     * initialized only when files exist. The finally block starts both threads even when nothing
     * was loaded or loading failed, unless the fragment was destroyed.
     */
    private void addModelFromDir() {
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gallery.isRealized()) gallery.unrealize();
                    File fpath = new File(FilePath.Instance().getKeyPath());
                    File[] files = fpath.listFiles();
                    if (files.length > 0) {
                        for (File file : files) {
                            gallery.addModelDBFile(file.getPath().toString(), file.getName().replace(".db", ""), file.getName());
                        }
                        gallery.realize();
                        recognizer.initialize(gallery);
                        tracker.initialize(gallery);
                    }
                } catch (Exception e) {
                    Log.e("addModelFromDir", e.toString());
                } finally {
                    if (!hasDestroy) {
                        cloudThread.start();
                        processThread.start();
                    }
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        group.setClickable(false);
        rb_scan.setClickable(false);
        rb_gallery.setClickable(false);
        myHandler.removeMessages(2);
        myHandler.sendEmptyMessageDelayed(2, 200);
        if (checkedId == R.id.rb_gallery) {
            showGalleryUI();
        } else if (checkedId == R.id.rb_scan) {
            showScanUI();
        }
    }

    /**
     * The views switch even without a network; then only a toast is shown and no list is
     * requested, so the list is fetched on a later visit that has a network.
     */
    public void showGalleryUI() {
        Game.Instance().switchCameraSanning(false);
        uiState = UIState.GALLERY;
        backImg.setVisibility(View.VISIBLE);
        scanView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        galley_rl.setVisibility(View.VISIBLE);
        if (!NetUtil.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "无网络链接！", Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasGetList) {
            getARList();
            hasGetList = true;
        }
    }

    public void showScanUI() {
        Game.Instance().switchCameraSanning(true);
        uiState = UIState.SCAN;
        // The process thread is resumed unless its status field is 1.
        int status = processThread.status;
        if (status != 1) {
            processThread.myResume();
        }
        galley_rl.setVisibility(View.GONE);
        scanView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_iv) {
            if (uiState == UIState.SCAN_TRACKGING) {
                uiState = UIState.SCAN_SHOT;
                processThread.mySuspendImmediately();
            } else if (uiState == UIState.GALLERY_ITEM) {
                uiState = UIState.GALLERY_ITEM_SHOT;
            } else if (uiState == UIState.SCAN_RECOGNIZED_NOTRACKING) {
                uiState = UIState.SCAN_NOTRACKING_SHOT;
            }
            if (!inShot) {
                gameView.needShot();//make an async shot and pass bitmap to onShot() when success
                inShot = true;
            }
            if(mUseDefaultShare) cameraLayout.setVisibility(View.GONE);
            shareImg.setScaleType(ImageView.ScaleType.CENTER);
            shareImg.setImageResource(R.mipmap.ar_default_pic);
            shareLayout.setVisibility(View.VISIBLE);
            shareFriend.setClickable(false);
            shareFriendZone.setClickable(false);
        } else if (id == R.id.share_friend_tv) {
            share(false);
        } else if (id == R.id.share_friendzone_tv) {
            share(true);
        } else if (id == R.id.back) {
            // GALLERY and SCAN hand the back press to the activity; every other state gets its own
            // back step in handleBack.
            if (uiState == UIState.GALLERY || uiState == UIState.SCAN) {//if in gallery view or scan view then back to previous activity
                getActivity().onBackPressed();
            } else {
                handleBack();
            }
        }
    }

    /**
     * Shares bitmap1, the last shot. Without a network, or when the share call reports failure,
     * only a toast is shown.
     */
    void share(boolean toFriendZone) {
        if (!NetUtil.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "无网络链接！", Toast.LENGTH_LONG).show();
            return;
        } else {
            boolean success = WeChatShare.Instance().sharePicToWx(toFriendZone, getActivity(), bitmap1);
            if (!success) {
                Toast.makeText(getActivity(), "未安装微信!", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Returns true when the state has its own back step and false otherwise, so a caller can fall
     * back to default back handling. Share states return to the state before the shot. SCAN_SHARE
     * resumes processing because SCAN_SHOT suspended it. GALLERY_ITEM returns to the card list,
     * and SCAN_RECOGNIZED_NOTRACKING returns to scanning.
     */
    public boolean handleBack() {
        switch (uiState) {
            case SCAN_SHARE:
                shareLayout.setVisibility(View.GONE);
                scanView.setVisibility(View.VISIBLE);
                Game.Instance().switchCameraSanning(true);
                if(mShowBottomMenu){
                    radioGroup.setVisibility(View.VISIBLE);
                    radioGroup.setClickable(true);
                    rb_scan.setClickable(true);
                    rb_gallery.setClickable(true);
                }
                processThread.myResume();
                uiState = UIState.SCAN;
                return true;
            case SCAN_NOTRACKING_SHARE:

                shareLayout.setVisibility(View.GONE);
                if(mUseDefaultShare) cameraLayout.setVisibility(View.VISIBLE);
                uiState = UIState.SCAN_RECOGNIZED_NOTRACKING;
                // onShot cleared the widgets, so the kept items are shown again.
                showItem(items);
                return true;
            case GALLERY_SHARE:

                shareLayout.setVisibility(View.GONE);
                if(mUseDefaultShare) cameraLayout.setVisibility(View.VISIBLE);

                uiState = UIState.GALLERY_ITEM;
                title.setText(arName);
                showItem(items);
                return true;
            case GALLERY_ITEM:

                gameView.clearWigets();
                galley_rl.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                if(mShowBottomMenu) radioGroup.setVisibility(View.VISIBLE);
                if(mUseDefaultShare) cameraLayout.setVisibility(View.GONE);
                uiState = UIState.GALLERY;
                title.setText(getResources().getString(R.string.ar_app_name));
                return true;
            case SCAN_RECOGNIZED_NOTRACKING:

                gameView.clearWigets();

                processThread.myResume();
                Game.Instance().switchCameraSanning(true);
                scanView.setVisibility(View.VISIBLE);
                if(mShowBottomMenu){
                    radioGroup.setVisibility(View.VISIBLE);
                    radioGroup.setClickable(true);
                    rb_scan.setClickable(true);
                    rb_gallery.setClickable(true);
                }
                if(mUseDefaultShare) cameraLayout.setVisibility(View.GONE);
                uiState = UIState.SCAN;
                return true;
            default:
                return false;
        }
    }


    @Override
    public void onShot(final Bitmap bitmap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uiState == UIState.SCAN_SHOT) {
                    gameView.clearWigets();
                    backImg.setVisibility(View.VISIBLE);
                    uiState = UIState.SCAN_SHARE;
                } else if (uiState == UIState.GALLERY_ITEM_SHOT) {
                    title.setText(getResources().getString(R.string.ar_share));
                    uiState = UIState.GALLERY_SHARE;
                    gameView.clearWigets();
                } else if (uiState == UIState.SCAN_NOTRACKING_SHOT) {
                    uiState = UIState.SCAN_NOTRACKING_SHARE;
                    gameView.clearWigets();
                }

                shareFriend.setClickable(true);
                shareFriendZone.setClickable(true);
                shareImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                shareImg.setImageBitmap(bitmap);
                FileUtil.saveImageToGallery(getActivity(), bitmap);
                bitmap1 = bitmap;
                inShot = false;
            }
        });
    }

    @Override
    public void onDownLoadStart(int length) {
        // The length is not used; progress is shown as a percentage, so the maximum is 100.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(100);
                progressBar.setVisibility(View.VISIBLE);
                progressTxt.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDownLoadProgress(final int downedLength, final int totalLength) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The product is taken as a long so large files do not overflow an int. For
                // example, 30,000,000 bytes times 100 is beyond the int range, while as a long
                // 30,000,000 * 100 / 60,000,000 gives 50.
                final int process = (int) ((long) downedLength * 100 / totalLength);
                progressTxt.setText(String.format(getResources().getString(R.string.ar_loading) + "%d %%", process));
                progressBar.setProgress(process);
            }
        });
    }

    @Override
    public void onDownLoadComplete() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressTxt.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void cloudSuccess(List<String> ids) {
        LogUtil.Logi("cloudSuccess");
        synchronized (this) {
            if (cloudResult == null) cloudResult = new ArrayList<String>();
            cloudResult.addAll(ids);
        }
        processThread.mySuspend();
    }

    @Override
    public void onNewFrame(byte[] src, int width, int height) {
        // Every frame goes to the renderer first. The first frame sets calibration and the
        // projection matrix from the frame size and view size, shared by widgets and the game.
        RendererController.Instance().onFrame(src, width, height);
        if (!hasCalibrate) {
            Global.getCalibInfo(width, height);
            Global.resizeProjectMatrix(width, height, gameView.getWidth(), gameView.getHeight(),
                    Global.getOriginProject());
            Widget.setProjectMatrix(Global.getGLProject());
            Game.Instance().setCameraProjectionMatrix(Global.getGLProject());
            hasCalibrate = true;
        }

        // flagTime marks the start of the current scan period. In SCAN, a notice appears each time
        // RECOGNIZE_TIME_OUT milliseconds pass, and any other state restarts the period.
        if (flagTime == 0) {
            flagTime = System.currentTimeMillis();
        }
        if (uiState == UIState.SCAN) {
            if ((System.currentTimeMillis() - flagTime) > Constants.RECOGNIZE_TIME_OUT) {
                LogUtil.Logi("recognize time out");
                scanView.showNotice();
                flagTime = System.currentTimeMillis();
            }
        } else {
            flagTime = System.currentTimeMillis();
        }

        // The process thread gets its own copy of the frame; renderer and cloud thread get src
        // itself.
        if (uiState == UIState.SCAN || uiState == UIState.SCAN_TRACKGING)
            processThread.onNewFrame(src.clone(), width, height);
        gameView.requestRender();
        if (uiState == UIState.SCAN && NetUtil.isNetworkConnected(getActivity())) {
            cloudThread.onNewFrame(src, width, height);
        }


    }


    @Override
    public void onSurfaceCreated() {
        //show items when surface created
        if (uiState == UIState.GALLERY_ITEM || uiState == UIState.SCAN_RECOGNIZED_NOTRACKING) {
            showItem(items);
        }
    }

    /**
     * Unzips the package and its reco.zip into the temp folder, then stores the json
     * and db file of every target found in the "json" folder.
     *
     * @param zipPath
     */
    private static void dealZip(String zipPath) {
        dealZip(zipPath, null);
    }

    /**
     * Same as dealZip(String), and adds the id of every target whose db was stored to ids when
     * ids is not null.
     */
    private static void dealZip(String zipPath, List<String> ids) {
        // The package holds a nested reco.zip, which is extracted into the same temp folder.
        FileUtil.unZipFile(FilePath.Instance().getTempPath(), zipPath);
        FileUtil.unZipFile(FilePath.Instance().getTempPath(), FilePath.Instance().getTempPath() + File.separator + "reco.zip");
        File zipFolder = new File(FilePath.Instance().getTempPath() + File.separator + "json");
        File[] files = zipFolder.listFiles();
        for (File file : files) {
            String jsonStr = FileUtil.readFile(file.getAbsolutePath());
            JSONObject json = JSONObject.parseObject(jsonStr);
            JSONArray array = json.getJSONArray("items");
            // Only the first entry of each json file's items array is used.
            String itemStr = array.getJSONObject(0).toString();
            Instance instance = JsonParseUtil.parseInstance(itemStr);
            if (instance.getResources().length > 0) {
                String id = instance.getTarget_id();
                // The target is skipped unless its json path, key db path and temp db path all
                // stay inside their folders.
                if (!isInFolder(FilePath.Instance().getJsonPath(), new File(FilePath.Instance().getJsonPath() + id + ".json"))
                        || !isInFolder(FilePath.Instance().getKeyPath(), new File(FilePath.Instance().getKeyPath() + id + ".db"))
                        || !isInFolder(FilePath.Instance().getTempPath(), new File(FilePath.Instance().getTempPath() + File.separator + id + ".db"))) {
                    continue;
                }
                for (Resource resource : instance.getResources()) {
                    // Only resources whose source type is 12 or 3 are considered.
                    if (resource.getSourceType() == 12 || resource.getSourceType() == 3) {
                        String md5 = resource.getSourceMd5();
                        String localMd5 = SharedPreferencesUtil.Instance().getMd5(id);
                        //store the json and db files if the local md5 differs from the package's md5
                        if (!localMd5.equals(md5)) {
                            String fileName = id + ".json";
                            FileUtil.saveStringToSDCard(FilePath.Instance().getJsonPath() + fileName, itemStr);
                            SharedPreferencesUtil.Instance().put(id, md5 + instance.getIsTracing());

                            File dbFile = new File(FilePath.Instance().getKeyPath() + id + ".db");
                            File unzipedFile = new File(FilePath.Instance().getTempPath() + File.separator + id + ".db");
                            // The db is replaced, and the id reported, only when the temp folder
                            // has one for this id; the json and the preference are written either
                            // way.
                            if (unzipedFile.exists()) {
                                if (dbFile.exists()) dbFile.delete();
                                FileUtil.copyFile(unzipedFile.getAbsolutePath(), FilePath.Instance().getKeyPath() + id + ".db");
                                if (ids != null) ids.add(id);
                            }
                        }
                    }
                }
            }
        }
        // The temp folder is emptied once all json files are handled.
        FileUtil.deleteFiles(FilePath.Instance().getTempPath());
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. For example, base "/c/key"
     * with "/c/key/../json/t.db" resolves to "/c/json/t.db", which is outside "/c/key/", so the
     * result is false. The added separator stops "/c/key2/t.db" from matching base "/c/key". A
     * resolution error counts as outside.
     */
    private static boolean isInFolder(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * 异步加载云端打包的配置zip
     *
     * @param path     zip文件路径
     * @param context  context
     * @param callback 回调， 会在访问线程非UI线程，记得手动切换到UI线程或者Handler
     */
    public static void asyncLoadCloudPackageWithPath(final String path, android.content.Context context, final LoadModelCallback callback) {
        // Sets up preferences and the cache root itself, so it works before any fragment has run
        // onCreate. It only unpacks and stores files and adds nothing to a gallery.
        File file = new File(path);
        if (!file.exists()) {
            callback.onError(path + "not exits !");
            return;
        }
        SharedPreferencesUtil.Instance().init(context);
        FilePath.Instance().initRootPath(context.getExternalCacheDir().getPath());
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                dealZip(path);
                callback.onComplete();
            }
        });
    }

    /**
     * 异步加载云端打包的配置zip
     *
     * @param path
     * @param callback 注意回调是在非UI线程
     */
    public void asyncLoadCloudPackageWithPath(final String path, final LoadModelCallback callback) {
        // Relies on FilePath already being set up, as onCreate does. Loaded ids are merged under
        // the fragment's monitor. A non-empty pending list suspends processing so
        // onRunnableSuspend can add the ids. The callback then runs on the pool thread, even when
        // no db was stored.
        if (additionalIds == null) additionalIds = new ArrayList<String>();
        File file = new File(path);
        if (!file.exists()) {
            callback.onError(path + "not exits !");
            return;
        }
        ThreadPool.Instance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> loadedIds = new ArrayList<String>();
                dealZip(path, loadedIds);
                synchronized (ARFragment.this) {
                    additionalIds.addAll(loadedIds);
                }
                if (additionalIds.size() > 0) {
                    processThread.mySuspend();
                }
                callback.onComplete();
            }
        });

    }

    /**
     * set use default share button
     * @param useDefaultShare true if use default share button
     */
    public void useDefaultShare(boolean useDefaultShare) {
        this.mUseDefaultShare = useDefaultShare;
    }

    public void setCloudCollectionIds(String cloudCollectionIds) {
        // Passes the collection ids to HiRequest for use by later requests.
        HiRequest.setCollectionIds(cloudCollectionIds);
    }

    /**
     * set whether show bottom menu
     */
    public void showBottomMuenu(boolean showBottomMenu) {
        this.mShowBottomMenu = showBottomMenu;
    }

    /**
     * set whether loop the video
     * @param loop
     */
    public static void setDefaultVideoLooping(boolean loop) {
        // Static, so it sets the default for every fragment.
        Constants.IS_DEFAULT_VIDEO_LOOPING = loop;
    }

    /**
     * set track stength.
     * @param trackStength
     */
    public void setTrackingFilteringStrength(float trackStength){
        // Before onCreateView the tracker is null; the stored value is applied when the tracker is
        // created.
        this.trackStength = trackStength;
        if (tracker != null){
            tracker.trackingFilteringStrength(this.trackStength);
        }
    }

    /**
     * Result of asyncLoadCloudPackageWithPath. onError runs on the calling thread when the file is
     * missing; onComplete runs on a pool thread.
     */
    public interface LoadModelCallback {
        void onError(String error);

        void onComplete();
    }

}
