/*
 * Fills a language drop-down from a fixed list of twenty English language names and preselects the
 * entry whose name contains the JVM default locale's display language, falling back to English.
 * The preselected name is written to the properties store and saved at once. A change listener
 * added after the preselection persists each later choice, loads the matching locale into RB and
 * relabels the prompt from the new bundle. The footer is wired so Next leads to the signup view
 * and Previous is disabled.
 */
package com.eldanex.apps.language;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.start.footer.FooterController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import resources.RB;

public class LanguageSelectController implements Lifecycle, Initializable {

    @FXML
    private ComboBox<String> langSelect;
    @FXML
    public FooterController footerController;
    @FXML
    private Label selectLangLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Starts empty so the emptiness check after the search can tell whether any entry matched.
        String foundLang = "";
        // Language name of the default locale as rendered for the default display locale; it is
        // matched by substring against the English names below.
        String theLang = Locale.getDefault().getDisplayLanguage();

        // Position matters: the fallback and every listener branch refer to entries by index, so
        // inserting or reordering a name changes which locale each index loads.
        String[] langs = {
            "Arabic",
            "Chinese (Simplified)",
            "Dutch",
            "English",
            "Filipino",
            "French",
            "German",
            "Greek",
            "Hindi",
            "Indonesian",
            "Italian",
            "Japanese",
            "Korean",
            "Polish",
            "Portuguese",
            "Russian",
            "Spanish",
            "Turkish",
            "Urdu",
            "Ukrainian"

        };
        langSelect.getItems().addAll(langs);
        // First substring hit wins and the test is case-sensitive: a default display language of
        // "Chinese" picks "Chinese (Simplified)", and an empty display language matches every
        // entry, so Arabic at index 0 is taken.
        for (String lang : langs) {
            if (lang.contains(theLang)) {
                foundLang = lang;
                break;
            }
        }

        // fall back to English when the system language is not offered
        if (foundLang.isEmpty()) {
            // Index 3 is "English".
            foundLang = langs[3];
        }

        // This runs before the listener is registered, so the initial selection neither loads a
        // bundle nor relabels; only the property write further down records it.
        langSelect.getSelectionModel().select(foundLang);
        final String foundLang2 =  foundLang;

        // The listener receives the old value t and new value t1; a name matching no entry skips
        // every branch but is still followed by the save and relabel.
        langSelect.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> ov, String t, String t1) -> {
                    if (t1.equals(langs[0])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[0]);
                        RB.load(new Locale("ar","AR"));
                    } else if (t1.equals(langs[1])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[1]);
                        RB.load(new Locale("zh","ZH"));
                    } else if (t1.equals(langs[2])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[2]);
                        RB.load(new Locale("nl","NL"));
                    } else if (t1.equals(langs[3])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[3]);
                        // English alone loads the Locale.ENGLISH constant, which has no country
                        // part, while every other branch builds a language-and-country locale.
                        RB.load(Locale.ENGLISH);
                    } else if (t1.equals(langs[4])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[4]);
                        RB.load(new Locale("fil","FIL"));
                    } else if (t1.equals(langs[5])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[5]);
                        RB.load(new Locale("fr","FR"));
                    } else if (t1.equals(langs[6])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[6]);
                        RB.load(new Locale("de","DE"));
                    } else if (t1.equals(langs[7])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[7]);
                        RB.load(new Locale("el","EL"));
                    } else if (t1.equals(langs[8])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[8]);
                        RB.load(new Locale("hi","HI"));
                    } else if (t1.equals(langs[9])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[9]);
                        RB.load(new Locale("ido","IDO")); 
                    } else if (t1.equals(langs[10])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[10]);
                        RB.load(new Locale("it","IT")); 
                    } else if (t1.equals(langs[11])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[11]);
                        RB.load(new Locale("ja","JA")); 
                    } else if (t1.equals(langs[12])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[12]);
                        RB.load(new Locale("ko","KO")); 
                    } else if (t1.equals(langs[13])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[13]);
                        RB.load(new Locale("pl","PL")); 
                    } else if (t1.equals(langs[14])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[14]);
                        RB.load(new Locale("pt","PT")); 
                    } else if (t1.equals(langs[15])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[15]);
                        RB.load(new Locale("ru","RU")); 
                    } else if (t1.equals(langs[16])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[16]);
                        RB.load(new Locale("es","ES")); 
                    } else if (t1.equals(langs[17])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[17]);
                        RB.load(new Locale("tr","TR"));  
                    } else if (t1.equals(langs[18])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[18]);
                        RB.load(new Locale("ur","UR")); 
                    } else if (t1.equals(langs[19])) {
                        EldanexProperties.setProperty(IPreferences.LOCALE_LANG,langs[19]);
                        RB.load(new Locale("uk","UK")); 
                    }

                    // RB.load in the branch must come before the relabel, because
                    // intializeStringsLocale reads the global bundle that was just loaded.
                    EldanexProperties.save();
                    intializeStringsLocale();
                }
        );

            // Written on every initialize, so an onCreate that runs afterwards reads back this
            // preselected name unless the user has already changed the selection.
            EldanexProperties.setProperty(IPreferences.LOCALE_LANG,foundLang2);
            EldanexProperties.save();

        footerController.setOnNextAction(DesktopApp.signupFxml, true);
        footerController.setPrevDisable(true);
    }

    @Override
    public void onCreate(Object data) {
        // Falls back to "English" when nothing is stored; because langSelect is filled in
        // initialize, this assumes initialize has already run, and a name that differs from the
        // current selection fires the listener.
        String loc = EldanexProperties.getProperty(IPreferences.LOCALE_LANG, "English");
        this.langSelect.getSelectionModel().select(loc);
    }

    /**
     * Callers must not invoke refresh or onDestroy on this controller; both throw
     * UnsupportedOperationException.
     */
    @Override
    public void refresh(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onDestroy(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Joins two strings from the global bundle with a space; it is called only from the listener,
     * so initialize leaves the label unchanged.
     */
    private void intializeStringsLocale() {
        selectLangLabel.setText(RB.getGlobalResourceBundle().getString("selectcontacts.label.select") + " "
                + RB.getGlobalResourceBundle().getString("account.label.language"));
    }
}
