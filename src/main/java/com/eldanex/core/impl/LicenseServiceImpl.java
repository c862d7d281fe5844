package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * The licences that the server's login reply grants: its /licenses/license entries, each with the
 * fields of ILicense.PROPS. A licence is found by its NAME or LICENSE_NAME (an APPS_LICENSE or
 * FEATURES_LICENSE_* name); an app licence may also name its app in APPLICATION. Nothing else
 * grants one, so with no licence every check refuses; an EXPIRESON (epoch ms) in the past only
 * takes a licence away.
 */
public class LicenseServiceImpl implements ILicenseService {

	private volatile List<Map<String, String>> licenses = Collections.emptyList();
	/** bytes sent or received since the licences were last read from the server */
	private final AtomicLong consumed = new AtomicLong(0);

	public LicenseServiceImpl(IService service) {
	}

	/**
	 * Takes the licences of a login reply; a reply without any leaves none.
	 */
	@Override
	public void setLicenses(String responseXml) throws Exception {
		XMLObject response = new XMLObject(responseXml);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Node node : response.getNodes("/licenses/license")) {
			Map<String, String> props = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : node.getProperties().entrySet()) {
				props.put(e.getKey(), e.getValue() == null ? "" : e.getValue().trim());
			}
			list.add(props);
		}
		licenses = list;
		consumed.set(0);
		EventService.publish(IEvent.EVENT.LICENSEREFRESHED, Long.valueOf(getLicenseRemainingData()));
	}

	private List<Map<String, String>> valid() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		long now = System.currentTimeMillis();
		for (Map<String, String> l : licenses) {
			try {
				if (Long.parseLong(get(l, ILicense.PROPS.EXPIRESON)) < now)
					continue;
			} catch (NumberFormatException e) {
				// no expiry date
			}
			list.add(l);
		}
		return list;
	}

	private static String get(Map<String, String> l, ILicense.PROPS prop) {
		String v = l.get(prop.name());
		return v == null ? "" : v;
	}

	private Map<String, String> find(String name) {
		for (Map<String, String> l : valid()) {
			if (get(l, ILicense.PROPS.NAME).equalsIgnoreCase(name) || get(l, ILicense.PROPS.LICENSE_NAME).equalsIgnoreCase(name))
				return l;
		}
		return null;
	}

	private boolean isUnlimited() {
		return find(ILicense.APPS_LICENSE.Features_Unlimited.name()) != null;
	}

	@Override
	public boolean hasLicense(String licenseName) {
		return licenseName != null && find(licenseName) != null;
	}

	@Override
	public boolean hasAppLicense(String appName) {
		if (appName == null)
			return false;
		if (hasLicense(appName) || hasLicense(ILicense.APPS_LICENSE.Applications.name()))
			return true;
		for (Map<String, String> l : valid()) {
			if (get(l, ILicense.PROPS.APPLICATION).equalsIgnoreCase(appName))
				return true;
		}
		return false;
	}

	@Override
	public boolean hasFeature(String featureName) {
		return hasLicense(featureName) || (featureName != null && isUnlimited());
	}

	/**
	 * A yes/no feature is on when its licence is there and its MAXUNITS is empty, "yes", "true"
	 * or a positive number.
	 */
	@Override
	public boolean getFeatureAllowedBoolean(String featureName) {
		if (featureName != null && isUnlimited())
			return true;
		Map<String, String> l = featureName == null ? null : find(featureName);
		if (l == null)
			return false;
		String v = get(l, ILicense.PROPS.MAXUNITS);
		if (v.isEmpty() || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true"))
			return true;
		try {
			return Integer.parseInt(v) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public int getFeatureAllowedInteger(String featureName) {
		if (featureName != null && isUnlimited())
			return Integer.MAX_VALUE;
		Map<String, String> l = featureName == null ? null : find(featureName);
		if (l == null)
			return 0;
		try {
			return Integer.parseInt(get(l, ILicense.PROPS.MAXUNITS));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isAnyLicensePaid() {
		for (Map<String, String> l : valid()) {
			if (Boolean.parseBoolean(get(l, ILicense.PROPS.ISPAID)))
				return true;
		}
		return false;
	}

	/**
	 * Sum of ALLOWEDBANDWIDTH less CONSUMEDBANDWIDTH (bytes) over the licences, less what was
	 * consumed since; unlimited with a Data_Unlimited licence, 0 with none.
	 */
	@Override
	public long getLicenseRemainingData() {
		if (hasLicense(ILicense.APPS_LICENSE.Data_Unlimited.name()))
			return Long.MAX_VALUE;
		long remaining = 0;
		for (Map<String, String> l : valid()) {
			try {
				long allowed = Long.parseLong(get(l, ILicense.PROPS.ALLOWEDBANDWIDTH));
				long used = 0;
				try {
					used = Long.parseLong(get(l, ILicense.PROPS.CONSUMEDBANDWIDTH));
				} catch (NumberFormatException e) {
				}
				remaining += Math.max(0, allowed - used);
			} catch (NumberFormatException e) {
			}
		}
		return Math.max(0, remaining - consumed.get());
	}

	@Override
	public boolean checkCanSend(long bytes) {
		long remaining = getLicenseRemainingData();
		return remaining > 0 && bytes <= remaining;
	}

	@Override
	public void updateConsumed(long bytes) {
		if (bytes > 0)
			consumed.addAndGet(bytes);
	}

	@Override
	public void trackLicenseExceeded(long totalBytes, long totalFiles, int count) {
		LogService.log("license exceeded: " + totalFiles + " file(s), " + totalBytes + " bytes, remaining:"
				+ getLicenseRemainingData(), Level.WARNING);
	}

	@Override
	public void logNoLicenseError(String appName) {
		LogService.log("no license for " + appName, Level.SEVERE);
	}

	@Override
	public String getLicenseDisplayHTML() {
		StringBuilder html = new StringBuilder("<html><body>");
		List<Map<String, String>> list = valid();
		if (list.isEmpty()) {
			html.append("<p>No licence.</p>");
		} else {
			html.append("<table><tr><th>Licence</th><th>Type</th><th>Expires on</th><th>Allowed</th><th>Consumed</th></tr>");
			for (Map<String, String> l : list) {
				html.append("<tr><td>").append(escape(get(l, ILicense.PROPS.NAME))).append("</td><td>")
						.append(escape(get(l, ILicense.PROPS.LICTYPE))).append("</td><td>")
						.append(escape(get(l, ILicense.PROPS.EXPIRESON))).append("</td><td>")
						.append(escape(get(l, ILicense.PROPS.ALLOWEDBANDWIDTH))).append("</td><td>")
						.append(escape(get(l, ILicense.PROPS.CONSUMEDBANDWIDTH))).append("</td></tr>");
			}
			html.append("</table>");
		}
		html.append("<p>Data left: ").append(remainingText()).append("</p></body></html>");
		return html.toString();
	}

	private String remainingText() {
		long remaining = getLicenseRemainingData();
		return remaining == Long.MAX_VALUE ? "Unlimited" : IOService.bytesToFriendlyString(remaining);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String getLicenseOverMessage() {
		return "Your licence does not allow more data. Data left: " + remainingText();
	}

	@Override
	public String getLicensesAsXML() {
		StringBuilder xml = new StringBuilder(XMLUtil.xmlStartTag("licenses"));
		for (Map<String, String> l : licenses) {
			xml.append(XMLUtil.xmlStartTag("license")).append(XMLUtil.mapToXML(l)).append(XMLUtil.xmlEndTag("license"));
		}
		return xml.append(XMLUtil.xmlEndTag("licenses")).toString();
	}
}
