/*
 * Drives a phone-number sign-in screen: the user picks a country code, requests a verification
 * code, types it, accepts the agreement and logs in. sendVerifyCode asks for a code and, on
 * success, keeps the returned timestamp and token and starts a once-per-second countdown on
 * mHandler that keeps the send button unclickable until it reaches zero. login sends the phone,
 * code, that token and timestamp and the country code; on success it saves the first collection,
 * the user credentials and the phone into shared preferences, starts error-log upload, printer
 * loading and push registration, then opens the home screen. onCreate must bind views before
 * wiring listeners. onDestroy detaches the listeners and nulls mHandler, which the two request
 * callbacks in sendVerifyCode and login check before touching views.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gallanor.printer.presenter.VideoLoader;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.api.GallanorHttpWraper;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.PrinterRecord;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * isNetworkAvailable, showToast, showSuccessToast, requestAllPermission and generateHeadParams are
 * not defined here and come from BaseView or its ancestors.
 */
public class LoginActivity extends BaseView {
    /**
     * Message code for a countdown tick; handleMessage acts only on this code, and a successful
     * login removes any pending tick of it.
     */
    private int MSG_UPDATE_EXPIRATION_INFO = 1;
    /**
     * Seconds left in the resend countdown, decremented per tick and reset to 60 at zero and
     * whenever a code request returns. Example: after a success the first tick shows 59, the
     * sixtieth tick drops it to 0, which restores the button and resets the value.
     */
    private int VERIFY_CODE_EXPIRATION = 60;

    /**
     * Filled by ButterKnife.bind in onCreate and nulled by unbind in onDestroy; this TextView acts
     * as the send button, and the countdown drives its text, color and clickability.
     */
    @BindView(R.id.login_send_verfity_number_btn)
    public TextView mSendVerifyNumberBtn;

    @BindView(R.id.login_phone_number)
    public EditText mLoginNumberText;

    @BindView(R.id.login_verify_number)
    public EditText mVerifyNumberText;

    @BindView(R.id.login_confirm_btn)
    public Button mLoginBtn;

    /**
     * Tapping this text fetches the agreement URL and opens it in ProtocolActivity.
     */
    @BindView(R.id.tv_xieyi_right)
    public TextView tv_xieyi_right;
    /**
     * login refuses to continue while this is unchecked; every toggle also records a log event.
     */
    @BindView(R.id.checkbox)
    public CheckBox checkbox;

    /**
     * Containers around the phone and code inputs whose alpha shows which one is active: 1.0 when
     * focused or edited, 0.5 when focus leaves.
     */
    @BindView(R.id.view_login)
    public View view_login;
    @BindView(R.id.view_code)
    public View view_code;

    /**
     * Row that opens the country picker; tv_country shows the chosen name and dialing code.
     */
    @BindView(R.id.relative_country)
    public RelativeLayout relative_country;
    @BindView(R.id.tv_country)
    public TextView tv_country;

    /**
     * Request code for CountryChooseActivity, matched in onActivityResult.
     */
    private static final int INTENT_COUNTRY_CODE = 2018;

    private Unbinder unbind;
    /**
     * Replaced with a new dialog for each request; callbacks dismiss whichever dialog the field
     * holds when they run.
     */
    private LoadingDialog loadingDialog;

    /**
     * Default shown before any pick; countryNumber is sent as nation_code in both the code request
     * and the login request.
     */
    private String countryName = "中国大陆";
    private String countryNumber = "86";

    /**
     * Set from a successful code response and sent with login; if never set, login sends the
     * literal "token" and the current time in milliseconds instead.
     */
    private Long mTimeStamp;
    private String mToken;

    /**
     * Keeps the video prefetch in sendVerifyCode to one call per activity instance.
     */
    private boolean mHasStartedLoadVideos = false;

    /**
     * Undoes onCreate's setup: clears queued ticks and nulls mHandler so late network callbacks
     * return early, detaches watchers and listeners, then unbinds the views last because the
     * removals above still dereference them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 回收 handler，释放其持有的回调和消息
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        // 回收 textwatchers.
        mLoginNumberText.removeTextChangedListener(mMobilePhoneTextWatcher);
        mLoginNumberText.setOnFocusChangeListener(null);
        mMobilePhoneTextWatcher = null;
        mVerifyNumberText.removeTextChangedListener(mVerifyCodeWatcher);
        mVerifyNumberText.setOnFocusChangeListener(null);
        mVerifyCodeWatcher = null;

        // 回收 listener.
        checkbox.setOnCheckedChangeListener(null);
        mLoginBtn.setOnClickListener(null);
        mSendVerifyNumberBtn.setOnClickListener(null);
        tv_xieyi_right.setOnClickListener(null);

        // Must stay after the listener removals, since unbind nulls every bound field; a second
        // unbind would throw.
        unbind.unbind();
    }

    /**
     * Countdown driver. Each tick decrements the seconds; while time remains it shows them in the
     * disabled color and schedules the next tick one second later; at zero it shows white "再次发送"
     * and makes the button clickable again. Ticks run on the looper of the thread that built the
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_EXPIRATION_INFO){
                VERIFY_CODE_EXPIRATION--;
                if (VERIFY_CODE_EXPIRATION > 0){
                    mSendVerifyNumberBtn.setTextColor(getResources().getColor(R.color.login_send_verify_no_disable));
                    mSendVerifyNumberBtn.setText(String.valueOf(VERIFY_CODE_EXPIRATION) + " " + getResources().getString(R.string.second));
                    // Rescheduling from inside the tick is what keeps the countdown going until
                    // the else branch stops it.
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_EXPIRATION_INFO, 1000);
                } else {
                    // Reset here so a later successful send counts down from 60 again.
                    VERIFY_CODE_EXPIRATION = 60;
                    mSendVerifyNumberBtn.setTextColor(getResources().getColor(android.R.color.white));
                    mSendVerifyNumberBtn.setText("再次发送");
                    mSendVerifyNumberBtn.setClickable(true);
                }
            }
        }
    };

    /**
     * 控制手机号输入框区域的透明度和发送验证码按钮的颜色。
     */
    private TextWatcher mMobilePhoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any change marks the phone area active; only a null sequence would dim it.
            if (charSequence == null)
                view_login.setAlpha(0.5f);
            else {
                view_login.setAlpha(1.0f);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence == null)
                view_login.setAlpha(0.5f);
            else {
                view_login.setAlpha(1.0f);
            }
        }

        @Override
        public void afterTextChanged(Editable charSequence) {
            if (charSequence == null)
                view_login.setAlpha(0.5f);
            else {
                view_login.setAlpha(1.0f);
            }
            // Colors the send button by whether the field has text; this is visual only, and
            // sendVerifyCode still rejects an empty number itself.
            switchSendVerifyCodeBtnStatus(!TextUtils.isEmpty(charSequence));
        }
    };

    /**
     * 与上面textWatcher老老实实分开写，不要用继承和下面有交集的变量。
     */
    private TextWatcher mVerifyCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit to the code marks its area active and colors the login button by emptiness;
            // login re-checks emptiness itself.
            view_code.setAlpha(1.0f);
            swichLoginBtnStatus(!TextUtils.isEmpty(s));
        }
    };

    /**
     * Changes only the text color, not clickability.
     */
    private void switchSendVerifyCodeBtnStatus(boolean status) {
        mSendVerifyNumberBtn.setTextColor(getResources().getColor(status ? R.color.login_send_verify_no_enable : R.color.login_send_verify_no_disable));
    }

    /**
     * Changes color and background only; login controls clickability separately.
     */
    private void swichLoginBtnStatus(boolean status) {
        mLoginBtn.setTextColor(getResources().getColor(status ? R.color.login_login_btn_text_enable : R.color.login_login_btn_text_disable));
        mLoginBtn.setBackground(getResources().getDrawable(status ? R.drawable.shape_popup_jump_bg_enable : R.drawable.shape_popup_jump_bg_disable));
    }

    /**
     * Views are bound first because every listener below dereferences them; then it wires the
     * agreement link, send-code button, consent logging, text and focus handlers, login and
     * country picking, and finally shows the default country.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        LogUtil.LogD("create invoked");

        unbind = ButterKnife.bind(this);
        super.requestAllPermission(105, this);

        // Requires network, shows a loading dialog and asks the static resource endpoint for slug
        // service_agreement; on result 0 it opens ProtocolActivity with the returned url as
        // EXTRA_URL, other results show an error toast, and parse failures are only printed.
        tv_xieyi_right.setOnClickListener(new NoDoubleClickListener(LoginActivity.this, "TAP_EVENT_HTLoginVC_seeLaw") {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isNetworkAvailable()) {
                    showToast("请检查网络连接后重试", 2);
                    return;
                }

                loadingDialog = new LoadingDialog(LoginActivity.this);
                loadingDialog.setMessage("加载中");
                // isFinishing keeps the dialog from being shown on an activity that is closing.
                if (!isFinishing() && loadingDialog != null) {
                    loadingDialog.show();
                }

                try {
                    // The query fields travel as a JSON string passed to the facade with GET;
                    // their encoding is left to makeGallanorHttpUrlEncodedRequest.
                    JSONObject body = new JSONObject();
                    body.put("app", "xprint");
                    body.put("slug", "service_agreement");

                    GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                            null,
                            "GET",
                            body.toString(),
                            "/v1/res/static/",
                            new GallanorApiFacade.GallanorRequestCallBack() {
                                @Override
                                public void onFinish(int result, String msg) {
                                    LogUtil.LogD("get protocol response json:" + msg);
                                    if (loadingDialog != null && !isFinishing()) {
                                        loadingDialog.dismiss();
                                    }

                                    if (result == 0) {
                                        try {
                                            JSONObject responseObj = new JSONObject(msg);
                                            String protocolUrl = responseObj.getString("url");

                                            Intent intent = new Intent(LoginActivity.this, ProtocolActivity.class);
                                            intent.putExtra("EXTRA_URL", protocolUrl);
                                            startActivity(intent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        showToast("用户协议与隐私声明获取出错，请稍后重试", 2);
                                    }
                                }
                            }
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        mSendVerifyNumberBtn.setOnClickListener(new NoDoubleClickListener(LoginActivity.this, "TAP_EVENT_HTLoginVC_sendCode") {
            @Override
            protected void onNoDoubleClick(View v) {
                sendVerifyCode();
            }
        });

        // Logs a consent event on every toggle, whether checked or unchecked.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogMessageList.LogList logList = new LogMessageList.LogList();
                // Integer division gives whole seconds, e.g. 12345678 ms becomes 12345.
                logList.create_time = System.currentTimeMillis()/1000;
                logList.event_id = "TAP_EVENT_HTLoginVC_lawAgree";
                LogMessageList.addLogMessage(logList,LoginActivity.this);
            }
        });

        mLoginNumberText.addTextChangedListener(mMobilePhoneTextWatcher);
        mVerifyNumberText.addTextChangedListener(mVerifyCodeWatcher);

        // Focus dims or restores the phone area; typing restores it too through the watcher.
        mLoginNumberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    view_login.setAlpha(1.0f);
                } else {
                    view_login.setAlpha(0.5f);
                }
            }
        });

        mVerifyNumberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    view_code.setAlpha(1.0f);
                } else {
                    view_code.setAlpha(0.5f);
                }
            }
        });

        mLoginBtn.setOnClickListener(new NoDoubleClickListener(LoginActivity.this, "TAP_EVENT_HTLoginVC_login") {
            @Override
            protected void onNoDoubleClick(View v) {
                login();
            }
        });

        relative_country.setOnClickListener(new NoDoubleClickListener(this, "") {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(LoginActivity.this, CountryChooseActivity.class);
                // The pick comes back through onActivityResult under INTENT_COUNTRY_CODE.
                startActivityForResult(intent, INTENT_COUNTRY_CODE);
            }
        });

        // With the defaults the label reads "中国大陆  +86".
        tv_country.setText(countryName +"  +" + countryNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the country picker is handled; its extras supply
        // countryName and countryNumber for the label and the next nation_code.
        if (requestCode == INTENT_COUNTRY_CODE && resultCode == RESULT_OK){
            Bundle bundle =data.getExtras();
            countryName = bundle.getString("countryName");
            countryNumber = bundle.getString("countryNumber");
            tv_country.setText(countryName +"  +" + countryNumber);
        }
    }

    /**
     * 验证手机号码格式是否正确
     */
    private boolean isMobile(String mobile) {
        // Empty input fails before the regex. Otherwise eleven characters are needed: a
        // three-character prefix from the listed groups and eight digits, e.g. "13812345678"
        // matches while "12812345678" does not.
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        String format = "^((13[0-9])|(14[5,7,9])|(15[0-9])|(16[6])|(18[0-9])|(19[8-9])|(17[0-9]|10[0,9]))\\d{8}$";
        return Pattern.compile(format).matcher(mobile).matches();
    }

    /**
     * Asks for a verification code: checks network and a non-empty number, locks the send button,
     * shows a dialog and sends phone and nation_code. A 0 result starts the countdown and keeps
     * the returned timestamp and token for login; any other result unlocks the button for an
     * immediate retry.
     */
    public void sendVerifyCode() {

        // Runs before the network check, so the prefetch starts even when the request itself is
        // refused.
        if (!mHasStartedLoadVideos) {
            // 获取云端的视频资源放到本地备用。和登录没有关系。
            VideoLoader.getInstance().loadVideos(this, null);
            mHasStartedLoadVideos = true;
        }

        if (!isNetworkAvailable()) {
            showToast("没有可用网络连接", 2);
            return;
        }

        final String inputedMobilePhone = mLoginNumberText.getText().toString();
        if (TextUtils.isEmpty(inputedMobilePhone)) {
            showToast("手机号码输入有误", 2);
            return;
        }

        // 设置验证码获取disable，验证码六十秒后可重新获取。
        mSendVerifyNumberBtn.setClickable(false);

        loadingDialog = new LoadingDialog(LoginActivity.this);
        loadingDialog.setMessage("正在获取验证码");
        if (!isFinishing() && loadingDialog!= null){
            loadingDialog.show();
        }
        showToast("发送中，请稍候", 2);

        JSONObject body = new JSONObject();
        try {
            body.put("phone", inputedMobilePhone);
            body.put("nation_code", countryNumber);
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                    null,
                    "GET",
                    body.toString(),
                    "/v1/user/signin/mobile/verify_code/",
                    new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int result, String msg) {
                            // onDestroy has already released the handler and the bound views.
                            if (mHandler == null) {
                                return;
                            }
                            // Reset before branching so a success always counts down from a full
                            // 60.
                            VERIFY_CODE_EXPIRATION = 60;
                            if (loadingDialog != null && !isFinishing()) {
                                loadingDialog.dismiss();

                            }
                            // -2 gets a fixed network message, any other nonzero result shows msg
                            // as the facade returned it, and both unlock the button.
                            if (result == -2) {
                                mSendVerifyNumberBtn.setClickable(true);
                                showToast("网络连接出错，请再次重试", 2);
                            } else if (result != 0) {
                                mSendVerifyNumberBtn.setClickable(true);
                                showToast(msg, 2);
                            } else {
                                showSuccessToast("已发送", 2);
                                // The first tick comes one second later and shows 59.
                                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_EXPIRATION_INFO, 1000);
                                try {
                                    JSONObject responseObj = new JSONObject(msg);
                                    // If timestamp is missing the exception skips both fields and
                                    // keeps their old values; if only token is missing the
                                    // timestamp is updated and the old token stays.
                                    mTimeStamp = responseObj.getLong("timestamp");
                                    mToken = responseObj.getString("token");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks network, non-empty phone and code and the consent box, locks the login button, shows
     * a dialog and sends phone, code, token, timestamp and nation_code to the sign-in endpoint.
     */
    public void login() {

        if (!isNetworkAvailable()) {
            showToast("未连接网络，请检查网络再试", 2);
            return;
        }

        final String inputedMobilePhone = mLoginNumberText.getText().toString();
        if (TextUtils.isEmpty(inputedMobilePhone)) {
            showToast("手机号码输入有误", 2);
            return;
        }

        String inputVerifyCode = mVerifyNumberText.getText().toString();
        if (TextUtils.isEmpty(inputVerifyCode)) {
            showToast("验证码输入有误", 2);
            return;
        }

        if (!checkbox.isChecked()) {
            showToast("请先确认同意 " + getResources().getString(R.string.login_xieyi_right), 2);
            return;

        }

        // 让loginBtn不可以点击，避免连续点击，等待回复。
        mLoginBtn.setClickable(false);
        loadingDialog = new LoadingDialog(LoginActivity.this);
        loadingDialog.setMessage("正在登陆");
        if (!isFinishing() && loadingDialog!= null){
            loadingDialog.show();
        }

        JSONObject body = new JSONObject();
        try {
            body.put("phone", inputedMobilePhone);
            body.put("verify_code", inputVerifyCode);

            // Without a prior successful code request the literal "token" goes out; the timestamp
            // below is sent as a decimal string either way.
            if (mToken != null) {
                body.put("token", mToken);
            } else {
                body.put("token", "token");
            }

            if (mTimeStamp != null) {
                body.put("timestamp", String.valueOf(mTimeStamp));
            } else {
                body.put("timestamp", String.valueOf(System.currentTimeMillis()));
            }
            body.put("nation_code", countryNumber);

            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                    null,
                    "GET",
                    body.toString(),
                    "/v1/user/signin/mobile/",
                    new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int result, String msg) {
                            if (loadingDialog != null && !isFinishing()) {
                                loadingDialog.dismiss();
                            }
                            // onDestroy has already released the handler and the bound views.
                            if (mHandler == null) {
                                return;
                            }
                            // Unlocked for every result, including success just before leaving the
                            // screen.
                            mLoginBtn.setClickable(true);
                            if (result == -2) {
                                showToast("网络连接出错，请再次尝试", 2);
                            } else if (result != 0) {
                                showToast(msg, 2);
                            } else {
                                // 登录成功，停止倒数
                                mHandler.removeMessages(MSG_UPDATE_EXPIRATION_INFO);

                                SharedPreferences hisceneSharedPreferences = getSharedPreferences("HISCENE_SP",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor hiscene_editor = hisceneSharedPreferences.edit();

                                try {
                                    JSONObject responseObj = new JSONObject(msg);
                                    // default积粉箱，将其id存入最后选择的集粉箱
                                    JSONArray hiarCsArray = responseObj.getJSONArray("hiar_cs");
                                    if (hiarCsArray != null) {
                                        if (hiarCsArray.length() > 0) {
                                            // The first entry becomes the selected collection.
                                            String cidStr = hiarCsArray.getJSONObject(0).getString("cid");
                                            String nameStr = hiarCsArray.getJSONObject(0).getString("name");
                                            hiscene_editor.putString("SELCTED_COLLECTION_ID", cidStr).commit();
                                            hiscene_editor.putString("SELCTED_COLLECTION_NAME", nameStr).commit();

                                            // With more than one entry all cids are joined by
                                            // commas, e.g. a, b, c give "a,b,c"; with a single
                                            // entry the array key is not written.
                                            if (hiarCsArray.length() > 1) {
                                                StringBuilder cidBuilder = new StringBuilder("");
                                                for (int i = 0; i < hiarCsArray.length(); i++) {
                                                    cidBuilder.append(hiarCsArray.getJSONObject(i).getString("cid"));
                                                    if (i != hiarCsArray.length() - 1) {
                                                        cidBuilder.append(",");
                                                    }
                                                }
                                                hiscene_editor.putString("SELCTED_COLLECTION_ID_ARRAY", cidBuilder.toString()).commit();
                                            }

                                            SharedPreferences sharedPreferences = getSharedPreferences("Gallanor",
                                                    Context.MODE_PRIVATE);
                                            SharedPreferences.Editor gallanor_userInfo_editor = sharedPreferences.edit();

                                            // These come from the top level of the response; a
                                            // missing one throws after the collection values were
                                            // already committed, and navigation is skipped.
                                            String stringIDStr = responseObj.getString("id");
                                            String stringUnionidStr = responseObj.getString("unionid");
                                            String stringTokenStr = responseObj.getString("token");

                                            gallanor_userInfo_editor.putString("GALLANOR_TOKEN", stringTokenStr);
                                            gallanor_userInfo_editor.putString("GALLANOR_ID", stringIDStr);
                                            gallanor_userInfo_editor.putString("UNION_ID", stringUnionidStr);
                                            gallanor_userInfo_editor.commit();

                                            // 将手机号码保存到本地
                                            SharedPreferences phoneSpf = getSharedPreferences("GALLANOR_TU",
                                                    Context.MODE_PRIVATE);
                                            SharedPreferences.Editor phoneEditor = phoneSpf.edit();
                                            phoneEditor.putString("PHONE_SP", inputedMobilePhone).commit();

                                            // 上传用户登录之前产生的log
                                            // upload error records to server
                                            AppErrorRecordFacade.getInstance(getApplicationContext()).uploadErrorLogsToServer(generateHeadParams());

                                            PrinterRecord.loadAllBindedPrinter(getApplicationContext());

                                            // 上报用户的设备信息
                                            String cached_regid = getSharedPreferences("HISCENE_SP",
                                                    Context.MODE_PRIVATE).getString("GET_PUSH_REGID", "");
                                            SharedPreferences gallanorSharedPreferences = getSharedPreferences("HISCENE_SP",
                                                    Context.MODE_PRIVATE);
                                            if (!TextUtils.isEmpty(cached_regid)) {
                                                JSONObject body = new JSONObject();
                                                body.put("app", "xprint");
                                                body.put("app_version", "1.1.30");
                                                body.put("identifier",
                                                        gallanorSharedPreferences.getString("GALLANOR_SP_UDID", ""));
                                                body.put("platform", "android");
                                                body.put("reg_id", cached_regid);

                                                Map<String, String> headerParams = new GallanorHttpWraper(null)
                                                        .generateRequestHeaderParams(stringIDStr, stringUnionidStr, stringTokenStr);
                                                GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(headerParams,
                                                        "POST",
                                                        body.toString(),
                                                        "/v1/bd/push/register/",
                                                        new GallanorApiFacade.GallanorRequestCallBack() {
                                                            @Override
                                                            public void onFinish(int resultCode, String msg) {

                                                            }
                                                        }
                                                );
                                            }

                                            // Opens HomeActivity with gotoHome set to 2 and
                                            // finishes this screen, so back does not return to
                                            // login.
                                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                            intent.putExtra("gotoHome", 2);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
