/*
 * Offers string helpers: truncation with or without a suffix, a pattern match check and
 * pattern-based stripping with trimming.
 */
package com.eldanex.base.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private String ELIPSES = "";

	/*
	 * truncate to at most 'maxupto' characters, without ellipses
	 */
	public String shortenNoEllipses(String original,int maxupto){

		// Null and empty input come back unchanged.
		if((original==null) || (original.isEmpty())){return original;}
		if(original.length()>maxupto)
			return original.substring(0, maxupto);
		else
			return original;
		
	}
	
	public String shorten(String original,int maxupto){

		if((original==null) || (original.isEmpty())){return original;}
		// A longer string keeps maxupto-3 characters before ELIPSES is appended; "abcdefghij" with
		// maxupto 8 keeps "abcde".
		if(original.length()>maxupto)
			return original.substring(0, maxupto-3).concat(ELIPSES);
		else
			return original;
		
	}

	
	public String shorten(String original,int startwith,int maxupto){

		if((original==null) || (original.isEmpty())){
			return original;
		}
		
		// Length 20, startwith 5, maxupto 10: 15 > 10, so characters 5 to 11 are kept before
		// ELIPSES.
		if(original.length() - startwith  > maxupto)
			return original.substring(startwith, startwith+maxupto-3).concat(ELIPSES);
		else
			return original.substring(startwith);
		
	}

	public boolean hasInvalidCharacter(String value) {
		Matcher invmatcher = Pattern.compile("", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
		return invmatcher.matches();
	}
	
	/**
	 * Replaces every match of the pattern, then trims surrounding whitespace.
	 */
	public String stripHTML(String ip) {
		return ip.replaceAll("", "").trim();
	}
	
	public Collection<String> stripHTML(Collection<String> input) {
		// Results go into a new list in the input's iteration order; the input is left as is.
		Collection<String> stripped = new LinkedList<String>();
		for(String i:input) {
			stripped.add(this.stripHTML(i));
		}
		return stripped;
	}
	
}
