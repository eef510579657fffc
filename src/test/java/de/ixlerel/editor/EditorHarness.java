package de.ixlerel.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.app.state.AbstractAppState;
import com.jme3.system.JmeContext;

import de.ixlerel.common.MapData;
import de.ixlerel.common.MapIO;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.image.WritableImage;

/**
 * Startet die echte EditorApp wie das Fenster, nur ohne JavaFX-Fenster, und liest
 * Ergebnisse so, wie der Editor sie ablegt: Speichern anfordern, Karte mit MapIO lesen.
 */
final class EditorHarness {

    final SharedInput input = new SharedInput();
    final EditorApp   app;
    /** Zählt Updates; hängt hinter den Editor-States, läuft also nach ihnen. */
    private final AtomicLong updates = new AtomicLong();

    EditorHarness(JmeContext.Type type) throws Exception {
        app = EditorApp.start(input, new WritableImage(1280, 720), type);
        onGl(() -> app.getStateManager().attach(new AbstractAppState() {
            @Override public void update(float tpf) { updates.incrementAndGet(); }
        }));
        // Das erste Update baut Terrain und obere Ebene (4097² Höhen, dauert einige Sekunden)
        frames(3);
    }

    /** Wartet n vollständige Updates des GL-Threads ab. */
    void frames(int n) throws Exception {
        long target = updates.get() + n + 1;
        long end = System.currentTimeMillis() + 120_000;
        while (updates.get() < target && System.currentTimeMillis() < end) Thread.sleep(1);
    }

    /** Führt call im GL-Thread aus und liefert das Ergebnis. */
    <T> T onGl(Callable<T> call) throws Exception {
        return app.enqueue(call).get(120, TimeUnit.SECONDS);
    }

    /** Lässt die anstehenden Edits laufen, speichert über den Editor und liest die Karte zurück. */
    MapData saveAndLoad() throws Exception {
        frames(3);
        input.saveStatusMsg = null;
        input.saveRequested = true;
        long end = System.currentTimeMillis() + 120_000;
        while (input.saveStatusMsg == null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(String.valueOf(input.saveStatusMsg).startsWith("Gespeichert"), input.saveStatusMsg);
        return MapIO.load();
    }

    void stop() { app.stop(true); }
}
