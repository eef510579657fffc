package de.ixlerel.editor.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.AbstractControl;
import com.jme3.terrain.geomipmap.TerrainQuad;
import com.jme3.util.BufferUtils;

import de.ixlerel.common.MapData;
import de.ixlerel.editor.SharedInput;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Grass system for the map editor.
 *
 * Key design points:
 *   - Terrain is 4096×4096 WU, 512×512 quads  →  SPLAT_SIZE = 513
 *   - Density is stored per splat pixel in a SPLAT_SIZE × SPLAT_SIZE byte map
 *   - MAX_BLADES_PER_PIXEL = 3  (per sample point)
 *   - CHUNK_SIZE = 128 WU  →  32×32 = 1024 chunks total
 *   - Material: "MatDefs/Grass.j3md", Unshaded fallback
 *   - GrassVisibilityControl: hides chunks beyond GRASS_FAR_DIST (400 WU)
 *   - X-crossed blade geometry (+ shape)
 *   - no face culling
 */
public class PlacedObjectState extends BaseAppState {

    // ── World constants ───────────────────────────────────────────────────────
    private static final int   TERRAIN_HALF     = 2048;
    private static final float WORLD_SIZE       = 4096f;

    private static final int   SPLAT_SIZE       = 513;               // 512+1
    /**
     * 4096 / 512 = 8 WU per pixel. Pixel 0 lies at world -2048 and pixel 512 at +2048, so the last
     * pixel sits on the far edge.
     */
    private static final float SPLAT_WE_PER_PX  = WORLD_SIZE / (SPLAT_SIZE - 1); // 8.0

    private static final int   CHUNK_SIZE       = 128;
    /**
     * One chunk spans 128 / 8 = 16 splat pixels per axis.
     */
    private static final int   CHUNKS_PER_AXIS  = (int)(WORLD_SIZE / CHUNK_SIZE); // 32
    private static final int   CHUNK_COUNT      = CHUNKS_PER_AXIS * CHUNKS_PER_AXIS; // 1024

    private static final int   MAX_BLADES_PER_PIXEL = 3;
    private static final float BLADE_WIDTH_FACTOR   = 0.18f;

    private static final float GRASS_FAR_DIST    = 400f;
    /**
     * The squared value lets the per-frame check skip a square root.
     */
    private static final float GRASS_FAR_DIST_SQ = GRASS_FAR_DIST * GRASS_FAR_DIST; // 160000 WU²

    /**
     * This caps GL-thread work. After loading a map, all 1024 dirty chunks take 342 frames to
     * rebuild.
     */
    private static final int MAX_REBUILDS_PER_FRAME = 3;

    // ── State ─────────────────────────────────────────────────────────────────
    private final SharedInput  input;
    private Camera             cam;
    /**
     * While this is null, queued grass edits are dropped and chunk rebuilds wait for it.
     */
    private TerrainQuad        terrain;       // nullable until setTerrain()

    private Node               grassNode;
    private Material           grassMat;

    /** 513×513 density byte map. 0=no grass, 255=full density. */
    private byte[]             densityMap;

    /**
     * Index is cx + cz * 32, where cx and cz are chunk columns and rows from the -2048 corner.
     */
    private final boolean[]          dirtyChunks = new boolean[CHUNK_COUNT];
    private final Geometry[]         chunkGeos   = new Geometry[CHUNK_COUNT];

    // ── Construction ──────────────────────────────────────────────────────────

    public PlacedObjectState(SharedInput input, MapData data) {
        this.input = input;
        densityMap = new byte[SPLAT_SIZE * SPLAT_SIZE];
        if (data != null && data.grassDensity != null) {
            // grassDensity must hold at least 513 * 513 = 263169 bytes, or arraycopy throws. The
            // data is copied, so later edits do not touch MapData.
            System.arraycopy(data.grassDensity, 0, densityMap, 0, densityMap.length);
            // Mark all chunks dirty so geometry is rebuilt on the next updates
            Arrays.fill(dirtyChunks, true);
        }
    }

    /** Sets the terrain used for ray-casts and blade heights. */
    public void setTerrain(TerrainQuad terrain) { this.terrain = terrain; }

    /** Returns the density map for serialisation on save. */
    public byte[] getDensityMap() { return densityMap; }

    // ── BaseAppState lifecycle ────────────────────────────────────────────────

    @Override
    protected void initialize(Application app) {
        cam = app.getCamera();

        grassNode = new Node("grassNode");
        ((SimpleApplication) app).getRootNode().attachChild(grassNode);

        // One material instance is shared by every chunk geometry.
        grassMat = buildGrassMaterial(app.getAssetManager());
    }

    @Override protected void cleanup(Application app) {
        ((SimpleApplication) app).getRootNode().detachChild(grassNode);
    }
    @Override protected void onEnable()  { grassNode.setCullHint(Spatial.CullHint.Inherit); }
    /**
     * CullHint.Always on the node hides all chunks, whatever their own controls set.
     */
    @Override protected void onDisable() { grassNode.setCullHint(Spatial.CullHint.Always); }

    @Override
    public void update(float tpf) {
        // Edits run first, so chunks they dirty can be rebuilt in the same frame within the
        // per-frame cap.
        processGrassEdits();
        rebuildDirtyChunks();
        // Visibility is handled by GrassVisibilityControl per chunk.
    }

    // ── Material ─────────────────────────────────────────────────────────────

    private Material buildGrassMaterial(AssetManager am) {
        try {
            Material m = new Material(am, "MatDefs/Grass.j3md");
            m.setColor("Color",        new ColorRGBA(0.25f, 0.70f, 0.15f, 1.0f));
            m.setFloat("WindSpeed",    0.5f);
            m.setFloat("WindStrength", 0.12f);
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return m;
        } catch (Exception e) {
            // Fallback: Unshaded so grass is at least visible if Grass.j3md cannot be loaded
            System.err.println("[PlacedObjectState] Grass.j3md nicht gefunden, Fallback: " + e.getMessage());
            Material m = new Material(am, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.22f, 0.68f, 0.12f, 1.0f));
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return m;
        }
    }

    // ── Edit-Queue processing (input from UI, GL-thread) ────────────────────

    private void processGrassEdits() {
        SharedInput.GrassEdit edit;
        while ((edit = input.grassEditQueue.poll()) != null) {
            // The edit is already polled here, so skipping it discards it for good.
            if (terrain == null) continue;

            // Convert screen coords → world position via ray-cast against terrain
            float sx = (float)(edit.screenX() * input.viewportScaleX);
            // The y axis is flipped because jME screen coordinates start at the bottom left, while
            // the canvas starts at the top.
            float sy = cam.getHeight() - (float)(edit.screenY() * input.viewportScaleY);

            Vector3f near = cam.getWorldCoordinates(
                    new Vector2f(sx, sy), 0f);
            Vector3f far  = cam.getWorldCoordinates(
                    new Vector2f(sx, sy), 1f);
            Vector3f dir  = far.subtract(near).normalizeLocal();

            CollisionResults results =
                    new CollisionResults();
            terrain.collideWith(new Ray(near, dir), results);
            // A ray that misses the terrain paints nothing.
            if (results.size() == 0) continue;
            // Use closest hit on terrain
            Vector3f hit = results.getClosestCollision().getContactPoint();

            float brushRadius = (float) input.grassTool.brushRadius.getValue();
            paintDensity(hit.x, hit.z, brushRadius, edit.action());
        }
    }

    /**
     * Writes density in a circular brush around world position (wx, wz).
     * Only affects bytes within brushRadius.
     * action > 0 → raise density, otherwise → lower.
     */
    private void paintDensity(float wx, float wz, float brushRadius, int action) {
        // Center pixel (rounded)
        int cx = Math.round((wx + TERRAIN_HALF) / SPLAT_WE_PER_PX);
        // Rounds to the nearest pixel. For example, wx = 0 gives 2048 / 8 = 256, the centre pixel.
        int cz = Math.round((wz + TERRAIN_HALF) / SPLAT_WE_PER_PX);

        // How many pixels cover brushRadius WU in both directions
        int pradius = (int) Math.ceil(brushRadius / SPLAT_WE_PER_PX);

        // A density setting of 10 gives 1.0, so the brush centre (weight 1) adds 40 per edit, and
        // the rim tends toward 0.
        float maxDensityValue = (float) input.grassTool.density.getValue() / 10f;

        for (int dz = -pradius; dz <= pradius; dz++) {
            int pz = cz + dz;
            if (pz < 0 || pz >= SPLAT_SIZE) continue;
            for (int dx = -pradius; dx <= pradius; dx++) {
                int px = cx + dx;
                if (px < 0 || px >= SPLAT_SIZE) continue;
                // Only paint inside the circular brush
                float dworld = FastMath.sqrt(dx*dx + dz*dz) * SPLAT_WE_PER_PX;
                // The rim is excluded, where the weight would be 0. A brushRadius of 0 paints
                // nothing because dworld 0 >= 0.
                if (dworld >= brushRadius) continue;
                // Smooth falloff: full strength inside, soft at edge
                float weight = 0.5f * (1f + FastMath.cos(
                        FastMath.PI * (dworld / brushRadius)));
                // Scale to a reasonable per-frame delta
                int delta = (int)(maxDensityValue * weight * 40f);
                int idx = pz * SPLAT_SIZE + px;
                int cur = densityMap[idx] & 0xFF;
                // Values are clamped to 0..255 so the byte never wraps.
                int next = (action > 0) ? Math.min(255, cur + delta) : Math.max(0, cur - delta);
                if (next != cur) {
                    densityMap[idx] = (byte) next;
                    // Only changed pixels dirty a chunk, which is pixel / 16 on each axis.
                    markChunkDirtyAtPixel(px, pz);
                }
            }
        }
    }

    /**
     * Marks the chunks containing the given positions dirty so the grass
     * blades follow the new terrain heights.
     */
    public void adjustObjectHeights(List<Vector2f> positions,
                                    List<Float> heights) {
        for (Vector2f pos : positions) {
            // pos.y holds the world z coordinate. Positions outside the map are ignored.
            int cx = (int)((pos.x + TERRAIN_HALF) / CHUNK_SIZE);
            int cz = (int)((pos.y + TERRAIN_HALF) / CHUNK_SIZE);
            if (cx >= 0 && cx < CHUNKS_PER_AXIS && cz >= 0 && cz < CHUNKS_PER_AXIS)
                dirtyChunks[cx + cz * CHUNKS_PER_AXIS] = true;
        }
    }

    // ── Chunk rebuild ─────────────────────────────────────────────────────────

    private void rebuildDirtyChunks() {
        // Without terrain no chunk can be built; the dirty flags stay set until setTerrain().
        if (terrain == null) return;
        int rebuilt = 0;
        // The scan starts at index 0 every frame, so low-index chunks are rebuilt first.
        for (int i = 0; i < CHUNK_COUNT && rebuilt < MAX_REBUILDS_PER_FRAME; i++) {
            if (!dirtyChunks[i]) continue;
            rebuildChunk(i);
            dirtyChunks[i] = false;
            rebuilt++;
        }
    }

    private void markChunkDirtyAtPixel(int px, int pz) {
        float wx = px * SPLAT_WE_PER_PX - TERRAIN_HALF;
        float wz = pz * SPLAT_WE_PER_PX - TERRAIN_HALF;
        int cx = (int)((wx + TERRAIN_HALF) / CHUNK_SIZE);
        int cz = (int)((wz + TERRAIN_HALF) / CHUNK_SIZE);
        // A pixel on a chunk edge is drawn by both neighbouring chunks (inclusive bounds in
        // rebuildChunk), so the lower chunk on that axis is marked as well.
        int cxLow = (wx + TERRAIN_HALF) % CHUNK_SIZE == 0 ? cx - 1 : cx;
        int czLow = (wz + TERRAIN_HALF) % CHUNK_SIZE == 0 ? cz - 1 : cz;
        for (int z = czLow; z <= cz; z++)
            for (int x = cxLow; x <= cx; x++)
                if (x >= 0 && x < CHUNKS_PER_AXIS && z >= 0 && z < CHUNKS_PER_AXIS)
                    dirtyChunks[x + z * CHUNKS_PER_AXIS] = true;
    }

    private void rebuildChunk(int chunkIdx) {
        if (terrain == null) return;

        int chunkX = chunkIdx % CHUNKS_PER_AXIS;
        int chunkZ = chunkIdx / CHUNKS_PER_AXIS;

        // Pixel range for this chunk
        float startX = -TERRAIN_HALF + chunkX * CHUNK_SIZE;
        float startZ = -TERRAIN_HALF + chunkZ * CHUNK_SIZE;

        int pxMin = Math.max(0,            (int)((startX + TERRAIN_HALF) / SPLAT_WE_PER_PX));
        int pzMin = Math.max(0,            (int)((startZ + TERRAIN_HALF) / SPLAT_WE_PER_PX));
        // Both bounds are inclusive, so a chunk covers 17 pixels. For example, chunk 0 covers px
        // 0..16 and shares its edge pixel with chunk 1.
        int pxMax = Math.min(SPLAT_SIZE-1, (int)((startX + CHUNK_SIZE + TERRAIN_HALF) / SPLAT_WE_PER_PX));
        int pzMax = Math.min(SPLAT_SIZE-1, (int)((startZ + CHUNK_SIZE + TERRAIN_HALF) / SPLAT_WE_PER_PX));

        float grassHeightWU = (float) input.grassTool.grassHeight.getValue();

        // Collect blade data
        List<float[]> blades = new ArrayList<>(); // {x, y, z, heightWU}

        for (int pz = pzMin; pz <= pzMax; pz++) {
            for (int px = pxMin; px <= pxMax; px++) {
                int dens = densityMap[pz * SPLAT_SIZE + px] & 0xFF;
                // A zero density gives no blades. Values 1–169 give 1 blade, 170–254 give 2, and
                // only 255 gives 3.
                if (dens == 0) continue;

                // density 1-255 → number of blades 1-MAX_BLADES
                int strands = Math.max(1, (int)((dens / 255f) * MAX_BLADES_PER_PIXEL));

                // Deterministic per-pixel seed so blades stay stable across rebuilds
                Random rng = new Random(px * 100003L + pz);

                float bwx = px * SPLAT_WE_PER_PX - TERRAIN_HALF;
                float bwz = pz * SPLAT_WE_PER_PX - TERRAIN_HALF;

                for (int s = 0; s < strands; s++) {
                    // Jitter is ±4 WU around the pixel centre. The fixed seed reproduces the same
                    // positions on every rebuild.
                    float x = bwx + (rng.nextFloat() - 0.5f) * SPLAT_WE_PER_PX;
                    float z = bwz + (rng.nextFloat() - 0.5f) * SPLAT_WE_PER_PX;
                    float y = terrain.getHeight(new Vector2f(x, z));
                    // NaN means the point lies outside the terrain, and such a blade is skipped.
                    // The kept height is 0.7–1.3 times grassHeight.
                    if (Float.isNaN(y)) continue;

                    // Small random height variation for organic look
                    float h = grassHeightWU * (0.7f + rng.nextFloat() * 0.6f);
                    blades.add(new float[]{x, y, z, h});
                }
            }
        }

        // Remove old geometry
        if (chunkGeos[chunkIdx] != null) {
            grassNode.detachChild(chunkGeos[chunkIdx]);
            chunkGeos[chunkIdx] = null;
        }

        // An emptied chunk keeps no geometry. The old one is already detached above.
        if (blades.isEmpty()) return;

        Mesh mesh = buildGrassMesh(blades);

        // World center of chunk, used for the distance check
        float chunkCenterX = startX + CHUNK_SIZE * 0.5f;
        // The centre is taken at y = 0, so camera height counts toward the 400 WU visibility
        // distance.
        float chunkCenterZ = startZ + CHUNK_SIZE * 0.5f;

        Geometry geo = new Geometry("grassChunk_" + chunkIdx, mesh);
        geo.setMaterial(grassMat);

        // Give each chunk its own GrassVisibilityControl
        geo.addControl(new GrassVisibilityControl(cam,
                new Vector3f(chunkCenterX, 0, chunkCenterZ)));

        grassNode.attachChild(geo);
        chunkGeos[chunkIdx] = geo;
    }

    // ── Mesh builder ──────────────────────────────────────────────────────────

    /**
     * Builds the blade mesh: each blade is two crossed vertical quads
     * (one in the X/Y plane, one in the Z/Y plane), 8 verts and 4 triangles.
     */
    private static Mesh buildGrassMesh(List<float[]> blades) {
        int n = blades.size();

        // Each blade = 8 unique verts (4 for X1 plane, 4 for X2 plane)
        FloatBuffer pos = BufferUtils.createFloatBuffer(n * 8 * 3);
        FloatBuffer uv  = BufferUtils.createFloatBuffer(n * 8 * 2);
        IntBuffer   idx = BufferUtils.createIntBuffer(n * 12);          // 4 triangles * 3 verts

        int base = 0;
        for (float[] b : blades) {
            float bx = b[0], by = b[1], bz = b[2], h = b[3];
            // Half-width is 0.18 * h, with a floor of 0.05. For example, h = 1 gives a blade 0.36
            // WU wide.
            float hw = Math.max(0.05f, h * BLADE_WIDTH_FACTOR);  // half-width

            // --- X1 quad (along X axis) ---
            // BL,  BR,  TR,  TL
            pos.put(bx-hw).put(by)  .put(bz);   uv.put(0f).put(0f);
            pos.put(bx+hw).put(by)  .put(bz);   uv.put(1f).put(0f);
            pos.put(bx+hw).put(by+h).put(bz);   uv.put(1f).put(1f);
            pos.put(bx-hw).put(by+h).put(bz);   uv.put(0f).put(1f);

            // --- X2 quad (along Z axis) ---
            // BL,  BR,  TR,  TL
            pos.put(bx).put(by)  .put(bz-hw);   uv.put(0f).put(0f);
            pos.put(bx).put(by)  .put(bz+hw);   uv.put(1f).put(0f);
            pos.put(bx).put(by+h).put(bz+hw);   uv.put(1f).put(1f);
            pos.put(bx).put(by+h).put(bz-hw);   uv.put(0f).put(1f);

            // X1 quad
            idx.put(base+0).put(base+1).put(base+2);
            // Winding order does not matter because both materials disable face culling.
            idx.put(base+0).put(base+2).put(base+3);
            // X2 quad
            idx.put(base+4).put(base+5).put(base+6);
            idx.put(base+4).put(base+6).put(base+7);
            // Eight vertices per blade. An int index buffer allows more than 65535 vertices per
            // chunk.
            base += 8;
        }

        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position,  3, pos);
        mesh.setBuffer(VertexBuffer.Type.TexCoord,  2, uv);
        mesh.setBuffer(VertexBuffer.Type.Index,     3, idx);
        // The bound must be recomputed, or the chunk would be culled with an empty bound.
        mesh.updateBound();
        return mesh;
    }

    // ── GrassVisibilityControl ───────────────────────────────────────────────
    
    private static final class GrassVisibilityControl extends AbstractControl {
        private final Camera        cam;
        private final Vector3f center;

        GrassVisibilityControl(Camera cam, Vector3f center) {
            this.cam    = cam;
            this.center = center;
        }

        @Override
        protected void controlUpdate(float tpf) {
            float distSq = cam.getLocation().distanceSquared(center);
            // Each chunk is hidden past 400 WU from its centre and inherits the node's hint
            // otherwise.
            spatial.setCullHint(distSq > GRASS_FAR_DIST_SQ
                    ? Spatial.CullHint.Always
                    : Spatial.CullHint.Inherit);
        }

        @Override protected void controlRender(RenderManager rm, ViewPort vp) {}
    }
}
