/*
 * Orders PhoneSortModel entries by sortLetters, with "@" placed first, "#" placed last and
 * everything else in String order.
 */
package com.gallanor.xprint.widget.Tools;

import java.util.Comparator;

public class PhoneComparator implements Comparator<PhoneSortModel> {

	@Override
	public int compare(PhoneSortModel o1, PhoneSortModel o2) {
		if (o1.sortLetters.equals(o2.sortLetters)) {
			return 0;
		} else if (o1.sortLetters.equals("@")
				|| o2.sortLetters.equals("#")) {
			return -1;
		} else if (o1.sortLetters.equals("#")
				|| o2.sortLetters.equals("@")) {
			return 1;
		} else {
			// "C" against "M" gives a negative value, so C comes first.
			return o1.sortLetters.compareTo(o2.sortLetters);
		}
	}

}
