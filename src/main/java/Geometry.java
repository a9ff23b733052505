/*
 * Answers terrain queries on a grid of cells whose positions are 16.16 fixed point (cell number in
 * the high 16 bits, fraction in the low 16), loads a level's geometry, objects and moving actors
 * from levelStream, and runs the menu and loading screens one phase at a time. loadLevelData fills
 * heights, tileTable, masks, gridWidth, gridHeight and tileIds, and heightAt,
 * terrainNormalFromCell, makeTerrainVertex and the tile lookups read them, so those queries need a
 * load first and cannot run after clearTileData. Each cell is split into four triangles around its
 * center, and height and normal pick the same triangle for a point. runScreenAction is called with
 * a phase for the screen in currentState: 0 sets it up, 1 reads keys and moves on through
 * GameEngine.setStage, 2 draws, and 3 stores or drops state on some screens. loadLevelData spawns
 * only objects and actors whose layer equals activeLayer, which state 3 sets for level loads, so
 * activeLayer must be set before it runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static and work on shared static state such as gridWidth, tileIds, graphics and
 * texts that is not declared in this class.
 */
final class Geometry
extends GameState
{
	/**
	 * Splits each 16.16 coordinate into a cell and a fraction, e.g. x = 0x28000 gives cell 2 and
	 * fraction 0x8000, half way across. Unlike heightAt nothing is clamped, so the point must
	 * already lie inside the map.
	 */
	public static int[] terrainNormalAt(int x, int y)
	{
		return terrainNormalFromCell(x >> 16, y >> 16, x & 0xFFFF, y & 0xFFFF);
	}

	/**
	 * Both diagonals split each cell into four triangles that meet at the center. Triangle k has
	 * its outer edge from corner k to corner (k + 1) % 4. Points on a diagonal go to triangle 0 or
	 * 1, exactly as in heightAt, so normals and heights always use the same triangle.
	 */
	public static int[] terrainNormalFromCell(int cellX, int cellY, int fracX, int fracY)
	{
		// pick the triangle of the cell (split around its center) that holds the point
		int corner;
		if (fracY > fracX) {
			if (fracY > 65536 - fracX) {
				corner = 2;
			} else {
				corner = 3;
			}
		} else {
			if (fracY > 65536 - fracX) {
				corner = 1;
			} else {
				corner = 0;
			}
		}
		// Triangle k is bounded by corners k and (k + 1) % 4 plus corner 4, the cell center, which
		// every triangle shares; for k = 3 the modulo pairs it with corner 0.
		int[] edgeA = makeTerrainVertex(cellX, cellY, corner);
		int[] edgeB = makeTerrainVertex(cellX, cellY, (corner + 1) % 4);
		int[] center = makeTerrainVertex(cellX, cellY, 4);
		// Both outer corners are passed with the center to MathUtil.subtractInto, which writes
		// back into the corner arrays, so the cross product below is taken from the center's
		// frame.
		MathUtil.subtractInto(edgeA, center, edgeA);
		MathUtil.subtractInto(edgeB, center, edgeB);

		int[] normal = new int[3];
		// Cross product edgeA × edgeB in 16.16: each product is widened to long before the shift
		// by 16 so the multiply does not overflow int, e.g. 65536 * 65536 is 2^32 as a long and
		// gives 65536 after the shift.
		normal[0] = (int) ((long) edgeA[1] * edgeB[2] >> 16) - (int) ((long) edgeA[2] * edgeB[1] >> 16);
		normal[1] = (int) ((long) edgeA[2] * edgeB[0] >> 16) - (int) ((long) edgeA[0] * edgeB[2] >> 16);
		normal[2] = (int) ((long) edgeA[0] * edgeB[1] >> 16) - (int) ((long) edgeA[1] * edgeB[0] >> 16);

		// The raw cross product is handed to MathUtil.normalize in place before it is returned.
		MathUtil.normalize(normal);
		return normal;
	}

	/**
	 * Clamps the point into the map, picks the same triangle as terrainNormalFromCell, and blends
	 * linearly along the triangle's outer edge plus a term that grows toward the center; the sum
	 * is shifted left by 8 to the z scale that makeTerrainVertex uses.
	 */
	public static int heightAt(int x, int y)
	{
		// The clamp is to the last in-map value rather than gridWidth << 16, so tileIndex never steps
		// into the next row or past the array.
		if (x >= gridWidth << 16) {
			x = (gridWidth << 16) - 1;
		}
		if (y >= gridHeight << 16) {
			y = (gridHeight << 16) - 1;
		}
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		// After clamping, tileIndex stays below gridWidth * gridHeight, so tileHeight cannot read
		// past tileIds.
		int cell = tileIndex(x, y);
		int fracX = x & 0xFFFF;
		int fracY = y & 0xFFFF;
		int center = tileHeight(cell, 4);
		int first;
		int second;
		// In each branch first and second are the outer edge's corners; the height is first +
		// (second - first) * t along the edge plus (center - edge midpoint) * 2 * s, where s is
		// how far the point lies toward the center, so the center itself gives exactly the center
		// height.
		if (fracY <= fracX) {
			if (fracY <= 65536 - fracX) {
				first = tileHeight(cell, 0);
				second = tileHeight(cell, 1);
				// Worked example: first 10, second 20, center 30, fracX = fracY = 32768 gives 10 +
				// 5 + 15 = 30; addition binds tighter than <<, so the whole sum is shifted and the
				// result is 7680.
				return first + ((second - first) * fracX >> 16) + ((center - (first + second) / 2) * fracY << 1 >> 16) << 8;
			}
			first = tileHeight(cell, 1);
			second = tileHeight(cell, 2);
			// Right triangle: fracX - 65536 is zero on the right edge, so heights there blend only
			// corners 1 and 2; at the center it is -32768 and the term becomes center minus the
			// edge midpoint.
			return first + ((second - first) * fracY >> 16) + (((first + second) / 2 - center) * (fracX - 65536) << 1 >> 16) << 8;
		}
		if (fracY <= 65536 - fracX) {
			first = tileHeight(cell, 0);
			second = tileHeight(cell, 3);
			// Left triangle mirrors the bottom one with the axes swapped: the edge from corner 0
			// to 3 runs along fracY and fracX measures the way toward the center.
			return first + ((second - first) * fracY >> 16) + ((center - (first + second) / 2) * fracX << 1 >> 16) << 8;
		}
		first = tileHeight(cell, 3);
		second = tileHeight(cell, 2);
		// Top triangle: fracY - 65536 is zero on the top edge between corners 3 and 2 and reaches
		// -32768 at the center.
		return first + ((second - first) * fracX >> 16) + (((first + second) / 2 - center) * (fracY - 65536) << 1 >> 16) << 8;
	}

	/**
	 * Builds an {x, y, z} point in 16.16 for corner 0 (0,0), 1 (1,0), 2 (1,1), 3 (0,1) or 4, the
	 * center at (0.5, 0.5); the cell index is taken straight from cellX and cellY with no bounds
	 * check.
	 */
	public static int[] makeTerrainVertex(int cellX, int cellY, int corner)
	{
		int[] vertex = new int[3];
		switch (corner)
		{
		case 0: 
			vertex[0] = (cellX << 16);
			vertex[1] = (cellY << 16);
			break;
		case 1: 
			vertex[0] = ((cellX << 16) + 65536);
			vertex[1] = (cellY << 16);
			break;
		case 2: 
			vertex[0] = ((cellX << 16) + 65536);
			vertex[1] = ((cellY << 16) + 65536);
			break;
		case 3: 
			vertex[0] = (cellX << 16);
			vertex[1] = ((cellY << 16) + 65536);
			break;
		case 4: 
			vertex[0] = ((cellX << 16) + 32768);
			vertex[1] = ((cellY << 16) + 32768);
			break;
		// Any other corner leaves x and y at zero, and tileHeight then indexes a heights row with
		// it; loadLevelData makes rows of five entries, so the corner must be 0 to 4.
		default:
			break;
		}
		// Shifting the tile height left by 8 puts z on the same scale heightAt returns, so
		// vertices and interpolated heights compare directly.
		vertex[2] = (tileHeight(cellY * gridWidth + cellX, corner) << 8);

		return vertex;
	}

	private static int lookupTileFlags(int cell)
	{
		// tileIds holds signed bytes; masking with 0xFF turns ids 128 to 255 into positive indices
		// instead of negative ones.
		return tileTable[(tileIds[cell] & 0xFF)];
	}

	/**
	 * Bits 0 to 5 of the tile flags pick a row of heights and bits 20 to 25 add an offset in steps
	 * of 64, e.g. a field value of 3 is 0x300000, which >> 14 gives 192.
	 */
	public static int tileHeight(int cell, int corner)
	{
		int profile = lookupTileFlags(cell) & 0x3F;
		int offset = (lookupTileFlags(cell) & 0x3F00000) >> 14;

		return heights[profile][corner] + offset;
	}

	public static int tileIndex(int x, int y)
	{
		// Row-major index; both coordinates must be non-negative and inside the grid, since a
		// negative one shifts to -1 and lands in the wrong row or before the array.
		return (y >> 16) * gridWidth + (x >> 16);
	}

	public static int tileGroupAt(int x, int y)
	{
		return tileGroup(tileIndex(x, y));
	}

	public static int tileMaskAt(int x, int y)
	{
		return tileMask(tileIndex(x, y));
	}

	public static int tileGroup(int cell)
	{
		// Bits 16 to 19 of the tile flags, a group from 0 to 15.
		return (lookupTileFlags(cell) & 0xF0000) >> 16;
	}

	public static int tileMask(int cell)
	{
		// masks is filled by loadLevelData in step with tileTable, so it is indexed by the same
		// unsigned tile id.
		return masks[(tileIds[cell] & 0xFF)];
	}

	/**
	 * Points off the map count as closed before any lookup, so tileIndex never runs out of range
	 * here; inside, a cell is open when bit 31 of its flags is set.
	 */
	public static boolean isOpen(int x, int y)
	{
		if (x >= gridWidth << 16) {
			return false;
		}
		if (y >= gridHeight << 16) {
			return false;
		}
		if ((x < 0) || (y < 0)) {
			return false;
		}
		return (lookupTileFlags(tileIndex(x, y)) & 0x80000000) != 0;
	}

	/**
	 * Only these three tables are dropped; masks, gridWidth and gridHeight keep their last values
	 * until loadLevelData replaces them.
	 */
	public static void clearTileData()
	{
		tileTable = null;
		heights = null;
		tileIds = null;
	}

	/**
	 * Reads the level strictly in stream order: header, height profiles, tile table, grid layers,
	 * objects, actors, movement patterns, then builds paths. Fields that are not kept are still
	 * read or skipped so each later read stays aligned with the layout.
	 */
	public static void loadLevelData()
	throws Exception
	{
		levelStream.readShort();
		levelStream.readShort();
		levelStream.readShort();
		levelStream.readShort();
		levelStream.readShort();
		// The stream holds the limit in seconds; it is stored multiplied by 1000.
		timeLimit = levelStream.readShort() * 1000;
		// A block whose length comes first is skipped whole.
		int skipLength = levelStream.readInt();
		levelStream.skip(skipLength);

		// Each profile row has five ints: corners 0 to 3 and then the center, matching the corner
		// numbers of makeTerrainVertex.
		heights = new int[levelStream.readShort()][5];
		for (int n = 0; n < heights.length; n++) {
			for (int k = 0; k < 5; k++) {
				heights[n][k] = levelStream.readInt();
			}
		}
		int tileCount = levelStream.readInt();
		tileTable = new int[tileCount];
		masks = new int[tileCount];
		for (int t = 0; t < tileCount; t++)
		{
			tileTable[t] = levelStream.readInt();
			// six base-3 digits, each expanded to a two-bit mask entry
			int packed = (tileTable[t] & 0xFFC0) >> 6;
			// Bits 6 to 15 hold six base-3 digits; digit 0 maps to 00, 1 to 01 and 2 to 11, each
			// side in its own two bits. Example: packed 5 gives digits 2, 1, 0..., so the mask is
			// 3 | 1 << 2 = 7. The new array starts at zero, so the OR builds each entry up.
			for (int side = 0; side < 6; side++)
			{
				int digit = packed % 3;
				packed /= 3;
				masks[t] |= (digit == 0 ? 0 : digit > 1 ? 3 : 1) << (side << 1);
			}
		}
		// Every layer overwrites gridWidth, gridHeight and tileIds, so only the last layer's grid remains.
		int layerCount = levelStream.readInt();
		for (int layer = 0; layer < layerCount; layer++)
		{
			// Four ints per layer are read and dropped before the grid size.
			levelStream.readInt();
			levelStream.readInt();
			levelStream.readInt();
			levelStream.readInt();
			gridWidth = levelStream.readInt();
			gridHeight = levelStream.readInt();
			int cellCount = levelStream.readInt();
			tileIds = new byte[cellCount];
			for (int c = 0; c < cellCount; c++) {
				// Each id arrives as a short but only its low 8 bits are kept; lookupTileFlags and
				// tileMask widen them back to 0 to 255.
				tileIds[c] = ((byte)levelStream.readShort());
			}
		}
		// Three bytes between the grid and the object section are skipped.
		levelStream.readByte();
		levelStream.readByte();
		levelStream.readByte();
		short objectCount;
		// A zero or negative count skips the whole object section.
		if ((objectCount = levelStream.readShort()) > 0)
		{
			// All record sizes come first, then the records in the same order.
			int[] objectSizes = new int[objectCount];
			for (int n = 0; n < objectCount; n++) {
				objectSizes[n] = levelStream.readInt();
			}
			int sequenceCounter = 0;
			for (int n = 0; n < objectCount; n++)
			{
				byte[] record = new byte[objectSizes[n]];
				// The record is read before the layer test, so records for other layers still use
				// up their bytes and the stream stays aligned.
				levelStream.read(record);

				// Record layout: bytes 0 to 4 are layer, cell, corner and lift, 5 to 7 signed
				// offsets, 8 category, 9 type and 10 an unsigned parameter; later bytes go to init
				// through the record itself.
				int layer = record[0] & 0xFF;
				int cellX = record[1] & 0xFF;
				int cellY = record[2] & 0xFF;
				int corner = record[3] & 0xFF;
				int lift = record[4] & 0xFF;
				if (layer == activeLayer)
				{
					int[] position = makeTerrainVertex(cellX, cellY, corner);

					// Each lift unit adds 8192, an eighth of 65536, so a lift of 8 raises the
					// point by one full unit.
					position[2] += (lift << 13);
					byte offsetX = record[5];
					byte offsetY = record[6];
					byte offsetZ = record[7];

					// Offsets are signed bytes: << 16 then the arithmetic >> 5 equals value *
					// 2048, a 32nd of a cell, e.g. -16 gives -32768, half a cell back.
					position[0] += (offsetX << 16 >> 5);
					position[1] += (offsetY << 16 >> 5);
					position[2] += (offsetZ << 16 >> 5);

					byte category = record[8];
					byte type = record[9];
					int param = record[10] & 0xFF;
					// Category sits from bit 16 up with the type below; a negative type is
					// sign-extended by the OR and sets the upper bits as well.
					int objectId = category << 16 | type;
					// Only categories 0 to 5 spawn anything; other categories and types not listed
					// leave the record read but create no entity.
					if (category == 1)
					{
						Entity entity = null;
						if (type == 0)
						{
							entity = new Entity((byte)79, (byte)2, position);
						}
						else if (type == 1)
						{
							entity = new Entity((byte)80, (byte)2, position);
						}
						if (entity != null)
						{
							// sequenceCounter holds separate counters in its bit ranges: category
							// 1 type 0 counts from bit 0, type 1 from bit 20 and category 2 type 3
							// from bit 30. After two type-0 spawns and one type-1, the counter is
							// 2 + (1 << 20), so the next type-1 gets index 1; the byte cast keeps
							// only the low 8 bits of each.
							int shift = type == 0 ? 0 : 20;
							entity.index = ((byte)(sequenceCounter >> shift));
							sequenceCounter += (1 << shift);
						}
					}
					else if (category == 3)
					{
						// z is replaced by the terrain height at x and y, which drops lift and
						// offsetZ for this category.
						position[2] = heightAt(position[0], position[1]);
						// Both entities are built from the same position array.
						Entity.anchor = new Entity((byte)70, (byte)0, position);
						Entity.flagstick = new Entity((byte)74, (byte)0, position);
					}
					else if (category == 4)
					{
						Entity.player = null;
						// The heading steps by 45 from 270: param 0 gives 270, 2 gives 0 and 3
						// gives 45; the position's z is not passed.
						Entity.player = new Vehicle(position[0], position[1], (param * 45 + 270) % 360);
					}
					else if (category == 0)
					{
						if (type == 0)
						{
							new Entity((byte)11, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 2)
						{
							new Entity((byte)18, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 3)
						{
							new Entity((byte)15, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 5)
						{
							new Entity((byte)13, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 6)
						{
							new Entity((byte)16, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 7)
						{
							new Entity((byte)17, (byte)0, position).init(param, record, objectId);
						}
					}
					else if (category == 2)
					{
						if (type == 0)
						{
							new Entity((byte)85, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 1)
						{
							new Entity((byte)88, (byte)0, position).init(param, record, objectId);
						}
						else if (type != 12)
						{
							if (type == 2)
							{
								new Entity((byte)90, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 3)
							{
								Entity entity;
								(entity = new Entity((byte)87, (byte)0, position)).init(param, record, objectId);

								// mode comes from the top two bits of the counter, so the first
								// such object gets 0 and the second 1.
								entity.mode = ((byte)(sequenceCounter >> 30));
								sequenceCounter += (1 << 30);
							}
							else if (type == 4)
							{
								new Entity((byte)86, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 5)
							{
								new Entity((byte)82, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 8)
							{
								new Entity((byte)92, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 6)
							{
								new Entity((byte)93, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 7)
							{
								new Entity((byte)94, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 9)
							{
								new Entity((byte)95, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 11)
							{
								new Entity((byte)104, (byte)0, position).init(param, record, objectId);
							}
							else if (type == 10)
							{
								new Entity((byte)106, (byte)0, position).init(param, record, objectId);
							}
						}
					}
					else if (category == 5)
					{
						if (type == 0)
						{
							new Entity((byte)0, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 1)
						{
							new Entity((byte)1, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 3)
						{
							new Entity((byte)4, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 4)
						{
							new Entity((byte)5, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 5)
						{
							new Entity((byte)6, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 6)
						{
							new Entity((byte)86, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 7)
						{
							new Entity((byte)8, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 9)
						{
							new Entity((byte)3, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 10)
						{
							new Entity((byte)10, (byte)0, position).init(param, record, objectId);
						}
						else if (type == 11)
						{
							new Entity((byte)103, (byte)0, position).init(param, record, objectId);
						}
					}
				}
			}
		}
		// Two bytes between objects and actors are skipped.
		levelStream.readByte();
		levelStream.readByte();

		// An exception here is printed and loading goes on with what was read; Actor.count keeps
		// whatever value it already has.
		try
		{
			// A zero or negative count returns from loadLevelData, so the pattern table and paths
			// below are never built.
			if ((Actor.count = levelStream.readShort()) <= 0) {
				return;
			}
			Actor.actors = new Actor[Actor.count];
			for (int n = 0; n < Actor.count; n++) {
				// Stream coordinates are scaled up by 8 bits.
				int actorX = levelStream.readInt() << 8;
				int actorY = levelStream.readInt() << 8;
				int actorZ = levelStream.readInt() << 8;

				Actor actor = new Actor(actorX, actorY, actorZ);
				Actor.actors[n] = actor;

				// The step is the signed byte times 2048, e.g. 4 gives 8192 per unit of distance
				// in the patterns.
				actor.stepSize = levelStream.readByte() << 3;
				actor.stepSize <<= 8;
				actor.patternId = levelStream.readByte();

				levelStream.skip(4L);

				// The two flags come from the low bits of the raw first int (>> 8 undoes the
				// scaling); each set flag means a 6-byte block follows, read into one scratch
				// buffer and dropped.
				boolean hasFirstBlock = (actorX >> 8 & 1) != 0;
				boolean hasSecondBlock = (actorX >> 8 & 2) != 0;

				byte[] block = new byte[6];
				if (hasFirstBlock) {
					levelStream.read(block);
				}
				if (hasSecondBlock) {
					levelStream.read(block);
				}
				// The layer byte is followed by three skipped bytes.
				actor.layer = levelStream.readByte();
				levelStream.skip(3L);

				actor.actorKind = levelStream.readByte();
				levelStream.readByte();

				actor.behavior = levelStream.readByte();
				// Only actors on the active layer of kind 7 or 9 get a radius and zone; kind 9
				// also gets health 10 and sets bit 0x400 of levelFlags.
				if (actor.layer == activeLayer) {
					if (actor.actorKind == 7)
					{
						actor.radius = 55705;
						actor.zone = 52428;
					}
					else if (actor.actorKind == 9)
					{
						actor.health = 10;
						levelFlags |= 0x400;

						actor.radius = 55705;
						actor.zone = 78643;
					}
				}
				int nameLength;
				// The name length is read unsigned, 0 to 255, and its bytes are read and dropped.
				if ((nameLength = levelStream.readByte() & 0xFF) > 0) {
					levelStream.read(new byte[nameLength]);
				}

				SceneController.isoToScreen(actor.world, actor.screen);

				// Every actor starts in state 3 at the start of its path with no steps taken;
				// those on other layers are also hidden.
				actor.state = 3;
				actor.pathPos = 0;
				actor.stepCount = 0;
				if (activeLayer != actor.layer) {
					actor.visible = false;
				}
			}
			byte extraCount;
			// Each extra entry is 24 bytes (count << 2 times 6); a negative count skips nothing.
			if ((extraCount = levelStream.readByte()) > 0) {
				levelStream.skip((extraCount << 2) * 6);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// The pattern table has its own try, so an error here still leaves the paths step to run.
		if (Actor.count != 0) {
			try
			{
				levelStream.readInt();
				// One int is skipped, then a short count sizes both pattern arrays.
				Actor.patternLengths = new int[Actor.patternCount = levelStream.readShort()];
				Actor.patterns = new byte[Actor.patternCount][];
				for (int p = 0; p < Actor.patternCount; p++)
				{
					Actor.patternLengths[p] = levelStream.readShort();
					// Each pattern step is two bytes, a command and a distance, so each buffer is
					// twice the step count.
					Actor.patterns[p] = new byte[Actor.patternLengths[p] << 1];
					for (int b = 0; b < Actor.patternLengths[p] << 1; b++) {
						Actor.patterns[p][b] = levelStream.readByte();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Paths are built only for actors on the active layer; they index patterns by patternId,
		// so the pattern table must have loaded.
		for (int n = 0; n < Actor.count; n++) {
			if (Actor.actors[n].layer == activeLayer)
			{
				Actor actor;
				MathUtil.copyOf((actor = Actor.actors[n]).world);
				byte[] pattern = Actor.patterns[actor.patternId];

				// count the movement commands to size the path
				int moveCount = 0;
				// A first pass counts the movement commands so path fits them exactly; other
				// commands take no slot.
				for (int step = 0; step < Actor.patternLengths[actor.patternId]; step++) {
					switch (pattern[(step << 1)]) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 12:
					case 13:
					case 14:
					case 15:
						moveCount++;
						break;
					default:
						break;
					}
				}
				actor.path = new int[moveCount][];
				// A second pass applies each command and records where it lands.
				int pathIndex = 0;
				for (int step = 0; step < 2 * Actor.patternLengths[actor.patternId]; step += 2)
				{
					byte command = pattern[step];
					byte distance = pattern[(step + 1)];

					// pathIndex is raised for every step and lowered again in default, so after a
					// move path[pathIndex - 1] is that move's slot.
					pathIndex++;
					boolean moved = true;
					switch (command)
					{
					case 1:
						// The walk moves actor.world itself, so after the loop it holds the end
						// of the path. The tracker and follower below are created with it.
						actor.world[0] += distance * actor.stepSize;
						break;
					case 2:
						actor.world[0] -= distance * actor.stepSize;
						break;
					case 3:
						actor.world[1] += distance * actor.stepSize;
						break;
					case 4:
						actor.world[1] -= distance * actor.stepSize;
						break;
					case 5:
						actor.world[2] += distance * actor.stepSize;
						break;
					case 6:
						actor.world[2] -= distance * actor.stepSize;
						break;
					// Commands 12 to 15 move x and y together by the same amount, e.g. distance 2
					// with step 8192 under command 12 gives x + 16384 and y - 16384.
					case 12:
						actor.world[0] += distance * actor.stepSize;
						actor.world[1] -= distance * actor.stepSize;
						break;
					case 13:
						actor.world[0] -= distance * actor.stepSize;
						actor.world[1] -= distance * actor.stepSize;
						break;
					case 14:
						actor.world[0] -= distance * actor.stepSize;
						actor.world[1] += distance * actor.stepSize;
						break;
					case 15:
						actor.world[0] += distance * actor.stepSize;
						actor.world[1] += distance * actor.stepSize;
						break;
					default:
						pathIndex--;
						moved = false;
						break;
					}
					if (moved) {
						// Each slot gets MathUtil.copyOf of world taken right after its move, so
						// path[i] is the point reached by move i + 1.
						actor.path[(pathIndex - 1)] = MathUtil.copyOf(actor.world);
					}
				}
				// This entity is tied to the actor through owner and starts at the world point
				// reached after the walk.
				new Entity((byte)14, (byte)0, Actor.actors[n].world).owner = Actor.actors[n];

				Entity follower;
				(follower = new Entity((byte)19, (byte)0, Actor.actors[n].world)).keepSorted = true;

				follower.setState(27, false);
				// The follower, kept in sorted order and put in state 27, is stored on the actor
				// as its marker.
				Actor.actors[n].marker = follower;
			}
		}
	}

	/**
	 * Outlines the triangle before filling it; the two calls to drawEdgesFrom cover all three
	 * edges, drawing the edge from 1 to 2 twice.
	 */
	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		drawEdgesFrom(g, x1, y1, x2, y2, x3, y3);


		drawEdgesFrom(g, x2, y2, x1, y1, x3, y3);


		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Draws the two edges that leave the first point, so the two passes give all three edges.
	 */
	private static void drawEdgesFrom(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1, y1, x3, y3);
	}

	/**
	 * True only when z is more than 16384 above the interpolated ground; exactly 16384 above
	 * counts as not above. The second argument is not read.
	 */
	public static boolean isAboveTerrain(int[] point, int unused)
	{
		if (point[2] > heightAt(point[0], point[1]) + 16384) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same map bounds that isOpen checks, without looking at tile flags.
	 */
	public static boolean isInBounds(int[] point)
	{
		// Half-open bounds: 0 is inside, gridWidth << 16 is outside.
		if ((point[0] >= 0) && (point[1] >= 0) && (point[0] < gridWidth << 16) && (point[1] < gridHeight << 16)) {
			return true;
		}
		return false;
	}

	/**
	 * Dispatches on currentState; the screens below draw on a 176 by 220 area, so x = 88 centers
	 * text and sprites.
	 */
	public static void runScreenAction(int phase)
	{
		switch (currentState)
		{
		// Startup screen: builds shared sprites and animation slots, loads all strings, then after
		// a wait hands over to the loading screen.
		case 2: 
			if (phase == 0) {
				if (bgSprite == null) {
					bgSprite = GameEngine.buildSprite(1, 1, true);
				}
				int[] slotSizes;
				// Two animation slots with 1 and 50 entries, each frame index a fresh pair of
				// ints.
				Animation.frames = new Animation[(slotSizes = new int[] { 1, 50 }).length][];
				Animation.frameIndices = new int[slotSizes.length][][];
				Animation.frameCounts = new int[slotSizes.length];
				for (int slot = 0; slot < slotSizes.length; slot++) {
					Animation.frames[slot] = new Animation[slotSizes[slot]];
					Animation.frameIndices[slot] = new int[slotSizes[slot]][];
					for (int f = 0; f < slotSizes[slot]; f++) {
						Animation.frameIndices[slot][f] = new int[2];
					}
				}
				loadingSprite = GameEngine.buildSprite(0, 1, true);
			}
			if (phase == 1)
			{
				// Strings load once, guarded by texts[0] being null; 312 entries are read and the
				// raw bytes are dropped afterward.
				if (texts[0] == null)
				{
					textBytes = SceneController.readResource(4, false);
					for (int t = 0; t < 312; t++) {
						texts[t] = SceneController.readStringEntry(textBytes, t);
					}
					textBytes = null;
				}
				// Once stateTimer passes 3000 the loading screen is entered in menu mode with 32
				// as the state to reach after it, but only when checkPendingLoad returns false.
				if (stateTimer > 3000L)
				{
					stateAfterLoad = 32;
					if (!GameEngine.checkPendingLoad())
					{
						loadMode = 0;
						GameEngine.setStage(3);
						try
						{
							try
							{
								// Any error from gc, sleep or the image load is ignored, so a
								// missing image leaves background null.
								System.gc();
								Thread.sleep(100L);
							}
							catch (Exception ex) {}
							if (background == null) {
								background = Image.createImage("/menu_bg.png");
							}
						}
						catch (Exception ex) {}
					}
				}
			}
			if (phase == 2)
			{
				graphics.setColor(0xFF000000);
				graphics.fillRect(0, 0, 176, 220);
				// 88 and 110 are the center of the 176 by 220 area.
				loadingSprite.drawFrame(graphics, 0, 88, 110, 0, 0, 0);
			}
			break;
		case 5: 
			MenuScreens.runMainMenu(phase);

			break;
		// Title screen: waits for a key and goes to stage 5.
		case 4: 
			if (phase == 0)
			{
				SceneController.setSoftKeys(0, 0, false);
				titleFont.setFrame(0);
				font.colorIndex = 2;
			}
			if ((phase == 1) &&
				((keysPressed & 0x40020) != 0)) {
				GameEngine.setStage(5);
			}
			if (phase == 2)
			{
				if (background == null) {
					try
					{
						if (menuBackground != null) {
							background = menuBackground;
						} else {
							background = Image.createImage("/menu_bg.png");
						}
					}
					catch (Exception ex) {}
				}
				graphics.drawImage(background, 0, 0, 20);
				// currentTimeMillis & 0x200 flips every 512 ms, so the prompt blinks on and off in
				// 512 ms halves.
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					font.drawString(graphics, texts[192], 88, 180, 3);
				}
			}
			// Phase 3 drops the background reference set in phase 2.
			if (phase == 3) {
				background = null;
			}
			break;
		// Two-choice screen: the choice is stored in the save profile.
		case 34: 
			if (phase == 0)
			{
				SceneController.setSoftKeys(1, 2, true);
				needsRedraw = true;
				selectedEntry = mainMenuItems[menuSelections[0]];
				selectedIndex = 0;
			}
			if (phase == 1)
			{
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					GameEngine.setStage(previousState);
				}
				if ((keysPressed & 0x18050) != 0) {
					// (index + 1) % 2 toggles between 0 and 1, so either direction flips the
					// choice.
					selectedIndex = ((selectedIndex + 1) % 2);
				}
				if ((keysPressed & 0x42020) != 0)
				{
					playSound(0, true);
					// Sets bit 0x10 of saveData[54], stores the choice in saveData[26] and writes
					// the profile.
					saveData[54] = ((byte)(saveData[54] | 0x10));
					saveData[26] = ((byte)selectedIndex);
					GameState.saveProfile(true);
					SceneController.setSoftKeys(0, 3, true);

					needsRedraw = true;
				}
			}
			else if ((keysPressed & 0x42020) != 0)
			{
				if (selectedEntry == 11)
				{
					// World 2 becomes 5 unless hasUnlock is true; loadMode 1 makes the loading
					// screen take the level branch.
					selectedWorld = getLastWorld();
					selectedLevel = 0;
					loadMode = 1;
					stateAfterLoad = 16;
					if ((selectedWorld == 2) && (!GameState.hasUnlock())) {
						selectedWorld = 5;
					}
					GameState.setLevel(selectedWorld, selectedLevel);
					GameEngine.setStage(3);
				}
				else if (selectedEntry == 12)
				{
					menuSelections[1] = -1;
					GameEngine.setStage(12);
				}
			}
			if (phase == 2)
			{
				if (needsRedraw)
				{
					needsRedraw = false;
					graphics.drawImage(menuBackground, 0, 0, 20);
				}
				HudPainter.drawBanner(graphics, 0, 35, 176, 150);
				titleFont.drawString(graphics, texts[205], 88, 60, 3);

				characterSprites[0].drawFrame(graphics, 0, 58, 155, 0, 0, 0);
				characterSprites[1].drawFrame(graphics, 0, 117, 155, 0, 0, 0);
				font.drawString(graphics, texts[206], 58, 96, 17);
				font.drawString(graphics, texts[207], 117, 96, 17);

				// The box sits at x 30 for choice 0 and 88 for choice 1; the three rectangles are
				// nested one pixel apart.
				int boxX = 30 + selectedIndex * 58;
				graphics.setColor(0xFFFFFFFF);
				graphics.drawRect(boxX - 2, 90, 60, 74);
				graphics.setColor(0xFFC37D0F);
				graphics.drawRect(boxX - 1, 91, 58, 72);
				graphics.setColor(0xFFFCCE04);
				graphics.drawRect(boxX, 92, 56, 70);

				// bounce comes from MathUtil.cos of an angle that moves 20 per frame; the left
				// arrow adds it and the right arrow subtracts it, so the two move opposite ways.
				int bounce = 3 * MathUtil.cos(90 - frameCounter * 20) >> 12;
				if ((keysPressed & 0x8010) != 0) {
					arrowSprite.drawFrame(graphics, 13, 16 + bounce, 127, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 12, 16 + bounce, 127, 0, 0, 0);
				}
				if ((keysPressed & 0x10040) != 0) {
					arrowSprite.drawFrame(graphics, 11, 160 - bounce, 127, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 10, 160 - bounce, 127, 0, 0, 0);
				}
			}
			break;
		// Loading screen: phase 0 prepares the load once, phase 1 advances it, phase 2 draws the
		// meter.
		case 3: 
			if (phase == 0)
			{
				SceneController.setSoftKeys(0, 0, false);

				// Setup runs only while loadRequested is false and sets it, so later phase 0 calls
				// skip it.
				if (!loadRequested)
				{
					wasPaused = false;
					loadRequested = true;
					loadFinished = false;
					step = 0;
					if (previousState == 17) {
						GameState.resetLevel();
					}
					if ((loadingSprite == null) && (previousState != 15))
					{
						loadingActive = true;
						randomRoll = GameState.random.nextInt();
						// Preview pages are even steps from the first range entry; with first 100
						// and last 110 the range is 5, and a roll of -13 gives 13 % 6 = 1, so page
						// 102.
						int range = (helpPageRanges[(helpPageRanges.length - 1)] - helpPageRanges[0]) / 2;
						previewIndex = helpPageRanges[0] + 2 * ((randomRoll < 0 ? -randomRoll : randomRoll) % (range + 1));
					}
					// Frame data is parsed only once and kept across loads.
					if (frameData == null)
					{
						byte[] data = SceneController.readResource(74, false);
						int offset = 0;
						byte groupCount = data[(offset++)];
						// Eight group slots: groups 0 and 1 fill slot g and g + 2, later groups
						// only g + 2, so more than six groups would step past slot 7.
						frameData = new int[8][][];
						for (int group = 0; group < groupCount; group++)
						{
							byte frameCount = data[(offset++)];
							if (group < 2) {
								frameData[group] = new int[frameCount][];
							}
							frameData[(group + 2)] = new int[frameCount][];
							if (group < 2)
							{
								// Every frame record is 14 ints (56 bytes), read in this fixed
								// order.
								for (int f = 0; f < frameData[group].length; f++)
								{
									frameData[group][f] = new int[16];
									frameData[(group + 2)][f] = new int[16];

									frameData[group][f][0] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][0] = frameData[group][f][0];

									frameData[group][f][14] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][14] = frameData[group][f][14];

									frameData[group][f][5] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][5] = frameData[group][f][5];

									frameData[group][f][6] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][6] = frameData[group][f][6];

									frameData[group][f][7] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][7] = frameData[group][f][7];

									frameData[group][f][9] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][9] = frameData[group][f][9];

									frameData[group][f][10] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][10] = frameData[group][f][10];

									frameData[group][f][11] = GameEngine.readInt(data, offset);
									offset += 4;
									// Slot 11 has separate values for the two copies.
									frameData[(group + 2)][f][11] = GameEngine.readInt(data, offset);
									offset += 4;

									frameData[group][f][12] = GameEngine.readInt(data, offset);offset += 4;
									frameData[group][f][13] = GameEngine.readInt(data, offset);offset += 4;

									frameData[(group + 2)][f][12] = GameEngine.readInt(data, offset);
									offset += 4;
									frameData[(group + 2)][f][13] = GameEngine.readInt(data, offset);
									offset += 4;

									frameData[group][f][15] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][15] = frameData[group][f][15];

									// Slots 1 to 3 come from frameParams for the group; slots 4
									// and 8 are never written and stay 0.
									frameData[group][f][1] = frameParams[group][0];frameData[(group + 2)][f][1] = frameParams[group][0];
									frameData[group][f][2] = frameParams[group][1];frameData[(group + 2)][f][2] = frameParams[group][1];
									frameData[group][f][3] = frameParams[group][2];frameData[(group + 2)][f][3] = frameParams[group][2];
								}
							}
							else {
								for (int f = 0; f < frameData[(group + 2)].length; f++)
								{
									frameData[(group + 2)][f] = new int[16];

									frameData[(group + 2)][f][0] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][14] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][5] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][6] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][7] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][9] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][10] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][11] = GameEngine.readInt(data, offset);offset += 4;
									// The skipped ints keep the 56-byte stride; later groups keep
									// only the first of the paired slot 11, 12 and 13 values.
									offset += 4;
									frameData[(group + 2)][f][12] = GameEngine.readInt(data, offset);offset += 4;
									frameData[(group + 2)][f][13] = GameEngine.readInt(data, offset);offset += 4;
									offset += 4;
									offset += 4;
									frameData[(group + 2)][f][15] = GameEngine.readInt(data, offset);offset += 4;

									frameData[(group + 2)][f][1] = frameParams[group][0];
									frameData[(group + 2)][f][2] = frameParams[group][1];
									frameData[(group + 2)][f][3] = frameParams[group][2];
								}
							}
						}
						// dataOffset marks where the frame data ended in the resource.
						dataOffset = offset;
						int pairCount;
						// Each joint pair copies one frame's 16 values by group and frame;
						// frameData[2] is replaced only after every copy, so pairs that read group
						// 0 still see its parsed frames.
						int[][] joints = new int[pairCount = jointPairs.length / 2][];
						for (int p = 0; p < pairCount; p++)
						{
							int jointGroup = jointPairs[(p << 1)];
							int jointFrame = jointPairs[((p << 1) + 1)];
							joints[p] = new int[16];
							for (int v = 0; v < 16; v++) {
								joints[p][v] = frameData[(jointGroup + 2)][jointFrame][v];
							}
						}
						frameData[2] = joints;
					}
					// Animation slots are released and the old entity world is cleared if one was
					// saved.
					Animation.release(0);
					Animation.release(1);
					if (savedWorld != null) {
						Entity.clearEntities();
					}
					savedWorld = null;
					switch (loadMode)
					{
					// Menu mode drops level data, entities and level sprites and resets level
					// flags.
					case 0: 
						inMenu = true;
						Entity.clearEntities();
						clearTileData();
						GameEngine.resetState();

						tileSet = null;
						terrainSprite = null;
						effectSprite = null;
						playerSprite = null;
						golferSprite = null;
						popupSprite = null;
						overlaySprite = null;
						itemSprite = null;
						levelFlags = 0;
						eventFlags = 0;
						GameEngine.releaseUnused();
						eventCounter = 0;
						menuLocked = false;
						LevelRenderer.resetState();

						// stepLimit is the number of loading steps the meter divides by.
						stepLimit = 26;
						break;
					// Level mode drops menu images and fixes the world, level and layer that
					// loadLevelData will use.
					case 1: 
						inMenu = false;
						Entity.clearEntities();

						menuBackground = null;
						background = null;
						titleSprite = null;
						logoSprite = null;
						popupSprite = null;
						overlaySprite = null;
						itemSprite = null;
						effectSprite = null;
						medalSprite = null;
						for (int s = 0; s < menuIcons.length; s++) {
							menuIcons[s] = null;
						}
						for (int s = 0; s < characterSprites.length; s++) {
							characterSprites[s] = null;
						}
						currentWorld = selectedWorld;
						currentLevel = selectedLevel;
						// Worlds 0 and 1 of every four use layer 0, the rest layer 1, e.g. world 2
						// gives 1 and world 5 gives 0.
						activeLayer = (currentWorld % 4 < 2 ? 0 : 1);
						levelComplete = false;
						levelFailed = false;
						eventCounter = 0;
						bossActive = false;
						cutscenePlaying = false;
						bonusStage = -1;
						inDialog = false;
						timerStopped = false;
						exitReached = false;

						// Level loads take 57 meter steps.
						stepLimit = 57;
						break;
					default:
						break;
					}
					// Drawing of the loading screen is turned on and its first frame clears the
					// screen.
					drawLoading = true;
					clearScreen = true;
					try
					{
						System.gc();
						Thread.sleep(100L);
					}
					catch (Exception ex) {}
				}
			}
			// Leaving drops the loading sprite and the preview.
			if (phase == 3)
			{
				loadingActive = false;
				loadingSprite = null;
			}
			if (phase == 1)
			{
				// Each update advances loading and checks whether it has finished.
				GameEngine.updateLoading();
				GameEngine.checkPendingLoad();
			}
			if (phase == 2)
			{
				if (drawLoading)
				{
					GameState.setClip(graphics, 0, 0, 176, 220);
					if (clearScreen)
					{
						graphics.setColor(0);
						graphics.fillRect(0, 0, 176, 220);
						if ((previousState != 2) && (bgSprite != null)) {
							HudPainter.drawBanner(graphics, 0, 0, 176, 220);
						} else if (loadingSprite != null) {
							loadingSprite.drawFrame(graphics, 0, 88, 110, 0, 0, 0);
						}
					}
					graphics.setColor(0xFFFFFFFF);
					// frameCounter & 0xF runs 0 to 15: 0 to 3 draw one dot, 4 to 7 two and 8 to 15
					// three; text is drawn only when coming from state 2 or without a font.
					if ((frameCounter & 0xF) < 4) {
						if ((previousState == 2) || (font == null)) {
							graphics.drawString(texts[286] + ".", 50, 185, 20);
						}
					} else if ((frameCounter & 0xF) < 8) {
						if ((previousState == 2) || (font == null)) {
							graphics.drawString(texts[286] + "..", 50, 185, 20);
						}
					} else if ((previousState == 2) || (font == null)) {
						graphics.drawString(texts[286] + "...", 50, 185, 20);
					}
					if (drawLoading)
					{
						// hudOffsets[2] is zeroed only while the meter draws, then restored.
						int savedMeterOffset = hudOffsets[2];
						hudOffsets[2] = 0;
						if (bgSprite != null)
						{
							if (previousState != 2)
							{
								graphics.setColor(0xFF27619F);
								graphics.fillRect(36, 215, 108, 8);
							}
							// The meter scales step to 26 units, e.g. step 19 of 57 gives 494 / 57
							// = 8.
							HudPainter.drawMeter(graphics, step * 26 / stepLimit);
						}
						hudOffsets[2] = savedMeterOffset;
					}
					if ((loadingActive) && (font != null)) {
						HudPainter.drawTitledLabel(graphics, previewIndex, 88);
					}
				}
			}
			break;
		// Extras list: confirm opens the page for the chosen item.
		case 7: 
			if (phase == 0)
			{
				titleFont.setFrame(0);
				GameEngine.initScrollList(4, extrasMenu, 4);
				SceneController.setSoftKeys(1, 2, true);
			}
			if (phase == 3) {
				menuSelections[4] = selectedIndex;
			}
			if (phase == 1)
			{
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					GameEngine.setStage(5);
				}
				GameEngine.updateScroll();
				if (((keysPressed & 0x40020) != 0) || ((keysPressed & 0x2000) != 0))
				{
					playSound(0, true);
					// Items 68, 70 and 69 open stages 8, 10 and 9; any other item does nothing.
					if (menuItems[selectedIndex] == 68) {
						GameEngine.setStage(8);
					} else if (menuItems[selectedIndex] == 70) {
						GameEngine.setStage(10);
					} else if (menuItems[selectedIndex] == 69) {
						GameEngine.setStage(9);
					}
				}
			}
			if (phase == 2)
			{
				graphics.drawImage(menuBackground, 0, 0, 20);

				titleFont.setFrame(0);
				titleFont.drawString(graphics, texts[15], 88, 36, 3);
				// With n = min(itemCount, visibleCount) = 3 the divider top is 130 - 21 - 17 = 92
				// and its height 21 * 4 = 84.
				int top = 130 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2 - 17;
				HudPainter.drawDivider(graphics, top, 21 * ((itemCount < visibleCount ? itemCount : visibleCount) + 1), 0);
				HudPainter.drawScrollList(graphics, 130, false);
			}
			break;
		// 29 (main menu item 18) and 30 (settings item 22) are pages like 10 (extras item 70): the
		// title of the item that opened it, and back to that list.
		case 29: 
		case 30: 
		case 10: 
			if (phase == 0)
			{
				titleFont.setFrame(0);
				SceneController.setSoftKeys(1, 0, true);
			}
			if ((phase == 1) &&
				((keysPressed & 0x1000) != 0)) {
				GameEngine.setStage(previousState);
			}
			if (phase == 2)
			{
				graphics.setColor(0xFFAB572D);
				graphics.fillRect(0, 0, 176, 220);
				// The title comes from menuItems[selectedIndex] of the list that opened this page,
				// so selectedIndex must still point at that item.
				titleFont.drawString(graphics, texts[menuItems[selectedIndex]], 88, 36, 3);
			}
			break;
		// Records screen: cycles through record pages with wraparound.
		case 8: 
			if (phase == 0)
			{
				titleFont.setFrame(0);
				GameEngine.initScrollList(9, recordsMenu, 4);
				selectedIndex = 0;
				itemCount = recordsMenu.length;
				SceneController.setSoftKeys(1, 0, true);
				Entity.coinEffect.setState(3, true);
				Entity.gemEffect.setState(5, true);
			}
			if (phase == 1)
			{
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					GameEngine.setStage(7);
				}
				if ((keysPressed & 0x10040) != 0)
				{
					playSound(-1, true);
					// Moving forward wraps from the last item to 0 and moving back wraps from 0 to
					// the last.
					selectedIndex = ((selectedIndex + 1) % itemCount);
				}
				if ((keysPressed & 0x8010) != 0)
				{
					playSound(-1, true);
					if (--selectedIndex < 0) {
						selectedIndex = (itemCount - 1);
					}
				}
			}
			if (phase == 2)
			{
				graphics.drawImage(menuBackground, 0, 0, 20);

				HudPainter.drawDivider(graphics, 45, 150, 0);
				titleFont.drawString(graphics, texts[68], 88, 10, 3);

				// Each item keeps a text index in its low 24 bits and a page number above, shown
				// as page/3 for entry 27.
				if ((menuItems[selectedIndex] & 0xFFFFFF) == 27) {
					titleFont.drawString(graphics, texts[(menuItems[selectedIndex] & 0xFFFFFF)] + " " + (1 + (menuItems[selectedIndex] >> 24)) + "/3", 88, 24, 3);
				} else {
					titleFont.drawString(graphics, texts[(menuItems[selectedIndex] & 0xFFFFFF)], 88, 24, 3);
				}
				int bounce = 24 - (2 * MathUtil.cos(90 - frameCounter * 20) >> 12);
				if ((keysPressed & 0x8010) != 0) {
					arrowSprite.drawFrame(graphics, 18, 44 - bounce, 24, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 17, 44 - bounce, 24, 0, 0, 0);
				}
				if ((keysPressed & 0x10040) != 0) {
					arrowSprite.drawFrame(graphics, 16, 132 + bounce, 24, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 15, 132 + bounce, 24, 0, 0, 0);
				}
				if (menuItems[selectedIndex] == 27) {
					HudPainter.drawTable(graphics, 0, 2, false);
				} else if (menuItems[selectedIndex] == 16777243) {
					HudPainter.drawTable(graphics, 2, 1, false);
				} else if (menuItems[selectedIndex] == 33554459) {
					HudPainter.drawTable(graphics, 4, 2, true);
				} else if (menuItems[selectedIndex] == 29) {
					HudPainter.drawGrid(graphics, 16, 62, new int[] { 48, 48 }, new int[] { 48, 48, 48 }, false, false);
					// one medal per bit; frame 6 is the empty slot
					byte medals = saveData[4];
					// Example: medals = 5 sets bits 1 and 4, so the first and third slots show
					// frames 0 and 2 and the rest frame 6.
					medalSprite.drawFrame(graphics, (medals & 1) == 1 ? 0 : 6, 40, 101, 0, 0, 0);
					medalSprite.drawFrame(graphics, (medals & 2) == 2 ? 1 : 6, 88, 101, 0, 0, 0);
					medalSprite.drawFrame(graphics, (medals & 4) == 4 ? 2 : 6, 136, 101, 0, 0, 0);
					medalSprite.drawFrame(graphics, (medals & 8) == 8 ? 3 : 6, 40, 149, 0, 0, 0);
					medalSprite.drawFrame(graphics, (medals & 0x10) == 16 ? 4 : 6, 88, 149, 0, 0, 0);
					medalSprite.drawFrame(graphics, (medals & 0x20) == 32 ? 5 : 6, 136, 149, 0, 0, 0);
				}
				else if (menuItems[selectedIndex] == 30)
				{
					HudPainter.drawGrid(graphics, 10, 51, new int[] { 25, 25, 25, 25, 25 }, new int[] { 105, 50 }, true, false);

					Entity.coinEffect.draw(graphics, hudIcons, 62, 70, 0, 0, 0, true);
					short coinsCollected = readShort(16);
					font.drawString(graphics, "" + coinsCollected, 140, 63, 3);

					Entity.gemEffect.draw(graphics, hudIcons, 62, 97, 0, 0, 0, true);
					short gemsCollected = readShort(18);
					font.drawString(graphics, "" + gemsCollected, 140, 88, 3);

					short holesInOne = readShort(20);
					font.drawString(graphics, texts[297], 62, 113, 3);
					font.drawString(graphics, "" + holesInOne, 140, 113, 3);

					short totalMoves = readShort(6);
					font.drawString(graphics, texts[291], 62, 138, 3);
					font.drawString(graphics, "" + totalMoves, 140, 138, 3);

					int totalScore = getStat(12);
					font.drawString(graphics, texts[303], 62, 163, 3);
					font.drawString(graphics, "" + totalScore, 140, 163, 3);
				}
			}
			break;
		// Achievement carousel: one item at a time, sliding in from the side.
		case 9: 
			if (phase == 0)
			{
				SceneController.setSoftKeys(1, 0, true);
				itemCount = achievementInfo.length;
				visibleCount = 1;
				selectedIndex = 0;
				selectedEntry = 0;
				scrollTarget = 176;
				scrollPos = 176;
				scrollFlag = true;
			}
			if (phase == 1)
			{
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					GameEngine.setStage(7);

					// Leaves the switch at once after the stage change, skipping the rest of this
					// update.
					break;
				}
				// scrollPos climbs 15 per update and is clamped to 176, so a slide takes 12
				// updates.
				if (scrollPos < scrollTarget)
				{
					if ((scrollPos += 15) > scrollTarget) {
						scrollPos = scrollTarget;
					}
				}
				// Keys are accepted only once the slide has settled; held keys count too, so
				// holding repeats after each slide.
				if (scrollPos >= scrollTarget)
				{
					if (((keysPressed | keysHeld) & 0x28110) != 0)
					{
						selectedIndex -= 1;
						scrollPos = 0;
						scrollFlag = false;
						if (selectedIndex < 0) {
							selectedIndex = (itemCount - 1);
						}
						playSound(-1, true);
					}
					if (((keysPressed | keysHeld) & 0x14044) != 0)
					{
						selectedIndex += 1;
						scrollPos = 0;
						scrollFlag = true;
						if (selectedIndex == itemCount) {
							selectedIndex = 0;
						}
						playSound(-1, true);
					}
				}
			}
			if (phase == 2)
			{
				graphics.drawImage(menuBackground, 0, 0, 20);
				titleFont.drawString(graphics, texts[69], 88, 15, 3);

				HudPainter.drawDivider(graphics, 45, 150, 0);


				// Right after a move forward the slide is 176: the new item starts at 264 and the
				// old one at 88, and both move left as scrollPos rises.
				int slide = (scrollTarget - scrollPos) * (scrollFlag ? 1 : -1);
				HudPainter.drawItemSlot(graphics, selectedIndex, 88 + slide);
				if (slide != 0)
				{
					int other;
					// The outgoing neighbour wraps around the ends the same way selectedIndex
					// does.
					if ((other = selectedIndex + (scrollFlag ? -1 : 1)) < 0) {
						other = itemCount - 1;
					}
					if (other == itemCount) {
						other = 0;
					}
					HudPainter.drawItemSlot(graphics, other, 88 + slide + (scrollFlag ? -scrollTarget : scrollTarget));
				}
				titleFont.drawString(graphics, "" + (selectedIndex + 1) + " / " + itemCount, 88, 199, 3);

				int bounce = 15 - (2 * MathUtil.cos(90 - frameCounter * 20) >> 12);
				if ((keysPressed & 0x8010) != 0) {
					arrowSprite.drawFrame(graphics, 18, 58 - bounce, 199, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 17, 58 - bounce, 199, 0, 0, 0);
				}
				if ((keysPressed & 0x10040) != 0) {
					arrowSprite.drawFrame(graphics, 16, 117 + bounce, 199, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 15, 117 + bounce, 199, 0, 0, 0);
				}
			}
			break;
		case 22: 
			MenuScreens.runShopMenu(phase);

			break;
		case 23: 
			MenuScreens.runItemShop(phase);

			break;
		case 25: 
			MenuScreens.runLoadout(phase);

			break;
		case 24: 
			MenuScreens.runEquipment(phase);

			break;
		// Options list: confirm opens a help page.
		case 26: 
			if (phase == 0)
			{
				titleFont.setFrame(0);
				GameEngine.initScrollList(12, optionsMenuItems, 4);
				SceneController.setSoftKeys(1, 2, true);
			}
			if (phase == 3) {
				menuSelections[12] = selectedIndex;
			}
			if (phase == 1)
			{
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					GameEngine.setStage(5);
				}
				GameEngine.updateScroll();
				if (((keysPressed & 0x40020) != 0) || ((keysPressed & 0x2000) != 0))
				{
					playSound(0, true);
					// Items 35 to 37 set infoPage; stage 27 is entered for any confirmed item.
					if (menuItems[selectedIndex] == 35) {
						infoPage = 35;
					} else if (menuItems[selectedIndex] == 36) {
						infoPage = 36;
					} else if (menuItems[selectedIndex] == 37) {
						infoPage = 37;
					}
					GameEngine.setStage(27);
				}
			}
			if (phase == 2)
			{
				graphics.drawImage(menuBackground, 0, 0, 20);
				titleFont.setFrame(0);
				titleFont.drawString(graphics, texts[13], 88, 36, 3);
				int top = 130 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2 - 17;
				HudPainter.drawDivider(graphics, top, 21 * ((itemCount < visibleCount ? itemCount : visibleCount) + 1), 0);

				HudPainter.drawScrollList(graphics, 130, false);
			}
			break;
		case 27: 
			if (phase == 0)
			{
				if (inMenu) {
					titleFont.setFrame(0);
				}
				SceneController.setSoftKeys(1, 0, true);
				// helpPageRanges holds a start and end pair per page from 35, e.g. infoPage 36
				// uses entries 2 and 3.
				int base = 2 * (infoPage - 35);
				// Entries run in steps of 2 from start to end inclusive, so start 40 and end 46
				// give (46 - 40 + 2) / 2 = 4 items.
				itemCount = (helpPageRanges[(base + 1)] - helpPageRanges[base] + 2) / 2;
				visibleCount = 1;
				selectedIndex = 0;
				selectedEntry = 0;
				scrollTarget = 176;
				scrollPos = 176;
				scrollFlag = true;
			}
			if (phase == 1)
			{
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					// Back returns to the options list from the menu and to stage 21 otherwise.
					if (inMenu) {
						GameEngine.setStage(26);
					} else {
						GameEngine.setStage(21);
					}
				}
				if (scrollPos < scrollTarget)
				{
					if ((scrollPos += 15) > scrollTarget) {
						scrollPos = scrollTarget;
					}
				}
				if (scrollPos >= scrollTarget)
				{
					if (((keysPressed | keysHeld) & 0x8010) != 0)
					{
						selectedIndex -= 1;
						scrollPos = 0;
						scrollFlag = false;
						if (selectedIndex < 0) {
							selectedIndex = (itemCount - 1);
						}
						playSound(-1, true);
					}
					if (((keysPressed | keysHeld) & 0x10040) != 0)
					{
						selectedIndex += 1;
						scrollPos = 0;
						scrollFlag = true;
						if (selectedIndex == itemCount) {
							selectedIndex = 0;
						}
						playSound(-1, true);
					}
				}
			}
			if (phase == 2)
			{
				// bonusStage values other than -1 and 0 draw no background here.
				if (inMenu) {
					graphics.drawImage(menuBackground, 0, 0, 20);
				} else if (bonusStage == -1) {
					GameEngine.drawBackground(graphics);
				} else if (bonusStage == 0) {
					LevelRenderer.render(graphics);
				}
				HudPainter.drawDivider(graphics, 35, 161, 0);

				HudPainter.drawTrack(graphics, 88, 20 + (inMenu ? 3 : 0), 73);
				if (inMenu)
				{
					titleFont.setFrame(0);
					titleFont.drawString(graphics, texts[infoPage], 88, 20, 3);

					titleFont.drawString(graphics, "" + (selectedIndex + 1) + " / " + itemCount, 88, 200, 3);
				}
				else
				{
					font.drawString(graphics, texts[infoPage], 88, 20, 3);

					font.drawString(graphics, "" + (selectedIndex + 1) + " / " + itemCount, 88, 200, 3);
				}
				int base = 2 * (infoPage - 35);
				int entryOffset = 2 * selectedIndex;
				int slide = (scrollTarget - scrollPos) * (scrollFlag ? 1 : -1);
				HudPainter.drawTitledLabel(graphics, helpPageRanges[base] + entryOffset, 88 + slide);
				if (slide != 0)
				{
					int other;
					// The neighbour page steps by 2 and wraps to the other end when it leaves the
					// start to end range.
					if ((other = helpPageRanges[base] + entryOffset + (scrollFlag ? -2 : 2)) < helpPageRanges[base]) {
						other = helpPageRanges[(base + 1)];
					}
					if (other > helpPageRanges[(base + 1)]) {
						other = helpPageRanges[base];
					}
					HudPainter.drawTitledLabel(graphics, other, 88 + slide + (scrollFlag ? -scrollTarget : scrollTarget));
				}
				int bounce = 15 - (2 * MathUtil.cos(90 - frameCounter * 20) >> 12);
				if ((keysPressed & 0x8010) != 0) {
					arrowSprite.drawFrame(graphics, 18, 58 - bounce, 200, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 17, 58 - bounce, 200, 0, 0, 0);
				}
				if ((keysPressed & 0x10040) != 0) {
					arrowSprite.drawFrame(graphics, 16, 117 + bounce, 200, 0, 0, 0);
				} else {
					arrowSprite.drawFrame(graphics, 15, 117 + bounce, 200, 0, 0, 0);
				}
			}
			break;
		// Credits: text scrolls up until drawString reports the end.
		case 6: 
			if (phase == 0)
			{
				SceneController.setSoftKeys(1, 0, true);
				scrollPos = 110;
				scrollFlag = false;

				// The version comes from the MIDlet-Version application property.
				creditsText = GameEngine.format(texts[311], GameMidlet.instance.getAppProperty("MIDlet-Version"));
			}

			if (phase == 1)
			{
				// Each update moves the text up 3; 0x4004 keys add 6 for a net 3 down, and 0x20100
				// keys take 3 more for a net 6 up.
				scrollPos -= 3;
				if ((keysPressed & 0x1000) != 0)
				{
					playSound(0, true);
					GameEngine.setStage(5);
				}
				if (((keysPressed | keysHeld) & 0x4004) != 0) {
					scrollPos += 6;
				}
				if (((keysPressed | keysHeld) & 0x20100) != 0) {
					scrollPos -= 3;
				}
				// scrollFlag here holds the result of drawString from the last draw; once it is
				// set, the screen leaves.
				if (scrollFlag) {
					GameEngine.setStage(5);
				}
			}
			if (phase == 2)
			{
				graphics.setColor(0xFFAB572D);
				graphics.fillRect(0, 0, 176, 220);

				scrollFlag = font.drawString(graphics, creditsText, 88, scrollPos, 1);
				menuIcons[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
			}
			break;
		case 28: 
			MenuScreens.runBonusStage(phase);

			break;
		// Sound prompt before the title screen.
		case 32: 
			if (phase == 0)
			{
				SceneController.setSoftKeys(10, 9, false);
			}
			if ((phase == 1) &&
				((keysPressed & 0x3000) != 0))
			{
				SceneController.setSoftKeys(0, 0, false);

				// Either of the 0x3000 bits continues; sound is on only when 0x2000 is among them.
				soundEnabled = ((keysPressed & 0x2000) != 0);
				playSound(17, false);
				GameEngine.setStage(4);
			}

			if (phase == 2)
			{
				graphics.setColor(0xFF000000);
				graphics.fillRect(0, 0, 176, 220);
				HudPainter.drawBanner(graphics, 0, 55, 176, 110);
				titleFont.drawString(graphics, texts[191], 88, 110, 3);
			}
			break;
		// Settings screen is run by MenuScreens.
		case 11: 
			MenuScreens.runSettings(phase);
			break;
		default:
			break;
		}
	}
}
