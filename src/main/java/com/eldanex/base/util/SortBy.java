/*
 * Sorts a list of string maps in place by a field holding epoch milliseconds, ascending or
 * descending. sort stores the field and direction in instance fields that the shared comparator
 * reads, so they must be set before Collections.sort runs.
 */
package com.eldanex.base.util;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Sort by a timestamp field
 * 
 * 
 */
public class SortBy {

    private boolean asc;

    private String field;

    public void sort(List<Map<String, String>> devices, String field, boolean asc) {
        this.asc = asc;
        this.field = field;
        Collections.sort(devices, sorter);
    }
    private Comparator<Map<String, String>> sorter = new Comparator<Map<String, String>>() {

        public int compare(Map<String, String> dev1, Map<String, String> dev2) {
            try {
                {
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTimeInMillis(millis(dev1));
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTimeInMillis(millis(dev2));
                    // With asc false the operands swap: comparing values "100" and "200" returns a
                    // positive result, so 200 sorts first.
                    if (asc) {
                        return calendar1.compareTo(calendar2);
                    } else {
                        return calendar2.compareTo(calendar1);
                    }
                }
            } catch (Exception exception) {
            }
            // A pair whose comparison throws counts as equal.
            return 0;
        }
    };

    /**
     * Missing or non-numeric values sort as the earliest time.
     */
    private long millis(Map<String, String> dev) {
        try {
            return Long.parseLong(dev.get(field));
        } catch (NumberFormatException exception) {
            return Long.MIN_VALUE;
        }
    }
}
