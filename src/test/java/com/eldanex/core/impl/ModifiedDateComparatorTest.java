package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModifiedDateComparatorTest
{
	@Test
	void rulesSortNewestFirstEvenMonthsApartAndUndatedLast()
	{
		long now = System.currentTimeMillis(), day = 86400000L;
		Map<String, Object> old = Map.of("MODIFIED", now - 90 * day), recent = Map.of("MODIFIED", now), none = Map.of();
		List<Map<String, Object>> rules = new ArrayList<Map<String, Object>>(List.of(old, none, recent));
		rules.sort(new ModifiedDateComparator());
		assertEquals(List.of(recent, old, none), rules);
	}
}
