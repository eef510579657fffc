package de.ixlerel.editor.tool;

import java.util.List;

/**
 * Hole (cave/pit) tool for the Editor.
 * <ul>
 *   <li><b>Dig</b> – digs holes into the terrain.</li>
 *   <li><b>Fill</b> – fills holes again.</li>
 * </ul>
 */
public class HoleTool extends EditorTool {

    /** Mode identifier for digging holes (index 0 in the mode choice list). */
    public static final int MODE_DIG  = 0;
    /** Mode identifier for filling (erasing) holes (index 1 in the mode choice list). */
    public static final int MODE_FILL = 1;

    /** Operating mode: 0 = Dig, 1 = Fill. */
    public final ChoiceToolParameter mode;

    /** Brush radius (1 – 100). */
    public final ToolParameter brushRadius;

    /**
     * Creates a HoleTool with default brush parameters and mode choices.
     */
    public HoleTool() {
        // Passing no image paths makes getImagePaths() return null for this parameter. Label
        // positions must match MODE_DIG and MODE_FILL.
        mode        = new ChoiceToolParameter("Modus", new String[]{"Graben", "Füllen"}, 0);
        // The range is 1 – 100, much smaller than the painting tools' 500.
        brushRadius = new ToolParameter("Pinselradius", 20, 1, 100);
    }

    /** {@inheritDoc} */
    @Override public String getName() { return "Höhlen / Löcher"; }

    /** {@inheritDoc} */
    @Override
    public List<ChoiceToolParameter> getChoiceParameters() {
        return List.of(mode);
    }

    /** {@inheritDoc} */
    @Override
    public List<ToolParameter> getParameters() {
        return List.of(brushRadius);
    }
}
