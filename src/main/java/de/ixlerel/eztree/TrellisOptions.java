/*
 * Mutable trellis settings in public fields with defaults; enabled starts as false.
 */
package de.ixlerel.eztree;

public final class TrellisOptions {
	public boolean enabled      = false;
	public int     sections     = 4;
	public float   radius       = 0.5f;
	public float   length       = 2.0f;
	public float   memberRadius = 0.04f;
	public int     crossMembers = 3;

	/**
	 * All fields are primitives, so this copy is fully independent of the source.
	 */
	public TrellisOptions copy() {
		TrellisOptions c = new TrellisOptions();
		c.enabled      = enabled;
		c.sections     = sections;
		c.radius       = radius;
		c.length       = length;
		c.memberRadius = memberRadius;
		c.crossMembers = crossMembers;
		return c;
	}
}
