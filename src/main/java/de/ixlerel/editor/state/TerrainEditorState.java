/*
 * Runs a terrain editor as a jME app state. It builds a 4097-sample heightmap terrain with a
 * three-layer splat texture, a water plane, a grid, a sky and a brush disc. Each frame it turns
 * queued screen positions from the shared input object into ray hits that raise, lower, smooth or
 * paint the terrain or edit the upper layer. Map data is loaded once in initialize and handed to
 * the upper-layer and placed-object states created in buildScene, and height edits are forwarded
 * to both so they follow the ground. The splatmap is kept twice: as three byte arrays that saving
 * reads, and as an RGBA buffer behind the material's alpha texture. Painting writes both.
 */
package de.ixlerel.editor.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.collision.CollisionResults;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.terrain.geomipmap.TerrainLodControl;
import com.jme3.terrain.geomipmap.TerrainQuad;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.util.BufferUtils;
import com.jme3.util.SkyFactory;

import de.ixlerel.common.MapData;
import de.ixlerel.common.MapIO;
import de.ixlerel.editor.SharedInput;
import de.ixlerel.editor.tool.HeightTool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Terrain-Editor: Höhen, obere Ebene, Löcher und Texturen pinseln.
 * Kamera: Vorwärts/Rückwärts/Links/Rechts = Bewegung, Hoch/Runter = Orbit, Maus = frei drehen.
 * Ursprung (0,0) = Kartenmitte.
 */
public class TerrainEditorState extends BaseAppState {

    /**
     * Heightmap samples and world units line up one to one, so a world x of -2048..2048 becomes
     * sample 0..4096 by adding WORLD_HALF.
     */
    private static final int    TERRAIN_SIZE = 4096;
    /**
     * TerrainQuad needs a power of two plus one, so a height array holds 4097 * 4097 = 16,785,409
     * floats.
     */
    private static final int    TOTAL_SIZE   = TERRAIN_SIZE + 1; // 4097
    /**
     * Also a power of two plus one, so TerrainQuad can split the map into patches of this size.
     */
    private static final int    PATCH_SIZE   = 65;               // 64 Quads pro Tile
    /**
     * Each of the three channel arrays holds 513 * 513 = 263,169 bytes, stored row-major as row *
     * 513 + column.
     */
    private static final int    SPLAT_SIZE   = 513;              // (4096 / 8) + 1
    /**
     * Added to world coordinates to turn them into sample or pixel indices counted from the map's
     * corner, and subtracted to go back.
     */
    private static final float  WORLD_HALF   = TERRAIN_SIZE / 2f; // 2048

    /** Welteinheiten pro Splatmap-Pixel (4096 / 512). */
    private static final float SPLAT_WE_PER_PX = (float) TERRAIN_SIZE / (SPLAT_SIZE - 1);

    /**
     * World units per second, scaled by tpf; at 60 frames per second that is 5 units per frame.
     */
    private static final float CAM_SPEED  = 300f;
    /**
     * Radians per second for the orbit keys.
     */
    private static final float ORBIT_SPEED = 1.5f;
    /**
     * Radians per pixel of mouse movement, so 100 pixels turn the view by 0.3 rad.
     */
    private static final float MOUSE_SENS = 0.003f;

    private SimpleApplication app;
    private Camera            cam;
    private AssetManager      assets;
    private Node              rootNode;
    /**
     * Carries edit queues, tool settings, key flags and status messages, and is read or written
     * here every frame.
     */
    private final SharedInput input;

    /**
     * Created in buildScene and used by every raycast, so the edit and indicator methods rely on
     * onEnable having run.
     */
    private TerrainQuad   terrain;
    private Geometry      brushIndicator;
    /**
     * Both child states are created in buildScene and stay null before it, which the save and edit
     * code checks.
     */
    private UpperLayerState      upperLayerState;
    private PlacedObjectState    placedObjectState;
    /**
     * Set at most once, in initialize, and passed unchanged to buildTerrain, initSplatmap and both
     * child states.
     */
    private MapData              loadedMapData;    // null wenn keine Karte geladen wurde

    // Splatmap-Arrays
    private byte[]    splatR, splatG, splatB;
    /**
     * Interleaves R, G, B and a zero alpha byte per pixel, so pixel idx starts at byte idx * 4; it
     * backs splatImage, which backs splatTex, the material's Alpha map.
     */
    private ByteBuffer splatBuf;
    private Image     splatImage;
    private Texture2D splatTex;

    // Kamera-Rotationszustand: Blick nach -Z zur Kartenmitte (jME schaut ungedreht nach +Z),
    // positiver Pitch = abwärts
    private float camYaw   = FastMath.PI;
    /**
     * Together with camPos this aims the first view at the map centre: at height 800 and pitch 1
     * rad the line of sight drops 800 units over 800 / tan(1) ≈ 514 horizontal units, which is
     * exactly camPos.z.
     */
    private float camPitch = 1.0f;   // ~57° geneigt

    // Initialposition: über Terrain-Mittelpunkt (0,0,0)
    private final Vector3f camPos = new Vector3f(0, 800,
        (float)(800 / Math.tan(1.0)));

    /**
     * Applies to each of the three edit queues separately, so up to six edits run in one frame and
     * the rest wait in their queues.
     */
    private static final int MAX_EDITS_PER_FRAME = 2;

    // ------------------------------------------------------------------

    public TerrainEditorState(SharedInput input) {
        // Only keeps the shared input; camera, assets and scene are taken in initialize and
        // onEnable, after the state is attached.
        this.input = input;
    }

    @Override
    protected void initialize(Application application) {
        // The cast requires a SimpleApplication, because the root node and the state manager come
        // from it.
        this.app     = (SimpleApplication) application;
        this.cam     = application.getCamera();
        this.assets  = application.getAssetManager();
        this.rootNode = app.getRootNode();

        // 8000 units reach past the map's diagonal of about 5793 units.
        cam.setFrustumFar(8000f);

        // Vorhandene Karte laden (falls MapIO.exists())
        if (MapIO.exists()) {
            // A failed load leaves loadedMapData null, so buildScene falls back to the flat
            // terrain and the default splatmap.
            try {
                loadedMapData = MapIO.load();
                System.out.println("[TerrainEditor] Karte geladen: " + MapIO.getMapPath());
            } catch (IOException ex) {
                // Im Status-Feld unter „Speichern“ sichtbar, bevor ein Speichern die Datei ersetzt
                input.saveStatusMsg = "Karte nicht ladbar: " + ex.getMessage();
                System.err.println("[TerrainEditor] " + input.saveStatusMsg);
            }
        }
    }

    @Override
    protected void onEnable() {
        // The scene and the child states are built on every enable; the camera transform is
        // applied here so the first frame already uses camYaw, camPitch and camPos.
        buildScene();
        applyCameraTransform();
    }

    @Override
    protected void onDisable()  { rootNode.detachAllChildren(); }

    @Override
    protected void cleanup(Application application) { }

    // ==================================================================
    // Szene aufbauen
    // ==================================================================

    private void buildScene() {
        // Sonnenlicht
        DirectionalLight sun = new DirectionalLight();
        // Normalized so the light points down and toward -X and -Z; colour components above 1
        // brighten the lit side beyond the texture colour.
        sun.setDirection(new Vector3f(-0.5f, -1.0f, -0.5f).normalizeLocal());
        sun.setColor(new ColorRGBA(1.2f, 1.1f, 0.9f, 1f));
        rootNode.addLight(sun);

        DirectionalLight fill = new DirectionalLight();
        // A second light pointing straight down, so slopes facing away from the sun still get
        // direct light.
        fill.setDirection(Vector3f.UNIT_Y.negate());
        fill.setColor(new ColorRGBA(0.8f, 0.8f, 0.8f, 1f));
        rootNode.addLight(fill);

        AmbientLight ambient = new AmbientLight(new ColorRGBA(0.35f, 0.38f, 0.45f, 1));
        rootNode.addLight(ambient);

        // Terrain
        terrain = buildTerrain();
        rootNode.attachChild(terrain);

        // Obere Ebene
        upperLayerState = new UpperLayerState(input, loadedMapData);
        // Both child states get the same loaded map, which may be null, and are attached through
        // the state manager so they receive their own updates.
        app.getStateManager().attach(upperLayerState);

        // Objekt-Platzierung (bekommt das Terrain übergeben)
        placedObjectState = new PlacedObjectState(input, loadedMapData);
        // The object state is given the terrain built just above before it is attached.
        placedObjectState.setTerrain(terrain);
        app.getStateManager().attach(placedObjectState);

        // Wasser (vereinfachte Ebene)
        rootNode.attachChild(buildWater());

        // Grid knapp über Y = 1
        rootNode.attachChild(buildGrid());

        // Pinselindikator
        brushIndicator = buildBrushIndicator();
        // Kept in a field so updateBrushIndicator can move, scale and hide it each frame.
        rootNode.attachChild(brushIndicator);

        // Skybox, sonst einfarbiger Hintergrund
        try {
            // Any exception while building the sky leads to a plain blue background instead, so
            // scene building carries on.
            rootNode.attachChild(SkyFactory.createSky(assets,
                "Textures/Sky/Bright/BrightSky.dds",
                SkyFactory.EnvMapType.CubeMap));
        } catch (Exception ex) {
            app.getViewPort().setBackgroundColor(new ColorRGBA(0.45f, 0.6f, 0.8f, 1));
        }
    }

    private TerrainQuad buildTerrain() {
        float[] heights;
        // With loaded data the map's own height array goes to TerrainQuad, and it must hold
        // TOTAL_SIZE * TOTAL_SIZE values.
        if (loadedMapData != null) {
            // Bestehende Höhendaten verwenden
            heights = loadedMapData.terrainHeight;
        } else {
            // Flache Ebene (Höhe = 1 Einheit überall)
            heights = new float[TOTAL_SIZE * TOTAL_SIZE];
            // A flat default at height 1 lies above the water at 0.01 and just below the grid at
            // 1.05.
            Arrays.fill(heights, 1f);
        }

        // 65-sample patches of 64 quads each split the 4096-quad map into 64 by 64 patches.
        TerrainQuad t = new TerrainQuad("terrain", PATCH_SIZE, TOTAL_SIZE, heights);
        // The LOD control picks each patch's detail from its distance to cam.
        t.addControl(new TerrainLodControl(t, cam));

        // Splatmap initialisieren (geladen oder Standard)
        initSplatmap();
        // initSplatmap must run first, because buildTerrainMaterial binds splatTex as the Alpha
        // map.
        t.setMaterial(buildTerrainMaterial());

        return t;
    }

    private void initSplatmap() {
        final int pixels = SPLAT_SIZE * SPLAT_SIZE;

        if (loadedMapData != null) {
            // Cloned, so painting changes these copies and not the loaded arrays; each must hold
            // at least SPLAT_SIZE * SPLAT_SIZE bytes for the copy loop below.
            splatR = loadedMapData.splatR.clone();
            splatG = loadedMapData.splatG.clone();
            splatB = loadedMapData.splatB.clone();
            // Wenn Splatmap komplett leer (alle 0): Standard-Textur R=255 setzen
            boolean allZero = true;
            // Only R is tested; when R is all zero only R is filled, and the loaded G and B stay
            // as they are.
            for (byte b : splatR) { if (b != 0) { allZero = false; break; } }
            if (allZero) Arrays.fill(splatR, (byte) 255); // Layer 1 (Gras)
        } else {
            splatR = new byte[pixels];
            splatG = new byte[pixels];
            splatB = new byte[pixels];
            // Standardmäßig Textur 1 (Gras): R = 255
            Arrays.fill(splatR, (byte) 255);
        }

        // 4 bytes per pixel, so 263,169 pixels make 1,052,676 bytes.
        splatBuf = BufferUtils.createByteBuffer(pixels * 4);
        for (int i = 0; i < pixels; i++) {
            splatBuf.put(splatR[i]);
            splatBuf.put(splatG[i]);
            splatBuf.put(splatB[i]);
            splatBuf.put((byte) 0);
        }
        // flip sets the limit to the bytes written and the position back to 0, so the image reads
        // the buffer from its start.
        splatBuf.flip();

        splatImage = new Image(Image.Format.RGBA8, SPLAT_SIZE, SPLAT_SIZE, splatBuf);
        splatTex = new Texture2D(splatImage);
        // EdgeClamp stops border pixels from blending with the opposite edge, and bilinear
        // filtering smooths the weights between 8-unit pixels.
        splatTex.setWrap(Texture.WrapMode.EdgeClamp);
        splatTex.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        splatTex.setMagFilter(Texture.MagFilter.Bilinear);
    }

    private Material buildTerrainMaterial() {
        // The jME terrain material weights Tex1, Tex2 and Tex3 by the R, G and B channels of the
        // Alpha texture.
        Material mat = new Material(assets, "Common/MatDefs/Terrain/Terrain.j3md");

        // Each layer falls back to a flat colour if its image can't be loaded, so the material
        // always gets three textures.
        Texture tex1 = loadOrFallback("Textures/Terrain/splat/grass.jpg",  new ColorRGBA(0.28f, 0.58f, 0.18f, 1));
        Texture tex2 = loadOrFallback("Textures/Terrain/splat/road.jpg",       new ColorRGBA(0.55f, 0.50f, 0.40f, 1));
        Texture tex3 = loadOrFallback("Textures/Terrain/splat/Gravel.jpg",   new ColorRGBA(0.45f, 0.35f, 0.25f, 1));

        // Repeat is needed because the scale below stretches texture coordinates far beyond 1.
        for (Texture tx : List.of(tex1, tex2, tex3))
            tx.setWrap(Texture.WrapMode.Repeat);

        // Texturkoordinaten-Skala je Layer
        mat.setTexture("Tex1",        tex1);
        // A scale of 512 tiles each texture 512 times across the 4096-unit map, one tile per 8
        // world units.
        mat.setFloat  ("Tex1Scale",   512f);
        mat.setTexture("Tex2",        tex2);
        mat.setFloat  ("Tex2Scale",   512f);
        mat.setTexture("Tex3",        tex3);
        mat.setFloat  ("Tex3Scale",   512f);
        mat.setTexture("Alpha",       splatTex);
        return mat;
    }

    /** Lädt eine Textur oder erstellt einen 1×1-Farb-Fallback. */
    private Texture loadOrFallback(String path, ColorRGBA fallbackColor) {
        try {
            // Any exception while loading, not only a missing file, leads to the fallback.
            return assets.loadTexture(path);
        } catch (Exception ex) {
            // Each float channel is multiplied by 255 and truncated to a byte, so 0.28 gives 71.
            ByteBuffer buf = BufferUtils.createByteBuffer(4);
            buf.put((byte)(fallbackColor.r * 255));
            buf.put((byte)(fallbackColor.g * 255));
            buf.put((byte)(fallbackColor.b * 255));
            buf.put((byte)(fallbackColor.a * 255));
            buf.flip();
            return new Texture2D(new Image(Image.Format.RGBA8, 1, 1, buf));
        }
    }

    /**
     * Malt Texturfarbe in ein rundes Gebiet der Splatmap.
     * @param contactPoint  Weltkoordinaten auf dem Terrain
     * @param delta         Pinselstärke
     * @param layer         Ziel-Layer: 0 = nur R, 1 = G, 2 = B
     */
    private void applyTexturePaint(Vector3f contactPoint, float delta, int layer) {
        // In world units; only pixels whose distance from the hit is below the radius change, so a
        // radius of 0 paints nothing.
        final float radius = (float) input.textureTool.brushRadius.getValue();

        // Weltkoordinaten → Splatmap-Pixel
        int cx = Math.round((contactPoint.x + WORLD_HALF) / SPLAT_WE_PER_PX);
        // A world coordinate of -2048 gives pixel 0, 0 gives 256, and 2048 gives 512. Rows run
        // against world z, because TerrainQuad's texture v does: z = -2048 gives row 512.
        int cz = Math.round((WORLD_HALF - contactPoint.z) / SPLAT_WE_PER_PX);
        // Half-width in pixels of the square that is scanned, rounded up: radius 20 gives 3, and
        // then dx = 2, dz = 1 at sqrt(5) * 8 ≈ 17.9 units lies inside while dx = 3 at 24 units
        // does not.
        int pr = (int) Math.ceil(radius / SPLAT_WE_PER_PX);

        boolean changed = false;
        for (int dz = -pr; dz <= pr; dz++) {
            int pz = cz + dz;
            // Rows and columns outside 0..512 are skipped, so a brush at the map edge paints only
            // the part that lies on the map.
            if (pz < 0 || pz >= SPLAT_SIZE) continue;
            for (int dx = -pr; dx <= pr; dx++) {
                int px = cx + dx;
                if (px < 0 || px >= SPLAT_SIZE) continue;

                float dist = FastMath.sqrt(dx * dx + dz * dz) * SPLAT_WE_PER_PX;
                if (dist >= radius) continue;

                // Cosinus-Falloff
                float t = dist / radius;
                // Falls from delta at the centre to 0 at the rim; at half the radius it is delta *
                // 0.5.
                float strength = delta * (1f + FastMath.cos(FastMath.PI * t)) * 0.5f;

                int idx = pz * SPLAT_SIZE + px;

                // Aktuelle Gewichte lesen
                float g = (splatG[idx] & 0xFF) / 255f;
                float b = (splatB[idx] & 0xFF) / 255f;

                // G und B in Richtung des Ziel-Layers mischen
                float targetG = (layer == 1) ? 1f : 0f;
                float targetB = (layer == 2) ? 1f : 0f;
                // Linear blend toward the target: with g = 0, layer 1 and strength 0.4, newG is
                // 0.4 and is stored as 102. Layer 0, or any index other than 1 and 2, pulls both G
                // and B toward 0, so R's texture shows through.
                float newG = g + (targetG - g) * strength;
                float newB = b + (targetB - b) * strength;
                // R bleibt 1.0 (Layer 0 = Standard-Untergrund)
                splatR[idx] = (byte) 255;
                // The byte cast stores 128..255 as negative values, and the reads above use & 0xFF
                // to get them back as 0..255.
                splatG[idx] = (byte) Math.round(newG * 255f);
                splatB[idx] = (byte) Math.round(newB * 255f);

                // Direkt in ByteBuffer schreiben
                int bi = idx * 4;
                // Absolute puts leave the buffer position alone; the arrays and the buffer are
                // written together because saving reads the arrays and rendering reads the buffer.
                splatBuf.put(bi,     splatR[idx]);
                splatBuf.put(bi + 1, splatG[idx]);
                splatBuf.put(bi + 2, splatB[idx]);
                // Alpha-Kanal bleibt 0

                changed = true;
            }
        }

        if (changed) {
            // The rewind resets the position to 0, and setUpdateNeeded makes jME upload the
            // changed image before it is next drawn.
            splatBuf.rewind();
            splatImage.setUpdateNeeded();
        }
    }

    // ==================================================================
    // Update-Loop
    // ==================================================================

    @Override
    public void update(float tpf) {
        // The camera moves first so every ray this frame uses the new view; edits run before the
        // indicator is placed, and saving comes last so it includes this frame's edits.
        updateCamera(tpf);
        processEdits();
        processUpperLayerEdits();
        processTextureEdits();
        updateBrushIndicator();

        // The flag is cleared before saving, so a failed save is not retried every frame.
        if (input.saveRequested) {
            input.saveRequested = false;
            performSave();
        }
    }

    // ------------------------------------------------------------------
    // Texture-Editor: Raycasting + Applikation
    // ------------------------------------------------------------------

    private void processTextureEdits() {
        // Each queued edit holds a screen position and an action; edits whose ray misses still
        // count toward the per-frame limit.
        SharedInput.TextureEdit edit;
        int applied = 0;
        while (applied < MAX_EDITS_PER_FRAME && (edit = input.textureEditQueue.poll()) != null) {
            applied++;
            // Input coordinates are scaled to camera pixels and y is flipped, because jME screen
            // coordinates start at the bottom edge while the edit's y counts from the top.
            float sx = (float)(edit.screenX() * input.viewportScaleX);
            float sy = cam.getHeight() - (float)(edit.screenY() * input.viewportScaleY);
            // Unprojecting the same pixel at depth 0 (near plane) and depth 1 (far plane) gives
            // two points whose difference is the ray direction.
            Vector3f origin = cam.getWorldCoordinates(new Vector2f(sx, sy), 0f);
            Vector3f dir    = cam.getWorldCoordinates(new Vector2f(sx, sy), 1f)
                              .subtract(origin).normalizeLocal();
            Ray ray = new Ray(origin, dir);
            CollisionResults hits = new CollisionResults();
            // Only the base terrain is tested, so texture paint ignores the upper layer.
            terrain.collideWith(ray, hits);
            if (hits.size() == 0) continue;

            Vector3f hit = hits.getClosestCollision().getContactPoint();
            // A positive action paints the selected layer; zero or negative paints layer 0,
            // pulling G and B back toward 0.
            int layer = (edit.action() > 0) ? input.textureTool.textureIndex.getSelectedIndex() : 0;
            applyTexturePaint(hit, (float) input.textureTool.brushStrength.getValue(), layer);
        }
    }

    // ------------------------------------------------------------------
    // Speichern
    // ------------------------------------------------------------------

    private void performSave() {
        try {
            // Everything is copied into a fresh MapData, each copy sized by the destination array,
            // so each source array must be at least that long.
            MapData data = new MapData();

            // Basis-Terrain-Höhen
            float[] heights = terrain.getHeightMap();
            // Heights copy only as many values as the shorter array holds; a null height map
            // leaves the destination as MapData created it.
            if (heights != null)
                System.arraycopy(heights, 0, data.terrainHeight, 0,
                    Math.min(heights.length, data.terrainHeight.length));

            // Obere Ebene (nur wenn erstellt)
            if (upperLayerState != null) {
                UpperLayerData ud = upperLayerState.data;
                System.arraycopy(ud.topHeight,    0, data.upperTop,    0, data.upperTop.length);
                System.arraycopy(ud.bottomHeight, 0, data.upperBottom, 0, data.upperBottom.length);
                // The boolean hole mask is stored as bytes, 1 for a hole and 0 otherwise.
                for (int i = 0; i < data.upperHole.length; i++)
                    data.upperHole[i] = ud.hole[i] ? (byte)1 : (byte)0;
            }

            // Splatmap
            if (splatR != null) {
                System.arraycopy(splatR, 0, data.splatR, 0, data.splatR.length);
                System.arraycopy(splatG, 0, data.splatG, 0, data.splatG.length);
                System.arraycopy(splatB, 0, data.splatB, 0, data.splatB.length);
            }

            // Objektdichtekarte
            if (placedObjectState != null) {
                System.arraycopy(placedObjectState.getDensityMap(), 0,
                    data.grassDensity, 0, data.grassDensity.length);
            }

            // Only IOException is caught, and the status text is set both on success and on
            // failure so the UI can show either.
            MapIO.save(data);
            input.saveStatusMsg = "Gespeichert: " + MapIO.getMapPath();
            System.out.println("[TerrainEditor] " + input.saveStatusMsg);
        } catch (IOException ex) {
            input.saveStatusMsg = "Fehler beim Speichern: " + ex.getMessage();
            System.err.println("[TerrainEditor] " + input.saveStatusMsg);
        }
    }

    // ------------------------------------------------------------------
    // Brush Indicator – sitzt auf der aktuell editierten Oberfläche
    // ------------------------------------------------------------------

    private void updateBrushIndicator() {
        // A negative x marks the mouse as outside the viewport, and the disc is hidden.
        float sx = input.mouseScreenX;
        float sy = input.mouseScreenY;

        if (sx < 0) {
            brushIndicator.setCullHint(Spatial.CullHint.Always);
            return;
        }

        // Same scaling and y flip as for queued edits, so the disc sits where an edit at this
        // mouse position would land.
        float viewX = sx * (float) input.viewportScaleX;
        float viewY = cam.getHeight() - (sy * (float) input.viewportScaleY);
        Vector3f origin = cam.getWorldCoordinates(new Vector2f(viewX, viewY), 0f);
        Vector3f dir    = cam.getWorldCoordinates(new Vector2f(viewX, viewY), 1f)
                          .subtract(origin).normalizeLocal();
        Ray ray = new Ray(origin, dir);

        Vector3f hit = null;
        float radius = 0f;
        int layer = input.activeLayer;

        // Layer 0 (height), layer 3 (grass) and layer 4 (textures) are edited on the base terrain
        // only, so the indicator ignores the upper layer there.
        if (layer == 0 || layer == 3 || layer == 4) {
            // Grund-Erhöhung, Gras oder Texturen → immer Basis-Terrain
            CollisionResults r = new CollisionResults();
            terrain.collideWith(ray, r);
            if (r.size() > 0) {
                hit    = r.getClosestCollision().getContactPoint();
                // The radius comes from the tool of the active layer: 0 height, 3 grass, 4
                // texture.
                radius = (layer == 0) ? (float) input.heightTool.brushRadius.getValue()
                       : (layer == 3) ? (float) input.grassTool.brushRadius.getValue()
                                      : (float) input.textureTool.brushRadius.getValue();
            }
        } else {
            // Obere Ebene oder Löcher: erst obere Ebene testen, dann Terrain als Fallback
            CollisionResults ul = new CollisionResults();
            // With the upper layer hidden, the ray goes straight to the terrain.
            if (upperLayerState != null && input.upperLayerVisible)
                upperLayerState.getUpperNode().collideWith(ray, ul);
            if (ul.size() > 0) {
                hit = ul.getClosestCollision().getContactPoint();
            } else {
                CollisionResults tr = new CollisionResults();
                terrain.collideWith(ray, tr);
                if (tr.size() > 0) hit = tr.getClosestCollision().getContactPoint();
            }
            // Layer 1 uses the upper-height tool radius, and every other layer reaching this
            // branch uses the hole tool radius; here the radius is set even when nothing is hit.
            radius = (layer == 1) ? (float) input.upperHeightTool.brushRadius.getValue()
                                  : (float) input.holeTool.brushRadius.getValue();
        }

        if (hit != null) {
            // Lifted half a unit so the disc is drawn above the surface it marks; the unit-circle
            // mesh is scaled by radius in x and z only.
            brushIndicator.setLocalTranslation(hit.x, hit.y + 0.5f, hit.z);
            brushIndicator.setLocalScale(radius, 1f, radius);
            // Inherit makes the disc visible again after an earlier Always.
            brushIndicator.setCullHint(Spatial.CullHint.Inherit);
        } else {
            brushIndicator.setCullHint(Spatial.CullHint.Always);
        }
    }

    // ------------------------------------------------------------------
    // Obere-Ebene-Editoren: Raycasting + Applikation
    // ------------------------------------------------------------------

    private void processUpperLayerEdits() {
        // Without the upper-layer state nothing is polled, and its queue keeps its edits.
        if (upperLayerState == null) return;

        SharedInput.UpperLayerEdit edit;
        int applied = 0;
        while (applied < MAX_EDITS_PER_FRAME && (edit = input.upperLayerEditQueue.poll()) != null) {
            applied++;

            // Raycast
            float sx = (float)(edit.screenX() * input.viewportScaleX);
            float sy = cam.getHeight() - (float)(edit.screenY() * input.viewportScaleY);

            Vector3f origin = cam.getWorldCoordinates(new Vector2f(sx, sy), 0f);
            Vector3f dir    = cam.getWorldCoordinates(new Vector2f(sx, sy), 1f)
                              .subtract(origin).normalizeLocal();
            Ray ray = new Ray(origin, dir);

            // Obere Ebene bevorzugen wenn sichtbar, sonst Terrain
            CollisionResults hits = new CollisionResults();
            // The upper layer wins when it is visible and hit; otherwise the same result list is
            // filled from the terrain.
            if (input.upperLayerVisible)
                upperLayerState.getUpperNode().collideWith(ray, hits);
            if (hits.size() == 0)
                terrain.collideWith(ray, hits);
            if (hits.size() == 0) continue;

            Vector3f hit = hits.getClosestCollision().getContactPoint();

            // Layer 1 changes upper heights by the edit's action and layer 2 applies a hole edit;
            // for any other layer the edit is used up without effect.
            if (input.activeLayer == 1) {
                upperLayerState.applyHeightEdit(hit.x, hit.z, edit.action());
            } else if (input.activeLayer == 2) {
                upperLayerState.applyHoleEdit(hit.x, hit.z);
            }
        }
    }

    // ------------------------------------------------------------------
    // Terrain-Editor: Raycasting + Applikation
    // ------------------------------------------------------------------

    private void processEdits() {
        // Mode, strength and radius are read from the height tool when an edit is applied, not
        // when it was queued.
        SharedInput.TerrainEdit edit;
        int applied = 0;
        while (applied < MAX_EDITS_PER_FRAME && (edit = input.editQueue.poll()) != null) {
            applied++;

            // Raycast: Screen → World
            float sx = (float)(edit.screenX() * input.viewportScaleX);
            float sy = cam.getHeight() - (float)(edit.screenY() * input.viewportScaleY);

            Vector3f origin = cam.getWorldCoordinates(new Vector2f(sx, sy), 0f);
            Vector3f dir    = cam.getWorldCoordinates(new Vector2f(sx, sy), 1f)
                              .subtract(origin).normalizeLocal();
            Ray ray = new Ray(origin, dir);

            CollisionResults hits = new CollisionResults();
            terrain.collideWith(ray, hits);
            if (hits.size() == 0) continue;

            Vector3f hit = hits.getClosestCollision().getContactPoint();
            int mode = input.heightTool.mode.getSelectedIndex();

            if (mode == HeightTool.MODE_SMOOTH) {
                // Glätten
                smoothHeight(hit);
            } else {
                // The action multiplies the strength, so its sign chooses raising or lowering and
                // its size scales the step.
                float delta = (float) input.heightTool.brushStrength.getValue()
                              * edit.action();
                modifyHeight(hit, delta, mode);
            }
        }

        // Bounds are refreshed once after the batch so culling and later raycasts see the new
        // heights; this also runs when every edit in the batch missed.
        if (applied > 0) terrain.updateModelBound();
    }

    /** mode: 0 = Cosinus-Falloff, 2 = flach bis 85 %, sonst scharf zur Mitte. */
    private void modifyHeight(Vector3f contactPoint, float delta, int mode) {
        // Measured in heightmap samples, which equal world units here; samples at a distance of
        // radius or more are left out, so a radius of 0 changes nothing.
        float radius = (float) input.heightTool.brushRadius.getValue();
        int r = (int) Math.ceil(radius);
        // A hit at x = 10.4 becomes sample 2058, and the location handed back below is 2058 - 2048
        // = 10.
        int cx = Math.round(contactPoint.x + WORLD_HALF);
        int cz = Math.round(contactPoint.z + WORLD_HALF);

        List<Vector2f> locs    = new ArrayList<>();
        List<Float>    changes = new ArrayList<>();

        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                int sx = cx + dx, sz = cz + dz;
                if (sx < 0 || sx >= TOTAL_SIZE || sz < 0 || sz >= TOTAL_SIZE) continue;

                float dist = FastMath.sqrt(dx * dx + dz * dz);
                if (dist >= radius) continue;

                float t = dist / radius;
                float falloff;
                switch (mode) {
                    case HeightTool.MODE_SINUS -> { // Cosinus
                        // 1 at the centre, 0.5 at half the radius, 0 at the rim.
                        falloff = (1f + FastMath.cos(FastMath.PI * t)) * 0.5f;
                    }
                    case HeightTool.MODE_PLATEAU -> { // Flatten: flach bis 85%, dann weicher Abfall
                        float flat = 0.85f;
                        if (t < flat) falloff = 1f;
                        else {
                            // The span beyond 85 % is rescaled to 0..1: t = 0.925 gives nt = 0.5
                            // and falloff 1 - 0.0625 = 0.9375.
                            float nt = (t - flat) / (1f - flat);
                            falloff = 1f - nt * nt * nt * nt;
                        }
                    }
                    default -> {
                        // (1 - t)^4, so at half the radius the falloff is already down to 0.0625.
                        falloff = 1f - t;
                        falloff = falloff * falloff * falloff * falloff; // scharf zur Mitte
                    }
                }

                locs.add(new Vector2f(sx - WORLD_HALF, sz - WORLD_HALF));
                changes.add(delta * falloff);
            }
        }

        if (!locs.isEmpty()) {
            // adjustHeight adds each change to the current height; the same lists then go to both
            // child states so they move by the same offsets.
            terrain.adjustHeight(locs, changes);

            // Obere Ebene folgt der Terrain-Höhenänderung
            if (upperLayerState != null) {
                upperLayerState.adjustHeightsWithTerrain(locs, changes);
            }
            // Objekte folgen Terrain-Höhenänderung
            if (placedObjectState != null) {
                placedObjectState.adjustObjectHeights(locs, changes);
            }
        }
    }

    /**
     * The first pass reads the average inside the brush before anything changes, so writes in the
     * second pass don't feed back into the average.
     */
    private void smoothHeight(Vector3f contactPoint) {
        float radius   = (float) input.heightTool.brushRadius.getValue();
        float strength = (float) input.heightTool.brushStrength.getValue();
        int   r        = (int) Math.ceil(radius);
        int   cx       = Math.round(contactPoint.x + WORLD_HALF);
        int   cz       = Math.round(contactPoint.z + WORLD_HALF);

        // Pass 1: durchschnittliche Nachbarhöhe im Pinsel-Radius ermitteln
        float sum = 0f; int n = 0;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                int sx = cx + dx, sz = cz + dz;
                if (sx < 0 || sx >= TOTAL_SIZE || sz < 0 || sz >= TOTAL_SIZE) continue;
                if (FastMath.sqrt(dx*dx + dz*dz) >= radius) continue;
                sum += terrain.getHeightmapHeight(
                    new Vector2f(sx - WORLD_HALF, sz - WORLD_HALF));
                n++;
            }
        }
        // n is 0 when the radius is 0 or the brush lies fully off the map; returning here avoids
        // dividing by zero.
        if (n == 0) return;
        float avg = sum / n;

        // Pass 2: jeden Punkt zur interpolierten Höhe bewegen
        List<Vector2f> smLocs = new ArrayList<>();
        List<Float>    absH   = new ArrayList<>();
        List<Float>    deltaH = new ArrayList<>();
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                int sx = cx + dx, sz = cz + dz;
                if (sx < 0 || sx >= TOTAL_SIZE || sz < 0 || sz >= TOTAL_SIZE) continue;
                float dist = FastMath.sqrt(dx*dx + dz*dz);
                if (dist >= radius) continue;
                float falloff = 1f - dist / radius;
                float wx = sx - WORLD_HALF, wz = sz - WORLD_HALF;
                float current = terrain.getHeightmapHeight(new Vector2f(wx, wz));
                // Each sample moves toward the average by falloff * strength * 3: with current 10,
                // avg 4, falloff 0.5 and strength 0.2 the factor is 0.3 and newH = 10 - 1.8 = 8.2.
                float newH    = current + (avg - current) * falloff * strength * 3f;
                smLocs.add(new Vector2f(wx, wz));
                absH.add(newH);
                // Both lists are kept because setHeight takes absolute heights while the child
                // states are given changes.
                deltaH.add(newH - current);
            }
        }
        if (!smLocs.isEmpty()) {
            terrain.setHeight(smLocs, absH);
            // Obere Ebene und Objekte folgen dem geglätteten Terrain
            if (upperLayerState != null) upperLayerState.adjustHeightsWithTerrain(smLocs, deltaH);
            if (placedObjectState != null) placedObjectState.adjustObjectHeights(smLocs, deltaH);
        }
    }

    // ==================================================================
    // Kamera
    // ==================================================================

    private void updateCamera(float tpf) {
        // Maus-Drehung
        int[] delta = input.consumeMouseDelta();
        // Mouse x turns the yaw and mouse y tilts the pitch.
        if (delta[0] != 0 || delta[1] != 0) {
            camYaw   += delta[0] * MOUSE_SENS;
            camPitch -= delta[1] * MOUSE_SENS;
            // Clamped to about ±1.52 rad so the view never points straight up or down, where yaw
            // would no longer set the direction.
            camPitch  = FastMath.clamp(camPitch, -FastMath.HALF_PI + 0.05f,
                                                  FastMath.HALF_PI - 0.05f);
        }

        // Applied before moving so getDirection and getLeft below reflect this frame's rotation.
        applyCameraTransform(); // Blickrichtung immer aktuell halten

        // Vorwärts/Rückwärts entlang der Blickrichtung
        float spd = CAM_SPEED * tpf;
        // Forward follows the full view direction, so with a tilted camera it also changes height.
        if (input.forward)  camPos.addLocal(cam.getDirection().mult(spd));
        if (input.backward) camPos.addLocal(cam.getDirection().mult(-spd));

        // Links/Rechts relativ zur Kamera
        Vector3f right = cam.getLeft().clone(); // getLeft = -Right
        // Zeroing y keeps strafing level, and the length check avoids normalizing a near-zero
        // vector.
        right.y = 0;
        if (right.lengthSquared() > 1e-3f) right.normalizeLocal();
        if (input.left)  camPos.addLocal(right.mult(spd));
        if (input.right) camPos.subtractLocal(right.mult(spd));

        // Hoch/Runter: Orbit um den Terrain-Punkt in der Bildmitte
        if (input.up)    orbitAroundTerrain( ORBIT_SPEED * tpf);
        if (input.down)  orbitAroundTerrain(-ORBIT_SPEED * tpf);

        cam.setLocation(camPos);
    }

    /**
     * Dreht die Kamera um den Terrain-Punkt, den die Bildmitte trifft.
     * Die Kamera bewegt sich horizontal auf einer Kreisbahn,
     * behält dabei aber ihre Höhe.
     *
     * @param angle Rotationswinkel in Bogenmaß um die Y-Achse
     */
    private void orbitAroundTerrain(float angle) {
        // Drehpunkt: wo der Mittelpunkt des Bildschirms das Terrain trifft
        Vector3f pivot = findTerrainIntersection();
        // With no terrain at the screen centre there is no pivot, and the camera stays where it
        // is.
        if (pivot == null) return;

        // Rotating the offset from the pivot about Y keeps its y, so the height stays; adding the
        // same angle to camYaw turns the view with it and keeps the pivot centred.
        Vector3f d = camPos.subtract(pivot);
        Quaternion rot = new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_Y);
        camPos.set(pivot.add(rot.mult(d)));
        camYaw += angle;
    }

    /**
     * Schnittpunkt des Kamera-Vorwärtsvektors mit dem Terrain.
     * Verwendet einen Screen-Mittelpunkt-Raycast.
     */
    private Vector3f findTerrainIntersection() {
        // The centre is taken in camera pixels, so no viewport scaling applies here.
        float sx = cam.getWidth() * 0.5f;
        float sy = cam.getHeight() * 0.5f;

        Vector3f origin = cam.getWorldCoordinates(new Vector2f(sx, sy), 0f);
        Vector3f dir    = cam.getWorldCoordinates(new Vector2f(sx, sy), 1f)
                          .subtract(origin).normalizeLocal();
        Ray ray = new Ray(origin, dir);

        CollisionResults results = new CollisionResults();
        terrain.collideWith(ray, results);
        return results.size() > 0 ? results.getClosestCollision().getContactPoint() : null;
    }

    /** Wendet camPos + camYaw + camPitch auf die JME-Kamera an. */
    private void applyCameraTransform() {
        // yaw.mult(pitch) tilts about the local X axis first and then turns about world Y; a
        // positive pitch tilts the +Z forward axis downward.
        Quaternion yaw   = new Quaternion().fromAngleAxis(camYaw,   Vector3f.UNIT_Y);
        Quaternion pitch = new Quaternion().fromAngleAxis(camPitch, Vector3f.UNIT_X);
        cam.setRotation(yaw.mult(pitch));
        cam.setLocation(camPos);
    }

    // ==================================================================
    // Wasser-Ebene
    // ==================================================================

    private Geometry buildWater() {
        // The quad spans 0..4096 in x and y. Rotating by -90° about X turns y into -z, giving z
        // from 0 to -4096, and the translation below centres it on the map with its face up.
        Geometry g = new Geometry("water", new Quad(TERRAIN_SIZE, TERRAIN_SIZE));
        // Ebene von XY → XZ (Wasser liegt horizontal)
        g.rotate(-FastMath.HALF_PI, 0, 0);
        // At y 0.01 it lies below the flat default height of 1, so it shows where terrain is
        // lowered under it.
        g.setLocalTranslation(-WORLD_HALF, 0.01f, WORLD_HALF);

        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", new ColorRGBA(0.05f, 0.25f, 0.70f, 0.55f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Alpha blending needs the transparent bucket, which is drawn after opaque geometry.
        g.setQueueBucket(RenderQueue.Bucket.Transparent);
        g.setMaterial(mat);
        return g;
    }

    // ==================================================================
    // Welt-Grid (knapp über Y = 1)
    // ==================================================================

    private Geometry buildGrid() {
        // Spacing of 8 units matches one splat pixel; count 512 gives 513 lines in each direction.
        int step = 8;  // Abstand in Welteinheiten
        int count = TERRAIN_SIZE / step;

        // The height is fixed when the grid is built, so the grid does not follow height edits.
        float y = 1.05f; // leicht über dem Terrain (y≈1)

        // Zeilen entlang X, Spalten entlang Z
        FloatBuffer fb = BufferUtils.createFloatBuffer((count + 1) * 4 * 3);
        for (int i = 0; i <= count; i++) {
            float z = -WORLD_HALF + i * step;
            fb.put(-WORLD_HALF).put(y).put(z);  // X Start
            fb.put( WORLD_HALF).put(y).put(z);  // X Ende
        }
        for (int i = 0; i <= count; i++) {
            float x = -WORLD_HALF + i * step;
            fb.put(x).put(y).put(-WORLD_HALF);  // Z Start
            fb.put(x).put(y).put( WORLD_HALF);  // Z Ende
        }

        // 1026 lines over 2052 vertices; line i uses vertices 2i and 2i + 1.
        int totalLines = (count + 1) * 2;
        IntBuffer ib = BufferUtils.createIntBuffer(totalLines * 2);
        for (int i = 0; i < totalLines; i++) { ib.put(i * 2); ib.put(i * 2 + 1); }

        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Lines);
        mesh.setBuffer(VertexBuffer.Type.Position, 3, fb);
        mesh.setBuffer(VertexBuffer.Type.Index,    2, ib);
        mesh.updateBound();

        Geometry g = new Geometry("terrainGrid", mesh);
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", new ColorRGBA(0.5f, 0.5f, 0.5f, 0.4f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        g.setQueueBucket(RenderQueue.Bucket.Transparent);
        g.setMaterial(mat);
        return g;
    }

    // ==================================================================
    // Pinsel-Indikator (kleiner Kreis-Mesh auf Y=0)
    // ==================================================================

    private Geometry buildBrushIndicator() {
        // 48 rim vertices on a unit circle plus the centre at index 0, 49 vertices in all; the
        // radius comes from setLocalScale in updateBrushIndicator.
        int segs = 48;
        FloatBuffer fb = BufferUtils.createFloatBuffer((segs + 1) * 3);
        fb.put(0).put(0).put(0); // Mittelpunkt (wird vom setScale skaliert)
        for (int i = 0; i < segs; i++) {
            float a = FastMath.TWO_PI * i / segs;
            fb.put(FastMath.cos(a)).put(0).put(FastMath.sin(a));
        }
        // Triangle Fan
        IntBuffer ib = BufferUtils.createIntBuffer(segs * 3);
        // For i = 47 the triangle is (0, 1, 48), which closes the fan.
        for (int i = 0; i < segs; i++) {
            // The modulo closes the fan: the last triangle joins back to vertex 1.
            // Gegen den Uhrzeigersinn von oben gesehen, sonst verwirft das Back-Face-Culling
            // die Scheibe.
            ib.put(0); ib.put(1 + (i + 1) % segs); ib.put(1 + i);
        }
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, fb);
        mesh.setBuffer(VertexBuffer.Type.Index,    3, ib);
        mesh.updateBound();

        Geometry g = new Geometry("brushIndicator", mesh);
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", new ColorRGBA(1f, 0f, 0f, 0.35f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        g.setQueueBucket(RenderQueue.Bucket.Transparent);
        g.setMaterial(mat);
        g.setCullHint(Spatial.CullHint.Always); // erst zeigen wenn Maus im Viewport
        return g;
    }
}
