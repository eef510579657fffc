package de.ixlerel.editor.state;

import java.util.Arrays;

/**
 * Hält die editierbaren Höhendaten des oberen Layers über einem
 * 512×512-Zellraster.
 */
public class UpperLayerData {

    /** Anzahl Zellen pro Achse. */
    public static final int CELLS = 512;

    /** Vertex-Anzahl pro Achse (= CELLS+1). */
    public static final int VERTS = 513;

    /** Anfangshöhe der oberen Fläche. */
    public static final float INITIAL_TERRAIN_Y = 1f;

    /** Dicke des Layers; die untere Fläche beginnt so weit unter der oberen. */
    public static final float LAYER_THICKNESS = 30f;

    /** Höhen der oberen Fläche · Größe = VERTS²  [y*VERTS+x]. */
    public final float[] topHeight    = new float[VERTS * VERTS];
    /** Höhen der unteren Fläche · Größe = VERTS². */
    public final float[] bottomHeight = new float[VERTS * VERTS];

    /** Lochmaske pro Zelle · Größe = CELLS². */
    public final boolean[] hole = new boolean[CELLS * CELLS];

    /**
     * The bottom starts at -(30-1) = -29, exactly LAYER_THICKNESS below the top at 1.
     */
    public UpperLayerData() {
        Arrays.fill(topHeight, INITIAL_TERRAIN_Y);
        Arrays.fill(bottomHeight, -(LAYER_THICKNESS - INITIAL_TERRAIN_Y));
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    /** Gibt {@code true} zurück wenn die Zelle (cx, cy) als Loch markiert ist. */
    public boolean isHole(int cx, int cy) {
        // Cells outside the grid count as not holes, so edge lookups need no bounds check.
        if (cx < 0 || cx >= CELLS || cy < 0 || cy >= CELLS) return false;
        return hole[cx + cy * CELLS];
    }

    /** Obere Höhe an Vertex (vx, vy). */
    public float topAt(int vx, int vy) { return topHeight[vx + vy * VERTS]; }

    /** Untere Höhe an Vertex (vx, vy). */
    public float bottomAt(int vx, int vy) { return bottomHeight[vx + vy * VERTS]; }

    // Welt-Koordinaten liegen in [-2048, 2048], Rasterabstand 8 Einheiten.

    /** Konvertiert Welt-X zu Vertex-X-Index. */
    public static int worldToVertexX(float wx) {
        // Rounds to the nearest vertex. -2048 gives 0, 2048 gives 512, 3 gives round(256.375) =
        // 256. The clamp range is [0, CELLS] because VERTS = CELLS+1.
        return Math.max(0, Math.min(CELLS, Math.round((wx + 2048f) / 8f)));
    }
    /** Konvertiert Welt-Z zu Vertex-Z-Index. */
    public static int worldToVertexZ(float wz) {
        return Math.max(0, Math.min(CELLS, Math.round((wz + 2048f) / 8f)));
    }
    /** Konvertiert Welt-X zu Zell-X-Index. */
    public static int worldToCellX(float wx) {
        // Truncates to the cell containing the point. 2047.9 gives 511; 2048 gives 512, which is
        // clamped to 511.
        return Math.max(0, Math.min(CELLS - 1, (int)((wx + 2048f) / 8f)));
    }
    /** Konvertiert Welt-Z zu Zell-Z-Index. */
    public static int worldToCellZ(float wz) {
        return Math.max(0, Math.min(CELLS - 1, (int)((wz + 2048f) / 8f)));
    }
}
