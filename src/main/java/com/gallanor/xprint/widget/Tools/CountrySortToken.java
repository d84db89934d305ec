/*
 * Holds the spelling strings used for sorting and matching. The constructor sets all three fields
 * to empty strings rather than null.
 */
package com.gallanor.xprint.widget.Tools;

/**
 * 排序用的拼音信息
 */
public class CountrySortToken {
    /**
     * 简拼
     */
    public String simpleSpell;
    /**
     * 全拼
     */
    public String wholeSpell;
    /**
     * 汉字
     */
    public String chName;

    public CountrySortToken() {
        simpleSpell = "";
        wholeSpell = "";
        chName = "";
    }

}
