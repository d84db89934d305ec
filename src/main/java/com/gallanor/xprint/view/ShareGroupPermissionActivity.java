/*
 * Lets the user grant or revoke sharing with individual phone contacts and offers ways to invite a
 * contact once a share is pending. onCreate merges contacts read from the device with the
 * ShareData list passed in the intent into sharefalseDatas. getGroupData turns that list into
 * sorted PhoneSortModel rows in mAllCountryList, the same list the adapter displays. Row clicks go
 * through confirmation dialogs or a nickname popup to PUT requests via GallanorApiFacade, and
 * changeData rewrites the clicked row's shared flag to match the reply. Events posted on EventCar
 * reach add(), which merges the incoming entry and rebuilds every row.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.EventCar;
import com.gallanor.xprint.utils.Observer;
import com.gallanor.xprint.utils.ShareData;
import com.gallanor.xprint.utils.WeiXinShareType;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.Tools.CharacterParserUtil;
import com.gallanor.xprint.widget.Tools.GetCountryNameSort;
import com.gallanor.xprint.widget.Tools.PhoneComparator;
import com.gallanor.xprint.widget.Tools.PhoneSortModel;
import com.gallanor.xprint.widget.Tools.SideBar;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives share and cancel clicks from ShareGroupPermissionAdapter and ShareData events through
 * Observer.add, after onCreate registers it with EventCar.
 */
public class ShareGroupPermissionActivity extends BaseView implements ShareGroupPermissionAdapter.ItemOnClickListener, Observer {
    /**
     * Passed as the status argument of getSharePhone: HAVE_NICKNAME when the row already has a
     * name, NO_HAVE_NICKNAME when the user typed one in the nickname popup.
     */
    private static final int HAVE_NICKNAME = 1, NO_HAVE_NICKNAME = 2;
    /**
     * Request code for launching ShareResourcesActivity from the edit_user header view.
     */
    private static final int REQUEST_CODE = 3;
    private ListView listView;
    private LoadingDialog loadingDialog;
    /**
     * Intent flag that only picks which empty-state text is shown when the intent brings no
     * ShareData.
     */
    private boolean status;
    /**
     * Entries passed in under the "sharefalseDatas" extra; when non-empty they replace contacts
     * with the same phone number.
     */
    private List<ShareData> shareDatas = new ArrayList<>();
    /**
     * Merged source list of contacts and intent entries; getGroupData builds the displayed rows
     * from it, and add() updates it.
     */
    private List<ShareData> sharefalseDatas=new ArrayList<>();
    private TextView tv_no_user_message,tv_resources_message;
    private ShareGroupPermissionAdapter shareGroupPermissionAdapter;
    private TextView tv_find_message;
    private boolean share_change_status = false;
    private static final int MSG_OVER_TIME = 100;
    private GetCountryNameSort countryChangeUtil;
    /**
     * Display rows; the adapter is built with this same list, and rows are addressed by index from
     * the click callbacks and changeData.
     */
    private List<PhoneSortModel> mAllCountryList;
    private PhoneComparator pinyinComparator;
    private SideBar country_sidebar;
    private ImageView iv_close;
    private TextView tv_close,edit_user;
    private RelativeLayout relative;
    private PopupWindow setNamePopup;
    /**
     * Set while scanning for a duplicate nickname and reset before the duplicate dialog appears,
     * so it starts false on every confirm.
     */
    private boolean repeatName=false;
    private CharacterParserUtil characterParserUtil;
    private IWXAPI api;
    /**
     * Holds the most recent share-type popup, so callers can check isShowing before opening
     * another one.
     */
    private PopupWindow showSharePopup;
    /**
     * Request code for the SMS compose activity; onActivityResult closes the share popup when it
     * returns.
     */
    public static final int INTENT_SMS = 2017;
    /**
     * Result code this screen hands back to its caller when the back button is pressed.
     */
    public static final int PRINTED_CODE = 2018;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharegrouppermission);
        // Back in the title bar finishes through Intent(), which also sets the result code.
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent();
            }
        });
        loadingDialog = new LoadingDialog(ShareGroupPermissionActivity.this);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Makes add() receive posted events; onDestroy unregisters to end the subscription.
        EventCar.getDefault().register(ShareGroupPermissionActivity.this);
        country_sidebar=(SideBar) findViewById(R.id.country_sidebar);
        mAllCountryList = new ArrayList<>();
        pinyinComparator=new PhoneComparator();
        countryChangeUtil =new GetCountryNameSort();
        characterParserUtil=new CharacterParserUtil();
        // The header layout holds the empty-state texts and the edit_user entry, so they scroll
        // with the list instead of being part of the activity layout.
        View view= LayoutInflater.from(ShareGroupPermissionActivity.this).inflate(R.layout.click_head_layout,null);
        iv_close=(ImageView) view.findViewById(R.id.iv_close);
        relative=(RelativeLayout) view.findViewById(R.id.relative);
        tv_close=(TextView) view.findViewById(R.id.tv_close);
        edit_user=(TextView) view.findViewById(R.id.edit_user);
        tv_no_user_message = (TextView) view.findViewById(R.id.tv_no_user_message);
        tv_find_message = (TextView) view.findViewById(R.id.tv_find_message);
        tv_resources_message = (TextView) view.findViewById(R.id.tv_resources_message);
        listView = (ListView) findViewById(R.id.user_resources_list);
        Collections.sort(mAllCountryList, pinyinComparator);
        // The adapter gets the same list instance that getGroupData fills and sorts.
        shareGroupPermissionAdapter = new ShareGroupPermissionAdapter(ShareGroupPermissionActivity.this,mAllCountryList);
        listView.setAdapter(shareGroupPermissionAdapter);
        // Adding a header shifts ListView positions by one, which is why the sidebar adds
        // getHeaderViewsCount before calling setSelection.
        listView.addHeaderView(view);
        shareGroupPermissionAdapter.setmItemOnClickListener(this);
        // The unchecked cast assumes the caller put a List of ShareData under this key.
        shareDatas = (List<ShareData>)getIntent().getSerializableExtra("sharefalseDatas");
        status = getIntent().getBooleanExtra("status", false);
            // Must run before the branch below, because the empty-state choice and the merge both
            // read sharefalseDatas filled from contacts.
            getReadContacts();
            // Empty intent list: status false shows the no-contacts-access text, and status true
            // shows the header messages only when no contact was read either.
            if (shareDatas.size() == 0) {
                if (!status) {
                    tv_no_user_message.setVisibility(View.VISIBLE);
                    tv_find_message.setVisibility(View.VISIBLE);
                    tv_resources_message.setVisibility(View.GONE);
                    tv_no_user_message.setText("未允许极印访问手机通讯录");
                    tv_find_message.setText("请前往“设置-隐私-通讯录”找到极印开启");
                }else {
                    if (sharefalseDatas.size()==0){
                        tv_no_user_message.setVisibility(View.VISIBLE);
                        tv_find_message.setVisibility(View.VISIBLE);
                        tv_resources_message.setVisibility(View.GONE);
                    }else{
                        tv_no_user_message.setVisibility(View.GONE);
                        tv_find_message.setVisibility(View.GONE);
                        tv_resources_message.setVisibility(View.GONE);
                    }
                }
            }else {
                // Non-empty intent list: for each intent entry, walk the contacts backward so
                // remove(j) does not skip the next index. For example, contacts [A:111, B:222] and
                // intent [C:222] leave [A:111, C:222].
                tv_no_user_message.setVisibility(View.GONE);
                tv_find_message.setVisibility(View.GONE);
                tv_resources_message.setVisibility(View.GONE);
                // Contacts whose phone also appears in the intent list are dropped, and the intent
                // entries are appended after the rest. getGroupData sorts the merged list afterwards.
                for (ShareData d : shareDatas) {
                    for (int j = sharefalseDatas.size() - 1; j >= 0; j--) {
                        if (TextUtils.equals(sharefalseDatas.get(j).phone, d.phone)) {
                            sharefalseDatas.remove(j);
                        }
                    }
                }
                sharefalseDatas.addAll(shareDatas);
            }
            // The sidebar listener and the first row build both need the merged sharefalseDatas,
            // so they come after the merge.
            setListener();
            getGroupData();

        // Sends the current merged list to ShareResourcesActivity; onActivityResult checks only
        // for FINISH_CODE from it.
        edit_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ShareGroupPermissionActivity.this, ShareResourcesActivity.class);
                intent.putExtra("sharefalseDatas",(Serializable)sharefalseDatas);
                startActivityForResult(intent,REQUEST_CODE);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }


    /**
     * Appends one PhoneSortModel per source entry and then sorts, so callers that rebuild must
     * clear mAllCountryList first, as add() does, or rows are duplicated.
     */
    private void getGroupData() {
            for (int i = 0; i < sharefalseDatas.size(); i++) {
                ShareData d = sharefalseDatas.get(i);
                // Writes "#" into the source ShareData itself, so a nameless contact keeps that
                // nick_name in sharefalseDatas, and later duplicate-name checks see "#".
                if (TextUtils.isEmpty(d.nick_name)) {
                    d.nick_name = "#";
                }
                // The sort key comes from getSelling on the nickname, and "#" is used for nameless
                // entries.
                String pinyin = characterParserUtil.getSelling(d.nick_name);
                PhoneSortModel sortModel;
                // Nameless entries get an empty display name, so a click on them opens the
                // nickname popup in itemOnClickListener.
                if (!d.nick_name.equals("#")) {
                    sortModel = new PhoneSortModel(d.nick_name, d.phone, pinyin,d.shared);
                } else {
                    sortModel = new PhoneSortModel("", d.phone, pinyin,d.shared);
                }
                // The section letter is taken from the sort key first; if that yields null, it is
                // taken from the nickname.
                String country_name = countryChangeUtil.getSortLetterBySortKey(pinyin);
                if (country_name == null) {
                    if (TextUtils.isEmpty(d.nick_name))
                        country_name = "#";
                    else
                        country_name = countryChangeUtil.getSortLetterBySortKey(d.nick_name);
                }
                sortModel.sortLetters = country_name;
                mAllCountryList.add(sortModel);
            }
            // The comparator orders the rows, so whether add() inserts at index 0 or replaces in
            // place has no effect on display order.
            Collections.sort(mAllCountryList, pinyinComparator);
            shareGroupPermissionAdapter.updateListView(mAllCountryList);
    }

    /**
     * Called only from the back button in the title bar.
     */
    private void Intent() {
        setResult(PRINTED_CODE, new Intent());
        ShareGroupPermissionActivity.this.finish();
    }


    /**
     * On API 23 and later, contacts are read only if READ_CONTACTS is already granted; otherwise
     * sharefalseDatas stays empty and the empty-state texts depend on status.
     */
    private void getReadContacts() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(ShareGroupPermissionActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                getAllContactInfo(ShareGroupPermissionActivity.this);
            }
        } else {
            // Below API 23 the manifest permission is granted at install, so the read happens
            // directly.
            getAllContactInfo(ShareGroupPermissionActivity.this);
        }
    }


    /**
     * For every raw contact, queries its data rows and builds one ShareData from them. It adds
     * that entry only if the phone number is new, non-empty and all digits.
     */
    public void getAllContactInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        //raw_contacts表的uri,即地址
        Uri uriRawContacts = Uri.parse("content://com.android.contacts/raw_contacts");
        //data表的uri
        Uri uriContactData = Uri.parse("content://com.android.contacts/data");
        //首先查询contact_id
        Cursor rawContactsCursor = resolver.query(uriRawContacts, new String[]{"contact_id"}, null, null, null);
        if (rawContactsCursor == null) return;//做个保护
        while (rawContactsCursor.moveToNext()) {//遍历Id,获取数据
            String contact_id = rawContactsCursor.getString(0);//获得第一个字段的值，即contact_id

            //运用获取到的contact_id在Data表查询数据
            if (!TextUtils.isEmpty(contact_id)) {
                // The data-table query returns one row per stored item (name, each phone, and so
                // on), each tagged by its mimetype.
                Cursor contactDataCursor = resolver.query(uriContactData, new String[]{"data1", "mimetype"}, "raw_contact_id=?", new String[]{contact_id}, null);
                //字段第一个字段为data1存储数据（如姓名，电话），mimetype则是数据类型（如name，phone）
                ShareData shareData = new ShareData();
                if (contactDataCursor != null) {
                    // When a contact has several phone rows, each one overwrites the last, so only
                    // the final phone number read is kept.
                    while (contactDataCursor.moveToNext()) {
                        String data = contactDataCursor.getString(0);
                        String mimetype = contactDataCursor.getString(1);
                        if (mimetype.equals("vnd.android.cursor.item/phone_v2")) {
                            shareData.phone = data.replaceAll(" ", "");//将phonenumber中的空格去除
                        } else if (mimetype.equals("vnd.android.cursor.item/name")) {
                            shareData.nick_name = data;
                        }
                        shareData.shared = false;
                    }
                    // Example: "138 0000 0000" becomes "13800000000" and is added; "+86138…" or
                    // "138-0000" fails isNumeric and is dropped, as is a second contact with the
                    // same number.
                    if (!getCursorData(shareData.phone)) {
                        if (!TextUtils.isEmpty(shareData.phone)) {
                            if (isNumeric(shareData.phone)) {
                                sharefalseDatas.add(shareData);
                            }
                        }
                    }
                    contactDataCursor.close();
                }
            }
        }

            rawContactsCursor.close();

    }

    /**
     * The pattern "[0-9]*" also matches an empty string, so an empty input returns true;
     * getAllContactInfo checks for empty before calling this.
     */
    public  boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * Linear scan of sharefalseDatas for an equal phone; a null or empty phone never counts as
     * present.
     */
    private boolean getCursorData(String phone) {
        for (int j = 0; j < sharefalseDatas.size(); j++) {
            if (!TextUtils.isEmpty(phone))
                if (phone.equals(sharefalseDatas.get(j).phone)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * getPositionForSection returns -1 when no row has that letter, and then the list does not
     * scroll.
     */
    private void setListener() {
        country_sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position= shareGroupPermissionAdapter.getPositionForSection(s.charAt(0));
                if(position!=-1){
                    // Adapter positions do not count the header, so with one header a section at
                    // adapter index 5 becomes ListView selection 6.
                    listView.setSelection(position + listView.getHeaderViewsCount());

                }
            }
        });
    }

    @Override
    public void itemOnClickListener(View view, int position) {
        // position indexes mAllCountryList directly, the list the adapter was built with.
        PhoneSortModel shareData=mAllCountryList.get(position);
        // A row with no display name must get a nickname before it can be shared; named rows go
        // straight to the confirmation dialog.
        if (TextUtils.isEmpty(shareData.phoneName)){
            setNamePopouWindow(shareData,position);
            Log.e("this is window",shareData.phoneName+"---"+shareData.phoneNumber);
        }else{
            share_phone(shareData,position);
            Log.e("this is window11",shareData.phoneName+"---"+shareData.phoneNumber);
        }
    }

    @Override
    public void itemCancelOnClickListener(View view, int position) {
        // Any cancel click goes through the confirmation dialog before a request is sent.
        PhoneSortModel shareData = mAllCountryList.get(position);
        cancel_share_phone(shareData,position);
    }

    /**
     * Asks for confirmation, then PUTs phone and nick_name to the cancel endpoint. Both the reply
     * and a dismissal of the dialog decide the row's shared flag through changeData.
     */
    private void cancel_share_phone(PhoneSortModel shareData,int position) {
        try {
            // The JSON body is built before the dialog opens, so the name and number are the
            // values the row held at click time.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", shareData.phoneNumber);
            jsonObject.put("nick_name", shareData.phoneName);
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle("提示");
            messageDialog.setMessage("确定停止分享给此联系人扫描权限吗？");
            messageDialog.setPositiveOnclickListener("停止分享", new MessageDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    // The loading dialog is shown only while the activity is alive, which avoids
                    // showing a window on a finishing or destroyed activity.
                    if (loadingDialog != null) {
                        if (!loadingDialog.isShowing()) {
                            if (!isDestroyed()) {
                                if (!isFinishing()) {
                                    loadingDialog.setMessage("正在加载");
                                    loadingDialog.show();
                                }
                            }
                        }
                    }
                    // The request runs asynchronously: the confirmation dialog is dismissed right
                    // after this call, before onFinish arrives.
                    GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "PUT", jsonObject.toString(), "/v1/user/hiscene/collection/cancel_share/phone/", new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int status, String jsonStr) {
                            if (loadingDialog != null) {
                                if (loadingDialog.isShowing()) {
                                    if (!isDestroyed()) {
                                        if (!isFinishing()) {
                                            loadingDialog.dismiss();
                                        }
                                    }
                                }
                            }
                            // Status 0 means the transport succeeded; the body's "status" field
                            // then decides. Both "success" and "pending" count as cancelled.
                            if (status == 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                    String cancelStatus = jsonObject.getString("status");
                                    if (cancelStatus.equals("success")) {
                                        showSuccessToast("取消成功", 2);
                                        share_change_status = true;
                                        changeData(position,false);
                                    } else if (cancelStatus.equals("pending")) {
                                        showSuccessToast("取消成功", 2);
                                        share_change_status = true;
                                        changeData(position,false);
                                    } else {
                                        // Any other body status puts the row back to shared and
                                        // redraws, so the row shows the unchanged server state.
                                        showWaringToast("取消失败", 2);
                                        changeData(position,true);
                                        shareGroupPermissionAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A transport failure also restores the shared flag, so the row is
                                // not left showing a cancellation that did not happen.
                                changeData(position,true);
                                shareGroupPermissionAdapter.notifyDataSetChanged();
                                showToast("网络异常，请稍后再试", 2);
                            }
                        }
                    });
                    if (messageDialog != null) {
                        messageDialog.dismiss();
                    }
                }
            });
            messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
                @Override
                public void onNegativeClick() {
                    if (messageDialog != null) {
                    // Declining restores shared = true and redraws the row.
                    changeData(position,true);
                    shareGroupPermissionAdapter.notifyDataSetChanged();
                    messageDialog.dismiss();
                }
                }
            });
            // The dialog is shown only if the activity is still running.
            if(messageDialog!=null){
                if(!isFinishing()){
                    if(!isDestroyed()){
                        messageDialog.show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the row at position with a copy whose shared flag is set to share and whose section
     * letter is recomputed. The row keeps its index, but sharefalseDatas is left as it was.
     */
    private void changeData(int position,boolean share) {
        String phoneName=mAllCountryList.get(position).phoneName;
        String phoneNumber=mAllCountryList.get(position).phoneNumber;
        String phoneSortKey=mAllCountryList.get(position).phoneSortKey;
        // The section letter uses the same fallback as getGroupData: sort key first, then "#" for
        // an empty name, else the name's own letter.
        String country_name = countryChangeUtil.getSortLetterBySortKey(phoneSortKey);
        if (country_name == null) {
            if (TextUtils.isEmpty(phoneName))
                country_name = "#";
            else
                country_name = countryChangeUtil.getSortLetterBySortKey(phoneName);
        }
        PhoneSortModel phoneSortModel=new PhoneSortModel(phoneName,phoneNumber,phoneSortKey,share);
        phoneSortModel.sortLetters = country_name;
        // Remove and then add at the same index, so sorting is not needed and positions held by
        // other callbacks stay valid; the adapter redraws only when notifyDataSetChanged is
        // called.
        mAllCountryList.remove(position);
        mAllCountryList.add(position,phoneSortModel);
    }

    /**
     * Confirmation step for rows that already have a name; declining marks the row unshared and
     * redraws it.
     */
    private void share_phone(PhoneSortModel shareData, int position) {
        //确定分享给此联系人扫描权限吗？
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle("提示");
            messageDialog.setMessage("确定分享给此联系人扫描权限吗？");
            messageDialog.setPositiveOnclickListener("确定分享", new MessageDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    if(messageDialog!=null){
                        messageDialog.dismiss();
                    }
                    // The dialog is dismissed first so it is gone before the loading dialog in
                    // getSharePhone appears.
                    getSharePhone(shareData, position, HAVE_NICKNAME);


                }
            });
            messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
                @Override
                public void onNegativeClick() {
                    if (messageDialog != null) {
                        changeData(position,false);
                        shareGroupPermissionAdapter.notifyDataSetChanged();
                        messageDialog.dismiss();
                    }
                }
            });
            if(messageDialog!=null){
                if(!isFinishing()){
                    if(!isDestroyed()){
                        messageDialog.show();
                    }
                }
            }
        }

    /**
     * PUTs phone and nick_name to the share endpoint and maps the reply onto the row: shared on
     * success, shared plus an invite popup on pending, unshared on any failure.
     */
    private void getSharePhone(final PhoneSortModel shareData, final int position, final int status) {

        try {

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", shareData.phoneNumber);
            jsonObject.put("nick_name", shareData.phoneName);
            if (loadingDialog != null) {
                if (!loadingDialog.isShowing()) {
                    if (!isDestroyed()) {
                        if (!isFinishing()) {
                            loadingDialog.setMessage("正在加载");
                            loadingDialog.show();
                        }
                    }
                }
            }
            // The callback arrives later, so position must still point to the same row; changeData
            // keeps row indexes stable for this reason.
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "PUT", jsonObject.toString(), "/v1/user/hiscene/collection/share/phone/", new GallanorApiFacade.GallanorRequestCallBack() {
                @Override
                public void onFinish(int status, String jsonStr) {
                    Log.e("this is finish",status+"--"+jsonStr);
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            if (!isDestroyed()) {
                                if (!isFinishing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }
                    }
                        // Inside onFinish, status is the callback's own argument, which hides the
                        // method's status parameter of the same name.
                        if (status == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                String resultStatus = jsonObject.getString("status");

                                if (resultStatus.equals("success")) {
                                    showSuccessToast("分享成功", 2);
                                    share_change_status = true;
                                    changeData(position, true);
                                } else if (resultStatus.equals("pending")) {
                                    Log.e("this is jsonPending", status+"---"+jsonStr);
                                    // Pending keeps the row shared and opens the SMS, WeChat and
                                    // copy invite popup for this number, unless one is already
                                    // showing.
                                    share_change_status = true;
                                    changeData(position, true);
                                    if (showSharePopup == null) {
                                        showShareType(shareData.phoneNumber,"");
                                    } else {
                                        if (!showSharePopup.isShowing()) {
                                            showShareType(shareData.phoneNumber,"");
                                        }
                                    }
                                } else {
                                    Log.e("this is jsonPending", status+"---"+jsonStr);
                                    showWaringToast("分享失败", 2);
                                    // An unrecognised body status clears the flag and redraws, so
                                    // the row shows it is not shared.
                                    share_change_status = false;
                                    changeData(position, false);
                                    shareGroupPermissionAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (status == 22002) {
                            // Status 22002 is reported as the share limit being reached, and the
                            // row is set back to unshared.
                            changeData(position, false);
                            shareGroupPermissionAdapter.notifyDataSetChanged();
                            showToast("已达分享数限制", 2);
                        } else {
                            // Any other transport status is treated as a network error and the row
                            // is set back to unshared.
                            changeData(position, false);
                            shareGroupPermissionAdapter.notifyDataSetChanged();
                            showToast("网络异常，请稍后再试", 2);
                        }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The two checks are independent: the first looks at the request code, the second at the
     * result code from ShareResourcesActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the SMS composer closes the invite popup it was launched from.
        if (requestCode == INTENT_SMS) {
            if (showSharePopup != null) {
                if (!isDestroyed()) {
                    if (showSharePopup.isShowing()) {
                        showSharePopup.dismiss();
                    }
                }
            }
        }
        // The returned Intent must carry a ShareData under "shareData"; its phone number fills the
        // invite popup, which opens only if no popup is currently showing.
        if (resultCode == ShareResourcesActivity.FINISH_CODE) {
            ShareData shareData= (ShareData) data.getSerializableExtra("shareData");
            if (showSharePopup == null) {
                showShareType(shareData.phone, "");
            } else {
                if (!showSharePopup.isShowing()) {
                    showShareType(shareData.phone, "");
                }
            }
        }
    }

    /**
     * Dims the whole window behind a popup at 0.4 and restores it at 1; both popups reset it in
     * their dismiss listeners.
     */
    private void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    /**
     * Full-screen popup for entering a nickname before sharing an unnamed row. Each call creates a
     * new PopupWindow and stores it in setNamePopup.
     */
    private void setNamePopouWindow(final PhoneSortModel shareData,final int position) {
        View popupView = getLayoutInflater().inflate(R.layout.set_name_layout, null, false);
        setNamePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupView.findViewById(R.id.popup_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling marks the row unshared and redraws it, like declining the share
                // dialog.
                changeData(position,false);
                shareGroupPermissionAdapter.notifyDataSetChanged();

                setBackgroundAlpha(1f);
                setNamePopup.dismiss();

            }
        });
        // Dims the window before showing the popup; the dismiss listener below restores full
        // opacity however the popup closes.
        setBackgroundAlpha(0.4f);
        final EditText edit_name=(EditText) popupView.findViewById(R.id.edit_name);
        popupView.findViewById(R.id.popup_tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only entry shows a toast and keeps the popup open.
                final String shareName=edit_name.getText().toString().trim();
                if (TextUtils.isEmpty(shareName)) {
                    showToast("请输入昵称", 2);
                } else {
                    setNamePopup.dismiss();
                    setBackgroundAlpha(1f);
                    // Compares against nick_name in sharefalseDatas, where nameless contacts hold
                    // "#", so entering "#" also counts as a duplicate.
                    for (int i = 0; i < sharefalseDatas.size(); i++) {
                        if (sharefalseDatas.get(i).nick_name.equals(shareName)) {
                            repeatName=true;
                        }
                    }
                    // repeatName is cleared at once so the next confirm starts a fresh check.
                    if (repeatName) {
                        repeatName=false;
                        final MessageDialog messageDialog = new MessageDialog(ShareGroupPermissionActivity.this);
                        messageDialog.setTitle("提示");
                        messageDialog.setMessage("此昵称已存在，是否要换个昵称？");
                        messageDialog.setNegativeOnclickListener("继续使用", new MessageDialog.onNegativeOnclickListener() {
                            @Override
                            public void onNegativeClick() {
                                if(!isFinishing()){
                                    if(!isDestroyed()){
                                        if (messageDialog != null) {
                                            messageDialog.dismiss();
                                            // shareData is the object stored in mAllCountryList,
                                            // so this assignment renames the row itself, and
                                            // changeData later copies that name.
                                            shareData.phoneName=shareName;
                                            getSharePhone(shareData, position, NO_HAVE_NICKNAME);
                                        }
                                    }
                                }

                            }
                        });
                        messageDialog.setPositiveOnclickListener("换个昵称", new MessageDialog.onPositiveOnclickListener() {
                            @Override
                            public void onPositiveClick() {
                                if(!isFinishing()){
                                    if(!isDestroyed()){
                                        if (messageDialog != null) {
                                            // Choosing another name opens a new nickname popup for
                                            // the same row.
                                            setNamePopouWindow(shareData, position);
                                            messageDialog.dismiss();
                                        }
                                    }
                                }

                            }
                        });
                        if(!isFinishing()){
                            if(!isDestroyed()){
                                if(messageDialog!=null){
                                    messageDialog.show();
                                }
                            }
                        }
                    } else{
                        // A unique name is applied to the row and the share request goes out
                        // immediately.
                        shareData.phoneName=shareName;
                        getSharePhone(shareData, position, NO_HAVE_NICKNAME);
                    }
                }
            }
        });


        setNamePopup.setFocusable(true);
        setNamePopup.setTouchable(true);
        setNamePopup.setOutsideTouchable(false);
        // Restores opacity on every dismissal path, including the confirm button, which also sets
        // it directly.
        setNamePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
        setNamePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setNamePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }



    /**
     * Event callback from EventCar; non-ShareData events are ignored. The entry is merged by phone
     * number and all rows are rebuilt.
     */
    @Override
    public void add(Object event) {
        // Any ShareData arrival means there is at least one entry, so all empty-state texts are
        // hidden.
        if (!(event instanceof ShareData))
            return;
        tv_no_user_message.setVisibility(View.GONE);
        tv_find_message.setVisibility(View.GONE);
        tv_resources_message.setVisibility(View.GONE);
        ShareData event1=(ShareData) event;
        boolean isShared=false;
        int index=-1;
        // The loop does not stop at the first match, so index ends on the last entry with the same
        // phone number.
        for (int i=0;i<sharefalseDatas.size();i++){
            if (sharefalseDatas.get(i).phone.equals(event1.phone)){
                isShared=true;
                index=i;
            }
        }
        // A known number is replaced in place; a new one is inserted at the front. Either way the
        // rows are cleared and rebuilt, and getGroupData re-sorts them.
        if (isShared){
            sharefalseDatas.remove(index);
            sharefalseDatas.add(index,event1);
            mAllCountryList.clear();
            getGroupData();
        }else{
            sharefalseDatas.add(0,event1);
            mAllCountryList.clear();
            getGroupData();
        }


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the bus no longer delivers events to this
        // activity after it is destroyed.
        EventCar.getDefault().unregister(this);
    }


    /**
     * Bottom-anchored popup offering SMS, WeChat or clipboard as ways to send an invitation for
     * the given phone number. Each call stores a new PopupWindow in showSharePopup, which other
     * methods use to check whether one is showing.
     */
    private void showShareType(final String phone,String content){
        View popupView = LayoutInflater.from(ShareGroupPermissionActivity.this).inflate(R.layout.layout_share_type, null);
        // Tapping the background or the cancel area dismisses the popup, and the dismiss listener
        // restores opacity.
        showSharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        ImageView iv_sms = (ImageView) popupView.findViewById(R.id.iv_sms);
        ImageView iv_weixin = (ImageView) popupView.findViewById(R.id.iv_weixin);
        ImageView iv_copy = (ImageView) popupView.findViewById(R.id.iv_copy);
        RelativeLayout relative_background = (RelativeLayout) popupView.findViewById(R.id.relative_background);
        relative_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showSharePopup != null) {
                    if (!isDestroyed()) {
                        if (showSharePopup.isShowing()) {
                            showSharePopup.dismiss();
                        }
                    }
                }
            }
        });

        iv_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WeChat share goes out only if the app is installed; the popup is dismissed
                // in either case.
                if (api.isWXAppInstalled()) {

                    WeiXinShareType.weixinShareImage(ShareGroupPermissionActivity.this, api,false);

                } else {
                    showToast("未安装微信", 2);
                }
                if (showSharePopup != null) {
                    if (!isDestroyed()) {
                        if (showSharePopup.isShowing()) {
                            showSharePopup.dismiss();
                        }
                    }
                }

            }
        });

        iv_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number
                // with the body prefilled; the popup stays open until onActivityResult sees
                // INTENT_SMS.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                intent.putExtra("sms_body", "我有神奇的AR照片要与你分享，快去下载注册 XPRINT·极印" +
                        "http://support.example/download/app/xprint/一起玩会动的AR照片");
                startActivityForResult(intent, INTENT_SMS);

            }
        });
        RelativeLayout relative_cencel = (RelativeLayout) popupView.findViewById(R.id.relative_cencel);
        relative_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showSharePopup != null) {
                    if (!isDestroyed()) {
                        if (showSharePopup.isShowing()) {
                            showSharePopup.dismiss();
                        }
                    }
                }
            }
        });
        iv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses android.text.ClipboardManager, whose setText puts the invite text on the
                // system clipboard.
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String copy_str = "我有神奇的AR照片要与你分享，快去下载注册 XPRINT·极印http://support.example/download/app/xprint/一起玩会动的AR照片";
                cmb.setText(copy_str);
                showToast("已成功复制到剪切板", 2);
                if (showSharePopup != null) {
                    if (!isDestroyed()) {
                        if (showSharePopup.isShowing()) {
                            showSharePopup.dismiss();
                        }
                    }
                }
            }
        });
        setBackgroundAlpha(0.4f);
        showSharePopup.setFocusable(true);
        showSharePopup.setTouchable(true);
        showSharePopup.setOutsideTouchable(false);
        showSharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
        showSharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Gravity.BOTTOM over the decor view anchors the popup to the bottom of the screen, and it
        // is full-screen and focusable like the nickname popup.
        showSharePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
