package com.eldanex.apps.app.help;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.XMLUtil;

/**
 * Encloses the value in a pre-defined XML tag.
 */
public final class SpaceIdTagWrapper {
	/**
	 * Encloses the value in a space id tag.
	 * @param tmp value to be enclosed in the tag.
	 */
	public static String wrapInSpaceTag(String tmp) {
		// Returns the value enclosed in a tag named ISpace.SPACEID, as built by XMLUtil.xmlTag.
		StringBuilder str = new StringBuilder();
		str.append(XMLUtil.xmlTag(ISpace.SPACEID, tmp));
		return str.toString();
	}

}
