/*
 * Copies four consecutive shorts from an array into one shared Bounds2, so each call overwrites
 * the previous result.
 */
package game;

class Bounds2 {

	static private Bounds2 shared = new Bounds2();
	short left;
	short top;
	short right;
	short bottom;

	public static Bounds2 fromArray(short[] values, int offset) {
		shared.left = values[offset + 0];
		shared.top = values[offset + 1];
		shared.right = values[offset + 2];
		shared.bottom = values[offset + 3];
		return shared;
	}
}
