/*
 * Describes one tree segment waiting to be built by TreeMeshBuilder's traversal stack.
 */
package de.ixlerel.editor.tree;

import com.jme3.math.Vector3f;

record BranchTask(
        Vector3f start,
        Vector3f dir,
        float length,
        float radius,
        float windBase,
        int depth) { }
