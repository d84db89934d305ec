/*
 * Shows a captured snapshot full screen and lets the user confirm or discard it, returning
 * RESULT_OK or RESULT_CANCELED to the activity that started it. The image path arrives in the
 * SNAPSHOT_FILE_PATH extra, and Glide loads it into the bound ImageView in onCreate. ButterKnife
 * binds the view and wires the two buttons to cancelSnapShot and snapshot_confirm; the Unbinder
 * from that bind is released in onDestroy.
 */
package com.gallanor.xprint.view;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.gallanor.xprint.R;

public class SnapshotConfirmActivity extends Activity {

    /**
     * Intent extra key under which the caller passes the snapshot's file path; onCreate reads it
     * as a string.
     */
    public static final String SNAPSHOT_FILE_PATH = "SNAPSHOT_FILE_PATH";

    /**
     * Kept from ButterKnife.bind in onCreate so that onDestroy can clear the bindings.
     */
    private Unbinder mUnbinder;

    @BindView(R.id.snapshot_img)
    public ImageView mSnapshotImg;

    @OnClick(R.id.snapshot_cancel)
    public void cancelSnapShot(){
        // The result is set before finish so the caller's onActivityResult can tell a cancel from
        // a confirm.
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.snapshot_confirm)
    public void snapshot_confirm(){
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as a cancel, so the caller gets RESULT_CANCELED; the event still passes on
        // to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSnapShot();
        }
        return super.onKeyDown(keyCode, event);
    }

    private BitmapFactory.Options getDecodeBitmapOption(String file) {

        BitmapFactory.Options opt;

        opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opt);
        int bmpWidth = opt.outWidth;
        int bmpHeight = opt.outHeight;

        float scale = 1;

        // Ratio of the bitmap size to the screen size
        int w, h;
        w = getResources().getDisplayMetrics().widthPixels;
        h = getResources().getDisplayMetrics().heightPixels;
        float destX = (float) bmpWidth / w;
        float destY = (float) bmpHeight / h;

        // Sample by the smaller ratio when the width exceeds the screen
        if (destX >= destY && destX > 1) {
            scale = destY;
        } else if (destX < destY && destX > 1) {
            scale = destX;
        } else {
            scale = 1;
        }

        opt.inSampleSize = (int) Math.ceil(scale);
        opt.inJustDecodeBounds = false;

        return opt;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The fullscreen flag is set before the content view is set, so the layout is shown
        // without the status bar from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_snapshot_confirm);

        // Binding has to follow setContentView because it looks up views in the inflated layout;
        // it fills mSnapshotImg and hooks up both buttons.
        mUnbinder = ButterKnife.bind(this);

        String file = getIntent().getStringExtra(SNAPSHOT_FILE_PATH);
        // Glide decodes the file off the main thread and fits it to the ImageView.
        Glide.with(this).load(file).into(mSnapshotImg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the view field and the click listeners that the bind in onCreate set.
        mUnbinder.unbind();
    }
}
