/*
 * Saves a hand-made map with MapIO, starts the headless editor, lets it save and reads the map
 * back, then does the same start over an unreadable file. The first round must keep the marked
 * values; the second must come back flat at height 1.
 */
package de.ixlerel.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jme3.system.JmeContext;

import de.ixlerel.common.MapData;
import de.ixlerel.common.MapIO;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Start mit vorhandener, kaputter Kartendatei: geladen bzw. flach. */
class EditorStartTest {

    @Test
    void startLoadsSavedMapAndFallsBackToFlatOnBrokenFile() throws Exception {
        MapData saved = new MapData();
        Arrays.fill(saved.terrainHeight, 1f);
        // Row 2048, column 2048 of the 4097-wide height grid.
        saved.terrainHeight[2048 * 4097 + 2048] = 42f;
        saved.upperHole[1000] = 1;
        saved.grassDensity[2000] = (byte) 99;
        MapIO.save(saved);

        MapData loaded = startAndSave();
        assertEquals(42f, loaded.terrainHeight[2048 * 4097 + 2048]);
        assertEquals(1, loaded.upperHole[1000]);
        assertEquals(99, loaded.grassDensity[2000]);

        // Overwrites the map with bytes that are not a map, so the 42 spike must not survive the
        // next start.
        Files.write(MapIO.getMapPath(), "kaputt".getBytes());
        MapData flat = startAndSave();
        for (float height : flat.terrainHeight) assertEquals(1f, height);
    }

    private static MapData startAndSave() throws Exception {
        EditorHarness h = new EditorHarness(JmeContext.Type.Headless);
        try {
            return h.saveAndLoad();
        } finally {
            h.stop();
        }
    }
}
