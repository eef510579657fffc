package de.ixlerel.common;

/**
 * Alle speicherbaren Kartendaten als öffentliche Arrays.
 * Größen wie im Editor: Terrain 4097², obere Ebene 513² Vertices und 512² Zellen,
 * Splatmap und Grasdichte 513².
 */
public class MapData {

    /** Vertex-Anzahl des Basis-Terrains pro Achse (4096 + 1). */
    public static final int TERRAIN_VERTS = 4097;
    /** Vertex-Anzahl der oberen Ebene, der Splatmap und der Grasdichte pro Achse (512 + 1). */
    public static final int GRID_VERTS    = 513;
    /** Zell-Anzahl der oberen Ebene pro Achse. */
    public static final int GRID_CELLS    = 512;

    /** Höhen des Basis-Terrains  [z*4097+x]. */
    public final float[] terrainHeight = new float[TERRAIN_VERTS * TERRAIN_VERTS];

    /** Obere und untere Fläche der oberen Ebene  [z*513+x]. */
    public final float[] upperTop    = new float[GRID_VERTS * GRID_VERTS];
    public final float[] upperBottom = new float[GRID_VERTS * GRID_VERTS];
    /** Lochmaske pro Zelle, ungleich 0 = Loch  [z*512+x]. */
    public final byte[]  upperHole   = new byte[GRID_CELLS * GRID_CELLS];

    /** Splatmap-Kanäle (R = Gras, G = Fels, B = Erde). */
    public final byte[] splatR = new byte[GRID_VERTS * GRID_VERTS];
    public final byte[] splatG = new byte[GRID_VERTS * GRID_VERTS];
    public final byte[] splatB = new byte[GRID_VERTS * GRID_VERTS];

    /** Grasdichte pro Splat-Pixel, 0 = kein Gras, 255 = volle Dichte. */
    public final byte[] grassDensity = new byte[GRID_VERTS * GRID_VERTS];
}
