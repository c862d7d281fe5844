/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns each response body as a
 * string read by FileUtil.readStreamIntoString, optionally through an HTTP proxy. One lazily
 * created shared instance holds the default Accept headers and a pool of User-Agent strings, which
 * the instance methods apply to each request before any caller headers. The static factory methods
 * only build and configure a connection and leave connecting, writing and reading to the caller.
 * Failures surface as a plain Exception whose message carries the URL, the HTTP status where one
 * can be read, and the server's error body where one can be read.
 */
package com.eldanex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpConnStd {

	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static HttpConnStd  instance						= null;
	/**
	 * Applied to every request sent by executePost and both executeGet methods, before any caller
	 * headers, so a caller header with the same name replaces the default value.
	 */
	private final Map<String,String> defaultHeaders				= new HashMap<String,String>();
	/**
	 * Pool of thirteen User-Agent values; each executeGet call picks one at random, while
	 * executePost and the static factories send defaultUserAgent instead.
	 */
	private List<String> userAgents 							= new LinkedList<String>();	
	private static String defaultUserAgent 						= "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; chromeframe; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; MDDC; .NET CLR 3.5.30729; .NET CLR 1.1.4322; .NET CLR 3.0.30729; .NET4.0C)";
	private HttpConnStd(){
		defaultHeaders.put("Accept","text/javascript, text/html, application/xml;q=0.9, application/xhtml+xml, image/png, image/webp, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
		defaultHeaders.put("Accept-Charset","ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		defaultHeaders.put("Accept-Language","en-US,en;q=0.9");

		userAgents.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; Trident/4.0; chromeframe; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; MDDC; .NET CLR 3.5.30729; .NET CLR 1.1.4322; .NET CLR 3.0.30729; .NET4.0C)");
		userAgents.add("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; chromeframe; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; MDDC; .NET CLR 3.5.30729; .NET CLR 1.1.4322; .NET CLR 3.0.30729; .NET4.0C)");
		userAgents.add("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.124 Safari/534.30");
		userAgents.add("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:5.0.1) Gecko/20100101 Firefox/5.0.1");
		userAgents.add("Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_8; en-us) AppleWebKit/533.21.1 (KHTML, like Gecko) Version/5.0.5 Safari/533.21.1");
		userAgents.add("Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.0; Trident/5.0)");
		userAgents.add("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_3 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8J2 Safari/6533.18.5");
		userAgents.add("Mozilla/5.0 (Linux; U; Android 2.3.3; en-us; GT-I9100 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		userAgents.add("Mozilla/5.0 (Windows NT 5.1; rv:9.0.1) Gecko/20100101 Firefox/9.0.1");
		userAgents.add("Opera/9.80 (iPhone; Opera Mini/6.0.0.12542/25.351; U; en) Presto/2.5.25 Version/10.54");
		userAgents.add("Opera/9.80 (J2ME/MIDP; Opera Mini/6.0.24093/24.746; U; en) Presto/2.5.25 Version/10.54");
		userAgents.add("Opera/9.80 (Windows NT 6.0; U; en-GB) Presto/2.9.168 Version/11.50");
		userAgents.add("Opera/9.80 (Windows NT 5.1; U; en) Presto/2.10.229 Version/11.60");		
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; once created, the
	 * instance is never replaced.
	 */
	public static synchronized HttpConnStd getInstance(){
		if(instance==null){
			instance = new HttpConnStd();
		}
		return instance;
	}	
	/**
	 * Sends params as a URL-encoded form body and returns the response body. timeoutInMillSeconds
	 * bounds both connecting and each read. A null proxyhost means a direct connection, and
	 * proxyport is then ignored. params must not be null, since its keys are iterated without a
	 * check.
	 */
	public String executePost(String reqUrl,Map<String,String> _headers,Map<String, String> params,int timeoutInMillSeconds,String proxyhost,int proxyport) throws Exception{
		final int nTimeout    = timeoutInMillSeconds;
		HttpURLConnection connection = null;

		try {
		
			if(proxyhost==null){
				final URL url = new URL(reqUrl);
				connection    = (HttpURLConnection) url.openConnection();
			} else {
				URL url;
				// With a proxy, an http request URL becomes the file part of a URL built on the
				// proxy host and port; an https request is tunnelled through the proxy.
				if(reqUrl.startsWith("https")){
					url = new URL(reqUrl);
					connection    = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport)));
				} else {
					url = new URL("http",proxyhost,proxyport,reqUrl);
					connection    = (HttpURLConnection) url.openConnection();
				}
			}
			
			connection.setConnectTimeout( nTimeout );
			connection.setReadTimeout( nTimeout );
			// setFollowRedirects is static, so it changes redirect handling for every
			// HttpURLConnection created afterwards in the JVM, not only this one.
			HttpURLConnection.setFollowRedirects( true );
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// doOutput must be true before getOutputStream is called below, or the body cannot be
			// written.
			connection.setDoOutput(true);
	
			connection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			// Set before defaultHeaders and _headers, so either map can replace it with its own
			// User-Agent entry.
			connection.setRequestProperty("User-Agent", defaultUserAgent);
	
		
			final Iterator<String> itr = defaultHeaders.keySet().iterator();
			while(itr.hasNext()){
				final String key = itr.next();
				connection.setRequestProperty(key, defaultHeaders.get(key));
			}
		
			if(_headers!=null && !_headers.isEmpty()){
				final Iterator<String> itr3 = _headers.keySet().iterator();
				while(itr3.hasNext()){
					final String key = itr3.next();
					connection.setRequestProperty(key, _headers.get(key));
				}
			}

			// Joins entries as key=value with '&' between them; nCtr counts entries so that no '&'
			// follows the last one. Values are URL-encoded as UTF-8, keys are appended unencoded.
			// For example {a="x y", b="1"} gives "a=x+y&b=1", in the map's iteration order. An
			// empty map gives an empty body.
			StringBuilder urlParameters = new StringBuilder();
			int nCtr = 0;
	
			for(final String key : params.keySet()){
				urlParameters.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
				if(nCtr<params.size()-1){
					urlParameters.append("&");
				}
				nCtr++;
			}
			final String sParameters = urlParameters.toString();
		
			// The declared length and the written bytes both come from getBytes() with the
			// platform default charset, so the two always agree.
			connection.setRequestProperty( "Content-Length", Integer.toString( sParameters.getBytes().length ));

			final OutputStream outputStr = connection.getOutputStream ();
			try {
				outputStr.write(sParameters.getBytes());
			} finally {
				outputStr.close();
			}
			return  FileUtil.readStreamIntoString(connection.getInputStream());
		} catch(Exception e){
			e.printStackTrace();
			String responseMesg = "Error";
			try{
				// Any exception while reading the error body is printed and swallowed, leaving
				// responseMesg as "Error".
				responseMesg = FileUtil.readStreamIntoString(connection.getErrorStream());
			} catch(Exception ex){
				ex.printStackTrace();
			}
			// A null connection means the URL or connection could not be created, so the original
			// exception is rethrown unchanged.
			if(connection==null){
				throw e;
			}
			// getResponseCode and getResponseMessage may themselves throw when no response was
			// received, and that exception then propagates instead of this one.
			throw new Exception("EXPN.Url:"+reqUrl+", code:"+connection.getResponseCode()+", resmesg:"+connection.getResponseMessage()+", err:"+responseMesg);
		}
    }	
	/**
	 * Proxy-aware GET that also applies caller headers and returns the response body; unlike
	 * executePost, the proxy comes first and the URL fourth. A null proxyhost connects directly.
	 */
	public String executeGet(final String proxyhost, final int porxyport, final Map<String,String>  _headers,  final String urlstr, final int nTimeout) throws Exception{
		HttpURLConnection connection = null;

		try{
			if(proxyhost==null){
				final URL url = new URL(urlstr);
				connection    = (HttpURLConnection) url.openConnection();
			} else {
				if(urlstr.startsWith("https")){
					final URL url = new URL(urlstr);
					connection    = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, porxyport)));
				} else {
					final URL url = new URL("http",proxyhost,porxyport,urlstr);
					connection    = (HttpURLConnection) url.openConnection();
				}
			}

			final HttpURLConnection con;
			con = (HttpURLConnection)connection;

			con.setConnectTimeout(nTimeout);
			con.setReadTimeout(nTimeout);
			con.setRequestMethod("GET");
		
			// Picks an index with bounds 0 and userAgents.size()-1, that is 0 and 12 for the
			// thirteen entries, so successive calls may send different User-Agent values.
			con.setRequestProperty("User-Agent", userAgents.get(NumberUtil.getRandomNumber(0, userAgents.size()-1)));
		
			final Iterator<String> itr = defaultHeaders.keySet().iterator();
			while(itr.hasNext()){
				final String key = itr.next();
				con.setRequestProperty(key, defaultHeaders.get(key));
			}
		
			
			if(_headers!=null && !_headers.isEmpty()){
				final Iterator<String> itr3 = _headers.keySet().iterator();
				while(itr3.hasNext()){
					final String key = itr3.next();
					con.setRequestProperty(key, _headers.get(key));
				}
			}
		
			InputStream isstream = null;
			// The assignment inside the call keeps a reference to the stream so it can be closed
			// after reading.
			final String resstr = FileUtil.readStreamIntoString(isstream = con.getInputStream());
			isstream.close();
			return resstr;
		} catch(IOException e){	
			int responseCode = 0;
			String responseMesg = "Error";
			// Any step here may fail, for instance on a null connection or a missing error stream;
			// the failure is ignored and the defaults 0 and "Error" go into the message.
			try{
				responseCode = connection.getResponseCode();
				connection.getResponseMessage();
				InputStream isstream;
				responseMesg = FileUtil.readStreamIntoString(isstream = connection.getErrorStream());
				isstream.close();
			} catch(Exception ex){
			}
			// The message also records the proxy, shown with "null" as host for a direct
			// connection.
			throw new Exception("Url:"+urlstr+", httpcode:"+responseCode+", proxy:"+proxyhost+":"+porxyport+", expn:"+e.getMessage()+", err:"+responseMesg);
		}
	}
	/**
	 * Direct GET with only the default headers and a random User-Agent; it takes no proxy and no
	 * caller headers. The connection is disconnected in finally whether the request succeeds or
	 * fails.
	 */
	public String executeGet(final String urlstr,final int nTimeout) throws Exception{
		HttpURLConnection connection = null;
		
		try{
			final URL url = new URL(urlstr);
			
			connection  = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(nTimeout);
			connection.setReadTimeout(nTimeout);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
		
			HttpURLConnection.setFollowRedirects( true );
		 
			connection.setRequestProperty("User-Agent", userAgents.get(NumberUtil.getRandomNumber(0, userAgents.size()-1)));

			final Iterator<String> itr = defaultHeaders.keySet().iterator();
			while(itr.hasNext()){
				 final String key = itr.next();
				 connection.setRequestProperty(key, defaultHeaders.get(key));
			}
			InputStream isstream;
			final String resstr = FileUtil.readStreamIntoString(isstream = connection.getInputStream());
			isstream.close();
			return resstr;
		} catch(Exception e){
			int nResCode = 0;
			String sErrMesg = "";
			try{
				nResCode = connection.getResponseCode();
				sErrMesg = connection.getResponseMessage();
				InputStream errstream;
				// The error body is read and closed only to drain it; its text does not go into
				// the message.
				FileUtil.readStreamIntoString(errstream = connection.getErrorStream());
				errstream.close();
			} catch(Exception ex){
			
			}
			// Carries the status code and status text when they could be read, otherwise 0 and an
			// empty string.
			throw new Exception("Url:"+urlstr+", errcode:"+nResCode+", errmesg:"+sErrMesg+", expm:"+e.getMessage());
		} finally {
			if(connection!=null){
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Returns an unconnected GET connection; the request is sent when the caller first reads from
	 * it.
	 */
	public static HttpURLConnection createHttpGETConnection(String reqUrl, int connTimeout,Map<String, String> headers) throws Exception{
		return createHttpConnection(reqUrl,"GET",connTimeout, headers);
	}
	/**
	 * Adds the form content type and enables output so the caller can write a body through
	 * getOutputStream before reading.
	 */
	public static HttpURLConnection createHttpPOSTConnection(String reqUrl, int connTimeout,Map<String, String> headers) throws Exception{
		HttpURLConnection conn = createHttpConnection(reqUrl,"POST",connTimeout, headers);
		conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
		conn.setDoOutput(true);
		return conn;
	}
	
	/**
	 * Configures a direct connection without sending anything; connTimeout bounds both connect and
	 * read. headers must not be null; entries with null or empty values are skipped, and the rest
	 * are set after User-Agent, so they can replace it. defaultHeaders are not applied here.
	 */
	public static HttpURLConnection createHttpConnection(String reqUrl, String method, int connTimeout,Map<String, String> headers) throws Exception{
		URL url = new URL(reqUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(connTimeout);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setRequestMethod(method);
		conn.setRequestProperty("User-Agent", defaultUserAgent);
				
		for(String key : headers.keySet()){
			if(headers.get(key)!=null && !headers.get(key).isEmpty()){
				conn.setRequestProperty(key, headers.get(key));
			}
		}
		return conn;
	}	
}
