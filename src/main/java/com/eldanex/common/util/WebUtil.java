package com.eldanex.common.util;

import com.eldanex.base.util.Base64;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WebUtil {

	/**
	 * XOR-encrypts the text with a fixed key, Base64-encodes the bytes, then URL-encodes the
	 * result so the '+', '/' and '=' of Base64 survive inside a query string. If any step throws,
	 * the result is plain Base64 of the text's default-charset bytes, with no XOR and no URL
	 * encoding.
	 */
	public static String encryptParams(String txt) {
		try {
			SecUtil imputil = new SecUtil();
			byte[] teaenc = imputil.enCryptXOR(txt,	"URL_PARAM_KEY_PLACEHOLDER");
			String b64enc = new String(new Base64().encode(teaenc));
			return URLEncoder.encode(b64enc, "UTF-8");
		} catch (Exception e) {
			return new String(new Base64().encode(txt.getBytes()));
		}
	}

	/**
	 * Undoes encryptParams: optional URL-decoding, then Base64 decoding, then XOR with the same
	 * fixed key. Pass true for a raw encryptParams result and false when a container has already
	 * URL-decoded the value. If any step throws, the input is treated as plain Base64, which
	 * matches encryptParams' fallback output.
	 */
	public static String decryptParams(String imenc, boolean isURLEnc) {
		try {
			SecUtil imputil = new SecUtil();
			if (isURLEnc) {
				byte[] imb64 = new Base64().decode(URLDecoder.decode(imenc, "UTF-8").toCharArray());
				return imputil.deCryptXOR(imb64, "URL_PARAM_KEY_PLACEHOLDER");
			}
			byte[] imb64 = new Base64().decode(imenc.toCharArray());
			return imputil.deCryptXOR(imb64, "URL_PARAM_KEY_PLACEHOLDER");
		} catch (Exception e) {
			return new Base64().decodeToStr(imenc);
		}
	}

	/**
	 * Collects the query part of a full URL into key to set-of-values, so repeated keys gather
	 * their distinct values and value order is lost. Only the text between the first and second
	 * '?' is read, and a '#' fragment stays in the last value. Example: "a?x=1&x=2&y" gives
	 * {x=[1,2], y=[""]}. A pair that fails to decode is skipped, and a null URL yields an empty
	 * map.
	 */
	public static Map<String, Collection<String>> extractURLParameters(final String url1) {
		Map<String, Collection<String>> params = new HashMap<String, Collection<String>>();
		try {
			final String[] urlParts = url1.split("\\?");
			if (urlParts.length > 1) {
				final String query = urlParts[1];
				for (final String param : query.split("&")) {
					try {
					// Splitting on every '=' keeps only the first piece as the value, so "k=a=b"
					// stores "a". "k=" splits to ["k"] because trailing empty strings are dropped,
					// so the value becomes "".
					final String[] pair = param.split("=");
					final String key = URLDecoder.decode(pair[0], "UTF-8");
					String value = "";
					if (pair.length > 1) {
						value = URLDecoder.decode(pair[1], "UTF-8");
					}
					Collection<String> values = params.get(key);
					if (values == null) {
						values = new HashSet<String>();
						params.put(key, values);
					}
					values.add(value);
					} catch (final Exception pe) {
					}
				}
			}
		} catch (final Exception ee) {
		} catch (Throwable e) {
			// Just return what we have got
		}
		return params;
	}

	/**
	 * Same per-pair parsing as extractURLParameters, but the argument is already the query string
	 * with no '?'. A null query throws at contains(), is caught, and yields an empty map.
	 */
	public static Map<String, Collection<String>> extractQueryParameters(final String query) {
		final Map<String, Collection<String>> params = new HashMap<String, Collection<String>>();
		try {
			String query1 = query;
			if (!query1.contains("&")) {
				query1 = query1 + "&";
			}
			for (final String param : query1.split("&")) {
				try {
				final String[] pair = param.split("=");
				final String key = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";
				if (pair.length > 1) {
					value = URLDecoder.decode(pair[1], "UTF-8");
				}
				Collection<String> values = params.get(key);
				if (values == null) {
					values = new HashSet<String>();
					params.put(key, values);
				}
				values.add(value);
				} catch (final Exception pe) {
				}
			}
		} catch (final Exception e) {
		}
		return params;
	}

	public static String extractDomainName(final String url2) {
		String url1 = url2;
		try {
			url1 = URLDecoder.decode(url1, "UTF-8");
		} catch (Exception e) {
		}
		String domainName = url1.replaceAll("^(http://|https://)?(www\\.)?", "").trim();
		if (domainName.contains(":")) {
			domainName = domainName.substring(0, domainName.indexOf(":"));
		}
		try {
			// split drops trailing empty strings, so a host made only of slashes gives an empty
			// array and [0] throws; the catch then keeps the string as it was.
			domainName = domainName.split("/")[0];
		} catch (Exception e) {
			// Use what we have till now
		}
		// When the shared pattern finds a non-empty match in the host, that match replaces it;
		// otherwise the trimmed host is returned unchanged.
		String name = RegEx.extractSingle(domainName, RegEx.DOMAINNAMESHORT_PATTERN, 0);
		if (name != null && !name.isEmpty()) {
			domainName = name;
		}
		return domainName;

	}

	/**
	 * Same host trimming as extractDomainName, without URL-decoding and without the pattern step.
	 */
	private static String extractHostName(final String url1) {
		String domainName = url1.replaceAll("^(http://|https://)?(www\\.)?", "").trim();
		if (domainName.contains(":")) {
			domainName = domainName.substring(0, domainName.indexOf(":"));
		}
		try {
			domainName = domainName.split("/")[0];
		} catch (Exception e) {
			// Use what we have till now
		}
		return domainName;

	}

	public static String extractPath(final String url1) {
		try {
			String purl = url1.replaceAll("http://|https://", "").trim();
			return purl.substring(purl.indexOf("/"), purl.length());

		} catch (Exception e) {
			try {
				URI uri = new URI(url1);
				return uri.getPath();
			} catch (Exception exp) {
				return url1;
			}
		}
	}
	public static String extractPathWithoutParams(final String url1) {
		try {
			String purl = url1.replaceAll("http://|https://", "").trim();
			int incount=purl.length();
			if(purl.contains("?"))
			{
				incount = purl.indexOf("?");
			}
			return purl.substring(purl.indexOf("/"), incount);

		} catch (Exception e) {
			try {
				URI uri = new URI(url1);
				return uri.getPath();
			} catch (Exception exp) {
				return url1;
			}
		}
	}
	
	private static void printDomainNames() {

		ArrayList<String> purls = new ArrayList<String>();
		purls.add("http://localhost/common/commentstest/disqus.html");
		purls.add("http://a.b.c.com");
		purls.add("https://u.v.com");
		purls.add("http://local.vendorsite.example");
		purls.add("www.google.com");
		purls.add("ww.socialrating.it");
		purls.add("www-01.hopperspot.edu");
		purls.add("wwwfanpage-site.blogspot.example");
		purls.add("xtop10.net");
		purls.add("polishblog.blogspot.example");
		purls.add("aa.bb.cc.dd.com");
		purls.add("ding.dong.co.uk");
		purls.add("http://bing.bong.co.uk");
		purls.add("http://www.silly.co.uk");
		for (String u : purls) {
			System.out.println(u + ">>" + extractDomainName(u));

		}
	}

	/**
	 * Lazily captures the value of a "q" parameter up to the next '&' or the end of the string.
	 */
	private static final Pattern refererQueryPattern = Pattern.compile("q=(.*?)(&|$)");
	private static final Pattern refererYahooQueryPattern = Pattern.compile("p=(.*?)&");
	private static final Pattern refererYahooPathPattern = Pattern.compile("(.*?yahoo\\.com)/");
	private static final String googleDomain = "google.";
	private static final String bingDomain = "bing.";
	private static final String blekkoDomain = "blekko.";
	private static final String duckDuckGoDomain = "duckduckgo.";
	private static final String yahooDomain = "yahoo";
	private static final String queryParamPrefix = "q=";
	private static final String schemeSeparator = "://";
	private static final String emptyString = "";
	private static final String pipeSeparator = "|";

	public static String extractReferer(final String purl) {
		try {
			if (purl == null || purl.isEmpty()) {
				return purl;
			}
			URL url = new URL(purl);
			String path = emptyString;
			String query = emptyString;
			if (purl.contains(googleDomain) || purl.contains(bingDomain) || purl.contains(blekkoDomain)
					|| purl.contains(duckDuckGoDomain)) {
				query = RegEx.extractSingle(url.getQuery(), refererQueryPattern, 1);
			} else if (purl.contains(yahooDomain)) {
				// For the moment do not do anything
			} else {
				if (purl.contains(queryParamPrefix)) {
					query = RegEx.extractSingle(url.getQuery(), refererQueryPattern, 1);
				}
				path = url.getPath();
			}
			// Minimize user entered params
			query = query.replaceAll("%20", " ").replaceAll("\\+", " ");
			String refString = url.getProtocol() + schemeSeparator + url.getHost() + path
					+ (query.isEmpty() ? emptyString : pipeSeparator + query);
			return refString;
		} catch (Exception e) {

		} catch (Throwable e) {

		}
		return purl;
	}

	/**
	 * The alternatives match anywhere in the string, so "bot" also matches inside longer tokens.
	 */
	private final static Pattern botUserAgentPattern = RegEx.createPattern(
			"alexa|bot|crawl(er|ing)|facebookexternalhit|feedburner|google web preview|nagios|postrank|pingdom|slurp|spider|yahoo!|yandex");

	/**
	 * Any exception raised by the match yields false.
	 */
	public static boolean isBOTUA(final String pua) {
		boolean isBOT = false;

		try {
			isBOT = RegEx.containsPattern(pua, botUserAgentPattern);
		} catch (Exception e) {
		}
		return isBOT;
	}

	public static String getOSBrowserFromUA(String pua) {
		Pattern compiled = RegEx.createPattern(
				"^([^/[:space:]]*)(/([^[:space:]]*))?([[:space:]]*\\[[a-zA-Z][a-zA-Z]\\])?[[:space:]]*(\\\\((([^()]|(\\\\([^()]*\\\\)))*)\\\\))?[[:space:]]*");
		String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; MDDCJS; rv:11.0) like Gecko";
		compiled.matcher(userAgent);
		System.out.println("match:" + RegEx.extractSingle(userAgent, compiled, 3));

		return "";
	}

	/**
	 * Lowercases first, so a null argument throws here. Branch order matters: bots are found
	 * before any OS name; "windows phone" is tested before "windows"; iPhone and iPad strings also
	 * contain "mac" and are split out inside that branch.
	 */
	public static String getOSFromUA(String pua) {
		String os = "Other";
		pua = pua.toLowerCase();
		if (isBOTUA(pua)) {
			os = "Bot";
		} else if (pua.indexOf("windows phone") >= 0) {
			os = "Windows Phone";
		} else if (pua.indexOf("windows") >= 0) {
			os = "Windows";
		} else if (pua.indexOf("mac") >= 0) {
			if (pua.indexOf("iphone") >= 0) {
				os = "iPhone";
			} else if (pua.indexOf("ipad") >= 0) {
				os = "iPad";
			} else {
				os = "Mac";
			}
		} else if (pua.indexOf("x11") >= 0 || pua.indexOf("Linux") >= 0) {
			os = "Unix";
		} else if (pua.indexOf("android") >= 0) {
			os = "Android";
		} else if (pua.indexOf("iphone") >= 0) {
			os = "iPhone";
		} else if (pua.indexOf("ipad") >= 0) {
			os = "iPad";
		} else if (pua.indexOf("blackberry") >= 0 && pua.indexOf("webkit") >= 0) {
			os = "Blackberry";
		}

		return os;
	}

	/**
	 * Order matters because strings carry several tokens: Opera's strings also contain "chrome",
	 * and Chrome's contain "safari", so each is tested before the more general token. "trident"
	 * catches IE versions whose strings lack "msie".
	 */
	public static String getBrowserFromUA(String pua) {
		String bName = "Other";
		pua = pua.toLowerCase();
		if (pua.contains("opr") || pua.contains("opera")) {
			bName = "Opera";
		} else if (pua.contains("chrome")) {
			bName = "Chrome";
		} else if (pua.contains("firefox")) {
			bName = "Firefox";
		} else if (pua.contains("msie") || pua.contains("trident")) {
			bName = "IE";
		} else if (pua.contains("safari")) {
			bName = "Safari";
		}

		return bName;
	}


	/**
	 * Builds a form body "k1=v1&k2=v2" in keySet iteration order, URL-encoding values as UTF-8 but
	 * leaving keys as they are, prints it, and returns its character count. Example: {a="b c"}
	 * gives "a=b+c", length 5. A null value makes encode throw, and the fallback appends "null",
	 * so {k=null} gives "k=null", length 6.
	 */
	public static int calculatePostContentLength(Map<String, String> params) {
		StringBuilder postData = new StringBuilder();
		for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			try {
				String utf8str = URLEncoder.encode(params.get(key), "UTF-8");
				postData.append(key).append("=").append(utf8str);
			} catch (Exception e) {
				postData.append(key).append("=").append(params.get(key));
			}
			if (iterator.hasNext()) {
				postData.append("&");
			}
		}
		System.out.println("postcontent:" + postData.toString());
		return postData.length();
	}

	/**
	 * Prints extractReferer results for search-engine, yahoo and ordinary URLs.
	 */
	private static void testRefererExtraction() throws Exception {
		System.out.println(WebUtil.extractReferer(
				"http://www.google.com/url?sa=t&rct=j&q=video%20transfer%20software&source=web&cd=68&ved=0CJMBEBYwBzg8&url=http%3A%2F%2Fwww.vendorsite.example%2F&ei=oYIqUffBFc-4qQG50YDoBA&usg=AFQjCNHEw7gv9O9tW2CPzEJf1TJP30WIWw&bvm=bv.42768644,d.aWM&cad=rjt"));
		System.out.println(WebUtil
				.extractReferer("http://search.yahoo.com/search;_ylt=Ai8MettC0gGJBhFC3TTpJ4ObvZx4?p=send+large+files&toggle=1&cop=mss&ei=UTF-8&fr=yfp-t-900"));
		System.out.println(WebUtil.extractReferer(
				"http://www.bing.com/search?q=send+large+files&qs=n&form=QBLH&ghc=0&pq=send+large+files&sc=8-13&sp=-1&sk="));
		System.out.println(WebUtil.extractReferer("http://blekko.com/ws/?q=send+large+files"));
		System.out.println(WebUtil.extractReferer("https://duckduckgo.com/?q=send+large+files"));
		System.out.println(
				WebUtil.extractReferer("http://alternative.net/software/vendorapp/about?a-b&q=abc&v-o"));
		System.out.println(
				WebUtil.extractReferer("http://videoblog.example/best-file-sharing-software"));
		System.out.println(WebUtil.extractReferer(
				"http://www.wikihow.com/Special:GoogSearch?cx=008953293426798287586%3Amr-gwotjmbs&cof=FORID%3A10&ie=UTF-8&q=send+large+files&siteurl=www.wikihow.com%2FMain-Page"));
		System.out.println(WebUtil.extractReferer(
				"http://www.google.co.uk/url?sa=f&rct=j&url=http://www.vendorsite.example/&q=private file transfer software&ei=lG4rUaLpMPKR0QXf7IHYCg&usg=AFQjCNHKW_QXZcMVoxGUjBRXQBZ7oggMJQ"));
		System.out.println(WebUtil.extractReferer(
				"http://www.downloadpipe.com/free-trial/Vendorapp-Send-Receive-Large-Files-download1377152.html"));
		System.out.println(WebUtil.extractReferer(
				"http://www.democraticunderground.com/discuss/duboard.php?az=view_all&address=105x9767043#"));
		System.out.println(WebUtil.extractReferer(
				"http://plus.url.google.com/"));
		
		System.out.println(WebUtil.extractReferer(
				"http://r.search.yahoo.com/_ylt=AwrTHRRD04JVe2sA.wVXNyoA;_ylu=X3oDMTEydGg0YnBoBGNvbG8DZ3ExBHBvcwMyBHZ0aWQDQjAwMjhfMQRzZWMDc3I-/RV=2/RE=1434665923/RO=10/RU=http%3a%2f%2fwww.vendorsite.example%2f/RK=0/RS=OLzaDHIF6N6iHBrIMQtICysSS3c-"));
		
	}

	/**
	 * Prints extractDomainName results for URLs with odd separators, subdomains, hyphens and query
	 * strings.
	 */
	private static void testDomainExtraction() {
		List<String> list = new LinkedList<String>();
		list.add("http://localhost/common/commentstest/disqus.html");
		list.add("http://www.denverwater.org›../a/b?b=45");
		list.add("http://www.denverwater.organic›../a/b?b=45");
		list.add("http://www.denverwater.us›../a/b?b=45");
		list.add("http://denverwater.org›../a/b?b=45");
		list.add("http://wordblog.example/?p=585");
		list.add("www.vendorsite.example");
		list.add("a.b.c.d.vendorsite.example");
		list.add("https://vendorsite.example");
		list.add("https://vendorsite-us.example");
		list.add("https://vendorsite-super.example");

		list.add("http://www.reallyreallylong.com?a=333&b=3333343&d=ndqhdac");

		list.add("http://www.a.b.c.d.eu");
		list.add("http://www.c.d.eu?a=99&jj=123");
		list.add("www.c.d.eu?a=99&jj=123");
		list.add("ww3.c.d.eu?a=99&jj=123");

		for (String s : list) {
			try {
				System.out.println("from pattern:" + WebUtil.extractDomainName(s));
			} catch (Exception e) {
				System.out.println("EXPN.d" + s + ", err:" + e.getMessage());
			}
		}
	}

	/**
	 * Round-trips a string with '&', '%' and spaces through encryptParams and decryptParams.
	 */
	private static void testParamEncryption() throws Exception{
		String plaintext = "Hello World! It's you & me %%%"; 
		String enc = WebUtil.encryptParams(plaintext);
		System.out.println("enc:"+enc);
		System.out.println("dec:"+WebUtil.decryptParams(enc, true));
	}
	/**
	 * Decodes an encryptParams result both with and without URL-decoding, then does the same for
	 * two fixed encoded strings.
	 */
	private static void testUrlParamEncryption(){
		String plaintext = "http://www.vendorsite.example"; 
		String enc = WebUtil.encryptParams(plaintext);
		System.out.println("enc:"+enc);
		System.out.println("dec1:"+WebUtil.decryptParams(enc, true));
		System.out.println("dec2:"+WebUtil.decryptParams(enc, false));
		String txt="KOgxMDc0MWItZnOt%2FmD%2F%2FoV%2B5%2FV4eh%2F%2Ff%2Fb6NjaXRGe5CCZP%2BrdrcVvv9a7xxPxYYi60RiYkgZ%2BHGfUbl5yRo386iImOOGqSLGO54MZgfmItZg%3D%3D";
		System.out.println("\nenc:"+txt);
		System.out.println("dec1:"+WebUtil.decryptParams(txt, true));
		System.out.println("dec2:"+WebUtil.decryptParams(txt, false));
		txt="KOgxMDc0MWItZn3p%2FCfwEia3cvxgXynCMZlaMx3AQN59Rv3uh8jMxZR22BPLfYaVRfW31KUDK2cuLHniDYhMJ8CJO3BrkI%2BuS0PM0qnPf%2FQdMP7uOnWNseuE%2FHVy1F7bZvautZjQwprkJtylc0vj%2F2zlgB2siq53X93wIr9Sd9hXw%2BegxjqY5Y1lnjUyZA%3D%3D";
		System.out.println("\nenc:"+txt);
		System.out.println("dec1:"+WebUtil.decryptParams(txt, true));
		System.out.println("dec2:"+WebUtil.decryptParams(txt, false));
	}

	/**
	 * getPath() already starts with '/', so the printed URL has two slashes before the path.
	 */
	public static void main(String[] args) throws Exception {
		
		URL url=new URL("https://www.facebook.com/samplephotostudio?ref=br_rs");
		System.out.println(url.getProtocol()+"://"+url.getHost()+"/"+url.getPath());

	}

}
