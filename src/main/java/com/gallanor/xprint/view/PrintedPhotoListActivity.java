/*
 * Lists the files in the printed-photo directory as a GridView of square thumbnails, each a third
 * of the screen width. sendList rebuilds mImageInfoList from the directory listing, and onCreate
 * reverses that order before attaching AlbumGridAdapter. When seleteItem is false, tapping a cell
 * opens PhotoPreviewActivity with the file path. When it is true, each checkbox toggles its cell's
 * index in positions, and the delete menu removes those files, rereads the directory and
 * reattaches the adapter. positions holds indexes into mImageInfoList, so it refers to the right
 * files only until that list is rebuilt.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gallanor.printer.model.ImageItem;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.NoDoubleClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PrintedPhotoListActivity extends BaseView {

    private GridView mAlbumGridView;
    private AlbumGridAdapter mAlbumGridViewAdapter;


    /**
     * Entries found by the last sendList call, one ImageItem per directory entry, holding its path
     * and last-modified time.
     */
    private List<ImageItem> mImageInfoList = new LinkedList<>();
    /**
     * When true, cells show their checkboxes and tapping a cell does not open the preview.
     */
    private boolean seleteItem = false;
    private TextView tittle_bar_menu;
    /**
     * Indexes into mImageInfoList of the checked cells; cleared after a deletion and when
     * selection mode ends.
     */
    private List<Integer> positions = new ArrayList<>();
    private LinearLayout deletemenu;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        mAlbumGridView = (GridView) findViewById(R.id.gv_album);
        tittle_bar_menu = (TextView)findViewById(R.id.tittle_bar_menu);
        deletemenu = (LinearLayout)findViewById(R.id.xp_home_user_center_logout_menu_group);
        deletemenu.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_MyPrintImageVC_delete") {
            @Override
            public void onNoDoubleClick(View v) {

                // With no selection, a toast is shown and the method returns before any file or
                // list is touched.
                if(positions.size() == 0){
                    showToast("请选择需要删除的照片",2);
                    return;
                }else{
                    for(int i = 0;i < positions.size(); i ++){
                        // Indexes are resolved to paths before sendList rebuilds the list, because
                        // afterwards they may no longer point at the same files.
                        String imagepath = mImageInfoList.get(positions.get(i)).getImagePath();
                        File file = new File(imagepath);
                        file.delete();
                    }
                }
                // Rereading the directory drops the deleted files, and setting the adapter again
                // makes the grid rebind every cell.
                sendList();
                mAlbumGridView.setAdapter(mAlbumGridViewAdapter);
                positions.clear();
            }
        });

        TextView tittleText = (TextView) findViewById(R.id.tittle_bar_tittle);
        tittleText.setText("我打印的照片");

        sendList();
        // Reverses the order listFiles returned; the grid shows cells in this list order.
        Collections.reverse(mImageInfoList);

        mAlbumGridViewAdapter = new AlbumGridAdapter();
        mAlbumGridView.setAdapter(mAlbumGridViewAdapter);
        positions.clear();

        mAlbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            }
        });
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
            // The menu starts hidden and labelled for editing, so the check below installs the
            // listener that enters selection mode.
            tittle_bar_menu.setVisibility(View.GONE);
            tittle_bar_menu.setText("编辑");
            if (tittle_bar_menu.getText().equals("编辑")){
                tittle_bar_menu.setOnClickListener(new NoDoubleClickListener(PrintedPhotoListActivity.this,"TAP_EVENT_PrintedImageVC_edit") {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Enters selection mode: cells bound afterwards show checkboxes and stop
                        // opening the preview, and the delete menu appears.
                        seleteItem = true;
                        tittle_bar_menu.setText("完成");
                        deletemenu.setVisibility(View.VISIBLE);
                    }
                });
            }else {

                tittle_bar_menu.setOnClickListener(new NoDoubleClickListener(PrintedPhotoListActivity.this,"TAP_EVENT_PrintedImageVC_finish") {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Ending selection mode drops all checked indexes.
                        seleteItem = false;
                        positions.clear();
                        tittle_bar_menu.setText("编辑");
                        deletemenu.setVisibility(View.GONE);
                    }
                });
            }
    }

    /**
     * Rebuilds mImageInfoList in place. A missing path, a path that is not a directory, or a null
     * listFiles result leaves the list empty. Every entry returned, including any subdirectory,
     * becomes an ImageItem.
     */
    private void sendList() {
        mImageInfoList.clear();
        String path = PictureUtils.getPrintedPhotoDir(this);
        File file = new File(path);
        if (file.isDirectory() && file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File temp : files) {
                    ImageItem info = new ImageItem();
                    info.setLastModifyTimeStampt(temp.lastModified());
                    info.setImagePath(temp.getAbsolutePath());
                    mImageInfoList.add(info);
                }
            }
        }
    }


    /**
     * Opens PhotoPreviewActivity with the path and a PRINT_PHOTO_REVIEW extra of 1. It is not
     * started for a result, so nothing here reloads when it returns.
     */
    private void sendSelectedPhotoToNextActivity(String filePath) {
        Intent intent = new Intent(this.getApplicationContext(), PhotoPreviewActivity.class);
        intent.putExtra("PHOTO_FILE_PATH", filePath);
        intent.putExtra("PRINT_PHOTO_REVIEW",1);
        startActivity(intent);
    }

    /**
     * Scales by the screen density; for example, 2 dp at density 3.0 gives 6.0 px.
     */
    public float convertDp2Px(int dp) {

        return TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                        .getDisplayMetrics());
    }

    class AlbumGridAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return (mImageInfoList == null ? 0 : mImageInfoList.size());
        }

        @Override
        public Object getItem(int position) {
            return mImageInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AlbumViewHolder albumHolder = null;
            // A new cell is inflated, sized and given a holder stored as its tag; a recycled cell
            // takes its holder from the tag and skips this setup.
            if (convertView == null) {
                albumHolder = new AlbumViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.album_grid_item, null);
                int itempadding = (int) convertDp2Px(2);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidthPixel = dm.widthPixels - itempadding * 2;
                // Cells are square at a third of the padded width; for example, on a 1080 px
                // screen at density 3.0 the padding is 6 px, so each side is (1080 − 12) / 3 = 356
                // px.
                int screenItemWidth = screenWidthPixel / 3;
                convertView.setLayoutParams(new AbsListView.LayoutParams(screenItemWidth, screenItemWidth));
                albumHolder.albumItem = (ImageView) convertView.findViewById(R.id.iv_album_item);
                albumHolder.imageSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.ckb_image_select);
                albumHolder.relative_item= (RelativeLayout)convertView.findViewById(R.id.relative_item);
                convertView.setTag(albumHolder);
            } else {
                albumHolder = (AlbumViewHolder) convertView.getTag();
            }
            ImageItem info = mImageInfoList.get(position);
            if (seleteItem){
                albumHolder.imageSelectedCheckBox.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the checkbox but keeps its layout space.
                albumHolder.imageSelectedCheckBox.setVisibility(View.INVISIBLE);
            }
            // Rebound on every getView, so a recycled cell toggles its current position: the index
            // is added if absent and removed otherwise.
            albumHolder.imageSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!positions.contains(position)) {
                        positions.add(position);
                    } else {
                        for(int i = 0; i < positions.size(); i++){
                            if(positions.get(i) == position){
                                positions.remove(i);
                            }
                        }
                    }
                }
            });
            albumHolder.relative_item.setOnClickListener(new NoDoubleClickListener(PrintedPhotoListActivity.this,"TAP_EVENT_PrintedImageVC_select") {
                @Override
                public void onNoDoubleClick(View v) {
                    // Outside selection mode only, the tap opens the preview for this cell's file.
                    if (!seleteItem) {
                        String path = mImageInfoList.get(position).getImagePath();
                        sendSelectedPhotoToNextActivity(path);
                    }
                }
            });


                Glide.with(getApplicationContext())
                        .load("file://" +
                                info.getImagePath())
                        .placeholder(R.mipmap.xp_photolist_none).error(R.mipmap.xp_photolist_none)
                        .into(albumHolder.albumItem);

            return convertView;
        }

        /**
         * Removes any checked-change listener before unchecking, so setChecked(false) fires no
         * callback.
         */
        private void resetConvertView(final AlbumViewHolder holder) {
            holder.imageSelectedCheckBox.setOnCheckedChangeListener(null);
            holder.imageSelectedCheckBox.setChecked(false);

        }

        /**
         * Caches a cell's child views so recycled cells avoid repeated findViewById calls.
         */
        class AlbumViewHolder {
            ImageView albumItem;
            CheckBox imageSelectedCheckBox;
            RelativeLayout relative_item;
        }

    }

}
