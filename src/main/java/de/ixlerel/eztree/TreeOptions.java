/*
 * Bundles the seed, the tree type and the per-part settings into one configuration.
 */
package de.ixlerel.eztree;

/**
 * Root configuration object for a tree.
 */
public final class TreeOptions {

	public int       seed   = 0;
	public TreeType  type   = TreeType.DECIDUOUS;
	public BarkOptions   bark   = new BarkOptions();
	public BranchOptions branch = new BranchOptions();
	public LeavesOptions leaves = new LeavesOptions();
	public TrellisOptions trellis = new TrellisOptions();

	/**
	 * Nested settings are duplicated through their own copy methods, so this copy shares no
	 * mutable state with the source.
	 */
	public TreeOptions copy() {
		TreeOptions c = new TreeOptions();
		c.seed    = seed;
		c.type    = type;
		c.bark    = bark.copy();
		c.branch  = branch.copy();
		c.leaves  = leaves.copy();
		c.trellis = trellis.copy();
		return c;
	}
}
