/*
 * Shows the user's message list: it requests pages of messages from the /v1/bd/user_messages/
 * endpoint, turns each JSON entry into an InformationData and appends it to informationDatas,
 * which InformationAdapter renders. The first load, swipe-to-refresh and load-more all share
 * pageIndex. Refresh resets it to 1 and clears the list, and load-more increments it before
 * fetching. getData's callback steps it back by one when a page comes back empty or the request
 * fails, so the same page is asked for again next time. Tapping a row opens
 * InformationWebViewActivity with that row's data.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.InformationData;
import com.gallanor.xprint.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own item-click and load-more listener, so the adapter calls back into onItemClick
 * and onLoadMoreRequested.
 */
public class InformationActivity extends BaseView implements InformationAdapter.OnItemClickInterface,BaseQuickAdapter.RequestLoadMoreListener {
    private RecyclerView information_list;
    private RelativeLayout relative_no_message;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The adapter is built on this list, and the code mutates it and then calls
     * notifyDataSetChanged instead of handing the adapter new data.
     */
    private List<InformationData> informationDatas=new ArrayList<>();
    private LoadingDialog loadingDialog;
    private InformationAdapter informationAdapter;
    /**
     * pageSize is sent as "size" in every request; pageIndex is the 1-based page last asked for.
     */
    private int pageSize=20,pageIndex=1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        loadingDialog=new LoadingDialog(this);
        information_list=(RecyclerView)findViewById(R.id.information_list);
        relative_no_message=(RelativeLayout)findViewById(R.id.relative_no_message);
        swipeRefresh=(SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first page is requested before informationAdapter exists; the callback uses the
        // adapter, so it relies on the response arriving after onCreate has assigned it below.
        getData(pageIndex);

        informationAdapter = new InformationAdapter(R.layout.information_item, informationDatas);
        informationAdapter.disableLoadMoreIfNotFullPage(information_list);
        informationAdapter.setOnLoadMoreListener(this, information_list);

        information_list.setAdapter(informationAdapter);
        information_list.setLayoutManager(new LinearLayoutManager(this));
        informationAdapter.setOnItemClickInterface(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset to page 1 and empty the list first, so the reloaded page replaces the old
                // rows instead of being appended to them; notifying right away clears the rows on
                // screen while the request runs.
                pageIndex=1;
                informationDatas.clear();
                informationAdapter.notifyDataSetChanged();
                getData(pageIndex);
            }
        });
    }
    /**
     * Converts pixels to density-independent pixels by dividing by the screen density; adding 0.5
     * before the int cast rounds half up, e.g. 45 px at density 2.0 gives 22.5 + 0.5 = 23.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * Requests page index with pageSize items as a GET whose body is a JSON string of size, page
     * and paginated; all results are handled in the callback, which appends to informationDatas
     * and updates the adapter's load-more state.
     */
    private void getData(final int index) {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("size",pageSize);
            jsonObject.put("page",index);
            jsonObject.put("paginated",true);
            // The dialog is shown only while the activity is alive and not already showing it, so
            // a load-more during an open dialog does not show it twice.
            if (loadingDialog!=null&&!loadingDialog.isShowing()&&!isDestroyed()&&!isFinishing()){
                loadingDialog.setMessage("正在加载");
                loadingDialog.show();
            }
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", jsonObject.toString(), "/v1/bd/user_messages/", new GallanorApiFacade.GallanorRequestCallBack() {
                @Override
                public void onFinish(int responseCode, String content) {
                    Log.e("this is code",responseCode+"");
                    // Dismissed before any parsing, so the dialog closes on success, failure, an
                    // empty page or a JSON error alike.
                    if (loadingDialog!=null&&loadingDialog.isShowing()&&!isDestroyed()&&!isFinishing()){
                        loadingDialog.dismiss();
                    }
                    // A code of 0 is treated as success; any other code takes the failure branch
                    // below.
                    if (responseCode==0){
                        try {
                            JSONObject jsonObject=new JSONObject(content);
                            JSONArray jsonArray=jsonObject.getJSONArray("data");
                            if (jsonArray.length()==0){
                                // An empty page means there is nothing at this index, so pageIndex
                                // is stepped back and the next load-more asks for the same page
                                // again instead of skipping one.
                                pageIndex=pageIndex-1;
                                // The empty-state view appears only when no rows exist at all,
                                // e.g. a first load or refresh that returns no data.
                                if (informationDatas.size()==0){
                                    relative_no_message.setVisibility(View.VISIBLE);
                                }else{
                                    relative_no_message.setVisibility(View.GONE);
                                }
                                informationAdapter.loadMoreEnd();
                                if (swipeRefresh.isRefreshing()){
                                    swipeRefresh.setRefreshing(false);
                                }
                            }else{
                                relative_no_message.setVisibility(View.GONE);
                                for (int  i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObject1=jsonArray.getJSONObject(i);
                                    Log.e("this is jinlaile",jsonObject1.toString());
                                    String id=jsonObject1.getString("id");
                                    String type=jsonObject1.getString("type");
                                    String status=jsonObject1.getString("status");
                                    String title=jsonObject1.getString("title");
                                    String description=jsonObject1.getString("description");
                                    String url=jsonObject1.getString("url");
                                    Long time=jsonObject1.getLong("create_time");
                                    InformationData informationData=new InformationData();
                                    informationData.url=url;
                                    informationData.title=title;
                                    informationData.time=time;
                                    informationData.content=description;
                                    informationData.id=id;
                                    informationData.type=type;
                                    informationData.status=status;
                                    // Rows are appended, never replaced, which is why refresh
                                    // clears the list before calling getData.
                                    informationDatas.add(informationData);
                                }
                                informationAdapter.notifyDataSetChanged();
                                // The test uses the total row count, not this page's count: a
                                // first page of 7 gives 7 < 10 and ends loading more, while a
                                // first page of 20 leaves load-more on for page 2.
                                if (informationDatas.size()<10){
                                    informationAdapter.loadMoreEnd();
                                }else if (informationDatas.size() == 0) {
                                    pageIndex = pageIndex - 1;
                                    informationAdapter.loadMoreEnd();
                                }else
                                {
                                    informationAdapter.loadMoreComplete();
                                }
                                if (swipeRefresh.isRefreshing()){
                                    swipeRefresh.setRefreshing(false);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("this is error",e.getMessage());
                            e.printStackTrace();
                        }
                    }else {
                        // Undoes the increment made by onLoadMoreRequested; a failed first load
                        // leaves 0, so the next load-more asks for page 1 again. The adapter then
                        // shows its retry state and the refresh spinner stops.
                        pageIndex=pageIndex-1;
                        informationAdapter.loadMoreFail();
                        swipeRefresh.setRefreshing(false);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Increments before fetching; getData's callback reverts this on failure or an empty page.
        pageIndex=pageIndex+1;
        getData(pageIndex);
    }
    @Override
    public void onItemClick(View v, int position) {
        Intent intent=new Intent(this,InformationWebViewActivity.class);
        // position comes from the adapter and indexes informationDatas directly; the whole
        // InformationData is passed under INFORMATION_URL, which the receiving activity reads back
        // with getSerializableExtra.
        intent.putExtra(InformationWebViewActivity.INFORMATION_URL,informationDatas.get(position));
        startActivity(intent);
    }
}
