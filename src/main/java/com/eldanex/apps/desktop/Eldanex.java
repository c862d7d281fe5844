/*
 * JavaFX entry point for the desktop app. Loading the class turns off the eldanex logger and
 * installs a permission policy. main loads the resource bundle, reads command-line properties and
 * launches JavaFX. JavaFX then builds a new instance through the public constructor and calls
 * start. start picks a platform service from os.name, hands it with the stage and callback to
 * DesktopApp, then sets the icon, close handler, FXML view and window size. The platform service
 * and callback are static so they carry over from the launching instance to the one JavaFX
 * creates.
 */
package com.eldanex.apps.desktop;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import resources.RB;

/**
 * The main application class of Eldanex.
 */
public class Eldanex extends Application {

    static {
        // Turns the "eldanex" logger off, so nothing logged under that name is printed at any
        // level.
        Logger.getLogger("eldanex").setLevel(Level.OFF);

        // Install a policy that grants all permissions to any code source
        try {
            // Replaces the JVM-wide policy so every code source gets AllPermission; refresh has
            // nothing to reload. An exception from setPolicy is ignored and class loading
            // continues.
            Policy.setPolicy(new Policy() {
                @Override
                public PermissionCollection getPermissions(CodeSource codesource) {
                    final Permissions permissions = new Permissions();
                    permissions.add(new AllPermission());
                    return permissions;
                }

                @Override
                public void refresh() {
                }
            });
        } catch (Exception e) {
        }
    }

    private String[] launchArgs;
    /**
     * Static because JavaFX creates its own instance to run start, which passes this value to
     * DesktopApp.start.
     */
    private static ICallback callback = null;
    private static IPlatformService platformService = null;

    /**
     * No-argument constructor that Application.launch uses; it only reloads the resource bundle,
     * since main has already loaded the properties.
     */
    public Eldanex() {
        applyLocale();
    }

    private Eldanex(String[] args) throws Exception {
        this(args, null);
    }
    /**
     * Application.launch blocks until the JavaFX application exits, so the properties are loaded
     * from args before it is called.
     */
    private Eldanex(String[] args, ICallback callback) throws Exception {
        Eldanex.callback = null;
        applyLocale();

        EldanexProperties.loadFromArgs(args);
        Application.launch(args);
    }

    /**
     * Stores the callback and loads properties but does not launch JavaFX; the byte parameter only
     * keeps this signature apart from the two-argument one.
     */
    @Deprecated
    private Eldanex(String[] args, ICallback callback, byte __) throws Exception {
        Eldanex.callback = callback;

        applyLocale();
        EldanexProperties.loadFromArgs(args);
    }

    /**
     * Maps the LOCALE_LANG display name to a Locale and loads RB with it. A missing preference
     * counts as English, and an unknown name such as "Swedish" falls back to Locale.ENGLISH.
     */
    private static void applyLocale() {
        switch (EldanexProperties.getProperty(IPreferences.LOCALE_LANG, "English")) {
            case "Arabic":
                RB.load(new Locale("ar", "AR"));
                break;
            case "Chinese (Simplified)":
                RB.load(new Locale("zh", "ZH"));
                break;
            case "Dutch":
                RB.load(new Locale("nl", "NL"));
                break;
            case "English":
                RB.load(Locale.ENGLISH);
                break;
            case "Filipino":
                RB.load(new Locale("fil", "FIL"));
                break;
            case "French":
                RB.load(new Locale("fr", "FR"));
                break;
            case "German":
                RB.load(new Locale("de", "DE"));
                break;
            case "Greek":
                RB.load(new Locale("el", "EL"));
                break;
            case "Hindi":
                RB.load(new Locale("hi", "HI"));
                break;
            case "Indonesian":
                RB.load(new Locale("ido", "IDO"));
                break;
            case "Italian":
                RB.load(new Locale("it", "IT"));
                break;
            case "Japanese":
                RB.load(new Locale("ja", "JA"));
                break;
            case "Korean":
                RB.load(new Locale("ko", "KO"));
                break;
            case "Polish":
                RB.load(new Locale("pl", "PL"));
                break;
            case "Portuguese":
                RB.load(new Locale("pt", "PT"));
                break;
            case "Russian":
                RB.load(new Locale("ru", "RU"));
                break;
            case "Spanish":
                RB.load(new Locale("es", "ES"));
                break;
            case "Turkish":
                RB.load(new Locale("tr", "TR"));
                break;
            case "Ukrainian":
                RB.load(new Locale("uk", "UK"));
                break;
            case "Urdu":
                RB.load(new Locale("ur", "UR"));
                break;

            default:
                RB.load(Locale.ENGLISH);
        }
    }

    private static void placeholder() {
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            applyLocale();
            applyLocale();

            // Init platform service
            if (platformService == null) {
                // The service is created only once. os.name is lower-cased so "Mac OS X" matches
                // "mac", and anything that is neither Linux nor Mac, Windows included, gets
                // WindowsPlatformService.
                final String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("linux")) {
                    platformService = new LinuxPlatformService();
                } else if (os.contains("mac") || os.contains("osx")) {
                    platformService = new MacPlatformService();
                } else {
                    platformService = new WindowsPlatformService();
                }
            }

            // Init ui stage
            DesktopApp.start(platformService, this, primaryStage, callback);
            primaryStage.getIcons().add(new Image("/resources/icons/logo256.png"));
            // The handler consumes every close request, so the window's close button never closes
            // the stage directly.
            primaryStage.setOnCloseRequest(new CloseRequestHandler(this, primaryStage));
            DesktopApp.loadView("/com/eldanex/apps/desktop/eldanex.fxml", null);

            // The window opens at 800x700; EldanexController also sets a height and minimum height
            // of 700 when it shows the login view.
            primaryStage.setWidth(800);
            primaryStage.setHeight(700);
            primaryStage.show();
            DesktopApp.centerStage();

        } catch (Exception ex) {
            // Any startup exception is printed and shown in a blocking error dialog, then the
            // process exits with status 0.
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, ex.getMessage());
            alert.showAndWait();
            System.exit(0);
        }
    }

    /**
     * Runs the same startup sequence as start, but gets the platform service through initPlatform
     * and getPlatformService.
     */
    private void setupStage(Stage primaryStage) throws Exception {
        try {
            applyLocale();

            initPlatform(primaryStage);
            primaryStage.getIcons().add(new Image("/resources/icons/logo256.png"));
            primaryStage.setOnCloseRequest(new CloseRequestHandler(this, primaryStage));
            DesktopApp.loadView("/com/eldanex/apps/desktop/eldanex.fxml", null);

            primaryStage.setWidth(800);
            primaryStage.setHeight(700);
            primaryStage.show();
            DesktopApp.centerStage();

        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, ex.getMessage());
            alert.showAndWait();
            System.exit(0);
        }
    }

    private void initPlatform(Stage primaryStage) throws Exception {
        applyLocale();
        DesktopApp.start(getPlatformService(), this, primaryStage, callback);
    }

    /**
     * Creates the platform service on first use, with the same os.name rules as start, and caches
     * it in the static field.
     */
    private static IPlatformService getPlatformService() {
        if (platformService == null) {
            final String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("linux")) {
                platformService = new LinuxPlatformService();
            } else if (os.contains("mac") || os.contains("osx")) {
                platformService = new MacPlatformService();
            } else {
                platformService = new WindowsPlatformService();
            }
        }
        return platformService;
    }

    /**
     * applyLocale here runs before the args reach EldanexProperties; the constructor then loads
     * them and launches JavaFX.
     */
    public static void main(String[] args) throws Exception {
        applyLocale();
        new Eldanex(args);
    }

}
