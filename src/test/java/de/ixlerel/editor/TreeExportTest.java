/*
 * Queues a tree export as the dialog does and waits for its status, then checks the impostor
 * image's alpha coverage, the model's three LOD children and their camera-driven switching. Last,
 * a capture is started and its state detached in one GL task, and no capture viewport may remain.
 */
package de.ixlerel.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.JmeContext;

import de.ixlerel.editor.state.TreeGeneratorState;
import de.ixlerel.editor.tree.TreeParams;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * Baum-Export über die Warteschlange wie aus dem Dialog. Die Impostor-Aufnahme ist ein
 * Post-View und rendert nur mit GL-Kontext: OffscreenSurface unter Xvfb, JavaFX für FrameTransfer.
 */
class TreeExportTest {

    @Test
    void exportWritesModelWithThreeLodsAndImpostor() throws Exception {
        // Platform.startup may run only once per JVM, so the Platform.exit in finally pairs with
        // it.
        Platform.startup(() -> {});
        EditorHarness h = new EditorHarness(JmeContext.Type.OffscreenSurface);
        try {
            h.input.treeGenQueue.offer(new SharedInput.TreeGenRequest(new TreeParams(), true, "Test"));
            long end = System.currentTimeMillis() + 120_000;
            String msg;
            // Other status texts are skipped until one starts with Export; after 120 s the loop
            // ends and the assertion shows the last text seen.
            while (((msg = h.input.treeGenStatusMsg) == null || !msg.startsWith("Export"))
                    && System.currentTimeMillis() < end) Thread.sleep(50);
            assertEquals("Exportiert: GeneratedTree_Test.j3o", msg);

            // Der Baum steht im Bild, der Hintergrund bleibt durchsichtig
            BufferedImage img = ImageIO.read(new File("editor-assets/textures/impostor_Test.png"));
            // getRGB yields ARGB, so >>> 24 gives the alpha byte; any non-zero alpha counts as
            // covered.
            int opaque = 0;
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    if ((img.getRGB(x, y) >>> 24) > 0) opaque++;
            // Above 1000 means the tree was drawn, below half the image means the background
            // stayed transparent.
            assertTrue(opaque > 1000 && opaque < img.getWidth() * img.getHeight() / 2, "Pixel: " + opaque);

            Node tree = h.onGl(() -> (Node) h.app.getAssetManager().loadModel("models/GeneratedTree_Test.j3o"));
            assertNotNull(tree.getChild("tree_hd"));
            assertNotNull(tree.getChild("tree_ld"));
            assertNotNull(tree.getChild("lod2"));
            // Das LOD-Control lädt mit und schaltet mit der Kamera des rendernden ViewPorts
            Camera far = new Camera(100, 100);
            far.setLocation(new Vector3f(0, 0, 1000));
            // Camera 1000 units out on z and no render manager: the control can pick its level
            // only from the viewport's camera.
            tree.runControlRender(null, new ViewPort("fern", far));
            tree.updateLogicalState(0f);
            assertEquals(Spatial.CullHint.Always, tree.getChild("tree_hd").getLocalCullHint());
            assertEquals(Spatial.CullHint.Inherit, tree.getChild("lod2").getLocalCullHint());

            // Abbau mitten in einer Aufnahme: kein Capture-ViewPort bleibt zurück
            TreeGeneratorState gen = h.onGl(() -> h.app.getStateManager().getState(TreeGeneratorState.class));
            // Request, first update and detach run as one GL task, so no frame passes between
            // starting the capture and removing the state.
            h.onGl(() -> {
                h.input.treeGenQueue.offer(new SharedInput.TreeGenRequest(new TreeParams(), false, "Abbruch"));
                gen.update(0f);                          // startet die Aufnahme
                return h.app.getStateManager().detach(gen);
            });
            // jME cleans up detached states during a later update; these frames let that happen
            // before the check.
            h.frames(3);
            assertTrue(h.onGl(() -> h.app.getRenderManager().getPostViews().stream()
                    .noneMatch(vp -> vp.getName().startsWith("impostorCap_"))));
        } finally {
            h.stop();
            Platform.exit();
        }
    }
}
