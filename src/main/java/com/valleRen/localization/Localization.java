package com.valleRen.localization;

import com.jfoenix.controls.JFXComboBox;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.geometry.NodeOrientation;

import org.apache.log4j.Logger;

public class Localization {
    private static final Logger LGR = Logger.getLogger(Localization.class);

    // English is the root bundle (i18n/messages.properties); another language is listed in LANGUAGES and ships as
    // i18n/messages_<code>.properties
    private static final String BUNDLE_BASE_NAME = "i18n/messages";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String LANGUAGE_PREFERENCE = "ValleRen_Language";
    private static final List<LanguageOption> LANGUAGES = List.of(
            new LanguageOption("en", "English"));

    private static Localization instance;
    private String selectedLanguageCode;
    private ResourceBundle selectedResourceBundle;

    private Localization() {
        loadBundle(Preferences.userRoot().get(LANGUAGE_PREFERENCE, DEFAULT_LANGUAGE));
    }

    public static synchronized Localization getInstance() {
        if (instance == null) {
            instance = new Localization();
        }
        return instance;
    }

    public ResourceBundle getSelectedResourceBundle() {
        return selectedResourceBundle;
    }

    public static String getValue(String english) {
        if (english == null) {
            return null;
        }
        ResourceBundle bundle = getInstance().selectedResourceBundle;
        return bundle.containsKey(english) ? bundle.getString(english) : english;
    }

    // Reverse look-up: the key (English text) of a text shown in the selected language
    public static String getKey(String localised) {
        if (localised == null) {
            return null;
        }
        ResourceBundle bundle = getInstance().selectedResourceBundle;
        for (String key : bundle.keySet()) {
            if (localised.equals(bundle.getString(key))) {
                return key;
            }
        }
        return localised;
    }

    public static NodeOrientation getOrientation() {
        return "ar".equals(getInstance().selectedLanguageCode) ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT;
    }

    public void loadLanguagesToCombobox(JFXComboBox<LanguageOption> comboBox) {
        comboBox.getItems().clear();
        for (LanguageOption option : LANGUAGES) {
            comboBox.getItems().add(option);
            if (option.getCode().equals(selectedLanguageCode)) {
                comboBox.setValue(option);
            }
        }
    }

    public void changeLanguage(String code) {
        loadBundle(code);
        Preferences.userRoot().put(LANGUAGE_PREFERENCE, selectedLanguageCode);
        LGR.info("Language changed to " + selectedLanguageCode);
    }

    private void loadBundle(String code) {
        selectedLanguageCode = code;
        // No fall-back to the system locale: a missing text falls back to the English root bundle
        selectedResourceBundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, Locale.forLanguageTag(code),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
}
