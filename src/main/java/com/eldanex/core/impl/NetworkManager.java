/*
 * Holds this device's network identity and HTTP server state: addresses come from a snapshot, the
 * peer type is kept in memory, and the port, device ID and buffer sizes are read from properties
 * or preferences. startHTTP blocks concurrent starts with an atomic flag. It then probes whether
 * something already answers on the port, first at the external and then at the internal address,
 * starts LocalHttpServer and runs detectHTTP. detectHTTP rates the peer as externally reachable,
 * locally reachable or basic, using a remote port check and then a local probe. Only the local and
 * basic outcomes go on to the firewall step.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.token.PeerToken;
import com.eldanex.base.util.NetworkInfo;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.EndPoint;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Network state for this device. Addresses come from a snapshot taken when the manager is built.
 * The HTTP port and device ID are read from eldanex.properties on each call, so a later save takes
 * effect.
 */
public final class NetworkManager implements INetworkService {
    /**
     * Used to start the local server, to build the Q token from the user's own ID, and nowhere
     * else in this class.
     */
    IService service;
    private NetworkInfo networkInfo;
    /**
     * Starts as basic and changes only through setSelfPeerType, which detectHTTP calls after each
     * successful start; the value is not persisted.
     */
    private byte peerType = INetwork.PEER_BASIC;

    public NetworkManager(IService service) {
        this.service = service;
        // Takes the address snapshot at once, so the address getters have data from construction
        // on.
        extractNetworkInfo();
    }

    @Override
    public final void extractNetworkInfo() {
        networkInfo = NetworkService.getSelfNetworkInfo();
    }

    /**
     * Shared by startHTTP and launchHttp. It is true while a start is in progress and is cleared
     * in their finally blocks, so a failed start can be tried again.
     */
    private AtomicBoolean httpStarting = new AtomicBoolean(false);

    @Override
    public final void startHTTP() {
        // Defaults to true when the property is missing, so the server starts unless STARTSERVER
        // is set to false.
        if (!EldanexProperties.getBooleanProperty(IPreferences.STARTSERVER, true)) {
            LogService.log("internal http server has been disabled in eldanex.properties", Level.SEVERE);
            return;
        }

        // skip if a start is already in progress
        if (!httpStarting.compareAndSet(false, true)) {
            // A concurrent caller returns at once without waiting, so it cannot tell whether the
            // other start succeeds.
            return;
        }

        final NetworkManager self = this;

        try {
            // An answer from the device at either the external or the internal address is taken to
            // mean an instance is already running on this port.
            boolean portOpen = NetworkService.isHttpOpen(self.getSelfExternalIP(),
                    self.getSelfHttpPort(), 5000, self.getSelfDeviceID());
            if (!portOpen) {
                portOpen = portOpen || NetworkService.isHttpOpen(self.getSelfInternalIP(),
                        self.getSelfHttpPort(), 5000, self.getSelfDeviceID());
            }

            if (portOpen) {
                LogService.log("eldanex already running on port " + self.getSelfHttpPort()
                        + ", localip:" + self.getSelfInternalIP() + ", externalip:"
                        + self.getSelfExternalIP(), Level.WARNING);
                // Throwing here routes the conflict through the catch below, so it is logged again
                // as SEVERE and reaches the caller as a RuntimeException.
                throw new Exception("Eldanex already running on port " + self.getSelfHttpPort());
            }

            LocalHttpServer.start(service, self.getSelfHttpPort());
            LogService.log("http server started on port " + self.getSelfHttpPort()
                    + ", localip:" + self.getSelfInternalIP() + ", externalip:"
                    + self.getSelfExternalIP(), Level.WARNING);
            // Runs only after a successful start, so the peer type reflects the new server.
            self.detectHTTP();

        } catch (Throwable e) {

            LogService.log(e.getMessage() + ", failed to start http on port "
                    + self.getSelfHttpPort() + ", localip:" + self.getSelfInternalIP()
                    + ", expernalip:" + self.getSelfExternalIP()
                    + "\ntrace:" + LogService.getStackTrace(e, 25), Level.SEVERE);

            // Only the message is kept and the original throwable is not attached as a cause, so
            // the stack trace exists only in the log entry above.
            throw new RuntimeException("Failed to start server because " + e.getMessage());

        } finally {

            // Cleared on success and on failure alike; detectHTTP has already returned by this
            // point.
            self.httpStarting.set(false);
        }
    }

    /**
     * Follows the same probe, start and detect sequence as startHTTP, but skips the STARTSERVER
     * check and the compareAndSet guard; it still clears httpStarting when it finishes.
     */
    private void launchHttp() {
        try {
            boolean portOpen = NetworkService.isHttpOpen(getSelfExternalIP(),
                    getSelfHttpPort(), 5000, getSelfDeviceID());
            if (!portOpen) {
                portOpen = portOpen || NetworkService.isHttpOpen(getSelfInternalIP(),
                        getSelfHttpPort(), 5000, getSelfDeviceID());
            }

            if (portOpen) {
                LogService.log("eldanex already running on port " + getSelfHttpPort()
                        + ", localip:" + getSelfInternalIP() + ", externalip:"
                        + getSelfExternalIP(), Level.WARNING);
                throw new Exception("Eldanex already running on port " + getSelfHttpPort());
            }

            LocalHttpServer.start(service, getSelfHttpPort());
            LogService.log("http server started on port " + getSelfHttpPort()
                    + ", localip:" + getSelfInternalIP() + ", externalip:"
                    + getSelfExternalIP(), Level.WARNING);
            detectHTTP();
        } catch (Throwable e) {

            LogService.log(e.getMessage() + ", failed to start http on port "
                    + getSelfHttpPort() + ", localip:" + getSelfInternalIP()
                    + ", expernalip:" + getSelfExternalIP()
                    + "\ntrace:" + LogService.getStackTrace(e, 25), Level.SEVERE);

            throw new RuntimeException("Failed to start server because " + e.getMessage());

        } finally {
            httpStarting.set(false);
        }
    }

    @Override
    public final void stopHTTP() {
        try {
            LocalHttpServer.shutdown();
        } catch (Exception e) {
        }
        try {
            NetworkService.close();
        } catch (Exception e) {
        }
    }

    @Override
    public final void detectHTTP() {
        // externally reachable through port forwarding
        if (checkExternalPort(getSelfHttpPort())) {
            setSelfPeerType(INetwork.PEER_HTTP_EXT);
            return;
        } else if (NetworkService.isHttpOpen(getSelfInternalIP(), getSelfHttpPort(),
                5000, getSelfDeviceID())) {
            // local opened and reachable
            setSelfPeerType(INetwork.PEER_HTTP_LOCAL);
        } else {
            setSelfPeerType(INetwork.PEER_BASIC);
        }

        // Reached only for local or basic peers, because an externally reachable peer returns
        // before this call.
        autoConfigureFirewall();
    }

    final boolean checkExternalPort(int port) {
        // asks a remote service whether the external ip answers on the given port
        return queryPortReachable(getSelfExternalIP(), port);
    }

    /**
     * Sends ip, port and device ID as parameters to the PORTCHECKURL base, or the built-in
     * default, with /b4/epr appended and a timeout of 5 * 1000. Only a response that parses as
     * "true", in any letter case, counts as reachable; any other body or any exception gives
     * false.
     */
    private boolean queryPortReachable(String externalIp, int port) {
        try {
            final Map<String, String> headers = new HashMap<String, String>();

            final Map<String, String> params = new HashMap<String, String>();
            params.put("ip", externalIp);
            params.put("port", Integer.toString(port));
            params.put(IUser.DEVICEID, getSelfDeviceID());

            final String response = NetworkService.get(EldanexProperties.getProperty("PORTCHECKURL", "https://www.portcheck.example") + "/b4/epr", headers,
                    params, 5 * 1000, INetwork.TRANSPORT.HUC);
            return Boolean.parseBoolean(response);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static counterpart of setSelfHttpPort for callers without an instance. The value is saved at
     * once, and getSelfHttpPort returns it on its next call, so the next startHTTP uses it.
     */
    public static void storeHttpPort(int port) {
        EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
        EldanexProperties.save();
    }

    /**
     * Does nothing when STARTSERVER is false. Otherwise, when AUTOCONFIGFW parses as true (the
     * default), it starts a minimum-priority thread whose run only renames itself to B.AUTOFW if
     * its name is null or equals "Thread-" ignoring case.
     */
    private void autoConfigureFirewall() {
        if (!EldanexProperties.getBooleanProperty(IPreferences.STARTSERVER, true)) {
            return;
        }
        final String property = EldanexProperties.getProperty(IPreferences.AUTOCONFIGFW, IStrings.STR_TRUE);
        if (Boolean.parseBoolean(property)) {
            Thread thread = new Thread() {

                @Override
                public final void run() {
                    if (Thread.currentThread().getName() == null || Thread.currentThread().getName()
                            .equalsIgnoreCase("Thread-"))
                        Thread.currentThread().setName("B.AUTOFW");
                }
            };
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    @Override
    public final String getSelfDeviceID() {
        // A device ID stored in eldanex.properties takes precedence over the detected one.
        return EldanexProperties.getProperty(IUser.DEVICEID, networkInfo.deviceID);
    }

    @Override
    public final String getSelfExternalIP() {
        return networkInfo.externalIP;
    }

    @Override
    public final String getClientOS() {
        return networkInfo.clientOS;
    }

    /**
     * Writes and saves the same HTTPPORT property as storeHttpPort.
     */
    @Override
    public final void setSelfHttpPort(int value) {
        EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(value));
        EldanexProperties.save();
    }

    @Override
    public final byte getSelfPeerType() {
        return peerType;
    }

    /**
     * Combines the user service's own ID with the current device ID, so changing the DEVICEID
     * property changes the encoded token.
     */
    @Override
    public final String getSelfQ() {
        return PeerToken.encode(service.getUserService().getSelfID(), getSelfDeviceID());
    }

    @Override
    public final void setSelfPeerType(byte type) {
        peerType = type;
    }

    /**
     * Uses 1212 when HTTPPORT is unset. Each call reads the property again, so a single startHTTP
     * run may read it several times.
     */
    @Override
    public final int getSelfHttpPort() {
        return EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212);
    }

    @Override
    public final String getSelfInternalIP() {
        return networkInfo.internalIP;
    }

    /**
     * Defaults to 256 * 1024 = 262144 when BUFFER is unset.
     */
    @Override
    public final int getBuffer() {
        return PreferencesService.getIntegerPref(IPreferences.BUFFER, 256 * 1024);
    }

    /**
     * Unlike setBufferServer and setBufferCount, this setter swallows any failure to store or
     * save.
     */
    @Override
    public final void setBuffer(int size) {
        try {
            PreferencesService.setPref(IPreferences.BUFFER, Integer.toString(size));
            PreferencesService.save();

        } catch (Exception e) {
        }
    }

    @Override
    public final int getBufferServer() {
        return PreferencesService.getIntegerPref(IPreferences.BUFFER_SERVER, 256 * 1024);
    }

    @Override
    public final void setBufferServer(int size) {
        PreferencesService.setPref(IPreferences.BUFFER_SERVER, Integer.toString(size));
        PreferencesService.save();
    }

    @Override
    public final void setBufferCount(int size) {
        PreferencesService.setPref(IPreferences.BUFFER_COUNT, Integer.toString(size));
        PreferencesService.save();
    }
    
    /**
     * Returns -1 when BUFFER_COUNT is unset.
     */
    @Override
    public final int getBufferCount() {
        return PreferencesService.getIntegerPref(IPreferences.BUFFER_COUNT, -1);
    }

    @Override
    public final Xfer testReceiveBandwidth(final String userid, final String deviceid) throws Exception {

        // no explicit sending
        // tested by receiving a file
        TransferBridge transfer = new TransferBridge();
        // Asks for a download of size 1 * 1024 * 1024 * 1024 = 1073741824 from the given user's
        // device. The result is whatever xfer the transfer recorded, and exceptions from download
        // propagate to the caller.
        transfer.download(service, 1 * 1024 * 1024 * 1024, userid, deviceid);

        return transfer.xfer;
    }

    /**
     * Uses the service passed in rather than this manager's field, and builds a new EndPoint on
     * each call.
     */
    @Override
    public final EndPoint getEndPoint(final IService service, final String userid, final String deviceid) {
        return new EndPoint(service, userid, deviceid);
    }
}
