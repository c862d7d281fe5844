/*
 * Orders rule maps by their "MODIFIED" value, newest first, because Long.compare gets its
 * arguments swapped. A missing or non-numeric value counts as 0, so such rules sort last.
 */
package com.eldanex.core.impl;

import java.util.Comparator;
import java.util.Map;

final class ModifiedDateComparator implements Comparator{
	private SyncRuleManager owner;
	private static int compareModified(final Map<String, Object> rule1, final Map<String, Object> rule2){
		long modified1 = 0;
		try{
			modified1 = Long.parseLong(rule1.get("MODIFIED").toString());
		}
		catch (final Exception e) {
		}
		long modified2 = 0;
		try{
			modified2 = Long.parseLong(rule2.get("MODIFIED").toString());
		}
		catch (final Exception e) {
		}
		return Long.compare(modified2, modified1);
	}

	@Override
	public final int compare(final Object arg0, final Object arg1) {
		return compareModified((Map<String, Object>)arg0, (Map<String, Object>)arg1);
	}
}
