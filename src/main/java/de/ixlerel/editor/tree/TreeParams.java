/*
 * Holds the mutable generation settings read by TreeMeshBuilder.build, each with a default value,
 * plus a field-by-field copy.
 */
package de.ixlerel.editor.tree;

public class TreeParams {
    public int seed             = 42;
    public float trunkHeight    = 10f;
    public float trunkRadius    = 0.35f;
    /**
     * Number of branching levels below the trunk; below quality 0.5 build uses one fewer, but at
     * least one.
     */
    public int branchDepth      = 3;
    public int branchCount      = 3;
    public float branchAngle    = 35f;
    public float lengthFactor   = 0.62f;
    public float radiusFactor   = 0.58f;
    public boolean generateLeaves = true;
    public float leafScale      = 1.2f;
    /**
     * trunkFlexibility is the trunk's base wind weight; branchFlexibility is reached at depth-zero
     * segments.
     */
    public float trunkFlexibility  = 0.05f;
    public float branchFlexibility = 0.90f;

    /**
     * All fields are primitives, so later edits to either instance leave the other unchanged.
     */
    public TreeParams copy() {
        TreeParams p = new TreeParams();
        p.seed             = this.seed;
        p.trunkHeight      = this.trunkHeight;
        p.trunkRadius      = this.trunkRadius;
        p.branchDepth      = this.branchDepth;
        p.branchCount      = this.branchCount;
        p.branchAngle      = this.branchAngle;
        p.lengthFactor     = this.lengthFactor;
        p.radiusFactor     = this.radiusFactor;
        p.generateLeaves   = this.generateLeaves;
        p.leafScale        = this.leafScale;
        p.trunkFlexibility  = this.trunkFlexibility;
        p.branchFlexibility = this.branchFlexibility;
        return p;
    }
}
