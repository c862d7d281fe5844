package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimeUtilTest
{
	@Test
	void datesFormattedOnManyThreadsAtOnceAreEachRight() throws Exception
	{
		SimpleDateFormat expected = new SimpleDateFormat("dd MMM yy");
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> wrong = new ArrayList<Future<String>>();
		for (int t = 0; t < 8; t++) {
			final long base = t * 40L * 86400000L;
			wrong.add(pool.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					Date date = new Date(base + (i % 40) * 86400000L);
					String got = TimeUtil.getDayMonthYearTime(date);
					synchronized (expected) {
						if (!got.equals(expected.format(date)))
							return got + " for " + expected.format(date);
					}
				}
				return "";
			}));
		}
		for (Future<String> f : wrong)
			assertEquals("", f.get());
		pool.shutdown();
	}

	@Test
	void everyWeekOfTheYearStartsAtMidnight()
	{
		for (Date week : TimeUtil.getWeeks(2026)) {
			Calendar c = Calendar.getInstance();
			c.setTime(week);
			assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
		}
	}

	@Test
	void aMonthHasNotElapsedTenDaysOnButHasFortyDaysOn()
	{
		long now = System.currentTimeMillis();
		assertFalse(TimeUtil.hasTimeElapsed(now - TimeUnit.DAYS.toMillis(10), 30, TimeUnit.DAYS));
		assertTrue(TimeUtil.hasTimeElapsed(now - TimeUnit.DAYS.toMillis(40), 30, TimeUnit.DAYS));
	}
}
