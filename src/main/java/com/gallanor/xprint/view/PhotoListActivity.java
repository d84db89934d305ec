/*
 * Shows a grid of photos and lets the user pick one for the next step or, when opened from the
 * feedback screen, several to return. Once write permission is available, getPhotoList does the
 * setup. It reads the caller's mode flags from the intent, loads a photo list serialized in a
 * cache file, deletes that file, and wires the grid adapter and title bar buttons. A tap on a cell
 * either checks the file size and forwards a single path through sendSelectedPhotoToNextActivity,
 * or toggles the path in mSelectedPhotoFilePaths, which the menu button returns. The adapter reads
 * both mImageInfoList and mSelectedPhotoFilePaths.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gallanor.printer.model.ImageItem;
import com.gallanor.printer.presenter.PhotoPresenter;
import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoListActivity extends BaseView {
    public static final String EXTRA_FROM_AR = "From_AR";
    public static final String EXTRA_FROM_ID_CARD = "From_ID_CARD";
    public static final String EXTRA_FROM_ALBUM = "From_Album";
    public static final String EXTRA_FROM_FEEDBACK = "From_Feedback";
    /**
     * Number of photos the caller already holds; it is added to the new selection when the
     * feedback menu enforces its limit of four.
     */
    public static final String EXTRA_HAS_SELECT_COUNT = "Has_Select_Count";
    /**
     * Result extra that carries the ArrayList of chosen paths back to a feedback caller.
     */
    public static final String EXTRA_SELECTED_PHOTO_FILE_PATHS = "SelectedPhotoFilePaths";
    public static final int PREVIEW_REQUEST_CODE = 1000;
    private GridView mAlbumGridView;
    private BaseAdapter mAlbumGridViewAdapter;
    private List<ImageItem> mImageInfoList;
    private boolean mIsFromAR = false;
    private boolean mIsFromIdCard = false;
    private boolean mIsFromAlbum = false;
    private boolean mIsFromFeedback = false;
    private String mChooseTypeDes;
    private ChooseIDCardSizeActivity.ID_CARD_TYPE mSelectedIdCardType;
    private ArrayList<String> mSelectedPhotoFilePaths;
    /**
     * Byte count of the last file measured by getImageSize; the tap handler reads it right after
     * calling that method.
     */
    private int size = 0;
    private int mHasSelectCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
            // The list is loaded here only when permission is already granted; otherwise loading
            // waits for onRequestPermissionsResult or onActivityResult.
            if (Permissions.getWritePermission(PhotoListActivity.this)) {
                getPhotoList();
            }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 110 with a non-empty result is handled, and only the first
        // permission's result is examined.
        if (requestCode == 110 && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getPhotoList();
            } else {
                // After a denial with no rationale to show, Permissions.showRestartPermision is
                // called; otherwise getWritePermission is tried again, and the list loads if it
                // returns true.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Permissions.showRestartPermision(this);
                } else {
                    if (Permissions.getWritePermission(PhotoListActivity.this)) {
                        getPhotoList();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from request 120 re-checks permission and loads the list if it is now granted.
        if (requestCode == 120) {
            if (Permissions.getWritePermission(PhotoListActivity.this)) {
                getPhotoList();
            }
        }
    }


    private void getPhotoList() {
        /**
         * 初始化界面
         */
        mIsFromAR = getIntent().getBooleanExtra(EXTRA_FROM_AR, false);
        mIsFromIdCard = getIntent().getBooleanExtra(EXTRA_FROM_ID_CARD, false);
        mIsFromAlbum = getIntent().getBooleanExtra(EXTRA_FROM_ALBUM, false);
        mIsFromFeedback = getIntent().getBooleanExtra(EXTRA_FROM_FEEDBACK, false);
        mHasSelectCount = getIntent().getIntExtra(EXTRA_HAS_SELECT_COUNT, 0);
        mAlbumGridView = (GridView) findViewById(R.id.gv_album);
        // The card type extra is read only when a type description was passed, and it is forwarded
        // under the same condition in sendSelectedPhotoToNextActivity.
        mChooseTypeDes = getIntent().getStringExtra("id_card_type_des");
        if (mChooseTypeDes != null) {
            mSelectedIdCardType = (ChooseIDCardSizeActivity.ID_CARD_TYPE) getIntent().getSerializableExtra("id_card_type");
        }

        TextView subscriptionView = (TextView) findViewById(R.id.tittle_bar_subscription);

        // The cache file is read and then deleted at once, so its list is consumed a single time;
        // outside feedback mode, reopening without a newly written file shows an empty grid.
        loadAllImageItems();
        removeIntermediaImageItems();
        // In feedback mode the cached list is replaced by the presenter's list; the listener may
        // later swap in a new list and refresh the grid, but only if the adapter still exists.
        if (mIsFromFeedback) {
            mImageInfoList = PhotoPresenter.getInstance(this).getImageList(new PhotoPresenter.LoadBucketListener() {
                @Override
                public void onLoadBucketFinished(List<ImageItem> imageItems) {
                    mImageInfoList = imageItems;
                    if (mAlbumGridViewAdapter != null) {
                        mAlbumGridViewAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // Created before the adapter is attached because getView calls contains on it for every
        // cell.
        this.mSelectedPhotoFilePaths = new ArrayList<String>();

        mAlbumGridViewAdapter = new AlbumGridAdapter();
        mAlbumGridView.setAdapter(mAlbumGridViewAdapter);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeIntermediaImageItems();
                // Callers that expect a result get RESULT_CANCELED; other callers simply see the
                // screen finish.
                if (mIsFromAR || mIsFromFeedback || mIsFromIdCard) {
                    Intent returnIntent = new Intent();
                    PhotoListActivity.this.setResult(RESULT_CANCELED, returnIntent);
                    PhotoListActivity.this.finish();
                } else {
                    finish();
                }
            }
        });

        if (mIsFromFeedback) {
            findViewById(R.id.tittle_bar_menu).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.tittle_bar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsFromFeedback) {
                    // Requires one to four photos in total: with 2 already held, choosing 3 gives
                    // 5 and is refused, while choosing 2 is returned with RESULT_OK.
                    if (mSelectedPhotoFilePaths.size() == 0) {
                        showToast("请选择图片", 2);
                        return;
                    }
                    if (mSelectedPhotoFilePaths.size() + mHasSelectCount > 4) {
                        showToast("最多只能选4张照片", 2);
                        return;
                    }
                    removeIntermediaImageItems();
                    Intent returnIntent = new Intent();
                    returnIntent.putStringArrayListExtra(EXTRA_SELECTED_PHOTO_FILE_PATHS, mSelectedPhotoFilePaths);
                    PhotoListActivity.this.setResult(RESULT_OK, returnIntent);
                    PhotoListActivity.this.finish();
                }
            }
        });
    }


    /**
     * Fills mImageInfoList from a serialized ArrayList in the cache directory, first creating the
     * folder and an empty file when they are missing.
     */
    private void loadAllImageItems() {
        File imageCacheFile = new File(getCacheDir() + File.separator + "Cinnamon" + File.separator + "selected_images.dat");
        if (!imageCacheFile.getParentFile().exists()) {
            imageCacheFile.getParentFile().mkdirs();
        }

        if (!imageCacheFile.exists()) {
            try {
                imageCacheFile.createNewFile();
            } catch (IOException e) {
            }
        }

        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        try {
            // An empty file makes the ObjectInputStream constructor throw, as does any read or
            // cast failure; the error is only logged, and mImageInfoList keeps its previous value,
            // which is null on the first load.
            fileIn = new FileInputStream(imageCacheFile.toString());
            objectIn = new ObjectInputStream(fileIn);
            this.mImageInfoList = ((ArrayList) objectIn.readObject());
        } catch (Exception e) {
            Log.e("this is e", e.toString());
        } finally {
            try {
                if (fileIn != null)
                    fileIn.close();
                if (objectIn != null)
                    objectIn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the cache file; it is called on load, on back, on feedback confirm and before
     * forwarding a single photo, so the list does not outlive this screen.
     */
    private void removeIntermediaImageItems() {
        File imageCacheFile = new File(getCacheDir() + File.separator + "Cinnamon" + File.separator + "selected_images.dat");
        if (imageCacheFile.exists()) {
            imageCacheFile.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that a presenter callback arriving after destruction skips
        // notifyDataSetChanged.
        mAlbumGridViewAdapter = null;
    }

    /**
     * Stores the file's byte count in size using available() on a freshly opened stream; a missing
     * file gives 0, and an I/O failure leaves size as it was.
     */
    private void getImageSize(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                FileInputStream fileInputStream = new FileInputStream(f);
                size = fileInputStream.available();
                fileInputStream.close();
            } else {
                size = 0;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Warns that the photo is small. Continuing dismisses the dialog and forwards filePath;
     * choosing again only dismisses it. Dialog calls are skipped once the activity is finishing.
     */
    private void showAlertDialog(final String filePath) {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("图片尺寸过小，可能会影响打印效果");
        messageDialog.setPositiveOnclickListener("继续打印", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (!isFinishing()) {
                    messageDialog.dismiss();
                }
                sendSelectedPhotoToNextActivity(filePath);
            }
        });
        messageDialog.setNegativeOnclickListener("重新选择", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                if (!isFinishing()) {
                    messageDialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    /**
     * Forwards one chosen path by mode, checked in the order AR, album, ID card. AR returns the
     * path as a result and finishes; album and ID card open the next screen and leave this one
     * open. With no mode flag set, only the cache file is deleted.
     */
    private void sendSelectedPhotoToNextActivity(String filePath) {
        removeIntermediaImageItems();
        if (mIsFromAR) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("PHOTO_FILE_PATH", filePath);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (mIsFromAlbum) {
            Intent intent = new Intent(PhotoListActivity.this, PhotoPreviewActivity.class);
            intent.putExtra("PHOTO_FILE_PATH", filePath);
            startActivity(intent);
        } else if (mIsFromIdCard) {
            Intent intent = new Intent(this, ResizeIdCardPhotoActivity.class);
            intent.putExtra("PHOTO_FILE_PATH", filePath);
            intent.putExtra("id_card_type_des", mChooseTypeDes);
            if (mChooseTypeDes != null) {
                intent.putExtra("id_card_type", mSelectedIdCardType);
            }
            startActivity(intent);
        }
    }

    class AlbumGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list, meaning nothing was loaded, shows an empty grid instead of failing.
            if (mImageInfoList == null) {
                return 0;
            }
            return mImageInfoList.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public Object getItem(int position) {
            return mImageInfoList.get(position);
        }


        public View getView(final int position, View view, ViewGroup parent) {
            AlbumViewHolder holder = null;
            if (view == null) {
                holder = new AlbumViewHolder();
                view = View.inflate(parent.getContext(), R.layout.album_grid_item, null);
                // Cells are square and one third of the screen width after subtracting twice the
                // 2dp spacing. At 1080 px wide and density 3, padding is 6 * 2 = 12 and the width
                // is (1080 - 12) / 3 = 356.
                int padding = (int) convertDp2Px(2) * 2;
                int width = (PhotoListActivity.this.getResources().getDisplayMetrics().widthPixels - padding) / 3;
                view.setLayoutParams(new AbsListView.LayoutParams(width, width));
                holder.albumItem = ((ImageView) view.findViewById(R.id.iv_album_item));
                holder.imageSelectedCheckBox = ((CheckBox) view.findViewById(R.id.ckb_image_select));
                holder.relative_item = (RelativeLayout) view.findViewById(R.id.relative_item);
                view.setTag(holder);
            } else {
                holder = (AlbumViewHolder) view.getTag();
                // A recycled cell is unchecked before reuse so it does not keep the previous
                // item's check mark.
                resetConvertView(holder);
            }
            // The checkbox is disabled and unfocusable, so taps reach relative_item, whose
            // listener owns the selection; the checkbox only displays state.
            holder.imageSelectedCheckBox.setFocusable(false);
            holder.imageSelectedCheckBox.setEnabled(false);
            final String imagePath = mImageInfoList.get(position).getImagePath();
            // A check mark appears only in feedback mode and only for selected paths.
            if (mSelectedPhotoFilePaths.contains(imagePath) && mIsFromFeedback) {
                holder.imageSelectedCheckBox.setVisibility(View.VISIBLE);
                holder.imageSelectedCheckBox.setChecked(true);
            } else {
                holder.imageSelectedCheckBox.setVisibility(View.INVISIBLE);
            }
            int  i = PhotoListActivity.this.getResources().getDisplayMetrics().widthPixels;
            // Glide decodes the image at one third of the screen width, for example 360 px on a
            // 1080 px screen, with the same placeholder for loading and for errors.
            Glide.with(PhotoListActivity.this).load(imagePath).override(i/3, i/3).placeholder(R.mipmap.xp_photolist_none).error(R.mipmap.xp_photolist_none).into(holder.albumItem);
            holder.relative_item.setOnClickListener(new NoDoubleClickListener(PhotoListActivity.this,"TAP_EVENT_PhotoListVC_choose") {
                @Override
                public void onNoDoubleClick(View view) {
                    // The path is read again at tap time and checked on disk, since the file can
                    // be removed after the grid was built.
                    final String imagePath = mImageInfoList.get(position).getImagePath();
                    if (!(new File(imagePath)).exists()) {
                        showToast("该图片已不存在", 2);
                        return;
                    }
                    if (!mIsFromFeedback) {
                        getImageSize(imagePath);
                        Log.e("this is size", "" + size);
                        // Files under 1024 bytes trigger the small-photo warning; larger ones are
                        // forwarded at once.
                        if (size < 1024) {
                            showAlertDialog(imagePath);
                        } else {
                            sendSelectedPhotoToNextActivity(imagePath);
                        }

                    } else {

                        // Taps toggle the path in or out of the selection with no limit here; the
                        // limit of four is checked only by the menu button, and the grid is
                        // redrawn after each toggle.
                        if (!mSelectedPhotoFilePaths.contains(imagePath)) {
                            mSelectedPhotoFilePaths.add(imagePath);
                            mAlbumGridViewAdapter.notifyDataSetInvalidated();
                        } else {
                            mSelectedPhotoFilePaths.remove(imagePath);
                            mAlbumGridViewAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
            });
            return view;
        }

        private void resetConvertView(AlbumViewHolder config) {
            // The listener is cleared before unchecking so that no stale listener fires during the
            // reset.
            config.imageSelectedCheckBox.setOnCheckedChangeListener(null);
            config.imageSelectedCheckBox.setChecked(false);
        }

        class AlbumViewHolder {
            ImageView albumItem;
            CheckBox imageSelectedCheckBox;
            RelativeLayout relative_item;
        }
    }

    /**
     * Multiplies dp by the display density; for example, 2 dp at density 3 gives 6.0 px.
     */
    public float convertDp2Px(int dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }
}
