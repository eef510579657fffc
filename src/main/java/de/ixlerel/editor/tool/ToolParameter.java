package de.ixlerel.editor.tool;

/**
 * Numeric tool parameter (slider).
 * Thread-safe: value is volatile.
 */
public class ToolParameter {

    /**
     * Name and range are fixed at construction; only the value changes afterwards.
     */
    private final String name;
    private final double min;
    private final double max;
    private volatile double value;

    public ToolParameter(String name, double value, double min, double max) {
        this.name = name;
        this.value = value;
        this.min = min;
        this.max = max;
    }

    /** @return human-readable parameter name */
    public String getName() {
        return name;
    }

    /** @return current value; read on the GL thread while the JavaFX side changes it */
    public double getValue() {
        return value;
    }

    /** @return lower bound of the slider */
    public double getMin() {
        return min;
    }

    /** @return upper bound of the slider */
    public double getMax() {
        return max;
    }

    /**
     * Updates the value; the next edit or rebuild on the GL thread uses it.
     *
     * @param value new value
     */
    public void setValue(double value) {
        this.value = value;
    }
}
