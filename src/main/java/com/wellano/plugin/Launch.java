/*
 * Starts MainApp as a JavaFX application, then ends the JVM once it stops.
 */
package com.wellano.plugin;

import javafx.application.Application;

public class Launch {
    public static void main(String[] args) {
        Application.launch(MainApp.class, args);
        System.exit(0);
    }

}
