/*
 * Orders rule maps by subject with String.compareTo, which is case-sensitive, so "b" sorts after
 * "Z". A missing subject counts as the empty string and sorts before any non-empty subject.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;

import java.util.Comparator;
import java.util.Map;

final class SubjectComparator implements Comparator{
	private SyncRuleManager owner;
	private static int compareSubject(final Map<String, Object> rule1, final Map<String, Object> rule2){
		String subject1 = "";
		try{
			subject1 = rule1.get(ISpace.SUBJECT).toString();
		}
		catch (final Exception e) {
		}
		String subject2 = "";
		try{
			subject2 = rule2.get(ISpace.SUBJECT).toString();
		}
		catch (final Exception e) {
		}
		return (subject1.compareTo(subject2));
	}

	@Override
	public final int compare(final Object arg0, final Object arg1) {
		return compareSubject((Map<String, Object>)arg0, (Map<String, Object>)arg1);
	}
}
