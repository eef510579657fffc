package de.ixlerel.editor.tool;

import java.util.List;

/**
 * Grass painting tool for the Editor.
 */
public class GrassTool extends EditorTool {

    public final ToolParameter brushRadius;
    public final ToolParameter grassHeight;
    public final ToolParameter density;

    public GrassTool() {
        // The labels are German UI text. The numeric ranges here are wider than those of the hole
        // tool.
        brushRadius = new ToolParameter("Pinselradius", 40, 1,   500);
        grassHeight = new ToolParameter("Grashöhe",     1.5, 0.1, 10);
        density     = new ToolParameter("Dichte",       8,   1,   50);
    }

    /** {@inheritDoc} */
    @Override public String getName() { return "Gras"; }

    /**
     * {@inheritDoc}
     * Grass painting has no discrete mode selection; always returns an empty list.
     */
    @Override
    public List<ChoiceToolParameter> getChoiceParameters() {
        return List.of();
    }

    /** {@inheritDoc} */
    @Override
    public List<ToolParameter> getParameters() {
        // This order is the order the parameters are listed for the tool; keep the radius first,
        // as in the other tools.
        return List.of(brushRadius, grassHeight, density);
    }
}
