/*
 * Declares the height tool for the upper terrain layer: a four-way mode choice with no preview
 * images plus the numeric brush radius and strength, handed out through the EditorTool getters.
 */
package de.ixlerel.editor.tool;

import java.util.List;

/**
 * Height tool for the upper terrain layer: raise, lower, smooth or flatten.
 */
public class UpperHeightTool extends EditorTool {

    /**
     * Each constant equals the position of its label in the array passed to the mode constructor
     * (Anheben, Absenken, Smooth, Abflachen), so callers compare mode.getSelectedIndex() against
     * them; reordering the labels would break that match.
     */
    public static final int MODE_RAISE   = 0;
    public static final int MODE_LOWER   = 1;
    public static final int MODE_SMOOTH  = 2;
    public static final int MODE_FLATTEN = 3;

    public final ChoiceToolParameter mode;
    public final ToolParameter       brushRadius;
    public final ToolParameter       brushStrength;

    /**
     * Default index 0 starts the tool in raise mode, and setSelectedIndex drops indices outside
     * 0–3, so the mode always matches one of the constants.
     */
    public UpperHeightTool() {
        mode          = new ChoiceToolParameter("Modus",
                            new String[]{"Anheben", "Absenken", "Smooth", "Abflachen"}, 0);
        brushRadius   = new ToolParameter("Pinselradius",  50,  1,   200);
        brushStrength = new ToolParameter("Pinselstärke",   2,   0.1, 50);
    }

    @Override public String getName()                        { return "Obere Schicht – Höhe"; }
    @Override public List<ChoiceToolParameter> getChoiceParameters() { return List.of(mode); }
    @Override public List<ToolParameter>       getParameters()       { return List.of(brushRadius, brushStrength); }
}
