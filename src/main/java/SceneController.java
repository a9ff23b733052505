/*
 * Draws each frame into the back buffer: the tile layers, the entities, the player's trail and
 * meter, and, when both the overlay and map flags are set, a minimap of the terrain grid with
 * shaded faces, edge lines and a course title. It also runs the camera state machine, builds menu
 * lists and option rows, sets soft-key labels, slides HUD panels, pages through text, turns the
 * hero to face a direction, and scores a finished level into save bytes and achievement bits.
 * Resource reads share one open pack stream, and streamPos records how far into it they have read.
 * All state is held in static fields of GameState or Entity, so callers must keep the order of
 * calls. For example, setPage loads chunk and map data before it applies a page or starts a wave.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

final class SceneController extends GameState
{
	/**
	 * Returns with nothing drawn when there is no back buffer. Otherwise it draws tiles, then
	 * entities, the trail and the meter. After that it draws the minimap when showOverlay and
	 * showMap are both set, or, when there is no overlay, fills the strip to the right of the
	 * 176-pixel view with black. With the overlay on but no map, nothing more is drawn.
	 */
	public static void renderScene(boolean showMap, boolean showOverlay)
	{
		if(backBuffer == null)
			return;
		
		Graphics gr = backBuffer.getGraphics();
		
		// Tiles are 16 by 8 pixels. The range runs from the view origin plus the camera offset
		// divided by the tile size, and one extra tile is added at the end so partly visible tiles
		// are covered. Example: viewX+cameraX = 40 gives tileStartX 2 and tileEndX (40+176)/16+1 =
		// 14.
		int tileStartX = (viewX + cameraX) / 16;
		int tileStartY = (viewY + cameraY) / 8;
		int tileEndX = (viewX + cameraX + 176) / 16 + 1;
		int tileEndY = (viewY + cameraY + 220) / 8 + 1;
		
		for(int tx = tileStartX; tx < tileEndX; tx++)
		{
			for(int ty = tileStartY; ty < tileEndY; ty++)
			{
				// Cells outside the map are skipped rather than clamped, so nothing is drawn where
				// the view extends past the map edge.
				if(tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight)
					continue;
				
				// Each layer is a row-major array with mapWidth cells per row. Shifting left by 4
				// and by 3 turns tile coordinates into pixels, and the camera and view offsets are
				// then subtracted.
				int tileIdx = tx + ty * mapWidth;
				int screenX = (tx << 4) - cameraX - viewX;
				int screenY = (ty << 3) - cameraY - viewY;
				
				// A layer byte of 255 marks an empty cell. The layers are drawn base, middle, top,
				// so a later layer covers an earlier one in the same cell.
				if((baseLayer[tileIdx] & 0xFF) != 255)
				{
					tileSet.drawTile(gr, baseLayer[tileIdx] & 0xFF, screenX, screenY, 0);
				}
				
				if((middleLayer[tileIdx] & 0xFF) != 255)
				{
					tileSet.drawTile(gr, middleLayer[tileIdx] & 0xFF, screenX, screenY, 0);
				}
				
				if((topLayer[tileIdx] & 0xFF) != 255 && tileSet != null)
				{
					tileSet.drawTile(gr, topLayer[tileIdx] & 0xFF, screenX, screenY, 0);
				}
			}
		}
		
		// This order puts the trail above the entities and the meter above both.
		Entity.drawAll(gr);
		
		Entity.player.paintTrail(gr);
		
		HudPainter.drawMeter(gr, Entity.player.phase);
		
		if(showOverlay)
		{
			if(showMap)
			{
				HudPainter.drawStatsRow(gr);
				HudPainter.drawDivider(gr, 39, 150, 0);
				
				gr.setColor(0xFFFFFF);
				
				// The same corner buffers are reused for every cell. Slot c receives the projected
				// vertex of corner c.
				int[][] cellCorners = new int[5][];
				
				for(int i = 0; i < 5; i++)
					cellCorners[i] = new int[2];
				
				// minimap origin, centred on the view at 0.3x scale
				mapOriginX = 88 + ((viewX - (mapWidth << 4) / 2) * 19660 >> 16);
				// Example: if viewY is 100 pixels past half the map's pixel height, the offset is
				// 100*19660>>16 = 29, so mapOriginY is 139.
				mapOriginY = 110 + ((viewY - (mapHeight << 3) / 2) * 19660 >> 16);
				
				// The first pass fills each open cell with up to two grey triangles. The second
				// pass below draws edge lines over those fills, so the two passes must stay in
				// this order.
				for(int gx = 0; gx < gridWidth; gx++)
				{
					for(int gy = 0; gy < gridHeight; gy++)
					{
						// Grid coordinates are passed to Geometry as 16.16 values by shifting them
						// left 16. Cells that isOpen rejects are skipped in both passes.
						if(!Geometry.isOpen(gx << 16, gy << 16))
							continue;
						
						for(int c = 0; c < 4; c++)
						{
							isoToScreenScaled(Geometry.makeTerrainVertex(gx, gy, c), cellCorners[c]);
							cellCorners[c][0] += mapOriginX;
							cellCorners[c][1] += mapOriginY;
						}
						
						// Bits 0x300 and 0xC00 choose a diagonal split. In the second pass they
						// are drawn as the lines from corner 0 to corner 2 and from corner 3 to
						// corner 1.
						int edgeMask = Geometry.tileMaskAt(gx << 16, gy << 16);
						
						int cellIdx = Geometry.tileIndex(gx << 16, gy << 16);
						int hTL = Geometry.tileHeight(cellIdx, 0);
						int hTR = Geometry.tileHeight(cellIdx, 1);
						int hBL = Geometry.tileHeight(cellIdx, 3);
						int hBR = Geometry.tileHeight(cellIdx, 2);
						int hCenter = Geometry.tileHeight(cellIdx, 4);
						
						// A diagonal counts as flat when the average of its two end corners
						// (heights 0 and 2, or 1 and 3) is within 3 of the centre height. Example:
						// corners 10 and 20 average to 15, so a centre of 12 gives 3 and is flat,
						// while a centre of 11 gives 4 and is not.
						int diffX = (hTL + hBR >> 1) - hCenter;
						boolean flatX = (diffX < 0 ? -diffX : diffX) < 4;
						
						int diffY = (hTR + hBL >> 1) - hCenter;
						boolean flatY = (diffY < 0 ? -diffY : diffY) < 4;
						
						boolean filledA = true;
						boolean filledB = true;
						
						// A 0x300 bit forces the split along one diagonal and drops a triangle
						// when either of its two neighbouring cells is closed. A 0xC00 bit does
						// the same along the other diagonal. When both are set, the flat flags of
						// 0xC00 win because it runs second, but a triangle dropped by 0x300 stays
						// dropped.
						if((edgeMask & 0x300) != 0)
						{
							flatX = true;
							flatY = false;
							filledA = Geometry.isOpen(gx << 16, (gy - 1) << 16) && Geometry.isOpen((gx + 1) << 16, gy << 16);
							filledB = Geometry.isOpen(gx << 16, (gy + 1) << 16) && Geometry.isOpen((gx - 1) << 16, gy << 16);
						}
						
						if((edgeMask & 0xC00) != 0)
						{
							flatX = false;
							flatY = true;
							
							if(!Geometry.isOpen(gx << 16, (gy - 1) << 16) || !Geometry.isOpen((gx - 1) << 16, gy << 16))
								filledA = false;
							
							if(!Geometry.isOpen(gx << 16, (gy + 1) << 16) || !Geometry.isOpen((gx + 1) << 16, gy << 16))
								filledB = false;
						}
						
						// When both diagonals are flat, one normal at the cell centre (32768 is
						// 0.5 in 16.16) shades two triangles that share edge 3–1. When only flatX
						// holds, the split is along 0–2, with separate normals at 0.25 and 0.75 in
						// y. When only flatY holds, the split is along 3–1. When neither holds,
						// the cell is not filled.
						if(flatX && flatY)
						{
							int[] normal = Geometry.terrainNormalFromCell(gx, gy, 32768, 32768);
							// The light along the terrain normal, up to 1.0 in 16.16, maps to a grey shade
							// from 130 to 250. The same byte is written into R, G and B, with the
							// alpha set to opaque.
							int brightness = 120 * MathUtil.dot(lightDirection, normal) >> 16;
							// Example: a dot product of 32768, which is 0.5, gives 120*32768>>16 =
							// 60, so the grey is 190.
							brightness += 130;
							gr.setColor(brightness | (brightness << 8) | (brightness << 16) | 0xFF000000);
							
							if(filledA)
								Geometry.fillTriangle(gr, cellCorners[0][0], cellCorners[0][1], cellCorners[3][0], cellCorners[3][1], cellCorners[1][0], cellCorners[1][1]);
							
							if(filledB)
								Geometry.fillTriangle(gr, cellCorners[2][0], cellCorners[2][1], cellCorners[3][0], cellCorners[3][1], cellCorners[1][0], cellCorners[1][1]);
						}
						else if(flatX)
						{
							if(filledA)
							{
								int[] normal = Geometry.terrainNormalFromCell(gx, gy, 32768, 16384);
								int brightness = 120 * MathUtil.dot(lightDirection, normal) >> 16;
								brightness += 130;
								gr.setColor(brightness | (brightness << 8) | (brightness << 16) | 0xFF000000);
								Geometry.fillTriangle(gr, cellCorners[0][0], cellCorners[0][1], cellCorners[2][0], cellCorners[2][1], cellCorners[1][0], cellCorners[1][1]);
							}
							
							if(filledB)
							{
								int[] normal = Geometry.terrainNormalFromCell(gx, gy, 32768, 49152);
								int brightness = 120 * MathUtil.dot(lightDirection, normal) >> 16;
								brightness += 130;
								gr.setColor(brightness | (brightness << 8) | (brightness << 16) | 0xFF000000);
								Geometry.fillTriangle(gr, cellCorners[2][0], cellCorners[2][1], cellCorners[3][0], cellCorners[3][1], cellCorners[0][0], cellCorners[0][1]);
							}
						}
						else if(flatY)
						{
							if(filledA)
							{
								int[] normal = Geometry.terrainNormalFromCell(gx, gy, 32768, 16384);
								int brightness = 120 * MathUtil.dot(lightDirection, normal) >> 16;
								brightness += 130;
								gr.setColor(brightness | (brightness << 8) | (brightness << 16) | 0xFF000000);
								Geometry.fillTriangle(gr, cellCorners[0][0], cellCorners[0][1], cellCorners[3][0], cellCorners[3][1], cellCorners[1][0], cellCorners[1][1]);
							}
							
							if(filledB)
							{
								int[] normal = Geometry.terrainNormalFromCell(gx, gy, 32768, 49152);
								int brightness = 120 * MathUtil.dot(lightDirection, normal) >> 16;
								brightness += 130;
								gr.setColor(brightness | (brightness << 8) | (brightness << 16) | 0xFF000000);
								Geometry.fillTriangle(gr, cellCorners[2][0], cellCorners[2][1], cellCorners[3][0], cellCorners[3][1], cellCorners[1][0], cellCorners[1][1]);
							}
						}
					}
				}
				
				// Corners are projected again because the buffers hold only the last cell of the
				// first pass. Each pair of set edge bits draws one line in a single fixed colour:
				// 0x3 for edge 0–1, 0xC for 1–2, 0x30 for 2–3, 0xC0 for 3–0, and then the two
				// diagonals.
				for(int gx = 0; gx < gridWidth; gx++)
				{
					for(int gy = 0; gy < gridHeight; gy++)
					{
						if(!Geometry.isOpen(gx << 16, gy << 16))
							continue;
						
						for(int c = 0; c < 4; c++)
						{
							isoToScreenScaled(Geometry.makeTerrainVertex(gx, gy, c), cellCorners[c]);
							cellCorners[c][0] += mapOriginX;
							cellCorners[c][1] += mapOriginY;
						}
						
						int edgeMask;
						
						// Cells with no edge bits draw no lines.
						if((edgeMask = Geometry.tileMaskAt(gx << 16, gy << 16)) != 0)
						{
							gr.setColor(0xFFAB572D);
							
							if((edgeMask & 0x3) != 0)
							{
								gr.drawLine(cellCorners[0][0], cellCorners[0][1], cellCorners[1][0], cellCorners[1][1]);
							}
							
							if((edgeMask & 0xC) != 0)
							{
								gr.drawLine(cellCorners[1][0], cellCorners[1][1], cellCorners[2][0], cellCorners[2][1]);
							}
							
							if((edgeMask & 0x30) != 0)
							{
								gr.drawLine(cellCorners[2][0], cellCorners[2][1], cellCorners[3][0], cellCorners[3][1]);
							}
							
							if((edgeMask & 0xC0) != 0)
							{
								gr.drawLine(cellCorners[3][0], cellCorners[3][1], cellCorners[0][0], cellCorners[0][1]);
							}
							
							if((edgeMask & 0x300) != 0)
							{
								gr.drawLine(cellCorners[0][0], cellCorners[0][1], cellCorners[2][0], cellCorners[2][1]);
							}
							
							if((edgeMask & 0xC00) != 0)
							{
								gr.drawLine(cellCorners[3][0], cellCorners[3][1], cellCorners[1][0], cellCorners[1][1]);
							}
						}
					}
				}
				
				String courseName = null;
				
				// Worlds 4 and above take one of two names by the parity of the world. Lower
				// worlds format text 156 with the world name and a 1-based level number, so
				// currentLevel 2 shows as "3".
				if(currentWorld >= 4)
				{
					courseName = texts[timedWorldNameIds[currentWorld % 2]];
				}
				else
				{
					courseName = GameEngine.formatArgs(texts[156], new String[] {texts[worldNameIds[currentWorld]], "" + (currentLevel + 1)});
				}
				
				// The track is drawn before the title so the text lies on top. Both are centred at
				// x 88, half of the 176-pixel view width.
				HudPainter.drawTrack(gr, 88, 27, 126);
				
				font.drawString(gr, courseName, 88, 27, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else
		{
			// The clip is widened to 192 so the strip from x 176 to 192 can be filled.
			setClip(gr, 0, 0, 192, 240);
			
			gr.setColor(0x000000);
			gr.fillRect(176, 0, 16, 220);
		}
	}
	
	/**
	 * Draws into the gr passed by the caller, one band of mapData across every column. Example:
	 * bufferRow 12 gives rowStart 1 and rowEnd 28/8 = 3, so rows 1 and 2 are drawn at y 8 and 16.
	 */
	public static void drawTiles(Graphics gr)
	{
		int rowStart = bufferRow / 8;
		// Only the tile rows covered by a 16-pixel band starting at bufferRow are drawn, which
		// is two rows of 8 pixels.
		int rowEnd = (bufferRow + 16) / 8;

		backBuffer.getGraphics();

		for(int col = 0; col < width; col++)
		{
			for(int row = rowStart; row < rowEnd; row++)
			{
				int tileIdx = col + row * width;

				tileSet.drawTile(gr, mapData[tileIdx] & 0xFF, col << 4, row << 3, 0);
			}
		}
	}
	
	/**
	 * Turns a 16.16 world point into screen pixels. Normally x is (wx−wy)·16 and y is (wx+wy)·8 −
	 * wz·16, and then the fraction is dropped, so world (1.0, 0, 0) maps to (16, 8). In mode 3, x
	 * is −wx·32 and y is −wz·32. Values of 2048 world units or more overflow the int when shifted.
	 */
	public static final void isoToScreen(int[] worldCoord, int[] screenCoord)
	{
		if (mode==3) {
			screenCoord[0]= -(((worldCoord[0]) << 4) << 1);
			screenCoord[1]= -(((worldCoord[2]) << 4) << 1);
		} else {
			screenCoord[0]=(((worldCoord[0]-worldCoord[1]) << 4));
			screenCoord[1]=((((worldCoord[0]+worldCoord[1]) << 3)-((worldCoord[2]) << 4)));
		}
		screenCoord[0] = screenCoord[0] >> 16;
		screenCoord[1] = screenCoord[1] >> 16;
	}
	
	/**
	 * Uses the normal projection whatever the mode, then scales by 19660/65536 (about 0.3) in long
	 * arithmetic before it drops the fraction. Example: world (1.0, 0, 0) gives 16<<16, times
	 * 19660 and shifted right 16 gives 314560, and shifted right 16 again gives 4. The y result is
	 * 2.
	 */
	public static final void isoToScreenScaled(int[] worldCoord, int[] screenCoord)
	{
		screenCoord[0]=(((worldCoord[0]-worldCoord[1]) << 4));
		screenCoord[1]=((((worldCoord[0]+worldCoord[1]) << 3)-((worldCoord[2]) << 4)));
		screenCoord[0] = (int) ((19660L * screenCoord[0]) >> 16) >> 16;
		screenCoord[1] = (int) ((19660L * screenCoord[1]) >> 16) >> 16;
	}
	
	/**
	 * Moves the camera according to cameraState. State 1 tracks the player's screen point, 2 the
	 * player's trail point, 3 pans in a straight line to targetX and targetY, 4 a point ahead of
	 * the player's path node, and 5 a weighted mean of points. State 0, or any other value, leaves
	 * the camera unchanged.
	 */
	public static void updateCamera()
	{
		int oldCameraX = cameraX;
		int oldCameraY = cameraY;
		final int[] coords = new int[2];
		
		switch(cameraState)
		{
			case 1:
			{
				// edgeDist is the player's distance to the nearer view edge on each axis. The
				// clamps grow by 2 per call up to 86 and 108, and jump straight to that edge
				// distance, still capped, when it is larger. Example: camClampX 10 with the player
				// 60 pixels from an edge becomes 12 and then 60.
				int distX = Entity.player.screen[0] - cameraX;
				int distY = Entity.player.screen[1] - cameraY;
				int edgeDistX =	(distX<(176-distX)?distX:176-distX);
				int	edgeDistY = (distY<(220-distY)?distY:220-distY);

				if(camClampX < 86)
				{
					camClampX += 2;
					if(edgeDistX > camClampX)
					{
						camClampX = edgeDistX < 86 ? edgeDistX : 86;
					}
				}
				
				if(camClampY < 108)
				{
					camClampY += 2;
					if(edgeDistY > camClampY)
					{
						camClampY = edgeDistY < 108 ? edgeDistY : 108;
					}
				}
				
				GameEngine.moveCamera(Entity.player.screen);
				
				break;
			}
			
			case 2:
			{
				camClampX = 86;
				camClampY = 108;
				
				isoToScreen(Entity.player.getTrailPoint(), coords);
				GameEngine.moveCamera(coords);
				
				// States 2, 4 and 5 hand back to state 1, with speed 1000 and the clamps reset to
				// 0, once the player state is 0 and either the player is in view or camWait has
				// passed 30. camWait returns to 0 whenever the player state is not 0.
				if(Entity.player.state == 0)
				{
					if(GameEngine.isInView(Entity.player.screen) || camWait > 30)
					{
						camClampX = 0;
						camClampY = 0;
						
						cameraSpeed = 1000;
						cameraState = 1;
					}
					
					camWait++;
				}
				else
				{
					camWait = 0;
				}
				
				break;
			}
			
			case 3:
			{
				int distX = targetX - cameraX;
				int distY = targetY - cameraY;
				int absX = distX < 0 ? -distX : distX;
				int absY = distY < 0 ? -distY : distY;

				// When both axes are within 4 pixels, the pan ends exactly on the target and the
				// camera goes idle in state 0.
				if((absX) <= 4 && (absY) <= 4)
				{
					cameraX = targetX;
					cameraY = targetY;
					
					cameraState = 0;
				}
				else
				{
					moveTick++;

					int deltaX = targetX - panStartX;
					int deltaY = targetY - panStartY;

					int distance = MathUtil.sqrt((((deltaX * deltaX) >> 8) << 16) + (((deltaY * deltaY) >> 8) << 16));

					if((distance >> 12) != 0)
					{
						// Each frame the camera advances along the line from start toward the
						// target by moveTick multiplied by a constant pixel step. The pan snaps to
						// the target once both axes are within 4 pixels, and it also snaps when
						// the distance rounds to 0, which keeps it from dividing by zero.
						cameraX = panStartX + ((((moveTick * deltaX) << 2) / (distance >> 12)));
						cameraY = panStartY + ((((moveTick * deltaY) << 2) / (distance >> 12)));
						
						GameEngine.clampCamera();
					}
					else
					{
						cameraX = targetX;
						cameraY = targetY;
						
						cameraState = 0;
					}
				}
				
				break;
			}
			
			case 4:
			{
				if(Entity.player.state == 0)
				{
					if(GameEngine.isInView(Entity.player.screen) || camWait > 30)
					{
						camClampX = 0;
						camClampY = 0;
						
						cameraSpeed = 1000;
						cameraState = 1;
					}
					
					camWait++;
				}
				else
				{
					camWait = 0;
					
					// The target is the midpoint of path entries 0/1 and 6/7 for the player's
					// node, raised by 16384 (0.25 in 16.16) plus half of heights[20]. It is then
					// pushed along the node's heading nibble by 3584·cos/64, which is 3.5 world
					// units since cos is scaled by 4096. cos(90−a) supplies the sine for y.
					int nodeIdx = Entity.player.index;
					
					targetPos[0] = (Entity.paths[nodeIdx][0] + Entity.paths[nodeIdx][6]) / 2;
					targetPos[1] = (Entity.paths[nodeIdx][1] + Entity.paths[nodeIdx][7]) / 2;
					targetPos[2] = Geometry.heightAt(targetPos[0], targetPos[1]);
					targetPos[2] += 16384 + Entity.heights[20] / 2;
					
					int heading = Entity.flags[nodeIdx] & 0xF;
					
					targetPos[0] += (3584 * MathUtil.cos(45 * (heading + 6))) >> 6;
					targetPos[1] += (3584 * MathUtil.cos(90 - (45 * (heading + 6)))) >> 6;

					isoToScreen(targetPos, coords);
					GameEngine.moveCamera(coords);
				}
				
				break;
			}
			
			case 5:
			{
				coords[0] = 0;
				coords[1] = 0;
				
				// The weights must not sum to zero, or the integer division throws. Example:
				// points 0 and 100 with weights 1 and 3 give (0+300)/4 = 75.
				int totalWeight = 0;
				
				for(int i = 0; i < ptsX.length; i++)
				{
					coords[0] += ptsX[i] * weights[i];
					coords[1] += ptsY[i] * weights[i];
					
					totalWeight += weights[i];
				}
				
				coords[0] /= totalWeight;
				coords[1] /= totalWeight;
				
				GameEngine.moveCamera(coords);
				
				if(Entity.player.state == 0)
				{
					if(GameEngine.isInView(Entity.player.screen) || camWait > 30)
					{
						camClampX = 0;
						camClampY = 0;
						
						cameraSpeed = 1000;
						cameraState = 1;
					}
					
					camWait++;
				}
				else
				{
					camWait = 0;
				}
				
				break;
			}
		}
		
		// This is true only when this call changed either camera coordinate.
		cameraMoved = oldCameraX != cameraX || oldCameraY != cameraY;
	}
	
	/**
	 * menuItems holds text ids here. Only the first matching entry among the first itemCount is
	 * swapped, and nothing changes when none matches. on=true turns 24 into 23, and false turns 23
	 * into 24.
	 */
	public static void setSoundLabel(boolean on)
	{
		int oldVal = !on ? 23 : 24;
		int newVal = on ? 23 : 24;
		
		for(int i = 0; i < itemCount; i++)
		{
			if(menuItems[i] == oldVal)
			{
				menuItems[i] = newVal;
				
				break;
			}
		}
	}
	
	/**
	 * Works like setSoundLabel with the ids 25 and 26.
	 */
	public static void setVibrationLabel(boolean on)
	{
		int oldVal = !on ? 25 : 26;
		int newVal = on ? 25 : 26;
		
		for(int i = 0; i < itemCount; i++)
		{
			if(menuItems[i] == oldVal)
			{
				menuItems[i] = newVal;
				
				break;
			}
		}
	}
	
	/**
	 * type is the label id that was chosen. 23 turns sound off and 24 turns it on, playing sound 0
	 * at once when the state is 21. The vibration setting is stored in save byte 56 (1 on, 0 off)
	 * and saved straight away, and switching it on vibrates for 200 ms. Any other type does
	 * nothing.
	 */
	public static void onMenuOption(int type)
	{
		if(type == 23)
		{
			setSoundLabel(false);
			onPause();
			
			soundEnabled = false;
		}
		else if(type == 24)
		{
			setSoundLabel(true);
			
			soundEnabled = true;
			
			if(currentState == 21)
			{
				playSound(0, true);
			}
		}
		
		if(type == 25)
		{
			setVibrationLabel(false);
			saveData[56] = 0;
			saveProfile(true);
		}
		else if(type == 26)
		{
			setVibrationLabel(true);
			saveData[56] = 1;
			saveProfile(true);
			GameEngine.vibrate(200);
		}
	}
	
	/**
	 * menuDefs is walked twice. The first pass counts entries whose owned bit (bit menuDefs[i][4]
	 * of the save byte at offset menuDefs[i][3]) is clear and that are not hidden. The second pass
	 * stores the menuDefs indices of those entries. When none are left, menuItems is not rebuilt,
	 * allDone records whether every entry is owned, and only the soft keys change.
	 */
	public static void buildMenuItems()
	{
		itemCount = 0;
		
		int ownedCount = 0;

		for(int i = 0; i < menuDefs.length; i++)
		{
			int saveOffset = menuDefs[i][3];
			
			byte ownedBits = saveData[saveOffset];

			// Because << binds tighter than &, this tests a single bit. The signed byte still
			// shows bit 7 correctly, since sign extension keeps it set.
			if((ownedBits & 1 << menuDefs[i][4]) == 0)
			{
				// Entries in save byte 44 with a bit index of 4 or more only show when isFull() is
				// true. Both passes must use the same test, or the counting pass and the filling
				// pass will disagree on itemCount.
				if(!isItemHidden(menuDefs[i][2]) && (menuDefs[i][3] != 44 || menuDefs[i][4] < 4 || isFull()))
				{
					itemCount++;
				}
			}
			else
			{
				ownedCount++;
			}
		}

		if(itemCount == 0)
		{
			if(ownedCount == menuDefs.length)
			{
				allDone = true;
			}
			else
			{
				allDone = false;
			}

			setSoftKeys(1, 0, false);
			
			return;
		}

		// itemCount is reset so the fill pass can use it as the write position.
		menuItems = new int[itemCount];
		itemCount = 0;

		for(int i = 0; i < menuDefs.length; i++)
		{
			int saveOffset = menuDefs[i][3];
			
			byte ownedBits = saveData[saveOffset];

			if((ownedBits & 1 << menuDefs[i][4]) == 0)
			{
				if(!isItemHidden(menuDefs[i][2]))
				{
					if(menuDefs[i][3] == 44 && menuDefs[i][4] >= 4 && !isFull())
					{
						continue;
					}
					
					menuItems[itemCount] = i;
					
					itemCount++;
				}
			}
		}

		visibleCount = 4;
		scrollTarget = 21;
		scrollAnim = 21;

		// After the list shrinks, the cursor and the top row are pulled back inside the new range.
		// Example: with 3 items, scrollTop becomes 0.
		if(selectedIndex == itemCount)
		{
			selectedIndex = itemCount - 1;
		}

		// Example: with 10 items and scrollTop 8, 8+4 exceeds 10, so scrollTop becomes 6.
		if(scrollTop + visibleCount > itemCount)
		{
			scrollTop = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
		}

		if(selectedIndex < scrollTop)
		{
			scrollTop = selectedIndex;
		}
		
		setSoftKeys(1, 2, false);
	}
	
	/**
	 * menuItems[0] is the slot number from save byte 26. Each slot owns two bytes at 38+2·slot:
	 * the first chooses plan 0 or another plan, and the second packs two 4-bit values, the low one
	 * for plan 0 and the high one otherwise. Each availableOptions row lists the option values
	 * whose bit is set in that row's owned byte. The last loop turns each chosen value into its
	 * position in that list, and leaves it as it is when the value is absent.
	 */
	public static void initEquipmentOptions()
	{
		menuItems = new int[optionLabels.length];
		menuItems[0] = saveData[26] & 0xff;
		
		int slotBase = 38 + 2 * menuItems[0];

		int plan = saveData[slotBase] & 0xff;
		
		int schemeIdx = slotBase + 1;

		int scheme = saveData[schemeIdx] & 0xff;
		
		menuItems[1] = plan == 0 ? 0 : 1;
		
		menuItems[2] = plan == 0 ? scheme & 0x0F : scheme >> 4;
		
		// Row 0 reads save byte 32 and row 2 reads save byte 44. Row 1 never reads its byte, since
		// it is built separately below.
		int[] raw = new int[3];

		raw[0] = saveData[32] & 0xff;
		raw[1] = saveData[4] & 0xff;
		raw[2] = saveData[44] & 0xff;
		
		for(int i = 0; i < optionLabels.length; i++)
		{
			if(i == 1)
			{
				int count = isFull() ? 2 : 1;

				// The new array starts zeroed, so row 1 always offers value 0 and offers 1 as well
				// only when isFull().
				availableOptions[i] = new int[count];
				
				if(count == 2)
				{
					availableOptions[i][1] = 1;
				}
			}
			else
			{
				if(i == 2 && menuItems[1] == 1)
				{
					// For the second plan, the owned bits of row 2 sit in the high nibble of byte
					// 44.
					raw[i] >>= 4;
				}
				
				int count = 0;

				for(int j = 0; j < optionLabels[i].length; j++)
				{
					if((raw[i] & 1 << j) != 0)
					{
						count++;
					}
				}

				availableOptions[i] = new int[count];
				
				count = 0;

				// Example: a raw byte of 0b1010 gives the options [1, 3], so a chosen value of 3
				// becomes position 1.
				for(int j = 0; j < optionLabels[i].length; j++)
				{
					if((raw[i] & 1 << j) != 0)
					{
						availableOptions[i][count] = j;
						
						count++;
					}
				}
			}
		}
		
		for(int i = 0; i < optionLabels.length; i++)
		{
			for(int j = 0; j < availableOptions[i].length; j++)
			{
				if(menuItems[i] == availableOptions[i][j])
				{
					menuItems[i] = j;
					
					break;
				}
			}
		}
	}
	
	/**
	 * Close errors are ignored. streamPos goes back to 0, so the next readResource opens the pack
	 * again from the start. openPack is left unchanged.
	 */
	public static void closeResourceStream()
	{
		try
		{
			if(resourceStream != null)
			{
				resourceStream.close();
			}
		}
		catch(Exception e)
		{
		}
		
		resourceStream = null;
		
		try
		{
			System.gc();
			Thread.sleep(100);
		}
		catch(Exception e)
		{
		}
		
		streamPos = 0;
	}
	
	/**
	 * Byte 0 gives the field width w. The next w bytes hold the entry count in big-endian order,
	 * and the offset table starts at byte 3 with w bytes per entry. String data begins after the
	 * table, at count·w+3, plus the entry's offset. Example: w 2 and count 5 put entry 1's offset
	 * in bytes 5–6 and the data base at 13. A string with no zero byte before the buffer ends
	 * throws.
	 */
	public static String readStringEntry(byte[] buffer, int index)
	{
		int fieldSize = buffer[0];
		int count = 0;

		for(int i = 0; i < fieldSize; i++)
		{
			count = (count << 8) + (buffer[i + 1] & 0xff);
		}

		int offset = 0;

		for(int i = 0; i < fieldSize; i++)
		{
			offset = (offset << 8) + (buffer[i + 3 + index * fieldSize] & 0xff);
		}

		int pos = offset + (count * fieldSize + 3);

		int end;

		// entries are zero-terminated
		for(end = pos; buffer[end] != 0; end++)
		{
		}

		try
		{
			return new String(buffer, pos, end - pos, "ISO8859_1");
		}
		catch(UnsupportedEncodingException e)
		{
			return new String(buffer, pos, end - pos);
		}
	}
	
	/**
	 * resourceIndex holds 11 bytes per id: byte 0 is the pack, bytes 2–5 are the size and bytes
	 * 6–9 the offset, both big-endian. A null return means the stream could not be opened or read.
	 */
	public static byte[] readResource(int id, boolean closeAfter)
	{
		int pack = resourceIndex[id * 11];
		int offset = ((resourceIndex[id * 11 + 1 + 1 + 4] & 0xff) << 24) | ((resourceIndex[id * 11 + 1 + 1 + 4 + 1] & 0xff) << 16) | ((resourceIndex[id * 11 + 1 + 1 + 4 + 2] & 0xff) << 8) | (resourceIndex[id * 11 + 1 + 1 + 4 + 3] & 0xff);
		int size = ((resourceIndex[id * 11 + 1 + 1] & 0xff) << 24) | ((resourceIndex[id * 11 + 1 + 1 + 1] & 0xff) << 16) | ((resourceIndex[id * 11 + 1 + 1 + 2] & 0xff) << 8) | (resourceIndex[id * 11 + 1 + 1 + 3] & 0xff);

		// Changing packs closes the old stream. openPack is updated even when no stream was open.
		if(openPack != pack)
		{
			if(resourceStream != null)
			{
				closeResourceStream();
			}
			
			openPack = pack;
		}

		// skip is how far the wanted bytes lie ahead of what has already been read.
		int skip = offset - streamPos;

		// reopen the pack when it is not open or the data lies behind the current position
		if(resourceStream == null || skip < 0)
		{
			try
			{
				String name;
				
				// Each pack number maps to a resource name at the root of the jar, and unknown
				// numbers map to an empty name. Open failures are swallowed. A null stream then
				// throws on the first read below, and that throw ends in the null return.
				switch(pack)
				{
					case 0:
						name = "SPRITES_GAMELOFT";
						break;
					case 1:
						name = "SPRITES_MENU";
						break;
					case 2:
						name = "WORLD_MAP";
						break;
					case 3:
						name = "SPRITES_GAMEPLAY_GENERAL";
						break;
					case 4:
						name = "SPRITES_GAMEPLAY_PAUSE";
						break;
					case 5:
						name = "SPRITES_CHARACTERS";
						break;
					case 6:
						name = "SPRITES_OBJECTS";
						break;
					case 7:
						name = "SPRITES_OBJECTS_BOSS";
						break;
					case 8:
						name = "SPRITES_AMBIENCE";
						break;
					case 9:
						name = "MINIGAMES";
						break;
					case 10:
						name = "TILESETS_SHIP";
						break;
					case 11:
						name = "TILESETS_BEACH";
						break;
					case 12:
						name = "COURSE_DATA";
						break;
					case 13:
						name = "TILEMAP_SHIP";
						break;
					case 14:
						name = "TILEMAP_JUNGLE";
						break;
					case 15:
						name = "TILEMAP_BOSS";
						break;
					case 16:
						name = "SOUNDS";
						break;
					default:
						name = "";
						break;
				}
				
				resourceStream = GameMidlet.instance.getClass().getResourceAsStream("/" + name);
			}
			catch(Exception e)
			{
			}
			
			streamPos = 0;
			
			// After a reopen the stream is at byte 0, so the whole offset must be skipped. When
			// the stream was simply null, closeResourceStream has already set streamPos to 0, so
			// skip already equals offset.
			if(skip < 0)
			{
				skip = offset;
			}
		}

		if(skip >= 0)
		{
			try
			{
				// This skips one byte at a time with read(). Past the end, read() returns −1
				// without throwing, so a stream that is too short only fails in readFully.
				for(int i = 0; i < skip; i++)
				{
					resourceStream.read();
				}

				byte[] buffer = new byte[size];

				// The read goes on until the buffer is full. Any exception here leads to a null
				// return.
				new DataInputStream(resourceStream).readFully(buffer, 0, size);
				
				// Example: with the stream at 0, offset 100 and size 50 leave streamPos at 150, so
				// the next id at offset 200 skips only 50 bytes.
				if(closeAfter)
				{
					closeResourceStream();
				}
				else
				{
					streamPos += skip + size;
				}
				
				return buffer;
			}
			catch(Exception e)
			{
			}
		}

		return null;
	}
	
	/**
	 * right and left are text ids: a positive id draws text, a negative one an icon, and 0 draws
	 * nothing. drawIcons tests only the sign.
	 */
	public static void setSoftKeys(int right, int left, boolean clearBar)
	{
		if(currentState != 4)
		{
			// Outside screen state 4, both labels are made negative so they draw as icons rather
			// than text, and the bar behind them is not cleared.
			right = -(right < 0 ? -right : right);
			left = -(left < 0 ? -left : left);
			clearBar = false;
		}

		msgLeft = left;
		msgRight = right;
		softKeyBar = clearBar;
	}
	
	/**
	 * The bar covers the bottom 15 pixels of the 220-pixel screen. Text id 6 blinks: it shows only
	 * while bit 512 of the millisecond clock is clear, so it switches about every half second.
	 */
	public static void drawIcons(Graphics gr)
	{
		if(softKeyBar)
		{
			gr.setColor(0x000000);
			gr.fillRect(0, 205, 176, 15);
		}

		if(msgLeft != 0)
		{
			if(msgLeft > 0)
			{
				if(msgLeft != 6 || (System.currentTimeMillis() & 512L) == 0L)
				{
					font.drawString(gr, texts[msgLeft], 2, 218, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			else
			{
				drawIcon(gr, msgLeft < 0 ? -msgLeft : msgLeft, true);
			}
		}

		if(msgRight != 0)
		{
			if(msgRight > 0)
			{
				if(msgRight != 6 || (System.currentTimeMillis() & 512L) == 0L)
				{
					font.drawString(gr, texts[msgRight], 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
			else
			{
				drawIcon(gr, msgRight < 0 ? -msgRight : msgRight, false);
			}
		}
	}
	
	/**
	 * Ids with no frame draw nothing. The left key draws its frame at x 0 and the right key draws
	 * frame+1 at x 176, both at y 220, so each id uses a left/right pair of frames.
	 */
	private static void drawIcon(Graphics gr, int type, boolean left)
	{
		int frame = -1;

		if(type == 8)
		{
			frame = 4;
		}
		else if(type == 5)
		{
			frame = 2;
		}
		else if(type == 1)
		{
			frame = 20;
		}
		else if(type == 2)
		{
			frame = 22;
		}
		else if(type == 3)
		{
			frame = 18;
		}
		else if(type == 6)
		{
			frame = (System.currentTimeMillis() & 512L) != 0L ? 16 : 24;
		}
		else if(type == 9)
		{
			frame = 14;
		}
		else if(type == 10)
		{
			frame = 0;
		}

		if(frame != -1)
		{
			if(left)
			{
				bgSprite.drawFrame(gr, frame, 0, 220, 0, 0, 0);
			}
			else
			{
				bgSprite.drawFrame(gr, frame + 1, 176, 220, 0, 0, 0);
			}
		}
	}
	
	public static void updateTimers()
	{
		for(int t = 0; t < 6; t++)
		{
			// The HUD panels slide 2 pixels per update: in while shown, out toward hudOffsetMax while
			// hidden, always staying within 0 to hudOffsetMax.
			if(hudVisible[t] && hudOffsets[t] > 0)
			{
				hudOffsets[t] -= 2;
				
				if(hudOffsets[t] < 0)
				{
					hudOffsets[t] = 0;
				}
			}
			else if(!hudVisible[t] && hudOffsets[t] < hudOffsetMax[t])
			{
				hudOffsets[t] += 2;
				
				if(hudOffsets[t] > hudOffsetMax[t])
				{
					hudOffsets[t] = hudOffsetMax[t];
				}
			}
		}

		// Any key shows panel 0, hides panel 1 and restarts the one-second idle timer.
		if((keysPressed | keysHeld) != 0)
		{
			hudVisible[0] = true;
			hudVisible[1] = false;
			
			lastInputTime = System.currentTimeMillis();
		}

		// After a second with no keys, panels 0 and 1 both show when the player state is 1 in
		// gameMode 0. In any other player state, only panel 0 shows. The timer restarts in every
		// case.
		if(System.currentTimeMillis() - lastInputTime > 1000L)
		{
			lastInputTime = System.currentTimeMillis();
			
			if(Entity.player.state == 1)
			{
				if(gameMode == 0)
				{
					hudVisible[0] = true;
					hudVisible[1] = true;
				}
			}
			else
			{
				hudVisible[0] = true;
				hudVisible[1] = false;
				
				lastInputTime = System.currentTimeMillis();
			}
		}

		if(levelEnded && !inputLocked)
		{
			hudVisible[2] = false;
			hudVisible[1] = false;
			hudVisible[0] = true;
		}

		// When pauseTimer reaches 0, panel 2 is hidden.
		if(pauseTimer > 0)
		{
			pauseTimer--;

			if(pauseTimer == 0)
			{
				hudVisible[2] = false;
			}
		}
	}
	
	/**
	 * textLen is the number of page separators, which is the index of the last page. Example:
	 * "A|B|C" gives textLen 2. Panel 3 is set to offset 0, so it appears at once with no slide-in.
	 */
	public static void startText(String text, int speed)
	{
		textActive = true;
		textKind = speed;
		
		textValue = text;
		textPos = 0;

		int pipeCount = 0;

		// '|' separates the text pages
		for(int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			
			if(ch == '|')
			{
				pipeCount++;
			}
		}

		textLen = pipeCount;
		
		if(!soundInited && !levelEnded)
		{
			random.nextInt();
			
			playSound(-1, true);
			
			soundInited = true;
		}
		
		hudVisible[3] = true;
		hudOffsets[3] = 0;
	}
	
	/**
	 * A key in mask 0x42020 moves textPos on by textDelays[textKind]. Going past textLen undoes
	 * the step and hides panel 3, so the last page stays current while the panel slides out.
	 * Returns false once the panel is hidden. At level end, a one-time step (textDone) plays sound
	 * −1, except for a win with moveCount other than 1.
	 */
	public static boolean updateText()
	{
		if((keysPressed & 0x42020) != 0)
		{
			playSound(-1, true);
			
			textPos += textDelays[textKind];
			
			if(textPos > textLen)
			{
				textPos -= textDelays[textKind];
				
				hudVisible[3] = false;
			}
		}

		if(!hudVisible[3])
		{
			return false;
		}

		if(levelEnded && hudOffsets[3] == 0 && !textDone)
		{
			textDone = true;

			if(levelWon)
			{
				if(moveCount != 1)
				{
					return true;
				}
			}
			else
			{
				random.nextInt();
			}
			
			playSound(-1, true);
		}

		return true;
	}
	
	/**
	 * dir is the quadrant ((angle−45+360)%360)/90, which lies in 0 to 3 for angles of −315 or
	 * more. Example: 0° gives 3, 90° gives 0 and 180° gives 1. A rolling player takes animations
	 * 12–15 by dir. Otherwise hero states 8 and 2 choose between 2 and 8, and all other states
	 * choose between 1 and 7.
	 */
	public static void setDirection(int angle)
	{
		int current = Entity.hero.sub;
		
		int dir = (((angle - 45 + 360) % 360) / 90);
		int anim = 0;

		if(Entity.player.phase != -1 && Entity.player.state != 0)
		{
			anim = 15;
			
			if(dir == 3)
			{
				anim = 12;
			}
			
			if(dir == 0)
			{
				anim = 13;
			}
			
			if(dir == 1)
			{
				anim = 14;
			}
		}
		else if(current == 8 || current == 2)
		{
			anim = 8;
			
			if(dir == 3)
			{
				anim = 2;
			}
			
			if(dir == 1)
			{
				anim = 2;
			}
		}
		else
		{
			anim = 7;
			
			if(dir == 3)
			{
				anim = 1;
			}
			
			if(dir == 1)
			{
				anim = 1;
			}
		}

		Entity.player.rolling = Entity.player.phase != -1;
		
		Entity.hero.dirty = true;
		// 52428 is 0.8 in 16.16, and the offset is then shifted by 12, because MathUtil.cos
		// is scaled by 4096. Directions that differ by 2 give the same offset.
		Entity.hero.world[0] = (Entity.player.launchPoint[0] + ((((52428 * MathUtil.cos(90 * (2 + dir % 2)))) >> 12)));
		Entity.hero.world[1] = (Entity.player.launchPoint[1] + ((((52428 * MathUtil.cos(90 - 90 * (2 + dir % 2)))) >> 12)));
		// Even dirs use cos(180) = −4096 on x, which puts the hero 0.8 units (52428) behind the
		// launch point in x. Odd dirs put it 0.8 behind in y.
		Entity.hero.world[2] = Entity.player.launchPoint[2];
		
		// The partner copies the hero's position and takes state 28 for dirs 0 and 2, or 27 for 1
		// and 3.
		if(Entity.hero.partner != null)
		{
			Entity.hero.partner.dirty = true;
			
			MathUtil.copy(Entity.hero.partner.world, Entity.hero.world);
			
			if(dir != 1 && dir != 3)
			{
				Entity.hero.partner.setState(28, false);
			}
			else
			{
				Entity.hero.partner.setState(27, false);
			}
		}
		
		// setState is called only when the chosen animation differs from the hero's current sub.
		if(anim != current)
		{
			Entity.hero.setState(anim, false);
		}
	}
	
	/**
	 * Sets the hero's end animation on every call. Hero subs 13 and 15 clear flag, which chooses
	 * animation 10 or 6 in place of 4 or 0. Scoring and saving run only on the first call for a
	 * level, guarded by levelEnded.
	 */
	public static void endLevel(boolean won)
	{
		boolean flag = true;

		if(Entity.hero.sub == 15 || Entity.hero.sub == 13)
		{
			flag = false;
		}

		int anim = 0;

		if(won)
		{
			if(Entity.anchor != null)
			{
				int margin = 26;
				int onScreenX = 0;

				// The hero counts as visible up to 26 pixels beyond the 176×220 view. If it is out
				// of view on either axis, it is moved to the anchor's position less 2.0 units in
				// x, since (2·64)<<10 is 131072 in 16.16.
				if((Entity.hero.screen[0] - cameraX) >= -margin && (Entity.hero.screen[0] - cameraX) <= 176 + margin)
				{
					onScreenX = 1;
				}
				
				int onScreenY = 0;

				if((Entity.hero.screen[1] - cameraY) >= -margin && (Entity.hero.screen[1] - cameraY) <= 220 + margin)
				{
					onScreenY = 1;
				}

				// hero is off screen: place it next to the target
				if(onScreenX == 0 || onScreenY == 0)
				{
					Entity.hero.dirty = true;
					
					MathUtil.copy(Entity.hero.world, Entity.anchor.world);
					
					GameState.random.nextInt();
					
					flag = false;

					Entity.hero.world[0] -= (2 * 64) << 10;
					
					if(Entity.hero.partner != null)
					{
						Entity.hero.partner.dirty = true;
						
						MathUtil.copy(Entity.hero.partner.world, Entity.hero.world);
						
						Entity.hero.partner.setState(28, false);
					}
				}
			}

			anim = flag ? 4 : 10;
			
			Entity.hero.setState(anim, false);
			
			raceStarted = true;
		}
		else
		{
			anim = flag ? 0 : 6;
			
			Entity.hero.setState(anim, true);
		}

		Entity.hero.animDone = true;

		if(won && (currentWorld == 0 && currentLevel == 8))
		{
			lockedFlag = true;
		}

		if(!levelEnded)
		{
			levelEnded = true;
			levelWon = won;
			wasPaused = false;
			
			// pauseStart is replaced by the milliseconds since its stored value.
			pauseStart = System.currentTimeMillis() - pauseStart;
	
			// This branch indexes courseTimes and unlock ids by currentWorld−4, so it expects
			// currentWorld to be 4 or more. It scores only when campaignComplete is set.
			if(gameMode != 0)
			{
				if(campaignComplete)
				{
					// Example: courseTimes 40 with timeLeft 30000 of timeMax 60000 gives 20+25 =
					// 45 points. Coins and stars each count set mask bits plus a separate count,
					// and stars are worth 3 each.
					Entity.spentPoints = (courseTimes[currentWorld - 4] * Entity.timeLeft) / Entity.timeMax + 25;
					
					score = 0;

					int bonus = 0;

					bonus += 1 * (countBits(coinMasks[levelBase + levelOffset]) + coinCounts[levelBase + levelOffset]);
					bonus += 3 * (countBits(starMasks[levelBase + levelOffset]) + starCounts[levelBase + levelOffset]);
					score += bonus + Entity.spentPoints;
					
					int coinsTaken = countBits(coinMasks[levelBase + levelOffset]) + coinCounts[levelBase + levelOffset];
					int starsTaken = countBits(starMasks[levelBase + levelOffset]) + starCounts[levelBase + levelOffset];

					newAchievements = 0L;
					
					unlockItem(currentWorld - 4 + 1);
					clearFlag(currentWorld - 4 + 1);

					// The save short at 45+2·slot holds one bit for each world completed in that
					// slot.
					writeShort(45 + ((saveData[26] & 0xff) << 1), readShort(45 + ((saveData[26] & 0xff) << 1)) | 1 << currentWorld);
					
					newAchievements |= 1 << (worldBit + currentWorld % 4);
					
					int lifetimeMoves = readShort(6) + moveCount;
					
					writeShort(6, lifetimeMoves);
					
					for(int i = 0; i < moveMarks.length; i++)
					{
						if(lifetimeMoves >= moveMarks[i])
						{
							newAchievements |= 1 << (moveBit + i);
						}
					}

					// Each world has a four-byte record at 57+4·world: a rank byte, a second byte
					// and a best-score short. In this branch the second byte keeps the most
					// seconds left, with 0 meaning no record. Values above 255 wrap when cast to
					// byte.
					int recordOffset = 57 + 4 * currentWorld;

					byte bestRank = saveData[recordOffset];
					
					int rank = rankIndex(currentWorld, score);

					if(rank > bestRank)
					{
						saveData[recordOffset] = (byte) rank;
					}

					int secondsLeft = Entity.timeLeft / 1000;
					
					int best = saveData[recordOffset + 1] & 0xff;

					if(best == 0 || secondsLeft > best)
					{
						saveData[recordOffset + 1] = (byte) secondsLeft;
					}

					int bestScore = readShort(recordOffset + 2);

					if(score > bestScore)
					{
						writeShort(recordOffset + 2, score);
					}
					
					int totalScore = getStat(12) + score;
					
					setStat(12, totalScore);
					
					for(int i = 0; i < scoreMarks.length; i++)
					{
						if(totalScore >= scoreMarks[i])
						{
							newAchievements |= 1 << (0 + i);
						}
					}

					setStat(8, getStat(8) + score);
					
					writeShort(16, readShort(16) + coinsTaken);
					writeShort(18, readShort(18) + starsTaken);

					int oldAchievements = getStat(22);
					
					// Only achievement bits that were not already in save int 22 are kept in
					// newAchievements, so callers can see which bits are new.
					newAchievements &= ~oldAchievements;
					setStat(22, (int) (oldAchievements | newAchievements));
					
					saveProfile(true);
				}
			}
			else
			{
				// In gameMode 0 each hole adds coins, 3 per star and 5 for a single-move hole. The
				// sum is scaled by scoreMultiplier of the moves over par and rounded up to a whole
				// point.
				previousScore = score;

				int bonus = 0;
				
				bonus += 1 * (countBits(coinMasks[levelBase + levelOffset]) + coinCounts[levelBase + levelOffset]);
				bonus += 3 * (countBits(starMasks[levelBase + levelOffset]) + starCounts[levelBase + levelOffset]);
				
				if(moveCount == 1)
				{
					bonus += 5;
				}
				
				scoreFactor = scoreMultiplier(moveCount - parMoves);
				
				// bonus is shifted to 16.16 and multiplied by scoreFactor, which is itself 16.16, so
				// the product is shifted back down by 16. Example: bonus 4 at a rate of 1.5 gives
				// 4<<16 times 98304, shifted right 16, which is 6<<16.
				int amount = (int) ((long) (bonus << 16) * scoreFactor >> 16);
				
				// round the 16.16 value up to the next whole point
				if(amount % 65536 != 0)
				{
					// (~65536)+1 is −65536, a mask that clears the low 16 bits. Example: 6.5,
					// which is 425984, becomes 393216 plus 65536, which is 458752 or 7.0.
					amount = (amount & ~65536 + 1) + 65536;
				}
				
				score += amount >> 16;
				
				// When levelBase is 0 and every level of the world has been played, the world
				// totals below are computed and saved.
				levelMoves[levelBase + levelOffset] = moveCount;
				
				levelOffset++;
				
				if(levelBase == 0 && (levelBase + levelOffset) == levelData[currentWorld].length)
				{
					int totalPar = 0;
					int totalMoves = 0;
					int totalCoins = 0;
					int totalStars = 0;
					int longestStreak = 0;
					int streak = 0;
					int holesInOne = 0;
					
					// Example: hole moves 1, 1, 3, 1 give 3 single-move holes and a longest streak
					// of 2.
					for(int i = levelBase; i < levelBase + levelOffset; i++)
					{
						totalPar += levelData[currentWorld][i][11];
						
						totalMoves += levelMoves[i];
						totalCoins += countBits(coinMasks[i]) + coinCounts[i];
						totalStars += countBits(starMasks[i]) + starCounts[i];
	
						if(levelMoves[i] == 1)
						{
							holesInOne++;
							streak++;
							
							if(streak > longestStreak)
							{
								longestStreak = streak;
							}
						}
						else
						{
							streak = 0;
						}
					}
					
					// campaignComplete is set only when the world's total moves are at most the
					// sum of par values from levelData entry 11.
					if(totalMoves > totalPar)
					{
						campaignComplete = false;
					}
					else
					{
						campaignComplete = true;
					}
					
					newAchievements = 0L;
					
					int lifetimeMoves = readShort(6) + totalMoves;
					
					writeShort(6, lifetimeMoves);
					
					for(int i = 0; i < moveMarks.length; i++)
					{
						if(lifetimeMoves >= moveMarks[i])
						{
							newAchievements |= 1 << (moveBit + i);
						}
					}
					
					int totalScore = getStat(12) + score;
					
					setStat(12, totalScore);
					
					for(int i = 0; i < scoreMarks.length; i++)
					{
						if(totalScore >= scoreMarks[i])
						{
							newAchievements |= 1 << (0 + i);
						}
					}
					
					setStat(8, getStat(8) + score);
					
					writeShort(16, readShort(16) + totalCoins);
					writeShort(18, readShort(18) + totalStars);
					
					int savedHolesInOne = readShort(20);
					
					writeShort(20, savedHolesInOne + holesInOne);
					
					for(int i = 0; i < holeInOneMarks.length; i++)
					{
						if(savedHolesInOne + holesInOne >= holeInOneMarks[i])
						{
							newAchievements |= 1 << (holeInOneBit + i);
						}
					}
					
					for(int i = 0; i < streakMarks.length; i++)
					{
						if(longestStreak >= streakMarks[i])
						{
							newAchievements |= 1 << (streakBit + i);
						}
					}
					
					int oldAchievements = getStat(22);
					
					newAchievements &= ~oldAchievements;
					setStat(22, (int) (oldAchievements | newAchievements));

					int recordOffset = 57 + 4 * currentWorld;

					byte bestRank = saveData[recordOffset];
					
					int rank = rankIndex(currentWorld, score);

					if(rank > bestRank)
					{
						saveData[recordOffset] = (byte) rank;
					}
					
					// In this branch the second record byte keeps the fewest total moves, with 0
					// meaning no record. Totals above 255 wrap when cast.
					int bestMoves = saveData[recordOffset + 1] & 0xFF;
					
					// A bestRank time of 0 means no record exists. Otherwise the lower time wins.
					if(bestMoves == 0 || totalMoves < bestMoves)
					{
						saveData[recordOffset + 1] = (byte) totalMoves;
					}

					int bestScore = readShort(recordOffset + 2);

					if(score > bestScore)
					{
						writeShort(recordOffset + 2, score);
					}

					// This is the slot number from save byte 26, the same slot whose completion
					// bits the timed branch updates.
					int slotBase = saveData[26] & 0xff;
					
					writeShort(45 + (slotBase << 1), readShort(45 + (slotBase << 1)) | 1 << currentWorld);

					// Worlds 0 to 3 with a rank above 0 unlock item 4+world. World 2 also sets the
					// medal achievement bit, sets save byte 32 to 7, which owns options 0–2 of the
					// first row in initEquipmentOptions, and sets byte 42 to 1.
					if(currentWorld < 4 && rank > 0)
					{
						unlockItem(4 + currentWorld);
						clearFlag(4 + currentWorld);

						if(currentWorld == 2)
						{
							setStat(22, getStat(22) | 1 << medalBit);
							saveData[32] = 7;
							saveData[42] = 1;
						}
					}

					saveData[4] = (byte) (saveData[4] | unlockMask);
					
					saveProfile(true);
				}
			}
		}
		
		// This is cleared on every call, including repeat calls after the level has ended.
		inputLocked = false;
	}
	
	/**
	 * The page comes from pageOf, and flag bits 20–21 pick a sub-slot from 0 to 3.
	 */
	public static void enterWarp(int slot)
	{
		setPage(Entity.pageOf[slot], (Entity.flags[slot] & 0x300000) >> 20);
	}
	
	/**
	 * Loads chunk resource 69 when LevelRenderer has none. When mapData is missing, it loads map
	 * 70 or 71 for tileSet ids 72 and 73. An index of 32 or more means pageMode 3 with 32
	 * subtracted. While input is locked, the page is applied at once with pageMode −1; otherwise a
	 * wave starts.
	 */
	public static void setPage(int index, int slot)
	{
		if(!LevelRenderer.isLoaded())
		{
			pendingData = readResource(69, true);
			LevelRenderer.loadChunks(pendingData);
			pendingData = null;
		}

		if(mapData == null)
		{
			if(tileSetId == 72)
			{
				pendingData = readResource(70, true);
			}
			else if(tileSetId == 73)
			{
				pendingData = readResource(71, true);
			}
			
			if(pendingData != null)
			{
				GameEngine.loadMapData(pendingData);
			}
		}

		if(index >= 32)
		{
			index -= 32;
			
			pageMode = 3;
		}
		else
		{
			pageMode = 0;
		}

		pageIndex = index;
		pageSub = slot;

		if(inputLocked)
		{
			pageMode = -1;
			setPageData();
		}
		else
		{
			GameEngine.initWave(true);
		}
	}
	
	/**
	 * Scans the 64 entity slots for the first gate of kind 11, 16, 17 or 18 that has flag bit 19
	 * set and a page (less 32) and sub-slot matching the current ones. That gate freezes the
	 * player, and kinds 11 and 17 also take a state chosen by the direction nibble. The camera
	 * ends in state 0.
	 */
	public static void setPageData()
	{
		if(inputLocked)
		{
			pageSub = Entity.lastPage;
		}
		else
		{
			Entity.lastPage = pageSub;
		}

		Entity matched = null;
		
		for(int i = 0; i < 64; i++)
		{
			Entity e = null;

			if((e = Entity.entities[i]) != null && (e.kind == 11 || e.kind == 18 || e.kind == 16 || e.kind == 17))
			{
				if((Entity.flags[e.index] & 0x80000) >> 19 == 1)
				{
					int gatePage = Entity.pageOf[e.index];
					int gateSlot = (Entity.flags[e.index] & 0x300000) >> 20;

					if(gatePage >= 32)
					{
						gatePage -= 32;
					}

					if(gatePage == pageIndex && pageSub == gateSlot)
					{
						int dirNibble = Entity.flags[e.index] & 0xF;

						Entity.player.canMove = false;

						if(e.kind == 11)
						{
							if(dirNibble == 0 || dirNibble == 4)
							{
								e.setState(3, false);
							}
							else if(dirNibble == 2 || dirNibble == 6)
							{
								e.setState(7, false);
							}
						}
						else if(e.kind == 17)
						{
							if(dirNibble == 0 || dirNibble == 4)
							{
								e.setState(3, false);
							}
							else if(dirNibble == 6 || dirNibble == 2)
							{
								e.setState(4, false);
							}
						}

						matched = e;
						
						break;
					}
				}
			}
		}

		// In gameMode 1 the player restarts at its launch point with zero velocity, even when a
		// gate matched.
		if(gameMode == 1)
		{
			MathUtil.copy(Entity.player.world, Entity.player.launchPoint);
			
			Entity.player.velocity[0] = 0;
			Entity.player.velocity[1] = 0;
			Entity.player.velocity[2] = 0;
			
			cameraSpeed = 3;
		}
		else if(matched != null)
		{
			MathUtil.copy(Entity.player.world, matched.world);

			int spd = MathUtil.magnitude3(Entity.player.velocity[0], Entity.player.velocity[1], Entity.player.velocity[2]);
			
			int dirNibble = Entity.flags[matched.index] & 0xF;
			
			// The speed is kept but turned to the gate's heading. Headings step by 45°, offset by
			// 6 steps, so nibble 0 gives cos 270° = 0 in x and cos(−180°) = −1 in y, sending the
			// player along −y.
			Entity.player.velocity[0] = (spd * MathUtil.cos(45 * (dirNibble + 6))) >> 12;
			Entity.player.velocity[1] = (spd * MathUtil.cos(90 - (45 * (dirNibble + 6)))) >> 12;
			
			cameraSpeed = 3;
		}
		
		Entity.touched = null;
		Entity.player.animDone = false;
		
		introPending = true;
		
		cameraState = 0;
	}
	
	/**
	 * All 32 bits are checked, so a negative value counts its sign bit. Example: 0b1011 gives 3.
	 */
	public static int countBits(int value)
	{
		int count = 0;

		for(int i = 0; i < 32; i++)
		{
			if((value & 1 << i) != 0)
			{
				count++;
			}
		}

		return count;
	}
	
	/**
	 * In gameMode 0, with more levels left in the world, the next load is level currentLevel+1 in
	 * state 16. Otherwise the load goes to state 12 with menuSelections[1] set to the world.
	 */
	public static void finishScene()
	{
		nextWorld = currentWorld;
		
		nextLevel = currentLevel + 1;
		
		if(gameMode == 0 && nextLevel != levelData[currentWorld].length)
		{
			menuSelections[3] = nextLevel;
			
			stateAfterLoad = 16;
			loadMode = 1;
		}
		else
		{
			menuSelections[1] = nextWorld;
			
			stateAfterLoad = 12;
			loadMode = 0;
		}
	}
	
	/**
	 * Stages 0 and 1 have their own thresholds, and every stage from 2 up shares table 2. Returns
	 * the index of the first threshold above score, or 4 when none is above it. Example:
	 * thresholds {10, 20, 30, 40} and score 25 give 2.
	 */
	public static int rankIndex(int stage, int score)
	{
		int[] thresholds = rankTable[stage < 2 ? stage : 2];
		
		for(int i = 0; i < 4; i++)
		{
			if(thresholds[i] > score)
			{
				return i;
			}
		}
		
		return 4;
	}
	
	/**
	 * An optional block from byte 9 to byte 10 becomes script for gameMode 1. An optional block
	 * from byte 11 to byte 12 holds tagged chunks for gameMode 2. Everything after these goes into
	 * script.
	 */
	public static void loadDataBlocks(byte[] buffer)
	{
		int off = 0;

		if(off < buffer.length)
		{
			if(buffer[off] == 9)
			{
				int end = GameWorld.findByte(off, 10, buffer);
				
				Entity.scriptData = new byte[end];
				Entity.blockCount = 0;
				Entity.level = 0;
				Entity.scriptOffset = 1;
				
				gameMode = 1;

				off++;
				
				int nextOpcode = 0;

				// copy until the end marker (10) found at an opcode boundary
				while(off < buffer.length && (buffer[off] != 10 || nextOpcode > off))
				{
					// getOpcodeLength marks where the next opcode starts, so a 10 inside an
					// operand does not end the block. Only a 13 at the start of an opcode counts a
					// block. Byte 0, the 9 marker, is never copied, which matches scriptOffset 1.
					if(nextOpcode <= off)
					{
						nextOpcode = off + GameEngine.getOpcodeLength(buffer[off]);

						if(buffer[off] == 13)
						{
							Entity.blockCount++;
						}
					}

					// Entity.scriptData is indexed by the absolute offset, so it has to be at least
					// as long as the end returned by GameWorld.findByte.
					Entity.scriptData[off] = buffer[off];
					
					off++;
				}

				GameWorld.startLevel();
				
				off++;
			}

			if(off < buffer.length && buffer[off] == 11)
			{
				Entity.chunkCount = 0;
				Entity.blockCount = 0;
				Entity.level = 0;
				Entity.tracks = new byte[30][];
				Entity.trackData = new byte[10][];
				
				gameMode = 2;

				off++;

				while(off < buffer.length && buffer[off] != 12)
				{
					// findByte's result is used both as the payload length and as the step forward
					// from off. Tags other than 41 and 13 leave end at 0, so only the tag byte is
					// passed over. At most 30 tracks and 10 data blocks fit.
					byte tag = buffer[off++];
					int end = 0;

					switch(tag)
					{
						case 41:
							end = GameWorld.findByte(off, 42, buffer);
							Entity.tracks[Entity.chunkCount] = new byte[end];
							System.arraycopy(buffer, off, Entity.tracks[Entity.chunkCount], 0, end);

							Entity.chunkCount++;
							break;
						case 13:
							end = GameWorld.findByte(off, 14, buffer);
							Entity.trackData[Entity.blockCount] = new byte[end];
							System.arraycopy(buffer, off, Entity.trackData[Entity.blockCount], 0, end);

							Entity.blockCount++;
							break;
					}
					off += end;
				}
				
				GameWorld.initRace();
				
				off++;
			}
		}

		// All bytes after the optional 9..10 and 11..12 blocks become script. The map tab only
		// opens when there is any map data.
		int remaining = buffer.length - off;

		// script is rebuilt on each call, even when remaining is 0.
		scriptPos = 0;
		script = null;
		script = new byte[remaining];

		for(int i = 0; i < remaining; i++)
		{
			script[i] = buffer[off + i];
		}

		if(remaining > 0)
		{
			MenuScreens.setViewMode(2);
		}
	}
}
