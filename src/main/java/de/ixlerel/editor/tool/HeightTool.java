package de.ixlerel.editor.tool;

import java.util.List;

/**
 * Terrain height manipulation tool for the Editor.
 * Sculpts the terrain with a brush in sinus, spike, plateau or smooth mode.
 */
public class HeightTool extends EditorTool {

    /** Mode identifier for sine-wave raise/lower (index 0 in the choice list). */
    public static final int MODE_SINUS   = 0;
    /** Mode identifier for spike raise/lower (index 1 in the choice list). */
    public static final int MODE_SPIKE   = 1;
    /** Mode identifier for plateau raise/lower (index 2 in the choice list). */
    public static final int MODE_PLATEAU = 2;
    /** Mode identifier for smooth blending (index 3 in the choice list). */
    public static final int MODE_SMOOTH  = 3;


    /** Terrain sculpting mode: 0 = Sinus, 1 = Spike, 2 = Plateau, 3 = Smooth. */
    public final ChoiceToolParameter mode;

    /** Brush radius (1 – 500). */
    public final ToolParameter brushRadius;

    /** Brush strength (0.1 – 50). */
    public final ToolParameter brushStrength;

    /**
     * Creates a HeightTool with default brush parameters and four terrain modes.
     */
    public HeightTool() {
        // The labels, the image paths and the MODE_* constants must stay in the same order.
        // Default index 1 starts the tool in Spike mode, not Sinus.
        mode           = new ChoiceToolParameter("Modus",
                new String[]{"Sinus", "Spike", "Plateau", "Smooth"}, 1,
                new String[]{
                    "img/editor/terraintool_sinus.png",
                    "img/editor/terraintool_spike.png",
                    "img/editor/terraintool_plateau.png",
                    "img/editor/terraintool_smooth.png"
                });
        // The radius allows up to 500, unlike the upper-layer tool, which stops at 200.
        brushRadius    = new ToolParameter("Pinselradius",   50,  1,   500);
        brushStrength  = new ToolParameter("Pinselstärke",   2,   0.1, 50);
    }

    /** @return {@code "Höhe"} */
    @Override public String getName() { return "Höhe"; }

    /** @return list containing the single mode choice parameter */
    @Override
    public List<ChoiceToolParameter> getChoiceParameters() {
        // A single-element list, so the mode is the only dropdown for this tool.
        return List.of(mode);
    }

    /** @return list of numeric brush parameters: radius and strength */
    @Override
    public List<ToolParameter> getParameters() {
        return List.of(brushRadius, brushStrength);
    }
}
