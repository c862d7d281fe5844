/*
 * Static entry point for HTTP traffic. Each request kind (get, post, send, receive) has an
 * overload taking an explicit INetwork.TRANSPORT, which builds a new HttpTransport for HUC or a
 * new DefaultNetworkTransport for SOCKET and delegates to it. A second overload without the
 * transport picks it from the TRANSPORT_TYPE preference on every call. The class keeps no
 * per-request state of its own: ping, header encoding, connection creation, stream registration
 * and close also go through a freshly built HttpTransport. Settings for keep-alive and transport
 * are written through PreferencesService and saved at once, and serverAction wraps XML request
 * bodies for backend posts.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.HttpTransport;
import com.eldanex.base.file.NetworkInfoProvider;
import com.eldanex.base.nw.http.DefaultNetworkTransport;
import com.eldanex.base.util.NetworkInfo;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

public class NetworkService {

    /**
     * Any value other than HUC or SOCKET reaches the exception branch; the timeout is handed to
     * the chosen transport unchanged, in milliseconds.
     */
    public static String get(String url, Map<String, String> headers, Map<String, String> parameters, int milliseconds, INetwork.TRANSPORT transport) throws Exception {
        if (transport == INetwork.TRANSPORT.HUC) {
            HttpTransport httpTransport = new HttpTransport();
            return httpTransport.get(url, headers, parameters, milliseconds);
        } else if (transport == INetwork.TRANSPORT.SOCKET) {
            DefaultNetworkTransport transport2 = new DefaultNetworkTransport();
            return transport2.get(url, headers, parameters, milliseconds);
        } else {
            throw new Exception("Transport '" + transport.name() + "' not implemented");
        }
    }

    @Deprecated
    public static String get(String url, Map<String, String> headers, Map<String, String> parameters, int milliseconds) throws Exception {
        // The transport is read from preferences again on each call, so setTransport affects the
        // very next request.
        if (isUseSockets())
            return get(url, headers, parameters, milliseconds, INetwork.TRANSPORT.SOCKET);
        else
            return get(url, headers, parameters, milliseconds, INetwork.TRANSPORT.HUC);
    }



    public static String post(String url, Map<String, String> headers, String data, String id2, INetwork.TRANSPORT transport) throws Exception {
        if (transport == INetwork.TRANSPORT.HUC) {
            HttpTransport httpTransport = new HttpTransport();
            return httpTransport.post(url, headers, data, id2);
        } else if (transport == INetwork.TRANSPORT.SOCKET) {
            DefaultNetworkTransport transport2 = new DefaultNetworkTransport();
            return transport2.post(url, headers, data, id2);
        } else {
            throw new Exception("Transport '" + transport.name() + "' not implemented");
        }
    }

    public static String post(String url, Map<String, String> headers, String data, String id2) throws Exception {
        if (isUseSockets())
            return post(url, headers, data, id2, INetwork.TRANSPORT.SOCKET);
        else
            return post(url, headers, data, id2, INetwork.TRANSPORT.HUC);
    }

    /**
     * Kept private, so outside callers cannot pick the transport for Xfer receives and always
     * follow the stored preference.
     */
    private static String receive(Xfer xferBean, String url, Map<String, String> headers, INetwork.TRANSPORT transport) throws Exception {
        if (transport == INetwork.TRANSPORT.HUC) {
            HttpTransport httpTransport = new HttpTransport();
            return httpTransport.receive(xferBean, url, headers);
        } else if (transport == INetwork.TRANSPORT.SOCKET) {
            DefaultNetworkTransport transport2 = new DefaultNetworkTransport();
            return transport2.receive(xferBean, url, headers);
        } else {
            throw new Exception("Transport '" + transport.name() + "' not implemented");
        }
    }

    public static String receive(Xfer xferBean, String url, Map<String, String> headers) throws Exception {
        if (isUseSockets())
            return receive(xferBean, url, headers, INetwork.TRANSPORT.SOCKET);
        else
            return receive(xferBean, url, headers, INetwork.TRANSPORT.HUC);
    }


    /**
     * Private like the receive variant, so outside send calls always use the stored transport.
     */
    private static String send(Xfer xferBean, String url, Map<String, String> headers, INetwork.TRANSPORT transport) throws Exception {
        if (transport == INetwork.TRANSPORT.HUC) {
            HttpTransport httpTransport = new HttpTransport();
            return httpTransport.send(xferBean, url, headers);
        } else if (transport == INetwork.TRANSPORT.SOCKET) {
            DefaultNetworkTransport transport2 = new DefaultNetworkTransport();
            return transport2.send(xferBean, url, headers);
        } else {
            throw new Exception("Transport '" + transport.name() + "' not implemented");
        }
    }

    public static String send(Xfer xferBean, String url, Map<String, String> headers) throws Exception {
        if (isUseSockets())
            return send(xferBean, url, headers, INetwork.TRANSPORT.SOCKET);
        else
            return send(xferBean, url, headers, INetwork.TRANSPORT.HUC);
    }

    public static boolean isHttpOpen(String host, int portNumber, int timeoutMillis, String path) {
        HttpTransport httpTransport = new HttpTransport();
        return httpTransport.ping(host, portNumber, timeoutMillis, path);
    }

    public static Map<String, String> decryptHeader(String header) throws Exception {
        HttpTransport httpTransport = new HttpTransport();
        return httpTransport.decodeHeaders(header);
    }

    public static String encryptHeaders(Map<String, String> headersMap) throws Exception {
        HttpTransport httpTransport = new HttpTransport();
        return httpTransport.encodeHeaders(headersMap);
    }


    public static HttpURLConnection createHttpConnection(String encryptedURL, String method, final Map<String, String> headers) throws Exception {
        HttpTransport httpTransport = new HttpTransport();
        return httpTransport.openConnection2(encryptedURL, method, headers);
    }

    public static NetworkInfo getSelfNetworkInfo() {
        NetworkInfoProvider infoProvider = new NetworkInfoProvider();
        NetworkInfo selfNetworkInfo = infoProvider.getNetworkInfo();
        return selfNetworkInfo;
    }

    // Realtime stream registration
    public static void addIS(String txnID, InputStream stream) {
        HttpTransport httpTransport = new HttpTransport();
        httpTransport.registerInputStream(txnID, stream);
    }

    public static void addOS(String txnID, OutputStream stream) {
        HttpTransport httpTransport = new HttpTransport();
        httpTransport.registerOutputStream(txnID, stream);
    }

    public static void removeStream(String txnID) {
        HttpTransport httpTransport = new HttpTransport();
        httpTransport.removeStreams(txnID);
    }

    public static boolean isInternetAvailable() {
        // Reads the static error counter on HttpTransport and makes no network call: a count of 5
        // or more reports offline, and 4 or fewer reports online.
        if (HttpTransport.errorCount.get() > 4) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isInternetAvailable1() {
        // Unlike isInternetAvailable, this asks a new HttpTransport to actively check
        // connectivity.
        HttpTransport transport = new HttpTransport();
        return transport.checkConnectivity();
    }


    /**
     * Each octet accepts 0 to 255 with optional leading zeros, so 255 or 07 match and 256 fails
     * because no alternative covers it; the anchors reject any surrounding text.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"
                    + "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    public static boolean isValidIPv4(String ip) {
        boolean ret = false;
        // A null ip makes matcher throw, and the catch turns that into false.
        try {
            return IP_PATTERN.matcher(ip).matches();
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    public static void setIsHTTPKeepAlive(boolean enabled){
        PreferencesService.setPref(IPreferences.HTTPKEEPALIVE, Boolean.toString(enabled));
        PreferencesService.save();
    }

    public static boolean getIsHTTPKeepAlive(){
        boolean ret;
        try{
            // An exception from the store falls back to keep-alive off.
            ret = PreferencesService.getBooleanPref(IPreferences.HTTPKEEPALIVE, false);
        }catch (Exception ex){
            ret = false;
        }
        return ret;
    }

    public static void setTransport(INetwork.TRANSPORT transport){
        PreferencesService.setPref(INetwork.TRANSPORT_TYPE, transport.name());
        PreferencesService.save();
    }

    public static INetwork.TRANSPORT getTransport(){
        // Unlike isUseSockets, this does not catch a stored name that is no TRANSPORT constant, so
        // valueOf throws IllegalArgumentException.
        return INetwork.TRANSPORT.valueOf(PreferencesService.getPref(INetwork.TRANSPORT_TYPE, INetwork.TRANSPORT_DEFAULT.name()));
    }

    private static boolean isUseSockets() {
        // Starts true, so a stored name that makes valueOf throw leaves sockets selected.
        boolean ret = true;
        try {
            ret = (INetwork.TRANSPORT.valueOf(PreferencesService.getPref(INetwork.TRANSPORT_TYPE, INetwork.TRANSPORT_DEFAULT.name())) == INetwork.TRANSPORT.SOCKET) ? true : false;
        } catch (Exception ex) {
        }
        return ret;
    }

    public static void close() {
        HttpTransport httpTransport = new HttpTransport();
        httpTransport.close();
    }

    public static void close(String txnID) {
        HttpTransport httpTransport = new HttpTransport();
        httpTransport.closeTransaction(txnID);
    }


    public static String getRequestHeaders(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();
        // Despite the name, this walks the connection's header fields and renders each as key:[v1,
        // v2] followed by ", ", so the result ends with a separator; the status line appears under
        // a null key.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            try {
                sb.append(header.getKey()).append(":").append(header.getValue()).append(", ");
            } catch (Exception ex) {
            }
        }
        return sb.toString();
    }

    public static String getDeviceIdFromUserId(String accountID, String userID) {
        // Lowercasing before hashing makes the id case-insensitive, so ACC1 with Bob and acc1 with
        // bob give the same name-based UUID. The parts are joined without a separator, so acc with
        // 1user also gives the same id as acc1 with user.
        return UUID.nameUUIDFromBytes((accountID + userID).toLowerCase().getBytes()).toString();
    }

    /**
     * Send request to backend servers
     * @param from userid
     */
    public static String serverAction(String from, String deviceIdFrom, String action, String message) throws Exception{
        StringBuilder sb = new StringBuilder();

        // The message is appended unescaped after the DEVICEIDFROM tag, so it must already be a
        // well-formed XML fragment.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<request>");
        sb.append(XMLUtil.xmlTag(IUser.FROM,from));
        sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM,deviceIdFrom));
        sb.append(message);
        sb.append("</request>");

        Map<String, String> headers = new HashMap<>();
        // The action is sent twice, as header a and as the a query parameter.
        headers.put("a",action);

        // The base URL comes from the FILETRANSFERURL property, with a built-in fallback. The last
        // argument is a name-based UUID of IEnc.SK2, so it is the same on every call.
        return post(EldanexProperties.getProperty("FILETRANSFERURL", "https://www.filetransfer.example").concat("/b4/x/a?a=").concat(String.valueOf(action)), headers, sb.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
    }


    public static String serverAction(String url, String action,Map<String,String> paramsMap) throws Exception{
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<request>");
        // The url is used exactly as given, so unlike the other overload no action query parameter
        // is added.
        sb.append(XMLUtil.mapToXML(paramsMap));
        sb.append("</request>");

        Map<String, String> headers = new HashMap<>();
        headers.put("a",action);

        return post(url, headers, sb.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
    }

    /**
     * EldanexProperties is written and saved first. The java.util.prefs copy under node "Eldanex" is
     * best effort, and its failure is ignored.
     */
    public static void setDeviceId(String deviceId) {
        EldanexProperties.setProperty(IUser.DEVICEID, deviceId);
        EldanexProperties.save();
        try {
            Preferences.userRoot().node("Eldanex").put(IUser.DEVICEID, deviceId);
        }catch (Exception ex){}
    }
}
