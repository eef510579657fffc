/*
 * Mutable leaf settings in public fields with defaults; copy duplicates them field by field.
 */
package de.ixlerel.eztree;

public final class LeavesOptions {
	public String    textureFile  = null;
	public Billboard billboard    = Billboard.CROSS;
	public int       count        = 10;
	public float     start        = 0.4f;
	public float     size         = 0.5f;
	public float     sizeVariance = 0.25f;
	public float     alphaTest    = 0.5f;
	public float     r            = 0.13f;
	public float     g            = 0.53f;
	public float     b            = 0.17f;

	/**
	 * Billboard is an enum and textureFile an immutable String, so copying these references still
	 * gives a copy independent of the source.
	 */
	public LeavesOptions copy() {
		LeavesOptions c = new LeavesOptions();
		c.textureFile  = textureFile;
		c.billboard    = billboard;
		c.count        = count;
		c.start        = start;
		c.size         = size;
		c.sizeVariance = sizeVariance;
		c.alphaTest    = alphaTest;
		c.r = r;
		c.g = g;
		c.b = b;
		return c;
	}
}
