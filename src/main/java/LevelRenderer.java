/*
 * Builds a playable stage from packed level bytes, moves a ball through it with fixed-point
 * physics, and draws it through a scrolling back buffer with the HUD on top. loadChunks splits a
 * bundle into chunks and allocates the ball arrays; loadLevel then unpacks one level into shared
 * fields (gate points, polygons, objects, camera limits) and sets bufferTopY to -1. stepPhysics
 * moves ballPos one step, testing polygon edges through intersectSegment and round objects through
 * MathUtil.intersectCircle, both of which report a contact through the shared hitPoint array.
 * clampCamera keeps the camera in a window around the ball, and render rebuilds the 240-row ring
 * buffer or refreshes at most one 16-row strip of it before drawing everything. Positions are
 * pixels shifted left by 11, and vectors use 16.16 fixed point.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and works on state inherited from GameState, so only one stage is live at
 * a time.
 */
final class LevelRenderer extends GameState {
    /** The stage row at the top of the ring buffer, -1 = draw it all again. */
    static int bufferTopY;

    /**
     * True once loadChunks has built the chunk table, until resetState drops it.
     */
    public static boolean isLoaded() {
            if (chunks != null) return true; else return false;
    }

    /**
     * Adds the coins and gems taken in the bonus stage to the hole being played, whose score
     * counts them with its own pickups.
     */
    public static void storeResult() {
            coinCounts[levelBase + levelOffset] += coins;
            starCounts[levelBase + levelOffset] += gems;
    }

    /**
     * Smallest of three values; render pairs it with max3 to test whether a fan triangle's
     * vertical span lies inside the buffer or a strip.
     */
    private static int min3(int a, int b, int c) {
            if (b < a) a = b;
            if (c < a) a = c;
            return a;
    }

    /**
     * Largest of three values, the upper half of the same span test as min3.
     */
    private static int max3(int a, int b, int c) {
            if (b > a) a = b;
            if (c > a) a = c;
            return a;
    }

    /**
     * Drops the chunk bundle, the tile map and the ball arrays, then the level geometry.
     * loadChunks must run again before loadLevel, because loadLevel writes into ballPos and
     * ballVel.
     */
    public static void resetState() {
            chunks = null;
            mapData = null;
            ballPos = null;
            ballVel = null;
            clearState();
    }

    /**
     * Drops only the per-level geometry and sets theme to -1; render indexes its color tables by
     * theme, so loadLevel must run before the next render.
     */
    public static void clearState() {
            theme = -1;
            gatePoints = null;
            lineData = null;
            objData = null;
            objType = null;
            polygons = null;
    }

    /**
     * Reads a bundle laid out as an unread first byte, a chunk count, then for each chunk a 2-byte
     * big-endian length and that many bytes. For example {x, 2, 0, 3, a, b, c, 0, 1, d} gives
     * chunks {a, b, c} and {d}. It also allocates fresh two-element ballPos and ballVel arrays,
     * which loadLevel fills.
     */
    public static void loadChunks(byte[] data) {
            ballPos = new int[2];
            ballVel = new int[2];
            // The count is one unsigned byte, so there are at most 255 chunks.
            int num = (data[1] & 0xFF);

            chunks = new byte[num][];
            int pos = 2;
            for (int i = 0; i < num; i++) {
                    // Masking with 0xFF reads each byte as 0 to 255, so a length runs from 0 to
                    // 65535 and never goes negative.
                    int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);

                    chunks[i] = new byte[len];
                    for (int j = 0; j < len; j++) chunks[i][j] = data[pos + 2 + j];
                    pos += len + 2;
            }
    }

    /**
     * Unpacks one level. A 5-byte header gives the theme, then unsigned counts of gate points,
     * lines, polygons and objects. It is followed by the gate points and lines as 4-byte
     * big-endian words, the polygons, and the objects. It then places the ball at the chosen
     * start, aims the camera, and derives the camera limits maxX and maxY from the geometry.
     * ballPos and ballVel must already exist.
     */
    public static void loadLevel(byte[] data, int startIndex) {
            theme = (data[0] & 0xFF);
            int numGatePoints = (data[1] & 0xFF);
            int numLines = (data[2] & 0xFF);
            int numPolygons = (data[3] & 0xFF);
            int numObjects = (data[4] & 0xFF);
            gatePoints = null;
            lineData = null;
            objData = null;
            objType = null;
            polygons = null;

            gatePoints = new int[numGatePoints];
            lineData = new int[numLines];
            objData = new int[numObjects];
            objType = new byte[numObjects];
            polygons = new int[numPolygons][];
            // savedWorld refers to the same array as polygons, so filling polygons below fills it
            // too.
            savedWorld = polygons;

            int pos = 5;
            for (int i = 0; i < numGatePoints; i++) {
                    // Each gate point packs x in the high 16 bits and y in the low 16.
                    gatePoints[i] = ((data[pos] & 0xFF) << 24);
                    gatePoints[i] |= ((data[pos + 1] & 0xFF) << 16);
                    gatePoints[i] |= ((data[pos + 2] & 0xFF) << 8);
                    gatePoints[i] |= (data[pos + 3] & 0xFF);
                    pos += 4;
            }

            int start;
            if (startIndex < 0) {
                    int x = random.nextInt();
                    if (x < 0) x = -x;
                    // A negative startIndex picks a random start. gatePoints holds pairs, so
                    // there are numGatePoints/2 starts, and an odd last entry is never chosen.
                    start = x % (numGatePoints / 2);
            } else {
                    // A start past the last pair is clamped to the last pair; with 3 pairs,
                    // startIndex 7 becomes 2.
                    if (startIndex >= (gatePoints.length / 2)) startIndex = (gatePoints.length / 2) - 1;
                    start = startIndex;
            }
            // startPoint keeps the requested index after that clamp, so a random start is recorded
            // as the negative value passed in, not as the pair that was picked.
            startPoint = startIndex;
            // The first word of the chosen pair gives the start, and shifting by 11 converts
            // pixels into the ballPos scale. A gate word of 0x00640032 starts the ball at pixel
            // (100, 50), which is ballPos (204800, 102400), with the camera at (12, 30).
            ballPos[0] = ((gatePoints[start << 1] >> 16) << 11);
            ballPos[1] = ((gatePoints[start << 1] & 0xFFFF) << 11);
            // The ball starts 88 pixels from the camera's left edge and 20 from its top, inside
            // the window clampCamera allows (40 to 136 across, 20 to 100 down).
            camX = ((ballPos[0] >> 11) - 40) - 48;
            camY = (ballPos[1] >> 11) - 20;
            bufferTopY = -1;
            try {
                    // Asks the VM to collect the arrays released above and pauses for 100 ms. Any
                    // exception from the sleep, such as an interruption, is swallowed.
                    System.gc();
                    Thread.sleep(100L);
            } catch (Exception e) {
            }
            levelEnded = false;
            // maxX and maxY are rebuilt from the geometry below, starting from 0.
            maxY = 0;
            maxX = 0;
            ballVel[0] = 0;
            ballVel[1] = 0;

            for (int i = 0; i < numLines; i++) {
                    lineData[i] = ((data[pos] & 0xFF) << 24);
                    lineData[i] |= ((data[pos + 1] & 0xFF) << 16);
                    lineData[i] |= ((data[pos + 2] & 0xFF) << 8);
                    lineData[i] |= (data[pos + 3] & 0xFF);

                    // The low 16 bits of each line word are its y, and the largest of these
                    // becomes maxY.
                    int tmp = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
                    if (tmp > maxY) maxY = tmp;
                    pos += 4;
            }

            // maxY becomes the largest camera top that still shows 240 rows: with a largest line y
            // of 1000, camY is capped at 760. A level shorter than 240 rows leaves it negative.
            maxY -= 240;
            for (int i = 0; i < numPolygons; i++) {
                    byte polygonLen = data[pos++];
                    byte polygonType = data[pos++];

                    // The layout is [type, centroid, vertices...], so a shape with polygonLen - 1
                    // vertices takes polygonLen + 1 slots.
                    polygons[i] = new int[polygonLen + 1];
                    polygons[i][0] = polygonType;

                    int avgX, avgY;
                    avgX = avgY = 0;
                    for (int j = 2; j < (polygonLen + 1); j++) {
                            polygons[i][j] = ((data[pos] & 0xFF) << 24);
                            polygons[i][j] |= ((data[pos + 1] & 0xFF) << 16);
                            polygons[i][j] |= ((data[pos + 2] & 0xFF) << 8);
                            polygons[i][j] |= (data[pos + 3] & 0xFF);

                            // The right shift is arithmetic, so x is the signed high half; the
                            // largest vertex x feeds maxX.
                            int x = (polygons[i][j]) >> 16;
                            avgX += (polygons[i][j]) >> 16;
                            avgY += (polygons[i][j]) & 0xFFFF;
                            if (x > maxX) maxX = x;
                            pos += 4;
                    }

                    // The average divides by polygonLen - 1, the number of vertices. For example,
                    // with polygonLen 5 the 4 vertex sums are divided by 4. A polygonLen of 1 would
                    // divide by zero.
                    avgX /= (polygonLen - 1);
                    avgY /= (polygonLen - 1);
                    // The centroid is packed like a vertex and is the shared apex of the fan
                    // triangles that render fills.
                    polygons[i][1] = (avgX << 16) | avgY;
            }

            // maxX becomes the largest camera left edge for the 176-pixel-wide view: a rightmost
            // vertex at x 400 caps camX at 224.
            maxX -= 176;
            for (int i = 0; i < numObjects; i++) {
                    // Each object takes 5 bytes: a type byte, then its position packed like a gate
                    // point.
                    objType[i] = data[pos];
                    objData[i] = ((data[pos + 1] & 0xFF) << 24);
                    objData[i] |= ((data[pos + 2] & 0xFF) << 16);
                    objData[i] |= ((data[pos + 3] & 0xFF) << 8);
                    objData[i] |= (data[pos + 4] & 0xFF);
                    pos += 5;
            }

            // Clears the contact point left over from the previous level.
            hitPoint[0] = 0;
            hitPoint[1] = 0;
    }

    /**
     * Keeps the ball, in pixels, between 40 and 136 from the camera's left edge and between 20 and
     * 100 from its top, then clamps the camera to the level. For a ball at (300, 500), camX ends
     * in 164..260 and camY in 400..480 before the level limits. The level limits run last, so maxX
     * or maxY wins over 0 when the level is smaller than the view.
     */
    public static void clampCamera() {
            int tx = ((ballPos[0]) >> 11);
            int ty = ((ballPos[1]) >> 11);
            if (camX > tx - 40) camX = tx - 40;
            if (camY > ty - 20) camY = ty - 20;
            if (camX < (tx - 40) - 96) camX = (tx - 40) - 96;
            if (camY < (ty - 20) - 80) camY = (ty - 20) - 80;
            if (camX < 0) camX = 0;
            if (camY < 0) camY = 0;
            if (camY > maxY) camY = maxY;
            if (camX > maxX) camX = maxX;

            // During the end shake, each call spends one tick of effectTimer and jitters the
            // camera by an amount strictly between -shakeAmount and shakeAmount, since Java's %
            // keeps the sign of the random value. The jitter comes after clamping, so it can push
            // the camera past the limits.
            if (Entity.raceOver && (effectTimer > 0)) {
                    effectTimer--;
                    camX += (random.nextInt() % shakeAmount);
                    camY += (random.nextInt() % shakeAmount);
            }
    }

    /**
     * Advances the ball one step of deltaTime units and resolves at most one contact. With tilt at
     * 0 the ball falls under gravity with its speed capped; otherwise it slides sideways by tilt
     * pixels with no gravity. The move runs from ballPos to a probe point 4 pixels further along
     * the direction. It is tested first against solid polygon edges, where the nearest hit wins,
     * and only if none is hit against round objects, where the first hit wins.
     */
    public static void stepPhysics(int deltaTime) {
            /* collision results are stored in hitPoint */
            int x1 = ballPos[0];
            int y1 = ballPos[1];
            int x2, y2;
            int offX, offY;
            // Capping deltaTime at 100 bounds one step to about 1.56 times ballVel, since the move
            // below is ballVel * deltaTime / 64.
            if (deltaTime > 100) deltaTime = 100;

            if (tilt == 0) {
                    // Gravity adds 0x3D7 to the vertical velocity each step, whatever deltaTime
                    // is.
                    ballVel[1] += 0x3D7;
                    int px = ballVel[0];
                    int py = ballVel[1];
                    int speed = MathUtil.magnitude(px, py);

                    // Above 0x400, px and py become the direction as a 16.16 unit vector of length
                    // about 0x10000. Below it they keep the raw velocity, so the probe offset
                    // shrinks for a slow ball.
                    if (speed > 0x400) {
                            px = (int) ((((long) px) << 32) / speed >> 16);
                            py = (int) ((((long) py) << 32) / speed >> 16);
                            // Speeds above 0x4CCC are cut back to 0x4CCC along the same direction.
                            if (speed > 0x4CCC) {
                                    ballVel[0] = (int) ((px * ((long) 0x4CCC)) >> 16);
                                    ballVel[1] = (int) ((py * ((long) 0x4CCC)) >> 16);
                            }
                    }

                    // The probe offset is the direction divided by 8: a unit of 0x10000 gives
                    // 8192, which is 4 pixels in the ballPos scale.
                    offX = (int) ((((long) px) << 13) >> 16);
                    offY = (int) ((((long) py) << 13) >> 16);

                    // ballVel * (deltaTime << 10) >> 16 equals ballVel * deltaTime / 64. At the
                    // top speed of 0x4CCC with deltaTime 50, the ball moves 15359, about 7.5
                    // pixels, plus the probe offset.
                    x2 = x1 + ((int) ((ballVel[0] * ((long) (deltaTime << 10))) >> 16)) + offX;
                    y2 = y1 + ((int) ((ballVel[1] * ((long) (deltaTime << 10))) >> 16)) + offY;
            } else {
                    // Tilt scoot
                    if (tilt < 0) offX = -1; else offX = 1;
                    offX <<= 13;
                    offY = 0;
                    // While tilting there is no gravity and no velocity step: the ball moves tilt
                    // pixels sideways, with the probe 4 pixels ahead in that direction.
                    x2 = x1 + (tilt << 11) + offX;
                    y2 = y1;
            }

            // The swept box of the move, widened by 8192 (4 pixels) on each side, rejects edges
            // and objects the move can't reach.
            int rx = (x1 > x2 ? x1 : x2);
            rx += 8192;
            int lx = (x1 < x2 ? x1 : x2);
            lx -= 8192;
            int ry = (y1 > y2 ? y1 : y2);
            ry += 8192;
            int ly = (y1 < y2 ? y1 : y2);
            ly -= 8192;

            hit = false;
            // best tracks the smallest distance from the start to a contact, so the nearest edge
            // wins. hitScale stays 0 unless a contact sets it.
            int best = Integer.MAX_VALUE - 1;
            int hx, hy;
            hx = hy = 0;
            int hnx, hny;
            hnx = hny = 0;
            int hitScale = 0;
            int bouncePush = 0;
            for (int poly = 0; poly < polygons.length; poly++) {
                    // Solid outlines come first in polygons. The loop stops at the first shape
                    // whose type is not 0, so any type-0 shape placed after it is never tested.
                    if (polygons[poly][0] != 0) break;

                    int len = polygons[poly].length;
                    // Starting from the last vertex makes the first edge the closing one, from the
                    // last vertex back to slot 2. Slot 1, the centroid, is never part of an edge.
                    int prevX = ((polygons[poly][len - 1]) >> 16) << 11;
                    int prevY = ((polygons[poly][len - 1]) & 0xFFFF) << 11;
                    for (int j = 2; j < len; j++) {
                            int lx1 = prevX, ly1 = prevY;
                            prevX = ((polygons[poly][j]) >> 16) << 11;
                            prevY = ((polygons[poly][j]) & 0xFFFF) << 11;

                            // An edge is skipped when both of its ends lie beyond the same side of
                            // the swept box.
                            if ((ry < prevY) && (ry < ly1)) continue;
                            if ((ly > prevY) && (ly > ly1)) continue;
                            if ((rx < prevX) && (rx < lx1)) continue;
                            if ((lx > prevX) && (lx > lx1)) continue;

                            // intersectSegment writes hitPoint on every hit, even a farther one,
                            // so the nearest contact is copied into hx and hy.
                            if (!intersectSegment(new int[]{prevX, prevY, lx1, ly1, x1, y1, x2, y2})) continue;

                            int dist = MathUtil.magnitude(hitPoint[0] - x1, hitPoint[1] - y1);
                            if (dist < best) {
                                    hit = true;
                                    best = dist;
                                    hx = hitPoint[0];
                                    hy = hitPoint[1];
                                    // The normal is the edge direction turned by a right angle,
                                    // and the polygon's winding decides which side it faces. The
                                    // reflection below gives the same result for either sign, but
                                    // the tilt push does not. 0xCCCC is 0.8 in 16.16, so an edge
                                    // keeps 80% of the reflected speed.
                                    hnx = prevY - ly1;
                                    hny = lx1 - prevX;
                                    hitScale = 0xCCCC;
                            }
                    }
            }

            if (hit) {
                    // Both branches play the same sound; a tilt of magnitude over 1 vibrates for
                    // 500 instead of 100.
                    if ((tilt < 0 ? -tilt : tilt) > 1) {
                            playSound(-1, true);
                            GameEngine.vibrate(500);
                    } else {
                            playSound(-1, true);
                            GameEngine.vibrate(100);
                    }
            }

            if (!hit) {
                    // Objects are tested only when no edge was hit.
                    for (int i = 0; i < objData.length; i++) {
                            byte t = objType[i];
                            // Types above 6 are skipped. This covers collected objects, since
                            // taking one adds 20 to its type.
                            if (t > 6) continue;

                            int x = ((objData[i]) >> 16) << 11;
                            int y = ((objData[i]) & 0xFFFF) << 11;
                            int r = radiusTable[t];

                            if (ry < (y - (r << 11))) continue;
                            if (ly > (y + (r << 11))) continue;
                            if (rx < (x - (r << 11))) continue;
                            if (lx > (x + (r << 11))) continue;

                            // Of types 0 to 6, types 2, 3 and 6 are pickups. One is taken when the
                            // probe end lies within its radius plus 0x4000 (8 pixels) of its
                            // centre, and pickups never stop the ball.
                            if ((t != 0 /* WALL */) && (t != 1 /* BOUNCE */)
                             && (t != 5 /* TILTER */) && (t != 4 /* SWIRL */)) {
                                    if (MathUtil.magnitude(x2 - x, y2 - y) <= ((r << 11) + 0x4000)) {
                                            /* it's an orb, get it */
                                            objType[i] = (byte) (t + 20);
                                            // Only coins and gems count and play a sound; a type-6
                                            // pickup just disappears.
                                            if (t == 2 /* COIN */) {
                                                    playSound(5, true);
                                                    // The pickup effect is placed in screen pixels, the
                                                    // ball position less the camera, which matches the
                                                    // untranslated origin render uses when it draws
                                                    // entities.
                                                    Entity entity = new Entity((byte) 79, (x2 >> 11) - camX, (y2 >> 11) - camY);
                                                    entity.mode = 0;
                                                    entity.airborne = false;
                                                    entity.solid = false;
                                                    coins++;
                                            } else if (t == 3 /* GEM */) {
                                                    playSound(6, true);
                                                    Entity entity = new Entity((byte) 80, (x2 >> 11) - camX, (y2 >> 11) - camY);
                                                    entity.mode = 0;
                                                    entity.airborne = false;
                                                    entity.solid = false;
                                                    gems++;
                                            }
                                    }
                            } else if (MathUtil.intersectCircle(new int[]{x, y, 0}, r << 11, new int[]{x1, y1, 0},
                                            new int[]{x2, y2, 0}, hitPoint)) {
                                    // The remaining types block the ball. MathUtil.intersectCircle
                                    // writes the contact into hitPoint, and the normal runs from
                                    // the object's centre to that contact.
                                    hnx = hitPoint[0] - x;
                                    hny = hitPoint[1] - y;
                                    hx = hitPoint[0];
                                    hy = hitPoint[1];

                                    if (t == 0 /* WALL */) {
                                            hitScale = 0xCCCC;
                                            if ((tilt < 0 ? -tilt : tilt) > 1) {
                                                    playSound(-1, true);
                                            } else {
                                                    playSound(-1, true);
                                            }
                                    } else if (t == 1 /* BOUNCE */) {
                                            // A bouncer keeps the full reflected speed (0x10000 is
                                            // 1.0) and adds a push of 0x3333, about 0.2, along the
                                            // normal.
                                            hitScale = 0x10000;
                                            bouncePush = 0x3333;
                                            playSound(-1, true);
                                    } else if (t == 5 /* TILTER */) {
                                            hitScale = 0xCCCC;
                                            playSound(-1, true);
                                            // A tilter is spent on its first contact; after that
                                            // it is neither drawn nor tested.
                                            objType[i] = (byte) (t + 20);
                                    } else if (t == 4 /* SWIRL */) {
                                            // The swirl ends the race and starts a shake through
                                            // GameEngine. hitScale stays 0, so when the reflection
                                            // below runs it stops the ball.
                                            Entity.raceOver = true;
                                            GameEngine.startShake((byte) 6, (byte) 12, true);
                                    }
                                    hit = true;
                                    // The first object contact ends the search; unlike edges,
                                    // objects are not ranked by distance.
                                    break;
                            }
                            if (hit) break;
                    }
            }

            if (hit) {
                    /* normalize the collision normal */
                    if ((hnx == 0) || (hny == 0)) {
                            if (hnx == 0) hny = hny < 0 ? -0x10000 : 0x10000;
                            if (hny == 0) hnx = hnx < 0 ? -0x10000 : 0x10000;
                    } else {
                            int length = MathUtil.magnitude(hnx, hny);
                            // Normals of length 0x400 or less are left unscaled.
                            if (length > 0x400) {
                                    hnx = (int) ((((long) hnx) << 32) / length >> 16);
                                    hny = (int) ((((long) hny) << 32) / length >> 16);
                            }
                    }
                    hitPoint[0] = hx;
                    hitPoint[1] = hy;

                    // The reflection runs when there is no tilt, or when the tilt and the
                    // horizontal velocity share a sign, with 0 counting as positive. Otherwise the
                    // velocity is kept as it is.
                    if ((tilt == 0) || (((tilt < 0) ? -1 : 1) == ((ballVel[0] < 0) ? -1 : 1))) {
                            // p is the velocity's component along the normal, and subtracting
                            // twice that mirrors the velocity across the surface. With ballVel (0,
                            // 0x4000) and normal (0, -0x10000), p is -0x4000 and the new vertical
                            // velocity is -0x4000. After an edge's 0.8 scale it is -0x3334,
                            // because the shift rounds toward negative infinity.
                            int p = (int) ((ballVel[0] * ((long) hnx)) >> 16) + (int) ((ballVel[1] * ((long) hny)) >> 16);

                            ballVel[0] = ballVel[0] + (int) (((long) (-2 * p) * hnx) >> 16);
                            ballVel[1] = ballVel[1] + (int) (((long) (-2 * p) * hny) >> 16);
                            ballVel[0] = (int) ((ballVel[0] * ((long) hitScale)) >> 16);
                            ballVel[1] = (int) ((ballVel[1] * ((long) hitScale)) >> 16);
                    }

                    if (tilt != 0) {
                            // While tilting, the ball is also pushed along the normal by how far
                            // the probe end overshot the contact in x; (0x10000 * d) >> 16 is just
                            // d. A strong tilt adds 0x3333 more.
                            int l = (int) ((0x10000L * (hitPoint[0] - x2 < 0 ? -(hitPoint[0] - x2) : hitPoint[0] - x2)) >> 16);
                            if ((tilt < 0 ? -tilt : tilt) > 1) l += 0x3333;
                            ballVel[0] += (int) ((hnx * ((long) l)) >> 16);
                            ballVel[1] += (int) ((hny * ((long) l)) >> 16);
                    }

                    if (bouncePush != 0) {
                            ballVel[0] += (int) ((hnx * ((long) bouncePush)) >> 16);
                            ballVel[1] += (int) ((hny * ((long) bouncePush)) >> 16);
                    }

                    // The step ends at the contact point.
                    x2 = hitPoint[0];
                    y2 = hitPoint[1];
            }

            // The probe offset is removed so that ballPos marks the centre of the body again,
            // placed at the hit point when there was one.
            ballPos[0] = x2 - offX;
            ballPos[1] = y2 - offY;
    }

    /**
     * Tests segment (seg[0], seg[1])-(seg[2], seg[3]) against segment (seg[4], seg[5])-(seg[6],
     * seg[7]). On a crossing it writes the point into hitPoint and returns true; otherwise
     * hitPoint is left alone. Checks on the x ranges and then the y ranges reject most pairs
     * before any cross product. stepPhysics passes a polygon edge first and the ball's move
     * second.
     */
    public static boolean intersectSegment(int[] seg) {
            int x1 = seg[0];
            int y1 = seg[1];
            int x2 = seg[2];
            int y2 = seg[3];
            int p3_x = seg[4];
            int p3_y = seg[5];
            int p4_x = seg[6];
            int p4_y = seg[7];

            int dx = (x2 - x1);
            int qx = (p3_x - p4_x);
            int maxX, minX;
            if (dx < 0) {
                    maxX = x1;
                    minX = x2;
            } else {
                    maxX = x2;
                    minX = x1;
            }
            // qx is p3 minus p4, so its sign says which end of the second segment is leftmost. The
            // test fails when the two x ranges don't overlap.
            if (qx > 0) {
                    if ((maxX < p4_x) || (p3_x < minX)) return false;
            } else {
                    if ((maxX < p3_x) || (p4_x < minX)) return false;
            }
            int dy = (y2 - y1);
            int qy = (p3_y - p4_y);
            int maxY, minY;
            if (dy < 0) {
                    maxY = y1;
                    minY = y2;
            } else {
                    maxY = y2;
                    minY = y1;
            }
            if (qy > 0) {
                    if ((maxY < p4_y) || (p3_y < minY)) return false;
            } else {
                    if ((maxY < p3_y) || (p4_y < minY)) return false;
            }

            int pdx = x1 - p3_x;
            int pdy = y1 - p3_y;
            // Each product is computed in long and shifted right by 16 before narrowing to int. q
            // is the shared denominator, and p/q and p1/q give where the crossing falls along the
            // first and second segment.
            int p = ((int) ((qy * ((long) pdx)) >> 16)) - ((int) ((qx * ((long) pdy)) >> 16));
            int q = ((int) ((dy * ((long) qx)) >> 16)) - ((int) ((dx * ((long) qy)) >> 16));
            // Division is avoided by comparing with q: each ratio must lie from 0 to 1, so p is in
            // 0..q for positive q and in q..0 for negative q.
            if (q > 0) {
                    if ((p < 0) || (p > q)) return false;
            } else {
                    if ((p > 0) || (p < q)) return false;
            }
            int p1 = ((int) ((dx * ((long) pdy)) >> 16)) - ((int) ((dy * ((long) pdx)) >> 16));
            if (q > 0) {
                    if ((p1 < 0) || (p1 > q)) return false;
            } else {
                    if ((p1 > 0) || (p1 < q)) return false;
            }
            // Parallel segments give q of 0 and report no hit; the checks above let them through
            // only when p and p1 are also 0.
            if (((q < 0) ? -q : q) == 0) return false;
            // The crossing is (x1, y1) plus p/q of (dx, dy). Edge (0, 4096)-(8192, 4096) against
            // move (4096, 0)-(4096, 8192) gives p 512, q 1024 and p1 512, so the hit is (4096,
            // 4096), the middle of the edge.
            hitPoint[0] = x1 + (int) ((((long) (int) ((p * ((long) dx)) >> 16)) << 32) / q >> 16);
            hitPoint[1] = y1 + (int) ((((long) (int) ((p * ((long) dy)) >> 16)) << 32) / q >> 16);
            return true;
    }

    /**
     * Draws one frame on the 176 by 220 screen. The level art lives in a 192 by 240 area of
     * backBuffer used as a ring: buffer row bufferRow holds stage row bufferTopY, rows wrap at
     * 240, and stage x is shifted right by 8. The method rebuilds the buffer or refreshes at most
     * one strip, blits the buffer in two pieces, then draws objects, entities, the ball and the
     * HUD. Along the way it switches the translation between stage and screen coordinates.
     */
    public static void render(Graphics g) {
            if (flashEnabled) {
                    if ((effectTimer > 0) && ((effectTimer % 2) == 0)) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(0, 0, 176, 220);
                    }
            }

            Graphics bufferGraphics;
            bufferGraphics = backBuffer.getGraphics();

            bufferGraphics.setColor(bgColor[theme]);

            // bufferTopY of -1 is set by loadLevel to ask for a full redraw of the 240-row ring
            // buffer.
            if (bufferTopY == -1) {
                    /* recent level load */
                    if (tileSet != null) {
                            // Tiles are 16 wide and 8 tall, so 30 tile rows fill the 240 buffer
                            // rows; index 255 marks an empty cell.
                            for (int tx = 0; tx < width; tx++) {
                                    for (int ty = 0; ty < 30; ty++) {
                                            if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
                                                    int idx = tx + ty * width;
                                                    if ((mapData[idx] & 0xFF) != 255) {
                                                            tileSet.drawTile(bufferGraphics, mapData[idx] & 0xFF, tx << 4, ty << 3, 0);
                                                    }
                                            }
                                    }
                            }
                            bufferRow = height;
                    } else bufferGraphics.fillRect(0, 0, 192, 240);
                    // The rebuilt buffer starts with stage row camY at buffer row 0 and no pending
                    // scroll.
                    bufferTopY = camY;
                    bufferRow = 0;
                    scrollDelta = 0;
                    int offY = -bufferTopY;
                    /* initial draw */
                    for (int k = 0; k < polygons.length; k++) {
                            int len = polygons[k].length;
                            int polygonType = polygons[k][0];
                            int ex = 8 + ((polygons[k][1]) >> 16);
                            int ey = offY + ((polygons[k][1] & 0xFFFF));
                            int ax = 8 + ((polygons[k][len - 1]) >> 16);
                            int ay = offY + ((polygons[k][len - 1]) & 0xFFFF);
                            for (int j = 2; j < len; j++) {
                                    int bx = 8 + ((polygons[k][j]) >> 16);
                                    int by = offY + ((polygons[k][j]) & 0xFFFF);
                                    if (polygonType == 0) {
                                            if ((min3(by, ay, ey) >= 0) && (max3(by, ay, ey) <= 240)) {
                                                    bufferGraphics.setColor(fillColor[theme]);
                                                    Geometry.fillTriangle(bufferGraphics, bx, by, ax, ay, ex, ey);
                                            }
                                            bufferGraphics.setColor(outlineColor[theme]);
                                            bufferGraphics.drawLine(bx, by, ax, ay);
                                            bufferGraphics.drawLine(bx + 1, by, ax + 1, ay);
                                            bufferGraphics.drawLine(bx, by + 1, ax, ay + 1);
                                    } else if ((min3(by, ay, ey) >= 0) && (max3(by, ay, ey) <= 240)) {
                                            bufferGraphics.setColor(solidColor[theme]);
                                            Geometry.fillTriangle(bufferGraphics, bx, by, ax, ay, ex, ey);
                                    }
                                    ax = bx;
                                    ay = by;
                            }
                    }
            }
            // Scrolling down: once the camera is 16 or more rows below bufferTopY, the strip at
            // bufferRow, which held rows now above the view, is refilled with the 16 rows just
            // past the buffer's far end. With bufferTopY 100 and bufferRow 0, buffer rows 0..15
            // receive stage rows 340..355; bufferRow then becomes 16 and bufferTopY 116. Any
            // remaining gap stays in scrollDelta and offsets the blit.
            if ((scrollDelta = camY - bufferTopY) >= 16) {
                    scrollDelta -= 16;
                    /* clear old line w/ bg when scrolling down */
                    if (tileSet != null) SceneController.drawTiles(bufferGraphics);
                    else bufferGraphics.fillRect(0, bufferRow, 192, 16);
                    // offY maps stage row bufferTopY + 240 onto buffer row bufferRow.
                    int offY = (bufferRow - bufferTopY) - 240;
                    /* redraw elements on old line */
                    setClip(bufferGraphics, 0, bufferRow, 192, 16);
                    for (int k = 0; k < polygons.length; k++) {
                            int len = polygons[k].length;
                            int polygonType = polygons[k][0];
                            int ex = ((polygons[k][1]) >> 16) + 8;
                            int ey = offY + ((polygons[k][1] & 0xFFFF));
                            int ax = ((polygons[k][len - 1]) >> 16) + 8;
                            int ay = offY + ((polygons[k][len - 1]) & 0xFFFF);
                            for (int j = 2; j < len; j++) {
                                    int bx = ((polygons[k][j]) >> 16) + 8;
                                    int by = offY + ((polygons[k][j]) & 0xFFFF);
                                    if (polygonType == 0) {
                                            if ((min3(by, ay, ey) >= bufferRow) && (max3(by, ay, ey) <= (bufferRow + 16))) {
                                                    bufferGraphics.setColor(fillColor[theme]);
                                                    Geometry.fillTriangle(bufferGraphics, bx, by, ax, ay, ex, ey);
                                            }
                                            bufferGraphics.setColor(outlineColor[theme]);
                                            bufferGraphics.drawLine(bx, by, ax, ay);
                                            bufferGraphics.drawLine(bx + 1, by, ax + 1, ay);
                                            bufferGraphics.drawLine(bx, by + 1, ax, ay + 1);
                                    } else if ((min3(by, ay, ey) >= bufferRow) && (max3(by, ay, ey) <= (bufferRow + 16))) {
                                            bufferGraphics.setColor(solidColor[theme]);
                                            Geometry.fillTriangle(bufferGraphics, bx, by, ax, ay, ex, ey);
                                    }
                                    ax = bx;
                                    ay = by;
                            }
                    }
                    setClip(bufferGraphics, 0, 0, 192, 240);
                    bufferRow = (bufferRow + 16) % 240;
                    bufferTopY += 16;
            } else if (scrollDelta < 0) {
                    // Scrolling up: the strip just before bufferRow, wrapping at 240, is refilled
                    // with the 16 stage rows above bufferTopY. Adding 16 keeps scrollDelta equal
                    // to camY minus the new bufferTopY. With bufferTopY 116 and bufferRow 0,
                    // buffer rows 224..239 receive stage rows 100..115.
                    scrollDelta += 16;
                    bufferRow = (bufferRow - 16 + 240) % 240;
                    if (tileSet != null) SceneController.drawTiles(bufferGraphics);
                    else bufferGraphics.fillRect(0, bufferRow, 192, 16);
                    /* redraw elements on new line */
                    int offY = (bufferRow - bufferTopY) + 16;
                    setClip(bufferGraphics, 0, bufferRow, 192, 16);
                    for (int k = 0; k < polygons.length; k++) {
                            int len = polygons[k].length;
                            int polygonType = polygons[k][0];
                            int ex = ((polygons[k][1]) >> 16) + 8;
                            int ey = offY + ((polygons[k][1] & 0xFFFF));
                            int ax = ((polygons[k][len - 1]) >> 16) + 8;
                            int ay = offY + ((polygons[k][len - 1]) & 0xFFFF);
                            for (int j = 2; j < len; j++) {
                                    int bx = ((polygons[k][j]) >> 16) + 8;
                                    int by = offY + ((polygons[k][j]) & 0xFFFF);
                                    if (polygonType == 0) {
                                            if ((min3(by, ay, ey) >= bufferRow) && (max3(by, ay, ey) <= (bufferRow + 16))) {
                                                    bufferGraphics.setColor(fillColor[theme]);
                                                    Geometry.fillTriangle(bufferGraphics, bx, by, ax, ay, ex, ey);
                                            }
                                            bufferGraphics.setColor(outlineColor[theme]);
                                            bufferGraphics.drawLine(bx, by, ax, ay);
                                            bufferGraphics.drawLine(bx + 1, by, ax + 1, ay);
                                            bufferGraphics.drawLine(bx, by + 1, ax, ay + 1);
                                    } else if ((min3(by, ay, ey) >= bufferRow) && (max3(by, ay, ey) <= (bufferRow + 16))) {
                                            bufferGraphics.setColor(solidColor[theme]);
                                            Geometry.fillTriangle(bufferGraphics, bx, by, ax, ay, ex, ey);
                                    }
                                    ax = bx;
                                    ay = by;
                            }
                    }
                    setClip(bufferGraphics, 0, 0, 192, 240);
                    bufferTopY -= 16;
            }

            setClip(g, 0, 0, 176, 220);

            // This translation puts stage x at screen x plus steer minus camX, taking the buffer's
            // 8-pixel margin into account.
            g.translate((steer - camX) - 8, 0);
            // The first copy puts buffer row bufferRow, which is stage row bufferTopY, scrollDelta
            // rows above the top of the screen, so stage row camY lands on row 0. The second copy
            // is needed only when the buffer has wrapped, and shows buffer rows 0 to bufferRow - 1
            // below the first. With bufferRow 32 and scrollDelta 5, the copies are drawn at y -37
            // and 203.
            g.drawImage(backBuffer, 0, -(bufferRow) - (scrollDelta), 0);
            if (bufferRow != 0) {
                    g.drawImage(backBuffer, 0, (240 - (bufferRow)) - (scrollDelta), 0);
            }

            // From here the translation is in stage coordinates: x offset steer - camX, y offset
            // -camY.
            g.translate(8, -(camY));

            for (int j = 0; j < objData.length; j++) {
                    int x = ((objData[j]) >> 16);
                    int y = ((objData[j]) & 0xFFFF);
                    // Only types 0 to 5 have art, so type-6 pickups and collected objects (type +
                    // 20) are not drawn.
                    if (objType[j] == 0 /* WALL */) hudIcons.drawFrame(g, 25, x, y, 0, 0, 0);
                    else if (objType[j] == 1 /* BOUNCE */) hudIcons.drawFrame(g, 26, x, y, 0, 0, 0);
                    else if (objType[j] == 2 /* COIN */) {
                            int offY = 1 + 7;
                            hudIcons.drawFrame(g, 6, x, y + offY, 0, 0, 0);
                    } else if (objType[j] == 3 /* GEM */) {
                            int offY = 9;
                            hudIcons.drawFrame(g, 14, x, y + offY, 0, 0, 0);
                    } else if (objType[j] == 4 /* SWIRL */) {
                            // draw the current frame of animation layer 0, then advance it
                            int layer = 0;
                            int flags = 0;
                            // Frame records are 5 bytes: tile, duration in calls, x offset, y
                            // offset and flip bits. The record index is the animation's first
                            // frame plus the current frame.
                            int frame = (swirlSprite.animStart[swirlSprite.animId[layer]] + swirlSprite.frameIndex[layer]) * 5;
                            int tile = swirlSprite.frameData[frame] & 0xFF;
                            int ox;
                            if ((flags & 1) != 0) ox = swirlSprite.frameData[frame + 2];
                            else ox = -swirlSprite.frameData[frame + 2];
                            int oy;
                            if ((flags & 2) != 0) oy = swirlSprite.frameData[frame + 3];
                            else oy = -swirlSprite.frameData[frame + 3];
                            // & binds tighter than ^, so the flip bits are the record's low 4 bits
                            // XOR flags.
                            swirlSprite.drawFrame(g, tile, x - ox, y - oy, flags ^ swirlSprite.frameData[frame + 4] & 0xF, ox, oy);
                            // The frame advances after its duration in calls. At the end of the
                            // animation it wraps to 0 when looping, or steps back so the last
                            // frame stays on screen.
                            if (++swirlSprite.frameTicks[layer] >= (swirlSprite.frameData[frame + 1] & 0xFF)) {
                                    if (++swirlSprite.frameIndex[layer] >= swirlSprite.frameCount(swirlSprite.animId[layer])) {
                                            if (swirlSprite.looping[layer]) {
                                                    swirlSprite.frameTicks[layer] = 0;
                                                    swirlSprite.frameIndex[layer] = 0;
                                            } else {
                                                    swirlSprite.frameIndex[layer]--;
                                            }
                                    } else {
                                            swirlSprite.frameTicks[layer] = 0;
                                    }
                            }
                    } else if (objType[j] == 5 /* TILTER */) hudIcons.drawFrame(g, 31, x, y, 0, 0, 0);
            }

            // This returns the translation to the screen origin, so entities draw in screen
            // pixels, where the pickup effects were placed.
            g.translate(camX - steer, camY);
            for (Entity entity = sceneHead; entity != null; entity = entity.next)
                    if (entity.visible) entity.draw(g);

            // Back to stage coordinates for the ball.
            g.translate(steer - camX, -camY);

            int ballX = ballPos[0] >> 11;
            int ballY = ballPos[1] >> 11;

            // ballX and ballY are reset just after this loop, so the result of the loop does not
            // affect the drawing.
            for (int i = 0; i < 5; i++) {
                    // Adding sampleCapacity keeps the index positive when sampleCount - 1 - i is
                    // negative.
                    int t = (Entity.player.sampleCount - 1 - i + Entity.player.sampleCapacity) % Entity.player.sampleCapacity;
                    int x = Entity.player.sampleX[t] >> 11;
                    int y = Entity.player.sampleY[t] >> 11;

                    int a = MathUtil.magnitude((x - ballX) << 16, (y - ballY) << 16) / 2;
                    if (a >= 1024) {
                            ballX = x;
                            ballY = y;
                    }
            }
            ballX = ballPos[0] >> 11;
            ballY = ballPos[1] >> 11;

            ballSprite.drawFrame(g, 0, ballX, ballY, 0, 0, 0);

            // Back to the screen origin for the HUD.
            g.translate(-steer + camX, camY);

            // The steering markers sit near the left and right edges at y 165; the last argument
            // is true for the side that steer points to.
            HudPainter.drawMarker(g, 7, 173 - 8, 3, steer < 0);
            HudPainter.drawMarker(g, 169, 173 - 8, 1, steer > 0);

            // Coin and gem totals sit along the top of the screen, each after its pickup icon.
            hudIcons.drawFrame(g, 6, 15, 17, 0, 0, 0);
            font.drawString(g, ("X " + coinTotal), 25, 10, 6);
            hudIcons.drawFrame(g, 14, 87, 20, 0, 0, 0);
            font.drawString(g, ("X " + gemTotal), 105, 10, 6);
    }
}
