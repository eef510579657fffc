package de.ixlerel.editor;

import de.ixlerel.editor.tool.EditorTool;
import de.ixlerel.editor.tool.GrassTool;
import de.ixlerel.editor.tool.HeightTool;
import de.ixlerel.editor.tool.HoleTool;
import de.ixlerel.editor.tool.TextureTool;
import de.ixlerel.editor.tool.UpperHeightTool;
import de.ixlerel.editor.tree.TreeParams;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.image.WritableImage;

/**
 * Thread-sichere Kommunikationsbrücke zwischen JavaFX (Eingaben)
 * und jME3 (Rendering im GL-Thread).
 */
public class SharedInput {

    // Editor-Tools (je eine Instanz)
    public final HeightTool       heightTool       = new HeightTool();
    public final UpperHeightTool  upperHeightTool  = new UpperHeightTool();
    public final HoleTool         holeTool         = new HoleTool();
    /**
     * The GL thread reads brushRadius, density and grassHeight from this instance, so slider
     * changes apply to the next edit or chunk rebuild.
     */
    public final GrassTool        grassTool        = new GrassTool();
    public final TextureTool      textureTool      = new TextureTool();

    /** Aktuell gewähltes Tool */
    public volatile EditorTool activeTool = heightTool;

    /**
     * Aktuell aktiver Layer (0 = Hauptgelände, 1 = Oberer).
     */
    public volatile int activeLayer = 0;

    /**
     * true wenn der obere Layer sichtbar ist.
     */
    public volatile boolean upperLayerVisible = true;

    // ── WASD/Pfeiltasten ──────────────────────────────────────────────────────
    public volatile boolean forward, backward, left, right;
    /**
     * Each flag is volatile on its own. Readers may see one key updated before another, and
     * nothing updates them together.
     */
    public volatile boolean up, down;

    // ── Maus-Delta (akkumuliert, wird pro Frame konsumiert) ──────────────────
    private final AtomicInteger mouseDxAccum = new AtomicInteger();
    private final AtomicInteger mouseDyAccum = new AtomicInteger();

    /** Addiert eine Mausbewegung zum akkumulierten Delta */
    public void addMouseDelta(int dx, int dy) {
        // The two axes are added separately. A frame may consume dx before the matching dy
        // arrives.
        mouseDxAccum.addAndGet(dx);
        mouseDyAccum.addAndGet(dy);
    }

    /** Konsumiert akkumuliertes Delta und setzt zurück */
    public int[] consumeMouseDelta() {
        // getAndSet swaps each axis to zero atomically, so no movement is lost. A delta added
        // between the two calls is only counted in the next frame.
        return new int[]{ mouseDxAccum.getAndSet(0), mouseDyAccum.getAndSet(0) };
    }

    // ── Terrain-Edit-Queue (JFX → GL-Thread) ──────────────────────────────────
    public record TerrainEdit(float screenX, float screenY, int action) {}
    /**
     * This is an unbounded lock-free queue. The JavaFX side adds, and the GL thread drains with
     * poll().
     */
    public final ConcurrentLinkedQueue<TerrainEdit> editQueue = new ConcurrentLinkedQueue<>();

    // ── Edit-Queue für oberen Layer ───────────────────────────────────────────
    // Gleiche Struktur wie editQueue
    public record UpperLayerEdit(float screenX, float screenY, int action) {}
    /**
     * Keeping a separate record type means a lower-layer edit cannot be put into this queue.
     */
    public final ConcurrentLinkedQueue<UpperLayerEdit> upperLayerEditQueue = new ConcurrentLinkedQueue<>();

    // ── Edit-Queue für Gras (JFX → GL-Thread) ────────────────────────────────
    public record GrassEdit(float screenX, float screenY, int action) {}
    /**
     * PlacedObjectState drains this every update and drops entries while its terrain is unset. An
     * action > 0 raises density, and any other value lowers it.
     */
    public final ConcurrentLinkedQueue<GrassEdit> grassEditQueue = new ConcurrentLinkedQueue<>();

    // ── Edit-Queue für Textur-Tool (JFX → GL-Thread) ──────────────────────────
    public record TextureEdit(float screenX, float screenY, int action) {}
    public final ConcurrentLinkedQueue<TextureEdit> textureEditQueue = new ConcurrentLinkedQueue<>();

    // ── Viewport-Skala (für Koordinaten-Umrechnung Canvas → Bildschirm) ──────
    public volatile double viewportScaleX = 1.0;
    /**
     * Canvas coordinates are multiplied by these to reach render-target pixels. A value of 1.0
     * means both have the same size.
     */
    public volatile double viewportScaleY = 1.0;

    // ── Maus-Position im jME3-Canvas-Koordinatenraum ─────────────────────────
    // -1 = Maus nicht im Viewport.
    public volatile float mouseScreenX = -1f;
    public volatile float mouseScreenY = -1f;

    // ── Speicher-Anfrage (JFX → GL-Thread) ────────────────────────────────────
    public volatile boolean saveRequested = false;
    // Statusmeldung nach dem Speichern oder wenn die Karte beim Start nicht ladbar war.
    public volatile String  saveStatusMsg = null;   // null = keine Meldung

    // ── Baum-Generator (JFX → GL-Thread) ─────────────────────────────────────

    /** Anfrage: Baum generieren (+ optional exportieren) */
    public record TreeGenRequest(TreeParams params, boolean exportAfter, String exportName) {}

    /** Queue der Baum-Generierungsanfragen */
    public final ConcurrentLinkedQueue<TreeGenRequest> treeGenQueue = new ConcurrentLinkedQueue<>();

    /** Rückmeldung nach Generierung/Export */
    public volatile String treeGenStatusMsg = null;

    /** Signalisiert, dass Assets neu geladen werden sollen */
    public volatile boolean refreshAssets = false;

    /** Vorschaubild des generierten Baums */
    public final WritableImage treePreviewImage =
            new WritableImage(400, 400);
}
