/*
 * Holds one queued draw with its destination rectangle, rotation, source region, depth and a color
 * that every constructor starts at 1,1,1,1. sortAndPick orders a command array and claims a ready
 * entry, and copyFrom duplicates geometry and color between commands.
 */
package game;

class DrawCommand {

	public float[] tintRef;
	float[] color = new float[4];
	float depth;
	int order;
	boolean ready;
	String label;
	float x;
	float y;
	float h;
	float w;
	float rotation;
	float srcX;
	float srcY;
	float srcW;
	float srcH;
	int id;
	int count;

	DrawCommand() {
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
		// Only this constructor sets id to -1; the other two leave it at 0.
		this.id = -1;
	}

	DrawCommand(String label, float x, float y, float w, float h, float rotation) {
		this.label = label;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.rotation = rotation;
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
	}

	DrawCommand(String label, float x, float y, float w, float h, float rotation, float srcX, float srcY, float srcW, float srcH) {
		this.label = label;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.rotation = rotation;
		this.srcX = srcX;
		this.srcY = srcY;
		this.srcW = srcW;
		this.srcH = srcH;
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
	}

	/**
	 * Bubble sort with a strict comparison, so larger order values move to the front and equal
	 * ones keep their relative order: orders 1,3,2 become 3,2,1. When fewer than two entries are
	 * used, or used is not below capacity, nothing is sorted and 0 is returned.
	 */
	static final int sortAndPick(DrawCommand[] commands, int capacity, int used) {
		if (used >= 2 && used < capacity) {
			boolean swapped;
			do {
				swapped = false;
				for (int index = 1; index < used; ++index) {
					DrawCommand current = commands[index];
					if (commands[index - 1].order < current.order) {
						commands[index] = commands[index - 1];
						commands[index - 1] = current;
						swapped = true;
					}
				}
			} while(swapped);
			// The first ready command wins and has its flag cleared, so the next call passes over
			// it; with none ready the last used index is returned.
			for(int index = 0; index < used; ++index) {
				if(commands[index].ready) {
					commands[index].ready = false;
					return index;
				}
			}
			return used - 1;
		} else {
			return 0;
		}
	}

	/**
	 * label, order, ready and tintRef are not copied; the color values go into this command's own
	 * array.
	 */
	void copyFrom(DrawCommand other) {
		id = other.id;
		count = other.count;
		h = other.h;
		w = other.w;
		x = other.x;
		y = other.y;
		rotation = other.rotation;
		srcW = other.srcW;
		srcX = other.srcX;
		srcH = other.srcH;
		srcY = other.srcY;
		depth = other.depth;
		color[0] = other.color[0];
		color[1] = other.color[1];
		color[2] = other.color[2];
		color[3] = other.color[3];
	}
}
