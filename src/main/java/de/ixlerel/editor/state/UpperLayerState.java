/*
 * Holds the upper layer's height and hole data and shows it as up to 1024 chunk geometries under
 * one node, all sharing one lit rock material. initialize builds the material, copies any saved
 * map arrays into the data and builds every chunk once. After that, the editing methods only
 * change the data and flag affected chunks in dirtyChunks. update then rebuilds at most four
 * flagged chunks per frame through UpperLayerMesher and makes the node's visibility follow the
 * shared input's upperLayerVisible flag.
 */
package de.ixlerel.editor.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;

import de.ixlerel.common.MapData;
import de.ixlerel.editor.SharedInput;
import de.ixlerel.editor.tool.HoleTool;
import de.ixlerel.editor.tool.UpperHeightTool;

import java.util.HashSet;
import java.util.List;

/**
 * Verwaltet den gesamten Upper Layer:
 *   – 1024 Mesh-Chunks (32×32), je 16×16 Zellen (CELL_SIZE=8)
 */
public class UpperLayerState extends BaseAppState {

    /**
     * 32 × 32 chunks of 16 cells give 512 × 512 cells and 513 × 513 corner vertices, the sizes
     * UpperLayerData.CELLS and UpperLayerData.VERTS.
     */
    private static final int CHUNK_COUNT  = 1024;
    /**
     * Its square must equal CHUNK_COUNT; a chunk's index is ckx + ckz · 32.
     */
    private static final int CHUNKS_PER_AXIS = 32;
    /**
     * Caps mesh rebuilds per frame. A brush touching nine chunks finishes over three frames, and
     * the rest stay flagged until then.
     */
    private static final int MAX_REBUILDS_PER_FRAME = 4;

    private final SharedInput input;
    private final MapData initialMapData;

    /**
     * Package-private, so other classes in this package can read the same data instance.
     */
    final UpperLayerData data;
    private Node upperNode;
    private Material chunkMat;

    /**
     * Indexed like dirtyChunks; an entry is null while its chunk has no mesh.
     */
    private Geometry[] chunkGeos;
    private boolean[]  dirtyChunks;

    public UpperLayerState(SharedInput input) {
        this(input, null);
    }

    public UpperLayerState(SharedInput input, MapData initialMapData) {
        this.data           = new UpperLayerData();
        this.input          = input;
        this.chunkGeos      = new Geometry[CHUNK_COUNT];
        this.dirtyChunks    = new boolean[CHUNK_COUNT];
        this.initialMapData = initialMapData;
    }

    @Override
    protected void initialize(Application app) {
        AssetManager am = app.getAssetManager();
        Node root = ((SimpleApplication) app).getRootNode();

        // The lighting shader needs the normals the mesher writes.
        chunkMat = new Material(am, "Common/MatDefs/Light/Lighting.j3md");
        try {
            Texture tex = am.loadTexture("Textures/Terrain/Rock2/rock.jpg");
            // Repeat wrap is required because chunk UVs count whole cells; for example, u runs
            // from 300 to 301 in cell 300.
            tex.setWrap(Texture.WrapMode.Repeat);
            chunkMat.setTexture("DiffuseMap", tex);
            chunkMat.setColor("Diffuse", new ColorRGBA(0.45f, 0.32f, 0.25f, 1f));
            System.out.println("[UpperLayer] Vulkangestein-Textur geladen");
        } catch (Exception e) {
            // Without the texture, lighting uses material colours with a darker diffuse tone
            // instead.
            System.out.println("[UpperLayer] Rock-Textur fehlt, Fallback: " + e.getMessage());
            chunkMat.setBoolean("UseMaterialColors", true);
            chunkMat.setColor("Diffuse", new ColorRGBA(0.18f, 0.12f, 0.08f, 1f));
        }
        chunkMat.setColor("Ambient",  new ColorRGBA(0.10f, 0.07f, 0.05f, 1f));
        chunkMat.setColor("Specular", new ColorRGBA(0.06f, 0.05f, 0.04f, 1f));
        chunkMat.setFloat("Shininess", 6f);
        // Polygon offset shifts the layer's depth values to reduce z-fighting where its faces
        // coincide with other geometry.
        chunkMat.getAdditionalRenderState().setPolyOffset(2f, 2f);

        // Saved arrays are copied up to the shorter length. Entries past a shorter saved array
        // keep their current values, and longer saved arrays are cut off.
        if (initialMapData != null) {
            System.arraycopy(initialMapData.upperTop, 0, data.topHeight, 0,
                    Math.min(initialMapData.upperTop.length, data.topHeight.length));
            System.arraycopy(initialMapData.upperBottom, 0, data.bottomHeight, 0,
                    Math.min(initialMapData.upperBottom.length, data.bottomHeight.length));
            // Holes are stored as numbers in the map data; any non-zero value counts as a hole.
            for (int i = 0; i < Math.min(initialMapData.upperHole.length,
                                          data.hole.length); i++)
                data.hole[i] = initialMapData.upperHole[i] != 0;
        }

        upperNode = new Node("upperLayer");
        root.attachChild(upperNode);

        // Alle Chunks einmalig aufbauen
        for (int c = 0; c < CHUNK_COUNT; c++) rebuildChunk(c);
    }

    /**
     * The state manager calls update only while the state is enabled. The Always hint set on
     * disable therefore holds until re-enabling, after which update follows the input flag again.
     */
    @Override protected void onEnable()  { upperNode.setCullHint(Spatial.CullHint.Inherit); }
    @Override protected void onDisable() { upperNode.setCullHint(Spatial.CullHint.Always);  }

    @Override
    protected void cleanup(Application app) {
        ((SimpleApplication) app).getRootNode().detachChild(upperNode);
    }

    // ──────────────────────── Update ────────────────────────

    @Override
    public void update(float tpf) {
        Spatial.CullHint desired = input.upperLayerVisible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always;
        if (upperNode.getCullHint() != desired) upperNode.setCullHint(desired);

        int rebuilt = 0;
        // Scans from index 0, so lower-indexed dirty chunks are rebuilt first. Each flag is
        // cleared only after its chunk is rebuilt.
        for (int c = 0; c < CHUNK_COUNT && rebuilt < MAX_REBUILDS_PER_FRAME; c++) {
            if (dirtyChunks[c]) {
                rebuildChunk(c);
                dirtyChunks[c] = false;
                rebuilt++;
            }
        }
    }

    public Node getUpperNode() { return upperNode; }

    // ──────────────────────── Höhen-Editor ────────────────────────

    public void setTopHeight(int vx, int vz, float h) {
        // Callers must keep vx and vz within 0..VERTS−1; applyHeightEdit and smoothHeight check
        // this before calling.
        data.topHeight[vx + vz * UpperLayerData.VERTS] = h;
        markVertexDirty(vx, vz);
    }

    /**
     * Out-of-range cells are ignored. The four neighbours are flagged too, because their walls
     * depend on whether this cell is a hole and a neighbour may lie in another chunk.
     */
    public void setHole(int cx, int cz, boolean h) {
        if (cx < 0 || cx >= UpperLayerData.CELLS ||
            cz < 0 || cz >= UpperLayerData.CELLS) return;
        data.hole[cx + cz * UpperLayerData.CELLS] = h;
        markCellDirty(cx, cz);
        markCellDirty(cx - 1, cz); markCellDirty(cx + 1, cz);
        markCellDirty(cx, cz - 1); markCellDirty(cx, cz + 1);
    }

    /**
     * dir multiplies the step, so its sign reverses raise and lower. The world radius becomes a
     * vertex radius ri = ceil(r / 8); for example, r = 20 gives ri = 3. Vertices closer than ri +
     * 1 are edited with a falloff.
     */
    public void applyHeightEdit(float wx, float wz, int dir) {
        int mode = input.upperHeightTool.mode.getSelectedIndex();
        float r  = (float) input.upperHeightTool.brushRadius.getValue();
        float s  = (float) input.upperHeightTool.brushStrength.getValue();

        if (mode == UpperHeightTool.MODE_SMOOTH) { smoothHeight(wx, wz, r, s); return; }

        int   cx          = UpperLayerData.worldToVertexX(wx);
        int   cz          = UpperLayerData.worldToVertexZ(wz);
        int   ri          = (int) Math.ceil(r / 8f);
        float signedStep  = (mode == UpperHeightTool.MODE_LOWER ? -1f : 1f) * s * dir;
        // The flatten target is read once from the centre vertex before any edits, so every vertex
        // moves toward the same height.
        float flattenTarget = data.topAt(cx, cz);

        for (int dz = -ri; dz <= ri; dz++)
            for (int dx = -ri; dx <= ri; dx++) {
                int vx = cx + dx, vz = cz + dz;
                if (vx < 0 || vx >= UpperLayerData.VERTS) continue;
                if (vz < 0 || vz >= UpperLayerData.VERTS) continue;
                float dist = FastMath.sqrt(dx * dx + dz * dz);
                if (dist >= ri + 1) continue;
                // The weight is 1 at the centre and falls to 0 at ri + 1. With ri = 3, a vertex at
                // distance 2 gets 0.5·(1 + cos(π/2)) = 0.5.
                float w  = 0.5f * (1f + FastMath.cos(FastMath.PI * (dist / (ri + 1))));
                float cv = data.topAt(vx, vz);
                float nv = (mode == UpperHeightTool.MODE_FLATTEN)
                    ? cv + (flattenTarget - cv) * w * s * 3f
                    : cv + signedStep * w;
                setTopHeight(vx, vz, nv);
            }
    }

    /**
     * Works in two passes. The first averages the top heights in the disk before anything changes.
     * The second moves each vertex toward that average with a linear falloff, so the average is
     * not skewed by the pass's own edits.
     */
    private void smoothHeight(float wx, float wz, float r, float s) {
        int cx = UpperLayerData.worldToVertexX(wx);
        int cz = UpperLayerData.worldToVertexZ(wz);
        int ri = (int) Math.ceil(r / 8f);

        float sum = 0f; int cnt = 0;
        for (int dz = -ri; dz <= ri; dz++)
            for (int dx = -ri; dx <= ri; dx++) {
                int vx = cx + dx, vz = cz + dz;
                if (vx < 0 || vx >= UpperLayerData.VERTS) continue;
                if (vz < 0 || vz >= UpperLayerData.VERTS) continue;
                if (FastMath.sqrt(dx * dx + dz * dz) >= ri + 1) continue;
                sum += data.topAt(vx, vz); cnt++;
            }
        // cnt is zero only when the whole disk lies outside the grid.
        if (cnt == 0) return;
        float avg = sum / cnt;

        for (int dz = -ri; dz <= ri; dz++)
            for (int dx = -ri; dx <= ri; dx++) {
                int vx = cx + dx, vz = cz + dz;
                if (vx < 0 || vx >= UpperLayerData.VERTS) continue;
                if (vz < 0 || vz >= UpperLayerData.VERTS) continue;
                float dist = FastMath.sqrt(dx * dx + dz * dz);
                if (dist >= ri + 1) continue;
                float w  = 1f - (dist / (ri + 1));
                float cv = data.topAt(vx, vz);
                setTopHeight(vx, vz, cv + (avg - cv) * w * s * 3f);
            }
    }

    /**
     * Works on cells, not vertices, and includes cells at distance exactly ri. With r = 8, ri = 1
     * and the diagonals at √2 are left out, giving a plus shape of five cells. Dig mode sets
     * holes; any other mode fills them.
     */
    public void applyHoleEdit(float wx, float wz) {
        boolean h = input.holeTool.mode.getSelectedIndex() == HoleTool.MODE_DIG;
        float   r = (float) input.holeTool.brushRadius.getValue();
        int cx = UpperLayerData.worldToCellX(wx);
        int cz = UpperLayerData.worldToCellZ(wz);
        int ri = (int) Math.ceil(r / 8f);
        for (int dz = -ri; dz <= ri; dz++)
            for (int dx = -ri; dx <= ri; dx++)
                if (FastMath.sqrt(dx * dx + dz * dz) <= ri)
                    setHole(cx + dx, cz + dz, h);
    }

    /**
     * Verschiebt alle Upper-Layer-Vertex-Höhen entsprechend der
     * vom Terrain-Editor auf list uebergebenen Positionen.
     *
     * Erwartet gleich viele Eintraege in beiden Listen:
     *   positions.get(i) = Weltposition (x,z) des Terraineditor-Vertex
     *   heights.get(i)   = Hoehenaenderung (+ = hoch, - = runter)
     *
     * Jeder Terrain-Vertex mappt auf genau eine Upper-Vertex-Position.
     * Doppelte Vertices (gleicher Upper-Vertex getroffen) werden nur
     * einmal angewendet (erster Eintrag gewinnt).
     */
    public void adjustHeightsWithTerrain(List<Vector2f> positions, List<Float> heights) {
        // HashSet um bereits getroffene Grid-Vertices zu tracken
        HashSet<Integer> visited = new HashSet<>();

        for (int i = 0; i < positions.size(); i++) {
            Vector2f wxz = positions.get(i);
            int vx = UpperLayerData.worldToVertexX(wxz.x);
            int vz = UpperLayerData.worldToVertexZ(wxz.y);
            // The index is used unchecked, so every position must map to a vertex inside the grid.
            // heights must also have at least as many entries as positions.
            int key = vx + vz * UpperLayerData.VERTS;
            if (!visited.add(key)) continue; // schon angewendet
            float delta = heights.get(i);
            // Top and bottom move by the same delta, so the layer keeps its thickness.
            data.topHeight[key]    += delta;
            data.bottomHeight[key] += delta;
            markVertexDirty(vx, vz);
        }
    }

    // ──────────────────────── Chunk-Management ────────────────────────

    private void markVertexDirty(int vx, int vz) {
        // A vertex is a corner of up to four cells, at vx−1..vx and vz−1..vz. For example, vertex
        // (16, 0) touches cells 15 and 16, which lie in chunks 0 and 1, so both chunks are
        // rebuilt.
        for (int dz = -1; dz <= 0; dz++)
            for (int dx = -1; dx <= 0; dx++) {
                int cx = vx + dx, cz = vz + dz;
                if (cx < 0 || cx >= UpperLayerData.CELLS) continue;
                if (cz < 0 || cz >= UpperLayerData.CELLS) continue;
                markCellDirty(cx, cz);
            }
    }

    private void markCellDirty(int cx, int cz) {
        if (cx < 0 || cx >= UpperLayerData.CELLS) return;
        if (cz < 0 || cz >= UpperLayerData.CELLS) return;
        // The cell-to-chunk mapping uses the mesher's 16 cells per chunk; for example, cell (37,
        // 5) maps to chunk (2, 0), index 2.
        int ckx = cx / 16, ckz = cz / 16;
        dirtyChunks[ckx + ckz * CHUNKS_PER_AXIS] = true;
    }

    private void rebuildChunk(int chunk) {
        // Reverses the index layout; for example, chunk 65 gives ckx = 1 and ckz = 2.
        int ckx = chunk % CHUNKS_PER_AXIS;
        int ckz = chunk / CHUNKS_PER_AXIS;

        Mesh mesh = UpperLayerMesher.buildChunk(data, ckx, ckz);
        // An all-hole chunk loses its geometry; one that becomes solid again gets a new geometry
        // below.
        if (mesh == null) {
            if (chunkGeos[chunk] != null) {
                upperNode.detachChild(chunkGeos[chunk]);
                chunkGeos[chunk] = null;
            }
            return;
        }
        // Existing geometries keep their place in the node and their material, and only swap
        // meshes.
        if (chunkGeos[chunk] == null) {
            Geometry g = new Geometry("chunk_" + ckx + "_" + ckz, mesh);
            g.setMaterial(chunkMat);
            upperNode.attachChild(g);
            chunkGeos[chunk] = g;
        } else {
            chunkGeos[chunk].setMesh(mesh);
        }
    }
}
