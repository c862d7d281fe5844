/*
 * Application-facing service built on LoginManager. Most methods only delegate to it for the login
 * variants, logout, profile and download settings. loginFetchLogout hands this instance to a
 * SessionTimer. syncChatMessages runs a short session on a separate EldanexServiceLite: it logs in
 * if asked, pushes pending chat messages to online contacts, drains incoming messages within a
 * time budget, then logs out if asked. A static flag allows only one sync at a time. Static
 * account creation and password reset forward to LoginManager.
 */
package com.eldanex.core.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.core.impl.EldanexServiceLite;
import com.eldanex.core.impl.LoginManager;
import com.eldanex.core.impl.SessionTimer;
import com.eldanex.core.persistence.IPersistenceService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface for Application Programmer to the Eldanex.
 *
 *
 */
public class EldanexService extends LoginManager {

    /**
     * Both services are kept by LoginManager and later reused by syncChatMessages for its lite
     * service.
     */
    public EldanexService(IPersistenceService persistenceService, IPlatformService platformService) throws Exception {
        super(persistenceService, platformService);
    }

    @Override
    public void login(String uid, String pwd, boolean autologin) throws Exception {
        super.login(uid, pwd, autologin);
    }

    @Override
    public void login(Map<String, String> useraccount) throws Exception {
        super.login(useraccount);
    }

    @Override
    public void login(String[] account) throws Exception {
        super.login(account);
    }

    @Override
    public void login() throws Exception {
        super.login();
    }

    @Override
    public void loginStandard() throws Exception {
        super.loginStandard();
    }

    @Override
    public void loginPCClient() throws Exception {
        super.loginPCClient();
    }

    @Override
    public void login(String url, Map<String, String> props) throws Exception {
        super.login(url, props);
    }

    @Override
    @Deprecated
    public void loginAsProxy(String userid, String deviceid) throws Exception {
        super.loginAsProxy(userid, deviceid);
    }

    @Override
    public void logout() {
        super.logout();
    }

    @Override
    public void setDownloadLocation(String path) throws Exception {
        super.setDownloadLocation(path);
    }

    @Override
    public void setProfileDesktop() {
        super.setProfileDesktop();
    }

    @Override
    public void setProfilePhone() {
        super.setProfilePhone();
    }

    @Override
    public IService getService() {
        return super.getService();
    }

    /**
     * Starts a Eldanex session that logs in, fetches and then logs out.
     * 
     * @param maxTimeToFunctInSec
     * @param isBlocking
     * @throws java.lang.Exception 
     */
    public void loginFetchLogout(int maxTimeToFunctInSec, boolean isBlocking) throws Exception {
        // The SessionTimer is created and not kept; whether this call blocks depends on isBlocking
        // as SessionTimer handles it.
        new SessionTimer(this, maxTimeToFunctInSec, isBlocking);
    }

    @Override
    public boolean isLoggedIn() {
        return super.isLoggedIn();
    }
    /**
     * Static, so the guard covers every EldanexService instance in the class loader, not just this
     * one.
     */
    private static final AtomicBoolean isProcessing = new AtomicBoolean(false);

    public void syncChatMessages(long allowedTime, boolean login, boolean logout, boolean logoutInBackground) throws Exception {
        // compareAndSet fails when a sync is already running, so a concurrent caller returns at
        // once without waiting or syncing.
        if (!isProcessing.compareAndSet(false, true)) {
            return;
        }

        // Timing starts before the lite service is built, so construction and login both count
        // against allowedTime.
        long start = System.currentTimeMillis();

        EldanexServiceLite biner = null;
        try {
            // This is a separate lite service that uses the credentials in EldanexProperties and
            // shares this instance's persistence and platform services.
            biner = new EldanexServiceLite(
                    EldanexProperties.getProperty(IUser.USERID),
                    EldanexProperties.getProperty(IUser.PASSWORD),
                    persistenceService,
                    platformService);

            IPreferencesService prefs = biner.getPreferencesService();
            prefs.setPref(IPreferences.LONGPOLL, Boolean.TRUE.toString());
            // Logging is set to the system directory with the "eldanex" name at the default level
            // on every sync.
            LogService.setLogger(DownloadService.getSystemDirectory(), "eldanex", IEldanex.defaultLevel);

            long start1 = System.currentTimeMillis();

            if (login) {
                biner.getUserService().loginBasic();
            }

            long start2 = System.currentTimeMillis();

            IContactsService cservice = biner.getContactsService();
            List<Map<String, String>> cs = cservice.getMyContacts();
            // Each contact is handled in its own try, so an error for one contact is swallowed and
            // the loop continues with the rest.
            for (Map<String, String> myacc : cs) {
                try {
                    boolean isOnline = biner.getContactsService().isOnline(myacc.get(IUser.USERID), myacc.get(IUser.DEVICEID));
                    if (isOnline) {
                        biner.getChatService().pushPendingMessages(myacc.get(IUser.USERID), myacc.get(IUser.DEVICEID));
                    }
                } catch (Exception ex) {
                }
            }

            long end = System.currentTimeMillis();

            IMessageService mservice = biner.getMessageService();

            // the remaining time budget counts from the start of this call
            mservice.checkMessagsUntilNoMessages(allowedTime - (end - start));

            long end1 = System.currentTimeMillis();

            if (logout) {
                if (logoutInBackground) {
                    // biner is not effectively final, so the anonymous thread cannot capture it.
                    // The init method passes it in instead and returns the thread so start() can
                    // be chained.
                    new Thread() {

                        private EldanexServiceLite lite;

                        private Thread init(EldanexServiceLite lite) {
                            this.lite = lite;
                            return this;
                        }

                        @Override
                        public final void run() {
                            try {
                                lite.logout();
                            } catch (Exception ex) {
                            }
                        }
                    }.init(biner).start();
                } else {
                    try {
                        biner.logout();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the lite session is logged out only if the caller asked for logout and
            // the lite service was created.
            if (logout && biner != null) {
                try {
                    biner.logout();
                } catch (Exception ex2) {
                    // ignore
                }
            }
        } finally {
            long end1 = System.currentTimeMillis();
            // Reset in finally, so a later call can run even after an exception.
            isProcessing.set(false);
        }
    }

    public static boolean createAccount(
            String firstname,
            String lastname,
            String email,
            String password,
            String reminderquestion,
            String reminderanswer) throws Exception {
        // Static pass-through; no session is needed to call it.
        return LoginManager.createAccount(firstname, lastname, email, password, reminderquestion, reminderanswer);
    }

    public static boolean resetPassword(
            String usernameoremail,
            String newpassword,
            String reminderquestion,
            String reminderanswer,
            boolean emailnewpassword
            ) throws Exception {
        return LoginManager.resetPassword(usernameoremail, newpassword, reminderquestion, reminderanswer, emailnewpassword);
    }
}
