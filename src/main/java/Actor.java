/**
 * One entity of the level, made from a 19-byte record: byte 0 its kind, byte 2 the index of its
 * sprite in Level.sprites, byte 3 its state and its pixel position as shorts at 7 and 9. Its
 * state is also the sprite action it plays; positions and drifts are pixels times 256.
 */
public class Actor {

	int kind;
	int state;
	int persistent;
	boolean[] flags = new boolean[4];
	int posX;
	int posY;
	int leadX;
	int leadY;
	int driftX;
	int driftY;
	boolean dead;

	int sprite;
	int entityIndex;
	/** 1 faces right, -1 faces left and draws mirrored. */
	int facing = 1;
	/** The entry of the action being shown and the ticks it has been shown. */
	int entry;
	int entryTicks;

	public void load(byte[] buf, int off) {
		kind = buf[off];
		sprite = buf[off + 2];
		state = buf[off + 3];
		posX = Game.readShortAt(buf, off + 7) << 8;
		posY = Game.readShortAt(buf, off + 9) << 8;
		entityIndex = off / 19;
		entry = 0;
		entryTicks = 0;
		flags[3] = true;
		dead = false;
	}

	public void save(byte[] buf, int off) {
		buf[off + 3] = (byte) state;
		writeShort(buf, off + 7, posX >> 8);
		writeShort(buf, off + 9, posY >> 8);
	}

	static void writeShort(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >> 8);
		buf[off + 1] = (byte) value;
	}

	public void resetState() {
		persistent = 0;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		dead = false;
		driftX = 0;
		driftY = 0;
		leadX = 0;
		leadY = 0;
		facing = 1;
		entry = 0;
		entryTicks = 0;
	}

	public void setState(int newState, int newFacing) {
		state = newState;
		facing = newFacing;
		entry = 0;
		entryTicks = 0;
	}

	/**
	 * Moves by the drift and advances the action: each entry is a frame and the ticks it stays,
	 * and the last entry wraps to the first.
	 */
	public void runTick(int camX, int camY) {
		posX += driftX;
		posY += driftY;
		AnimatedSprite s = Level.sprites[sprite];
		int hold = s.getEntryTicks(state, entry);
		if (hold >= 0 && ++entryTicks >= hold) {
			entryTicks = 0;
			entry++;
			if (entry >= s.frameCounts[state]) {
				entry = 0;
			}
		}
	}

	public void render(int camX, int camY) {
		AnimatedSprite s = Level.sprites[sprite];
		int frame = s.getEntryFrame(state, entry);
		if (frame >= 0) {
			s.drawFrame((posX >> 8) - camX, (posY >> 8) - camY, facing < 0, false, frame, entityIndex);
		}
	}

	/** Its body box against the other's, each from the frame it shows now. */
	public boolean overlapsActor(Actor other) {
		int[] box = bodyBox();
		return box != null && other.overlapsBody(box[0], box[1], box[2], box[3]);
	}

	/** The box of its state's action, four values in actionBoxes, against the target's body box. */
	public boolean actionBoxOverlaps(Actor target) {
		short[] p = Level.sprites[sprite].actionBoxes;
		int i = state * 4;
		if (state < 0 || i >= p.length) {
			return false;
		}
		return target.overlapsBody((posX >> 8) + p[i], (posY >> 8) + p[i + 1], p[i + 2], p[i + 3]);
	}

	/** The body box of the frame shown now, in map pixels, or null when it shows none. */
	int[] bodyBox() {
		AnimatedSprite s = Level.sprites[sprite];
		int frame = s.getEntryFrame(state, entry);
		if (frame < 0) {
			return null;
		}
		byte[] r = s.frameBoxes;
		return new int[] {(posX >> 8) + Game.readShortAt(r, frame * 8), (posY >> 8) + Game.readShortAt(r, frame * 8 + 2),
				Game.readShortAt(r, frame * 8 + 4), Game.readShortAt(r, frame * 8 + 6)};
	}

	boolean overlapsBody(int x, int y, int w, int h) {
		int[] b = bodyBox();
		if (b == null || w <= 0 || h <= 0 || b[2] <= 0 || b[3] <= 0) {
			return false;
		}
		return x < b[0] + b[2] && b[0] < x + w && y < b[1] + b[3] && b[1] < y + h;
	}
}
