/**
 * Keeps the loaded level's entity records in byte buffers and turns them into Actor objects as the
 * camera brings them into view. loadLayout splits the data into 19-byte records, builds a view box
 * for each one and creates actors up front for the first four records and for listed types. Each
 * tick, updateVisible then activates records entering view from a pool of 100 reusable actors,
 * saves and releases those that leave, ticks the rest and moves the camera. Three copies of the
 * records exist: sourceBuffer as loaded, workBuffer as live state and backupBuffer as the last
 * syncState(true) checkpoint. All of this state is static and shared.
 */
public class Level {
	/**
	 * Row 0 supplies the states that placeTarget picks from.
	 */
	public static int[][] levelRules = {{0, 0},{0, 0, 0, 0, 0},{0, 0, 0, 0},{0, 0},{0, 0},{0, 0},{0, 0}, {0,0}, {0,0} };
	/**
	 * visibleX and visibleY hold the pixel positions written by collectVisible; resetStats
	 * zeroes them.
	 */
	public static int[] visibleX = { 0, 0, 0, 0, 0, 0, 0 };
	public static int[] visibleY = { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * max sizes the parallel per-record arrays below; loadLayout writes one entry per record at
	 * recordCount, so a layout can hold at most 100 records.
	 */
	public static int max = 100;
	public static int[] recordX = new int[max];
	public static int[] recordY = new int[max];
	public static int[] level = new int[max];
	public static int[] entityTypes = new int[max];
	public static int[] indices = new int[max];
	
	/**
	 * Must run before loadLayout: resetting recordCount makes the parallel arrays fill from index
	 * 0, which keeps them aligned with entity indices as isUnused, findByType and placeTarget
	 * expect.
	 */
	public static void truncate() {
		for (int i = 0; i < max; i++) {
			recordX[i] = 0;
			recordY[i] = 0;
		}
		recordCount = 0;
	}

	/**
	 * Takes a pooled actor for the record and installs it. The actor starts from its record in
	 * workBuffer, so it keeps the state saved when it was released or rolled back.
	 */
	static Actor activate(int index) {
		Actor a = acquireSlot(index);
		entities[index] = a;
		a.load(workBuffer, entityOffsets[index]);
		return a;
	}

	static AnimatedSprite[] sprites;
	static Actor[] entities;

	/**
	 * Returns the lowest index whose record type is val and whose actor is in the given state, or
	 * 0 when none matches.
	 */
	public static int findByType(int val, int state) {

		for (int i = 0; i < entityCount; i++) {
			if ((entityTypes[i] == val) && (entities[i].state == state))
				return i;
		}
		return 0;
	}

	static byte[] workBuffer;
	static byte[] sourceBuffer;
	static int entityCount;
	static int[] entityOffsets;
	/**
	 * Per record, {minX, minY, maxX, maxY}: the record's position widened by 150 pixels on every
	 * side, tested by isInView.
	 */
	static int[][] bounds;
	static boolean loaded;

	// Pool of reusable actors; slotOwner holds the entity index that owns each slot
	static Actor[] slots = new Actor[100];

	static short[] slotOwner = new short[100];

	/**
	 * True while a slot is handed out; acquireSlot takes the first false entry, and slotOwner holds -1
	 * for a slot with no owner.
	 */
	static boolean[] slotTaken = new boolean[100];

	int x;

	/**
	 * Rewinds the level to its loaded state: the work and backup buffers are reset from
	 * sourceBuffer, every existing actor reloads its record, records in view get actors, and the
	 * camera snaps to the entity at Game.focusIndex.
	 */
	public void updateEntities() {
		for (int j = 0; j < sprites.length; j++) {
			sprites[j].selectImage();
		}
		System.arraycopy(sourceBuffer, 0, workBuffer, 0, sourceBuffer.length);
		System.arraycopy(sourceBuffer, 0, backupBuffer, 0,sourceBuffer.length);
		
		probe.resetState();
		entities[0].resetState();
		for (int i = 0; i < entityCount; i++) {
			Actor a = entities[i];
			if (a != null) {
				a.load(workBuffer, entityOffsets[i]);
			}
		}

		for (int i = 0; i < entityCount; i++) {
			if ((isInView(cameraX, cameraY, i)) && (entities[i] == null)) {
				activate(i);
			}
		}

		moveCamera(true, entities[Game.focusIndex]);
	}

	static byte[] backupBuffer;

	/**
	 * Always returns 0. The data is copied, so the caller's array is not kept. As read here, a
	 * record holds its type in byte 0, its level in byte 1 and its x and y pixel position as
	 * shorts at offsets 7 and 9.
	 */
	public int loadLayout(byte[] data, int dataSize) {

		sourceBuffer = new byte[dataSize];
		backupBuffer = new byte[dataSize];
		workBuffer = new byte[dataSize];

		System.arraycopy(data, 0, workBuffer, 0, dataSize);
		System.arraycopy(workBuffer, 0, sourceBuffer, 0, dataSize);

		// Each entity record is 19 bytes long
		entityCount = dataSize / 19;
		// Integer division drops a partial trailing record: 40 bytes give 2 records and leave the
		// last 2 bytes unused.
		entityOffsets = new int[entityCount];
		bounds = new int[entityCount][];
		entities = new Actor[entityCount];

		int i = 0;
		for (int j = 0; j < entityCount; j++) {
			entityOffsets[j] = i;

			// Records 0 to 3 always get an actor here, while later records get one only when their
			// type byte is in the list below. These actors come from outside the slot pool, and
			// the listed types get persistent = 1, which keeps them through clearEntities and
			// syncState(false).
			if (j <= 0 || j == 1 || j == 2 || j == 3) {
				entities[j] = new Actor();
			} else {

				
				if (workBuffer[j * 19] == 7
						|| workBuffer[j * 19] == 8
						|| workBuffer[j * 19] == 11
						|| workBuffer[j * 19] == 9
						|| workBuffer[j * 19] == 36
						|| workBuffer[j * 19] == 10
						|| workBuffer[j * 19] == 1
						|| workBuffer[j * 19] == 25
						|| workBuffer[j * 19] == 30

						|| workBuffer[j * 19] == 36
						|| workBuffer[j * 19] == 18
						|| workBuffer[j * 19] == 38) {


					entities[j] = new Actor();
					entities[j].persistent = 1;
				}

			}

			// Example: a record at x = 400 gets horizontal bounds 250 to 550.
			bounds[j] = new int[4];
			bounds[j][0] = Game.readShortAt(workBuffer, i + 7) - 150;
			bounds[j][1] = Game.readShortAt(workBuffer, i + 9) - 150;
			bounds[j][2] = Game.readShortAt(workBuffer, i + 7) + 150;
			bounds[j][3] = Game.readShortAt(workBuffer, i + 9) + 150;
			
			
			// i/19 equals j, the record index.
			indices[recordCount] = i/19;
			level[recordCount] = workBuffer[i + 1];
			entityTypes[recordCount] = workBuffer[i];
			recordX[recordCount] = Game.readShortAt(workBuffer, i + 7);
			recordY[recordCount] = Game.readShortAt(workBuffer, i + 9);
			recordCount += 1;
			
			i += 19;
		}

		return 0;
	}

	public static boolean isUnused(int id) {
		for (int i = 0; i < entityCount; i++) {
			if (entityTypes[i] == id)
				return false;
		}
		return true;
	}

	/**
	 * Fills the pool; the slots are static, so each construction replaces every pooled actor and
	 * frees every slot.
	 */
	public Level() {

		int key;
			for (key = 0; key < 100; key++) {
			slots[key] = new Actor();
			slotOwner[key] = -1;
			slotTaken[key] = false;
		}

	}

	/**
	 * Claims the first free slot, records val as its owner in slotOwner and resets the slot's actor;
	 * returns null when all 100 slots are taken.
	 */
	static Actor acquireSlot(int val) {
		int key;
		for (key = 0; key < 100; key++)
			if (!slotTaken[key]) {

				slotOwner[key] = (short) val;
				slotTaken[key] = true;
				slots[key].resetState();
				return slots[key];
			}
		return null;
	}

	/**
	 * Drops actors whose persistent field is 0, except at indices 0 and 1, and frees every pool slot
	 * without resetting the pooled actors.
	 */
	public void clearEntities() {
		int key;

		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++)
				sprites[i].spriteImage = null;
		}

		if (entities != null) {
			for (int i = 0; i < entityCount; i++) {
				if ((entities[i] == null) || (i <= 1) || ((entities[i].persistent) != 0))
					continue;
				entities[i] = null;
			}

		}

		for (key = 0; key < 100; key++) {
			slotOwner[key] = -1;
			slotTaken[key] = false;
		}
	}

	static int cameraX = 0;
	static int cameraY = 0;
	public static int recordCount;
	static Actor probe = new Actor();
	
	static boolean clipping = false;
	static int lastX;
	static int lastY;
	static int clipX1;
	static int clipX2;
	static int clipY1;
	static int clipY2;


	/**
	 * Frees the first slot owned by entity id and resets its actor; does nothing if id owns no
	 * slot.
	 */
	static void releaseSlot(int id) {
		for(int n = 0; n < 100; ++n)
			if(slotOwner[n] == id) {
			slotTaken[n] = false;
			slots[n].resetState();
			return;
		}
	}


	/**
	 * With checkpoint true, live actor state is committed to workBuffer and checkpointed into
	 * backupBuffer. With checkpoint false, workBuffer rolls back to that checkpoint and pool-created
	 * actors (persistent 0) above index 1 are dropped, so they are activated again once in view.
	 * Both ways clear the probe's flag 3.
	 */
	static void syncState(boolean checkpoint) {
		
		if (checkpoint) {
			
			if (probe != null) {
				probe.flags[3] = false;

			}
			int di = 0;

			for (di = 0; di < entityCount; di++) {
				if (entities[di] != null) {
					entities[di].save(workBuffer, entityOffsets[di]);
				}

			}
			System.arraycopy(workBuffer, 0, backupBuffer, 0, workBuffer.length);

		} else {
			System.arraycopy(backupBuffer, 0, workBuffer, 0, workBuffer.length);

			int di = 0;

			for (di = 0; di < entityCount; di++) {
				if ((entities[di] != null)

						&& (!entities[di].equals(entities)) && (di > 1)) {
					if (entities[di].persistent == 0) {

						entities[di] = null;
						releaseSlot(di);

					}

				}

			}

			if (probe != null) {

				probe.flags[3] = false;
			}

		}

	}


	
	/**
	 * While a transition is active the screen is only cleared. Otherwise actors with flag 3 set
	 * are drawn from the highest index down, so lower indices end up on top, and the clip is reset
	 * to the full screen afterwards.
	 */
	public void renderEntities() {
		if (Game.transitionActive) {
			Game.fillScreen(0);
			return;
		}
			Actor actor;
			for (int i = entityCount - 1; i >= 0; --i) {
				actor = entities[i];
				if(actor != null && actor.flags[3])
				{
					actor.render(cameraX, cameraY);
				}
			}

		Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Returns the highest-index actor other than source that has flag 3 set, is of kind 2, 7, 12,
	 * 13, 15, 24 or below 1, and passes source.actionBoxOverlaps; returns null when none does.
	 */
	static Actor findTarget(Actor source) {
		for (int i = entityCount - 1; i >= 0; --i) {
			Actor target = entities[i];
			if (target == null || target.flags[3] == false
					|| target == source)
				continue;
			switch (target.kind) {
			case 2:
			case 7:
			case 12:
			case 13:
			case 15:
			case 24:
				break;
			default:
				if (target.kind < 1)
					break;
				continue;
			}
			if (!source.actionBoxOverlaps(target))
				continue;
			return target;
		}
		return null;
	}

	/**
	 * Moves the highest-index actor whose record has type 23 and level 4 to pixel (x, y), shifted
	 * left by 8 because posX and posY store pixels times 256, and gives it a state from
	 * levelRules[0].
	 */
	public static void placeTarget(int x, int y) {
		for (int i = entityCount - 1; i >= 0; --i) {
			if (entityTypes[i] != 23
					|| level[i] != 4)
				continue;
			entities[i].posX = x << 8;
			entities[i].posY = y << 8;
			entities[i].setState(levelRules[0][Math.abs(Game.random.nextInt(levelRules[0].length -1))], 1);
			break;
		}
	}

	/**
	 * Returns the first index below entityCount - 1 whose actor has kind 22 and state 1, or 0.
	 */
	public static int findFirstKind22() {
		for (int i = 0; i < entityCount - 1; i++) {
			if ((entities[i].kind == 22)
					&& (entities[i].state == 1))
				return i;
		}
		return 0;
	}

	public static void scanKinds() {
		for (int i = entityCount - 1; i >= 0; i--) {
			if ((entities[i].kind == 22)
					&& (entities[i].state == 1)) {
			}
			
			if ((entities[i].kind == 22)
					&& (entities[i].state == 0)) {
			}
		}
	}
	
	/**
	 * Zeroes the collected positions and Game.visibleCount.
	 */
	public static void resetStats () {
		for (int i = 0; i < visibleX.length; i++) {
			visibleX[i] = 0;
			visibleY[i] = 0;
			Game.visibleCount = 0;
		}
	}
	
	public static int[] visibleIndices = new int[10];

	/**
	 * Tests whether the screen rectangle at (viewX, viewY) overlaps the record's bounds. Example:
	 * a camera at x 100 on a 240-pixel screen reaches 340, which passes a record whose bounds
	 * start at 250.
	 */
	public boolean isInView(int viewX, int viewY, int index) {
		// Entity 28 is always treated as visible
		if (index == 28) {
			return true;
		}
		if ( viewX > bounds[index][2] || viewY > bounds[index][3] || viewX + Game.screenWidth < bounds[index][0] || viewY + Game.screenHeight < bounds[index][1]) {
			return false;
		}
		return true;
	}

	public static int getVisibleIndex(int i) {
		return visibleIndices[i];
	}

	/**
	 * Uses each record's loaded position (recordX, recordY), strictly inside the screen, to pick
	 * actors of kind 2, 3 or 38. It stores their live pixel positions (posX >> 8) and their index
	 * in order, and Game.visibleCount ends as the number found.
	 */
	public static void collectVisible() {
		int n = 0;
		for (int i = 0; i < entityCount; i++) {
			if (cameraX < recordX[i]
					&& cameraX + Game.screenWidth > recordX[i]
					&& cameraY < recordY[i]
					&& cameraY + Game.screenHeight > recordY[i]
					&& (entities[i].kind == 2
					|| entities[i].kind == 3
					|| entities[i].kind == 38)) {
				visibleX[n] = entities[i].posX >> 8;
				visibleY[n] = entities[i].posY >> 8;
				visibleIndices[n] = i;
				n += 1;
				Game.visibleCount = n;
			}
		}
	}
	
	/**
	 * Runs once per tick from the highest index down. Records in view get an actor, and records
	 * out of view lose theirs unless the index is 0 to 2 or 18, flag 2 is set or the actor is the
	 * probe. Remaining actors tick, then the camera follows the entity at Game.focusIndex without
	 * snapping.
	 */
	public void updateVisible() {
		int i;
			for (i = entityCount - 1; i >= 0; --i) {
				Actor a = entities[i];
				if (isInView(cameraX, cameraY, i)) {
					if (a == null) {
						a = activate(i);
					}
				} else if (a != null) {
					if (i > 2 && i != 18 && a.flags[2] == false && !(a.equals(probe))) {
						releaseEntity(i);
						continue;
					}
				}

				if (a != null) {
					a.runTick(cameraX, cameraY);
				}
			}
			moveCamera(false, entities[Game.focusIndex]);
	}
	
	/**
	 * Writes the actor's state back to its record before dropping it, then frees the pool slot
	 * that the index owns.
	 */
	public void releaseEntity(int index) {
	    Actor actor = entities[index];
	    actor.save(workBuffer, entityOffsets[index]);
	    entities[index] = null;
	    releaseSlot(index);
	}
	
	/**
	 * Opens the clip range to the whole map: camera X may run from 0 to the map width
	 * (Game.mapWidth[0] tiles) minus one screen.
	 */
	public static void resetBounds() {
		clipX1 = 0;
		clipX2 = Game.mapWidth[0] * Game.tileSize - Game.screenWidth;
		clipY1 = 0;
		clipY2 = Game.mapHeight[0] * Game.tileSize - Game.screenHeight;
		clipping = false;
	}

	/**
	 * (-1, -1) pins the camera at its current X. Otherwise x1 and x2 are world edges: x2 = 1000
	 * with a 240-pixel screen gives clipX2 760, capped at the map's right limit.
	 */
	public static void setBounds(int x1, int x2) {
		if ((x1 == -1) && (x2 == -1)) {
			clipX1 = cameraX;
			clipX2 = cameraX;
		} else {
			clipX1 = x1;
			if (clipX1 < 0) {
				clipX1 = 0;
			}
			clipX2 = x2 - Game.screenWidth;
			if (clipX2 > Game.mapWidth[0] * Game.tileSize
					- Game.screenWidth) {
				clipX2 = Game.mapWidth[0] * Game.tileSize
						- Game.screenWidth;
			}
		}
		clipping = true;
	}

	/**
	 * Turns a camera distance into one step. If the distance exceeds the focus drift, the step is
	 * 1, 2 or 8 pixels in the distance's direction (under 8, under 16, larger), plus the drift
	 * when it points the same way. Otherwise the distance is taken whole. Example: delta 30 and
	 * drift 3 give 27, then 8, then 8 + 3 = 11; delta 5 and drift 0 give 1.
	 */
	private static int clampDelta(int delta, int current) {
		if (Math.abs(delta) > Math.abs(current)) {
			if ((current != 0) && (delta / current > 0)) {
				delta -= current;
			}
			if (delta > 0) {
				if (delta < 8) {
					delta = 1;
				} else if (delta < 16) {
					delta = 2;
				} else {
					delta = 8;
				}
				if (current > 0) {
					delta += current;
				}
			} else {
				if (delta > -8) {
					delta = -1;
				} else if (delta > -16) {
					delta = -2;
				} else {
					delta = -8;
				}
				if (current < 0) {
					delta += current;
				}
			}
		}
		return delta;
	}
	
	/**
	 * True when a overlaps any actor with flag 3 set, as judged by a.overlapsActor.
	 */
	static boolean overlapsAny(Actor a) {
		for (int i = entityCount - 1; i >= 0; i--) {
			Actor other = entities[i];
			if ((other != null) && (other.flags[3])
					&& (a.overlapsActor(other)))
				return true;
		}
		return false;
	}
	
	static int offsetX = 0;
	static int offsetY = 0;
	
	static int[] indexBuffer;
	
	/**
	 * Starts a shake of 2 × magnitude steps. moveCamera adds the offset on odd counts and
	 * subtracts it on even ones, so magnitude 3 gives the six steps -, +, -, +, -, + and ends
	 * where it began. Magnitude 0 stops a shake.
	 */
	static void setOffsets(int magnitude, int scrollX, int scrollY) {
		if (magnitude != 0) {
			magnitude *= 2;
		} else {
			pendingX %= 2;
			pendingY %= 2;
		}
		
		pendingX = magnitude;
		pendingY = magnitude;
		offsetX = scrollX;
		offsetY = scrollY;
	}
	
	static int pendingX = 0;
	static int pendingY = 0;
	

	/**
	 * Moves the camera toward focus so focus sits centred on screen, and snap jumps there at once.
	 * The camera is then clamped to the map, the entity at Game.playerIndex is kept inside the view,
	 * Game.cameraScrolled is set, and Game.stageProgress advances when an advance was requested.
	 */
	static void moveCamera(boolean snap, Actor focus) {

		int targetX;
		int targetY;
		
		targetX = -1;
		targetY = -1;
		
		if (targetX == -1) {
			// targetX and targetY become the distance from the current camera to the centred
			// position, plus the lead leadX and leadY for the listed kinds.
			targetX = (focus.posX >> 8) - (Game.screenWidth >> 1);
			targetY = (focus.posY >> 8) - (Game.screenHeight >> 1);
			if ((focus.kind < 1 || focus.kind == 2 || focus.kind == 6)) {
				targetX += focus.leadX - cameraX;
				targetY += focus.leadY - cameraY;
			} else {
				if ((focus.kind == 12) || (focus.kind == 24) || (focus.kind == 22)) {
					targetX += focus.leadX - cameraX;
					targetY += focus.leadY - cameraY;
				} else {
					targetX -= cameraX;
					targetY -= cameraY;
				}
			}
		}

		if (snap) {
			Game.cameraSnapped = true;
			cameraX += targetX;
			cameraY += targetY;
		} else if (!focus.dead) {
			int fx = clampDelta(targetX, focus.driftX >> 8);
			int fy = clampDelta(targetY, focus.driftY >> 8);
			cameraY += fy;
			cameraX += fx;
			// Inside a clip range, the entity at Game.playerIndex is kept at least 24 pixels from
			// either screen edge.
			if (clipping) {
				if (cameraX < clipX1) {
					cameraX = clipX1;
				}
				if (entities[Game.playerIndex].posX >> 8 < cameraX + 24) {
					entities[Game.playerIndex].posX = cameraX + 24 << 8;
				} else if (entities[Game.playerIndex].posX >> 8 > cameraX + Game.screenWidth - 24) {
					entities[Game.playerIndex].posX = cameraX + Game.screenWidth - 24 << 8;
				}

				if (cameraX > clipX2) {
					cameraX = clipX2;
				}
			}
			if (pendingY > 0) {
				cameraY += pendingY % 2 == 1 ? offsetY : -offsetY;
				pendingY--;
			}
			if (pendingX > 0) {
				cameraX += pendingX % 2 == 1 ? offsetX : -offsetX;
				pendingX--;
			}
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		// 4096 is 16 << 8, so the entity is held at pixel 16 or to the right of it.
		if (entities[Game.playerIndex].posX >> 8 < 16) {
			entities[Game.playerIndex].posX = 4096;
		}
		if (cameraX > Game.mapWidth[0] * Game.tileSize - Game.screenWidth) {
			cameraX = Game.mapWidth[0] * Game.tileSize - Game.screenWidth;
			if (entities[Game.playerIndex].posX >> 8 > cameraX + Game.screenWidth - 24) {
				entities[Game.playerIndex].posX = cameraX + Game.screenWidth - 24
						<< 8;
			}
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY > Game.mapHeight[0] * Game.tileHeight
				- Game.screenHeight) {
			cameraY = Game.mapHeight[0]
					* Game.tileHeight - Game.screenHeight;
			
				// Falling more than 64 pixels below the bottom of the map triggers
				// Game.setConfirmState.
				if ((entities[Game.playerIndex].posY >> 8) - 64 > Game.mapHeight[0]
						* Game.tileHeight) {
					Game.setConfirmState();
				}
			
		}
		if ((lastX != cameraX) || (lastY != cameraY)) {
			// A step of exactly 8 pixels, the largest clampDelta step without drift, counts as
			// scrolling; at stageProgress 2 any camera move does.
			if ((Math.abs(cameraX - lastX) == 8) || (Math.abs(cameraY - lastY) == 8)) {
				Game.cameraScrolled = true;
			} else {
				Game.cameraScrolled = false;
			}
			if ((Game.cameraScrolled == false) && (Game.stageProgress == 2)) {
				Game.cameraScrolled = true;
			}
			lastX = cameraX;
			lastY = cameraY;
		} else {
			Game.cameraScrolled = false;
		}
		
		// Stage 0 goes to 1 and stage 3 goes to 4, but only when advanceRequested is set; dropTick
		// restarts and a transition begins, which makes renderEntities clear the screen.
		if (Game.stageProgress == 0) {
			if (Game.advanceRequested) {
				Game.stageProgress++;
				Game.dropTick = 0;
				Game.advanceRequested = false;
				Game.transitionActive = true;
				Game.screenState = 13;
			}
		} else if (Game.stageProgress == 3 && Game.advanceRequested) {
			Game.stageProgress++;
			Game.dropTick = 0;
			Game.advanceRequested = false;
			Game.transitionActive = true;
			Game.screenState = 12;
		}
		
		return;
	}

}
