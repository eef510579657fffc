package de.ixlerel.editor;

import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.texture.FrameBuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

/**
 * jME3-SceneProcessor: liest den gerenderten Frame aus dem FrameBuffer
 * und schreibt ihn in ein JavaFX-WritableImage.
 *
 * jME3 liefert RGBA, JavaFX erwartet ARGB – die Umwandlung wird
 * direkt beim Lesen im bestehenden Loop durchgeführt.
 */
public class FrameTransfer implements SceneProcessor {

    /**
     * Pixels are written through this writer only inside the runLater task, so only the JavaFX
     * thread writes to the image.
     */
    private final PixelWriter pw;
    private final int width;
    private final int height;

    private Renderer     renderer;
    private ByteBuffer   cpuBuf;   // RGBA, zeilenweise von unten nach oben
    private byte[]       snapshot; // Snapshot für JFX-Kopie

    /**
     * Synchronisation zwischen jME3-Renderthread und JavaFX-App-Thread.
     * false = frei  → jME3 darf snapshot beschreiben
     * true  = busy  → JFX schreibt gerade die Pixel
     *
     * Der jME3-Thread überspringt den Frame (return) wenn busy.
     */
    private final AtomicBoolean jfxBusy = new AtomicBoolean(false);

    // ARGB-Puffer, wird immer auf dem JFX App Thread genutzt
    private int[] argbBuf;

    public FrameTransfer(WritableImage image) {
        this.pw     = image.getPixelWriter();
        // Sizes are read once and truncated to int. Every buffer is sized from them, and reshape
        // below ignores later viewport sizes.
        this.width  = (int) image.getWidth();
        this.height = (int) image.getHeight();
    }

    @Override
    public void initialize(RenderManager rm, ViewPort vp) {
        this.renderer = rm.getRenderer();
        // Four bytes per pixel, so a 400×400 image needs 640000 bytes here and in snapshot.
        cpuBuf   = ByteBuffer.allocateDirect(width * height * 4);
        snapshot = new byte[width * height * 4];
        // Only the runLater task uses this buffer. Because jfxBusy admits one task at a time,
        // tasks never overlap on it.
        argbBuf  = new int[width * height];
    }

    @Override public void reshape(ViewPort vp, int w, int h) {}
    @Override public void preFrame(float tpf) {}
    @Override public void postQueue(RenderQueue rq) {}
    @Override public void cleanup() {}
    @Override public void setProfiler(AppProfiler profiler) {}

    /**
     * Wird vom jME3-Renderthread aufgerufen, nachdem das Frame gerendert wurde.
     *
     * Ablauf:
     *   1. Prüfe ob JFX noch mit dem letzten Frame beschäftigt ist → ggf. skip
     *   2. readFrameBuffer() → RGBA im cpuBuf
     *   3. cpuBuf → snapshot (rohe Kopie)
     *   4. Runnable mit einer Kopie des Snapshots in die JFX-Warteschlange
     *   5. JFX-Thread wandelt, setzt jfxBusy=false wenn fertig
     */
    @Override
    public void postFrame(FrameBuffer out) {
        // Sperre setzen – wenn JFX noch beschäftigt, Frame überspringen
        if (!jfxBusy.compareAndSet(false, true)) return;

        // Schritt 1+2: GPU → CPU-Buffer → Snapshot
        try {
            // clear() resets position and limit, so the frame is read starting at byte 0 on every
            // call.
            cpuBuf.clear();
            renderer.readFrameBuffer(out, cpuBuf);
            // readFrameBuffer hinterlässt die Position im cpuBuf;
            // wir lesen sie jetzt mit get(byte[]) aus
            cpuBuf.rewind();
            // get throws if fewer than snapshot.length bytes remain. The catch below then releases
            // the flag.
            cpuBuf.get(snapshot, 0, snapshot.length);
        } catch (Exception e) {
            // Without this reset the flag would stay true and every later frame would be skipped.
            jfxBusy.set(false);
            return;
        }

        // Schritt 3+4: Kopie erzeugen, damit der JFX-Task seine eigenen Daten liest
        final byte[] localSnapshot = snapshot.clone();

        // Schritt 4: RGBA → ARGB, Y-INVERTIERUNG, dann schreiben
        Platform.runLater(() -> {
            try {
                final WritablePixelFormat<IntBuffer> fmt = PixelFormat.getIntArgbInstance();
                // localSnapshot ist rohe byte[] RGBA, Zeilen von unten nach oben
                // Wir invertieren Y dabei GLEICH für argbBuf
                for (int y = 0; y < height; y++) {
                    // Source rows run bottom to top, so output row y reads source row height-1-y.
                    // With height 400, y=0 reads row 399.
                    int srcRow = (height - 1 - y) * width * 4; // gespiegelt von localSnapshot!
                    int ai = y * width;
                    for (int x = 0; x < width; x++) {
                        // RGBA von localSnapshot -> ARGB
                        int r = localSnapshot[srcRow + x*4]     & 0xFF; // R liegt bei [x*4+0]
                        int g = localSnapshot[srcRow + x*4 + 1] & 0xFF; // G liegt bei [x*4+1]
                        int b = localSnapshot[srcRow + x*4 + 2] & 0xFF; // B liegt bei [x*4+2]
                        // Alpha is forced opaque. The source alpha byte at x*4+3 is never read.
                        argbBuf[ai + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                }
                // The scanline stride is width ints because argbBuf is packed without row padding.
                pw.setPixels(0, 0, width, height, fmt, argbBuf, 0, width);
            } finally {
                // Sperre nach JFX-Kopie wieder freigeben – jME3 darf jetzt neu lesen
                jfxBusy.set(false);
            }
        });
    }

    /**
     * This is true only after initialize has stored the renderer.
     */
    @Override public boolean isInitialized() { return renderer != null; }
}
