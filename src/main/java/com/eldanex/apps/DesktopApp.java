/*
 * Central static hub of the desktop client: it holds a lazily created singleton with the backend
 * service objects, the primary stage and main panes, and offers view loading, dialogs and
 * navigation to the rest of the app. Startup goes through start, which builds the database, SQL
 * and EldanexService chain; a login method must then succeed before getService and the
 * preference-reading views work, and each login path sets service and loggedIn, tries the system
 * tray and starts transfers. FXML views are loaded with the global resource bundle and their
 * controller is stored as the root's user data, so that closeView can later hand it VIEW_CLOSED or
 * onDestroy. Dialog and cursor helpers queue their work with Platform.runLater where they switch
 * threads, and closeApp tears the services down in a fixed order and exits.
 */
package com.eldanex.apps;

import com.eldanex.apps.app.help.DiagnosticsProtocol;
import com.eldanex.apps.app.help.DiagnosticsService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IPrivateCloud;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.service.TransfersService;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.protocols.ShareProtocol;
import com.eldanex.drive.common.service.IShareService;
import com.eldanex.drive.common.service.ShareService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import resources.RB;

/**
 * Most state sits in static fields, so the static helpers need no instance; the instance fields
 * (service, database, helper services, login state) are reached through getInstance.
 */
public class DesktopApp {
    /**
     * Each FXML path is a classpath resource resolved against DesktopApp.class; the fields are
     * public and not final, so any class can change a path before the next load.
     */
    public static String loginFxml = "/com/eldanex/apps/account/login/login.fxml";

    public static String languageSelectFxml = "/com/eldanex/apps/language/languageselect.fxml";

    public static String passwordResetFxml = "/com/eldanex/apps/account/passwordreset/passwordreset.fxml";

    public static String signupFxml = "/com/eldanex/apps/account/signup/signup.fxml";
    public static String signup1Fxml = "/com/eldanex/apps/account/signup/signup1.fxml";
    public static String signup2Fxml = "/com/eldanex/apps/account/signup/signup2.fxml";
    private static String signup3Fxml;
    public static String signup4Fxml = "/com/eldanex/apps/account/signup/signup4.fxml";

    public static String feedbackFxml = "/com/eldanex/apps/account/feedback/feedback.fxml";

    public static String mainFxml = "/com/eldanex/apps/main/main.fxml";

    public static String chatsFxml = "/com/eldanex/apps/app/chat/chats.fxml";

    public static String chatFxml = "/com/eldanex/apps/app/chat/chat.fxml";

    public static String chatsSummaryListFxml = "/com/eldanex/apps/app/chat/chatssummary.fxml";
    public static String chatSummaryItemFxml = "/com/eldanex/apps/app/chat/chatsummaryitem.fxml";

    private static String recentChatsViewFxmlSlot;
    public static String recentChatsViewFxml = "/com/eldanex/apps/app/chat/recentchatsview.fxml";
    public static String recentChatItemViewFxml = "/com/eldanex/apps/app/chat/recentchatitemview.fxml";

    public static String chatDetailsItemFxml = "/com/eldanex/apps/app/chat/chatdetailsitem.fxml";

    public static String chatNewFxml = "/com/eldanex/apps/app/chat/chatnew.fxml";

    public static String chatMessageItemFxml = "/com/eldanex/apps/app/chat/chatmessageitem.fxml";

    public static String chatEditMembersFxml = "/com/eldanex/apps/app/chat/chateditmembers.fxml";

    public static String messageStatusItemFxml = "/com/eldanex/apps/app/chat/messagestatusitem.fxml";

    /**
     * Private because callers go through inboxView and outboxView, which pick between these
     * classic paths and the panel paths below.
     */
    private static String inboxFxml = "/com/eldanex/apps/main/inbox.fxml";
    private static String outboxFxml = "/com/eldanex/apps/main/outbox.fxml";

    public static String newActionItemFxml = "/com/eldanex/apps/main/newactionitem.fxml";

    public static String inboxPanelItemFxml = "/com/eldanex/apps/main/inboxpanelitem.fxml";

    private static String inboxPanelFxml = "/com/eldanex/apps/main/inboxpanel.fxml";
    private static String outboxPanelFxml = "/com/eldanex/apps/main/outboxpanel.fxml";

    public static String messageNewFxml = "/com/eldanex/apps/app/filetransfer/messagenew.fxml";

    public static String linkNewFxml = "/com/eldanex/apps/app/filetransfer/linknew.fxml";

    private static String messageReceivedViewFxml = "/com/eldanex/apps/app/filetransfer/messagereceivedview.fxml";
    public static String messageSentViewFxml = "/com/eldanex/apps/app/filetransfer/messagesentview.fxml";

    public static String contactFxml = "/com/eldanex/apps/app/contacts/contact.fxml";

    public static String contactDetailsFxml = "/com/eldanex/apps/app/contacts/contactdetails.fxml";
    public static String contactSummaryFxml = "/com/eldanex/apps/app/contacts/contactsummary.fxml";

    public static String contactsViewFxml = "/com/eldanex/apps/app/contacts/contactsview.fxml";
    private static String contactsSlotFxml;

    public static String contactRequestFxml = "/com/eldanex/apps/app/contacts/contactrequest.fxml";
    public static String contactRequestSummaryFxml = "/com/eldanex/apps/app/contacts/contactrequestsummary.fxml";

    public static String contactsAddFxml = "/com/eldanex/apps/app/contacts/contactsadd.fxml";

    public static String webDropNewFxml = "/com/eldanex/apps/app/webdrop/webdropnew.fxml";
    public static String webDropViewFxml = "/com/eldanex/apps/app/webdrop/webdropview.fxml";
    public static String webDropEditFxml = "/com/eldanex/apps/app/webdrop/webdropedit.fxml";
    private static String webDropSlotFxml;

    public static String syncNewFxml = "/com/eldanex/apps/app/sync/syncnew.fxml";
    public static String syncEditFxml = "/com/eldanex/apps/app/sync/syncedit.fxml";
    public static String syncViewFxml = "/com/eldanex/apps/app/sync/syncview.fxml";

    public static String shareNewFxml = "/com/eldanex/apps/app/share/sharenew.fxml";
    public static String shareViewFxml = "/com/eldanex/apps/app/share/shareview.fxml";
    public static String shareEditFxml = "/com/eldanex/apps/app/share/shareedit.fxml";

    public static String reportsViewFxml = "/com/eldanex/apps/app/reports/reportsview.fxml";
    private static String reportsSlotFxml;

    public static String tourFxml = "/com/eldanex/apps/app/tour/tour.fxml";

    public static String helpFxml = "/com/eldanex/apps/app/help/help.fxml";
    private static String helpSlotFxml;

    /**
     * Loaded by showPopup and showPopupAt, which pass the message text as the view's parameter.
     */
    private static String popupFxml = "/com/eldanex/apps/util/popup/popup.fxml";

    public static String actionConfirmationFxml = "/com/eldanex/apps/util/actionconfirmation/actionconfirmation.fxml";

    public static String thumbnailsFxml = "/com/eldanex/apps/util/thumbnails/thumbnails.fxml";
    public static String smallThumbnailsFxml = "/com/eldanex/apps/util/thumbnails/smallthumbnails.fxml";

    public static String fileSummaryFxml = "/com/eldanex/apps/util/file/filesummary.fxml";

    public static String transfersFxml = "/com/eldanex/apps/app/transfers/transfers.fxml";

    public static String settingsAccountFxml = "/com/eldanex/apps/settings/account.fxml";
    public static String settingsDownloadFxml = "/com/eldanex/apps/settings/download.fxml";
    public static String settingsLicenseFxml = "/com/eldanex/apps/settings/license.fxml";
    public static String settingsNetworkFxml = "/com/eldanex/apps/settings/network.fxml";
    public static String settingsNotificationsFxml = "/com/eldanex/apps/settings/notifications.fxml";
    public static String settingsReportFxml = "/com/eldanex/apps/settings/report.fxml";
    public static String settingsSyncFxml = "/com/eldanex/apps/settings/sync.fxml";
    public static String settingsWebDropFxml = "/com/eldanex/apps/settings/webdrop.fxml";
    public static String settingsWebPickupFxml = "/com/eldanex/apps/settings/webpickup.fxml";
    private static String settingsSlotFxml;

    /**
     * Null until a login call succeeds and set back to null by a successful logout; most getters
     * and views read it through getService.
     */
    private IService service;
    private IDatabaseService database;
    /**
     * Created in initServices as the local diagnostics implementation and handed out by
     * getHelpService.
     */
    private DiagnosticsService helpService;
    private EldanexService eldanexService;

    /**
     * Singleton set by the constructor, created on demand by getInstance and set back to null by
     * closeAppInstance just before the process exits.
     */
    private static DesktopApp instance;

    /**
     * Becomes true only after a login call on EldanexService returns without throwing, and false
     * again after a successful logout.
     */
    private boolean loggedIn = false;

    private static ViewHandler mainWindow;
    /**
     * Owner of every alert and dialog and the source of the window bounds; null until start runs
     * and again once closeAppInstance clears it.
     */
    private static Stage primaryStage;
    private Application application;

    private static IPlatformService platformService;

    /**
     * Stays null when TrayNotifier creation fails; closeAppInstance then swallows the
     * NullPointerException from unsubscribe.
     */
    private TrayNotifier trayController;
    /**
     * Receives "LOGIN" with Outcome.SUCCESS at the end of the password, PC-client and proxy
     * logins; when null, nobody is told.
     */
    private ICallback loginCallback;

    /**
     * Must be set through setMainPane before showMainCenter, which replaces this pane's center
     * node.
     */
    private static BorderPane mainPane;

    /**
     * Registers itself as the singleton, so a later getInstance returns this object rather than
     * making a new one.
     */
    protected DesktopApp() {
        instance = this;
    }

    /**
     * Creates the singleton on first use; any later call returns the stored object until
     * closeAppInstance clears it.
     */
    public static DesktopApp getInstance() {
        if (instance == null) {
            instance = new DesktopApp();
        }
        return instance;
    }

    /**
     * Must run before any login method, because they all call methods on the EldanexService that
     * initServices creates.
     */
    public static void start(IPlatformService platformService, Application application, Stage primaryStage,
                             ICallback loginCallback) throws Exception {
        DesktopApp.getInstance().initServices(platformService, application, primaryStage, loginCallback);
    }

    /**
     * Stores the stage and callbacks first, then probes for a running copy before any database is
     * opened, so a second copy stops without touching the store.
     */
    private void initServices(IPlatformService platformService, Application application, Stage primaryStage,
                              ICallback loginCallback) throws Exception {
        this.application = application;
        DesktopApp.primaryStage = primaryStage;
        this.loginCallback = loginCallback;

        // refuse to start when another instance already answers on the local HTTP port
        boolean httpListener = false;
        try {
            // Default used when the property is missing or not a number: Integer.parseInt throws
            // on both, and the empty catch keeps 1212.
            int port = 1212;
            try {
                port = Integer.parseInt(EldanexProperties.getProperty(INetwork.HTTPPORT));
            } catch (Exception e) {
            }

            // The probe goes to the loopback address with the expected reply text; any exception
            // from it is swallowed below and counts as no listener.
            httpListener = NetworkService.isHttpOpen("127.0.0.1", port, 5000, "Fileshare is On");

        } catch (Exception e) {
        }
        // The localized message becomes the exception thrown out of start, so the caller decides
        // how to report it.
        if (httpListener) {
            throw new Exception(RB.getString("eldanex.error.running"));
        }

        // Order matters: the H2 database is handed to SQLService, which is handed with the
        // platform service to EldanexService; getShareService later reuses this database too.
        database = new H2Provider();

        helpService = new com.eldanex.apps.app.help.DiagnosticsLocalService();

        SQLService sqlService = new SQLService(database);

        this.eldanexService = new EldanexService(sqlService, platformService);
    }

    public static synchronized void loginPcClient() throws Exception {
        DesktopApp dt = DesktopApp.getInstance();
        try {
            // Failing to set the desktop profile is only logged; the login still goes ahead.
            dt.eldanexService.setProfileDesktop();
        } catch (Exception e) {
            LogService.log("loginPCClient.failed to set profile desktop. err:" + e.getMessage(), Level.WARNING);
        }

        // An exception here leaves service and loggedIn unchanged and escapes to the caller, so
        // none of the later steps run.
        dt.eldanexService.loginPCClient();
        dt.service = dt.eldanexService.getService();
        dt.loggedIn = true;

        try {
            // A tray failure is logged and shown to the user but does not stop the login.
            dt.trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        // Transfers start on each successful login; logout and closeAppInstance stop them.
        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();

        try {
            // service must already be set here, because getShareService builds the share service
            // from it on first use.
            ShareProtocol.getInstance(dt.getShareService());
            DiagnosticsProtocol.getInstance().init();
        } catch (Exception e) {
            LogService.log("Failed to set share service." + e.getMessage(), Level.WARNING);
        }

        // Runs the first update check immediately; the subscription below lets later CHECKUPDATE
        // events run it again through CheckUpdateCallback.
        dt.checkUpdateAsync();

        EventService.subscribe(IEvent.EVENT.CHECKUPDATE, dt.updateCallback);

        // Notified last, after transfers, protocols and the update check have been started.
        if (dt.loginCallback != null) {
            dt.loginCallback.handleEvent("LOGIN", ViewHandler.Outcome.SUCCESS);
        }
    }

    /**
     * Same steps in the same order as loginPcClient, but on this object and without taking the
     * class lock that the static login methods share.
     */
    private void loginPcClientInstance() throws Exception {

        try {
            eldanexService.setProfileDesktop();
        } catch (Exception e) {
            LogService.log("loginPCClient.failed to set profile desktop. err:" + e.getMessage(), Level.WARNING);
        }

        eldanexService.loginPCClient();
        service = eldanexService.getService();
        loggedIn = true;

        try {
            trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();

        try {
            ShareProtocol.getInstance(getShareService());
            DiagnosticsProtocol.getInstance().init();
        } catch (Exception e) {
            LogService.log("Failed to set share service." + e.getMessage(), Level.WARNING);
        }

        checkUpdateAsync();

        EventService.subscribe(IEvent.EVENT.CHECKUPDATE, updateCallback);

        if (loginCallback != null) {
            loginCallback.handleEvent("LOGIN", ViewHandler.Outcome.SUCCESS);
        }
    }

    /**
     * The stored auto-login setting, true when absent, is passed along with the credentials; the
     * remaining steps match loginPcClient.
     */
    public static synchronized void login(String email, String password) throws Exception {
        DesktopApp dt = DesktopApp.getInstance();
        try {
            dt.eldanexService.setProfileDesktop();
        } catch (Exception e) {
            LogService.log("failed to set profile desktop. err:" + e.getMessage(), Level.WARNING);
        }
        dt.eldanexService.login(email, password,
                EldanexProperties.getBooleanProperty(IPreferences.AUTOLOGIN, true));
        dt.service = dt.eldanexService.getService();
        dt.loggedIn = true;

        try {
            dt.trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();

        try {
            ShareProtocol.getInstance(dt.getShareService());
            DiagnosticsProtocol.getInstance().init();
        } catch (Exception e) {
            LogService.log("Failed to set share service." + e.getMessage(), Level.WARNING);
        }

        dt.checkUpdateAsync();

        EventService.subscribe(IEvent.EVENT.CHECKUPDATE, dt.updateCallback);

        if (dt.loginCallback != null) {
            dt.loginCallback.handleEvent("LOGIN", ViewHandler.Outcome.SUCCESS);
        }
    }

    /**
     * Same steps as login, run on this object without the class lock.
     */
    private void loginInstance(String email, String password) throws Exception {
        try {
            eldanexService.setProfileDesktop();
        } catch (Exception e) {
            LogService.log("failed to set profile desktop. err:" + e.getMessage(), Level.WARNING);
        }
        eldanexService.login(email, password, EldanexProperties.getBooleanProperty(IPreferences.AUTOLOGIN, true));

        service = eldanexService.getService();
        loggedIn = true;

        try {
            trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();
        try {
            ShareProtocol.getInstance(getShareService());
            DiagnosticsProtocol.getInstance().init();
        } catch (Exception e) {
            LogService.log("Failed to set share service." + e.getMessage(), Level.WARNING);
        }

        checkUpdateAsync();

        EventService.subscribe(IEvent.EVENT.CHECKUPDATE, updateCallback);

        if (loginCallback != null) {
            loginCallback.handleEvent("LOGIN", ViewHandler.Outcome.SUCCESS);
        }
    }

    /**
     * Unlike the password login, no desktop profile is set, no ShareProtocol is started, no update
     * check runs and no CHECKUPDATE subscription is made; otc goes to loginAsProxy unchanged.
     */
    private static synchronized void loginAsProxy(String email, String otc) throws Exception {
        DesktopApp dt = DesktopApp.getInstance();

        dt.eldanexService.loginAsProxy(email, otc);
        dt.service = dt.eldanexService.getService();
        dt.loggedIn = true;

        try {
            dt.trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();

        try {
            DiagnosticsProtocol.getInstance().init();
        } catch (Exception e) {
            LogService.log("Failed to set share service." + e.getMessage(), Level.WARNING);
        }

        if (dt.loginCallback != null) {
            dt.loginCallback.handleEvent("LOGIN", ViewHandler.Outcome.SUCCESS);
        }
    }

    /**
     * Same steps as loginAsProxy, run on this object without the class lock.
     */
    private void loginAsProxyInstance(String email, String otc) throws Exception {
        eldanexService.loginAsProxy(email, otc);

        service = eldanexService.getService();
        loggedIn = true;

        try {
            trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();

        try {
            DiagnosticsProtocol.getInstance().init();
        } catch (Exception e) {
            LogService.log("Failed to set share service." + e.getMessage(), Level.WARNING);
        }

        if (loginCallback != null) {
            loginCallback.handleEvent("LOGIN", ViewHandler.Outcome.SUCCESS);
        }
    }

    /**
     * Stops after starting transfers: no diagnostics protocol, no update check and no
     * loginCallback notification.
     */
    private static void loginWithMap(String server, Map<String, String> params) throws Exception {
        DesktopApp dt = DesktopApp.getInstance();

        dt.eldanexService.login(server, params);
        dt.service = dt.eldanexService.getService();
        dt.loggedIn = true;

        try {
            dt.trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();
    }

    /**
     * Same steps as loginWithMap, run on this object.
     */
    private void loginWithMapInstance(String server, Map<String, String> params) throws Exception {

        eldanexService.login(server, params);
        service = eldanexService.getService();
        loggedIn = true;

        try {
            trayController = new TrayNotifier(primaryStage);
        } catch (Exception e) {
            LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
            showError(RB.getString("login.error.failedsystemtray") + "\n" + e.getMessage());
        }

        TransfersService.getInstance().init(100);
        TransfersService.getInstance().start();

    }

    /**
     * All steps share one try: if the server logout throws, service and loggedIn keep their
     * values, transfers keep running and the exception is dropped.
     */
    private static synchronized void logout() throws Exception {
        DesktopApp dt = DesktopApp.getInstance();
        try {
            dt.eldanexService.logout();

            dt.service = null;
            dt.loggedIn = false;
            TransfersService.getInstance().stop();
            DiagnosticsProtocol.getInstance().close();
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as logout, run on this object without the class lock.
     */
    private void logoutInstance() throws Exception {
        try {
            eldanexService.logout();

            service = null;
            loggedIn = false;
            TransfersService.getInstance().stop();
            DiagnosticsProtocol.getInstance().close();
        } catch (Exception e) {
        }
    }

    /**
     * Needs a logged-in session, because with service null the preference lookup throws
     * NullPointerException. The preference, false when absent, picks the panel layout over the
     * classic inbox.
     */
    public final String inboxView() {
        boolean newInbox = false;
        newInbox = service.getPreferencesService()
                .getBooleanPref("PREFERENCE_NEW_INBOX_VIEW", false);
        if (newInbox) {
            return inboxPanelFxml;
        }
        return inboxFxml;
    }

    /**
     * Reads the same preference as inboxView, so the inbox and outbox switch layouts together.
     */
    public final String outboxView() {
        boolean newInbox = false;
        newInbox = service.getPreferencesService()
                .getBooleanPref("PREFERENCE_NEW_INBOX_VIEW", false);
        if (newInbox) {
            return outboxPanelFxml;
        }
        return outboxFxml;
    }

    /**
     * Each call starts a new thread, so the caller, often the FX thread, is not held up by the
     * update check; any failure inside is swallowed.
     */
    final void checkUpdateAsync() {
        Thread t = new Thread() {
            private DesktopApp desktopApp;

            @Override
            public void run() {
                try {
                    // Updates are applied only when hasPendingUpdates reports some.
                    AppUpdater appUpdater = new AppUpdater(true);
                    if (appUpdater.hasPendingUpdates()) {
                        appUpdater.applyUpdates(false);
                    }
                } catch (Exception e) {
                }
            }
        };
        t.start();
    }

    /**
     * Hands the work to the FX thread when called from elsewhere, because the confirmation dialog
     * and the cursor change must run there.
     */
    public static synchronized void closeApp(boolean showConfirm) {
        if (Platform.isFxApplicationThread()) {
            DesktopApp.getInstance().closeAppInstance(showConfirm);
        } else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    DesktopApp.getInstance().closeAppInstance(showConfirm);
                }
            });
        }
    }

    /**
     * Each teardown step sits in its own try so one failure does not skip the rest; window bounds
     * are saved while primaryStage is still set, and the process exits at the end.
     */
    private void closeAppInstance(boolean showConfirm) {
        try {
            if (showConfirm) {
                // Choosing No, closing the dialog or any dialog error returns here and leaves the
                // app running.
                if (confirm(RB.getString("eldanex.close.messgae")) == false) {
                    return;
                }
            }
            // Closes the share protocol only if it was started, so a session that never started it
            // does not create it here.
            try {
                if (ShareProtocol.isInited()) {
                    ShareProtocol.getInstance(getShareService()).close();
                }
            } catch (Exception e) {
            }

            showWaitCursor();

            try {
                trayController.unsubscribe();
            } catch (Exception e) {
            }

            try {
                saveWindowBounds();
            } catch (Exception e) {
            }

            // The server logout comes after the share, tray and bounds steps and before transfers
            // stop; its failure is printed and shutdown continues.
            try {
                eldanexService.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                TransfersService.getInstance().stop();
            } catch (Exception e) {
            }

            instance = null;
            primaryStage = null;
            try {
                // System.exit does not return normally, so nothing after this line runs when it
                // succeeds.
                System.exit(0);
            } catch (Exception e) {
            }

        } catch (Exception ex) {
            LogService.log("BCS.logout error:" + ex.getMessage(), Level.WARNING);
        }
    }

    /**
     * Adds the shared stylesheet to the given scene and loads the font at size 14; a missing font
     * file gives a NullPointerException that is printed.
     */
    private static void applyStyles(Scene scene) {
        scene.getStylesheets().add("/resources/styles.css");
        try {
            Font.loadFont(DesktopApp.class
                            .getResource("/resources/fonts/open-sans/OpenSans-Regular.ttf").toExternalForm(),
                    14);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the view with an empty-string parameter and places it in the main window's side area;
     * setMainWindow must have run first.
     */
    public static void openFolderDialog(String fxml) {
        FxmlViewHolder view = loadViewWithController(fxml, "");
        mainWindow.setSideNode(view.parent);
    }

    /**
     * Calls getInstance only so that the singleton exists before the view's controller asks for
     * services.
     */
    public static Object loadView(String fxml, Object parameters) {
        DesktopApp.getInstance();
        return loadIntoScene(fxml, parameters);
    }

    /**
     * Returns the new controller, or null when the FXML has none or loading fails; exceptions are
     * printed and other Throwables dropped.
     */
    private static Object loadIntoScene(String fxml, Object parameters) {
        Object cntroller = null;
        try {
            // The global resource bundle lets "%key" references in the FXML resolve to localized
            // text.
            FXMLLoader loader = new FXMLLoader(
                    DesktopApp.class.getResource(fxml), RB.getGlobalResourceBundle());
            Parent root = loader.load();

            // The first view loaded becomes the root of a new scene on the stage; every later view
            // goes to the main window's side area instead.
            Scene scene = primaryStage.getScene();
            if (scene == null) {
                scene = new Scene(root);

                scene.getStylesheets().add("/resources/styles.css");

                // The font file is optional: without it the platform's default font is used.
                java.net.URL font = DesktopApp.class.getResource("/resources/fonts/open-sans/OpenSans-Regular.ttf");
                if (font != null) {
                    Font.loadFont(font.toExternalForm(), 14);
                }

                primaryStage.setScene(scene);
            } else {
                // Gives the current scene root's controller its close event before the new view is
                // shown; the root node itself stays in the scene.
                try {
                    closeView(scene.getRoot());
                } catch (Exception e) {
                }
                try {
                    mainWindow.setSideNode(root);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The controller is stored as the root's user data so that closeView can find it.
            // Lifecycle wins over ICallback. onCreate always gets the parameters, even null,
            // while an ICallback gets SETPARAMS only when the parameters are non-null.
            try {
                cntroller = loader.getController();
                if (cntroller != null) {
                    root.setUserData(cntroller);
                    if (cntroller instanceof Lifecycle) {
                        ((Lifecycle) cntroller).onCreate(parameters);
                    } else if (cntroller instanceof ICallback) {
                        if (parameters != null) {
                            ((ICallback) cntroller).handleEvent(ViewEvents.ViewEventType.SETPARAMS, parameters);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return cntroller;
    }

    /**
     * This never returns null. If loading fails, the holder keeps a null parent and/or
     * controller, so callers that read view.parent must cope with null.
     */
    public static FxmlViewHolder loadViewWithController(String fxml, Object parameters) {
        Parent com = null;
        Object cntroller = null;
        try {
            FXMLLoader loader = new FXMLLoader(
                    DesktopApp.class.getResource(fxml), RB.getGlobalResourceBundle());
            // A root that is not a Parent fails this cast, and the Throwable catch then leaves
            // both holder fields null.
            com = (Parent) loader.load();
            cntroller = loader.getController();
            // If onCreate or handleEvent throws, the parent and controller are already set, so the
            // holder still carries them.
            if (cntroller != null) {
                com.setUserData(cntroller);

                if (cntroller instanceof Lifecycle) {
                    ((Lifecycle) cntroller).onCreate(parameters);
                } else if (cntroller instanceof ICallback) {
                    if (parameters != null) {
                        ((ICallback) cntroller).handleEvent(ViewEvents.ViewEventType.SETPARAMS, parameters);
                    }
                }
            }
        } catch (Throwable e) {
        }
        return new FxmlViewHolder(com, cntroller);
    }

    /**
     * The given controller object is used instead of one created from the FXML, and FXMLLoader
     * calls its initialize. Any failure, including an FXML that also names a controller class,
     * returns null. Nothing is stored as user data, so closeView will not notify this controller.
     */
    public static Node loadNodeWithController(String fxml, Initializable controller) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    DesktopApp.class.getResource(fxml), RB.getGlobalResourceBundle());
            loader.setController(controller);
            return (Node) loader.load();
        } catch (Exception e) {
            return null;
        }
    }

    public static void setMainPane(BorderPane mainPane) {
        DesktopApp.mainPane = mainPane;
    }

    /**
     * Returns the holder from loadViewWithController; when its parent is null the center is
     * cleared and the NullPointerException from the style step is printed. setMainPane must have
     * run first.
     */
    public static FxmlViewHolder showMainCenter(String fxml, Object parameters) {
        FxmlViewHolder com = null;
        DesktopApp.showDefaultCursor();
        try {
            // Closes the outgoing center view first so its controller sees VIEW_CLOSED or
            // onDestroy; an empty center makes closeView get null, which it swallows.
            closeView((Node) mainPane.getCenter());
        } catch (Exception e) {
        }
        try {
            com = loadViewWithController(fxml, parameters);
            mainPane.setCenter(com.parent);
            // Replaces all style classes on the new root with the single "mainCenter" class.
            com.parent.getStyleClass().clear();
            com.parent.getStyleClass().add("mainCenter");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return com;
    }

    /**
     * Chooses the view by the numeric space type in the map and passes the whole map as the view's
     * parameters.
     */
    public static void openSpace(Map<String, String> parameters) {
        // A missing or non-numeric type throws NumberFormatException out of this method.
        byte spaceType = Byte.parseByte(parameters.get(ISpace.TYPE));
        String fxml = null;
        if (spaceType == ISpace.SPACE_TYPE_SENT) {
            fxml = messageSentViewFxml;
        } else if (spaceType == ISpace.SPACE_TYPE_RECEIVED
                || spaceType == ISpace.SPACE_TYPE_COMMENT) {
            // Received and comment spaces share one view.
            fxml = messageReceivedViewFxml;
        } else if (spaceType == ISpace.SPACE_TYPE_SYNC) {
            fxml = syncViewFxml;
        } else if (spaceType == ISpace.SPACE_TYPE_FILEUPLOAD) {
            fxml = webDropViewFxml;
        } else if (spaceType == ISpace.SPACE_TYPE_CONVERSATION) {
            fxml = chatFxml;
        } else if (spaceType == ISpace.SPACE_TYPE_SHARE) {
            fxml = shareViewFxml;
        }
        // For a type not listed above, fxml stays null; getResource(null) then throws inside the
        // loader, so the center is left empty.
        DesktopApp.showMainCenter(fxml, parameters);
    }

    /**
     * Here ICallback is checked before Lifecycle, the opposite order from loading. The user
     * data is then cleared, so a second close of the same root does nothing. A null root is
     * swallowed.
     */
    public static void closeView(Node root) {
        try {
            if (root.getUserData() instanceof ICallback) {
                ((ICallback) root.getUserData()).handleEvent(ViewEvents.ViewEventType.VIEW_CLOSED, root);
            } else if (root.getUserData() instanceof Lifecycle) {
                ((Lifecycle) root.getUserData()).onDestroy(root);
            }
            root.setUserData(null);
        } catch (Exception e) {
        }
    }

    /**
     * Going through getInstance means these accessors never fail for a missing singleton; the
     * values they return are still null or false until a login.
     */
    public static boolean isLoggedIn() {
        return DesktopApp.getInstance().loggedIn;
    }

    public static IService getService() {
        return DesktopApp.getInstance().service;
    }

    public static DiagnosticsService getHelpService() {
        return DesktopApp.getInstance().helpService;
    }

    private IDatabaseService getDatabase() {
        return database;
    }

    /**
     * Built on the first call from the service current at that moment and the database from
     * initServices, then reused on every later call; nothing in this class resets it.
     */
    public final IShareService getShareService() {
        if (shareService == null) {
            shareService = new ShareService(DesktopApp.getInstance().service, database);
        }
        return shareService;
    }

    private IShareService shareService;

    /**
     * getInstance is called only to make sure the singleton exists; the main window itself is kept
     * in a static field.
     */
    public static void setMainWindow(ViewHandler mainWindow) {
        DesktopApp.getInstance();
        DesktopApp.mainWindow = mainWindow;
    }

    public static ViewHandler getMainWindow() {
        DesktopApp.getInstance();
        return mainWindow;
    }

    public static Stage getPrimaryStage() {
        DesktopApp.getInstance();
        return primaryStage;
    }

    /**
     * Restores the window from the taskbar first, then asks for focus, then raises it above other
     * windows.
     */
    private static void bringToFront() {
        DesktopApp.getInstance();
        primaryStage.setIconified(false);
        DesktopApp.getInstance();
        primaryStage.requestFocus();
        DesktopApp.getInstance();
        primaryStage.toFront();
    }

    private static Application getApplication() {
        return DesktopApp.getInstance().application;
    }

    private static EventHandler exitHandler;

    /**
     * Centers within the visual bounds, the screen minus taskbars: on a 1920 by 1040 area at 0,0,
     * a 1280 by 720 stage goes to x 320, y 160.
     */
    public static void centerStage() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();

        primaryStage.setX(primScreenBounds.getMinX() + (primScreenBounds.getWidth() - primaryStage.getWidth()) / 2);
        primaryStage.setY(primScreenBounds.getMinY() + (primScreenBounds.getHeight() - primaryStage.getHeight()) / 2);
    }

    /**
     * Missing or bad location values leave 0, which leads to centering; the size is raised to at
     * least 1280 by 720 and set before positioning, since centerStage reads the stage's width and
     * height.
     */
    public static void restoreWindowBounds() {
        int x = 0;
        int y = 0;

        try {
            x = Integer.parseInt(PreferencesService.getPref("framelocationx", "0"));
            y = Integer.parseInt(PreferencesService.getPref("framelocationy", "0"));
        } catch (Exception e) {
        }
        // Unlike the location, a non-numeric stored size is not caught and throws
        // NumberFormatException to the caller.
        int width = Integer.parseInt(PreferencesService.getPref("framesizewidth", "" + 1280));
        int height = Integer.parseInt(PreferencesService.getPref("framesizeheight", "" + 720));

        // A stored width of 1024 becomes 1280, matching the minimum set on the stage below.
        if (width < 1280) {
            width = 1280;
        }
        if (height < 720) {
            height = 720;
        }

        PreferencesService.save();

        primaryStage.setHeight(height);
        primaryStage.setWidth(width);

        primaryStage.setMinWidth(1280);
        primaryStage.setMinHeight(720);

        // Centering happens only when both coordinates are zero or less; x 0 with y 300 places the
        // window at 0, 300.
        if ((x <= 0) && (y <= 0)) {
            centerStage();
        } else {
            primaryStage.setX(x);
            primaryStage.setY(y);
        }
    }

    /**
     * Uses the same four keys that restoreWindowBounds reads; sizes and positions are truncated to
     * whole pixels, so a width of 1280.6 is stored as 1280.
     */
    private static void saveWindowBounds() {
        PreferencesService.setPref("framesizewidth", Integer.toString((int) primaryStage.getWidth()));
        PreferencesService.setPref("framesizeheight", Integer.toString((int) primaryStage.getHeight()));
        PreferencesService.setPref("framelocationx", Integer.toString((int) primaryStage.getX()));
        PreferencesService.setPref("framelocationy", Integer.toString((int) primaryStage.getY()));
        PreferencesService.save();
    }

    /**
     * Called by the updater before it logs out and swaps the files, so the properties and the
     * window bounds are on disk when the updated program starts.
     */
    public static void prepareForRestart() {
        try {
            // A failure here, for example with primaryStage already cleared, is swallowed so the
            // properties are still saved.
            saveWindowBounds();
        } catch (Exception e) {
        }
        EldanexProperties.save();
    }

    /**
     * Builds the text as the first localized fragment, the action, then the second fragment; it
     * must run on the FX thread, since showAndWait blocks there.
     */
    private static void showLicenseError(String action) {
        Alert alert = new Alert(Alert.AlertType.ERROR,
                RB.getString("eldanex.error.license1") + action + RB.getString("eldanex.error.license2"));
        alert.setTitle(RB.getString("error.alert.title"));
        alert.setHeaderText(RB.getString("error.alert.title"));
        alert.initOwner(primaryStage);
        alert.showAndWait();
    }

    /**
     * Runs through Platform.runLater so any thread may call it; only the Drive and Chat licenses
     * open a product page after the button, other values just show the alert.
     */
    public static void showLicenseSignup(final ILicense.APPS_LICENSE license) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ButtonType buttonTypeOne = new ButtonType(RB.getString("error.license.signup.button"),
                        ButtonBar.ButtonData.OK_DONE);
                Alert alert = new Alert(Alert.AlertType.ERROR, RB.getString("error.license.signup.inviteonly"),
                        buttonTypeOne);
                alert.setTitle(RB.getString("error.alert.title"));
                alert.setHeaderText(RB.getString("error.alert.title"));
                alert.initOwner(primaryStage);

                // The page opens only when the dialog returns a button.
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent()) {
                    alert.close();
                    DesktopApp.showWaitCursor();
                    try {
                        if (license == ILicense.APPS_LICENSE.Drive) {
                            openBrowser(new URI(
                                    "https://www.vendor.example/products/share?utm_source=vendor_app_desktop&utm_medium=share&utm_campaign=signup_new_product"));
                        } else if (license == ILicense.APPS_LICENSE.Chat) {
                            openBrowser(new URI(
                                    "https://www.vendor.example/products/chat?utm_source=vendor_app_desktop&utm_medium=chat&utm_campaign=signup_new_product"));
                        }
                    } catch (Exception e) {
                    } finally {
                        DesktopApp.showDefaultCursor();
                    }

                }
            }
        });
    }

    /**
     * Unlike showError, this and showWarning do not switch threads, so callers must already be on
     * the FX thread.
     */
    public static void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
        alert.initOwner(primaryStage);
        alert.showAndWait();
    }

    public static void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.initOwner(primaryStage);
        alert.showAndWait();
    }

    /**
     * Any thread may call this; off the FX thread the alert is queued with Platform.runLater. A
     * null message throws at contains and the catch below shows nothing.
     */
    public static void showError(final String message) {
        try {
            // The check is case-sensitive: "license limit reached" gets the upgrade button, while
            // "License limit" gets the plain OK button.
            if (message.contains("license")) {
                if (Platform.isFxApplicationThread()) {
                    ButtonType buttonTypeOne = new ButtonType(RB.getString("error.alert.button.upgrade"),
                            ButtonBar.ButtonData.OK_DONE);
                    Alert alert = new Alert(Alert.AlertType.ERROR, message, buttonTypeOne);
                    alert.setTitle(RB.getString("error.alert.title"));
                    alert.setHeaderText(RB.getString("error.alert.title"));
                    alert.initOwner(primaryStage);

                    Optional<ButtonType> result = alert.showAndWait();
                    // Pressing the upgrade button opens the plans page through openPlansExceeded.
                    if (result.isPresent()) {
                        alert.close();
                        openPlansExceeded();
                    }
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            ButtonType buttonTypeOne = new ButtonType(RB.getString("error.alert.button.upgrade"),
                                    ButtonBar.ButtonData.OK_DONE);
                            Alert alert = new Alert(Alert.AlertType.ERROR, message, buttonTypeOne);
                            alert.setTitle(RB.getString("error.alert.title"));
                            alert.setHeaderText(RB.getString("error.alert.title"));
                            alert.initOwner(primaryStage);

                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.isPresent()) {
                                alert.close();
                                DesktopApp.openPlansExceeded();
                            }
                        }
                    });

                }

            } else {
                if (Platform.isFxApplicationThread()) {
                    ButtonType buttonTypeOne = new ButtonType(RB.getString("error.alert.button.ok"));
                    Alert alert = new Alert(Alert.AlertType.ERROR, message, buttonTypeOne);
                    alert.setTitle(RB.getString("error.alert.title"));
                    alert.setHeaderText(RB.getString("error.alert.title"));
                    alert.initOwner(primaryStage);
                    alert.showAndWait();
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            ButtonType buttonTypeOne = new ButtonType(RB.getString("error.alert.button.ok"));
                            Alert alert = new Alert(Alert.AlertType.ERROR, message, buttonTypeOne);
                            alert.setTitle(RB.getString("error.alert.title"));
                            alert.setHeaderText(RB.getString("error.alert.title"));
                            alert.initOwner(primaryStage);
                            alert.showAndWait();
                        }
                    });
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Resets to the default cursor and then sets WAIT on the stage's scene, so the scene ends with
     * the wait cursor; with no scene yet, the change is skipped.
     */
    public static void showWaitCursor() {
        try {
            if (Platform.isFxApplicationThread()) {
                showDefaultCursor();
                try {
                    primaryStage.getScene().setCursor(Cursor.WAIT);
                } catch (Exception e) {
                }
            } else {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultCursor();
                        try {
                            primaryStage.getScene().setCursor(Cursor.WAIT);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Pairs with showWaitCursor; from another thread the reset is queued, so it runs after any
     * wait cursor that was queued earlier.
     */
    public static void showDefaultCursor() {
        try {
            if (Platform.isFxApplicationThread()) {
                try {
                    primaryStage.getScene().setCursor(Cursor.DEFAULT);
                } catch (Exception e) {
                }
            } else {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            primaryStage.getScene().setCursor(Cursor.DEFAULT);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The parameters reach the view's controller through the loader, and the dialog itself ignores
     * them; a failed load leaves an empty dialog.
     */
    public static Optional<ButtonType> showDialogFxml(String title, String subject, String fxml, Object parameters, boolean canClose) {
        FxmlViewHolder view = DesktopApp.loadViewWithController(fxml, parameters);
        return showDialogNode(title, subject, view.parent, parameters, canClose);
    }

    /**
     * Like showDialogFxml, but passes a callback that hears the window's close request.
     */
    private static Optional<ButtonType> showDialogFxmlCallback(String title, String subject, String fxml, Object parameters, boolean canClose, ICallback callback) {
        FxmlViewHolder view = DesktopApp.loadViewWithController(fxml, parameters);
        return showDialog(title, subject, view.parent, canClose, callback);
    }

    private static Optional<ButtonType> showDialogNode(String title, String subject, Node view, Object parameters, boolean allowClose) {
        return showDialog(title, subject, view, allowClose, null);
    }

    /**
     * Blocks on the FX thread until the dialog closes; the dialog is sized 60 pixels smaller than
     * the stage and placed 15 right and 10 down from the stage's corner.
     */
    public static Optional<ButtonType> showDialog(String title, String subject, Node view, boolean allowClose, ICallback callback) {
        Dialog dialog = new Dialog();
        dialog.initOwner(primaryStage);
        dialog.getDialogPane().setContent(view);

        try {
            final Window scene = dialog.getDialogPane().getScene().getWindow();
            // Fires on a close request to the window, such as its title-bar close button; the
            // callback then gets VIEW_CLOSED with a one-space string.
            scene.setOnCloseRequest((event) -> {
                scene.hide();
                if (callback != null) {
                    callback.handleEvent(ViewEvents.ViewEventType.VIEW_CLOSED, " ");
                }
            });
        } catch (Exception e) {
        }

        dialog.setTitle(title);
        dialog.setHeaderText(subject);
        dialog.setResizable(true);
        // Without allowClose the dialog has no buttons, so it ends through its window or through
        // the view.
        if (allowClose) {
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        }

        // A 1280 by 720 stage at 100, 50 gives a 1220 by 660 dialog at 115, 60.
        double h = primaryStage.getHeight();
        double w = primaryStage.getWidth();
        h = h - 60;
        w = w - 60;

        dialog.getDialogPane().setPrefHeight(h);
        dialog.getDialogPane().setPrefWidth(w);

        double x = primaryStage.getX();
        double y = primaryStage.getY();
        x = x + 15;
        y = y + 10;

        dialog.setX(x);
        dialog.setY(y);
        return dialog.showAndWait();
    }

    /**
     * Returns true only when the Yes button is the result; No, a window close or any exception
     * gives false.
     */
    public static boolean confirm(String message) {
        boolean confirmed = false;
        try {
            ButtonType buttonTypeYes = new ButtonType(RB.getString("confirmation.dialog.button.yes"));
            ButtonType buttonTypeNo = new ButtonType(RB.getString("confirmation.dialog.button.no"));

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, buttonTypeYes, buttonTypeNo);

            final Stage scene = (Stage) alert.getDialogPane().getScene().getWindow();
            // Closing the stage directly leaves the alert's result not equal to Yes, so a close
            // counts as No.
            scene.setOnCloseRequest((event) -> {
                scene.close();
            });

            alert.setHeaderText(RB.getString("confirmation.dialog.title"));
            alert.initOwner(primaryStage);
            alert.showAndWait();

            if (alert.getResult() == buttonTypeYes) {
                confirmed = true;
            }
        } catch (Exception e) {
        }
        return confirmed;
    }

    /**
     * Shows the message popup at the given node's top-left screen corner; getScreenBounds returns
     * null for a node that is not in a window, which makes this throw NullPointerException.
     */
    private static void showPopupAt(String message, Node at, int width) {
        Popup popUp = new Popup();
        popUp.setAutoFix(true);
        popUp.setAutoHide(true);
        popUp.setHideOnEscape(true);
        popUp.setWidth(width);

        FxmlViewHolder view = loadViewWithController(popupFxml, message);
        popUp.getContent().add(view.parent);
        Bounds screenBounds = getScreenBounds(at);
        popUp.show(at, screenBounds.getMinX(), screenBounds.getMinY());
    }

    /**
     * The popup is shown before it is measured so its view has been laid out and has a real width;
     * it is then centered horizontally along the stage's top edge.
     */
    public static void showPopup(String message) {
        Popup popUp = new Popup();
        popUp.setAutoHide(true);

        FxmlViewHolder view = loadViewWithController(popupFxml, message);
        popUp.getContent().add(view.parent);
        popUp.show(getInstance().primaryStage);
        // Used when the view root is missing or not a Region.
        double pw = 150.0;
        try {
            pw = ((Region) view.parent).getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the stage at x 100 and 1280 wide and a 300-pixel popup, x is 100 + 640 - 150 = 590.
        popUp.setX(primaryStage.getX() + ((primaryStage.getWidth() / 2) - (pw / 2)));
        popUp.setY(primaryStage.getY());

    }

    // opens the file carried as user data by the clicked hyperlink
    static {
        new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                try {
                    // A source without a File as user data fails the cast, and the exception's
                    // message is shown as an error.
                    Object f = ((Hyperlink) e.getSource()).getUserData();
                    openBrowser(((File) f).toURI());
                } catch (Exception ex) {
                    showError(ex.getMessage());
                }
            }

        };
    }

    /**
     * Shows the wait cursor during the call, and errors are shown with a localized prefix;
     * deleteSpace2 also passes a folder's file URI here.
     */
    public static void openBrowser(URI u) {
        try {
            DesktopApp.showWaitCursor();
            Desktop.getDesktop().browse(u);
        } catch (Exception ex) {
            showError(RB.getString("eldanex.error.open") + ex.getMessage());
        } finally {
            DesktopApp.showDefaultCursor();
        }
    }

    /**
     * With userArg the user confirms first and gets a result popup; without it both are skipped,
     * but the download folder may still be opened.
     */
    public static void deleteSpace2(Map<String, String> parameters, String backFxml, boolean userArg) {
        boolean conf = true;
        if (userArg) {
            conf = confirm(RB.getString("eldanex.delete.confirm") + "'" + parameters.get(ISpace.SUBJECT) + "'?");
        }

        if (conf) {
            DesktopApp.showWaitCursor();
            File folder = null;
            try {
                try {
                    // The download folder is looked up before deletion; a failed lookup leaves
                    // folder null and only changes which popup is shown.
                    folder = DesktopApp.getInstance().getService().getDownloadService().getDownloadSpaceFolder(parameters.get(ISpace.OWNER), parameters.get(ISpace.SUBJECT), parameters.get(ISpace.SPACEID));
                } catch (Exception eo) {
                }
                // A missing or bad type throws NumberFormatException, which the outer catch shows
                // as an error.
                byte spaceType = Byte.parseByte(parameters.get(ISpace.TYPE));

                // Received, sent, comment, file-upload and share spaces go through the space
                // service, while sync and conversation use their own services; any other type
                // deletes nothing but still navigates and reports.
                if ((spaceType == ISpace.SPACE_TYPE_RECEIVED || spaceType == ISpace.SPACE_TYPE_SENT)
                        || spaceType == ISpace.SPACE_TYPE_COMMENT
                        || spaceType == ISpace.SPACE_TYPE_FILEUPLOAD
                        || spaceType == ISpace.SPACE_TYPE_SHARE) {
                    DesktopApp.getInstance().getService().getSpaceService().deleteSpace(parameters.get(ISpace.SPACEID));
                } else if (spaceType == ISpace.SPACE_TYPE_SYNC) {
                    DesktopApp.getInstance().getService().getSyncService().deleteRule(parameters.get(ISpace.SPACEID));
                } else if (spaceType == ISpace.SPACE_TYPE_CONVERSATION) {
                    DesktopApp.getInstance().getService().getChatService().deleteChat(parameters.get(ISpace.SPACEID));
                }

                // The back view is loaded with an empty-string parameter.
                if (backFxml != null) {
                    showMainCenter(backFxml, "");
                }

                if (folder != null) {
                    // listFiles returns null when the path is not an existing directory, so only
                    // an existing folder is opened to show what remains.
                    if (folder.listFiles() != null) {
                        if (userArg) {
                            showPopup(RB.getString("eldanex.delete.label") + parameters.get(ISpace.SUBJECT) + RB.getString("eldanex.delete.label2"));
                        }
                        openBrowser(folder.toURI());
                    } else if (userArg) {
                        showPopup(RB.getString("eldanex.delete.label") + parameters.get(ISpace.SUBJECT));
                    }
                } else if (userArg) {
                    showPopup(RB.getString("eldanex.delete.label") + parameters.get(ISpace.SUBJECT));
                }
            } catch (Exception e) {
                showError(e.getMessage());
            } finally {
                DesktopApp.showDefaultCursor();
            }
        }
    }

    /**
     * Reads the preference on a new thread and calls showTour only when it is false; showTour
     * checks again on the FX thread before showing. Both need a logged-in service.
     */
    public static void showTourAsync() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (DesktopApp.getService().getPreferencesService().getBooleanPref("TOURDISPLAYED", false) == false) {
                    showTour();
                }
            }
        };

        Thread t = new Thread(task);
        t.start();
    }

    public static void showTour() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                boolean displayed = DesktopApp.getService().getPreferencesService().getBooleanPref("TOURDISPLAYED", false);
                if (displayed == false) {
                    DesktopApp.showWaitCursor();
                    try {
                        FxmlViewHolder view = DesktopApp.loadViewWithController(DesktopApp.tourFxml, "");
                        // The dialog has no OK button; closing its window makes the callback close
                        // the tour view's controller.
                        DesktopApp.showDialog("Tutorials", "Tutorials of most common features", view.parent, false,
                                new ICallback() {
                                    @Override
                                    public void handleEvent(Object event, Object message) {
                                        DesktopApp.closeView(view.parent);
                                    }
                                });

                        // Set only after the blocking dialog returns; an exception before this
                        // leaves the flag unset, so the tour can show again.
                        DesktopApp.getService().getPreferencesService().setPref("TOURDISPLAYED",
                                Boolean.TRUE.toString());
                    } catch (Exception ex) {
                    } finally {
                        DesktopApp.showDefaultCursor();
                    }
                }
            }
        });
    }

    /**
     * openPlans, openPlansSettings and openPlansExceeded differ only in the query string of the
     * fixed page they open; each runs on the FX thread and swallows a bad URI.
     */
    public static void openPlans() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                DesktopApp.showWaitCursor();
                try {
                    DesktopApp.openBrowser(new URI(
                            "https://www.vendor.example/plans?utm_source=vendor_app_desktop&utm_medium=left_nav_button&utm_campaign=plans_std"));
                } catch (Exception e) {
                } finally {
                    DesktopApp.showDefaultCursor();
                }
            }
        });
    }

    public static void openPlansSettings() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                DesktopApp.showWaitCursor();
                try {
                    DesktopApp.openBrowser(new URI(
                            "https://www.vendor.example/plans?utm_source=vendor_app_desktop&utm_medium=lic_settings_button&utm_campaign=plans_std"));
                } catch (Exception e) {
                } finally {
                    DesktopApp.showDefaultCursor();
                }
            }
        });
    }

    /**
     * Target of the upgrade button in showError's license alert.
     */
    public static void openPlansExceeded() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                DesktopApp.showWaitCursor();
                try {
                    DesktopApp.openBrowser(new URI(
                            "https://www.vendor.example/plans?utm_source=vendor_app_desktop&utm_medium=alert_exceeded&utm_campaign=plans_std"));
                } catch (Exception e) {
                } finally {
                    DesktopApp.showDefaultCursor();
                }
            }
        });
    }

    /**
     * Returns a new mutable set on each call; sync appears both here and in sentSpaceTypes.
     */
    public static Collection<Byte> receivedSpaceTypes() {
        Collection<Byte> spaceTypes = new HashSet<>();
        spaceTypes.add(ISpace.SPACE_TYPE_RECEIVED);
        spaceTypes.add(ISpace.SPACE_TYPE_COMMENT);
        spaceTypes.add(ISpace.SPACE_TYPE_SYNC);
        spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
        return spaceTypes;
    }

    /**
     * Built the same way as receivedSpaceTypes; sync is the one type listed in both sets.
     */
    public static Collection<Byte> sentSpaceTypes() {
        Collection<Byte> spaceTypes = new HashSet<>();
        spaceTypes.add(ISpace.SPACE_TYPE_SENT);
        spaceTypes.add(ISpace.SPACE_TYPE_SYNC);
        spaceTypes.add(ISpace.SPACE_TYPE_FILEUPLOAD);
        spaceTypes.add(ISpace.SPACE_TYPE_SHARE);
        return spaceTypes;
    }

    /**
     * Login is not required when both the user ID and the password are stored, or an access file
     * is named (pcfile). Failing that, a non-empty language setting alone also makes it not required.
     */
    public static boolean isLoginRequired() {
        boolean loginRequired = true;
        // With the user ID set, the password absent and no PC file, this gives true, which a
        // non-empty language setting below then turns into false.
        if ((EldanexProperties.getProperty(IUser.USERID) == null
                || EldanexProperties.getProperty(IUser.PASSWORD) == null)
                && EldanexProperties.getProperty(IPrivateCloud.PC_FILE) == null) {
            loginRequired = true;
        } else {
            loginRequired = false;
        }

        try {
            if (loginRequired) {
                String sl = EldanexProperties.getProperty(IPreferences.LOCALE_LANG);
                if (sl != null && sl.length() > 0) {
                    loginRequired = false;
                }
            }
        } catch (Exception e) {
        }

        return loginRequired;
    }

    private static boolean isIconified() {
        return primaryStage.isIconified();
    }

    /**
     * Attaches a listener that cuts the text after every later change; text already on the label
     * stays as it is until it changes.
     */
    @Deprecated
    private static void truncateLabel(Label label, int maxCount) {
        label.textProperty().addListener(new LabelTruncateListener(label, maxCount));
    }

    /**
     * Cuts to maxCount characters and adds "...", so the label can show up to maxCount + 3
     * characters: "Hello world" with 5 becomes "Hello...". A null subject throws
     * NullPointerException.
     */
    public static void setTruncatedText(Label label, String subject, int maxCount) {
        if (subject.length() > maxCount) {
            String s = subject.substring(0, maxCount);
            label.setText(s + "...");
        } else {
            label.setText(subject);
        }
    }

    /**
     * localToScreen returns null when the node is not in a scene with a window, and this method
     * returns that null.
     */
    public static Bounds getScreenBounds(Node node) {
        Bounds absNodeBounds = node.localToScreen(node.getBoundsInLocal());
        return absNodeBounds;
    }

    /**
     * Instance initializers run before the constructor body, so this callback exists before any
     * login subscribes it.
     */
    private ICallback<IEvent.EVENT, Object> updateCallback = new CheckUpdateCallback(this);

}
