package de.ixlerel.editor.tool;

import java.util.List;

/**
 * Abstract base class for all editor tools.
 * Subclasses expose their configurable parameters as {@link ToolParameter} fields.
 */
public abstract class EditorTool {

    /** @return human-readable tool name shown in tool panel */
    public abstract String getName();

    /** @return ordered list of numeric brush parameters for this tool */
    public abstract List<ToolParameter> getParameters();

    /** @return list of dropdown choice parameters; empty by default */
    public List<ChoiceToolParameter> getChoiceParameters() { return List.of(); }
}
