package de.ixlerel.editor.tool;

/**
 * Choice-based tool parameter (dropdown selection).
 * Thread-safe: selectedIndex is volatile.
 */
public class ChoiceToolParameter {

    /**
     * Name, choices and image paths are fixed at construction; only the selection changes
     * afterwards.
     */
    private final String name;
    private final String[] choices;
    /** Paths of per-choice preview images. May be {@code null}. */
    private final String[] imagePaths;
    private volatile int selectedIndex;

    /** Creates a parameter without preview images. */
    public ChoiceToolParameter(String name, String[] choices, int defaultIndex) {
        this(name, choices, defaultIndex, null);
    }

    /**
     * Creates a parameter with optional per-choice preview images.
     *
     * @param imagePaths image paths aligned with {@code choices}, or {@code null}
     */
    public ChoiceToolParameter(String name, String[] choices, int defaultIndex, String[] imagePaths) {
        this.name = name;
        this.choices = choices;
        this.imagePaths = imagePaths;
        // The default index is stored without the bounds check that setSelectedIndex applies, so
        // an out-of-range default stays until a valid index is set.
        this.selectedIndex = defaultIndex;
    }

    /** @return human-readable parameter name */
    public String getName() {
        return name;
    }

    /** @return available choice labels */
    public String[] getChoices() {
        // Returns the array passed to the constructor, not a copy; writes by callers change the
        // labels this parameter offers.
        return choices;
    }

    /**
     * @return paths of per-choice preview images, aligned with
     *         {@link #getChoices()}, or {@code null} when no images are provided.
     */
    public String[] getImagePaths() {
        return imagePaths;
    }

    /** @return the index of the currently selected choice */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Updates the selected choice, ignoring out-of-bounds indices.
     *
     * @param selectedIndex index of the choice to select
     */
    public void setSelectedIndex(int selectedIndex) {
        // Out-of-range requests are ignored and the previous selection stays; with four choices,
        // -1 and 4 both leave it unchanged.
        if (selectedIndex >= 0 && selectedIndex < choices.length) this.selectedIndex = selectedIndex;
    }
}
