package com.valleRen;

import com.valleRen.metaData.AppData;

import javafx.application.Application;

/**
 * Plain main class: a main class that extends Application fails with "JavaFX runtime components are missing"
 * when JavaFX comes from the classpath.
 */
public class Launcher {
    public static void main(String[] args) {
        AppData.APP_LAUNCH_TIME = System.currentTimeMillis();
        Application.launch(ValleRenApp.class, args);
    }
}
