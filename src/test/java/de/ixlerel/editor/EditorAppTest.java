/*
 * Drives one headless EditorApp, shared by all tests through EditorHarness, with the same
 * SharedInput writes the window makes, and checks each effect through a save and reload of the map
 * or through scene nodes read on the GL thread. Because the app and its tool parameters persist
 * between tests, a test that changes mode, radius, strength, density or choice sets it back at its
 * end. The camera test is ordered first so it sees the start view before any edit. The helpers at
 * the end compare arrays from before and after an edit.
 */
package de.ixlerel.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Spatial;
import com.jme3.system.JmeContext;
import com.jme3.terrain.geomipmap.TerrainQuad;

import de.ixlerel.common.MapData;
import de.ixlerel.common.MapIO;
import de.ixlerel.editor.state.PlacedObjectState;
import de.ixlerel.editor.tool.HeightTool;
import de.ixlerel.editor.tool.HoleTool;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ein Test je Aufgabe des Editors, durch die echte EditorApp (headless, eine Instanz für die Klasse).
 * Edits gehen wie aus dem Fenster an die Bildmitte.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorAppTest {

    /**
     * The centre of the 1280 × 720 frame, where the window's mouse coordinates would be.
     */
    private static final float CX = 640, CY = 360;

    private static EditorHarness h;
    private static SharedInput   input;

    /**
     * Deletes the map file before the app starts, so no file from an earlier run is on disk.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(MapIO.getMapPath());
        h = new EditorHarness(JmeContext.Type.Headless);
        input = h.input;
    }

    @AfterAll
    static void stop() { h.stop(); }

    /** Punkt, an dem der Blick der Kamera die Ebene y = 1 trifft. */
    private static Vector3f groundPoint(Camera cam) {
        Vector3f loc = cam.getLocation(), dir = cam.getDirection();
        return loc.add(dir.mult((1f - loc.y) / dir.y));
    }

    @Test @Order(1)
    void cameraLooksAtCentreMovesOrbitsAndLooksAround() throws Exception {
        Camera cam = h.app.getCamera();
        // Camera vectors are read and cloned on the GL thread, because the camera keeps changing
        // them there.
        Vector3f dir = h.onGl(() -> cam.getDirection().clone());
        Vector3f loc = h.onGl(() -> cam.getLocation().clone());
        assertTrue(dir.y < -0.8f, "Kamera schaut nicht abwärts: " + dir);
        Vector3f centre = groundPoint(cam);
        assertEquals(0f, centre.x, 1f);
        assertEquals(0f, centre.z, 1f);

        input.forward = true;
        h.frames(20);
        input.forward = false;
        Vector3f moved = h.onGl(() -> cam.getLocation().subtract(loc));
        assertTrue(moved.length() > 0f);
        // A dot product of 1 means the camera moved exactly along its view direction.
        assertEquals(1f, moved.normalize().dot(dir), 1e-3f);

        // Orbit: Position wandert, der Terrain-Punkt in der Bildmitte bleibt
        Vector3f before = h.onGl(() -> groundPoint(cam));
        Vector3f locBefore = h.onGl(() -> cam.getLocation().clone());
        input.up = true;
        h.frames(20);
        input.up = false;
        h.frames(2); // die Drehung folgt der Position ein Frame später
        assertTrue(h.onGl(() -> cam.getLocation().distance(locBefore)) > 0f);
        assertTrue(h.onGl(() -> groundPoint(cam).distance(before)) < 1f);

        // Rechts-Ziehen dreht den Blick
        Vector3f dirBefore = h.onGl(() -> cam.getDirection().clone());
        // Stands in for a right-drag of 100 pixels to the right.
        input.addMouseDelta(100, 0);
        h.frames(2);
        assertTrue(h.onGl(() -> cam.getDirection().distance(dirBefore)) > 0.1f);
    }

    @Test
    void heightToolRaisesAndLowersTerrain() throws Exception {
        input.editQueue.offer(new SharedInput.TerrainEdit(CX, CY, 1));
        float[] raised = h.saveAndLoad().terrainHeight;
        // The highest point marks where the single raise landed, and it is checked again after two
        // lowerings.
        int peak = argMax(raised);
        assertTrue(raised[peak] > 1f);

        input.editQueue.offer(new SharedInput.TerrainEdit(CX, CY, -1));
        input.editQueue.offer(new SharedInput.TerrainEdit(CX, CY, -1));
        assertTrue(h.saveAndLoad().terrainHeight[peak] < raised[peak]);
    }

    @Test
    void upperLayerHeightToolRaisesTop() throws Exception {
        // Layer 1 is the upper-layer height tool, as the window's button order assigns it.
        input.activeLayer = 1;
        float[] before = h.saveAndLoad().upperTop;
        input.upperLayerEditQueue.offer(new SharedInput.UpperLayerEdit(CX, CY, 1));
        float[] after = h.saveAndLoad().upperTop;
        int peak = argMax(after);
        assertTrue(after[peak] > before[peak]);
    }

    @Test
    void holeToolDigsAndFills() throws Exception {
        input.activeLayer = 2;
        input.upperLayerEditQueue.offer(new SharedInput.UpperLayerEdit(CX, CY, 1));
        assertTrue(count(h.saveAndLoad().upperHole) > 0);

        // Der Strahl kann jetzt die Lochwand treffen: größerer Pinsel zum Füllen
        input.holeTool.mode.setSelectedIndex(HoleTool.MODE_FILL);
        input.holeTool.brushRadius.setValue(80);
        input.upperLayerEditQueue.offer(new SharedInput.UpperLayerEdit(CX, CY, 1));
        assertEquals(0, count(h.saveAndLoad().upperHole));
        input.holeTool.mode.setSelectedIndex(HoleTool.MODE_DIG);
        input.holeTool.brushRadius.setValue(20);
    }

    @Test
    void grassToolRaisesAndLowersDensity() throws Exception {
        long before = sum(h.saveAndLoad().grassDensity);
        input.grassEditQueue.offer(new SharedInput.GrassEdit(CX, CY, 1));
        long raised = sum(h.saveAndLoad().grassDensity);
        assertTrue(raised > before);
        input.grassEditQueue.offer(new SharedInput.GrassEdit(CX, CY, -1));
        assertTrue(sum(h.saveAndLoad().grassDensity) < raised);
    }

    @Test
    void textureToolPaintsChosenLayerAndShiftErases() throws Exception {
        // Abseits der Mitte, damit eine Spiegelung in z auffällt; der Pinselindikator zeigt
        // den Terrain-Punkt unter der Maus
        float x = 400, y = 600;
        input.activeLayer = 4;
        input.mouseScreenX = x;
        input.mouseScreenY = y;
        h.frames(2);
        // The indicator's position is the terrain point under the mouse at (400, 600) and serves
        // as the expected paint spot.
        Vector3f hit = h.onGl(() -> h.app.getRootNode().getChild("brushIndicator").getLocalTranslation().clone());
        input.mouseScreenX = -1f;

        input.textureTool.textureIndex.setSelectedIndex(1); // Fels → G
        input.textureEditQueue.offer(new SharedInput.TextureEdit(x, y, 1));
        MapData painted = h.saveAndLoad();
        int peak = argMax(painted.splatG);
        assertTrue(painted.splatG[peak] != 0);
        // Spalten laufen mit Welt-x, Zeilen gegen Welt-z wie das v der Terrain-Textur
        assertEquals(Math.round((hit.x + 2048) / 8), peak % 513, 1);
        // Rows run against world z: z = 2048 gives row 0 and z = -2048 gives row 512, with 8 units
        // per splat pixel.
        assertEquals(Math.round((2048 - hit.z) / 8), peak / 513, 1);

        input.textureEditQueue.offer(new SharedInput.TextureEdit(x, y, -1));
        assertTrue(sum(h.saveAndLoad().splatG) < sum(painted.splatG));
        // Resets the texture choice so later tests paint the first channel again.
        input.textureTool.textureIndex.setSelectedIndex(0);
    }

    @Test
    void brushIndicatorSitsUnderMouseWithActiveToolRadius() throws Exception {
        Spatial disc = h.onGl(() -> h.app.getRootNode().getChild("brushIndicator"));
        input.activeLayer = 3;
        input.mouseScreenX = CX;
        input.mouseScreenY = CY;
        h.frames(2);
        assertEquals(Spatial.CullHint.Inherit, h.onGl(disc::getLocalCullHint));
        // The disc is scaled by the active tool's radius, here the grass tool because layer 3 is
        // active.
        assertEquals((float) input.grassTool.brushRadius.getValue(), h.onGl(() -> disc.getLocalScale().x), 1e-4f);

        input.mouseScreenX = -1f;
        h.frames(2);
        assertEquals(Spatial.CullHint.Always, h.onGl(disc::getLocalCullHint));
    }

    @Test
    void upperLayerVisibilityFollowsCheckbox() throws Exception {
        Spatial upper = h.onGl(() -> h.app.getRootNode().getChild("upperLayer"));
        input.upperLayerVisible = false;
        h.frames(2);
        assertEquals(Spatial.CullHint.Always, h.onGl(upper::getLocalCullHint));
        input.upperLayerVisible = true;
        h.frames(2);
        assertEquals(Spatial.CullHint.Inherit, h.onGl(upper::getLocalCullHint));
    }

    @Test
    void toolParametersReachTheNextEdit() throws Exception {
        float[] before = h.saveAndLoad().terrainHeight;
        // A small plateau brush, radius 6 and strength 5, so the count of changed grid points
        // stays near the area of a circle.
        input.heightTool.mode.setSelectedIndex(HeightTool.MODE_PLATEAU);
        input.heightTool.brushRadius.setValue(6);
        input.heightTool.brushStrength.setValue(5);
        input.editQueue.offer(new SharedInput.TerrainEdit(CX, CY, 1));
        float[] after = h.saveAndLoad().terrainHeight;

        int changed = 0;
        float maxDelta = 0;
        for (int i = 0; i < after.length; i++) {
            float d = after[i] - before[i];
            if (d != 0) changed++;
            maxDelta = Math.max(maxDelta, d);
        }
        // Kreis mit Radius 6: 109 Gitterpunkte; Plateau-Mitte bekommt die volle Stärke
        assertTrue(changed > 90 && changed <= 109, "geänderte Punkte: " + changed);
        assertEquals(5f, maxDelta, 1e-3f);
        // Puts back spike, 50 and 2, the same values heightModesShapeTheBrush ends with.
        input.heightTool.mode.setSelectedIndex(HeightTool.MODE_SPIKE);
        input.heightTool.brushRadius.setValue(50);
        input.heightTool.brushStrength.setValue(2);
    }

    // ── Regeln unter den Aufgaben ─────────────────────────────────────────────

    @Test
    void heightModesShapeTheBrush() throws Exception {
        input.heightTool.brushRadius.setValue(20);
        input.heightTool.brushStrength.setValue(1);
        float[] d0 = h.saveAndLoad().terrainHeight;

        // Edits are chained: each result is the baseline for the next mode, so every comparison
        // sees one edit only.
        float[] sinus   = heightEdit(HeightTool.MODE_SINUS, d0);
        float[] spike   = heightEdit(HeightTool.MODE_SPIKE, sinus);
        float[] plateau = heightEdit(HeightTool.MODE_PLATEAU, spike);

        // Spike fällt schärfer ab als Sinus
        assertTrue(sumDelta(d0, sinus) > 3 * sumDelta(sinus, spike));

        // Plateau: volle Stärke bis 85 % des Radius (0,85² ≈ 72 % der Fläche), dann weicher Rand
        int full = 0, changed = 0;
        for (int i = 0; i < plateau.length; i++) {
            float d = plateau[i] - spike[i];
            if (d != 0) changed++;
            if (Math.abs(d - 1f) < 1e-4f) full++;
        }
        // More than 60 % of the changed points get the full strength of 1, but not all of them,
        // which shows the soft rim.
        assertTrue(full > 0.6f * changed && full < changed, full + " von " + changed);

        // Smooth zieht die Höhen im Pinsel zum Mittelwert
        input.heightTool.brushStrength.setValue(0.2);
        float[] smooth = heightEdit(HeightTool.MODE_SMOOTH, plateau);
        // Spread is measured over the points the smooth pass changed, after against before it.
        assertTrue(spread(plateau, smooth, smooth) < spread(plateau, smooth, plateau));

        input.heightTool.mode.setSelectedIndex(HeightTool.MODE_SPIKE);
        input.heightTool.brushRadius.setValue(50);
        input.heightTool.brushStrength.setValue(2);
    }

    @Test
    void grassDensityClampsInsteadOfWrapping() throws Exception {
        // With +200 per raise in the centre, four raises would pass 255 unless the value is
        // clamped.
        input.grassTool.density.setValue(50);             // +200 in der Pinselmitte
        input.grassEditQueue.offer(new SharedInput.GrassEdit(CX, CY, 1));
        byte[] once = h.saveAndLoad().grassDensity;
        int centre = argMax(once);

        for (int i = 0; i < 3; i++) input.grassEditQueue.offer(new SharedInput.GrassEdit(CX, CY, 1));
        // Read unsigned, since a stored 255 is the byte -1.
        assertEquals(255, h.saveAndLoad().grassDensity[centre] & 0xFF);
        for (int i = 0; i < 3; i++) input.grassEditQueue.offer(new SharedInput.GrassEdit(CX, CY, -1));
        // Three lowerings of 200 from 255 must stop at 0 instead of wrapping around.
        assertEquals(0, h.saveAndLoad().grassDensity[centre]);
        input.grassTool.density.setValue(8);
    }

    @Test
    void loadedGrassIsBuiltOnceTerrainIsSet() throws Exception {
        MapData data = new MapData();
        // Index 513 + 1 is row 1, column 1 of the 513-wide grid.
        data.grassDensity[513 + 1] = (byte) 255;          // Pixel (1, 1): nur Chunk 0
        // A separate state on its own MapData, so the check does not depend on the editor's own
        // grass.
        PlacedObjectState grass = new PlacedObjectState(input, data);
        h.onGl(() -> h.app.getStateManager().attach(grass));
        h.frames(3);                                      // Updates ohne Terrain
        // The terrain is handed over only after a few frames without it, so the test shows
        // building waits for it.
        h.onGl(() -> { grass.setTerrain((TerrainQuad) h.app.getRootNode().getChild("terrain")); return true; });
        h.frames(3);
        assertTrue(h.onGl(() -> h.app.getRootNode().getChild("grassChunk_0") != null));
        // Detached so its nodes do not affect later tests.
        h.onGl(() -> h.app.getStateManager().detach(grass));
    }

    // ── Hilfen ────────────────────────────────────────────────────────────────

    private static float[] heightEdit(int mode, float[] before) throws Exception {
        input.heightTool.mode.setSelectedIndex(mode);
        input.editQueue.offer(new SharedInput.TerrainEdit(CX, CY, 1));
        float[] after = h.saveAndLoad().terrainHeight;
        // Fails if the mode left the terrain unchanged, which would also make the comparisons
        // after it meaningless.
        assertTrue(sumDelta(before, after) != 0, "Modus " + mode + " ohne Wirkung");
        return after;
    }

    private static double sumDelta(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += Math.abs(b[i] - a[i]);
        return sum;
    }

    /** Quadratische Abweichung vom Mittelwert über die Punkte, die sich zwischen a und b ändern. */
    private static double spread(float[] a, float[] b, float[] of) {
        // If no point differs, the mean is NaN but no term is added, so the result is 0.
        double sum = 0, sq = 0;
        int n = 0;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) { sum += of[i]; n++; }
        double mean = sum / n;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) sq += (of[i] - mean) * (of[i] - mean);
        return sq;
    }

    /**
     * Ties keep the lowest index, because only a strictly larger value replaces the best.
     */
    static int argMax(float[] a) {
        int best = 0;
        for (int i = 1; i < a.length; i++) if (a[i] > a[best]) best = i;
        return best;
    }

    /** Index des größten Werts, Bytes ohne Vorzeichen gelesen. */
    static int argMax(byte[] a) {
        int best = 0;
        for (int i = 1; i < a.length; i++) if ((a[i] & 0xFF) > (a[best] & 0xFF)) best = i;
        return best;
    }

    static long sum(byte[] a) {
        long n = 0;
        for (byte b : a) n += b & 0xFF;
        return n;
    }

    static int count(byte[] a) {
        int n = 0;
        for (byte b : a) if (b != 0) n++;
        return n;
    }
}
