/*
 * Orders CountrySortModel entries by sortLetters so that "@" comes before every other value, "#"
 * after every other value, and all remaining values in String order; both sortLetters must be
 * non-null.
 */
package com.gallanor.xprint.widget.Tools;

import java.util.Comparator;

public class CountryComparator implements Comparator<CountrySortModel> {

    @Override
    public int compare(CountrySortModel o1, CountrySortModel o2) {
        if (o1.sortLetters.equals(o2.sortLetters)) {
            return 0;
        } else if (o1.sortLetters.equals("@")
                || o2.sortLetters.equals("#")) {
            return -1;
        } else if (o1.sortLetters.equals("#")
                || o2.sortLetters.equals("@")) {
            return 1;
        } else {
            // Neither side is "@" or "#", so plain String order decides: "B" against "K" gives a
            // negative result and B sorts first.
            return o1.sortLetters.compareTo(o2.sortLetters);
        }
    }

}
