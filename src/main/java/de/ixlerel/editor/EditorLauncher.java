package de.ixlerel.editor;

import javafx.application.Application;

/**
 * Startklasse. JavaFX vom Klassenpfad verweigert eine Hauptklasse, die selbst
 * Application erweitert, daher dieser Umweg.
 */
public final class EditorLauncher {

    private EditorLauncher() {}

    public static void main(String[] args) {
        Application.launch(EditorWindow.class, args);
    }
}
