package com.gallanor.xprint.widget.Tools;

import java.util.Locale;

/**
 * 列表分组字母：排序键的首字母大写；不是字母时归入 "#"。
 */
public class GetCountryNameSort {

    /**
     * Null when the key is empty, so the caller can fall back to the name itself.
     */
    public String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || sortKey.trim().length() == 0) {
            return null;
        }
        String letter = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
        if (letter.matches("[A-Z]")) {
            return letter;
        }
        return "#";
    }
}
