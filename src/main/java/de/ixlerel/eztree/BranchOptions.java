package de.ixlerel.eztree;

import java.util.HashMap;
import java.util.Map;

/**
 * Branch structure parameters.
 *
 * <p>Parameters named {@code angle}, {@code children}, {@code gnarliness},
 * {@code length}, {@code radius}, {@code sections}, {@code segments},
 * {@code start}, {@code taper}, {@code twist} are level-keyed maps. A level
 * without its own entry uses the entry of the nearest lower level.
 */
public final class BranchOptions {

    /** Number of branch levels. */
    public int levels = 3;

    /**
     * Every level-keyed map starts empty, so each getter returns its own built-in default until
     * entries are added.
     */
    public Map<Integer, Float> angle = new HashMap<>();

    public Map<Integer, Integer> children = new HashMap<>();

    public Map<Integer, Float> gnarliness = new HashMap<>();

    public ForceOptions force = new ForceOptions();

    public Map<Integer, Float> length = new HashMap<>();

    public Map<Integer, Float> radius = new HashMap<>();

    public Map<Integer, Integer> sections = new HashMap<>();

    public Map<Integer, Integer> segments = new HashMap<>();

    public Map<Integer, Float> start = new HashMap<>();

    public Map<Integer, Float> taper = new HashMap<>();

    public Map<Integer, Float> twist = new HashMap<>();

    // -------------------------------------------------------------------------
    // Getters with defaults
    // -------------------------------------------------------------------------

    public float getAngle(int depth)       { return floatAt(angle,      depth, 45f);   }
    public int   getChildren(int depth)    { return intAt  (children,   depth, 0);     }
    public float getGnarliness(int depth)  { return floatAt(gnarliness, depth, 0f);    }
    public float getLength(int depth)      { return floatAt(length,     depth, 1f);    }
    public float getRadius(int depth)      { return floatAt(radius,     depth, 0.5f);  }
    public int   getSections(int depth)    { return intAt  (sections,   depth, 4);     }
    public int   getSegments(int depth)    { return intAt  (segments,   depth, 6);     }
    public float getStart(int depth)       { return floatAt(start,      depth, 0f);    }
    public float getTaper(int depth)       { return floatAt(taper,      depth, 0.6f);  }
    public float getTwist(int depth)       { return floatAt(twist,      depth, 0f);    }

    // -------------------------------------------------------------------------
    // Lookup helpers
    // -------------------------------------------------------------------------

    /**
     * Find the value at {@code depth} in the map. If no exact key exists,
     * uses the nearest non-negative level <= depth. Falls back to
     * {@code defaultValue} if there is no such level.
     */
    private float floatAt(Map<Integer, Float> map, int depth, float defaultValue) {
        // An exact key wins, even a negative one.
        if (map.containsKey(depth)) return map.get(depth);
        // -1 means no usable key yet, so negative keys are never picked as a fallback.
        int nearest = -1;
        // Scans all keys on every lookup and keeps the largest key not above depth.
        for (int k : map.keySet()) {
            if (k <= depth && k > nearest) nearest = k;
        }
        // Example: keys {0: 2.0, 2: 1.0} give 2.0 at depth 1 and 1.0 at depth 5. An empty map, or
        // one whose keys are all above depth, gives defaultValue.
        return nearest >= 0 ? map.get(nearest) : defaultValue;
    }

    /**
     * Same lookup rule as floatAt, for integer-valued maps.
     */
    private int intAt(Map<Integer, Integer> map, int depth, int defaultValue) {
        if (map.containsKey(depth)) return map.get(depth);
        int nearest = -1;
        for (int k : map.keySet()) {
            if (k <= depth && k > nearest) nearest = k;
        }
        return nearest >= 0 ? map.get(nearest) : defaultValue;
    }

    // -------------------------------------------------------------------------
    // Copy
    // -------------------------------------------------------------------------

    public BranchOptions copy() {
        BranchOptions c = new BranchOptions();
        c.levels      = levels;
        // Each map is copied into a new HashMap, so changing the copy's entries leaves this
        // instance alone. Sharing the boxed values is harmless because Integer and Float are
        // immutable.
        c.angle       = new HashMap<>(angle);
        c.children    = new HashMap<>(children);
        c.gnarliness  = new HashMap<>(gnarliness);
        // force holds a mutable Vector3f, so it gets its own copy as well.
        c.force       = force.copy();
        c.length      = new HashMap<>(length);
        c.radius      = new HashMap<>(radius);
        c.sections    = new HashMap<>(sections);
        c.segments    = new HashMap<>(segments);
        c.start       = new HashMap<>(start);
        c.taper       = new HashMap<>(taper);
        c.twist       = new HashMap<>(twist);
        return c;
    }
}
