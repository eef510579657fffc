/*
 * Drives UpperLayerState's edit methods without an application and reads the results from its
 * UpperLayerData grid, 513 vertices per row. Every edit lands at world origin with the brush
 * settings from setUp; untouched vertices show the default top of 1 and bottom of -29.
 */
package de.ixlerel.editor.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.ixlerel.editor.tool.UpperHeightTool.MODE_FLATTEN;
import static de.ixlerel.editor.tool.UpperHeightTool.MODE_LOWER;
import static de.ixlerel.editor.tool.UpperHeightTool.MODE_RAISE;
import static de.ixlerel.editor.tool.UpperHeightTool.MODE_SMOOTH;

import com.jme3.math.Vector2f;

import de.ixlerel.editor.SharedInput;
import de.ixlerel.editor.tool.HoleTool;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Edits der oberen Ebene direkt auf UpperLayerData, ohne Anwendung. */
class UpperLayerStateTest {

    // Welt (0, 0) = Vertex (256, 256); Radius 16 → 2 Vertices, Pinsel reicht bis Abstand < 3
    private SharedInput     input;
    private UpperLayerState state;
    private UpperLayerData  data;

    @BeforeEach
    void setUp() {
        input = new SharedInput();
        input.upperHeightTool.brushRadius.setValue(16);
        input.upperHeightTool.brushStrength.setValue(2);
        state = new UpperLayerState(input);
        data  = state.data;
    }

    /**
     * Selects the tool mode, then edits at world (0, 0); a dir of -1 turns raising into lowering.
     */
    private void edit(int mode, int dir) {
        input.upperHeightTool.mode.setSelectedIndex(mode);
        state.applyHeightEdit(0f, 0f, dir);
    }

    @Test
    void raiseAndLowerMoveTheTopInsideTheBrushOnly() {
        edit(MODE_RAISE, 1);
        // Full strength at the centre: 1 + 2 = 3; lowering brings it back to 1, and raising with
        // dir -1 gives 1 - 2 = -1.
        assertEquals(3f, data.topAt(256, 256), 1e-5f);
        assertEquals(1f, data.topAt(259, 256));            // Abstand 3: außerhalb
        assertEquals(-29f, data.bottomAt(256, 256));       // Unterseite bleibt

        edit(MODE_LOWER, 1);
        assertEquals(1f, data.topAt(256, 256), 1e-5f);
        edit(MODE_RAISE, -1);
        assertEquals(-1f, data.topAt(256, 256), 1e-5f);
    }

    @Test
    void flattenPullsTowardsCentreAndSmoothTowardsAverage() {
        input.upperHeightTool.brushStrength.setValue(0.1);
        // A 10-unit spike at the centre; flattening pulls neighbours toward it and leaves the
        // centre itself unchanged.
        data.topHeight[256 + 256 * 513] = 10f;
        edit(MODE_FLATTEN, 1);
        float neighbour = data.topAt(257, 256);
        assertTrue(neighbour > 1f && neighbour <= 10f, "Abflachen: " + neighbour);
        assertEquals(10f, data.topAt(256, 256));

        float peak = data.topAt(256, 256);
        edit(MODE_SMOOTH, 1);
        assertTrue(data.topAt(256, 256) < peak);
        // Vertex 258 at distance 2 lies inside the brush and rises, while 259 stays at 1.
        assertTrue(data.topAt(258, 256) > 1f);
        assertEquals(1f, data.topAt(259, 256));
    }

    @Test
    void holeEditDigsInModeZeroAndFillsOtherwise() {
        input.holeTool.brushRadius.setValue(8);
        // Radius 8 reaches one cell beyond the centre: 256 and 257 change, 258 does not.
        state.applyHoleEdit(4f, 4f);                       // Zelle (256, 256)
        assertTrue(data.isHole(256, 256));
        assertTrue(data.isHole(257, 256));
        assertFalse(data.isHole(258, 256));

        // Fill mode clears the same cells again.
        input.holeTool.mode.setSelectedIndex(HoleTool.MODE_FILL);
        state.applyHoleEdit(4f, 4f);
        assertFalse(data.isHole(256, 256));
        assertFalse(data.isHole(257, 256));
    }

    @Test
    void terrainChangesMoveTopAndBottomOncePerVertex() {
        // Beide Terrain-Punkte runden auf Vertex (256, 256); nur der erste zählt
        state.adjustHeightsWithTerrain(
                List.of(new Vector2f(0f, 0f), new Vector2f(1f, 1f), new Vector2f(16f, 0f)),
                List.of(5f, 7f, 2f));
        // Top 1 + 5 = 6 and bottom -29 + 5 = -24 at vertex 256; x = 16 lands on vertex 258 with 2,
        // giving 3 and -27, so each value shifts top and bottom alike.
        assertEquals(6f, data.topAt(256, 256));
        assertEquals(-24f, data.bottomAt(256, 256));
        assertEquals(3f, data.topAt(258, 256));
        assertEquals(-27f, data.bottomAt(258, 256));
    }
}
