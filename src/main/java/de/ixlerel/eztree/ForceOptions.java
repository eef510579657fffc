package de.ixlerel.eztree;

import com.jme3.math.Vector3f;

/**
 * Directional force applied to branches.
 */
public final class ForceOptions {

    /** Direction vector of the force. Default: (0, 0.5, 0). */
    public Vector3f direction;

    /** Force magnitude. Default: 0.02. */
    public float strength;

    public ForceOptions() {
        this.direction = new Vector3f(0f, 0.5f, 0f);
        this.strength  = 0.02f;
    }

    /**
     * Builds a new vector from the components, so it never shares a Vector3f with the caller.
     */
    public ForceOptions(float dx, float dy, float dz, float strength) {
        this.direction = new Vector3f(dx, dy, dz);
        this.strength  = strength;
    }

    public ForceOptions copy() {
        // Passes the components instead of the vector, so the copy's direction can be changed
        // without touching this one.
        return new ForceOptions(direction.x, direction.y, direction.z, strength);
    }
}
