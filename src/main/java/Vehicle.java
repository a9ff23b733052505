/*
 * Simulates a launched body moving over a tiled height map in 16.16 fixed point, where one map
 * cell is 0x10000, and draws a dotted preview of its path. begin resets the path from launchPoint
 * and runs step repeatedly; while state is 1 or 2, recordSample keeps one point per step in trail
 * for paintTrail. launch instead turns phase into a real launch velocity and sets state 0, in
 * which step plays a live flight with crashes, landings, sounds and respawn. step keeps the last
 * committed point in world and builds the candidate in position, and uses probeSide and
 * slideAlongWall to find wall contacts in the shared contactBuffer and hitPoint before it applies
 * tile effects and drag. respawn and the rest detection at the end of step both return to state 1
 * and rebuild the preview through begin, and saveState snapshots this and other world objects
 * before launching.
 */
import javax.microedition.lcdui.Graphics;

/**
 * world, screen, shadowScreen, index, dirty and visible come from Entity; world is the committed
 * point that step reads at the start of a tick and overwrites at the end.
 */
public final class Vehicle extends Entity {

    int steerRepeat;
    /**
     * Corner vertices of the contacted cell side, as makeTerrainVertex returns them; step compares
     * their heights with the facing edge of the neighbour cell to decide whether that neighbour
     * stands higher.
     */
    private int[] edgeStart;
    private int[] edgeEnd;
    /**
     * Facing edge of the neighbouring cell across the contacted side, taken in reversed corner
     * order so that neighbourStart lines up with edgeStart; null when the neighbour lies outside
     * the grid.
     */
    private int[] neighbourStart;
    private int[] neighbourEnd;
    /**
     * Where this tick's step meets a wall; slideAlongWall writes into this array and returns it,
     * so step holds the same array in hitPoint after each call.
     */
    int[] hitPoint = new int[3];
    /**
     * True for a tick whose step bounced off a wall; step passes it to recordSample so the trail
     * dot of that tick counts the bounce.
     */
    boolean bounced = false;
    /**
     * Height of the wall top at the hit point, interpolated along the neighbour edge or read from
     * the terrain; a hit more than 0.75 cell (49152) above it clears the wall.
     */
    private int wallZ;
    /**
     * 0 runs a live flight with crash flag, sounds and respawn; 1 and 2 are preview modes in which
     * recordSample keeps trail points and step stops once complete. Only state 1 skips the anchor
     * capture test.
     */
    public int state;
    /**
     * Launch charge: -1 after a reset, and launch folds it at 26, so phase 13 and phase 39 both
     * give power 13.
     */
    public int phase;
    public boolean finished;
    /**
     * Candidate point for the current tick (world + velocity, then corrected by walls, tiles and
     * ground); copied into world at the end of step.
     */
    private int[] position;
    /**
     * Committed point from the tick before; the off-course snap in non-zero game modes takes its x
     * when the new point is out of bounds.
     */
    public int[] savedPosition;
    public int[] velocity;
    /**
     * Ground normal of the previous tick; together with lastHeight, an unchanged normal and height
     * with no recent bounce lets step hold a body on the ground.
     */
    public int[] lastGroundNormal;
    private int[] groundNormal;
    /**
     * z of position minus the ground (or the lowered anchor level) under it; on the ground a value
     * under 0x4000 is lifted so the body rests 0.25 cell above.
     */
    public int heightAboveGround;
    /**
     * Tile type and index of the previous tick, so tile effects can act on entering (sounds,
     * compass reset) and after leaving (conveyor carry-over).
     */
    public int lastTileType;
    int lastTileIndex;
    public int lastHeight;
    public int rollDirection;
    public int slopePose;
    /**
     * Airborne flag of the previous tick; a landing is a tick where this is true and airborne is
     * false.
     */
    public boolean wasAirborne;
    public boolean rolling;
    /**
     * Whether the previous tick passed within half a cell of the anchor; leaving that zone low
     * over the ground in a live flight triggers the stage event in step.
     */
    public boolean wasNearAnchor;
    /**
     * Set by launch, begin, bounces and landings; while it is true the grounded-hold test in step
     * is skipped.
     */
    public boolean moved;
    /**
     * Cleared when the point leaves the map or lands on a tile of group 0; the wall sweep runs
     * only when it was set at the start of the tick.
     */
    public boolean onCourse;
    public boolean pendingRestart;
    public boolean autoPilot, canMove, landed, hasShadow, upright, carrying;
    public int cooldown;
    /**
     * Wall contact of this tick as {cellX, cellY, bits}: bit 2s marks a wall on side s and bit
     * 2s+1 exempts it from the height test, with sides 0 = -y, 1 = +x, 2 = +y, 3 = -x; 0x300 marks
     * the diagonal from (x, y) to (x+1, y+1), 0xc00 the one from (x+1, y) to (x, y+1). probeSide
     * ORs bits into this one array and returns it.
     */
    private int[] contactBuffer;
    /**
     * Snapshot of launchPoint, heading, tilt and phase taken by saveState.
     */
    public int[] savedStart;
    public int savedHeading;
    public int savedTilt;
    public int savedPhase;
    /**
     * Copy of the constructor's launch point that respawn(true) restores.
     */
    private int[] initialLaunchPoint;
    public int startHeading;
    /**
     * Where begin and launch start the path; respawn(true) and, in game mode 0, the rest detection
     * in step overwrite it.
     */
    public int[] launchPoint;

    /**
     * Cleared by respawn, and by launch unless a race has started.
     */
    public int collectedMask;

    /**
     * Next free slot in trail; begin sets it to 1 because trail[0] holds launchPoint.
     */
    public int sampleIndex;

    /**
     * Bounce count at each trail slot; paintTrail picks the dot colour from it modulo the palette
     * length.
     */
    private int[] sampleColor;

    /**
     * Bounces counted since begin, raised by recordSample on a bounced tick and once more when the
     * preview first leaves the course.
     */
    public int bounceCount;

    /**
     * Ends the preview: in states 1 and 2 step returns at once while this is set, and recordSample
     * stops adding points.
     */
    public boolean complete;

    /**
     * -1 until the preview first leaves the course, then the sampleIndex of that moment;
     * paintTrail shows the target marker only when it is 0 or more.
     */
    public int targetIndex;

    /**
     * Where the preview left the course, filled by MathUtil.recordHit and projected by paintTrail
     * for the target marker.
     */
    private int[] targetPoint;

    /**
     * Nine preview points; recordSample writes trail[sampleIndex] for sampleIndex below
     * GameState.trailSteps, so trailSteps must stay at most 9.
     */
    public int[][] trail;

    /**
     * Degrees; launch and begin split speed with MathUtil.cos, and each product is brought back to
     * scale by >> 12.
     */
    public int heading;

    public int tilt;

    public int roll;

    /**
     * resetSamples fills only the first five entries of sampleX and sampleY.
     */
    public int sampleCapacity = 100;

    public int sampleCount = 0;

    public int[] sampleX = new int[sampleCapacity];

    public int[] sampleY = new int[sampleCapacity];

    /**
     * Distance from the anchor to this tick's path, from projectOnSegment; at most 0x8000 while
     * near the anchor, and getGroundLevel digs the ground deeper the smaller it is.
     */
    private int clearance;

    /**
     * Set after the near-anchor kick back to safePosition and cleared once a tick passes away from
     * the anchor, so outside state 2 the kick happens once per visit.
     */
    private boolean recovering;

    /**
     * Output of projectOnSegment in the anchor test; the kick back near the anchor moves position
     * to its x and y.
     */
    private int[] safePosition = new int[3];

    /**
     * Scratch vector for anchor distances and the preview start velocity.
     */
    private int[] tempVector = new int[3];

    /**
     * launchPoint sits 0.25 cell above the terrain, or 0.25 cell above zero when no track is
     * loaded. initialLaunchPoint keeps a copy for respawn(true).
     */
    public Vehicle(int x, int y, int initialHeading) {
        super((byte)71, (byte)1, 0, 0, 0);
        sampleColor = new int[9];
        trail = new int[9][];
        index = -1;
        position = new int[3];
        savedPosition = new int[3];
        velocity = new int[3];
        lastGroundNormal = new int[3];
        groundNormal = new int[3];
        contactBuffer = new int[3];
        savedStart = new int[3];
        steerRepeat = -1;
        if(GameState.trackData == null)
            launchPoint = MathUtil.makeVec(x, y, 16384);
        else
            launchPoint = MathUtil.makeVec(x, y, 16384 + Geometry.heightAt(x, y));
        initialLaunchPoint = MathUtil.copyOf(launchPoint);
        startHeading = initialHeading;
        // The body starts at the launch point; step reads world as the previous point.
        MathUtil.copy(world, launchPoint);
        targetPoint = new int[3];
        // Each trail slot gets its own array, since recordSample and begin copy into the slots
        // rather than replacing them.
        for(int i = 0; i < 9; i++)
            trail[i] = new int[3];

        heading = initialHeading;
        tilt = 0;
        // respawn and the rest detection also set -1; paintHint shows its hint only while phase is
        // negative.
        phase = -1;
    }

    /**
     * Fills the first five slots of sampleX and sampleY with one screen point, e.g.
     * Entity.player's screen position at the end of respawn.
     */
    public final void resetSamples(int x, int y)
    {
        for(int i = 0; i < 5; i++)
        {
            sampleX[i] = x;
            sampleY[i] = y;
        }
    }

    /**
     * Puts the body back at launchPoint (or, with restoreStart, at the constructor's point and
     * heading with zero tilt) in aiming state 1, clears markers and HUD slot 2, and rebuilds the
     * preview through begin.
     */
    public final void respawn(boolean restoreStart)
    {
        state = 1;
        phase = -1;
        finished = false;
        collectedMask = 0;
        Entity.clearMarkers();
        if(restoreStart)
        {
            // launchPoint is restored first so that the copies into world, savedPosition and
            // position below all take the start point.
            MathUtil.copy(launchPoint, initialLaunchPoint);
            heading = startHeading;
            tilt = 0;
        }
        MathUtil.copy(world, launchPoint);
        MathUtil.copy(savedPosition, world);
        MathUtil.copy(position, world);
        MathUtil.setVec(velocity, 0, 0, 0);
        rollDirection = 8;
        setState(0, true);
        // The screen position is recomputed for the new point before the samples are seeded from
        // screen coordinates below.
        SceneController.isoToScreen(world, screen);
        // Measured with the same 0.25-cell offset at which launchPoint sits above the terrain.
        wasAirborne = Geometry.isAboveTerrain(world, 16384);
        onCourse = true;
        dirty = true;
        GameState.hudVisible[2] = false;
        // HUD slot 2 is hidden and pushed to its maximum offset.
        GameState.hudOffsets[2] = GameState.hudOffsetMax[2];
        GameState.inputLock = 0;
        // begin runs the preview steps in state 1 from launchPoint without re-aiming the heading.
        begin(true, true, false);
        // Set again because begin's preview steps can leave it false.
        onCourse = true;
        // The camera is snapped (speed 1000, state 1, one update) and then set back to the slow
        // follow (speed 5, state 2), except when restoring the start in race mode 2.
        if(!restoreStart || GameState.raceMode != 2)
        {
            GameEngine.resetScroll();
            GameState.cameraSpeed = 1000;
            GameState.cameraState = 1;
            SceneController.updateCamera();
            GameState.cameraSpeed = 5;
            GameState.cameraState = 2;
        }
        Entity.player.resetSamples(screen[0], screen[1]);
    }

    /**
     * Advances the vehicle one tick in 16.16 fixed point, where one map cell is 0x10000. The order
     * is: gravity, anchor capture test, wall sweep, map bounds, tile effects, drag, and then
     * committing position. world holds the previous point and position the candidate for
     * this tick until the final copies.
     */
    public final void step()
    {
        // Preview states 1 and 2 freeze once complete; state 0 keeps moving.
        if(state == 2 && complete)
            return;
        if(state == 1 && complete)
            return;
        // Gravity takes 2621, about 0.04 cell per tick, off vertical speed before the candidate is
        // built.
        velocity[2] -= 2621;
        // position = world + velocity is the candidate; walls and tiles below correct it.
        MathUtil.add(world, velocity, position);
        boolean nearAnchor = false;
        // Anchor capture test, skipped in state 1 so the aiming preview never takes the
        // near-anchor branch.
        if(Entity.anchor != null)
        {
            boolean hit;
            if(state != 1)
            {
                // bounding box of this step against the box around the anchor
                int[] pathBox = new int[4];
                int[] anchorBox = new int[4];
                pathBox[0] = world[0] < position[0] ? world[0] : position[0];
                pathBox[1] = world[1] < position[1] ? world[1] : position[1];
                pathBox[2] = world[0] > position[0] ? world[0] : position[0];
                pathBox[3] = world[1] > position[1] ? world[1] : position[1];
                // The anchor box reaches half a cell (32768) each way; an anchor at (5.0, 5.0)
                // cells gives 4.5 to 5.5 on both axes.
                anchorBox[0] = Entity.anchor.world[0] - 32768;
                anchorBox[1] = Entity.anchor.world[1] - 32768;
                anchorBox[2] = Entity.anchor.world[0] + 32768;
                anchorBox[3] = Entity.anchor.world[1] + 32768;
                int distance;
                // The cheap box overlap runs first; only then is the distance from the anchor to
                // the segment measured, and up to half a cell counts as near, with clearance
                // keeping that distance.
                if(MathUtil.overlaps(pathBox, anchorBox) && (distance = MathUtil.projectOnSegment(position, world, Entity.anchor.world, safePosition)) <= 32768)
                {
                    clearance = distance;
                    hit = true;
                } else
                {
                    hit = false;
                }
            } else
            {
                hit = false;
            }
            nearAnchor = hit;
        }
        // Previous tick's course flag, used to tell a tick that lands back on the course.
        boolean wasOnCourse = onCourse;
        int enteredCourse = 0;
        // Wall sweep: walks cell by cell from world to position and probes each crossed side.
        if(onCourse)
        {
            int[] from = world;
            int[] to = position;
            // Contact bits start empty each tick; probeSide only ORs into them.
            contactBuffer[2] = 0;
            int dx = to[0] - from[0];
            int dy = to[1] - from[1];
            int[] fromCell = new int[2];
            int[] toCell = new int[2];
            // >> 16 floors to the cell index, negative coordinates included.
            fromCell[0] = from[0] >> 16;
            fromCell[1] = from[1] >> 16;
            toCell[0] = to[0] >> 16;
            toCell[1] = to[1] >> 16;
            int cellX = fromCell[0];
            int cellY = fromCell[1];
            int cellDx = toCell[0] - cellX;
            int cellDy = toCell[1] - cellY;
            int stepX = 0;
            int stepY = 0;
            if(dx != 0)
                stepX = dx < 0 ? -1 : 1;
            if(dy != 0)
                stepY = dy < 0 ? -1 : 1;
            int[] contact;
            scan:
            {
                int cellSteps;
                // Only steps crossing fewer than 10 cells, counted as |cellDx| + |cellDy|, are
                // swept; longer steps keep the empty contact. From cell (2,3) to (4,6) gives 2 + 3
                // = 5 and is swept.
                if((cellSteps = (cellDx < 0 ? -cellDx : cellDx) + (cellDy < 0 ? -cellDy : cellDy)) < 10)
                {
                    int prevSide = -1;
                    // Same cell: only a diagonal wall inside it can be crossed, found by checking
                    // whether from and to lie on different sides of it. For 0xc00 the test is
                    // fracX + fracY > 1 cell; (0.2, 0.3) sums to 0.5 and (0.7, 0.6) to 1.3, so the
                    // sides differ and the cell becomes a contact.
                    if(cellDx == 0 && cellDy == 0)
                    {
                        int tile;
                        if(((tile = Geometry.tileMaskAt(from[0], from[1])) & 0xc00) != 0 && ((from[0] & 0xffff) + (from[1] & 0xffff) > 65536) != ((to[0] & 0xffff) + (to[1] & 0xffff) > 65536))
                        {
                            contactBuffer[0] = from[0] >> 16;
                            contactBuffer[1] = from[1] >> 16;
                            contactBuffer[2] |= tile & 0xff00;
                        }
                        // For 0x300 the test reduces to fracY > fracX at each end.
                        if((tile & 0x300) != 0 && (0x10000 - (from[0] & 0xffff) + (from[1] & 0xffff) > 0x10000) != (0x10000 - (to[0] & 0xffff) + (to[1] & 0xffff) > 0x10000))
                        {
                            contactBuffer[0] = from[0] >> 16;
                            contactBuffer[1] = from[1] >> 16;
                            contactBuffer[2] |= tile & 0xff00;
                        }
                    }
                    else
                    if(cellDx == 0)
                    {
                        // Straight walk along y: the first cell is probed at from (end -1), the
                        // last at to (end 1) and the cells between at their corner (end 0); side 2
                        // is +y, side 0 is -y.
                        int dir = cellDy < 0 ? -1 : 1;
                        for(int n = 0; n <= cellSteps; n++)
                        {
                            int side = dir > 0 ? 2 : 0;
                            if(n == 0)
                                contactBuffer = probeSide(from[0], from[1], side, prevSide, -1);
                            else
                            if(n == cellSteps)
                                contactBuffer = probeSide(to[0], to[1], side, prevSide, 1);
                            else
                                contactBuffer = probeSide(cellX << 16, cellY << 16, side, prevSide, 0);
                            prevSide = side;
                            // cellY only advances when there is no contact, and the walk stops at
                            // the grid edge.
                            if(contactBuffer[2] != 0 || (cellY += dir) < 0 || cellY >= GameState.gridHeight)
                                break;
                        }

                    }
                    else
                    if(cellDy == 0)
                    {
                        // Same walk along x, with side 1 for +x and side 3 for -x.
                        int dir = cellDx < 0 ? -1 : 1;
                        for(int n = 0; n <= cellSteps; n++)
                        {
                            int side = dir > 0 ? 1 : 3;
                            if(n == 0)
                                contactBuffer = probeSide(from[0], from[1], side, prevSide, -1);
                            else
                            if(n == cellSteps)
                                contactBuffer = probeSide(to[0], to[1], side, prevSide, 1);
                            else
                                contactBuffer = probeSide(cellX << 16, cellY << 16, side, prevSide, 0);
                            prevSide = side;
                            if(contactBuffer[2] != 0 || (cellX += dir) < 0 || cellX >= GameState.gridWidth)
                                break;
                        }

                    }
                    else
                    if(cellDx != 0 && cellDy != 0)
                    {
                        // walk the cells along the line, deciding per cell whether it is left through an x or a y side
                        int originX = (stepX > 0 ? 1 : 0) << 16;
                        // originX and originY place a cell's exit corner: its far edge on an axis
                        // moving in the + direction, else its own corner coordinate.
                        int originY = (stepY > 0 ? 1 : 0) << 16;
                        // lineBase folds the from point into the cross product so each cell only
                        // adds its own corner term.
                        int lineBase = dx > 0
                                ? -((int)((long)dy * (originX - from[0]) >> 16) + (int)((long)dx * (from[1] - originY) >> 16))
                                : (int)((long)dy * (originX - from[0]) >> 16) + (int)((long)dx * (from[1] - originY) >> 16);
                        int nextX = cellX;
                        int nextY = cellY;
                        for(int n = 0; n <= cellSteps; n++)
                        {
                            int px = cellX << 16;
                            int py = cellY << 16;
                            // lineSide is the cross product of (dx, dy) with the vector from from
                            // to the cell's exit corner, negated when dx < 0. In cell units: from
                            // (0.5, 0.2), dx = dy = 1, corner (1, 1) gives 1*0.8 - 1*0.5 = 0.3 >=
                            // 0, so the path leaves through x = 1 at y = 0.7 before reaching y =
                            // 1.
                            int lineSide = lineBase + (dx > 0
                                    ? -((int)((long)dy * px >> 16) - (int)((long)dx * py >> 16))
                                    : (int)((long)dy * px >> 16) - (int)((long)dx * py >> 16));
                            boolean crossesX = true;
                            // With stepY = +1 a non-negative lineSide means an x crossing; with
                            // stepY = -1 the meaning of the sign flips. Only one of nextX and
                            // nextY advances per cell.
                            if(stepY == 1)
                            {
                                if(lineSide >= 0)
                                {
                                    nextX = cellX + stepX;
                                } else
                                if(lineSide < 0)
                                {
                                    crossesX = false;
                                    nextY = cellY + stepY;
                                }
                            } else
                            if(lineSide >= 0)
                            {
                                crossesX = false;
                                nextY = cellY + stepY;
                            } else
                            if(lineSide < 0)
                            {
                                nextX = cellX + stepX;
                            }
                            int side;
                            if(crossesX)
                            {
                                side = cellDx > 0 ? 1 : 3;
                                if(n == 0)
                                    contactBuffer = probeSide(from[0], from[1], side, prevSide, -1);
                                else
                                if(n == cellSteps)
                                    contactBuffer = probeSide(to[0], to[1], side, prevSide, 1);
                                else
                                    contactBuffer = probeSide(cellX << 16, cellY << 16, side, prevSide, 0);
                            } else
                            {
                                side = cellDy > 0 ? 2 : 0;
                                if(n == 0)
                                    contactBuffer = probeSide(from[0], from[1], side, prevSide, -1);
                                else
                                if(n == cellSteps)
                                    contactBuffer = probeSide(to[0], to[1], side, prevSide, 1);
                                else
                                    contactBuffer = probeSide(cellX << 16, cellY << 16, side, prevSide, 0);
                            }
                            prevSide = side;
                            // On contact, slideAlongWall places the hit; if it lies within a
                            // quarter cell (0x4000) of the cell's other exit edge, that side is
                            // probed too so a corner contact gathers both walls' bits. Moving +x
                            // and crossing a y side at x fraction 0.9 gives 1 - 0.9 = 0.1 < 0.25,
                            // so side 1 is also probed.
                            if(contactBuffer[2] != 0)
                            {
                                hitPoint = slideAlongWall(contactBuffer);
                                if(!crossesX)
                                {
                                    int frac = hitPoint[0] & 0xffff;
                                    if(cellDx > 0)
                                        frac = 0x10000 - frac;
                                    if(frac < 0x4000)
                                    {
                                        int crossSide = cellDx > 0 ? 1 : 3;
                                        if(n == 0)
                                            contactBuffer = probeSide(from[0], from[1], crossSide, prevSide, -1);
                                        else
                                        if(n == cellSteps)
                                            contactBuffer = probeSide(to[0], to[1], crossSide, prevSide, 1);
                                        else
                                            contactBuffer = probeSide(cellX << 16, cellY << 16, crossSide, prevSide, 0);
                                    }
                                } else
                                {
                                    int frac = hitPoint[1] & 0xffff;
                                    if(cellDy > 0)
                                        frac = 0x10000 - frac;
                                    if(frac < 0x4000)
                                    {
                                        int crossSide = cellDy > 0 ? 2 : 0;
                                        if(n == 0)
                                            contactBuffer = probeSide(from[0], from[1], crossSide, prevSide, -1);
                                        else
                                        if(n == cellSteps)
                                            contactBuffer = probeSide(to[0], to[1], crossSide, prevSide, 1);
                                        else
                                            contactBuffer = probeSide(cellX << 16, cellY << 16, crossSide, prevSide, 0);
                                    }
                                }
                                // The labelled break skips the remaining cells and keeps the
                                // contact.
                                contact = contactBuffer;
                                break scan;
                            }
                            cellX = nextX;
                            cellY = nextY;
                            // Leaving the grid ends the walk without a contact.
                            if(cellX < 0 || cellX >= GameState.gridWidth || cellY < 0 || cellY >= GameState.gridHeight)
                                break;
                        }
                    }
                }
                contact = contactBuffer;
            }
            bounced = false;
            // On a contact, hitPoint is recomputed from all gathered bits and each flagged side
            // checks whether the body clears the wall; blocked set true here means the body passes
            // over and the bounce below is skipped.
            if(contact[2] != 0)
            {
                bounced = false;
                hitPoint = slideAlongWall(contact);
                boolean blocked = false;
                for(int side = 0; side < 4; side++)
                {
                    int nx = contact[0];
                    int ny = contact[1];
                    // Only sides whose wall bit (2s) is set and whose exempt bit (2s+1) is clear
                    // are height-tested.
                    if((contact[2] & 1 << (side << 1) + 1) != 0 || (contact[2] & 1 << (side << 1)) == 0)
                        continue;
                    edgeStart = Geometry.makeTerrainVertex(contact[0], contact[1], side);
                    edgeEnd = Geometry.makeTerrainVertex(contact[0], contact[1], side + 1 == 4 ? 0 : side + 1);
                    neighbourStart = null;
                    neighbourEnd = null;
                    // Steps to the neighbour across the contacted side, using the side bits.
                    if((contact[2] & 0xc) != 0)
                        nx++;
                    if((contact[2] & 0xc0) != 0)
                        nx--;
                    if((contact[2] & 3) != 0)
                        ny--;
                    if((contact[2] & 0x30) != 0)
                        ny++;
                    boolean raised = false;
                    if(nx >= 0 && nx < GameState.gridWidth && ny >= 0 && ny < GameState.gridHeight)
                    {
                        // The neighbour's opposite side faces this one; its corners are taken in
                        // reverse order so neighbourStart pairs with edgeStart.
                        int opposite = (side + 2) % 4;
                        neighbourEnd = Geometry.makeTerrainVertex(nx, ny, opposite == 4 ? 0 : opposite);
                        neighbourStart = Geometry.makeTerrainVertex(nx, ny, opposite + 1 == 4 ? 0 : opposite + 1);
                        wallZ = neighbourStart[2];
                        // A sloped neighbour edge gives wallZ by interpolating along it with the
                        // hit's fraction along the side; on side 0 with hit x fraction 0.25, wallZ
                        // = 0.25*neighbourEnd + 0.75*neighbourStart.
                        if(neighbourEnd[2] != neighbourStart[2])
                        {
                            int along = 0;
                            if((contact[2] & 3) != 0)
                                along = hitPoint[0] & 0xffff;
                            if((contact[2] & 0xc) != 0)
                                along = hitPoint[1] & 0xffff;
                            if((contact[2] & 0xc0) != 0)
                                along = 0x10000 - (hitPoint[1] & 0xffff);
                            if((contact[2] & 0x30) != 0)
                                along = 0x10000 - (hitPoint[0] & 0xffff);
                            wallZ = (int)((long)neighbourEnd[2] * along >> 16) + (int)((long)neighbourStart[2] * (0x10000 - along) >> 16);
                        }
                        // A neighbour higher at either corner is a raised wall: the body clears it
                        // only if the hit is more than 0.25 cell above wallZ, and its z then drops
                        // to wallZ; otherwise this side bounces without the test below.
                        if(neighbourStart[2] > edgeStart[2] || neighbourEnd[2] > edgeEnd[2])
                        {
                            raised = true;
                            if(hitPoint[2] - 16384 > wallZ)
                            {
                                hitPoint[2] = wallZ;
                                blocked = true;
                                break;
                            }
                        }
                    } else
                    {
                        // Outside the grid wallZ is the terrain height at the hit.
                        wallZ = Geometry.heightAt(hitPoint[0], hitPoint[1]);
                    }
                    if(raised)
                        continue;
                    // A flat own edge gives its height, a sloped one the terrain height at the
                    // hit; a hit up to 0.75 cell (49152) above it bounces.
                    if(edgeStart[2] == edgeEnd[2])
                        wallZ = edgeStart[2];
                    else
                        wallZ = Geometry.heightAt(hitPoint[0], hitPoint[1]);
                    if(hitPoint[2] <= wallZ + 49152)
                        continue;
                    blocked = true;
                    break;
                }

                // Diagonal walls without their 0x200 or 0x800 bit get the same 0.75-cell clearance
                // test against the terrain.
                if(!blocked && ((contact[2] & 0x300) != 0 && (contact[2] & 0x200) == 0 || (contact[2] & 0xc00) != 0 && (contact[2] & 0x800) == 0))
                {
                    wallZ = Geometry.heightAt(hitPoint[0], hitPoint[1]);
                    if(hitPoint[2] > wallZ + 49152)
                        blocked = true;
                }
                if(!blocked)
                {
                    // A wall hit in a live flight faster than 0.25 cell per tick (16384) sets the
                    // crash flag.
                    if(state == 0 && MathUtil.magnitude3(velocity[0], velocity[1], velocity[2]) > 16384)
                        GameState.crashed = true;
                    bounced = true;
                    // Each bounce keeps 52428/65536, about 0.8, of every component: 0x8000 becomes
                    // 0x6666.
                    velocity[0] = (int)(velocity[0] * 52428L >> 16);
                    velocity[1] = (int)(velocity[1] * 52428L >> 16);
                    velocity[2] = (int)(velocity[2] * 52428L >> 16);
                    // Reflection: x flips on x-facing sides (0xcc), y on y-facing sides (0x33);
                    // the 0x300 diagonal swaps x and y, the 0xc00 one swaps and negates both.
                    if((contact[2] & 0xcc) != 0)
                        velocity[0] = -velocity[0];
                    if((contact[2] & 0x33) != 0)
                        velocity[1] = -velocity[1];
                    if((contact[2] & 0x300) != 0)
                    {
                        int temp = velocity[0];
                        velocity[0] = velocity[1];
                        velocity[1] = temp;
                    }
                    if((contact[2] & 0xc00) != 0)
                    {
                        int temp = velocity[0];
                        velocity[0] = -velocity[1];
                        velocity[1] = -temp;
                    }
                    // The new point starts at the hit and moves velocity/1024 along the reflected
                    // direction, 64 units (about 0.001 cell) at 1 cell per tick, so the next tick
                    // starts off the wall.
                    position[0] = hitPoint[0] + (velocity[0] >> 10);
                    position[1] = hitPoint[1] + (velocity[1] >> 10);
                    position[2] = hitPoint[2];
                    // Clamped into the contact cell so the nudge cannot leave it.
                    if(position[0] < contact[0] << 16)
                        position[0] = contact[0] << 16;
                    else if(position[0] >= contact[0] + 1 << 16)
                        position[0] = (contact[0] + 1 << 16) - 1;
                    if(position[1] < contact[1] << 16)
                        position[1] = contact[1] << 16;
                    else if(position[1] >= contact[1] + 1 << 16)
                        position[1] = (contact[1] + 1 << 16) - 1;
                }
            }
            // moved stays true once set until the landing logic rewrites it.
            moved = bounced || moved;
        }
        // Leaving the map clears onCourse; inside it, a live flight that leaves the anchor zone
        // less than one cell above ground spawns an entity of kind 33, plays a sound and sets
        // pendingStage.
        if(!Geometry.isInBounds(position))
            onCourse = false;
        else
        {
            int ground = Geometry.heightAt(position[0], position[1]);
            onCourse = true;
            if(!nearAnchor && wasNearAnchor && position[2] - ground < 0x10000 && state == 0)
            {
                new Entity((byte)33, (byte)0, position);
                GameState.playSound(1, true);
                GameState.pendingStage = true;
            }
        }
        // In non-zero game modes a live flight past y = 0xd0000 (cell row 13), or any flight off
        // the course, is put back on row 13 at terrain height, at rest, with the camera recentred
        // and 3000 taken from timeLeft, clamped at 0.
        if(GameState.gameMode != 0)
        {
            if(world[1] > 0xd0000 && state == 0 || !onCourse)
            {
                if(!Geometry.isInBounds(position))
                    world[0] = savedPosition[0];
                world[1] = 0xd0000;
                world[2] = Geometry.heightAt(world[0], world[1]);
                MathUtil.copy(savedPosition, world);
                MathUtil.copy(position, world);
                MathUtil.setVec(velocity, 0, 0, 0);
                SceneController.isoToScreen(Entity.player.world, Entity.player.screen);
                SceneController.isoToScreen(world, shadowScreen);
                GameEngine.centerCamera(Entity.player.screen);
                onCourse = true;
                if((Entity.timeLeft -= 3000) < 0)
                    Entity.timeLeft = 0;
            }
        }
        int tileType = 0;
        int tileIndex = 0;
        int groundHeight = 0;
        int slot = -1;
        if(onCourse)
        {
            int packed;
            // packedHit holds the tile type in the low byte and the tile index in the next.
            tileType = (packed = Entity.packedHit(world, position)) & 0xff;
            tileIndex = packed >> 8 & 0xff;
            // Tile group 0 is off the course; otherwise coming from off the course this tick sets
            // enteredCourse.
            if(Geometry.tileGroupAt(position[0], position[1]) == 0)
                onCourse = false;
            else
            if(!wasOnCourse)
                enteredCourse = 1;
            // Game mode 1 outside state 1 asks hitIndex for a slot: bits 8 to 15 of a non-negative
            // result, or the negative code itself (-2 and -3 are handled below).
            if(GameState.gameMode == 1 && state != 1)
            {
                int hit = Entity.hitIndex(world, position);
                if(hit >= 0)
                    slot = hit >> 8 & 0xff;
                else
                    slot = hit;
            }
        }
        // Off the course the body only drifts: velocity keeps 63700/65536 (about 0.97), the
        // candidate is committed as is and the body counts as airborne.
        if(!onCourse)
        {
            int[] from = new int[3];
            from[0] = world[0];
            from[1] = world[1];
            from[2] = world[2];
            int[] to = new int[3];
            to[0] = position[0];
            to[1] = position[1];
            to[2] = position[2];
            MathUtil.scaleVec(63700, velocity);
            MathUtil.copy(world, position);
            wasAirborne = true;
            boolean keepTrail = true;
            // Below -1 cell a live flight respawns at launchPoint, after facing the heading when a
            // hero exists and calling GameWorld.snapPart for each kind-93 entity; a preview ends
            // instead.
            if(world[2] < -0x10000)
            {
                if(state == 0)
                {
                    if(Entity.hero != null)
                        SceneController.setDirection(heading);
                    for(int n = 0; n < Entity.count; n++)
                        if(Entity.entities[n].kind == 93)
                            GameWorld.snapPart(Entity.entities[n].index);

                    respawn(false);
                    keepTrail = false;
                } else
                {
                    complete = true;
                    if(targetIndex == -1)
                    {
                        bounceCount++;
                        targetIndex = sampleIndex;
                        MathUtil.recordHit(targetPoint, from, to, velocity);
                    }
                }
            }
            // Any preview step off the course ends the preview; only the first records the exit
            // point and its sampleIndex as the target, adding one bounce.
            if(state != 0 && keepTrail)
            {
                complete = true;
                if(targetIndex == -1)
                {
                    bounceCount++;
                    targetIndex = sampleIndex;
                    MathUtil.recordHit(targetPoint, from, to, velocity);
                }
            }
            recordSample(false);
            return;
        }
        boolean airborne;
        // Near the anchor the ground is lowered into a funnel by getGroundLevel and the ground
        // normal is aimed at the anchor.
        if(nearAnchor)
        {
            // A fast impact (over 0.25 cell per tick) within 1.5 cells (0x18000) of the ground and
            // a quarter cell of the anchor is moved to safePosition and sent straight up at half
            // speed, once per visit unless in state 2.
            if(Entity.flagstick.active && !recovering || state == 2)
            {
                int ground = Geometry.heightAt(position[0], position[1]);
                if(position[2] - ground < 0x18000)
                {
                    int speed;
                    if((speed = MathUtil.magnitude3(velocity[0], velocity[1], velocity[2])) > 0x4000 && clearance < 0x4000)
                    {
                        recovering = true;
                        position[0] = safePosition[0];
                        position[1] = safePosition[1];
                        velocity[2] = speed >> 1;
                        velocity[0] = 0;
                        velocity[1] = 0;
                        GameState.playSound(-1, true);
                    }
                }
            }
            int groundLevel = getGroundLevel();
            if(!(airborne = position[2] > groundLevel + 16384))
            {
                // The normal points from the body towards the anchor with a z part of half a cell
                // before normalising, so the ground force later uses a normal tilted toward the
                // anchor.
                int[] toAnchor;
                (toAnchor = new int[3])[0] = Entity.anchor.world[0] - position[0];
                toAnchor[1] = Entity.anchor.world[1] - position[1];
                toAnchor[2] = 32768;
                MathUtil.normalize(toAnchor);
                groundNormal = toAnchor;
                int level = getGroundLevel();
                heightAboveGround = position[2] - level;
                // Sinking at least half a cell below the anchor in a live flight ends the level:
                // markers and player are hidden and the anchor's slot data gets its screen point,
                // six random values 0 to 7, and one random velocity per path point.
                if(position[2] <= Entity.anchor.world[2] - 32768 && state == 0)
                {
                    SceneController.endLevel(true);
                    GameState.raceStarted = false;
                    if(Entity.targetMarker != null)
                        Entity.targetMarker.visible = false;
                    Entity.player.visible = false;
                    byte slotId = Entity.anchor.index;
                    int anchorX = Entity.anchor.screen[0];
                    int anchorY = Entity.anchor.screen[1];
                    Entity.slotData[slotId][0] = anchorX;
                    Entity.slotData[slotId][1] = anchorY;
                    for(int n = 2; n < 8; n++)
                    {
                        int random = GameState.random.nextInt();
                        Entity.slotData[slotId][n] = (random < 0 ? -random : random) % 8;
                    }

                    for(int n = 0; n < Entity.pathCounts[slotId]; n++)
                    {
                        Entity.slotX[slotId][n] = 0;
                        Entity.slotY[slotId][n] = 0;
                        int randomX;
                        int mixX = ((randomX = GameState.random.nextInt()) < 0 ? -randomX : randomX) % 65536;
                        // x velocity is mixed between -98304 and 98304 by mix/65536, and y between
                        // 196608 and 524288 and then negated; mix 32768 gives 0 and -360448.
                        Entity.slotVelX[slotId][n] = (int)(-98304L * (65536 - mixX) >> 16) + (int)(98304L * mixX >> 16);
                        int randomY;
                        int mixY = ((randomY = GameState.random.nextInt()) < 0 ? -randomY : randomY) % 65536;
                        Entity.slotVelY[slotId][n] = (int)(196608L * (65536 - mixY) >> 16) + (int)(524288L * mixY >> 16);
                        Entity.slotVelY[slotId][n] = -Entity.slotVelY[slotId][n];
                    }

                    GameWorld.addEffect(Entity.anchor, (byte)1, Entity.anchor.screen[0], Entity.anchor.screen[1]);
                    GameState.playSound(3, true);
                    GameEngine.vibrate(750);
                }
                // Keeps the body at least 0.25 cell above the lowered level.
                if(0x4000 > heightAboveGround)
                    position[2] -= heightAboveGround - 0x4000;
            }
        } else
        {
            // Away from the anchor the kick may happen again on the next visit.
            recovering = false;
            airborne = Geometry.isAboveTerrain(position, 16384);
            int ground = Geometry.heightAt(position[0], position[1]);
            groundNormal = Geometry.terrainNormalAt(position[0], position[1]);
            groundHeight = ground;
            // A step that left the ground with no bounce or landing, over the same height and
            // normal as last tick, is held on the ground: z goes 0.25 cell below it, and the
            // resting rule further down lifts it to 0.25 above.
            if(!wasAirborne && airborne && !moved && groundHeight == lastHeight && MathUtil.sameVec(lastGroundNormal, groundNormal))
            {
                airborne = false;
                position[2] = ground - 0x4000;
            }
            heightAboveGround = position[2] - ground;
            // Resting height: z -= heightAboveGround - 0x4000 puts the body at ground + 0x4000.
            if(!airborne && 16384 > heightAboveGround)
            {
                if(enteredCourse != 0 && state == 0)
                {
                    // landed across a cell edge: bounce back off the edge that was crossed
                    int crossX = (position[0] >> 16) - (world[0] >> 16);
                    int crossY = (position[1] >> 16) - (world[1] >> 16);
                    // For a diagonal crossing, an axis whose neighbouring cell is off the course
                    // (group 0) is dropped; x wins when both remain.
                    if(crossX != 0 && crossY != 0)
                    {
                        if(Geometry.tileGroupAt(world[0] + (crossX << 16), world[1]) == 0)
                            crossX = 0;
                        if(Geometry.tileGroupAt(world[0], world[1] + (crossY << 16)) == 0)
                            crossY = 0;
                    }
                    // The point goes to the crossed boundary, x is reversed and it is nudged 2048
                    // (1/32 cell) back; world x 2.9 to position 3.1 cells snaps to 3.0, reverses
                    // and ends at 3.0 - 1/32.
                    if(crossX != 0)
                    {
                        position[0] = (position[0] > world[0] ? position[0] : world[0]) & 0xffff0000;
                        velocity[0] = -velocity[0];
                        position[0] += 2048 * (velocity[0] < 0 ? -1 : 1);
                    } else
                    if(crossY != 0)
                    {
                        position[1] = (position[1] > world[1] ? position[1] : world[1]) & 0xffff0000;
                        velocity[1] = -velocity[1];
                        position[1] += 2048 * (velocity[1] < 0 ? -1 : 1);
                    }
                } else
                {
                    position[2] -= heightAboveGround - 0x4000;
                }
            }
        }
        // Drag per tick: 63700/65536 (about 0.97) in the air, 62750/65536 (about 0.96) on the
        // ground; tiles and slopes below may replace it.
        int drag = airborne ? 63700 : 62750;
        // A hit slot overrides tile effects: -2 clamps the step to the point projectOnSegmentInto
        // gives at Entity.list[0]'s y, records it as Entity.player's bounce and calls applyForce
        // with the +y unit normal; -3 steers; other slots reflect.
        if(slot != Entity.noHit)
        {
            int[] from = world;
            int[] to = position;
            int[] projected = new int[2];
            if(slot == -2)
            {
                projected[0] = from[0];
                projected[1] = from[1];
                MathUtil.projectOnSegmentInto(from, to, Entity.list[0].world[1], projected);
                to[0] = projected[0];
                to[1] = projected[1];
                Entity.player.bounced = true;
                Entity.player.hitPoint[0] = to[0];
                Entity.player.hitPoint[1] = to[1];
                Entity.player.hitPoint[2] = to[2];
                int[] normal;
                MathUtil.normalize(normal = MathUtil.makeVec(0, 0x10000, 0));
                MathUtil.applyForce(velocity, normal, true, -1);
            } else if(slot == -3)
            {
                // For pending states 30 and 31, velocity keeps 0.95 (62259) of itself and gains
                // 0.1 cell (6553) along the direction between a point 0.75 cell (0xc000) along +x
                // from Entity.list[0] and Entity.player, with opposite signs for the two states.
                if(Entity.pendingState == 30 || Entity.pendingState == 31)
                {
                    int[] sensorPos = Entity.list[0].getPos();
                    sensorPos[0] += 0xc000;
                    MathUtil.subtractInto(sensorPos, Entity.player.world, GameState.scratch);
                    int dist = MathUtil.magnitude(GameState.scratch[0], GameState.scratch[1]);
                    if(Entity.pendingState == 30)
                    {
                        GameState.scratch[0] = (int)(((long)(int)(GameState.scratch[0] * -6553L >> 16) << 32) / dist >> 16);
                        GameState.scratch[1] = (int)(((long)(int)(GameState.scratch[1] * -6553L >> 16) << 32) / dist >> 16);
                    } else
                    {
                        GameState.scratch[0] = (int)(((long)(int)(GameState.scratch[0] * 6553L >> 16) << 32) / dist >> 16);
                        GameState.scratch[1] = (int)(((long)(int)(GameState.scratch[1] * 6553L >> 16) << 32) / dist >> 16);
                    }
                    velocity[0] = (int)(velocity[0] * 62259L >> 16);
                    velocity[1] = (int)(velocity[1] * 62259L >> 16);
                    velocity[0] += GameState.scratch[0];
                    velocity[1] += GameState.scratch[1];
                }
            } else
            {
                MathUtil.reflect(velocity, to);
            }
        } else
        if(tileType == 0)
        {
            if(!airborne)
                drag = 52428;
        } else
        if(lastTileType == 93 && lastTileIndex != index)
            complete = true;
        else
        if(tileType != 4 && lastTileType != 4)
        {
            // Type 1 pushes 13107 (0.2 cell) per grounded tick along each direction dirMask gives
            // for the tile's low flag nibble; the sound plays only on entering it in a live
            // flight.
            if(tileType == 1)
            {
                if(!airborne)
                {
                    int mask = MathUtil.dirMask(Entity.flags[tileIndex] & 0xf);
                    if((mask & 0xc0) != 0)
                        velocity[0] -= 13107;
                    if((mask & 0xc) != 0)
                        velocity[0] += 13107;
                    if((mask & 3) != 0)
                        velocity[1] -= 13107;
                    if((mask & 0x30) != 0)
                        velocity[1] += 13107;
                    if(state == 0 && tileType != lastTileType)
                        GameState.playSound(2, false);
                }
            } else
            if(tileType == 2)
            {
                int direction = Entity.flags[tileIndex] & 0xf;
                int boost = MathUtil.magnitude(velocity[0], velocity[1]) + 6553;
                int mask = MathUtil.dirMask(direction % 8);
                velocity[0] = 0;
                velocity[1] = 0;
                if((mask & 0xc0) != 0)
                    velocity[0] = -boost;
                if((mask & 0xc) != 0)
                    velocity[0] = boost;
                if((mask & 3) != 0)
                    velocity[1] = -boost;
                if((mask & 0x30) != 0)
                    velocity[1] = boost;
                if(Entity.centerOnLane)
                    if((mask & 0xcc) != 0)
                        position[1] = Entity.positions[(tileIndex << 2) + 1] + Entity.positions[(tileIndex << 2) + 3] >> 1;
                    else
                        position[0] = Entity.positions[tileIndex << 2] + Entity.positions[(tileIndex << 2) + 2] >> 1;
            } else
            if(tileType == 87)
            {
                if((Entity.flags[Entity.touched.index] & 0xf00) >> 8 != 1)
                    MathUtil.reflect(velocity, position);
            } else
            if(tileType == 88 || tileType == 89 || tileType == 86 || tileType == 92 || tileType == 94 || tileType == 95 || tileType == 104 || tileType == 103)
                MathUtil.reflect(velocity, position);
            else
            if(tileType == 5)
            {
                if(!airborne)
                {
                    int springMode = (Entity.flags[tileIndex] & 0xf00) >> 8;
                    if(springMode == 0)
                    {
                        if(wasAirborne)
                            velocity[2] = 0;
                        MathUtil.copy(GameState.scratch, groundNormal);
                        MathUtil.scaleVec(32768, GameState.scratch);
                        MathUtil.add(velocity, GameState.scratch, velocity);
                    } else
                    if(springMode == 1)
                    {
                        int speed = MathUtil.magnitude3(velocity[0], velocity[1], velocity[2]);
                        MathUtil.copy(GameState.scratch, groundNormal);
                        MathUtil.scaleVec(13107 + speed, GameState.scratch);
                        MathUtil.copy(velocity, GameState.scratch);
                    }
                    if((velocity[0] < 0 ? -velocity[0] : velocity[0]) < 1024 && (velocity[1] < 0 ? -velocity[1] : velocity[1]) < 1024)
                    {
                        MathUtil.subtractInto(position, Entity.touched.world, GameState.scratch);
                        GameState.scratch[2] = 0;
                        MathUtil.normalize(GameState.scratch);
                        MathUtil.scaleVec(3276, GameState.scratch);
                        MathUtil.add(velocity, GameState.scratch, velocity);
                    }
                    if(Entity.player.state == 0)
                        GameState.playSound(-1, true);
                    wasAirborne = false;
                    airborne = true;
                } else
                {
                    // Being over it in the air clears Entity.touched.
                    Entity.touched = null;
                }
            } else
            if(tileType == 9)
            {
                if(!airborne)
                {
                    Entity nearby = Entity.touched;
                    int destX = (Entity.flags[nearby.index] & 0xff0000) >> 16;
                    int destY = Entity.flags[nearby.index] >> 24;
                    int[] dest;
                    (dest = MathUtil.copyOf(nearby.world))[0] = (destX << 16) + (dest[0] & 0xffff);
                    dest[1] = (destY << 16) + (dest[1] & 0xffff);
                    dest[2] = Geometry.heightAt(dest[0], dest[1]);
                    MathUtil.copy(position, dest);
                }
            } else
            if(tileType == 3)
            {
                if(!airborne)
                {
                    boolean entering = lastTileType != 3;
                    if(entering || bounced)
                        Entity.compassAngle = MathUtil.angleOf(velocity[1], velocity[0]);
                    boolean reversed;
                    int target;
                    if((target = ((Entity.flags[tileIndex] & 0xf) * 45 + 270) % 360) != Entity.compassAngle)
                    {
                        int speed = MathUtil.sqrt((int)((long)velocity[0] * velocity[0] >> 16) + (int)((long)velocity[1] * velocity[1] >> 16));
                        int diff;
                        // A target exactly opposite (diff 180) is not turned toward; it only gets
                        // the 0.85 drag (55705).
                        if((diff = (Entity.compassAngle - target + 360) % 360) == 180)
                        {
                            reversed = true;
                        } else
                        {
                            // turn 3 degrees per step towards the tile direction
                            if(diff >= 6 && diff <= 354)
                            {
                                // diff above 180 turns up: from 0 toward 90, diff is (0 - 90 +
                                // 360) % 360 = 270, so +3; within 6 degrees the angle snaps to the
                                // target.
                                if(diff > 180)
                                    Entity.compassAngle += 3;
                                else
                                    Entity.compassAngle -= 3;
                            } else
                            {
                                Entity.compassAngle = target;
                            }
                            // Velocity is rebuilt at the same horizontal speed along the new
                            // angle.
                            velocity[0] = speed * MathUtil.cos(Entity.compassAngle) >> 12;
                            velocity[1] = speed * MathUtil.cos(90 - Entity.compassAngle) >> 12;
                            reversed = false;
                        }
                    } else
                    {
                        reversed = false;
                    }
                    if(reversed)
                        drag = 55705;
                } else
                {
                    // While airborne over it the type is stored as -1, so landing again counts as
                    // entering.
                    tileType = -1;
                }
            } else
            if(tileType == 10)
            {
                if(!airborne)
                {
                    int spin = Entity.flags[tileIndex] & 0xf;
                    int toX = Entity.touched.world[0] - position[0];
                    int toY = Entity.touched.world[1] - position[1];
                    int dist = MathUtil.magnitude(toX, toY);
                    int speed = MathUtil.magnitude3(velocity[0], velocity[1], velocity[2]);
                    int pullX = (int)(((long)(int)(toX * 3276L >> 16) << 32) / dist >> 16);
                    int pullY = (int)(((long)(int)(toY * 3276L >> 16) << 32) / dist >> 16);
                    int forceX = pullX + (int)((long)pullX * speed >> 16);
                    int forceY = pullY + (int)((long)pullY * speed >> 16);
                    velocity[0] += spin == 0 ? forceY : -forceY;
                    velocity[1] += spin == 0 ? -forceX : forceX;
                }
            } else
            if((lastTileType == 11 || lastTileType == 12) && state != 0 && (tileType == 11 || tileType == 12)
                    && (Entity.flags[Entity.touched.index] & 0x80000) >> 19 == 0)
            {
                complete = true;
            }
        } else
        if(!airborne)
        {
            boolean onConveyor = tileType == 4;
            int cellIndex = onConveyor ? tileIndex : lastTileIndex;
            int mask = MathUtil.dirMask(Entity.flags[cellIndex] & 0xf);
            int[] pushed = position;
            if(!onConveyor)
                pushed = velocity;
            if((mask & 0xc0) != 0)
                pushed[0] -= 6553;
            if((mask & 0xc) != 0)
                pushed[0] += 6553;
            if((mask & 3) != 0)
                pushed[1] -= 6553;
            if((mask & 0x30) != 0)
                pushed[1] += 6553;
            if(onConveyor)
            {
                if(!Geometry.isInBounds(position))
                    onCourse = false;
                // Gravity is given back on the tile, so z speed does not build up there.
                velocity[2] -= -2621;
            }
        }
        // Final drag: 0.85 (55705) just after a type-4 tile on the ground, else 0.965 (63242) when
        // the ground normal tilts more than 1024 in x or y; these override the choices above.
        if(lastTileType == 4 && !airborne)
            drag = 55705;
        else
        if((groundNormal[0] < 0 ? -groundNormal[0] : groundNormal[0]) > 1024 || (groundNormal[1] < 0 ? -groundNormal[1] : groundNormal[1]) > 1024)
            drag = 63242;
        MathUtil.scaleVec(drag, velocity);
        // On the ground the normal force is applied unless this tick bounced off an edge on
        // entering; moved marks a landing tick.
        if(!airborne)
        {
            int fallSpeed = velocity[2];
            if(enteredCourse == 0)
                MathUtil.applyForce(velocity, groundNormal, wasAirborne, tileType);
            moved = wasAirborne;
            // A live landing from the air with fall speed of at least 0.2 cell (13107), or an edge
            // bounce on entering, spawns a kind-31 entity on the ground, plays a sound and calls
            // vibrate(200).
            if(state == 0 && moved && !nearAnchor && ((fallSpeed < 0 ? -fallSpeed : fallSpeed) >= 13107 || enteredCourse != 0))
            {
                new Entity((byte)31, (byte)0, position[0], position[1], enteredCourse != 0 ? position[2] : Geometry.heightAt(position[0], position[1]));
                if(GameState.hudA != 1 && GameState.hudA != 3)
                    GameState.playSound(-1, true);
                else
                    GameState.playSound(-1, true);
                GameEngine.vibrate(200);
            }
        }
        // rolling: on flat ground (normal x and y within 1024) and not on type 4 or 13 it follows
        // isMoving; on slopes, in the air or on those tiles it stays true, so rest detection needs
        // flat ground.
        if(!airborne && tileType != 4 && tileType != 13)
            if((groundNormal[0] < 0 ? -groundNormal[0] : groundNormal[0]) <= 1024 && (groundNormal[1] < 0 ? -groundNormal[1] : groundNormal[1]) <= 1024)
                rolling = MathUtil.isMoving(velocity);
            else
                rolling = true;
        else
            rolling = true;
        // savedPosition takes the old world before world takes the candidate.
        MathUtil.copy(savedPosition, world);
        MathUtil.copy(world, position);
        MathUtil.copy(lastGroundNormal, groundNormal);
        wasAirborne = airborne;
        wasNearAnchor = nearAnchor;
        lastTileType = tileType;
        lastTileIndex = tileIndex;
        lastHeight = groundHeight;
        // A body that stopped outside the wind slot is at rest unless it lies within an
        // active-layer actor's path radius (less 1024).
        if(!rolling && slot != Entity.windHit)
        {
            boolean onPath = false;
            paths:
            for(int n = 0; n < Actor.count; n++)
            {
                if(Actor.actors[n].layer != GameState.activeLayer)
                    continue;
                int length = Actor.actors[n].path.length;
                for(int segment = 0; segment < length - 1; segment++)
                {
                    if(MathUtil.projectOnSegment(Actor.actors[n].path[segment], Actor.actors[n].path[segment + 1], position, Actor.normal) < Actor.actors[n].radius - 1024)
                    {
                        onPath = true;
                        break paths;
                    }
                }

            }

            // At rest in a live flight and not paused, it returns to aiming: state 1, camera
            // follow, z put 0.25 cell above the ground, and in game mode 0 this point becomes the
            // new launchPoint before begin rebuilds a preview aimed at the anchor.
            if(!onPath && state == 0 && !GameState.paused)
            {
                state = 1;
                phase = -1;
                finished = false;
                if(Entity.anchor != null)
                {
                    MathUtil.subtractInto(Entity.anchor.world, world, tempVector);
                    // pendingStage ends false if it was set or the body rests within one cell of
                    // the anchor.
                    if(GameState.pendingStage || MathUtil.magnitude3(tempVector[0], tempVector[1], tempVector[2]) < 0x10000)
                        GameState.pendingStage = false;
                }
                GameState.cameraSpeed = 5;
                GameState.cameraState = 2;
                world[2] = Geometry.heightAt(world[0], world[1]) + 16384;
                Entity.clearMarkers();
                dirty = true;
                if(GameState.gameMode == 0)
                {
                    MathUtil.copy(launchPoint, world);
                }
                GameState.hudVisible[2] = false;
                GameState.hudOffsets[2] = GameState.hudOffsetMax[2];
                GameState.inputLock = 0;
                begin(false, true, true);
            }
        }
        // Stores this tick's point in the preview, counting it as a bounce if one happened.
        recordSample(bounced);
    }

    /**
     * Snapshots this body, each actor on the active layer, each entity's animation fields and all
     * flags into their saved fields, then either launches at once (non-zero game mode) or, in mode
     * 0, keeps the flagstick state and shows the hero facing the heading.
     */
    public final void saveState()
    {
        MathUtil.copy(savedStart, launchPoint);
        savedHeading = heading;
        savedTilt = tilt;
        savedPhase = phase;
        for(int i = 0; i < Actor.count; i++)
        {
            if(Actor.actors[i].layer != GameState.activeLayer)
                continue;
            Actor actor;
            MathUtil.copy((actor = Actor.actors[i]).savedPosition, actor.world);
            actor.savedHeading = actor.heading;
            actor.savedTilt = actor.tilt;
            actor.savedPhase = actor.phase;
        }

        // The loop runs over flags.length, so entities must have at least as many slots as flags.
        for(int i = 0; i < Entity.flags.length; i++)
        {
            if(Entity.entities[i] != null)
            {
                Entity entity;
                (entity = Entity.entities[i]).savedSub = entity.sub;
                entity.savedFrame = entity.frame;
                entity.savedOffset = entity.offset;
                entity.savedTimer = entity.timer;
            }
            Entity.prevFlags[i] = Entity.flags[i];
        }

        Entity.clearDestroyed();
        if(GameState.gameMode != 0)
        {
            launch();
            return;
        }
        Entity.flagstickStood = Entity.flagstick.active;
        SceneController.setDirection(heading);
        Entity.hero.visible = true;
        Entity.hero.dirty = true;
    }

    /**
     * Turns the charge in phase into a live flight from launchPoint in state 0.
     */
    public final void launch() {
        if(!GameState.raceStarted)
            collectedMask = 0;
        GameState.inputLock = 30;
        // The start time is only taken when not paused.
        if(!GameState.paused)
            GameState.startTime = System.currentTimeMillis();
        GameState.playSound(-1, true);
        new Entity((byte)31, (byte)0, launchPoint[0], launchPoint[1], Geometry.heightAt(launchPoint[0], launchPoint[1]));
        state = 0;
        onCourse = true;
        wasAirborne = false;
        // Power folds phase at 26, so phase 40 gives 12; vibration is 200 + 600*power/26, from 200
        // at 0 to 800 at 26.
        int power = phase < 26 ? phase : 52 - phase;
        GameEngine.vibrate(200 + 600 * power / 26);
        // interpolate the launch speed from the curve table (16.16 fixed point)
        int scaled;
        // 7318349394477056 is 26 << 48, so the divisor is 26/(len - 1) in 16.16 and scaled =
        // power*(len - 1)/26; with 14 entries and power 13 that is 6.5, giving entry 6 and frac
        // 0.5.
        int frac = (scaled = (int)(((long)(power << 16) << 32) / (int)(7318349394477056L / (GameState.curveTable.length - 1 << 16) >> 16)
                >> 16)) & 0xffff;
        int entry = scaled >> 16;
        // Power 26 reads the last entry directly, where entry + 1 would run past the table.
        int speed = power != 26 ? (int)((long)GameState.curveTable[entry] * (65536 - frac) >> 16) + (int)((long)GameState.curveTable[entry + 1] * frac >> 16)
                : GameState.curveTable[GameState.curveTable.length - 1];
        int[] launchVelocity;
        (launchVelocity = new int[3])[0] = (speed * MathUtil.cos(tilt) >> 12) * MathUtil.cos(heading) >> 12;
        launchVelocity[1] = (speed * MathUtil.cos(tilt) >> 12) * MathUtil.cos(90 - heading) >> 12;
        launchVelocity[2] = speed * MathUtil.cos(90 - tilt) >> 12;
        MathUtil.copy(velocity, launchVelocity);
        MathUtil.copy(world, launchPoint);
        MathUtil.copy(savedPosition, world);
        moved = true;
        // -1 makes the first tile touched count as newly entered.
        lastTileType = -1;
    }

    /**
     * Resets the trajectory and simulates trailSteps preview steps from launchPoint at
     * GameState.speed, filling trail for drawing.
     */
    public final void begin(boolean resume, boolean aim, boolean snapHeading)
    {
        // Unless resuming, and except in game mode 0 with moveCount 6, the hero moves to
        // launchPoint when aiming and the view turns to the heading.
        if(!resume && (GameState.gameMode != 0 || GameState.moveCount != 6))
        {
            if(aim)
                Entity.hero.moveTo(Entity.player.launchPoint);
            SceneController.setDirection(heading);
        }
        if(GameState.gameMode == 0 && GameState.moveCount == 6)
            SceneController.endLevel(false);
        GameState.lastInputTime = System.currentTimeMillis();
        // Preview counters restart; trail[0] is the launch point, so sampling starts at slot 1.
        complete = false;
        targetIndex = -1;
        sampleIndex = 1;
        MathUtil.copy(trail[0], launchPoint);
        MathUtil.copy(world, launchPoint);
        int speed = GameState.speed;
        if(aim && Entity.anchor != null)
        {
            MathUtil.subtractInto(Entity.anchor.world, world, tempVector);
            GameState.travelDistance = MathUtil.magnitude3(tempVector[0], tempVector[1], tempVector[2]);
            if(!resume && snapHeading)
            {
                // round the heading to the nearest multiple of 45 degrees
                heading = MathUtil.angleOf(tempVector[1], tempVector[0]);
                // 112 gives sector 2 with remainder 22, so 90; 113 gives remainder 23, so 135.
                int sector = heading / 45;
                if(heading % 45 > 22)
                    sector++;
                heading = sector * 45;
                SceneController.setDirection(heading);
            }
        }
        // Each call with the anchor in view lowers wantedTrailSteps by 4, to no less than 5.
        if(aim && Entity.anchor != null && GameEngine.isInView(Entity.anchor.screen))
            if((GameState.wantedTrailSteps -= 4) < 5)
                GameState.wantedTrailSteps = 5;
        // Same split as launch, but at GameState.speed.
        tempVector[0] = (speed * MathUtil.cos(tilt) >> 12) * MathUtil.cos(heading) >> 12;
        tempVector[1] = (speed * MathUtil.cos(tilt) >> 12) * MathUtil.cos(90 - heading) >> 12;
        tempVector[2] = speed * MathUtil.cos(90 - tilt) >> 12;
        MathUtil.copy(velocity, tempVector);
        wasAirborne = false;
        moved = true;
        lastTileType = -1;
        bounceCount = 0;
        // The preview is step run trailSteps times; points are kept only if state is 1 or 2, and
        // step returns early once complete.
        for(int i = 0; i < GameState.trailSteps; i++)
            step();

        if(Entity.targetMarker != null && resume)
            Entity.targetMarker.visible = false;
    }

    /**
     * Stores one preview point per step until trailSteps is reached. bounceCount counts bounces
     * so far, and its value colours the dot.
     */
    private void recordSample(boolean hit)
    {
        if((state == 1 || state == 2) && !complete && (sampleIndex < GameState.trailSteps))
        {
            MathUtil.copy(trail[sampleIndex], world);
            if(hit)
                bounceCount++;
            // The colour is the bounce count including this point's bounce.
            sampleColor[sampleIndex] = bounceCount;
            sampleIndex++;
            if(sampleIndex == GameState.trailSteps)
            {
                complete = true;
            }
        }
    }

    /**
     * With 5 trail steps it picks a middle point (sampleIndex 5 gives trail[3]), otherwise the
     * last stored point.
     */
    public final int[] getTrailPoint()
    {
        if(GameState.trailSteps == 5)
            return trail[sampleIndex / 2 + 1];
        else
            return trail[sampleIndex - 1];
    }

    public final void paintTrail(Graphics g)
    {
        int[] dot = new int[3];
        // frameCounter % 6 cycles 0..5, and fracFixed is that over 6 in 16.16, so dots slide
        // along each segment as the animation plays.
        int fracFixed = (int)(((long)(GameState.frameCounter % 6 << 16) << 32) / 393216L >> 16);
        // One dot per trail segment, so sampleIndex - 1 dots.
        int[] dotsX = new int[sampleIndex];
        int[] dotsY = new int[sampleIndex];
        g.setColor(0xFF000000);
        for(int i = 0; i < sampleIndex - 1; i++)
        {
            // Dot i slides from trail[i] toward trail[i + 1] by the frame fraction; z is lowered
            // 0.25 cell for projection and then restored.
            MathUtil.lerpVec(dot, trail[i], trail[i + 1], fracFixed);
            int[] dotScreen = new int[2];
            dot[2] -= 16384;
            SceneController.isoToScreen(dot, dotScreen);
            dot[2] += 16384;
            // Converted to camera space.
            dotsX[i] = dotScreen[0] - GameState.cameraX;
            dotsY[i] = dotScreen[1] - GameState.cameraY;
        }

        for(int i = 0; i < sampleIndex - 1; i++)
        {
            // 3x3 squares centred on each dot, coloured by bounce count modulo the palette size.
            g.setColor(GameState.palette[sampleColor[i] % GameState.palette.length]);
            g.fillRect(dotsX[i] - 1, dotsY[i] - 1, 3, 3);
        }

        // The marker takes a fresh screen array each frame while a target exists, and is hidden
        // otherwise.
        if(Entity.targetMarker != null)
        {
            if(targetIndex >= 0)
            {
                int[] targetScreen = new int[2];
                SceneController.isoToScreen(targetPoint, targetScreen);
                Entity.targetMarker.visible = true;
                Entity.targetMarker.screen = targetScreen;
                return;
            }
            Entity.targetMarker.visible = false;
        }
    }

    public final void paintHint(Graphics g)
    {
        // Only while aiming (state 1, phase negative) with both HUD values 0, no menu and no
        // pause.
        if(state == 1 && phase < 0 && GameState.hudA == 0 && GameState.hudB == 0 && !GameState.menuOpen)
            if(!GameState.paused)
                GameState.font.drawString(g, GameState.texts[193], 88, 219, 33);
    }

    /**
     * Finds where the step from world to position meets the wall given as {cellX, cellY, bits},
     * writes x, y and z into hitPoint and returns that array.
     */
    private int[] slideAlongWall(int[] wall)
    {
        int dx = position[0] - world[0];
        int dy = position[1] - world[1];
        int dz = position[2] - world[2];
        if((wall[2] & 0xf00) != 0)
        {
            // diagonal wall: intersect the path with the cell diagonal
            int backX = -dx;
            int backY = -dy;
            int x0 = wall[0] << 16;
            int y0 = wall[1] << 16;
            int x1 = wall[0] + 1 << 16;
            int y1 = wall[1] + 1 << 16;
            // 0x300 uses the diagonal from (x, y) to (x + 1, y + 1); 0xc00 moves the ends to (x +
            // 1, y) and (x, y + 1).
            if((wall[2] & 0xc00) != 0)
            {
                x0 += 0x10000;
                x1 -= 0x10000;
            }
            // Two-line intersection: wallCross and pathCross are the cross products of each line's
            // end points, and det the cross product of the two directions.
            int wallCross = (int)((long)x0 * y1 >> 16) - (int)((long)x1 * y0 >> 16);
            int pathCross = (int)((long)world[0] * position[1] >> 16) - (int)((long)position[0] * world[1] >> 16);
            int det;
            // Near-parallel lines (|det| under 1024) keep the candidate point.
            if(((det = (int)((long)(x0 - x1) * backY >> 16) - (int)((long)(y0 - y1) * backX >> 16)) < 0 ? -det : det) < 1024)
            {
                hitPoint[0] = position[0];
                hitPoint[1] = position[1];
            } else
            {
                // x = (wallCross*backX - pathCross*(x0 - x1)) / det, and y likewise with backY and
                // (y0 - y1); the numerator is shifted up 32 bits before dividing to stay in 16.16.
                hitPoint[0] = (int)(((long)((int)((long)wallCross * backX >> 16) - (int)((long)pathCross * (x0 - x1) >> 16)) << 32) / det >> 16);
                hitPoint[1] = (int)(((long)((int)((long)wallCross * backY >> 16) - (int)((long)pathCross * (y0 - y1) >> 16)) << 32) / det >> 16);
            }
            // Kept at least 1/64 cell (1024) inside the cell.
            if(hitPoint[0] < (wall[0] << 16) + 1024)
                hitPoint[0] = (wall[0] << 16) + 1024;
            else if(hitPoint[0] >= (wall[0] + 1 << 16) - 1024)
                hitPoint[0] = (wall[0] + 1 << 16) - 1024;
            if(hitPoint[1] < (wall[1] << 16) + 1024)
                hitPoint[1] = (wall[1] << 16) + 1024;
            else if(hitPoint[1] >= (wall[1] + 1 << 16) - 1024)
                hitPoint[1] = (wall[1] + 1 << 16) - 1024;
            // The diagonal as y = slope*x + intercept, slope 1 for 0x300 and -1 for 0xc00.
            int slope = (wall[2] & 0xc00) != 0 ? -1 : 1;
            int intercept = y0 - slope * x0;
            boolean above = world[1] > slope * world[0] + intercept;
            // If clamping left the hit on the far side from world, it is mirrored across the
            // diagonal within its cell, first nudged 2048 toward world's side when within 1024 of
            // the line.
            if(above != (hitPoint[1] > slope * hitPoint[0] + intercept))
            {
                int fracX = hitPoint[0] & 0xffff;
                int fracY = hitPoint[1] & 0xffff;
                if((wall[2] & 0xc00) != 0)
                {
                    if((0x10000 - fracX - fracY < 0 ? -(0x10000 - fracX - fracY) : 0x10000 - fracX - fracY) < 1024)
                        if(above)
                        {
                            fracX -= 2048;
                            fracY -= 2048;
                        } else
                        {
                            fracX += 2048;
                            fracY += 2048;
                        }
                    // Mirror across x + y = 1: the new x fraction is 1 - fracY and the new y
                    // fraction 1 - fracX.
                    hitPoint[0] = (hitPoint[0] & 0xffff0000) + 0x10000 - fracY;
                    hitPoint[1] = (hitPoint[1] & 0xffff0000) + 0x10000 - fracX;
                } else
                {
                    if((fracX - fracY < 0 ? -(fracX - fracY) : fracX - fracY) < 1024)
                        if(above)
                        {
                            fracX += 2048;
                            fracY -= 2048;
                        } else
                        {
                            fracX -= 2048;
                            fracY += 2048;
                        }
                    // Mirror across x = y: the two fractions swap.
                    hitPoint[0] = (hitPoint[0] & 0xffff0000) + fracY;
                    hitPoint[1] = (hitPoint[1] & 0xffff0000) + fracX;
                }
            }
            int hitDx = hitPoint[0] - world[0];
            int hitDy = hitPoint[1] - world[1];
            // z is the step's height at the hit, by the larger of the step's x and y travel, so
            // the divisor is never the smaller or zero component.
            if(hitDx == 0 && hitDy == 0)
                hitPoint[2] = world[2];
            else if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
            {
                hitPoint[2] = world[2] + (int)(((long)(int)((long)hitDx * dz >> 16) << 32) / dx >> 16);
            } else
            {
                hitPoint[2] = world[2] + (int)(((long)(int)((long)hitDy * dz >> 16) << 32) / dy >> 16);
            }
        } else
        {
            // Axis walls: the hit lies on the cell's -y or +y edge (sides 0, 2) or its -x or +x
            // edge (sides 1, 3), with the other coordinates scaled by travel over the step; at a
            // corner the x pass runs last and wins. World (2.5, 3.2) to (2.9, 4.2) cells against
            // side 2 of cell (2, 3) gives y = 4.0, travel 0.8 of dy 1.0, so x = 2.5 + 0.8*0.4 =
            // 2.82.
            if((wall[2] & 0x33) != 0)
            {
                hitPoint[1] = (wall[1] << 16) + ((wall[2] & 3) != 0 ? 0 : 0x10000);
                int travel = hitPoint[1] - world[1];
                hitPoint[0] = world[0] + (int)(((long)(int)((long)travel * dx >> 16) << 32) / dy >> 16);
                hitPoint[2] = world[2] + (int)(((long)(int)((long)travel * dz >> 16) << 32) / dy >> 16);
            }
            if((wall[2] & 0xcc) != 0)
            {
                hitPoint[0] = (wall[0] << 16) + ((wall[2] & 0xc0) != 0 ? 0 : 0x10000);
                int travel = hitPoint[0] - world[0];
                hitPoint[1] = world[1] + (int)(((long)(int)((long)travel * dy >> 16) << 32) / dx >> 16);
                hitPoint[2] = world[2] + (int)(((long)(int)((long)travel * dz >> 16) << 32) / dx >> 16);
            }
            // Clamped into [cell, cell + 1) on both axes.
            if(hitPoint[0] < wall[0] << 16)
                hitPoint[0] = wall[0] << 16;
            else if(hitPoint[0] >= wall[0] + 1 << 16)
                hitPoint[0] = (wall[0] + 1 << 16) - 1;
            if(hitPoint[1] < wall[1] << 16)
                hitPoint[1] = wall[1] << 16;
            else if(hitPoint[1] >= wall[1] + 1 << 16)
                hitPoint[1] = (wall[1] + 1 << 16) - 1;
        }
        return hitPoint;
    }

    /**
     * Checks the tile at (x, y) for a wall crossed when leaving through side, given prevSide, the
     * direction of the previous crossing (-1 before any); end is -1 at the start point, 1 at the
     * end point, 0 for a cell passed through, where only the cell of (x, y) matters. Found bits
     * are ORed into contactBuffer, which is returned.
     */
    private int[] probeSide(int x, int y, int side, int prevSide, int end)
    {
        int tile;
        if(((tile = Geometry.tileMaskAt(x, y)) & 0xf00) != 0)
        {
            boolean hit = false;
            // A passed cell crosses its diagonal when entry and exit lie on opposite halves; the
            // cell was entered through the side opposite prevSide. For 0xc00, directions 0 and 3
            // mean entering through the x + y > 1 half and leaving through the other, directions 1
            // and 2 the reverse; for 0x300 the pairs are 0, 1 and 2, 3.
            if(end == 0)
            {
                if((tile & 0xc00) != 0)
                {
                    if((side == 0 || side == 3) && (prevSide == 0 || prevSide == 3))
                        hit = true;
                    if((side == 2 || side == 1) && (prevSide == 2 || prevSide == 1))
                        hit = true;
                }
                if((tile & 0x300) != 0)
                {
                    if((side == 0 || side == 1) && (prevSide == 0 || prevSide == 1))
                        hit = true;
                    if((side == 2 || side == 3) && (prevSide == 2 || prevSide == 3))
                        hit = true;
                }
            } else
            if((tile & 0xc00) != 0)
            {
                if((x & 0xffff) + (y & 0xffff) > 0x10000)
                {
                    if(((side == 0 || side == 3) && end == -1) || ((prevSide == 2 || prevSide == 1) && end == 1))
                        hit = true;
                } else
                if(((prevSide == 0 || prevSide == 3) && end == 1) || ((side == 2 || side == 1) && end == -1))
                    hit = true;
            } else
            if(0x10000 - (x & 0xffff) + (y & 0xffff) > 0x10000)
            {
                if(((side == 0 || side == 1) && end == -1) || ((prevSide == 2 || prevSide == 3) && end == 1))
                    hit = true;
            } else
            if(((prevSide == 0 || prevSide == 1) && end == 1) || ((side == 2 || side == 3) && end == -1))
                hit = true;
            if(hit)
            {
                contactBuffer[0] = x >> 16;
                contactBuffer[1] = y >> 16;
                // The whole high byte of the tile mask goes in, so every diagonal bit of the tile
                // is recorded.
                contactBuffer[2] |= tile & 0xff00;
                return contactBuffer;
            }
        } else
        if(end <= 0 && (tile & 1 << (side << 1)) != 0)
        {
            contactBuffer[0] = x >> 16;
            contactBuffer[1] = y >> 16;
            contactBuffer[2] |= tile & 3 << (side << 1);
        }
        return contactBuffer;
    }

    /**
     * Ground under position lowered by 1 cell - 2*clearance: 1 cell right at the anchor, 0.5 cell
     * at clearance 0x4000, none at the half-cell edge (0x8000).
     */
    private int getGroundLevel()
    {
        int ground = Geometry.heightAt(position[0], position[1]);
        return ground - (0x10000 - (int)(((long)clearance << 32) / 32768L >> 16));
    }
}
