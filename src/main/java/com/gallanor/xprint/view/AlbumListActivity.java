/*
 * Shows the device's photo albums as a two-column grid that starts with a live camera tile, and
 * passes a chosen album or a new camera shot on to the next screen. Once write permission is held,
 * a worker thread queries the media store for JPEG and PNG files and groups their paths by parent
 * folder, then posts MSG_SCAN_OK. The main-thread handler turns that map into ImageBean albums and
 * builds the tile rows. Tapping an album copies its items into childList on a worker thread, after
 * which MSG_SORT_BEGIN writes them to a cache file and starts PhotoListActivity with the caller's
 * mode flags. Tapping the camera tile launches an external capture app that writes to a temp file,
 * and the result goes back to the caller or to a follow-up screen.
 */
package com.gallanor.xprint.view;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.gallanor.printer.model.ImageItem;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.ImageBean;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.CameraPreview;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumListActivity extends BaseView{
    /**
     * Message codes posted from worker threads to mHandler: scan completion builds the grid, and
     * sort begin opens the photo list.
     */
    private static final int MSG_SCAN_OK = 1;
    private static final int MSG_SORT_BEGIN = 2;
    private static final int MSG_TAKEN_PICTURE = 3;

    /**
     * Result extra key for the chosen paths; a list returned by PhotoListActivity is copied
     * unchanged into this activity's own result.
     */
    public static final String EXTRA_SELECTED_PHOTO_FILE_PATHS = "SelectedPhotoFilePaths";

    /**
     * Mode flags read from the launching intent and forwarded to PhotoListActivity; in
     * onActivityResult they also decide where a camera shot is sent.
     */
    public static final String EXTRA_FROM_AR = "From_AR";
    public static final String EXTRA_FROM_ID_CARD = "From_ID_CARD";
    public static final String EXTRA_FROM_ALBUM = "From_Album";
    public static final String EXTRA_FROM_FEEDBACK = "From_Feedback";



    @BindView(R.id.album_containter)
    public LinearLayout mAlbumContainer;

    @BindView(R.id.no_photo_group)
    public LinearLayout noPhotoGroup;

    /**
     * Maps a folder name to its image paths. It is filled by the scan thread and read by the
     * handler after MSG_SCAN_OK. Only the last path segment is the key, so same-named folders in
     * different locations merge into one album.
     */
    private HashMap<String, List<String>> mGruopMap = new HashMap<>();
    private List<ImageBean> albumList = new ArrayList<>();
    private boolean mIsFromAR = false;
    private boolean mIsFromIdCard = false;
    private boolean mIsFromAlbum = false;
    private boolean mIsFromFeedback = false;
    /**
     * Items of the tapped album, refilled on a worker thread and then serialized by the
     * MSG_SORT_BEGIN handler.
     */
    private ArrayList<ImageItem> childList = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Taken from the Has_Select_Count extra (default 0) and handed on unchanged to
     * PhotoListActivity.
     */
    private int mHasSelectCount = 0;

    private CameraPreview mCameraView;

    /**
     * Absolute path of the temp file the camera app writes to; it is saved in instance state
     * because this activity may be recreated while the camera app is in front.
     */
    private String mSnapshotFilePath;
    private static final int REQUEST_CODE_TAKEN_PHOTO = 4;

    private String mChooseTypeDes;
    private ChooseIDCardSizeActivity.ID_CARD_TYPE mSelectedIdCardType;

    public static final int INTENTCODE = 10086;
    public static final int INTENTCODEALBUM =9527;

    /**
     * Created on the main thread, so messages from the worker threads are handled there, where
     * views and the dialog may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent after childList holds the tapped album's items; the album index in msg.obj
                // is not read here.
                case MSG_SORT_BEGIN:
                    Intent photoList = new Intent(AlbumListActivity.this,PhotoListActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing PhotoListActivity on top of the
                    // task instead of stacking a second one.
                    photoList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    photoList.putExtra("id_card_type_des", mChooseTypeDes);
                    // The ID card type extra is only meaningful when a type description came in,
                    // matching how onCreate reads it.
                    if (null != mChooseTypeDes) {
                        photoList.putExtra("id_card_type", mSelectedIdCardType);
                    }
                    photoList.putExtra(AlbumListActivity.EXTRA_FROM_AR, mIsFromAR);
                    photoList.putExtra(AlbumListActivity.EXTRA_FROM_ID_CARD, mIsFromIdCard);
                    photoList.putExtra(AlbumListActivity.EXTRA_FROM_ALBUM, mIsFromAlbum);
                    photoList.putExtra(AlbumListActivity.EXTRA_FROM_FEEDBACK, mIsFromFeedback);
                    // The album's items are written to a cache file rather than added as an extra;
                    // only the count and flags go in the intent.
                    saveSelectedImageItems(childList);
                    photoList.putExtra("Has_Select_Count", mHasSelectCount);

                    if (null != loadingDialog && !isFinishing()) {
                        loadingDialog.dismiss();
                    }
                    // Album mode uses its own request code; onActivityResult only relays results
                    // for INTENTCODE.
                    if(mIsFromAlbum){
                        startActivityForResult(photoList,INTENTCODEALBUM);
                    }else{
                        startActivityForResult(photoList,INTENTCODE);
                    }
                    break;
                // Dismisses the loading dialog, then skips building views if the activity is
                // finishing or destroyed, since the scan can outlast it.
                case MSG_SCAN_OK:
                    if(!isFinishing() && loadingDialog != null && !isDestroyed()) {
                        loadingDialog.dismiss();
                    }
                    if (isFinishing() || isDestroyed()) {
                        break;
                    }
                    // Returns null when no images were found; layoutAlbumItems then shows only the
                    // camera tile.
                    albumList = subGroupOfImage(mGruopMap);
                    layoutAlbumItems();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagelist);
        ButterKnife.bind(this);

        // Missing flags default to false and a missing count to 0.
        mIsFromAR = getIntent().getBooleanExtra(EXTRA_FROM_AR, false);
        mIsFromIdCard = getIntent().getBooleanExtra(EXTRA_FROM_ID_CARD, false);
        mIsFromAlbum = getIntent().getBooleanExtra(EXTRA_FROM_ALBUM, false);
        mIsFromFeedback = getIntent().getBooleanExtra(EXTRA_FROM_FEEDBACK,false);
        mHasSelectCount = getIntent().getIntExtra("Has_Select_Count",0);
        mChooseTypeDes = getIntent().getStringExtra("id_card_type_des");
        // Restores the snapshot path so a camera result that arrives after recreation can still
        // find its file.
        if (null != savedInstanceState) {
            mSnapshotFilePath = savedInstanceState.getString("snapshot_file_path");
        }
        if (null != mChooseTypeDes) {
            mSelectedIdCardType = (ChooseIDCardSizeActivity.ID_CARD_TYPE) getIntent().getSerializableExtra("id_card_type");
        }
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumListActivity.this.finish();
            }
        });
        //获取图片
        if(Permissions.getWritePermission(AlbumListActivity.this)){
            getImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 110 with a non-empty result array is handled; an empty array is
        // ignored.
        if(requestCode == 110 && grantResults.length != 0){
            // grantResults 0 已取得权限，-1 未取得权限
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                getImages();
            }else {
                // When the system will no longer show the prompt, the user is sent to the settings
                // hint; otherwise permission is checked or requested again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    // 用户拒绝权限表示不再接受系统的询问拒绝，提示界面告诉用户应用程序无法继续执行因为所需权限被拒绝，权限设置方法
                    Permissions.showRestartPermision(this);
                }else if (Permissions.getWritePermission(AlbumListActivity.this)){ //没有的时候请求权限
                    getImages();
                }
            }
        }
    }

    /**
     * Returns the last row of the container if it holds fewer than two tiles, else appends a new
     * full-width horizontal row. For example, the fifth tile finds the third row empty and goes in
     * as its first child.
     */
    private LinearLayout getAvailableHorizontalLinearLayout() {
        LinearLayout availableLayout = null;
        // An empty container always needs a first row.
        boolean needNewRow = mAlbumContainer.getChildCount() == 0 ? true : false;
        if (!needNewRow) {
            availableLayout = (LinearLayout) mAlbumContainer.getChildAt(mAlbumContainer.getChildCount() - 1);
            if (availableLayout.getChildCount() >= 2) {
                needNewRow = true;
            }
        }

        if (needNewRow) {
            availableLayout = new LinearLayout(this);
            availableLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mAlbumContainer.addView(availableLayout, lp);
        }
        return availableLayout;
    }

    /**
     * Fills the container with one camera tile followed by one tile per album, two per row, each
     * tile square plus room for the caption.
     */
    private void layoutAlbumItems() {
        findViewById(R.id.no_photo_group).setVisibility(View.GONE);
        // The extra 1 is the camera tile, so three albums give four tiles in two rows, and a null
        // albumList still gives one tile.
        int albumCount = 1 + (albumList == null ? 0 : albumList.size());
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        int popupTextViewHeight = getResources().getDimensionPixelOffset(R.dimen.splash_margin_top)
                + (2 * getResources().getDimensionPixelOffset(R.dimen.popup_textview_top));
        // Half of the screen width minus a margin; for example, a 1080 px screen with a 40 px
        // margin gives 520 px tiles.
        int albumLayoutWidth = (widthPixels - getResources().getDimensionPixelSize(R.dimen.splash_margin_top)) / 2;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(albumLayoutWidth,
                albumLayoutWidth + popupTextViewHeight);

        for (int icount = 0; icount < albumCount; icount++) {
            LinearLayout hLayout = getAvailableHorizontalLinearLayout();
            // Index 0 is the camera tile, so album tiles read albumList at icount - 1.
            if (icount == 0) {
                LinearLayout cameraLayout = (LinearLayout) LayoutInflater.from(AlbumListActivity.this)
                        .inflate(R.layout.layout_snapshot, null, false);

                mCameraView = (CameraPreview)cameraLayout.findViewById(R.id.album_list_camera_view);
                // The preview is started here and afterwards restarted in onResume and stopped in
                // onPause.
                mCameraView.start(AlbumListActivity.this);
                mCameraView.setAspectRatio(widthPixels, heightPixels);

                cameraLayout.setOnClickListener(new NoDoubleClickListener(this, null) {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        // Prefers one of two fixed camera packages when either can be launched;
                        // otherwise the system picks the capture app.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        ResolveInfo cameraInfo = getPackageManager().resolveActivity(intent, 0);
                        if (cameraInfo != null) {
                            LogUtil.LogD("ACTION_IMAGE_CAPTURE:" + cameraInfo.activityInfo.packageName);
                        }

                        // 使用应用内定的包名匹配
                        if (null != getPackageManager().getLaunchIntentForPackage("com.android.camera")) {
                            LogUtil.LogD("has found com.android.camera");
                            intent.setPackage("com.android.camera");
                        } else if (null != getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera")) {
                            LogUtil.LogD("has found com.android.camera2");
                            intent.setPackage("com.sec.android.app.camera");
                        }

                        File storeDir = AlbumListActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File snapShotFile = null;
                        try {
                            // The temp file name starts with the current time in milliseconds and
                            // lives in the app's external pictures directory; on failure the tap
                            // does nothing.
                            snapShotFile = File.createTempFile("" + System.currentTimeMillis(), ".jpg", storeDir);
                            if (snapShotFile != null && snapShotFile.getParentFile() != null
                                    && !snapShotFile.getParentFile().exists()) {
                                snapShotFile.getParentFile().mkdirs();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        mSnapshotFilePath = snapShotFile.getAbsolutePath();
                        LogUtil.LogD("snap shot will stored at:" + mSnapshotFilePath);
                        File compressFile = new File(mSnapshotFilePath);
                        Uri fileUri;
                        // From API 24, a file URI given to another app throws, so a FileProvider
                        // content URI with read permission is used; the authority must match the
                        // provider declaration.
                        if (Build.VERSION.SDK_INT >= 24) {
                            fileUri = FileProvider.getUriForFile(AlbumListActivity.this,
                                    "com.gallanor.xprint.fileProvider", compressFile);
                            // 增加读取权限
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            fileUri = Uri.fromFile(compressFile);
                        }

                        intent.putExtra("orientation",0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, REQUEST_CODE_TAKEN_PHOTO);
                    }
                });
                hLayout.addView(cameraLayout, layoutParams);
            } else {
                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(AlbumListActivity.this)
                        .inflate(R.layout.list_group_item, null, false);
                // Each tile shows the album's newest image, its folder name and its image count.
                ImageBean curBean = albumList.get(icount - 1);
                String curUrl = curBean.getTopImagePath();

                ImageView iv_icon = (ImageView) (itemLayout.findViewById(R.id.iv_icon));
                TextView tv_name = (TextView) itemLayout.findViewById(R.id.tv_name);
                TextView tv_number = (TextView) itemLayout.findViewById(R.id.tv_number);

                tv_name.setText(curBean.getFolderName());
                tv_number.setText(Integer.toString(curBean.getImageCounts()) + "张");

                // Copied into a final local so the click listener and thread can use it; it is the
                // tile index, one more than the album index.
                final int position = icount;

                itemLayout.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_AlbumkListVC_choose") {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // A new dialog replaces the field, so the MSG_SORT_BEGIN handler dismisses
                        // the one shown for this tap.
                        loadingDialog = new LoadingDialog(AlbumListActivity.this);
                        loadingDialog.setMessage("正在加载...");
                        if (!isFinishing() && loadingDialog != null && !isDestroyed()) {
                            loadingDialog.show();
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                childList.clear();
                                // position - 1 turns the tile index back into the album index,
                                // skipping the camera tile.
                                ArrayList<ImageItem> items = albumList.get(position - 1).getImageItems();
                                long start = System.currentTimeMillis();
                                long elapse = System.currentTimeMillis() - start;
                                LogUtil.LogD("sort takes " + elapse + " ms");
                                childList.addAll(items);
                                // Posting back to the main thread lets the handler start the next
                                // activity there.
                                Message message = mHandler.obtainMessage(MSG_SORT_BEGIN);
                                message.obj = new Integer(position);
                                mHandler.sendMessage(message);

                            }
                        }).start();
                    }
                });

                hLayout.addView(itemLayout, layoutParams);

                // Loads the cover at tile size, showing the placeholder while loading and on
                // error.
                Glide.with(this).load(curUrl).override(albumLayoutWidth, albumLayoutWidth)
                        .placeholder(R.mipmap.xp_photolist_none).error(R.mipmap.xp_photolist_none).into(iv_icon);
            }
        }
    }

    /**
     * Serializes the item list to a fixed cache file, overwriting any earlier selection; write
     * errors are only printed, so the next screen may find an old or empty file.
     */
    private void saveSelectedImageItems(List<ImageItem> items) {
        File file = new File(getCacheDir() + File.separator + "Cinnamon" + File.separator + "selected_images.dat");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        OutputStream ows = null;
        ObjectOutputStream oos = null;
        try {
            ows = new FileOutputStream(file.toString());
            oos = new ObjectOutputStream(ows);
            // Writing the list needs ImageItem to be Serializable; otherwise writeObject throws an
            // IOException, which is caught below.
            oos.writeObject(items);
            LogUtil.LogD("save paired printers finished");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != ows)
                    ows.close();
                if (null != oos)
                    oos.close();
            } catch (Exception e) {
            }
        }
    }

    //加载图片
    private void getImages() {
        // A dialog is shown while the background scan runs and is dismissed by the MSG_SCAN_OK
        // handler.
        loadingDialog = new LoadingDialog(AlbumListActivity.this);
        loadingDialog.setMessage("正在加载...");
        if(!isFinishing() && loadingDialog != null && !isDestroyed()) {
            loadingDialog.show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Selects JPEG and PNG rows with a size above zero, sorted by modification date in
                // ascending order.
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getContentResolver();
                //只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null, "(" + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?) and "
                                + MediaStore.Images.Media.SIZE + ">0",
                        new String[]{"image/jpeg", "image/jpg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);

                // A null cursor still posts MSG_SCAN_OK so the dialog is dismissed and the camera
                // tile appears.
                if (mCursor == null) {
                    mHandler.sendEmptyMessage(MSG_SCAN_OK);
                    return;
                }

                while (mCursor.moveToNext()) {
                    //获取图片的路径
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    // Parsing the DATA column as a URI and taking its path drops anything that
                    // leaves no path, such as an empty value.
                    Uri imageUri = Uri.parse(path);
                    String imagePath = imageUri.getPath();
                    if (TextUtils.isEmpty(imagePath)) {
                        continue;
                    }
                    File imageFile = new File(imagePath);
                    //获取该图片的父路径名
                    String parentName = imageFile.getParentFile().getName();
                    // Skips any image whose path contains the app's own Cinnamon directory name.
                    if(parentName != null && imagePath.contains("Cinnamon")) {
                        continue;
                    }
                    //根据父路径名将图片放入到mGruopMap中
                    if (!mGruopMap.containsKey(parentName)) {
                        // Each path is inserted at the front of its list; since rows arrive oldest
                        // first, each list ends up newest first.
                        List<String> chileList = new ArrayList<String>();
                        chileList.add(0,imagePath);
                        mGruopMap.put(parentName, chileList);
                    } else {
                        mGruopMap.get(parentName).add(0,imagePath);
                    }
                }

                // 通知Handler扫描图片完成
                mHandler.sendEmptyMessage(MSG_SCAN_OK);
                // MSG_SCAN_OK is sent before the cursor is closed, so the handler may start
                // reading the map while this thread is still closing the cursor.
                mCursor.close();
            }
        }).start();


    }

    //利用一个HashMap分类存放
    private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGruopMap) {
        // An empty map yields null, not an empty list; callers treat null as no albums.
        if (mGruopMap.size() == 0) {
            return null;
        }
        List<ImageBean> list = new ArrayList<>();
        Iterator<Map.Entry<String, List<String>>> it = mGruopMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            ImageBean mImageBean = new ImageBean();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            mImageBean.setFolderName(key);
            mImageBean.setImageCounts(value.size());
            ArrayList<ImageItem> items = new ArrayList<ImageItem>();
            // Builds one ImageItem per path, keeping the newest-first order from the scan.
            for(int k = 0;k < value.size();k++){
                ImageItem item = new ImageItem();
                item.setImagePath(value.get(k));
                items.add(item);
            }
            // Lists are never empty here, because a map entry is only created with its first path.
            mImageBean.setTopImagePath(items.get(0).getImagePath());//获取该组的第一张图片
            mImageBean.setImageItems(items);
            // Camera goes to the front and WeiXin right after it. HashMap order is not fixed, so
            // both cases are handled: if WeiXin comes first it takes index 0, and Camera then
            // pushes it to index 1. All other folders keep map order after these two.
            if (key.equals("Camera")) {
                mImageBean.setFolderName("相机");
                list.add(0,mImageBean);
            } else if(key.equals("WeiXin")){
                mImageBean.setFolderName("微信");
                if(list.size() > 0 && "相机".equals(list.get(0).getFolderName())) {
                    list.add(1, mImageBean);
                }else{
                    list.add(0,mImageBean);
                }
            } else {
                list.add(mImageBean);
            }
        }
        return list;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A single PHOTO_FILE_PATH takes priority over the path list, and either one is returned
        // to this activity's caller before it finishes.
        if (requestCode == INTENTCODE) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("PHOTO_FILE_PATH");
                if(path == null){
                    ArrayList<String> photoPaths = data.getStringArrayListExtra(EXTRA_SELECTED_PHOTO_FILE_PATHS);
                    if (null != photoPaths) {
                        Intent imageIntent = new Intent();
                        imageIntent.putStringArrayListExtra(EXTRA_SELECTED_PHOTO_FILE_PATHS, photoPaths);
                        setResult(RESULT_OK, imageIntent);
                        finish();
                    }
                }else{
                    Intent imageIntent = new Intent();
                    imageIntent.putExtra("PHOTO_FILE_PATH", path);
                    setResult(RESULT_OK, imageIntent);
                    finish();
                }
            }
        } else if (requestCode == 120) {
            // Request code 120 rechecks write permission and starts the scan once it is granted.
            if (Permissions.getWritePermission(this)) {
                getImages();
            }
        } else if (requestCode == REQUEST_CODE_TAKEN_PHOTO) {
            if (RESULT_OK == resultCode) {
                // A cancelled capture is ignored, and a missing file is only logged.
                File snapShotFile = new File(mSnapshotFilePath);
                if (snapShotFile.exists()) {
                    // Album mode previews the shot and stays open; ID card mode resizes and
                    // closes; AR mode returns the path to its caller.
                    if (mIsFromAlbum) {
                        Intent intent = new Intent(this, PhotoPreviewActivity.class);
                        intent.putExtra("PHOTO_FILE_PATH", mSnapshotFilePath);
                        startActivity(intent);
                    } else if (mIsFromIdCard) {
                        Intent intent = new Intent(this, ResizeIdCardPhotoActivity.class);
                        // 用于控制证件照片大小
                        intent.putExtra("id_card_type_des", mChooseTypeDes);
                        if (null != mChooseTypeDes) {
                            intent.putExtra("id_card_type", mSelectedIdCardType);
                        }

                        intent.putExtra("PHOTO_FILE_PATH", mSnapshotFilePath);
                        startActivity(intent);
                        finish();
                    } else if (mIsFromAR) {
                        Intent imageIntent = new Intent();
                        imageIntent.putExtra("PHOTO_FILE_PATH", mSnapshotFilePath);
                        setResult(RESULT_OK, imageIntent);
                        finish();
                    }
                } else {
                    LogUtil.LogD("snapshot file：" + mSnapshotFilePath + " does not exists");
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so the pending snapshot path survives recreation.
        outState.putString("snapshot_file_path", mSnapshotFilePath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera view only exists after the grid has been built, hence the null check.
        if (null != mCameraView) {
            mCameraView.start(AlbumListActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview while the activity is not in front, releasing the camera for the
        // capture app.
        if (null != mCameraView) {
            mCameraView.stop();
        }
    }
}
