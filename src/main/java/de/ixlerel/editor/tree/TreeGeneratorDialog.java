/*
 * Builds a non-modal JavaFX window whose spinners, sliders and checkbox write straight into one
 * TreeParams instance. The preview and export buttons put a TreeGenRequest onto
 * input.treeGenQueue, carrying the result of params.copy(), an export flag and the trimmed name. A
 * 200 ms timeline reads input.treeGenStatusMsg and shows each new message in the status label. The
 * preview image comes from input.treePreviewImage, read once while the layout is built. Callers
 * construct the dialog and then call show().
 */
package de.ixlerel.editor.tree;

import de.ixlerel.editor.SharedInput;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Interactive tree generator dialog.
 * Parameters are edited via spinners, sliders and a checkbox; preview and
 * export requests are queued in {@link SharedInput}, and status messages
 * are polled from it.
 */
public class TreeGeneratorDialog {

    private final SharedInput input;
    private final Stage       stage;
    /**
     * Assigned inside buildRoot, so setStatus works only once the constructor has finished
     * building the layout; button handlers and the poller run later and always find it set.
     */
    private Label statusLabel;
    /** Last generator message shown by the status poller. */
    private String shownStatus;

    /**
     * A null owner leaves the stage without an owner window; Modality.NONE keeps the owning editor
     * usable while the dialog is open.
     */
    public TreeGeneratorDialog(SharedInput input, Window owner) {
        this.input  = input;

        stage = new Stage();
        stage.setTitle("Baum Generator");
        stage.initModality(Modality.NONE);
        if (owner != null) stage.initOwner(owner);
        stage.setResizable(true);
        stage.setMinWidth(380);
        stage.setMinHeight(600);

        // The stage must exist before buildRoot runs, because buildRoot registers the close and
        // shown handlers on it.
        VBox root = buildRoot();
        stage.setScene(new Scene(root, 400, 820));
    }

    public void show() {
        stage.show();
        // toFront also raises a dialog that is already open but hidden behind other windows.
        stage.toFront();
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    private VBox buildRoot() {
        /* Parameter object – the same instance is mutated by the UI. */
        TreeParams params = new TreeParams();

        // Every listener and button handler below captures the local params, so the controls and
        // the requests all work on the same instance for the dialog's lifetime.
        VBox root = new VBox(10);
        root.setPadding(new Insets(14));
        root.setStyle("-fx-background-color: #f0f0f0;");

        Label heading = new Label("Baum Generator");
        heading.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");

        // ── Preview area ──────────────────────────────────────────────────────
        ImageView previewView = new ImageView(input.treePreviewImage);
        // The view keeps the image object read from input at build time; assigning a different
        // image to that field later does not reach this view.
        previewView.setFitWidth(372);
        previewView.setFitHeight(372);
        previewView.setSmooth(true);

        StackPane previewPane = new StackPane(previewView);
        previewPane.setStyle("-fx-background-color: #1e2433;");
        previewPane.setMinHeight(372);
        previewPane.setMaxHeight(372);
        previewPane.setMaxWidth(Double.MAX_VALUE);

        Label previewHint = new Label("Vorschau aktualisiert sich nach Klick auf ▶ Vorschau");
        previewHint.setStyle("-fx-text-fill: #888; -fx-font-size: 10;");
        previewHint.setAlignment(Pos.CENTER);
        previewHint.setMaxWidth(Double.MAX_VALUE);

        // ── Scrollable parameter form ─────────────────────────────────────────
        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(8);
        form.setPadding(new Insets(6, 4, 6, 4));
        // r is the next free grid row; addRow and addSliderRow each return row + 1, so the rows
        // stack in the order of the calls.
        int r = 0;

        // Seed (integer spinner)
        Spinner<Integer> seedSpinner = new Spinner<>(0, 99999, params.seed);
        seedSpinner.setEditable(true);
        seedSpinner.setMaxWidth(Double.MAX_VALUE);
        seedSpinner.valueProperty().addListener((obs, old, v) -> params.seed = v);
        r = addRow(form, r, "Zufallssamen:", seedSpinner);

        // Trunk
        r = addSliderRow(form, r, "Stammhöhe (m):", 3, 30, params.trunkHeight,
                v -> params.trunkHeight = v);
        r = addSliderRow(form, r, "Stammradius (m):", 0.05, 1.0, params.trunkRadius,
                v -> params.trunkRadius = v);

        // Branching
        Spinner<Integer> depthSpinner = new Spinner<>(1, 5, params.branchDepth);
        depthSpinner.setMaxWidth(Double.MAX_VALUE);
        // The spinner bounds (1–5 for depth, 2–6 for count) are the only range check on these
        // fields; the listener copies each new value unchanged.
        depthSpinner.valueProperty().addListener((obs, o, v) -> params.branchDepth = v);
        r = addRow(form, r, "Ast-Tiefe:", depthSpinner);

        Spinner<Integer> countSpinner = new Spinner<>(2, 6, params.branchCount);
        countSpinner.setMaxWidth(Double.MAX_VALUE);
        countSpinner.valueProperty().addListener((obs, o, v) -> params.branchCount = v);
        r = addRow(form, r, "Äste pro Ebene:", countSpinner);

        r = addSliderRow(form, r, "Astwinkel (°):", 10, 70, params.branchAngle,
                v -> params.branchAngle = v);
        r = addSliderRow(form, r, "Längen-Faktor:", 0.3, 0.9, params.lengthFactor,
                v -> params.lengthFactor = v);
        r = addSliderRow(form, r, "Radius-Faktor:", 0.3, 0.85, params.radiusFactor,
                v -> params.radiusFactor = v);

        // Leaves
        CheckBox leavesCheck = new CheckBox("Blätter generieren");
        leavesCheck.setSelected(params.generateLeaves);
        leavesCheck.setOnAction(e -> params.generateLeaves = leavesCheck.isSelected());
        // The checkbox spans both columns (column span 2), and r++ advances the row by hand
        // because no helper is used here.
        form.add(leavesCheck, 0, r++, 2, 1);

        r = addSliderRow(form, r, "Blattgröße (m):", 0.3, 3.0, params.leafScale,
                v -> params.leafScale = v);

        // Wind
        r = addSliderRow(form, r, "Wind (Stamm):", 0.0, 0.5, params.trunkFlexibility,
                v -> params.trunkFlexibility = v);
        r = addSliderRow(form, r, "Wind (Spitzen):", 0.2, 1.0, params.branchFlexibility,
                v -> params.branchFlexibility = v);

        // Fit-to-width with no horizontal bar makes the form follow the window width, and the
        // VGrow setting below gives it all spare height.
        ScrollPane formScroll = new ScrollPane(form);
        formScroll.setFitToWidth(true);
        formScroll.setStyle("-fx-background-color: transparent; -fx-background: #f0f0f0;");
        formScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // ── Bottom export row ─────────────────────────────────────────────────
        Label nameLbl = new Label("Export-Name:");
        TextField nameField = new TextField("Baum1");
        nameField.setMaxWidth(Double.MAX_VALUE);
        HBox nameRow = new HBox(8, nameLbl, nameField);
        nameRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(nameField, Priority.ALWAYS);

        Button previewBtn = new Button("▶ Vorschau");
        previewBtn.setMaxWidth(Double.MAX_VALUE);
        previewBtn.setStyle("-fx-font-weight: bold; -fx-font-size: 12;");
        // The request gets params.copy() instead of the live instance the controls keep writing,
        // with export set to false; the status text is set right after the offer.
        previewBtn.setOnAction(e -> {
            input.treeGenQueue.offer(new SharedInput.TreeGenRequest(
                    params.copy(), false, nameField.getText().trim()));
            setStatus("Generiere Vorschau…");
        });

        Button exportBtn = new Button("💾 Exportieren als .j3o");
        exportBtn.setMaxWidth(Double.MAX_VALUE);
        exportBtn.setStyle("-fx-font-size: 12;");
        // Same as the preview handler, except that the export flag is true.
        exportBtn.setOnAction(e -> {
            input.treeGenQueue.offer(new SharedInput.TreeGenRequest(
                    params.copy(), true, nameField.getText().trim()));
            setStatus("Generiere und exportiere…");
        });

        // Equal-width buttons
        HBox btnRow = new HBox(8, previewBtn, exportBtn);
        btnRow.setAlignment(Pos.CENTER);
        // Both buttons grow with ALWAYS priority, so they split the row width between them.
        HBox.setHgrow(previewBtn, Priority.ALWAYS);
        HBox.setHgrow(exportBtn,  Priority.ALWAYS);

        // Assigned here, before the poller starts, so the first poll can already call setStatus.
        statusLabel = new Label("Bereit.");
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: #555; -fx-font-size: 11;");

        // Poll statusMsg from input object
        Timeline statusPoller = new Timeline(
                new KeyFrame(Duration.millis(200), ev -> {
                    // The handler runs on the JavaFX application thread, so it may update the
                    // label directly; shownStatus starts null, so the first non-null message is
                    // always shown.
                    String msg = input.treeGenStatusMsg;
                    // Each message is shown once, compared by identity. The field is not cleared
                    // here, so a message the generator posts meanwhile is never lost.
                    if (msg != null && msg != shownStatus) { shownStatus = msg; setStatus(msg); }
                })
        );
        // The timeline starts right away, before the stage is first shown.
        statusPoller.setCycleCount(Animation.INDEFINITE);
        statusPoller.play();

        // Polling stops when the user closes the window and starts again when the same window is
        // shown again; the timeline is created once, in buildRoot.
        stage.setOnCloseRequest(e -> statusPoller.stop());
        // On the first show the timeline is already running from buildRoot, and play() on a
        // running Timeline leaves it running.
        stage.setOnShown(e -> statusPoller.play());

        // ── Assemble ──────────────────────────────────────────────────────────
        root.getChildren().addAll(
                heading,
                new Separator(),
                previewPane,
                previewHint,
                new Separator(),
                formScroll,
                nameRow,
                btnRow,
                statusLabel
        );
        VBox.setVgrow(formScroll, Priority.ALWAYS);

        return root;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private int addRow(GridPane g, int row, String label, Node control) {
        // Puts the bold label in column 0 and the control in column 1, where the control grows to
        // fill the width.
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold;");
        g.add(lbl, 0, row);
        g.add(control, 1, row);
        GridPane.setHgrow(control, Priority.ALWAYS);
        return row + 1;
    }

    private int addSliderRow(GridPane g, int row, String label,
                             double min, double max, double init,
                             FloatSetter setter) {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold;");

        // Slider takes min, max and initial value in that order; the initial value is the current
        // params field, so the form opens showing the defaults.
        Slider slider = new Slider(min, max, init);
        slider.setShowTickMarks(true);
        // Half the range per major tick gives three ticks, for example min 3 and max 30 give a
        // unit of 13.5 and ticks at 3, 16.5 and 30.
        slider.setMajorTickUnit((max - min) / 2.0);
        slider.setMaxWidth(Double.MAX_VALUE);

        // String.format uses the default locale, so the value label may show a comma as decimal
        // separator, for example 0.250 shown as 0,250.
        Label valLabel = new Label(String.format("%.3f", init));
        valLabel.setStyle("-fx-text-fill: #444; -fx-font-size: 11; -fx-min-width: 45;");

        slider.valueProperty().addListener((obs, old, v) -> {
            // The setter receives v.floatValue(), so the params field holds float precision while
            // the label shows the double.
            setter.set(v.floatValue());
            valLabel.setText(String.format("%.3f", v.doubleValue()));
        });

        HBox sliderRow = new HBox(6, slider, valLabel);
        HBox.setHgrow(slider, Priority.ALWAYS);
        sliderRow.setAlignment(Pos.CENTER_LEFT);

        g.add(lbl, 0, row);
        g.add(sliderRow, 1, row);
        GridPane.setHgrow(sliderRow, Priority.ALWAYS);
        return row + 1;
    }

    /**
     * Callers must be on the JavaFX application thread, since this writes a Label directly.
     */
    private void setStatus(String msg) { statusLabel.setText(msg); }

    /**
     * Lets each slider row write its own float field through a lambda such as v ->
     * params.trunkHeight = v.
     */
    @FunctionalInterface
    interface FloatSetter { void set(float v); }
}
