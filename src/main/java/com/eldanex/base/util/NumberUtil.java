package com.eldanex.base.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NumberUtil {

    /**
     *
     * @param start inclusive
     * @param end exclusive 
     * @return
     */
    public int getRandomNumber(int start, int end) {
        // Scales [0,1) onto the range; start 5, end 10 gives 5 through 9.
        int result = (int) (Math.random() * (end - start)) + start;
        // A computed 0 is replaced by start.
        if (result == 0) {
            result = start;
        }
        return result;
    }

    /**
     * Returns the current GMT time in milliseconds as an id
     * @return
     */
    public long getUniqueId() {
        // Epoch milliseconds are the same in every zone, so GMT does not change the value.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date d = calendar.getTime();
        return d.getTime();
    }
}
