/*
 * Builds the editor window with a fixed-size 3D view on the left and a tool panel on the right,
 * and starts the offscreen jME3 application that draws into the view's image. The JavaFX side
 * never touches the scene directly: tool choice, parameter values, key states, mouse position,
 * edit requests and the save request are all written into the one SharedInput that the render side
 * also holds. Save messages come back the same way and are picked up by a polling timeline. Mouse
 * coordinates are taken straight from the image view, so they are render pixels of the 1280 × 720
 * frame.
 */
package de.ixlerel.editor;

import com.jme3.system.JmeContext;

import de.ixlerel.editor.tool.ChoiceToolParameter;
import de.ixlerel.editor.tool.EditorTool;
import de.ixlerel.editor.tool.ToolParameter;
import de.ixlerel.editor.tree.TreeGeneratorDialog;

import java.io.InputStream;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Hauptfenster: 3D-Ansicht (jME3-Frames als WritableImage) und Werkzeug-Panel.
 * Alle Eingaben gehen über {@link SharedInput} an den GL-Thread.
 */
public class EditorWindow extends Application {

    /**
     * Also the render resolution, since the WritableImage of this size sets the jME3 settings.
     */
    private static final int VIEW_WIDTH  = 1280;
    private static final int VIEW_HEIGHT = 720;
    private static final int PANEL_WIDTH = 300;

    /**
     * The only channel between the FX thread and the GL thread; it is handed to the app, to the
     * tree dialog and to every handler here.
     */
    private final SharedInput input = new SharedInput();
    private EditorApp         jmeApp;

    /**
     * Emptied and refilled by showParameters each time another tool is selected.
     */
    private VBox                paramBox;
    /**
     * Created on first use and kept, so reopening shows the same dialog with its earlier settings.
     */
    private TreeGeneratorDialog treeDialog;
    /** Zuletzt angezeigte Speicher-Meldung. */
    private String              shownSaveStatus;

    // Letzte Mausposition für das Rechts-Ziehen (freies Umsehen)
    private double lastMouseX, lastMouseY;

    @Override
    public void start(Stage stage) {
        WritableImage image = new WritableImage(VIEW_WIDTH, VIEW_HEIGHT);
        // The app must exist before the panel is built, and it renders into the same image the
        // ImageView shows.
        jmeApp = EditorApp.start(input, image, JmeContext.Type.OffscreenSurface);

        // The view shows the image at its natural size, so event coordinates on it equal pixel
        // coordinates of the rendered frame; the centre is (640, 360).
        ImageView view = new ImageView(image);
        installViewInput(view);

        HBox root = new HBox(view, buildToolPanel(stage));
        stage.setTitle("Terrain Editor");
        // The scene width is the view plus the panel's preferred width, 1280 + 300 = 1580.
        stage.setScene(new Scene(root, VIEW_WIDTH + PANEL_WIDTH, VIEW_HEIGHT));
        stage.show();
    }

    /** Fenster geschlossen → jME3 stoppen, Programm beenden. */
    @Override
    public void stop() {
        // jmeApp stays null if starting the app threw before the assignment; stop(true) waits
        // until the render context has ended.
        if (jmeApp != null) jmeApp.stop(true);
        // Ends the JVM once the window closes.
        System.exit(0);
    }

    // ── Werkzeug-Panel ────────────────────────────────────────────────────────

    private VBox buildToolPanel(Stage stage) {
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(10));
        panel.setPrefWidth(PANEL_WIDTH);

        Label heading = new Label("Werkzeuge");
        heading.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
        panel.getChildren().addAll(heading, new Separator());

        // Reihenfolge = Layer-Nummer: Höhe 0, Obere Schicht 1, Löcher 2, Gras 3, Textur 4
        List<EditorTool> tools = List.of(input.heightTool, input.upperHeightTool,
                input.holeTool, input.grassTool, input.textureTool);
        // The group keeps exactly one tool button selected, together with the handler below, which
        // re-selects a clicked active button.
        ToggleGroup group = new ToggleGroup();
        for (int layer = 0; layer < tools.size(); layer++) {
            EditorTool tool = tools.get(layer);
            // The loop counter is copied into an effectively final local so the lambda can capture
            // it.
            int toolLayer = layer;
            ToggleButton btn = new ToggleButton(tool.getName());
            btn.setToggleGroup(group);
            btn.setMaxWidth(Double.MAX_VALUE);
            btn.setOnAction(e -> {
                // Ein Klick auf das aktive Werkzeug hebt die Auswahl nicht auf
                btn.setSelected(true);
                selectTool(tool, toolLayer);
            });
            // Marks the button of whatever tool SharedInput starts with, so panel and state agree
            // before the first click.
            btn.setSelected(tool == input.activeTool);
            panel.getChildren().add(btn);
        }

        paramBox = new VBox(6);
        panel.getChildren().addAll(new Separator(), paramBox, new Separator());
        // Fills the parameter area for the initial tool; it has to run after paramBox is assigned.
        showParameters(input.activeTool);

        CheckBox upperVisible = new CheckBox("Obere Ebene sichtbar");
        upperVisible.setSelected(input.upperLayerVisible);
        // A plain field write; the render side reads the flag on its next frame.
        upperVisible.setOnAction(e -> input.upperLayerVisible = upperVisible.isSelected());

        Button saveBtn = new Button("Speichern");
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        // Only raises a flag; the save itself happens on the GL thread, and its result comes back
        // through saveStatusMsg.
        saveBtn.setOnAction(e -> input.saveRequested = true);

        Label statusLabel = new Label("Bereit.");
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: #555; -fx-font-size: 11;");

        // Speicher-Status abfragen, wie TreeGeneratorDialog den Generator-Status: jede Meldung
        // einmal, ohne das Feld zu leeren, damit keine neuere Meldung verloren geht
        Timeline statusPoller = new Timeline(
                new KeyFrame(Duration.millis(200), ev -> {
                    // Read once into a local so the check and the display use the same value even
                    // if the field changes in between.
                    String msg = input.saveStatusMsg;
                    // Compares references, so a newly stored message is shown even if its text
                    // equals the previous one.
                    if (msg != null && msg != shownSaveStatus) {
                        shownSaveStatus = msg;
                        statusLabel.setText(msg);
                    }
                }));
        // Runs every 200 ms on the FX thread for the whole lifetime of the window.
        statusPoller.setCycleCount(Animation.INDEFINITE);
        statusPoller.play();

        Button treeBtn = new Button("Baum Generator");
        treeBtn.setMaxWidth(Double.MAX_VALUE);
        treeBtn.setOnAction(e -> {
            if (treeDialog == null) treeDialog = new TreeGeneratorDialog(input, stage);
            treeDialog.show();
        });

        panel.getChildren().addAll(upperVisible, saveBtn, statusLabel, new Separator(), treeBtn);
        return panel;
    }

    private void selectTool(EditorTool tool, int layer) {
        input.activeTool  = tool;
        // Layer index and tool are set together; the edit queues carry no tool, so the render side
        // depends on both.
        input.activeLayer = layer;
        showParameters(tool);
    }

    /** Baut die Regler und Auswahlfelder des gewählten Werkzeugs. */
    private void showParameters(EditorTool tool) {
        // Old controls are dropped; their listeners still point at the previous tool's parameters
        // but are no longer reachable from the panel.
        paramBox.getChildren().clear();

        // Choice parameters come first, then numeric sliders, each preceded by its label.
        for (ChoiceToolParameter choice : tool.getChoiceParameters()) {
            ComboBox<Integer> combo = new ComboBox<>();
            // Items are the indices 0..n-1, for example 0, 1, 2 for three choices; ChoiceCell
            // turns an index into text and image.
            for (int i = 0; i < choice.getChoices().length; i++) combo.getItems().add(i);
            combo.setCellFactory(lv -> new ChoiceCell(choice));
            // The button cell needs its own ChoiceCell, otherwise the closed combo box would show
            // the bare index.
            combo.setButtonCell(new ChoiceCell(choice));
            // Set before the action handler is installed, so showing the current selection does
            // not write it back to the tool.
            combo.setValue(choice.getSelectedIndex());
            combo.setMaxWidth(Double.MAX_VALUE);
            combo.setOnAction(e -> choice.setSelectedIndex(combo.getValue()));
            paramBox.getChildren().addAll(new Label(choice.getName()), combo);
        }

        // Each slider writes straight into the tool's parameter object, so the next edit on the GL
        // thread uses the new value.
        for (ToolParameter param : tool.getParameters()) {
            Label lbl = new Label();
            // Order is min, max, value, while ToolParameter's constructor takes value before min
            // and max.
            Slider slider = new Slider(param.getMin(), param.getMax(), param.getValue());
            slider.valueProperty().addListener((obs, old, v) -> {
                param.setValue(v.doubleValue());
                lbl.setText(String.format("%s: %.3f", param.getName(), v.doubleValue()));
            });
            // Sets the initial label text, since the listener only fires on later changes; a value
            // of 2 shows as "name: 2.000".
            lbl.setText(String.format("%s: %.3f", param.getName(), param.getValue()));
            paramBox.getChildren().addAll(lbl, slider);
        }
    }

    /** Listeneintrag einer Auswahl: Text und, falls vorhanden, Bild aus dem Klassenpfad. */
    private static final class ChoiceCell extends ListCell<Integer> {
        /**
         * Shared by the list cells and the button cell of one combo box.
         */
        private final ChoiceToolParameter choice;

        ChoiceCell(ChoiceToolParameter choice) { this.choice = choice; }

        @Override
        protected void updateItem(Integer index, boolean empty) {
            super.updateItem(index, empty);
            // Cells are reused, so an empty cell must clear both text and image left from an
            // earlier item.
            if (empty || index == null) { setText(null); setGraphic(null); return; }
            setText(choice.getChoices()[index]);
            String[] images = choice.getImagePaths();
            // The image path array is indexed like the choices array, so when present it must have
            // an entry for every choice.
            setGraphic(images == null ? null : loadImage(images[index]));
        }

        /**
         * Loads the image anew from the classpath on each call; a missing resource gives no image
         * instead of an error.
         */
        private static ImageView loadImage(String path) {
            InputStream in = EditorWindow.class.getClassLoader().getResourceAsStream(path);
            return in == null ? null : new ImageView(new Image(in));
        }
    }

    // ── Eingaben auf der 3D-Ansicht ───────────────────────────────────────────

    private void installViewInput(ImageView view) {
        // The view must be able to take focus, or key events would never reach the handlers
        // installed below.
        view.setFocusTraversable(true);

        view.setOnMouseMoved(this::trackMouse);
        // Leaving the view sends the -1 marker so the render side stops drawing the brush.
        view.setOnMouseExited(e -> {
            // -1 = Maus nicht im Viewport, Pinselindikator aus
            input.mouseScreenX = -1f;
            input.mouseScreenY = -1f;
        });
        view.setOnMousePressed(e -> {
            // Clicking the view gives it keyboard focus, which is what makes the movement keys
            // work after using the panel.
            view.requestFocus();
            trackMouse(e);
            // The drag reference starts at the press point, so the first drag delta is not
            // measured from a position of an earlier drag.
            lastMouseX = e.getX();
            lastMouseY = e.getY();
            // One edit on press, then one more for every drag event while the primary button stays
            // down.
            if (e.getButton() == MouseButton.PRIMARY) offerEdit(e);
        });
        view.setOnMouseDragged(e -> {
            trackMouse(e);
            if (e.isPrimaryButtonDown()) offerEdit(e);
            // Right-drag turns the view by the movement since the last event, truncated to whole
            // pixels; both buttons held both edit and turn.
            if (e.isSecondaryButtonDown())
                input.addMouseDelta((int) (e.getX() - lastMouseX), (int) (e.getY() - lastMouseY));
            lastMouseX = e.getX();
            lastMouseY = e.getY();
        });

        view.setOnKeyPressed(e  -> setKey(e, true));
        view.setOnKeyReleased(e -> setKey(e, false));
    }

    /**
     * Kept current on move, press and drag so the brush indicator follows the mouse.
     */
    private void trackMouse(MouseEvent e) {
        input.mouseScreenX = (float) e.getX();
        input.mouseScreenY = (float) e.getY();
    }

    /** Ein Edit an der Mausposition für das aktive Werkzeug; Shift = absenken/löschen. */
    private void offerEdit(MouseEvent e) {
        float x = (float) e.getX(), y = (float) e.getY();
        // +1 raises, paints or digs; -1 with Shift lowers or erases.
        int action = e.isShiftDown() ? -1 : 1;
        EditorTool tool = input.activeTool;
        // Tools are compared by identity; upper-layer height and holes share one queue, and a tool
        // outside these four queues nothing.
        if (tool == input.heightTool)
            input.editQueue.offer(new SharedInput.TerrainEdit(x, y, action));
        else if (tool == input.upperHeightTool || tool == input.holeTool)
            input.upperLayerEditQueue.offer(new SharedInput.UpperLayerEdit(x, y, action));
        else if (tool == input.grassTool)
            input.grassEditQueue.offer(new SharedInput.GrassEdit(x, y, action));
        else if (tool == input.textureTool)
            input.textureEditQueue.offer(new SharedInput.TextureEdit(x, y, action));
    }

    /**
     * A–D and W/S plus the arrow keys set movement flags that stay true until the matching release
     * arrives.
     */
    private void setKey(KeyEvent e, boolean down) {
        switch (e.getCode()) {
            case W            -> input.forward  = down;
            case S            -> input.backward = down;
            case A, LEFT      -> input.left     = down;
            case D, RIGHT     -> input.right    = down;
            case UP           -> input.up       = down;
            case DOWN         -> input.down     = down;
            // Unmapped keys return early, so they are left unconsumed for other handlers.
            default           -> { return; }
        }
        // Only mapped keys are consumed, so the event does not travel on to other handlers in the
        // scene.
        e.consume();
    }
}
