/*
 * Extends CountryModel with the sortLetters used by CountryComparator and by CountrySortAdapter's
 * headers, plus a spelling token for search.
 */
package com.gallanor.xprint.widget.Tools;

public class CountrySortModel extends CountryModel {


    public String sortLetters;  //显示数据拼音的首字母
    public CountrySortToken sortToken = new CountrySortToken();



    public CountrySortModel(String countryName, String countryNumber, String countrySortKey) {

        super(countryName, countryNumber, countrySortKey);

    }

}
