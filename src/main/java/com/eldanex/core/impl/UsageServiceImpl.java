/*
 * Keeps usage statistics as string preferences and reports them as XML. setUsage overwrites a
 * value, addUsage adds to a running total, and averageUsage halves toward the newest value. Each
 * takes its own lock, so the three do not exclude one another on a shared key. getUsageXML reads
 * back every USAGE preference plus per-space-type counts, and getUsage returns one value as a
 * double.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.IUsageService;

public final class UsageServiceImpl implements IUsageService {
	
	private IService service;
	public UsageServiceImpl(IService service) {
		this.service = service;
	}
	
	
	/**
	 * Stores the usage value, replacing any previous one.
	 */
	private final Object setUsageLock = new Object();
	@Override
	public final void setUsage(final String key, final Object usage) {
		synchronized (setUsageLock) {
			try {
				// Numbers and other objects are both stored by their toString; a null usage throws
				// and is ignored, leaving the old value in place.
				if (usage instanceof Number) {
					final Number usagevalue = (Number) Number.class.cast(usage);
					service.getPreferencesService().setPref(key, usagevalue.toString());
				} else service.getPreferencesService().setPref(key, usage.toString());
			} catch (final Exception e) { // NA 
			}
		}
	}	
		
	
	/**
	 * this method sums up the usage parameters.
	 */
	private final Object addUsageLock = new Object();
	@Override
	public final void addUsage(final String key, final Object usage) {
		synchronized (addUsageLock) {
			try {
				final Number usagevalue;
				if (usage instanceof Number) {
					usagevalue = (Number) Number.class.cast(usage);

					Number preausage = null;
					try {
						// A missing or non-numeric stored value counts as 0, so adding 2 to "3.0"
						// stores "5.0", and adding 2 to nothing stores "2.0".
						preausage = (Number) Number.class.cast(Double.parseDouble(service.getPreferencesService().getPref(key, "0")));
					} catch (final Exception e) { // na
					}
					preausage = (preausage == null ? 0d : preausage);
					
					Double d = new Double(preausage.doubleValue() + usagevalue.doubleValue());

					service.getPreferencesService().setPref(key, d.toString());
				} else {
					 // Non-numeric usages replace the stored total instead of adding to it.
					 service.getPreferencesService().setPref(key, usage.toString());
				}				 
			} catch (final Exception e) { // NA 
			}
		}
	}	


	/**
	 * this method maintains an average of the usage parameters.
	 */
	private final Object averageUsageLock = new Object();
	@Override
	public final void averageUsage(final String key, final Object usage) {
		synchronized (averageUsageLock) {
			try {
				final Number usagevalue;
				if (usage instanceof Number) {
					usagevalue = (Number) Number.class.cast(usage);

					Number preausage = null;
					try {
						preausage = (Number) Number.class.cast(Double.parseDouble(service.getPreferencesService().getPref(key, "0")));
					} catch (final Exception e) { // na
					}
					Double d;
					preausage = (preausage == null ? 0d : preausage);

					// Each call averages only with the stored value: 4 then 6 gives 5.0, and a
					// following 8 gives 6.5; a stored value of 0 or less is simply replaced by the
					// new value.
					if (preausage.doubleValue() > 0) d = new Double((preausage.doubleValue() + usagevalue.doubleValue()) / 2);
					else d = new Double(usagevalue.doubleValue());

					service.getPreferencesService().setPref(key, d.toString());
				} else {
					service.getPreferencesService().setPref(key, usage.toString());
				}				 
			} catch (final Exception e) { // NA
			}
		}
	}

	
	/**
	 * this method returns a xml representation of the usages 
	 */
	@Override
	public final String getUsageXML() {
		// Builds one usage element holding a tag per non-empty USAGE preference, then the
		// space-type counts, then PROFILE_PIC_SET only when its stored value parses as true.
		final StringBuilder buff = new StringBuilder();
		buff.append(XMLUtil.xmlStartTag("usage"));
		for (final IUsage.USAGE x : IUsage.USAGE.values()) {
			try {
				final String uxml = service.getPreferencesService().getPref(x.name(), "");
				if (uxml == null || uxml.isEmpty()) {
					continue;
				} else {
					buff.append(XMLUtil.xmlTag(x.name(), uxml));
				}
			} catch (Exception e) { // NA
			}
		}

		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_SENT);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_RECEIVED);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_FILEUPLOAD);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_SYNC);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_CONVERSATION);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_SHARE);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_COMMENT);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_GROUP);
		appendSpaceTypeCount(buff, ISpace.SPACE_TYPE_STREAM);

		try {
			if (Boolean.parseBoolean(service.getPreferencesService().getPref(IUsage.USAGE.PROFILE_PIC_SET.name(), Boolean.toString(false)))) {
				buff.append(XMLUtil.xmlTag(IUsage.USAGE.PROFILE_PIC_SET.name(), Boolean.toString(true)));
			}
		} catch (Exception e) { // NA
		}
		buff.append(XMLUtil.xmlEndTag("usage"));
		return buff.toString();
	}

	private void appendSpaceTypeCount(final StringBuilder buff, final byte spacetype) {
		try {
			// The key is the enum name followed by the type's byte value in decimal, and a type
			// with no stored count adds no tag.
			String key = IUsage.USAGE.SPACE_TYPE_COUNT_.name() + Byte.toString(spacetype);
			String s = service.getPreferencesService().getPref(key, "");
			if (s == null || s.isEmpty()) {
				return;
			} else {
				buff.append(XMLUtil.xmlTag(key, s));
			}
		} catch (Exception e) {
		}

	}

	@Override
	public final double getUsage(String usage) {
		try {
			// A missing or unparseable value yields 0.
			return Double.parseDouble(service.getPreferencesService().getPref(usage, null));
		} catch (final Exception e) {
			return 0D;
		}
	}
}
