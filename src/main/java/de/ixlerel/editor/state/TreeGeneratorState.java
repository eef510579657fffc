/*
 * Turns queued tree requests into meshes, renders the detailed mesh once into an offscreen texture
 * to make an impostor image, shows the result in a slowly orbiting offscreen preview, and can
 * export a three-level LOD tree as a .j3o file. update polls the queue only while no request is
 * pending. startGeneration builds the meshes, the materials and a one-shot capture viewport whose
 * processor sets captureReady after it renders. A later update sees that flag and calls
 * finishCapture, which reads the pixels, writes the PNG, swaps the preview tree and optionally
 * exports. The pending* fields carry one request's state between those two calls and are cleared
 * at the end. TreeLodControl, saved with the exported tree, switches the visible level by squared
 * camera distance.
 */
package de.ixlerel.editor.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.bounding.BoundingBox;
import com.jme3.export.InputCapsule;
import com.jme3.export.JmeExporter;
import com.jme3.export.JmeImporter;
import com.jme3.export.OutputCapsule;
import com.jme3.export.binary.BinaryExporter;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.AbstractControl;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.jme3.util.clone.Cloner;

import de.ixlerel.editor.FrameTransfer;
import de.ixlerel.editor.SharedInput;
import de.ixlerel.editor.tree.TreeMeshBuilder;
import de.ixlerel.editor.tree.TreeParams;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Baum-Generator.
 *
 * <h3>Ablauf</h3>
 * <ol>
 *   <li>Lese {@link SharedInput#treeGenQueue}</li>
 *   <li>Baue HD-Mesh (lod=1) → HD-Node (nah)</li>
 *   <li>Baue LD-Mesh (lod=0) → LD-Node (mittlere Entfernung)</li>
 *   <li>Render Impostor-Pass: HD-Mesh in Offscreen-FrameBuffer, Billboard-Export als .png</li>
 *   <li>LOD2-Impostor-Node: zwei gekreuzte Billboard-Quads (90° rotiert)</li>
 *   <li>Vorschau: HD-Mesh mit Slow-Orbit im SharedInput.treePreviewImage</li>
 *   <li>Bei {@link SharedInput.TreeGenRequest#exportAfter()} == true:
 *       BinaryExporter → editor-assets/models/GeneratedTree_{exportName}.j3o</li>
 * </ol>
 */
public class TreeGeneratorState extends BaseAppState {

    // Impostor-Render-Auflösung (Billboard-Textur)
    private static final int IMPOSTOR_SIZE = 512;
    /**
     * Side length in pixels of the square preview framebuffer and camera. The camera's aspect of 1
     * relies on width and height being equal.
     */
    private static final int PREVIEW_SIZE  = 400;
    /**
     * Relative path, so it resolves against the working directory. The textures/ and models/
     * output folders live under it, and it is also registered as an asset locator root.
     */
    private static final Path ASSET_ROOT   = Paths.get("editor-assets");

    /**
     * Shared object used for exchange: the request queue is read, and status text, the preview
     * image target and the refreshAssets flag are written.
     */
    private final SharedInput input;

    /**
     * Set by casting in initialize, so a plain Application that is not a SimpleApplication fails
     * there with a ClassCastException.
     */
    private SimpleApplication app;
    private AssetManager assets;

    // ── Vorschau-Pipeline ──────────────────────────────────────────────────
    private ViewPort  previewVP;
    /**
     * previewScene is never attached to the application's root node; only previewVP renders it, so
     * update must refresh its geometric state itself.
     */
    private Node      previewScene;
    /**
     * Holds only the current tree, so the tree can be swapped with detachAllChildren without
     * losing the lights on previewScene.
     */
    private Node      previewTreeHolder;
    private float     previewRotY     = 0f;
    /**
     * Final reference that finishCapture mutates in place with set(), moving the orbit centre to
     * the new tree's bounding-box centre height.
     */
    private final Vector3f  previewTarget  = new Vector3f(0, 5, 0);
    /**
     * Orbit radius. It stays 20 until the first capture finishes, then becomes three times the
     * tree's largest half-extent.
     */
    private float     previewCamDist = 20f;

    // ── Impostor-Capture (aktiv nur während der Generierung) ───────────────
    private SharedInput.TreeGenRequest pendingRequest = null;
    /**
     * A non-null pendingRequest marks a generation in progress. All of these fields are filled in
     * startGeneration and nulled at the end of finishCapture.
     */
    private Node      pendingHdNode   = null;
    private Node      pendingLdNode   = null;
    private TreeMeshBuilder.MeshResult pendingHdResult = null;
    /**
     * The original materials are kept so that finishCapture can hand clones of them to the preview
     * node.
     */
    private Material  pendingBarkMat  = null;
    private Material  pendingLeafMat  = null;

    /**
     * Capture resources exist only from startGeneration until cleanupCapture; outside that window
     * they are null.
     */
    private ViewPort  captureVP   = null;
    private FrameBuffer captureFB = null;
    private Texture2D captureTex  = null;
    /**
     * Set by the capture viewport's processor in postFrame and read in update. cleanupCapture
     * resets it to false.
     */
    private volatile boolean captureReady = false;

    // ─────────────────────────────────────────────────────────────────────────

    public TreeGeneratorState(SharedInput input) {
        this.input = input;
    }

    // ── BaseAppState ──────────────────────────────────────────────────────────

    @Override
    protected void initialize(Application app) {
        // Needs a SimpleApplication for getRenderer, getCamera and getRenderManager later on.
        this.app     = (SimpleApplication) app;
        this.assets  = app.getAssetManager();

        // Asset-Root für eigene Models freischalten
        try {
            // This root makes asset paths like "textures/x.png" resolve to the files saveImpostor
            // writes. The folder is created first, because the locator needs an existing directory.
            // If registration throws, it is ignored, and loadTexture there falls back to the raw
            // bytes.
            Files.createDirectories(ASSET_ROOT);
            assets.registerLocator(ASSET_ROOT.toAbsolutePath().toString(), FileLocator.class);
        } catch (Exception ignored) {}

        // Vorschau-ViewPort aufbauen
        FrameBuffer fb = new FrameBuffer(PREVIEW_SIZE, PREVIEW_SIZE, 1);
        // RGBA8 colour texture on the preview framebuffer, which the FrameTransfer processor reads
        // from.
        fb.setColorTexture(new Texture2D(PREVIEW_SIZE, PREVIEW_SIZE, Image.Format.RGBA8));
        // The depth buffer is required so overlapping bark and leaf faces are depth-tested instead
        // of drawn in submission order.
        fb.setDepthBuffer(Image.Format.Depth);

        Camera cam = new Camera(PREVIEW_SIZE, PREVIEW_SIZE);
        // 45° vertical field of view with aspect 1, matching the square framebuffer. The far plane
        // of 5000 leaves room for large trees at three times their extent.
        cam.setFrustumPerspective(45f, 1f, 0.1f, 5000f);
        // As a post view it renders after the main scene views, each frame, into its own
        // framebuffer rather than the screen.
        previewVP = this.app.getRenderManager().createPostView("treePreview", cam);
        previewVP.setOutputFrameBuffer(fb);
        previewVP.setBackgroundColor(new ColorRGBA(0.12f, 0.15f, 0.2f, 1f));
        // Clears colour, depth and stencil every frame, so the previous orbit frame never bleeds
        // through.
        previewVP.setClearFlags(true, true, true);

        previewScene      = new Node("previewScene");
        DirectionalLight dl = new DirectionalLight(
                new Vector3f(-0.5f, -1f, -0.3f).normalizeLocal(),
                new ColorRGBA(1.2f, 1.1f, 0.9f, 1f));
        previewScene.addLight(dl);
        previewScene.addLight(new AmbientLight(new ColorRGBA(0.3f, 0.3f, 0.35f, 1f)));

        previewTreeHolder = new Node("treeHolder");
        previewScene.attachChild(previewTreeHolder);

        previewVP.attachScene(previewScene);
        // Copies each rendered preview frame into input.treePreviewImage for display elsewhere.
        previewVP.addProcessor(new FrameTransfer(input.treePreviewImage));
    }

    /**
     * Removes any capture viewport first. Nulling pendingRequest means a half-finished generation
     * is abandoned rather than finished later.
     */
    @Override protected void cleanup(Application app) {
        // Eine noch laufende Impostor-Aufnahme wird mit abgeräumt.
        cleanupCapture();
        pendingRequest = null;
        if (previewVP != null) {
            this.app.getRenderManager().removePostView(previewVP);
            // Frees the preview framebuffer's GPU resources after the view is unregistered.
            previewVP.getOutputFrameBuffer().dispose();
            previewVP = null;
        }
    }

    /**
     * The AppStateManager calls update only for enabled states. Disabling therefore pauses queue
     * polling and the orbit, while the preview viewport stays registered and keeps rendering.
     */
    @Override protected void onEnable()  {}
    @Override protected void onDisable() {}

    // ── Update ────────────────────────────────────────────────────────────────

    @Override
    public void update(float tpf) {
        // Impostor-Capture abgeschlossen → auswerten
        if (pendingRequest != null && captureReady) {
            // The else-if keeps finishing and starting in separate frames. For example, request A
            // starts in frame 1 and is captured during frame 1's render. Frame 2 finishes A, and
            // frame 3 polls the next request.
            finishCapture();
        }
        // Neue Generierung anstoßen
        else if (pendingRequest == null) {
            // poll returns null on an empty queue, so with nothing queued this is a no-op each
            // frame.
            SharedInput.TreeGenRequest req = input.treeGenQueue.poll();
            if (req != null) startGeneration(req);
        }

        // Vorschau-Kamera-Orbit
        if (previewVP != null) {
            // 0.5 radians per second, so one full orbit takes about 12.6 seconds.
            previewRotY += tpf * 0.5f;
            Camera cam = previewVP.getCamera();
            // Circles the Y axis at radius previewCamDist, raised 0.6 × dist above the target.
            // With dist 20 and target y 5, the camera sits at height 17.
            cam.setLocation(new Vector3f(
                    FastMath.sin(previewRotY) * previewCamDist,
                    previewTarget.y + previewCamDist * 0.6f,
                    FastMath.cos(previewRotY) * previewCamDist));
            cam.lookAt(previewTarget, Vector3f.UNIT_Y);
            // Needed because previewScene is outside the application's root node; without it,
            // newly attached trees would render with stale transforms and bounds.
            previewScene.updateGeometricState();
        }
    }

    // ── Generierung ───────────────────────────────────────────────────────────

    private void startGeneration(SharedInput.TreeGenRequest req) {
        // Alte Vorschau abräumen
        previewTreeHolder.detachAllChildren();
        // Drops any leftover capture viewport and framebuffer before a new one is created.
        cleanupCapture();

        TreeParams p = req.params();
        TreeMeshBuilder builder = new TreeMeshBuilder();

        // Meshes erzeugen
        TreeMeshBuilder.MeshResult hdResult = builder.build(p, 1f);   // HD
        // The second argument selects detail: 1f gives the HD mesh and 0f the low-detail mesh.
        TreeMeshBuilder.MeshResult ldResult = builder.build(p, 0f);   // LOD

        // Materialien
        Material barkMat = buildBarkMaterial();
        Material leafMat = buildLeafMaterial();

        // HD-Nodes (für Impostor-Capture)
        Node hdNode = makeTreeNode(hdResult, barkMat, leafMat, "hd");
        // The LD node gets cloned materials, so its parameters are independent of the HD node's,
        // which keeps the originals.
        Node ldNode = makeTreeNode(ldResult, barkMat.clone(), leafMat.clone(), "ld");

        // Capture-Pass vorbereiten
        captureTex = new Texture2D(IMPOSTOR_SIZE, IMPOSTOR_SIZE, Image.Format.RGBA8);
        // A square IMPOSTOR_SIZE target whose colour texture receives the one-frame impostor
        // render. Its depth buffer keeps the leaves and bark correctly occluded.
        captureFB  = new FrameBuffer(IMPOSTOR_SIZE, IMPOSTOR_SIZE, 1);
        captureFB.setColorTexture(captureTex);
        captureFB.setDepthBuffer(Image.Format.Depth);

        // The capture scene uses a copy of hdNode (see cloneForCapture). hdNode itself therefore
        // stays unparented and can later be attached to the export root.
        captureVP = buildCaptureViewPort(hdNode, hdResult.bounds(), captureFB);

        // Reset after the viewport exists, so only the coming capture frame can set the flag.
        captureReady = false;
        // Pending-State speichern
        this.pendingRequest  = req;
        // These pending fields are what finishCapture and assembleLodNode read; they must all be
        // set before the next update.
        this.pendingHdNode   = hdNode;
        this.pendingLdNode   = ldNode;
        this.pendingHdResult = hdResult;
        this.pendingBarkMat  = barkMat;
        this.pendingLeafMat  = leafMat;

        // Status text the UI shows until finishCapture replaces it.
        input.treeGenStatusMsg = "Rendere Impostor…";
    }

    private void finishCapture() {
        // Framebuffer auslesen → Bytes
        ByteBuffer pixels = BufferUtils.createByteBuffer(IMPOSTOR_SIZE * IMPOSTOR_SIZE * 4);
        // Must run before cleanupCapture, which disposes captureFB.
        app.getRenderer().readFrameBuffer(captureFB, pixels);
        cleanupCapture();

        // Impostor PNG speichern
        Texture2D impostorTex = saveImpostor(pixels, "impostor_" + pendingRequest.exportName());

        // Vorschau-Nodes zusammenbauen
        Node previewNode = makeTreeNode(pendingHdResult, pendingBarkMat.clone(), pendingLeafMat.clone(), "prev");
        // Removes any tree still shown, so the holder carries only this request's preview.
        previewTreeHolder.detachAllChildren();
        previewTreeHolder.attachChild(previewNode);

        // Kamera-Abstand anpassen
        BoundingBox b = pendingHdResult.bounds();
        // The orbit stays centred on the Y axis; only the height follows the bounds.
        previewTarget.set(0, b.getCenter().y, 0);
        // Three times the largest half-extent. For extents 3, 8 and 3, the distance is 24.
        previewCamDist = Math.max(b.getXExtent(), Math.max(b.getYExtent(), b.getZExtent())) * 3f;

        // Optionaler Export
        if (pendingRequest.exportAfter()) {
            // impostorTex may be null if saving failed; makeImpostorNode then falls back to a flat
            // colour.
            Node exportRoot = assembleLodNode(impostorTex);
            exportTree(exportRoot, pendingRequest.exportName());
        } else {
            // Without export, the status only names the previewed tree; exportTree sets its own
            // success or error text.
            input.treeGenStatusMsg = "Vorschau: '" + pendingRequest.exportName() + "'";
        }

        // Nulling pendingRequest returns update to polling the queue on the next frame.
        pendingRequest  = null;
        pendingHdNode   = null;
        pendingLdNode   = null;
        pendingHdResult = null;
        pendingBarkMat  = null;
        pendingLeafMat  = null;
    }

    // ── LOD-Node zusammenbauen ────────────────────────────────────────────────

    private Node assembleLodNode(Texture2D impostorTex) {
        // Root-Node = GeneratedTree_*
        Node root = new Node("GeneratedTree_" + pendingRequest.exportName());

        // Both nodes are attached here for the first time, so they are the only parent these nodes
        // ever get.
        root.attachChild(pendingHdNode);  // HD – nah (< 60 u)
        root.attachChild(pendingLdNode);  // LD – 60 bis 200 u (anfangs ausgeblendet)

        // LOD2: Impostor-Billboards (sichtbar ab 200 Einheiten)
        Node lod2 = makeImpostorNode(pendingHdResult.bounds(), impostorTex);
        // The thresholds 60 and 200 below become the switch points between hd, ld and lod2.
        root.attachChild(lod2);

        // LOD-Schalt-Control
        root.addControl(new TreeLodControl(
                app.getCamera(),
                pendingHdNode, pendingLdNode, lod2,
                60f, 200f));

        // Initialer Sichtbarkeitszustand (Editor zeigt HD)
        pendingLdNode.setCullHint(Spatial.CullHint.Always);
        // Starting state in which only HD is visible. Once TreeLodControl has a camera, it
        // overwrites these hints every update.
        lod2.setCullHint(Spatial.CullHint.Always);

        return root;
    }

    /**
     * Baut einen LOD2-Impostor-Node mit zwei gekreuzten (90°) quadratischen Billboard-Quads.
     * Das Quad nutzt das gerenderte 2D-Bild als Textur.
     */
    private Node makeImpostorNode(BoundingBox bounds, Texture2D impostorTex) {
        // Full height or widest horizontal footprint, whichever is larger. For extents x 3, y 8
        // and z 4, the size is max(16, 8) = 16.
        float size = Math.max(bounds.getYExtent() * 2f, Math.max(bounds.getXExtent(), bounds.getZExtent()) * 2f);
        // The +2 matches the centre offset the capture camera looks at in buildCaptureViewPort, so
        // the quads line up with the rendered image.
        float cy = bounds.getCenter().y + 2f;

        Material impMat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        // When saveImpostor returned null, the quads use a semi-transparent flat green instead of
        // a texture.
        if (impostorTex != null) {
            impMat.setTexture("ColorMap", impostorTex);
        } else {
            impMat.setColor("Color", new ColorRGBA(0.18f, 0.5f, 0.1f, 0.9f));
        }
        // Alpha blending lets the capture's transparent background (alpha 0) show through around
        // the tree.
        impMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        impMat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);

        Node impNode = new Node("lod2");
        impNode.attachChild(buildBillboardQuad("quad_a", 0f,                cy, size, impMat));
        // Yaw of 90° crosses the second quad with the first. It gets its own material clone.
        impNode.attachChild(buildBillboardQuad("quad_b", FastMath.HALF_PI,  cy, size, impMat.clone()));
        // Set on the node; the child quads keep their default bucket and so are sorted as
        // transparent.
        impNode.setQueueBucket(RenderQueue.Bucket.Transparent);
        return impNode;
    }

    private Geometry buildBillboardQuad(String name, float yaw, float cy,
                                        float size, Material mat) {
        // Half width and half height, equal because the impostor is square.
        float hw = size * 0.5f, hh = size * 0.5f;
        // Rotates the quad's horizontal edge by yaw. At yaw 0 it spans along X (c=1, s=0); at yaw
        // π/2 it spans along Z (c≈0, s=1).
        float c  = FastMath.cos(yaw), s = FastMath.sin(yaw);

        float[] pos = {
            -hw * c, cy - hh, -hw * s,
             hw * c, cy - hh,  hw * s,
             hw * c, cy + hh,  hw * s,
            -hw * c, cy + hh, -hw * s,
        };
        // Maps corners bottom-left, bottom-right, top-right, top-left to the whole texture.
        float[] uv  = { 0,0, 1,0, 1,1, 0,1 };
        // The second pair of triangles repeats the first with reversed winding, so both sides have
        // front-facing triangles.
        int[]   idx = { 0,1,2, 0,2,3,  2,1,0, 3,2,0 }; // Front + Back-face

        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position,  3, pos);
        mesh.setBuffer(VertexBuffer.Type.TexCoord,  2, uv);
        mesh.setBuffer(VertexBuffer.Type.Index,     3, idx);
        // Computes the bounding volume from the positions; culling and picking use it.
        mesh.updateBound();

        Geometry g = new Geometry(name, mesh);
        g.setMaterial(mat);
        return g;
    }

    // ── Materialien ───────────────────────────────────────────────────────────

    private Material buildBarkMaterial() {
        // Loading an unknown definition, or setting a parameter the definition lacks, throws.
        // Either case falls back to Unshaded with the same bark colour and no wind parameters.
        try {
            Material m = new Material(assets, "MatDefs/Tree.j3md");
            m.setColor("Diffuse", new ColorRGBA(0.42f, 0.26f, 0.10f, 1f));
            m.setFloat("WindStrength", 0.15f);
            m.setFloat("WindSpeed",    0.5f);
            return m;
        } catch (Exception e) {
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.42f, 0.26f, 0.10f, 1f));
            return m;
        }
    }

    /**
     * Same fallback scheme as the bark. Face culling is off on both paths, so leaf cards are
     * visible from behind.
     */
    private Material buildLeafMaterial() {
        try {
            Material m = new Material(assets, "MatDefs/TreeLeaf.j3md");
            m.setColor("Diffuse", new ColorRGBA(0.18f, 0.60f, 0.10f, 1f));
            m.setFloat("WindStrength", 0.30f);
            m.setFloat("WindSpeed",    0.70f);
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return m;
        } catch (Exception e) {
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.18f, 0.60f, 0.10f, 1f));
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return m;
        }
    }

    // ── Baum-Node bauen ────────────────────────────────────────────────────────

    private Node makeTreeNode(TreeMeshBuilder.MeshResult mr,
                              Material barkMat, Material leafMat, String suffix) {
        // The node may end up with zero, one or two children, depending on which meshes have
        // vertices.
        Node node = new Node("tree_" + suffix);

        // Empty meshes are skipped, so no Geometry is ever created for a vertex-less mesh.
        if (mr.bark().getVertexCount() > 0) {
            Geometry bark = new Geometry("bark_" + suffix, mr.bark());
            bark.setMaterial(barkMat);
            bark.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            node.attachChild(bark);
        }
        if (mr.leaves().getVertexCount() > 0) {
            Geometry leaves = new Geometry("leaves_" + suffix, mr.leaves());
            leaves.setMaterial(leafMat);
            // The transparent bucket sorts leaves back to front after the opaque bark.
            leaves.setQueueBucket(RenderQueue.Bucket.Transparent);
            leaves.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            node.attachChild(leaves);
        }
        return node;
    }

    // ── Capture-ViewPort ──────────────────────────────────────────────────────

    private ViewPort buildCaptureViewPort(Node hdNode, BoundingBox bounds, FrameBuffer fb) {
        Camera cam = new Camera(IMPOSTOR_SIZE, IMPOSTOR_SIZE);
        // Aims 2 units above the bounds centre, the same offset makeImpostorNode uses for cy.
        Vector3f center = bounds.getCenter().add(0, 2f, 0);
        // Three times the largest half-extent, so the whole tree fits in the 35° frustum.
        float dist = Math.max(bounds.getXExtent(), Math.max(bounds.getYExtent(), bounds.getZExtent())) * 3f;
        // Places the camera on +Z of the centre looking toward -Z, so the impostor shows the
        // tree's front side.
        cam.setLocation(center.add(0, 0, dist));
        cam.lookAt(center, Vector3f.UNIT_Y);
        // The far plane at four times the distance leaves the entire tree between near and far.
        cam.setFrustumPerspective(35f, 1f, 0.1f, dist * 4f); // Aspect=1 (quadratisch!)

        // nanoTime makes each capture view's name distinct from earlier ones.
        ViewPort vp = app.getRenderManager().createPostView("impostorCap_" + System.nanoTime(), cam);
        vp.setOutputFrameBuffer(fb);
        // Fully transparent clear colour, so untouched pixels reach the PNG with alpha 0.
        vp.setBackgroundColor(new ColorRGBA(0f, 0f, 0f, 0f));
        vp.setClearFlags(true, true, true);

        Node capScene = new Node("captureScene");
        capScene.addLight(new DirectionalLight(
                new Vector3f(-0.4f, -1f, -0.5f).normalizeLocal(), ColorRGBA.White));
        capScene.addLight(new AmbientLight(new ColorRGBA(0.35f, 0.35f, 0.35f, 1f)));
        // Renders a copy whose geometries share meshes with hdNode but have their own materials.
        capScene.attachChild(cloneForCapture(hdNode));
        vp.attachScene(capScene);
        // The capture scene is updated only here, which is sufficient because it renders a single
        // frame.
        capScene.updateGeometricState();

        // After-Pass-Listener: captureReady setzen
        vp.addProcessor(new SceneProcessor() {
            @Override public void initialize(RenderManager rm, ViewPort vp2) {}
            @Override public void reshape(ViewPort vp2, int w, int h) {}
            // Returning true means the render manager never calls initialize on this processor.
            @Override public boolean isInitialized() { return true; }
            @Override public void preFrame(float tpf) {}
            @Override public void postQueue(RenderQueue rq) {}
            @Override public void cleanup() {}
            @Override public void setProfiler(AppProfiler p) {}
            @Override
            public void postFrame(FrameBuffer out) {
                // Removes itself after the first rendered frame, so the flag is raised exactly
                // once per capture viewport.
                vp.removeProcessor(this);
                captureReady = true;
            }
        });

        return vp;
    }

    /**
     * Copies only direct Geometry children; nested nodes under src would be left out. The local
     * translation is copied, and rotation and scale are not.
     */
    private Node cloneForCapture(Node src) {
        Node copy = new Node(src.getName() + "_cap");
        copy.setLocalTranslation(src.getLocalTranslation());
        for (Spatial child : src.getChildren()) {
            if (child instanceof Geometry g) {
                Geometry gc = new Geometry(g.getName() + "_c", g.getMesh());
                gc.setMaterial(g.getMaterial().clone());
                copy.attachChild(gc);
            }
        }
        return copy;
    }

    // ── Impostor speichern ────────────────────────────────────────────────────

    private Texture2D saveImpostor(ByteBuffer pixels, String fileBase) {
        try {
            // FrameBuffer-Bytes → ARGB-BufferedImage (Y umgekehrt, OpenGL-Standard)
            pixels.rewind();
            BufferedImage img = new BufferedImage(
                    IMPOSTOR_SIZE, IMPOSTOR_SIZE, BufferedImage.TYPE_INT_ARGB);
            // The framebuffer rows run bottom-up, so row y goes to image row SIZE-1-y. For
            // example, y=0 lands on row 511.
            for (int y = 0; y < IMPOSTOR_SIZE; y++) {
                for (int x = 0; x < IMPOSTOR_SIZE; x++) {
                    // Masking turns Java's signed bytes into 0–255.
                    int r = pixels.get() & 0xFF;
                    int g = pixels.get() & 0xFF;
                    int b = pixels.get() & 0xFF;
                    int a = pixels.get() & 0xFF;
                    // Packs the bytes into the ARGB int layout that TYPE_INT_ARGB expects.
                    img.setRGB(x, IMPOSTOR_SIZE - 1 - y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }

            // PNG schreiben
            Path dir = ASSET_ROOT.resolve("textures");
            Files.createDirectories(dir);
            // Existing files with the same name are overwritten.
            File pngFile = dir.resolve(fileBase + ".png").toFile();
            ImageIO.write(img, "PNG", pngFile);
            System.out.println("[TreeGenerator] Impostor: " + pngFile.getAbsolutePath());

            // In JME laden
            try {
                // Resolves through the ASSET_ROOT locator registered in initialize.
                return (Texture2D) assets.loadTexture("textures/" + fileBase + ".png");
            } catch (Exception e) {
                // Fallback: direkt aus Bytes
                pixels.rewind();
                // Builds the texture from the raw RGBA bytes, which are still in the bottom-up row
                // order of the framebuffer.
                Image jimg = new Image(Image.Format.RGBA8, IMPOSTOR_SIZE, IMPOSTOR_SIZE, pixels, null, ColorSpace.sRGB);
                return new Texture2D(jimg);
            }
        } catch (IOException e) {
            System.err.println("[TreeGenerator] Impostor-Fehler: " + e.getMessage());
            // A null result makes makeImpostorNode use its flat-colour material.
            return null;
        }
    }

    // ── Export ────────────────────────────────────────────────────────────────

    private void exportTree(Node exportRoot, String exportName) {
        try {
            Path dir = ASSET_ROOT.resolve("models");
            Files.createDirectories(dir);
            File f = dir.resolve("GeneratedTree_" + exportName + ".j3o").toFile();
            // Serialises the whole LOD root, including TreeLodControl through its write method.
            BinaryExporter.getInstance().save(exportRoot, f);
            input.treeGenStatusMsg = "Exportiert: " + f.getName();
            // Signals that the model folder changed, so the asset list can refresh.
            input.refreshAssets    = true;
            System.out.println("[TreeGenerator] Exportiert: " + f.getAbsolutePath());
        } catch (IOException e) {
            input.treeGenStatusMsg = "Export-Fehler: " + e.getMessage();
            System.err.println("[TreeGenerator] Export-Fehler: " + e.getMessage());
        }
    }

    // ── Capture aufräumen ─────────────────────────────────────────────────────

    private void cleanupCapture() {
        // Unregistering stops the capture view from rendering in later frames.
        if (captureVP != null) {
            app.getRenderManager().removePostView(captureVP);
            captureVP = null;
        }
        if (captureFB != null) {
            // Dispose errors are swallowed, so the reference is still cleared.
            try { captureFB.dispose(); } catch (Exception ignored) {}
            captureFB = null;
        }
        // The texture belongs to the disposed framebuffer and is not reused.
        captureTex   = null;
        captureReady = false;
    }

    // ── TreeLodControl ────────────────────────────────────────────────────────

    /**
     * Schaltet LOD-Nodes basierend auf der Kameradistanz um.
     * Wird mit dem Baum als .j3o gespeichert; nach dem Laden nimmt es die Kamera des
     * ersten ViewPorts, der den Baum rendert.
     */
    private static final class TreeLodControl
            extends AbstractControl {

        /**
         * Not serialised; after loading it stays null until controlRender supplies one.
         */
        private Camera cam;
        private Node   lod0, lod1, lod2;
        /**
         * Squared thresholds, compared with distanceSquared to avoid a square root each frame.
         */
        private float  d01sq, d12sq;

        /** Für das Laden aus einer .j3o-Datei. */
        TreeLodControl() {}

        TreeLodControl(Camera cam, Node lod0, Node lod1, Node lod2,
                       float d01, float d12) {
            this.cam  = cam;
            this.lod0 = lod0; this.lod1 = lod1; this.lod2 = lod2;
            // For example, 60 and 200 become 3600 and 40000.
            this.d01sq = d01 * d01; this.d12sq = d12 * d12;
        }

        @Override
        protected void controlUpdate(float tpf) {
            // A loaded control has no camera until the tree is first rendered.
            if (cam == null) return;
            // Squared distance from the camera to the controlled spatial, which is the tree's root
            // node.
            float dsq = cam.getLocation().distanceSquared(spatial.getWorldTranslation());
            // At most one level is visible: lod0 below 3600, lod1 from 3600 up to 40000, and lod2
            // from 40000 on. At 100 units, dsq is 10000, so only lod1 shows.
            lod0.setCullHint(dsq < d01sq ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            lod1.setCullHint(dsq >= d01sq && dsq < d12sq ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            lod2.setCullHint(dsq >= d12sq ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }

        @Override
        protected void controlRender(RenderManager rm, ViewPort vp) {
            // Binds to the camera of the first viewport that renders the tree, then keeps it.
            if (cam == null) cam = vp.getCamera();
        }

        /** Ein geklonter Baum (AssetManager.loadModel) schaltet seine eigenen Nodes. */
        @Override
        public void cloneFields(Cloner cloner, Object original) {
            // Maps the level references to their copies from the same clone pass, so a cloned tree
            // toggles its own children instead of the original's.
            super.cloneFields(cloner, original);
            lod0 = cloner.clone(lod0);
            lod1 = cloner.clone(lod1);
            lod2 = cloner.clone(lod2);
        }

        @Override
        public void write(JmeExporter ex) throws IOException {
            // The camera is not written. Distances are stored squared, with 0 as the default.
            super.write(ex);
            OutputCapsule oc = ex.getCapsule(this);
            oc.write(lod0, "lod0", null);
            oc.write(lod1, "lod1", null);
            oc.write(lod2, "lod2", null);
            oc.write(d01sq, "d01sq", 0f);
            oc.write(d12sq, "d12sq", 0f);
        }

        @Override
        public void read(JmeImporter im) throws IOException {
            // Missing squared distances read back as 0. Then every dsq is at least d12sq, so only
            // lod2 is shown.
            super.read(im);
            InputCapsule ic = im.getCapsule(this);
            lod0  = (Node) ic.readSavable("lod0", null);
            lod1  = (Node) ic.readSavable("lod1", null);
            lod2  = (Node) ic.readSavable("lod2", null);
            d01sq = ic.readFloat("d01sq", 0f);
            d12sq = ic.readFloat("d12sq", 0f);
        }
    }
}
