/*
 * Static helpers for random numbers and strings, parsing numbers in the default locale, and
 * percentages rounded to a fixed number of places. calculatePercentage depends on round, and
 * getUnique prefixes getRandomString output with the day of the year. main draws 500000
 * six-character random strings and counts repeats.
 */
package com.eldanex.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class NumberUtil {
	
	/**
	 * @param min
	 * @param max
	 * @return random number between min and max.
	 */
	public static int getRandomNumber(int min,int max){
		// Both bounds are inclusive: for min 1 and max 6 the width is 6, Math.random()*6 truncates
		// to 0..5, and adding min gives 1..6.
		int random = (int)(Math.random() * ((max - min)+1)) + min;
		return random;
	}
	
	public static double getRandomDouble(double min, double max){
		double x = (Math.random()*(max-min))+min;
		return ((x==0)?min:x);
	}	
	
	/**
	 * Uses the default locale, so grouping and decimal separators follow it: in a US locale
	 * "1,234.9" parses to 1234.9 and longValue truncates it to 1234.
	 */
	private static final NumberFormat numberParser = NumberFormat.getInstance();

	public static Long getLongNumber(String number) throws Exception{
		Number number2 = numberParser.parse(number);
		Long n = number2.longValue();
		return n;		
	}
	
	/**
	 * @param number
	 * @param total
	 * @return the % between number & total.
	 */
	public static double calculatePercentage(Number number,Number total){
		if(number ==null || total ==null)
			return 0.0;
		try{
			// For 1 of 3 the quotient is 33.333..., which round with 2 places turns into 33.33; a
			// null argument gives 0.0 and any exception in the computation gives -1.
			return round(((number.doubleValue()*100)/total.doubleValue()),2);
		}catch(Exception e){
			return -1;
		}
	}
	
	/**
	 * Locale.ROOT keeps '.' as the decimal separator and the pattern has no grouping, so
	 * Double.valueOf can read the formatted text back; for places 3 the pattern becomes "###.###"
	 * and 1.23456 becomes 1.235.
	 */
	private static final DecimalFormat twoPlacesFormat = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.ROOT));	
	public static double round(Number number,int places){
		DecimalFormat format = null;
		if(places==2){
			format = twoPlacesFormat;
		}else{
			StringBuilder builder = new StringBuilder();
			builder.append("###.");
			for(int i=0;i<places;i++){
				builder.append("#");
			}
			format = new DecimalFormat(builder.toString(), new DecimalFormatSymbols(Locale.ROOT));			
		}
		String formatted = format.format(number);
		return Double.valueOf(formatted);
	}
	
	/**
	 * 36 symbols, so a six-character string has 36^6 = 2,176,782,336 possible values, which main
	 * checks against 500000 draws.
	 */
	private static String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Random random = new Random();
	
	/**
	 * @param len
	 * @return string of given length from alphabet
	 */
	public static String getRandomString(int len){
		StringBuilder sb = new StringBuilder(len);
		for(int i=0;i<len;i++){
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}
	
	public static String getUnique(int len){
		StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		// Day of year runs 1 to 366 without zero padding, so the prefix is one to three digits and
		// the result length varies.
		sb.append(cal.get(Calendar.DAY_OF_YEAR));
		sb.append(getRandomString(len));
		return sb.toString();
	}
	
	public static void main(String[] args) throws Exception {
		Set<String> nums = new HashSet<String>();
		int dupes = 0;
		for(int i=0;i<500000;i++){
			String val = getRandomString(6);
			if(nums.contains(val)){
				System.err.println("Duplicate found.i:"+i+", "+val);
				dupes++;
			}else{
				nums.add(val);
				System.out.println(String.valueOf(val));
			}
			
		}
		System.out.println("DUPES:"+dupes);
	}
}
