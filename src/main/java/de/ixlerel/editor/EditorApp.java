package de.ixlerel.editor;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import de.ixlerel.editor.state.TerrainEditorState;
import de.ixlerel.editor.state.TreeGeneratorState;

import javafx.scene.image.WritableImage;

/**
 * jME3-Anwendung des Editors: rendert offscreen im eigenen GL-Thread.
 * Die Kamera steuert TerrainEditorState, jedes Frame geht über FrameTransfer ins Fenster.
 */
public class EditorApp extends SimpleApplication {

    private final SharedInput   input;
    private final WritableImage viewImage;

    /**
     * Ohne Standard-States: keine Fly-Kamera, keine Statistik-Anzeige, kein Audio-Listener.
     */
    public EditorApp(SharedInput input, WritableImage viewImage) {
        super(new AppState[0]);
        this.input     = input;
        this.viewImage = viewImage;
    }

    /**
     * Erzeugt und startet die Anwendung in der Größe des Bildes.
     * Kein Audio-Renderer: der Editor spielt keinen Ton.
     */
    public static EditorApp start(SharedInput input, WritableImage viewImage, JmeContext.Type type) {
        EditorApp app = new EditorApp(input, viewImage);
        AppSettings settings = new AppSettings(true);
        settings.setResolution((int) viewImage.getWidth(), (int) viewImage.getHeight());
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.setPauseOnLostFocus(false);
        app.start(type);
        return app;
    }

    @Override
    public void simpleInitApp() {
        stateManager.attach(new TerrainEditorState(input));
        stateManager.attach(new TreeGeneratorState(input));
        viewPort.addProcessor(new FrameTransfer(viewImage));
    }

    @Override
    public void simpleUpdate(float tpf) {
        // Nach einem Baum-Export: Cache leeren, damit ein gleichnamiger Baum neu gelesen wird
        if (input.refreshAssets) {
            input.refreshAssets = false;
            assetManager.clearCache();
        }
    }
}
