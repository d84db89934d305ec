/*
 * Converts a raw voltage reading into a battery percentage with a fixed step table. A zero reading
 * gives 0, readings of 785 and above give 100, and readings below that fall into 5-wide bands down
 * to 700. Any other non-zero value gives 1.
 */
package com.gallanor.xprint.widget;

public class BatteryLevelUtil {
    public static int getbatterylevel(int voltage) {
        int batterylevel = 0;
        // Zero is singled out; every other value under 700, negatives included, falls through to
        // 1.
        if (voltage == 0) {
            batterylevel = 0;
        } else {
            // Each band includes its lower bound and excludes its upper one, so 762 lands in [760,
            // 765) and returns 75. The steps are uneven: the level drops 50 → 40 → 30 below 735.
            if (voltage >= 785) batterylevel = 100;
            else if (voltage < 785 && voltage >= 780) batterylevel = 95;
            else if (voltage < 780 && voltage >= 775) batterylevel = 90;
            else if (voltage < 775 && voltage >= 770) batterylevel = 85;
            else if (voltage < 770 && voltage >= 765) batterylevel = 80;
            else if (voltage < 765 && voltage >= 760) batterylevel = 75;
            else if (voltage < 760 && voltage >= 755) batterylevel = 70;
            else if (voltage < 755 && voltage >= 750) batterylevel = 65;
            else if (voltage < 750 && voltage >= 745) batterylevel = 60;
            else if (voltage < 745 && voltage >= 740) batterylevel = 55;
            else if (voltage < 740 && voltage >= 735) batterylevel = 50;
            else if (voltage < 735 && voltage >= 730) batterylevel = 40;
            else if (voltage < 730 && voltage >= 725) batterylevel = 30;
            else if (voltage < 725 && voltage >= 720) batterylevel = 20;
            else if (voltage < 720 && voltage >= 715) batterylevel = 15;
            else if (voltage < 715 && voltage >= 710) batterylevel = 10;
            else if (voltage < 710 && voltage >= 705) batterylevel = 5;
            else if (voltage < 705 && voltage >= 700) batterylevel = 3;
            else batterylevel = 1;
        }
        return batterylevel;
    }
}
