/*
 * Turns millisecond spans and dates into text and answers simple date questions. It gives relative
 * "ago" strings, compact exact durations, fixed-pattern formats, weekly dates of a year, and
 * elapsed and same-day checks. The SimpleDateFormat instances are shared statics and
 * SimpleDateFormat is not thread-safe, so every method that uses one is synchronized on the class.
 * Calendar-based results use the default locale and time zone.
 */
package com.eldanex.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

	private static final String STR_WEEK = "";
	private static final String STR_DAYS = "days";
	private static final String STR_DAY = "day";
	private static final String STR_HRS = "";
	private static final String STR_HR = "";
	private static final String STR_MIN = "min";
	private static final String STR_SEC = "sec";
	
	private static final String STR_DAY_SHORT = "";
	private static final String STR_HR_SHORT = "";
	private static final String STR_MIN_SHORT = "";
	private static final String STR_SEC_SHORT = "";
	
	
	private static final String STR_AGO = "";
	private static final String STR_SPACE = " ";
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy, h:mm a");
	private static final SimpleDateFormat sdf1 = new SimpleDateFormat("");
	private static final SimpleDateFormat sdf2 = new SimpleDateFormat("");
	private static final SimpleDateFormat daymonth = new SimpleDateFormat("dd MMM");
	private static final SimpleDateFormat daymonthyearhourminsec = new SimpleDateFormat("dd-MMM-yy-HH-mm-ss");
	private static final SimpleDateFormat hourFormat = new SimpleDateFormat("");
	private static final SimpleDateFormat daymonthyear = new SimpleDateFormat("dd MMM yy");
	private static final SimpleDateFormat numbersformat = new SimpleDateFormat("");
	private static final SimpleDateFormat ISO8601format = new SimpleDateFormat("");
	
	 public static final long IN_MS_ONE_SEC = 1000 * 1;
	 public static final long IN_MS_ONE_MIN = 1000 * 60;
	 public static final long IN_MS_ONE_HOUR = 1000 * 60 * 60;
	 /**
	  * Computed in int arithmetic before widening; even the week value, 604,800,000, stays below
	  * Integer.MAX_VALUE.
	  */
	 public static final long IN_MS_ONE_DAY = 1000 * 60 * 60 * 24;
	 public static final long IN_MS_ONE_WEEK = 1000 * 60 * 60 * 24 * 7;
	
	/**
	 * Synchronized because it may use the shared sdf formatter.
	 */
	public static synchronized String getElapsedTime(Date olderDate){
	 
		long diff = System.currentTimeMillis() - olderDate.getTime();
		// Only more than 7 whole days switches to an absolute date; 7 days 23 hours still gives "7
		// days" plus STR_AGO.
		if(TimeUnit.MILLISECONDS.toDays(diff) > 7){ //print date if diff is more than 1 week. 
			return sdf.format(olderDate);
		}else{
			return getElapsedTime(diff) + STR_AGO;
		}

	}

	/**
	 * Picks the largest non-zero unit. For example, 90,000,000 ms (25 h) gives 1 day, 5,400,000 ms
	 * gives 1 hour, and 59,000 ms gives "59 sec". Anything under a second gives "0 sec".
	 */
	public static String getElapsedTime(long time) {
		
		long theTime = time;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(theTime) ;
		long days = TimeUnit.MILLISECONDS.toDays(theTime) ;
		long hours = TimeUnit.MILLISECONDS.toHours(theTime) ;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(theTime);
		
		// Only whole days above one take the plural label.
		if(days >1){
			return days + STR_SPACE + STR_DAYS;
		}else if(days == 1){
			return days + STR_SPACE + STR_DAY;
		}else if(hours > 1){
			return hours + STR_HRS;
		}else if(hours == 1){
			return hours + STR_HR;
		}else if(minutes > 0){
			return minutes + STR_SPACE + STR_MIN;
		}else{
			return seconds + STR_SPACE + STR_SEC;
		}
	}
	
	/**
	 * Each whole unit is subtracted before the next is measured. 90,061,000 ms yields 1 day, 1
	 * hour, 1 minute and 1 second. Units that come out zero are skipped, so input under one second
	 * returns an empty string.
	 */
	public static String getElapsedTimeExact(long time) {
		
		StringBuilder b = new StringBuilder();
		long theTime = time;
		long seconds = 0;
		long hours = 0;
		long days =0;
		long minutes = 0;
		if((days=TimeUnit.MILLISECONDS.toDays(theTime))>0){
			b.append(days).append(STR_DAY_SHORT);
			theTime -=  TimeUnit.DAYS.toMillis(days);
		}
		if((hours=TimeUnit.MILLISECONDS.toHours(theTime))>0){
			b.append(hours).append(STR_HR_SHORT);
			theTime -=  TimeUnit.HOURS.toMillis(hours);
		}
		
		if((minutes = TimeUnit.MILLISECONDS.toMinutes(theTime))>0){
			b.append(minutes).append(STR_MIN_SHORT);
			theTime -= TimeUnit.MINUTES.toMillis(minutes);
		}
		
		if((seconds = TimeUnit.MILLISECONDS.toSeconds(theTime) )>0){
			b.append(seconds).append(STR_SEC_SHORT);
		}
			
		
		return b.toString();
	}
	
	/**
	 * Whole days, truncated toward zero; the result is negative when newerDate is earlier.
	 */
	public static long getDaysDiff(Date newerDate,Date olderDate){
		long days = 0;
		long theTime = newerDate.getTime() - olderDate.getTime();;
		days = TimeUnit.MILLISECONDS.toDays(theTime) ;
		
		return days;
	}

	public static synchronized String getSimpleTime(Date date){
		return sdf.format(date);
	}

	
	public static synchronized String getShortDate(Date date) {
		return sdf1.format(date);
	}
	
	public static synchronized String getDateHourMinSec() {
		return sdf2.format(new Date());
	}



	
	public static synchronized String getDayMonthTime(Date date) {
		return daymonth.format(date);
	}
	
	public static synchronized String getDayMonthYearHourMinSec(Date date) {
		return daymonthyearhourminsec.format(date);
	}

	public static synchronized String getHour(Date date) {
		return hourFormat.format(date);
	}
	
	public static synchronized String getDayMonthYearTime(Date date) {
		return daymonthyear.format(date);
	}
	
	public static synchronized String getNumbersTime(Date date) {
		return numbersformat.format(date);
	}

	public static synchronized String getISO8601Time(Date date) {
		return ISO8601format.format(date);
	}

	/**
	 * Starts at midnight on January 1 of the year and steps 7 days at a time. The list holds that
	 * date plus one per further week; with a maximum of 52 it has 52 entries.
	 */
	public static List<Date> getWeeks(int year) {
        List<Date> dates = new LinkedList<Date>();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.DATE,1); // reset date to first day of month
        calendar.set(Calendar.MONTH,0); // reset month to first month
        calendar.set(Calendar.YEAR,year); // year 
        calendar.set(Calendar.HOUR_OF_DAY,0); // hour of day, start at 0
        calendar.set(Calendar.MINUTE,0); //minute 
        calendar.set(Calendar.SECOND,0); //second
        calendar.set(Calendar.MILLISECOND,0);
        dates.add(calendar.getTime());
        // The bound is re-read from the moving calendar on every pass.
        for (int loop=1;loop < calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);loop++) {
            calendar.add(Calendar.DATE, 7);
            dates.add(calendar.getTime());
        }
        return dates;

	}


	/**
	 * True only if since plus the converted span is strictly before now. Since = now minus 10
	 * minutes with 5 MINUTES gives true.
	 */
	public static boolean hasTimeElapsed(long sinceTimeinMs,long elapsedTime, TimeUnit unit) {
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(sinceTimeinMs + TimeUnit.MILLISECONDS.convert(elapsedTime, unit));
		Date expiryDate = cal.getTime();
		
		return expiryDate.before(new Date());
	}
	
	/**
	 * @return the Calendar day of week for the given day name, or -1 if it cannot be parsed
	 */
	public static int dayOfWeekToInt(String day) {
		try {
		// Parsed with the English locale; any parse failure is swallowed and yields -1.
		Date d = new SimpleDateFormat("",Locale.ENGLISH).parse(day);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar numbers days from SUNDAY (1) to SATURDAY (7).
		return c.get(Calendar.DAY_OF_WEEK);
		}catch(Exception e) {
		}
		return -1;
		
	}

	/**
	 * @return true if both time are in the same day
	 */
	public static boolean isSameDay(Date d1, Date d2) {
		// The same date one year apart has matching day-of-year but a different year, so it is
		// rejected.
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(d1);
		cal2.setTime(d2);
		
		if(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)){
			return true;
		}
		
		return false;
	}
	
}
