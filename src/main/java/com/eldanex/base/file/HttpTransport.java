package com.eldanex.base.file;

import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.NumberUtil;
import com.eldanex.base.util.Xfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class HttpTransport implements INetworkTransport {
   public static final AtomicInteger errorCount = new AtomicInteger(0);
   private static final Map<String, HttpURLConnection> connections;
   private static final Map<String, InputStream> inputStreams;
   private static final Map<String, OutputStream> outputStreams;
   private static AtomicLong sequence;
   private static final AtomicInteger getCalls;
   private static String userAgent;
   private static final int MAX_LINE_LENGTH = 1024 * 64;

   static {
      try {
         System.setProperty("sun.net.http.retryPost", "false"); // prevent POST from being retried automatically
         System.setProperty("java.net.preferIPv4Stack", "true");
      } catch (Throwable tie) {}
      
      connections = Collections.synchronizedMap(new HashMap<>());
      inputStreams = new HashMap<>();
      outputStreams = new HashMap<>();
      sequence = new AtomicLong(0);
      getCalls = new AtomicInteger(0);
      userAgent = "Mozilla/5.0 (compatible)";
   }

   public static HttpURLConnection openConnection2(final String url, final String requestMethod,
            final Map<String, String> headers) throws Exception {
      HttpURLConnection con;
      
      try {
         System.setProperty("http.keepAlive", Boolean.toString(NetworkService.getIsHTTPKeepAlive()));
      } catch (Exception ex) {}
   
      con = (HttpURLConnection)new URL(url).openConnection();
      con.setConnectTimeout(60000);
      con.setReadTimeout(65000);
      con.setDefaultUseCaches(false);
      con.setRequestProperty("Content-Type", "application/octet-stream");
      con.setDoInput(true); //Allow Inputs
      con.setDoOutput(true); //Allow Outputs
      con.setRequestMethod(requestMethod);
      con.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
      con.setRequestProperty("Accept", "*/*");
      con.setRequestProperty("Cache-Control", "no-store");

      if (!NetworkService.getIsHTTPKeepAlive()) {
         con.setRequestProperty("Connection", "close");
      }

      con.setRequestProperty("h1", new String((new Base64()).encode(Crypto.encrypt(
            UUID.randomUUID().toString() + UUID.randomUUID().toString(), UUID.randomUUID().toString()))));
      con.setRequestProperty("h2", new String((new Base64()).encode(Crypto.encrypt(
            SecretKeys.SecretKey2.SK1.getValue(), UUID.randomUUID().toString()))));
      con.setRequestProperty("h3", HttpTransport.encodeHeaders(headers));
      if ((new NumberUtil()).getRandomNumber(1, 10) > 5) {
         con.setRequestProperty("h4", new String((new Base64()).encode(Crypto.encrypt(
               UUID.randomUUID().toString(), UUID.randomUUID().toString()))));
      } else {
         con.setRequestProperty("h5", new String((new Base64()).encode(Crypto.encrypt(
               UUID.randomUUID().toString(), UUID.randomUUID().toString()))));
      }
      
      return con;
   }

   public static String encodeHeaders(final Map<String, String> headers) throws Exception {
      return new String(new Base64()
            .encode(Crypto.encrypt(com.eldanex.base.util.Collections.mapToString(headers), SecretKeys.SecretKey2.SK3.getValue()
                  + SecretKeys.SecretKey2.SK1.getValue() + SecretKeys.SecretKey2.SK4.getValue())));
   }

   public static Map<String, String> decodeHeaders(final String enc) throws Exception {
      return com.eldanex.base.util.Collections.paramsToMap(Crypto.decrypt(new Base64().decode(enc.toCharArray()),
            SecretKeys.SecretKey2.SK3.getValue() + SecretKeys.SecretKey2.SK1.getValue()
                  + SecretKeys.SecretKey2.SK4.getValue()), ",", "=");
   }

   public final boolean ping(final String ip, final int port, final int timeout, final String chkForStr) {
      String url;
      Map<String, String> headers, params;
      String resp;
      try {
         headers = new HashMap<>();
         params = new HashMap<>();
         params.put("ping", "true");
         
         if (ip.equalsIgnoreCase("localhost") 
               || ip.equalsIgnoreCase("127.0.0.1") 
               //IPV6
               || !Character.isAlphabetic(ip.charAt(0)) 
               || ip.contains(":")) {
            url = "http://" + ip + ":" + port + "/b4/rdx";
            resp = get(url, headers, params, timeout);
         } else {
            try {
               url = "https://" + ip + ":" + port + "/b4/rdx";
               resp = get(url, headers, params, timeout);

            } catch (Exception ex) {
               url = "http://" + ip + ":" + port + "/b4/rdx";
               resp = get(url, headers, params, timeout);
            }
         }
      } catch (final Exception ex) {
         resp = null;
      }

      if (chkForStr == null){
         if (resp == null) {
            return false;
         } else {
            return (resp.contains("ExampleCo"));
         }
         
      }else{
         return (resp != null ? resp.contains(chkForStr) : false);
      }
      
   }

   public static void registerInputStream(final String txnId, final InputStream is) {
      inputStreams.put(txnId, is);
   }

   public static void registerOutputStream(final String txnId, final OutputStream os) {
      outputStreams.put(txnId, os);
   }

   public final void close() {
      try {
         for (final InputStream is : inputStreams.values()) {
            try {
               is.close();
            } catch (Exception ex) {}
         }
         inputStreams.clear();
      } catch (Exception ex) {}
      
      try {
         for (final OutputStream os : outputStreams.values()) {
            try {
               os.flush();
            } catch (Exception ex) {}
            try {
               os.close();
            } catch (Exception ex) {}
         }
         outputStreams.clear();
      } catch (Exception ex) {}
      
      try {
         synchronized (connections) {
            for (final HttpURLConnection connection : connections.values()) {
               try {
                  connection.disconnect();
               } catch (Exception ex) {}
            }
            connections.clear();
         }
      } catch (Exception ex) {}
   }

   public static void closeTransaction(final String txnId) {
      try {
         OutputStream os = outputStreams.get(txnId);
         if (os != null) {
            os.close();
         }
      } catch (Exception ex) {} finally {
         outputStreams.remove(txnId);
      }
      
      try {
         InputStream is = inputStreams.get(txnId);
         if (is != null) {
            is.close();
         }
      } catch (Exception ex) {} finally {
         inputStreams.remove(txnId);
      }
      
      synchronized (connections) {
         try {
            if (!NetworkService.getIsHTTPKeepAlive()) {
               connections.get(txnId).disconnect();
            }
         } catch (Exception ex) {} finally {
            connections.remove(txnId);
         }
      }
   }
   
   public static void removeStreams(final String txnId) {
      try {
         inputStreams.remove(txnId);
      } catch (Exception ex) {}
      
      try {
         outputStreams.remove(txnId);
      } catch (Exception ex) {}
   }

   public final String send(final Xfer xfer, final String url, final Map<String, String> headers) throws Exception {
      headers.put("TXNID", xfer.xferid);
      
      final int bufsize = PreferencesService.getIntegerPref(IPreferences.BUFFER, 256 * 1024);
      final int sendbufcount = PreferencesService.getIntegerPref(IPreferences.BUFFER_COUNT, -1);

      final HttpURLConnection con = openConnection2(url, "POST", headers);

      con.setUseCaches(false);

      synchronized (connections) {
         connections.put(xfer.xferid, con);
      }
      
      if (xfer.isCompressed() || xfer.isEncrypted()) {
         con.setChunkedStreamingMode(256 * 1024);
      } else {
         con.setFixedLengthStreamingMode(xfer.size - xfer.offset);
      }

      OutputStream os = null;

      try {
         os = con.getOutputStream();
         outputStreams.put(xfer.xferid, os);
         FileTransferUtil.sendFile(xfer, bufsize, sendbufcount, os);
         
         errorCount.set(0);
         return "OK";

      } catch (final Throwable tex) {
         xfer.addException(tex);
         
         errorCount.incrementAndGet();
         
         final String msg = tex.getMessage() + ", url:" + url + ", url:" + url;
         
         throw new Exception(msg, tex);

      } finally {
         closeTransaction(xfer.xferid);
      }
   }

   public final String receive(final Xfer xfer, final String url, final Map<String, String> headers) throws Exception {
      final long stime = System.currentTimeMillis();
      
      headers.put("TXNID", xfer.xferid);
      final int bufsize = PreferencesService.getIntegerPref(IPreferences.BUFFER, 256 * 1024);
      final int rcvbufcount = PreferencesService.getIntegerPref(IPreferences.BUFFER_COUNT, -1);
      final HttpURLConnection con = openConnection2(url, "GET", headers);

      con.setReadTimeout(20000);
      
      synchronized (connections) {
         connections.put(xfer.xferid, con);
      }

      InputStream is = null;

      try {
         is = con.getInputStream();
         inputStreams.put(xfer.xferid, is);
         FileTransferUtil.receiveFile(xfer, bufsize, rcvbufcount, is);
         errorCount.set(0);
         return "OK";

      } catch (final Throwable tex) {
         xfer.addException(tex);
         errorCount.incrementAndGet();
         throw tex;
      } finally {
         closeTransaction(xfer.xferid);
      }
   }

   public final String post(final String url, final Map<String, String> headers, final String payload,
            final String encryptionKey) throws Exception {
      String resp = null;
      final String id = UUID.randomUUID().toString();
      final long callnum = sequence.incrementAndGet();
      
      final long stime = System.currentTimeMillis();
      headers.put("TXNID", id);
      headers.put(INetwork.ENCRYPTED, Boolean.TRUE.toString());
      
      final HttpURLConnection con = openConnection2(url, "POST", headers);

      try {
         synchronized (connections) {
            connections.put(id, con);
         }
         
         if (headers.containsKey(IMessage.LONGPOLLVAL)) {
            final int to = Integer.parseInt(headers.get(IMessage.LONGPOLLVAL));
            if (to > 65000) {
               con.setReadTimeout(to);
            }
         }
      } catch (final Exception ex) {}

      con.setRequestProperty("Content-Type", "application/octet-stream");
      
      try {

      final byte[] bytes = Crypto.encrypt(payload, encryptionKey);
      con.setRequestProperty("Content-Length", Long.toString(bytes.length));
      con.getOutputStream().write(bytes);
      final InputStream is = con.getInputStream();
      final int len = con.getContentLength();
      if (len > 0) {
         resp = Crypto.decryptStream(is, encryptionKey, len);
      } else {
         resp = Crypto.decryptStream(is, encryptionKey);
      }
      errorCount.set(0);

   } catch (final Throwable tex) {
      errorCount.incrementAndGet();
      final String msg = (IErrors.CODE.CONNECTION_SEND_ERROR + ", url: " + url + ", err: " + tex.getMessage()
               + ", cause:" + tex.getCause() + ", class:" + tex.getClass());
      throw new Exception(msg, tex);
   } finally {
      closeTransaction(id);
   }
   
   return resp;
}

   private String getDefault(final String url,
                                     final Map<String, String> headers, final Map<String, String> params)
            throws Exception {
         return get(url, headers, params, 60000);
      }
   
   public final String get(String url, final Map<String, String> headers, final Map<String, String> params, final int timeout)
         throws Exception {
      if (url.contains("https://localhost")) {
         LogService.printCallTrace(20);
      }

      InputStream is = null;
      HttpURLConnection con = null;
      String resp = null;

      final int callnum = getCalls.incrementAndGet();

      try {

         final StringBuilder paramstr = new StringBuilder();
         int i = 0;
         for (final String name : params.keySet()) {
            paramstr.append(name).append("=").append(URLEncoder.encode(params.get(name), "UTF-8"));
            if (i < params.size() - 1) {
               paramstr.append("&");
            }
            ++i;
         }
         
         url = url + "?" + paramstr.toString();
         
         con = openConnection2(url, "GET", headers);
         con.setConnectTimeout(timeout);
         
         is = con.getInputStream();
         resp = FileTransferUtil.readString(is);

         errorCount.set(0);

            return resp;

      } catch (final Throwable tex) {
         errorCount.incrementAndGet();
         
         final StringBuilder sb = new StringBuilder();
         sb.append(IErrors.CODE.CONNECTION_RECEIVE_ERROR).append(", url: ").append(url).append(", timeout:")
         .append(timeout).append(", err: ").append(tex.getMessage()).append(", cause:").append(tex.getCause())
         .append(", class:").append(tex.getClass());
         
         throw new Exception(sb.toString(), tex);
         
      } finally {
         if (!NetworkService.getIsHTTPKeepAlive()) {
            if (con != null) {
               con.disconnect();
            }
         } else {
            try {
               if (is != null) {
                  is.close();
               }
            } catch (Exception ex) {}
         }
      }
   }

   public static boolean checkConnectivity() {

      boolean connected = true;

      try {
         final Map<String, String> headers = new HashMap<>();
         final Map<String, String> params = new HashMap<>();
         final HttpTransport httpm = new HttpTransport();
         String url = EldanexProperties.getProperty("IPCHECKURL", "https://www.vendor.example") + "/b4/geip";
         final String ip = httpm.get(url, headers, params, 3000);
      } catch (final Exception ex) {
         connected = false;
      }

      return connected;
   }

   public final class TrackedOutputStream extends OutputStream {
      private OutputStream os;
      private HttpTransport httpm;

      private TrackedOutputStream(final OutputStream os) {
         this.os = os;
      }

      public final void write(final int i) throws IOException {
         os.write(i);
      }

      public final void write(final byte[] b) throws IOException {
         os.write(b);
      }

      public final void write(final byte[] b, final int off, final int len) throws IOException {
         os.write(b, off, len);
      }

      public final void flush() throws IOException {
         os.flush();
      }

      public final void close() throws IOException {
         os.close();
      }
   }
   
   private static void appendHeaders(StringBuilder iBuffer, Map<String, String> iHeaders) {
      
      iBuffer.append("User-Agent:").append(userAgent).append("\r\n");
      iBuffer.append("Connection:keep-alive\r\n");
      iBuffer.append("Content-Type:application/octet-stream\r\n");
      
      //Append Additional headers required
      for (String key : iHeaders.keySet()) {
        iBuffer.append(key).append(":").append(iHeaders.get(key)).append("\r\n");
      }
   }
   
   private static Map<String, String> readHeaders(InputStream is) throws Exception {
      
      Map<String, String> retVal = new HashMap<>();
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 

      try {
         String l;
         while ((l = reader.readLine()) != null) {
            
            l = l.trim();
              
            try {
               String[] h = l.split(":");
               retVal.put(h[0].trim(), h[1].trim());
            } catch (Exception e) {
            }
            
            if(l.equalsIgnoreCase("\r\n\r\n")) {
              break;
           }
         }
      } catch (Exception e) {
      }
      
      return retVal;
   }
   
   private static String readByteLine(ByteBuffer buffer) {
      
      StringBuilder sb = new StringBuilder();
      
      int temp = buffer.get();
      while (temp != -1){
        char line = (char) temp;
        sb.append(line);
        if(line == '\n'){
           break;
        }
        temp = buffer.get();
      }
      
      return sb.toString();
   }
   
   public static String readLine(InputStream inputStream) throws IOException {
      int next;
      int size = 0;
      StringBuffer buffer = new StringBuffer();
      while ((next = inputStream.read()) != '\n' && next != -1 && size++ < MAX_LINE_LENGTH) {
         if(next != '\r') {//ignore carriage return.
            buffer.append((char) (next & 0x00ff));
         }
       }
         
       if(size > 1){
          return buffer.toString();
       }else{
          return null;
       }
   }
   
   public static void parseHeader(String l, Map<String, String> headers) {
     try {
        String[] h = l.split(":");
        headers.put(h[0].trim(), h[1].trim());
     } catch (Exception e) {}
   }
   
   private static void drainResponse(final HttpURLConnection con) {
      try {
         FileTransferUtil.readBytes(con.getInputStream());
      } catch (Exception ex) {}
      
      try {
         FileTransferUtil.readBytes(con.getErrorStream());
      } catch (Exception ex) {}
   }
}
