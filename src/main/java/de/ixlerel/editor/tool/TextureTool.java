package de.ixlerel.editor.tool;

import java.util.List;

/**
 * Texture painting tool for the Editor.
 * Allows selecting a terrain texture and painting it in the scene.
 */
public class TextureTool extends EditorTool {

    /** Available texture names shown in the UI choice widget. */
    public static final String[] TEXTURE_NAMES = {"Gras", "Fels", "Erde"};

    /** Currently selected texture index. Corresponds to an index in {@link #TEXTURE_NAMES}. */
    public final ChoiceToolParameter textureIndex;

    /** Brush radius (1 – 500). */
    public final ToolParameter brushRadius;

    /** Paint strength (0.005 – 0.5). */
    public final ToolParameter brushStrength;

    /**
     * Creates a TextureTool with default brush parameters and first texture selected.
     */
    public TextureTool() {
        // The public TEXTURE_NAMES array is handed over directly, so the constant and this
        // parameter share one array; editing either changes both. Default 0 selects "Gras".
        textureIndex    = new ChoiceToolParameter("Textur", TEXTURE_NAMES, 0);
        brushRadius     = new ToolParameter("Pinselradius",   50,   1,     500);
        // Strength is on a far finer scale than the height tools: 0.005 – 0.5, default 0.05.
        brushStrength   = new ToolParameter("Pinselstärke",   0.05, 0.005, 0.5);
    }

    /** @return {@code "Textur"} */
    @Override public String getName() { return "Textur"; }

    /** @return list containing the single texture choice parameter */
    @Override
    public List<ChoiceToolParameter> getChoiceParameters() {
        return List.of(textureIndex);
    }

    /** @return list of numeric brush parameters: radius and strength */
    @Override
    public List<ToolParameter> getParameters() {
        return List.of(brushRadius, brushStrength);
    }
}
