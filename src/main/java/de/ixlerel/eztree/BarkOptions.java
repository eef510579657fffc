/*
 * Mutable bark settings held in public fields with defaults.
 */
package de.ixlerel.eztree;

public final class BarkOptions {
	public String  textureFile   = null;
	public boolean flatShading   = false;
	public float   textureScaleX = 1f;
	public float   textureScaleY = 1f;
	public float   r             = 0.45f;
	public float   g             = 0.30f;
	public float   b             = 0.18f;

	/**
	 * All fields are primitives or an immutable String, so this copy shares no mutable state with
	 * the source.
	 */
	public BarkOptions copy() {
		BarkOptions c = new BarkOptions();
		c.textureFile   = textureFile;
		c.flatShading   = flatShading;
		c.textureScaleX = textureScaleX;
		c.textureScaleY = textureScaleY;
		c.r = r;
		c.g = g;
		c.b = b;
		return c;
	}
}
