/*
 * Checks BranchOptions' per-level lookup, where a level without its own entry falls back to the
 * nearest lower entry or else the getter's default, and that TreeOptions.copy duplicates nested
 * objects.
 */
package de.ixlerel.eztree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BranchOptionsTest {

    @Test
    void levelWithoutEntryTakesNearestLowerLevelElseDefault() {
        BranchOptions b = new BranchOptions();
        assertEquals(45f, b.getAngle(1));                 // leer: Vorgabe des Getters

        b.angle.put(0, 2f);
        b.angle.put(2, 1f);
        // Level 1 takes level 0's value 2; level 5 takes level 2's value 1.
        assertEquals(2f, b.getAngle(1));
        assertEquals(1f, b.getAngle(5));

        b.children.put(2, 7);
        // With only level 2 set, level 1 has nothing at or below it and gets 0.
        assertEquals(0, b.getChildren(1));                // nur höhere Ebenen: Vorgabe
        assertEquals(7, b.getChildren(3));
    }

    @Test
    void copiesAreDeep() {
        TreeOptions original = new TreeOptions();
        original.branch.angle.put(0, 30f);

        TreeOptions copy = original.copy();
        copy.branch.angle.put(0, 99f);
        copy.branch.force.direction.set(1f, 0f, 0f);
        copy.bark.r = 0.9f;
        copy.leaves.count = 99;
        copy.trellis.enabled = true;

        // Every field changed on the copy must leave the original untouched.
        assertEquals(30f, original.branch.getAngle(0));
        assertEquals(0.5f, original.branch.force.direction.y);
        assertEquals(0f, original.branch.force.direction.x);
        assertEquals(0.45f, original.bark.r);
        assertEquals(10, original.leaves.count);
        assertEquals(false, original.trellis.enabled);
    }
}
