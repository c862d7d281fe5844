/*
 * Sorts device maps in place by their INetwork.LASTLOGINDATE value, read as epoch milliseconds,
 * with the most recent or the oldest first. The direction is stored in a field before
 * Collections.sort runs, because the comparator reads it.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.INetwork;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * To sort devices by timestamp
 * 
 *
 */
public class SortDevicesByLastLogin {

    private boolean recentFirst;

    /**
     * 
     * @param devices device network map
     * @param recentFirst recent date first
     */
    public void sortDevices(List<Map<String, String>> devices, boolean recentFirst) {
        this.recentFirst = recentFirst;
        Collections.sort(devices, sorter);
    }
    private Comparator<Map<String, String>> sorter = new Comparator<Map<String, String>>() {

        public int compare(Map<String, String> dev1, Map<String, String> dev2) {
            try {
                {
                    // A missing or unparsable timestamp stays at Long.MIN_VALUE, so such devices
                    // count as the oldest: last when recentFirst is true, first otherwise.
                    long dev1ts = Long.MIN_VALUE;
                    try {
                        dev1ts = Long.parseLong(dev1.get(INetwork.LASTLOGINDATE));
                    } catch (Exception nex) {
                    }
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTimeInMillis(dev1ts);
                    long dev2ts = Long.MIN_VALUE;
                    try {
                        dev2ts = Long.parseLong(dev2.get(INetwork.LASTLOGINDATE));
                    } catch (Exception nex) {
                    }
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTimeInMillis(dev2ts);
                    // Recent-first swaps the operands: timestamps 1000 and 2000 compare as
                    // positive, which places the device with 2000 ahead.
                    if (recentFirst) {
                        return calendar2.compareTo(calendar1);
                    } else {
                        return calendar1.compareTo(calendar2);
                    }
                }
            } catch (Exception exception) {
            }
            return 0;
        }
    };
}
