package com.eldanex.apps.app.help;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.XMLUtil;

/**
 * An utility to encapsulate a value inside of a space id tag.
 */
public final class SpaceIdTagFormatter {
	/**
	 * Returns a string (in xml tag format) that holds the given value.
	 * @param tmp value to be enclosed in the tag.
	 */
	public static String wrapInSpaceTag(String tmp) {
		// Same output as SpaceIdTagWrapper.wrapInSpaceTag: the value enclosed in an ISpace.SPACEID
		// tag.
		StringBuilder str = new StringBuilder();
		str.append(XMLUtil.xmlTag(ISpace.SPACEID, tmp));
		return str.toString();
	}

}
