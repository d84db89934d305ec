/*
 * Holds one country entry: its name, dialling number, sort key and an optional icon. The
 * constructor also keeps a copy of the number with separators removed.
 */
package com.gallanor.xprint.widget.Tools;

import android.graphics.drawable.Drawable;

public class CountryModel {

    //国家ｉｃｏｎ
    public Drawable contactPhoto = null;

    //国家名称
    public String countryName = null;

    //国家电话号码
    public String countryNumber = null;

    //简单纯电话号码
    public String simpleCountryNumber = null;

    //国家排序关键字
    public String countrySortKey = null;


    public CountryModel(String countryName, String countryNumber, String countrySortKey) {

        this.countryName = countryName;
        this.countryNumber = countryNumber;
        this.countrySortKey = countrySortKey;
        if (countryNumber != null) {
            // Removes every hyphen and whitespace character, so "1-868 555" becomes "1868555". A
            // null number leaves simpleCountryNumber null.
            this.simpleCountryNumber = countryNumber.replaceAll("\\-|\\s", "");
        }
    }
}
