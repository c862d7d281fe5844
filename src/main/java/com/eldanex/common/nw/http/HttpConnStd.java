/*
 * Sends form-encoded POST and plain GET requests over HttpURLConnection and returns the response
 * body as a string, read through FileUtil.readStreamIntoString. One shared instance holds default
 * Accept headers and a pool of User-Agent strings. executePost sets the fixed default agent, while
 * both executeGet methods pick one from the pool at random. Caller-supplied headers are applied
 * after the defaults, so they replace any default with the same name. The static create methods
 * only configure and return a connection, leaving writing, reading and disconnecting to the
 * caller.
 */
package com.eldanex.common.nw.http;

import com.eldanex.common.util.FileUtil;
import com.eldanex.common.util.NumberUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpConnStd {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static HttpConnStd instance = null;
	/**
	 * Default headers filled once in the constructor and applied to every request made by the
	 * instance methods.
	 */
	private final Map<String,String>headers = new HashMap<String,String>();
	/**
	 * Pool for the executeGet methods, which draw an index between 0 and size-1 through
	 * NumberUtil.
	 */
	private List<String> userAgents = new LinkedList<String>();
	/**
	 * Agent used by executePost and createHttpConnection instead of the random pool.
	 */
	private static String defaultUserAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; chromeframe; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; MDDC; .NET CLR 3.5.30729; .NET CLR 1.1.4322; .NET CLR 3.0.30729; .NET4.0C)";
	
	private HttpConnStd(){
		headers.put("Accept", "text/javascript, text/html, application/xml;q=0.9, application/xhtml+xml, image/png, image/webp, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
		headers.put("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		headers.put("Accept-Language", "en-US,en;q=0.9");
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

	public static HttpConnStd getInstance(){
		if(instance==null){
			instance = new HttpConnStd();
		}
		return instance;
	}
	
	/**
	 * Parameters become key=value pairs joined by '&', with only the values URL-encoded as UTF-8
	 * and keys written as given; {a="1 2"} becomes "a=1+2". timeoutMillis applies separately to
	 * connecting and to reading.
	 */
	public String executePost(String url, Map<String,String>_headers, Map<String,String> parameters, int timeoutMillis, String proxyIP, int proxyPort) throws Exception
	{
		URL httpUrl = null;
		HttpURLConnection connUrl = null;

		try {
			if(proxyIP == null)
				connUrl = (HttpURLConnection)new URL(url).openConnection();
			else if(url.startsWith("https")){
				// Going through a proxy, an https target is tunnelled through the proxy host and
				// port. For http the whole target URL becomes the path sent to the proxy.
				connUrl = (HttpURLConnection)new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIP, proxyPort)));
			} else {
				httpUrl = new URL("http", proxyIP, proxyPort, url);
				connUrl = (HttpURLConnection)httpUrl.openConnection();
			}

			connUrl.setConnectTimeout(timeoutMillis);
			connUrl.setReadTimeout(timeoutMillis);
			// This setting is static, so it changes the default for every HttpURLConnection opened
			// afterwards in the JVM; connUrl already took its redirect setting when it was opened.
			HttpURLConnection.setFollowRedirects(true);
			connUrl.setUseCaches(false);
			connUrl.setDoInput(true);
			connUrl.setDoOutput(true);
			connUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connUrl.setRequestMethod("POST");
			// Set before the header loops, so a "User-Agent" entry in either map replaces it.
			connUrl.setRequestProperty("User-Agent", defaultUserAgent);
			for(String header : headers.keySet()){
				connUrl.setRequestProperty(header, headers.get(header));
			}
			// Caller headers go last and override defaults of the same name.
			if(_headers!= null && !_headers.isEmpty())
				for(String header : _headers.keySet()){
					connUrl.setRequestProperty(header, _headers.get(header));
				}
			StringBuilder strBuilder = new StringBuilder();
			int i = 0;
			for(String key : parameters.keySet()){
				strBuilder.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));
				// '&' is added only between pairs: three entries give "a=1&b=2&c=3". An empty map
				// gives an empty body and Content-Length 0.
				if(i < (parameters.size()-1))
					strBuilder.append("&");
				i++;
			}
			String postData = strBuilder.toString();
			// The length is taken from the same getBytes() call pattern used for the write below,
			// so the declared length matches the bytes sent.
			connUrl.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
			OutputStream oStream = connUrl.getOutputStream();
			// Closing in finally releases the stream even if the write fails.
			try {
				oStream.write(postData.getBytes());
			} finally {
				oStream.close();
			}

			// getInputStream throws IOException on an error status, which moves control to the
			// catch block below.
			return FileUtil.readStreamIntoString(connUrl.getInputStream());
		} catch (Exception e) {		
			e.printStackTrace();
			// Stays "Error" if the error body cannot be read; the thrown message then combines
			// URL, status code, reason phrase and this text.
			String resMessage = "Error";
			try{
				resMessage = FileUtil.readStreamIntoString(connUrl.getErrorStream());
			} catch(Exception e2){
				e2.printStackTrace();
			}
			throw new Exception("EXPN.Url:"+url+", code:"+ connUrl.getResponseCode()+", resmesg:"+connUrl.getResponseMessage()+", err:"+resMessage);
		} finally {
			// Runs after the body has been read into a string, so disconnecting does not cut off
			// the returned value.
			if (connUrl != null) {
				connUrl.disconnect();
			}
		}
	}

	/**
	 * Same proxy selection as executePost, but only IOException is caught and reported, and the
	 * User-Agent comes from the random pool.
	 */
	public String executeGet(String proxyIP, int proxyPort, Map<String,String>_headers, String url, int timeoutMillis) throws Exception
	{
		URL httpUrl = null;
		HttpURLConnection connUrl = null;
		
		try {
			if(proxyIP == null)
				connUrl = (HttpURLConnection)new URL(url).openConnection();
			else if(url.startsWith("https")){
				connUrl = (HttpURLConnection)new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIP, proxyPort)));
			} else {
				httpUrl = new URL("http", proxyIP, proxyPort, url);
				connUrl = (HttpURLConnection)httpUrl.openConnection();
			}
			connUrl.setConnectTimeout(timeoutMillis);
			connUrl.setReadTimeout(timeoutMillis);
			connUrl.setRequestMethod("GET");
			connUrl.setRequestProperty("User-Agent", userAgents.get(NumberUtil.getRandomNumber(0, userAgents.size()-1)));
			for(String header : headers.keySet()){
				connUrl.setRequestProperty(header, headers.get(header));
			}
			if(_headers!= null && !_headers.isEmpty())
				for(String header : _headers.keySet()){
					connUrl.setRequestProperty(header, _headers.get(header));
				}
			InputStream streamInput = connUrl.getInputStream();
			
			String result = FileUtil.readStreamIntoString(streamInput);
			streamInput.close();
			return result;
		} catch (IOException e) {
			String resMessage = "Error";
			// Stays 0 in the message when the status code cannot be read.
			int httpCode = 0;
			try{
				httpCode = connUrl.getResponseCode();
				connUrl.getResponseMessage();
				InputStream streamInput = connUrl.getErrorStream();
				resMessage = FileUtil.readStreamIntoString(streamInput);
				streamInput.close();
			}catch(Exception e2){}
			throw new Exception(""+"Url:"+url+", httpcode:"+httpCode+", proxy:"+proxyIP+":"+proxyPort+", expn:"+e.getMessage()+", err:"+resMessage);
		}
	}

	/**
	 * Direct request with no proxy and no caller headers: only the default headers and a random
	 * User-Agent are sent. Any exception is rethrown with the status code and reason phrase, which
	 * stay 0 and "" if they cannot be read.
	 */
	public String executeGet(String url, int timeoutMillis) throws Exception
	{
		HttpURLConnection connUrl = null;
		String result = null;
		
		try {
			connUrl = (HttpURLConnection)new URL(url).openConnection();
			connUrl.setConnectTimeout(timeoutMillis);
			connUrl.setReadTimeout(timeoutMillis);
			connUrl.setRequestMethod("GET");
			connUrl.setDoInput(true);
			// No request body is sent, so the request stays a plain GET.
			connUrl.setDoOutput(false);
			connUrl.setUseCaches(false);
			HttpURLConnection.setFollowRedirects(true);
			connUrl.setRequestProperty("User-Agent", userAgents.get(NumberUtil.getRandomNumber(0, userAgents.size()-1)));
			for(String header : headers.keySet()){
				connUrl.setRequestProperty(header, headers.get(header));
			}
			InputStream streamInput = connUrl.getInputStream();			
			result = FileUtil.readStreamIntoString(streamInput);
			streamInput.close();
		} catch (Exception e) {
			String resMessage = "";
			int httpCode = 0;
			try{
				httpCode = connUrl.getResponseCode();
				resMessage = connUrl.getResponseMessage();
				InputStream streamInput = connUrl.getErrorStream();
				FileUtil.readStreamIntoString(streamInput);
				streamInput.close();
			}catch(Exception e2){}
			throw new Exception("Url:"+url+", errcode:"+httpCode+", errmesg:"+resMessage+", expm:"+e.getMessage());
		}
		finally {
			if (connUrl != null)  {
				connUrl.disconnect();
			}
		}
		// Reached only on success, after finally has disconnected; result is already fully read.
		return result;
	}

	public static HttpURLConnection createHttpGETConnection(String url, int timeoutMillis, Map<String,String> headers ) throws Exception
	{
		return createHttpConnection(url, "GET", timeoutMillis, headers);
	}
	
	/**
	 * Adds the form content type and enables output so the caller can write the body through
	 * getOutputStream before reading the response.
	 */
	public static HttpURLConnection createHttpPOSTConnection(String url, int timeoutMillis, Map<String,String> headers ) throws Exception
	{
		HttpURLConnection connUrl = createHttpConnection(url, "POST", timeoutMillis, headers);		
		connUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connUrl.setDoOutput(true);
		return connUrl;
	}
	
	/**
	 * Nothing is sent until the caller opens a stream. headers must not be null because it is
	 * iterated without a check.
	 */
	public static HttpURLConnection createHttpConnection(String url, String reqMethod, int timeoutMillis, Map<String,String> headers ) throws Exception
	{
		HttpURLConnection connUrl = (HttpURLConnection)new URL(url).openConnection();
		connUrl.setConnectTimeout(timeoutMillis);
		connUrl.setReadTimeout(timeoutMillis);
		connUrl.setUseCaches(false);
		connUrl.setDoInput(true);
		connUrl.setRequestMethod(reqMethod);
		connUrl.setRequestProperty("User-Agent", defaultUserAgent);
				
		// only non-empty header values are applied
		for(String key : headers.keySet())
			if(headers.get(key) != null && !headers.get(key).isEmpty())
				connUrl.setRequestProperty(key, headers.get(key));
		return connUrl;
	}
}
