/*
 * Shows a list of countries fetched from the server so the user can pick one and return it to the
 * calling screen. Each entry is given a sort letter derived from the spelling of its Chinese name,
 * and the list is sorted by these letters. Touching a letter in the side bar scrolls to its
 * section. Tapping a row returns its name and nation code through setResult and closes the screen.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.CountryData;
import com.gallanor.xprint.widget.Tools.CharacterParserUtil;
import com.gallanor.xprint.widget.Tools.CountryComparator;
import com.gallanor.xprint.widget.Tools.CountrySortAdapter;
import com.gallanor.xprint.widget.Tools.CountrySortModel;
import com.gallanor.xprint.widget.Tools.GetCountryNameSort;
import com.gallanor.xprint.widget.Tools.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CountryChooseActivity extends BaseView
{
    String TAG="CountryActivity";
    private ListView country_lv_countryList;
    private SideBar sideBar;
    private TextView dialog;
    private CountrySortAdapter adapter;
    private List<CountrySortModel> mAllCountryList;
    private CountryComparator pinyinComparator;
    private CharacterParserUtil characterParserUtil;
    private GetCountryNameSort countryChangeUtil;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_choose);
        // Views and the adapter must exist before setListener and the fetch use them.
        initView();
        setListener();
        getCountryList();
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void initView()
    {
        country_lv_countryList=(ListView)findViewById(R.id.country_lv_list);
        dialog=(TextView)findViewById(R.id.country_dialog);
        sideBar=(SideBar)findViewById(R.id.country_sidebar);
        dialog.setVisibility(View.VISIBLE);
        // The side bar shows the touched letter in this view.
        sideBar.setTextView(dialog);
        mAllCountryList=new ArrayList<CountrySortModel>();
        pinyinComparator=new CountryComparator();
        countryChangeUtil=new GetCountryNameSort();
        characterParserUtil = new CharacterParserUtil();
        // The list is still empty here. The adapter keeps this same list instance, and it is
        // refreshed after the fetch.
        Collections.sort(mAllCountryList, pinyinComparator);
        adapter=new CountrySortAdapter(this,mAllCountryList);
        country_lv_countryList.setAdapter(adapter);
    }

    private void setListener()
    {
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used; -1 means no section
                // starts with it, and the list stays where it is.
                int Position = adapter.getPositionForSection(s.charAt(0));
                if (Position != -1) {
                    country_lv_countryList.setSelection(Position);
                }

            }
        });
        country_lv_countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mAllCountryList directly, which matches the adapter because
                // both hold the same sorted list.
                String countryName = mAllCountryList.get(position).countryName;
                String countryNumber = mAllCountryList.get(position).countryNumber;
                Intent intent = new Intent();
                intent.setClass(CountryChooseActivity.this, LoginActivity.class);
                // countryName is the Chinese name (zh-hans) and countryNumber is the nation_code
                // from the server.
                intent.putExtra("countryName", countryName);
                intent.putExtra("countryNumber", countryNumber);
                setResult(RESULT_OK, intent);
                Log.e(TAG, "countryName: + " + countryName + "countryNumber: " + countryNumber);
                CountryChooseActivity.this.finish();
            }
        });
    }
    private void getCountryList()
    {
        // Sent without header params and with an empty JSON object as the body.
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                null,
                "GET",
                "{}",
                "/v1/user/signin/mobile/nation_codes/",
                new GallanorApiFacade.GallanorRequestCallBack() {
                    @Override
                    public void onFinish(int code, String jsonData) {
                        // Any non-zero code leaves the list empty.
                        if(code == 0){
                            try {
                                JSONArray jsonArray=new JSONArray(jsonData);
                                for(int i=0;i<jsonArray.length();i++){
                                    CountryData countryData=new CountryData();
                                    // Every element needs all four keys; a missing one throws
                                    // JSONException, which skips the sort and adapter update, so
                                    // rows added before it do not appear in the list.
                                    countryData.zh_hans = jsonArray.getJSONObject(i).getString("zh-hans");
                                    countryData.code = jsonArray.getJSONObject(i).getString("code");
                                    countryData.en_us = jsonArray.getJSONObject(i).getString("en-us");
                                    countryData.nation_code = jsonArray.getJSONObject(i).getString("nation_code");
                                    final String sortKey = characterParserUtil.getSelling(countryData.zh_hans);
                                    CountrySortModel countrySortModel = new CountrySortModel(countryData.zh_hans, countryData.nation_code,sortKey );

                                    String letter = countryChangeUtil.getSortLetterBySortKey(sortKey);

                                    // Falls back to deriving the letter from the name itself when
                                    // the spelled key yields none.
                                    if (letter == null) {
                                        letter = countryChangeUtil.getSortLetterBySortKey(countryData.zh_hans);
                                    }
                                    countrySortModel.sortLetters = letter;
                                    mAllCountryList.add(countrySortModel);
                                    Log.e("this is mAllCountryList",letter);
                                }
                                // Sorted once after all entries are added, then shown in a single
                                // adapter update.
                                Collections.sort(mAllCountryList, pinyinComparator);
                                adapter.updateListView(mAllCountryList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


}
