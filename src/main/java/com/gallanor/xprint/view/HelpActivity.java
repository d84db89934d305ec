/*
 * Lists help topics fetched from the server and offers three actions: a phone-number dialog, a
 * feedback screen and an online user manual. onCreate binds the views, attaches FAQDataAdapter to
 * the list and starts getFQADatas. The request callback appends rows to mFAQDatas and refreshes
 * the adapter. Tapping a row stores its position in mSelectedFAQIndex, and gotoFAQPage then opens
 * FAQActivity with that entry's title and URL. The manual action shows a loading dialog, asks the
 * API facade for a static resource, and opens ProductionManualActivity with the returned URL.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseView {
    @BindView(R.id.help_call_group)
    public LinearLayout help_call_group;
    @BindView(R.id.help_feed_back)
    public LinearLayout help_feed_back;
    @BindView(R.id.help_tutorial)
    public LinearLayout help_tutorial;
    @BindView(R.id.help_faq_list)
    public ListView mFAQListView;
    /**
     * Backing list for the adapter. Only the getFQADatas callback writes to it. getView and
     * gotoFAQPage read it by position, so their indexes must stay within its current size.
     */
    private List<FAQData> mFAQDatas = new LinkedList<>();
    private FAQDataAdapter mAdater;
    /**
     * Stays -1 until a row is tapped. The row listener sets it just before calling gotoFAQPage,
     * which indexes mFAQDatas with it, so gotoFAQPage must not run while it is still -1.
     */
    private int mSelectedFAQIndex = -1;
    /**
     * A new dialog is created on every manual tap. The request callback dismisses whichever
     * instance the field holds when the response arrives.
     */
    private LoadingDialog loadingDialog;

    /**
     * Keeps the row's text view so a recycled row does not need another findViewById lookup.
     */
    class ViewHolder {
        TextView faqDesText;
    }

    /**
     * Row count and contents come straight from mFAQDatas, and each row's position also serves as
     * its id.
     */
    class FAQDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFAQDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mFAQDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // A fresh row is inflated and tagged with its holder only when the list has no
            // recycled view to offer. Otherwise the holder is taken back from the tag.
            if (convertView == null) {
                v = getLayoutInflater().inflate(R.layout.layout_faq_item, null);
                holder = new ViewHolder();
                holder.faqDesText = (TextView) v.findViewById(R.id.faq_item_des);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            holder.faqDesText.setText(mFAQDatas.get(position).title);

            // The listener is set again on every bind because a recycled view may now show a
            // different position. Each listener captures its own final position, so tapping the
            // third row opens entry 2.
            v.setOnClickListener(new NoDoubleClickListener(HelpActivity.this, "TAP_EVENT_FeedBackVC_webView") {
                @Override
                public void onNoDoubleClick(View v) {
                    mSelectedFAQIndex = position;
                    gotoFAQPage();
                }
            });
            return v;
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Binding has to follow setContentView so the annotated ids resolve, and it has to precede
        // any use of the bound fields such as mFAQListView below.
        ButterKnife.bind(this);

        NetworkshowAlertDialog();

        // The adapter is attached before the fetch starts, so mAdater is already set when the
        // callback calls notifyDataSetChanged.
        mAdater = new FAQDataAdapter();
        mFAQListView.setAdapter(mAdater);
        getFQADatas();

        help_call_group.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_FeedBackVC_phone") {
            @Override
            public void onNoDoubleClick(View v) {
                showMissingDialog();
            }
        });

        help_feed_back.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_FeedBackVC") {
            @Override
            public void onNoDoubleClick(View v) {
                startActivity(new Intent(HelpActivity.this, FeedBackV2Activity.class));
            }
        });

        // Checks connectivity first and gives up with a toast when offline. Otherwise it shows a
        // loading dialog and requests the manual resource identified by the app and slug fields.
        help_tutorial.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_FeedBackVC_webView") {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isNetworkAvailable()) {
                    showToast("请检查网络连接后重试", 2);
                    return;
                }
                loadingDialog = new LoadingDialog(HelpActivity.this);
                loadingDialog.setMessage("正在获取电子说明书");
                // The dialog is shown only while the activity is not finishing, because showing a
                // window for a finishing activity can fail.
                if (!isFinishing() && loadingDialog != null) {
                    loadingDialog.show();
                }
                try {
                    JSONObject requestJSONObject = new JSONObject();
                    requestJSONObject.put("app", "xprint");
                    requestJSONObject.put("slug", "user_manual");
                    // No header params are passed here, unlike the FAQ request, and the JSON
                    // string carries the query fields for a GET.
                    GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                            null,
                            "GET",
                            requestJSONObject.toString(),
                            "/v1/res/static/",
                            new GallanorApiFacade.GallanorRequestCallBack() {
                                @Override
                                public void onFinish(int statusCode, String responseBody) {
                                    LogUtil.LogD("get protocol response json:" + responseBody);
                                    // Dismissing before the status check closes the dialog on
                                    // every response, whether it succeeds or fails.
                                    if (loadingDialog != null && !isFinishing()) {
                                        loadingDialog.dismiss();
                                    }
                                    // Only status 0 counts as success. Any other code ends with a
                                    // toast and no navigation.
                                    if (statusCode != 0) {
                                        showToast("电子说明书获取出错，请稍后重试", 2);
                                        return;
                                    }
                                    try {
                                        JSONObject responseJSON = new JSONObject(responseBody);
                                        // The response must carry a string "url". A missing key
                                        // throws JSONException, which is only logged, so nothing
                                        // opens.
                                        String url = responseJSON.getString("url");
                                        Intent intent = new Intent(HelpActivity.this, ProductionManualActivity.class);
                                        intent.putExtra("EXTRA_URL", url);
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the number in a two-button dialog. Cancel just dismisses it, while the positive button
     * dismisses it and hands off to requestAllPermission with request code 107.
     */
    private void showMissingDialog() {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("400-0000-000");
        messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });

        messageDialog.setPositiveOnclickListener("呼叫", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                messageDialog.dismiss();
                requestAllPermission(107, HelpActivity.this);
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    /**
     * Requests the help Q&A list with header params from generateHeadParams and fills the list
     * from the response's "data" array.
     */
    private void getFQADatas() {
        JSONObject params = new JSONObject();
        try {
            params.put("paginated", true);
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", "{}", "/v1/help/qa/", new GallanorApiFacade.GallanorRequestCallBack() {
                @Override
                public void onFinish(int statusCode, String responseBody) {
                    try {
                        // Status -2 is handled as a network failure with a toast. Any other status
                        // goes on to parsing, so an error body that lacks "data" ends in a logged
                        // JSONException.
                        if (statusCode == -2) {
                            showToast("网络连接出错，请再次尝试", 2);
                        } else {
                            JSONObject json = new JSONObject(responseBody);
                            LogUtil.LogD("response json:" + json.toString());
                            JSONArray dataArray = json.getJSONArray("data");
                            // An empty array leaves the list as it was and skips the refresh.
                            if (dataArray != null && dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject faq = dataArray.getJSONObject(i);
                                    FAQData data = new FAQData();
                                    data.id = faq.getString("id");
                                    data.title = faq.getString("title");
                                    data.url = faq.getString("url");
                                    // Entries are appended and never cleared, so a response with
                                    // three objects adds three rows to whatever the list already
                                    // holds.
                                    mFAQDatas.add(data);
                                }
                                mAdater.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the detail screen for the entry at mSelectedFAQIndex, passing its title and URL under
     * the keys FAQActivity reads.
     */
    private void gotoFAQPage() {
        Intent intent = new Intent(HelpActivity.this, FAQActivity.class);
        intent.putExtra("TITTLE", mFAQDatas.get(mSelectedFAQIndex).title);
        intent.putExtra("URL", mFAQDatas.get(mSelectedFAQIndex).url);
        startActivity(intent);
    }

    /**
     * One help entry, with fields copied as strings from the server's "id", "title" and "url"
     * keys.
     */
    class FAQData {
        public String id;
        public String title;
        public String url;
    }
}
