/*
 * Lets the user share or revoke contact permissions for entries in a searchable list, each
 * confirmed through a dialog and sent to the backend as a PUT request. The list arrives in the
 * launching intent and is copied into two lists: one the adapter shows and the filter replaces,
 * and one kept whole for duplicate-nickname checks. Rows flagged as new first open a full-screen
 * nickname popup; other rows go straight to a confirm dialog. Each server reply either commits the
 * row's shared flag, forwards the row through the handler to EventCar and finishes the screen, or
 * reverts the flag and redraws the list.
 */
package com.gallanor.xprint.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.EventCar;
import com.gallanor.xprint.utils.ShareData;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.TittleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareResourcesActivity extends BaseView implements ShareResourcesAdapter.ItemOnClickListener {
    /**
     * Result code set, with the changed ShareData as the "shareData" extra, when the server
     * answers "pending" to a share or cancel.
     */
    public static final int FINISH_CODE = 2016;
    /**
     * Passed as the type argument to getSharePhone from the plain share path; NO_HAVE_NICKNAME is
     * passed from the nickname popup path.
     */
    private static final int HAVE_NICKNAME = 1;
    private static final int NO_HAVE_NICKNAME = 2;
    /**
     * Request code that onActivityResult checks before calling Intent().
     */
    public static final int INTENT_SMS = 2017;
    public static final int PRINTED_CODE = 2018;

    private ShareResourcesAdapter sharePermissionAdapter;
    /**
     * Rows the adapter shows; the filter callback replaces this reference with the filtered list,
     * so click positions index into what is currently on screen.
     */
    private List<ShareData> sharefalseDatas = new ArrayList<>(); //分享权限通讯录列表用于显示
    /**
     * Full copy of the initial rows, never filtered, so the duplicate-nickname check sees every
     * entry even while a search is active.
     */
    private List<ShareData> shareAllDatas = new ArrayList<>(); //已分享通讯录列表
    /**
     * Raw list read from the "sharefalseDatas" intent extra in onCreate.
     */
    private List<ShareData> shareDatas = new ArrayList<>();
    private TittleBar titleBar;
    private ImageView iv_close;
    private TextView tv_close;
    private RelativeLayout relative;
    private ListView listView;
    private TextView tv_no_user_message;
    private TextView tv_find_message;
    private TextView tv_resources_message;
    private EditText edit_user;
    private PopupWindow showShareTypePopup, setNamePopup;
    private InputMethodManager imm;
    private boolean status;
    /**
     * Set true after a successful or pending share or cancel; the title-bar back button calls
     * Intent() instead of finishing while it is true.
     */
    private boolean share_change_status = false;
    /**
     * True once the search field gains focus or is clicked, so the next scroll-state change hides
     * the keyboard once and clears it.
     */
    private boolean keyBoard = false;
    /**
     * Scratch flag for the nickname popup; set while scanning for a duplicate and reset to false
     * before the duplicate dialog opens, so the next confirm starts clean.
     */
    private boolean repeatName = false;
    /**
     * Runs on the thread that built the activity and posts each message's obj, a ShareData, to the
     * EventCar bus, so network callbacks hand updated rows over through this queue.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EventCar.getDefault().post(msg.obj);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_resources);
        // Back arrow in the title bar: leaves with a fade unless a share change has happened in
        // this session.
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (share_change_status) {
                    Intent();
                } else {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        titleBar = findViewById(R.id.titleBar);
        iv_close = findViewById(R.id.iv_close);
        relative = findViewById(R.id.relative);
        tv_close = findViewById(R.id.tv_close);
        edit_user = findViewById(R.id.edit_user);
        tv_no_user_message = findViewById(R.id.tv_no_user_message);
        tv_find_message = findViewById(R.id.tv_find_message);
        tv_resources_message = findViewById(R.id.tv_resources_message);
        listView = findViewById(R.id.user_resources_list);


        // The adapter is built on the same list object that is filled below; the filter callback
        // swaps in the filtered list so itemOnClickListener and itemCancelOnClickListener read the
        // row actually tapped.
        sharePermissionAdapter = new ShareResourcesAdapter(this, sharefalseDatas, new ShareResourcesAdapter.FilterListener() {
            @Override
            public void getFilterData(List<ShareData> filterData) {
                sharefalseDatas = filterData;

            }
        });
        listView.setAdapter(sharePermissionAdapter);
        sharePermissionAdapter.setmItemOnClickListener(this);
        status = getIntent().getBooleanExtra("status", false);
        // The extra must be present: a missing extra leaves shareDatas null and the size() call
        // below throws.
        shareDatas = (List<ShareData>) getIntent().getSerializableExtra("sharefalseDatas");
        // The empty-state texts show only when no rows came in and "status" is false; for example
        // 0 rows with status true hides all three texts and shows an empty list.
        if (shareDatas.size() == 0 && !status) {
            tv_no_user_message.setVisibility(View.VISIBLE);
            tv_find_message.setVisibility(View.VISIBLE);
            tv_resources_message.setVisibility(View.GONE);
        } else {
            tv_no_user_message.setVisibility(View.GONE);
            tv_find_message.setVisibility(View.GONE);
            tv_resources_message.setVisibility(View.GONE);
            // Both lists get the same ShareData objects, so a flag or nickname changed on a shown
            // row is also seen through shareAllDatas.
            sharefalseDatas.addAll(shareDatas);
            shareAllDatas.addAll(shareDatas);
            sharePermissionAdapter.notifyDataSetChanged();
        }

        // Focus and click both mark the keyboard as open and show the close text, since either can
        // bring the keyboard up.
        edit_user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keyBoard = true;
                    tv_close.setVisibility(View.VISIBLE);

                }
            }
        });
        edit_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyBoard = true;
                tv_close.setVisibility(View.VISIBLE);

            }
        });
        // The close text leaves the screen outright, with the same fade as the back paths.
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

        });
        // Clearing the text goes through onTextChanged, which refilters with an empty query and
        // hides this clear icon.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_user.setText("");
            }
        });

        edit_user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (sharePermissionAdapter != null) {
                    // Spaces are stripped and written back: "13 8" becomes "138". setText calls
                    // this listener again with the space-free text, which takes the else branch
                    // and filters; the outer pass then filters "138" as well.
                    if (charSequence.toString().contains(" ")) {
                        String[] str = charSequence.toString().split(" ");
                        String str1 = "";
                        for (int j = 0; j < str.length; j++) {
                            str1 += str[j];
                        }
                        edit_user.setText(str1);
                        // Moves the cursor to the end, since setText would otherwise place it at
                        // the start.
                        edit_user.setSelection(str1.length());
                        sharePermissionAdapter.getFilter().filter(str1);
                    } else {
                        sharePermissionAdapter.getFilter().filter(charSequence);
                    }
                }

                // The clear icon shows only when the text holds something other than whitespace.
                if (TextUtils.isEmpty(charSequence.toString().trim())) {
                    iv_close.setVisibility(View.GONE);
                } else {
                    iv_close.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Hides the keyboard on the first scroll-state change after the search field was
                // used; keyBoard stays false until the field is focused or clicked again.
                if (keyBoard) {
                    keyBoard = false;
                    closeKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * Hides the soft keyboard through the window's decor view; peekDecorView can return null
     * before the decor exists, and the call is skipped then.
     */
    private void closeKeyboard() {
        View view = getWindow().peekDecorView();//peekDecorView：获取一直存在的View
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Row tap from the adapter: rows with isNewData hide the keyboard, open the nickname popup and
     * then toggle the keyboard for its field; other rows go to the share confirm dialog.
     */
    @Override
    public void itemOnClickListener(View view, int position) {
        ShareData bean = sharefalseDatas.get(position);
        if (bean.isNewData) {
            InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm1.hideSoftInputFromWindow(edit_user.getWindowToken(), 0);
            setNamePopouWindow(bean, position);
            popupInputMethodWindow();
        } else {
            share_phone(bean, position);
        }
    }

    /**
     * Cancel tap from the adapter; position indexes the current, possibly filtered, list.
     */
    @Override
    public void itemCancelOnClickListener(View view, int position) {
        cancel_share_phone(sharefalseDatas.get(position), position);
    }

    /**
     * Shows the share confirm dialog; the positive button dismisses it and sends the share
     * request, the negative button clears the row's shared flag and redraws.
     */
    private void share_phone(ShareData shareData, int position) {

        MessageDialog messageDialog = new MessageDialog(ShareResourcesActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("分享联系人权限");
        messageDialog.setPositiveOnclickListener("分享", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
                getSharePhone(shareData, position, ShareResourcesActivity.HAVE_NICKNAME);
            }
        });
        messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                if (messageDialog != null) {
                    sharefalseDatas.get(position).shared = false;
                    sharePermissionAdapter.notifyDataSetChanged();
                    messageDialog.dismiss();
                }
            }
        });
        // The dialog is shown only while the activity is neither finishing nor destroyed.
        if (messageDialog != null && !isFinishing() && !isDestroyed()) {
            messageDialog.show();
        }
    }

    /**
     * Sends phone and nick_name as a PUT to the share endpoint. The type argument is accepted here
     * but not read. The callback's code selects the outcome: 0 with a parseable status commits or
     * reverts by that status, and each other code reverts the row.
     */
    private void getSharePhone(ShareData shareData, int position, int type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", shareData.phone);
            jsonObject.put("nick_name", shareData.nick_name);
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "PUT",
                    jsonObject.toString(), "/v1/user/hiscene/collection/share/phone/", new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int code, String json) {
                            Log.e("this is finish", code + "--" + json);
                            if (code == 0) {
                                try {
                                    JSONObject jsonSuc = new JSONObject(json);
                                    String str_shared = jsonSuc.getString("status");
                                    // "success" marks the row shared, forwards it to EventCar
                                    // through the handler and finishes without setting a result.
                                    if (str_shared.equals("success")) {

                                        showSuccessToast("分享成功", 2);
                                        share_change_status = true;
                                        shareData.shared = true;
                                        Message message = new Message();
                                        message.obj = shareData;
                                        handler.sendMessage(message);
                                        finishIntent();
                                    } else if (str_shared.equals("pending")) {
                                        Log.e("this is jsonPending", code + "---" + json);
                                        share_change_status = true;
                                        shareData.shared = true;
                                        Message message = new Message();
                                        message.obj = shareData;
                                        handler.sendMessage(message);
                                        Intent intent = new Intent();
                                        intent.putExtra("shareData", shareData);
                                        ShareResourcesActivity.this.setResult(FINISH_CODE, intent);
                                        finishIntent();
                                    } else {
                                        showWaringToast("分享失败", 2);
                                        share_change_status = false;
                                        shareData.shared = false;
                                        sharePermissionAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    shareData.shared = false;
                                    sharePermissionAdapter.notifyDataSetChanged();
                                    showWaringToast("分享失败", 2);
                                }
                            } else if (code == 22001) {
                                shareData.shared = false;
                                shareData.nick_name = "新号码";
                                sharePermissionAdapter.notifyDataSetChanged();
                                showToast("这是我自己", 2);
                            } else if (code == 22002) {
                                shareData.shared = false;
                                shareData.nick_name = "新号码";
                                sharePermissionAdapter.notifyDataSetChanged();
                                showToast("已达分享数限制", 2);
                            } else {
                                shareData.shared = false;
                                sharePermissionAdapter.notifyDataSetChanged();
                                showToast("网络异常，请稍后再试", 2);
                            }

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request body first, then a confirm dialog; the PUT to the cancel endpoint is sent
     * only when the positive button is pressed, and its outcomes mirror getSharePhone with the
     * shared flag inverted.
     */
    private void cancel_share_phone(ShareData shareData, int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", shareData.phone);
            jsonObject.put("nick_name", shareData.nick_name);

            MessageDialog messageDialog = new MessageDialog(ShareResourcesActivity.this);
            messageDialog.setTitle("提示");
            messageDialog.setMessage("取消分享联系人权限");
            messageDialog.setPositiveOnclickListener("取消分享", new MessageDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {

                    // The body is built from the row's phone and nickname when this method runs,
                    // not when the button is pressed.
                    GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "PUT",
                            jsonObject.toString(), "/v1/user/hiscene/collection/cancel_share/phone/", new GallanorApiFacade.GallanorRequestCallBack() {
                                @Override
                                public void onFinish(int code, String json) {
                                    if (code == 0) {
                                        try {
                                            JSONObject jsonSuc = new JSONObject(json);
                                            String str_cancelShare = jsonSuc.getString("status");
                                            if (str_cancelShare.equals("success")) {
                                                showSuccessToast("取消成功", 2);
                                                shareData.shared = false;
                                                Message message = new Message();
                                                message.obj = shareData;
                                                handler.sendMessage(message);
                                                share_change_status = true;
                                                finishIntent();
                                            } else if (str_cancelShare.equals("pending")) {
                                                shareData.shared = false;
                                                Message message = new Message();
                                                message.obj = shareData;
                                                handler.sendMessage(message);
                                                showSuccessToast("取消成功", 2);
                                                share_change_status = true;
                                                Intent intent = new Intent();
                                                intent.putExtra("shareData", shareData);
                                                ShareResourcesActivity.this.setResult(FINISH_CODE, intent);
                                                finishIntent();
                                            } else {
                                                showSuccessToast("取消失败", 2);
                                                shareData.shared = true;
                                                sharePermissionAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            shareData.shared = true;
                                            sharePermissionAdapter.notifyDataSetChanged();
                                            showWaringToast("取消失败", 2);
                                        }
                                    } else {
                                        shareData.shared = true;
                                        sharePermissionAdapter.notifyDataSetChanged();
                                        showToast("网络异常，请稍后再试", 2);
                                    }
                                }
                            });

                    // Dismisses at once after starting the request; the outcome comes later
                    // through the callback.
                    if (messageDialog != null) {
                        messageDialog.dismiss();
                    }

                }

            });
            // Dismissing without cancelling sets the row's shared flag to true and redraws the
            // list.
            messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
                @Override
                public void onNegativeClick() {
                    if (messageDialog != null) {
                        sharefalseDatas.get(position).shared = true;
                        sharePermissionAdapter.notifyDataSetChanged();
                        messageDialog.dismiss();
                    }
                }
            });
            if (messageDialog != null && !isFinishing() && !isDestroyed()) {
                messageDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The back key finishes with a fade and still passes the event on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void Intent() {
        Log.e("this is intent", "jinlaile");

    }


    /**
     * Builds a full-screen focusable nickname popup with the window dimmed to 40 percent. Confirm
     * with a blank name only shows a toast and keeps the popup; a nonblank name is checked against
     * every nickname in shareAllDatas. A unique name is stored on the row and shared at once,
     * while a duplicate opens a dialog to either keep it or reopen this popup.
     */
    private void setNamePopouWindow(ShareData shareData, int position) {
        View popupView = getLayoutInflater().inflate(R.layout.set_name_layout, null, false);
        setNamePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupView.findViewById(R.id.popup_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reverts the row's shared flag, restores full brightness and closes the
                // popup.
                sharefalseDatas.get(position).shared = false;
                sharePermissionAdapter.notifyDataSetChanged();
                setBackgroundAlpha(1f);
                setNamePopup.dismiss();
            }
        });
        setBackgroundAlpha(0.4f);
        EditText edit_name = popupView.findViewById(R.id.edit_name);
        popupView.findViewById(R.id.popup_tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = edit_name.getText().toString().trim();
                if (!TextUtils.isEmpty(nickname)) {
                    setNamePopup.dismiss();
                    setBackgroundAlpha(1f);
                    // The scan does not stop at the first match; any match in the whole list sets
                    // the flag.
                    for (int i = 0; i < shareAllDatas.size(); i++) {
                        if (shareAllDatas.get(i).nick_name.equals(nickname)) {
                            repeatName = true;
                        }
                    }
                    if (repeatName) {
                        repeatName = false;
                        MessageDialog messageDialog = new MessageDialog(ShareResourcesActivity.this);
                        messageDialog.setTitle("提示");
                        messageDialog.setMessage("此昵称已存在，是否要换个昵称？");
                        // The negative button keeps the duplicate name, stores it on the row and
                        // sends the share request.
                        messageDialog.setNegativeOnclickListener("继续使用", new MessageDialog.onNegativeOnclickListener() {
                            @Override
                            public void onNegativeClick() {
                                if (!isFinishing() && !isDestroyed()) {

                                    if (messageDialog != null) {
                                        messageDialog.dismiss();
                                        shareData.nick_name = nickname;
                                        getSharePhone(shareData, position, ShareResourcesActivity.NO_HAVE_NICKNAME);
                                    }
                                }
                            }
                        });
                        // The positive button builds a fresh popup for the same row and toggles
                        // the keyboard for it; the setNamePopup field then points to the new
                        // popup.
                        messageDialog.setPositiveOnclickListener("换个昵称", new MessageDialog.onPositiveOnclickListener() {
                            @Override
                            public void onPositiveClick() {
                                if (!isFinishing() && !isDestroyed()) {
                                    if (messageDialog != null) {
                                        setNamePopouWindow(shareData, position);
                                        popupInputMethodWindow();
                                        messageDialog.dismiss();
                                    }
                                }
                            }
                        });
                        if (!isFinishing() && !isDestroyed()) {
                            if (messageDialog != null) {
                                messageDialog.show();
                            }
                        }
                    } else {
                        shareData.nick_name = nickname;
                        getSharePhone(shareData, position, ShareResourcesActivity.NO_HAVE_NICKNAME);
                    }
                } else {
                    showToast("请输入昵称", 2);
                }
            }
        });
        setNamePopup.setFocusable(true);
        setNamePopup.setTouchable(true);
        setNamePopup.setOutsideTouchable(false);
        // Restores full brightness on every dismissal, including the confirm path, so the window
        // does not stay dimmed.
        setNamePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
        // Resizes the popup's content when the keyboard appears so the name field and buttons stay
        // above it.
        setNamePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setNamePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Sets the whole activity window's alpha: 0.4 dims it behind a popup and 1 restores it.
     */
    private void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Makes the given field focusable in touch mode, focuses it and sets the window's keyboard
     * mode to always visible.
     */
    public void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * While the nickname popup is showing, touches to the activity are dropped by returning false,
     * so the list below cannot be tapped through the dim layer.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (setNamePopup != null && setNamePopup.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only the INTENT_SMS request code is handled; other results are ignored here.
        if (requestCode == INTENT_SMS) {
            Intent();
        }
    }

    /**
     * Makes the search field focusable again each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        edit_user.setFocusable(true);
        edit_user.setFocusableInTouchMode(true);
    }

    private void finishIntent() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posts the keyboard toggle with a zero delay so it runs after the current message, once the
     * popup has been shown; toggleSoftInput switches the keyboard to the opposite of its current
     * state.
     */
    private void popupInputMethodWindow() {

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);

    }
}
