/*
 * Lets the user pick one of eight ID photo or visa formats, makes sure the camera permission is
 * granted, then opens an album list to choose a photo, and finally forwards the chosen photo to a
 * resize screen. Each tap handler stores mCurrentIDCardType and mChooseTypeDes before calling
 * requestPermisstion, so every later screen launch reads the values of the latest tap. Without the
 * permission, an explanation dialog leads to the system request. The result comes back in
 * onRequestPermissionsResult, and a lasting denial leads to the app settings screen. Coming back
 * from settings runs the check again through onActivityResult.
 */
package com.gallanor.xprint.view;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.SingleDialog;

public class ChooseIDCardSizeActivity extends BaseView {
    /**
     * Request code for the album list; onActivityResult treats a return as a chosen photo only for
     * this code together with RESULT_OK.
     */
    public static final int CHOOSE_ID_PHOTO_REQUEST = 10;

    /**
     * One constant per clickable view; the chosen one travels as the Serializable extra
     * "id_card_type" to the album and resize screens.
     */
    public enum ID_CARD_TYPE {
        US, JP, WORLD, SMALL_ONE, ONE, BIG_ONE, SMALL_TWO, TWO
    }

    @BindView(R.id.id_card_visa_us)
    public FrameLayout visa_us;
    @BindView(R.id.id_card_visa_jp)
    public FrameLayout visa_jp;
    @BindView(R.id.id_card_visa_world)
    public FrameLayout visa_world;
    @BindView(R.id.id_card_type_small_one)
    public LinearLayout small_one;
    @BindView(R.id.id_card_type_one)
    public LinearLayout type_one;
    @BindView(R.id.id_card_type_big_one)
    public LinearLayout big_one;
    @BindView(R.id.id_card_type_small_two)
    public LinearLayout small_two;
    @BindView(R.id.id_card_type_two)
    public LinearLayout type_two;

    /**
     * Null until the first tap; it keeps its value across the permission and settings round trips,
     * so the later launches still see the user's choice.
     */
    public ID_CARD_TYPE mCurrentIDCardType;
    /**
     * Label paired with the type, sent as the "id_card_type_des" extra alongside it.
     */
    public String mChooseTypeDes;
    /**
     * Serves both as the permission request code and as the request code of the settings screen;
     * the two come back through different callbacks, so they do not clash.
     */
    private final int REQUEST_CAMERA_PERMISSION = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_idcard_size_two);
        // Must come after setContentView, because binding looks the views up in the inflated
        // layout; the listeners below use the bound fields.
        ButterKnife.bind(this);

        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseIDCardSizeActivity.this.finish();
            }
        });

        // All eight handlers pass the same tag string and differ only in the type and label they
        // store before the permission check.
        visa_us.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.US;
                mChooseTypeDes = "美国签证";
                requestPermisstion();
            }
        });
        visa_jp.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.JP;
                mChooseTypeDes = "日本签证";
                requestPermisstion();
            }
        });
        visa_world.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.WORLD;
                mChooseTypeDes = "其他国家签证";
                requestPermisstion();
            }
        });
        small_one.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.SMALL_ONE;
                mChooseTypeDes = "小一寸";
                requestPermisstion();
            }
        });
        type_one.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.ONE;
                mChooseTypeDes = "一寸";
                requestPermisstion();
            }
        });
        big_one.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.BIG_ONE;
                mChooseTypeDes = "大一寸";
                requestPermisstion();
            }
        });
        small_two.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.SMALL_TWO;
                mChooseTypeDes = "小两寸";
                requestPermisstion();
            }
        });
        type_two.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoVC_type") {
            @Override
            public void onNoDoubleClick(View v) {
                mCurrentIDCardType = ID_CARD_TYPE.TWO;
                mChooseTypeDes = "两寸";
                requestPermisstion();
            }
        });
    }

    /**
     * The type, label and From_ID_CARD flag go along as extras; the chosen photo comes back to
     * onActivityResult under CHOOSE_ID_PHOTO_REQUEST.
     */
    private void gotoPhotoListPage() {
        Intent intent = new Intent(ChooseIDCardSizeActivity.this, AlbumListActivity.class);
        intent.putExtra("id_card_type", mCurrentIDCardType);
        intent.putExtra("id_card_type_des", mChooseTypeDes);
        intent.putExtra("From_ID_CARD", true);
        startActivityForResult(intent, CHOOSE_ID_PHOTO_REQUEST);
    }

    /**
     * If the camera permission is missing, nothing happens until the user presses the dialog's
     * button, which fires the system request; if it is granted, the album list opens at once.
     */
    private void requestPermisstion() {
        if (ActivityCompat.checkSelfPermission(this, permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            final SingleDialog singleDialog = new SingleDialog(ChooseIDCardSizeActivity.this);
            singleDialog.setTitle("提示");
            singleDialog.setMessage(getResources().getString(R.string.feedback_camera_permission_message));
            singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok),
                    new SingleDialog.onPositiveOnclickListener() {
                        @Override
                        public void onPositiveClick() {
                            ActivityCompat.requestPermissions(ChooseIDCardSizeActivity.this, new String[]{permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                            singleDialog.dismiss();
                        }
                    });

            // Avoids attaching a dialog to a window that is going away.
            if (!isFinishing()) {
                singleDialog.show();
            }
        } else {
            gotoPhotoListPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array means the request was cancelled, so the user stays here with
            // no dialog.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoPhotoListPage();
            } else {
                // After a denial this returns false when the user chose not to be asked again, so
                // the system dialog would not appear and the settings screen is the only way left.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ChooseIDCardSizeActivity.this, permissions[0])) {
                    final SingleDialog singleDialog = new SingleDialog(ChooseIDCardSizeActivity.this);
                    singleDialog.setTitle(getResources().getString(R.string.feedback_camera_title_message));
                    singleDialog.setMessage(getResources().getString(R.string.feedback_camera_restart_permission_message));
                    singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
                        @Override
                        public void onPositiveClick() {
                            startSystemSettings();
                            singleDialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        singleDialog.show();
                    }
                    // Stops here so the retry below does not show the explanation dialog on top of
                    // this one.
                    return;
                }
                // Denied, but the app may still ask: this restarts from the explanation dialog, so
                // the user can go round again until they grant or permanently refuse.
                requestPermisstion();
            }
        }
    }

    private void startSystemSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's own details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        // Started for a result so that returning from settings reaches onActivityResult under
        // REQUEST_CAMERA_PERMISSION, whatever result code settings gives.
        startActivityForResult(intent,REQUEST_CAMERA_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_ID_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("PHOTO_FILE_PATH");
            // A missing or empty path opens nothing, and the user stays on this screen.
            if (!TextUtils.isEmpty(path)) {
                // Sends the same type and label that were stored before the album opened, together
                // with the chosen file path.
                Intent intent = new Intent(ChooseIDCardSizeActivity.this, ResizeIdCardPhotoActivity.class);
                intent.putExtra("id_card_type", mCurrentIDCardType);
                intent.putExtra("id_card_type_des", mChooseTypeDes);
                intent.putExtra("PHOTO_FILE_PATH", path);
                startActivity(intent);
            }
        }else if(requestCode == REQUEST_CAMERA_PERMISSION){
            // Back from the app settings screen: check the camera permission again
            requestPermisstion();
        }
    }
}
