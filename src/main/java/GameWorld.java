/*
 * Keeps the world's entities in a doubly linked list whose head is Entity.head, or
 * GameState.sceneHead while GameState.currentState is 28, ordered by the pairwise rule in
 * drawsAfter. insertSorted places new entities, and updateWorld re-bubbles those flagged
 * keepSorted at the end of each tick. updateWorld is the per-tick driver: it steps the player,
 * unlinks expired entities, runs kind-specific logic and calls the helpers here for oscillating
 * parts, level scripts, drifting point fields, effect slots and the checkpoint race. All state is
 * static and lives in Entity and GameState arrays indexed by entity index, script index or slot
 * number. Call order matters: startLevel clears the list and path slots before loadLevel and
 * allocPath fill them, and initRace must run before the kind-105 branch or endRace reads the race
 * arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every method is static; entity state is reached through Entity's and GameState's static fields
 * and through entity references.
 */
final class GameWorld extends Entity {

    /**
     * Returns true when a belongs after b in the list; insertSorted and the keepSorted pass both
     * test it. Rules are tried in priority order: kind 83, then two entities of kind 70 or less,
     * then mode 99 in that band, then pairs above kind 70, then plain kind order. Argument order
     * matters, because some groups answer true in both directions, so a newcomer from such a group
     * lands after every existing member.
     */
    private static boolean drawsAfter(final Entity a, final Entity b) {
        // Kind 83 is tested on a first, so two kind-83 entities always report true and a new one
        // goes behind all existing ones.
        if (a.kind == 83) {
            return true;
        } else if (b.kind == 83) {
            return false;
        }

        // Both in the low band (kind 70 or less). If exactly one has mode 99, the nested tests
        // fall through to the mode-99 check further down.
        if (a.kind <= 70 && b.kind <= 70) {
            if (a.mode == 99 && b.mode == 99) {
                // Two mode-99 low-band entities are ordered by screen y, larger y later; equal y
                // returns false, so a newcomer is inserted ahead of an equal one.
                if (a.screen[1] > b.screen[1])
                    return true;
                else
                    return false;
            } else if (a.mode != 99 && b.mode != 99) {
                // Neither has mode 99. Kinds above 40 go after kinds below 40, and among
                // themselves report true in both directions. Kind exactly 40 fails both side tests
                // and falls to the plain kind comparison: against 45, the 45 goes later.
                if (a.kind > 40 && b.kind > 40) {
                    return true;
                } else if (a.kind > 40 && b.kind < 40) {
                    return false;
                } else if (b.kind > 40 && a.kind < 40) {
                    return true;
                } else if (a.kind > b.kind) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Reached when a mode-99 low-band entity meets an entity of the other mode or of the
        // higher band; the mode-99 one goes later, with a tested first.
        if (a.kind <= 70 && a.mode == 99) {
            return true;
        } else if (b.kind <= 70 && b.mode == 99) {
            return false;
        }

        else if (a.kind > 70 && b.kind > 70) {
            // Both above kind 70: kind 102 goes before everything else in this band, with a tested
            // first, so two kind-102 entities report false.
            if (a.kind == 102) {
                return false;
            } else if (b.kind == 102) {
                return true;
            } else if ((a.kind == 101 && b.kind == 71) || (b.kind == 101 && a.kind == 71)) {
                if (a.world[1] > b.world[1]) {
                    return true;
                } else {
                    return false;
                }
            } else if (a.kind < 103 || b.kind < 103) {

                // At least one is below 103, so the pair is ordered by world x + y. Example: a at
                // (3, 2) units sums to 327680 and b at (1, 3) to 262144, so a goes later; equal
                // sums put a first.
                final int[] a2 = a.world;
                final int[] b2 = b.world;

                // While the player is in state 1, kind 71 and the golfer (kind 72) swap their
                // order depending on the golfer's sub 14 or 15.
                if (Entity.player != null && Entity.player.state == 1
                        && (a.kind == 71 || b.kind == 71)
                        && Entity.hero != null
                        && (a.kind == 72 || b.kind == 72)) {
                    // Golfer sub 14 or 15 puts kind 71 first; any other sub puts it last, whatever
                    // the positions.
                    if (Entity.hero.sub == 15 || Entity.hero.sub == 14) {
                        if (a.kind == 71)
                            return false;
                        else
                            return true;
                    } else if (a.kind == 71) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (a.kind == 71 && ((Vehicle)a).state == 1) {
                    // A kind-71 Vehicle in state 1 uses launchPoint instead of world, biased by 16384 (a
                    // quarter unit) so it wins near ties.
                    if (((Vehicle)a).launchPoint[0] + ((Vehicle)a).launchPoint[1] + 16384 > b2[0] + b2[1]) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (b.kind == 71 && ((Vehicle)b).state == 1) {
                    // Mirror of the case above with b as the vehicle: a must exceed the vehicle's
                    // biased sum to go later. Any kind-71 entity reaching these casts must be a
                    // Vehicle, or the cast throws ClassCastException.
                    if (a2[0] + a2[1] > ((Vehicle)b).launchPoint[0] + ((Vehicle)b).launchPoint[1] + 16384) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (a2[0] + a2[1] > b2[0] + b2[1]) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Both at kind 103 or above: higher kind goes later, equal kinds return false.
                if (a.kind > b.kind) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (a.kind > b.kind) {
            // One entity in each band with no mode 99 in play: plain kind order, so the entity
            // above kind 70 always goes after the low-band one.
            return true;
        } else {
            return false;
        }
    }

    /**
     * The node walked is sceneHead in scene 28 and head otherwise. Every link and head update
     * below must pick the same node. current is placed ahead of the first node for which
     * drawsAfter(current, node) is false, or appended at the tail.
     */
    public static void insertSorted(final Entity current) {
        // The walk stops at the first node the newcomer does not belong after, so the result is
        // ordered only if the list was already in drawsAfter order; the cost grows linearly with
        // list length.
        Entity node = Entity.head;
        if (GameState.currentState == 28)
            node = GameState.sceneHead;
        while (node != null) {
            if (!drawsAfter(current, node)) {
                // The predecessor's next, or the head pointer when node was first, is redirected
                // before node.prev is overwritten, because both steps read the old node.prev.
                if (node.prev != null) {
                    node.prev.next = current;
                } else if (GameState.currentState == 28) {
                    GameState.sceneHead = current;
                } else {
                    Entity.head = current;
                }
                current.prev = node.prev;
                node.prev = current;
                current.next = node;
                break;
            } else if (node.next == null) {
                // Every node reported that current belongs after it, so current becomes the tail
                // with next cleared explicitly.
                node.next = current;
                current.prev = node;
                current.next = null;
                break;
            } else {
                node = node.next;
            }
        }

        // Only reached when the node was empty: current becomes the sole element. Its prev and
        // next are not reset here.
        if (node == null) {
            if (GameState.currentState == 28) {
                GameState.sceneHead = current;
            } else {
                Entity.head = current;
            }
        }
    }

    /**
     * Swaps two neighbours so that entity, which must be owner.next on entry, ends up directly
     * before owner. owner.prev and entity.next are read before they are overwritten, and the head
     * pointer chosen follows the same scene-28 rule as insertSorted.
     */
    private static void moveAfter(final Entity owner, final Entity entity) {
        entity.prev = owner.prev;
        if (owner.prev != null) {
            owner.prev.next = entity;
        } else if (GameState.currentState == 28) {
            GameState.sceneHead = entity;
        } else {
            Entity.head = entity;
        }
        // The node that followed entity now follows owner, so its back link must point to owner.
        if (entity.next != null) entity.next.prev = owner;
        owner.next = entity.next;
        entity.next = owner;
        owner.prev = entity;
    }

    /**
     * Appends entity at the next free slot of Entity.entities and zeroes its flag word, which
     * later code ORs bit fields into. The index is returned cast to byte, so an index of 200 comes
     * back as −56; the table's length is the only bound on Entity.count.
     */
    public static byte addEntity(final Entity entity) {
        final int index = Entity.count;
        Entity.count++;
        Entity.entities[index] = entity;
        Entity.flags[index] = 0;
        return (byte) index;
    }

    /**
     * Registers an oscillating part for entity in a new seven-int record of Entity.data: origin x
     * and y, signed speed, rest offset, limit for negative speed (frame), limit for positive speed
     * (range) and mode bits. The slot number is stored in bits 12–15 of the entity's flag word,
     * where drawPart, updatePart and snapPart read it back. The entity is then moved to its rest
     * offset.
     */
    public static void attachPart(final Entity entity, final int frame, final int range, int speed, int offset, final int mode) {
        // Low four bits of the flag word hold the side; angles below use 45° per side step.
        final int side = Entity.flags[entity.index] & 15;

        // Values of 100 and above encode negatives: 130 becomes −30. The speed below uses the same
        // rule.
        if (offset >= 100)
            offset = 100 - offset;

        // offset counts quarter units: 4 gives 65536, one unit.
        final int z = offset << 14;

        if (speed >= 100)
            speed = 100 - speed;

        // Example: speed 50 gives 16350 per updatePart call, about a quarter unit; speed 130
        // becomes −30 and gives −9810.
        final int s = speed * 327;

        // Slots are handed out in order; nothing in this class lowers slotCount.
        final int index = Entity.slotCount;
        Entity.slotCount++;

        Entity.data[7 * index] = entity.world[0];
        Entity.data[7 * index + 1] = entity.world[1];
        Entity.data[7 * index + 2] = s;
        Entity.data[7 * index + 3] = z;
        Entity.data[7 * index + 4] = frame;
        Entity.data[7 * index + 5] = range;
        // Bit 1 records that the starting speed was negative, so snapPart can restore the original
        // direction after reversals.
        Entity.data[7 * index + 6] = mode | (s < 0 ? 1 : 0) << 1;

        // A non-zero rest offset moves the entity along side + 4, the direction opposite to side.
        // The two shifts by 6 split one shift by 12 around the multiply so the product stays
        // within int range.
        if (z != 0) {
            final int x = (z >> 6) * MathUtil.cos(45 * (side + 4)) >> 6;
            final int y = (z >> 6) * MathUtil.cos(90 - 45 * (side + 4)) >> 6;
            moveBy(entity.index, x, y);
        }

        // ORs without clearing, so bits 12–15 must be zero beforehand, as addEntity leaves them; a
        // slot number above 15 is cut to its low four bits.
        Entity.flags[entity.index] |= (index << 12) & 61440;
    }

    /**
     * Draws the travel range of an oscillating part as two line pairs. The start point is the
     * part's origin shifted by size along the direction 90° past side. One line runs from there
     * along side for the negative-speed limit, and the other along side + 4 for the positive-speed
     * limit.
     */
    public static void drawPart(final Graphics g, final int owner, final int size) {
        final int side = Entity.flags[owner] & 15;
        final int index = (Entity.flags[owner] & 61440) >> 12;

        final int[] world = new int[3];
        world[0] = Entity.data[7 * index] + (size * MathUtil.cos(45 * (side + 2)) >> 12);
        world[1] = Entity.data[7 * index + 1] + (size * MathUtil.cos(90 - 45 * (side + 2)) >> 12);
        // Each point's height comes from Geometry.heightAt at its own x and y, so both lines
        // follow the ground rather than the entity's height.
        world[2] = Geometry.heightAt(world[0], world[1]);

        final int dx1 = (Entity.data[7 * index + 4] >> 6) * MathUtil.cos(45 * side) >> 6;
        final int dy1 = (Entity.data[7 * index + 4] >> 6) * MathUtil.cos(90 - 45 * side) >> 6;
        final int[] end1 = new int[3];
        end1[0] = world[0] + dx1;
        end1[1] = world[1] + dy1;
        end1[2] = Geometry.heightAt(world[0] + dx1, world[1] + dy1);
        HudPainter.drawLinePair(g, world, end1, -5548243, 0xFF000000);

        final int dx2 = (Entity.data[7 * index + 5] >> 6) * MathUtil.cos(45 * (side + 4)) >> 6;
        final int dy2 = (Entity.data[7 * index + 5] >> 6) * MathUtil.cos(90 - 45 * (side + 4)) >> 6;
        final int[] end2 = new int[3];
        end2[0] = world[0] + dx2;
        end2[1] = world[1] + dy2;
        end2[2] = Geometry.heightAt(world[0] + dx2, world[1] + dy2);

        HudPainter.drawLinePair(g, world, end2, -5548243, 0xFF000000);
    }

    /**
     * Advances an oscillating part one step and turns it around at its limits. Motion runs only
     * when mode bit 0 is clear or bit 2 is set. Bit 2 is set by the kind-93 ride code and cleared
     * by snapPart. A bit-0 part moving this way heads back to its rest point and snaps there once
     * within one step of it, unless the player is riding it (state 2 on this index).
     */
    public static void updatePart(final int owner) {
        final int index = (Entity.flags[owner] & 61440) >> 12;

        if ((Entity.data[7 * index + 6] & 1) == 0 || (Entity.data[7 * index + 6] & 4) != 0) {
            final int side = Entity.flags[owner] & 15;

            final int x = Entity.data[index * 7];
            final int y = Entity.data[index * 7 + 1];
            final int speed = Entity.data[index * 7 + 2];
            final int z = Entity.data[index * 7 + 3];
            final int frame = Entity.data[index * 7 + 4];
            final int range = Entity.data[index * 7 + 5];

            // Positive speed steps along side + 4, negative speed along side, matching the
            // directions drawPart uses for range and frame.
            final int stepX = (speed >> 6) * MathUtil.cos(45 * (side + 4)) >> 6;
            final int stepY = (speed >> 6) * MathUtil.cos(90 - 45 * (side + 4)) >> 6;

            moveBy(owner, stepX, stepY);

            // The dot product of the displacement from the origin with this step is positive only
            // while the part moves away from its origin, so the limit test is skipped on the way
            // back and a just-reversed part is not flipped again. The long casts with shift 16
            // keep the products within int range.
            if ((int)((long)(Entity.entities[owner].world[0] - x) * stepX >> 16) + (int)((long)(Entity.entities[owner].world[1] - y) * stepY >> 16) > 0) {
                final int dist = MathUtil.magnitude(Entity.entities[owner].world[0] - x, Entity.entities[owner].world[1] - y);

                // Outward travel is capped by range for positive speed and by frame for negative
                // speed. Example: with range 131072 the speed flips once the part is more than two
                // units out and still moving outward.
                if ((speed > 0 && dist > range) || (speed < 0 && dist > frame)) {
                    Entity.data[index * 7 + 2] = -Entity.data[index * 7 + 2];
                }
            }

            // Bit-0 parts aim for the rest point, the origin plus the rest offset along side + 4,
            // and snap when it lies within one step.
            if ((Entity.data[7 * index + 6] & 1) != 0 && (Entity.player.state != 2 || Entity.player.index != owner)) {
                int tx = x;
                int ty = y;

                if (z != 0) {
                    tx += (z >> 6) * MathUtil.cos(45 * (side + 4)) >> 6;
                    ty += (z >> 6) * MathUtil.cos(90 - 45 * (side + 4)) >> 6;
                }

                final int targetDist = MathUtil.magnitude(
                    tx - Entity.entities[owner].world[0],
                    ty - Entity.entities[owner].world[1]
                );

                if (targetDist <= speed) {
                    snapPart(owner);
                }
            }
        }
    }

    /**
     * Shifts entity owner by dx, dy in every place that stores its position: its world x and y,
     * both x/y pairs of its four-int block in Entity.positions, and the four corner pairs of its
     * Entity.paths outline when present. The height is re-read from Geometry.heightAt, at the
     * midpoint of outline corners 0 and 3 when an outline exists, and the entity is marked dirty.
     */
    private static void moveBy(final int owner, final int dx, final int dy) {
        int i;
        Entity.entities[owner].world[0] += dx;
        Entity.entities[owner].world[1] += dy;

        // positions holds four ints per entity, so owner's block starts at owner·4.
        i = owner << 2;
        Entity.positions[i] += dx;

        i = (owner << 2) + 1;
        Entity.positions[i] += dy;

        i = (owner << 2) + 2;
        Entity.positions[i] += dx;

        i = (owner << 2) + 3;
        Entity.positions[i] += dy;

        if (Entity.paths[owner] != null) {
            Entity.paths[owner][0] += dx;
            Entity.paths[owner][1] += dy;
            Entity.paths[owner][2] += dx;
            Entity.paths[owner][3] += dy;
            Entity.paths[owner][4] += dx;
            Entity.paths[owner][5] += dy;
            Entity.paths[owner][6] += dx;
            Entity.paths[owner][7] += dy;

            // Midpoint of the first and last corner pairs: corners (0, 0) and (2, 2) units give
            // (1, 1).
            int midX = (Entity.paths[owner][0] + Entity.paths[owner][6]) / 2;
            int midY = (Entity.paths[owner][1] + Entity.paths[owner][7]) / 2;

            Entity.entities[owner].world[2] = Geometry.heightAt(midX, midY);
        } else {
            Entity.entities[owner].world[2] = Geometry.heightAt(Entity.entities[owner].world[0], Entity.entities[owner].world[1]);
        }

        Entity.entities[owner].dirty = true;
    }

    /**
     * Places the part exactly on its rest point, then restores the speed's original sign from mode
     * bit 1 and clears bit 2, which halts a bit-0 part until bit 2 is set again.
     */
    public static void snapPart(final int owner) {
        final int index = (Entity.flags[owner] & 61440) >> 12;
        final int side = Entity.flags[owner] & 15;

        final int x = Entity.data[index * 7];
        final int y = Entity.data[index * 7 + 1];
        final int z = Entity.data[index * 7 + 3];

        int tx = x;
        int ty = y;

        if (z != 0) {
            tx += (z >> 6) * MathUtil.cos(45 * (side + 4)) >> 6;
            ty += (z >> 6) * MathUtil.cos(90 - 45 * (side + 4)) >> 6;
        }

        moveBy(owner, tx - Entity.entities[owner].world[0], ty - Entity.entities[owner].world[1]);

        // The magnitude is kept and the sign taken from bit 1: a part created with speed 130 (−30)
        // starts toward side again after every snap.
        Entity.data[index * 7 + 2] = (Entity.data[index * 7 + 2] < 0 ? -Entity.data[index * 7 + 2] : Entity.data[index * 7 + 2])
            * ((Entity.data[index * 7 + 6] & 2) == 0 ? 1 : -1);
        Entity.data[index * 7 + 6] &= -5;
    }

    /**
     * Releases every entity in Entity.list: timer 0 makes updateWorld unlink it when its walk
     * reaches it, and active is cleared. The matching script words are zeroed, the list is
     * emptied, and pendingState is set to 29.
     */
    public static void clearList() {
        for (int i = 0; i < Entity.listCount; i++) {
            Entity.list[i].timer = 0;
            Entity.list[i].active = false;
            Entity.list[i] = null;
            Entity.script[i] = 0;
        }
        Entity.listCount = 0;
        Entity.pendingState = 29;
    }

    /**
     * Resets the level flags and the player, rebuilds the scripted objects of the first level
     * block, seeds one 12-point drifting field, then resets the timer, lives, score and bonus
     * counters.
     */
    public static void startLevel() {
        GameState.levelEnded = false;
        GameState.campaignComplete = false;
        GameState.resultPageShown = false;
        GameState.replayActive = false;

        Entity.player.active = true;
        Entity.carried = false;

        // clearArrays must come before allocPath so the new field takes slot 0 of the five.
        clearList();
        clearArrays();
        Entity.level = 0;
        // Byte 0 of the script data is skipped; loadLevel reads the first block from offset 1.
        Entity.scriptOffset = 1;

        final int path = allocPath(12);
        loadLevel(Entity.level);

        // The zero-filled bounds from allocPath are replaced by a fixed quad with corners (0, 0),
        // (2, 0), (2, 3) and (0, 3) in units. It is set before the loop because randomizePoint
        // reads it.
        Entity.pathBounds[path] = new int[8];
        Entity.pathBounds[path][0] = 0;
        Entity.pathBounds[path][1] = 0;
        Entity.pathBounds[path][2] = 131072;
        Entity.pathBounds[path][3] = 0;
        Entity.pathBounds[path][4] = 131072;
        Entity.pathBounds[path][5] = 196608;
        Entity.pathBounds[path][6] = 0;
        Entity.pathBounds[path][7] = 196608;

        for (int i = 0; i < Entity.pathCounts[path]; i++) {
            // randomizePoint also sets the speed and size. The x and y it picks are then
            // overwritten with path uniform position inside the rectangle.
            randomizePoint(path, i, 0);

            final int rand1 = GameState.random.nextInt();
            // r1 lies from 0 to 131071, so x falls within the first two units of the quad; r2
            // below spans three units of y.
            int r1 = (rand1 < 0 ? -rand1 : rand1) % (65536 << 1);
            Entity.pathX[path][i] = Entity.pathBounds[path][0] + r1;

            final int rand2 = GameState.random.nextInt();
            int r2 = (rand2 < 0 ? -rand2 : rand2) % (65536 * 3);
            Entity.pathY[path][i] = Entity.pathBounds[path][1] + r2;
        }

        Entity.currentPath = path;
        Entity.timeLeft = 180000;
        Entity.timeMax = 180000;
        Entity.lives = 7;

        GameState.score = 0;
        MenuScreens.setViewMode(2);
        GameState.carryOver = false;
        GameState.coins = 0;
        GameState.lastScore = 0;
        GameState.bonusA = 0;
        GameState.bonusB = 0;
    }

    /**
     * Reads the level block at Entity.scriptOffset, which ends at the next byte 14. Each record
     * may create a placed object and carries a script that is copied into Entity.scripts and run
     * at once. Opcode 17 makes a kind-101 mover and opcode 15 a kind-102 object. On success
     * scriptOffset moves past the terminator so the next call reads the following block; an empty
     * block returns false and changes nothing.
     */
    public static boolean loadLevel(final int level) {
        final int size = findByte(Entity.scriptOffset, 14, Entity.scriptData);
        // A zero distance means the byte at scriptOffset is itself 14, an empty block.
        if (size == 0)
            return false;

        // The first record needs no opcode 17, so the count starts at 1 and each 17 adds one.
        // Stepping by opcode length keeps operand bytes equal to 17 from counting; a length of 0
        // or less falls back to one byte.
        int scriptCount = 1;
        int pos = Entity.scriptOffset + 1;
        while (pos < Entity.scriptData.length && Entity.scriptData[pos] != 14) {
            if (Entity.scriptData[pos] == 17) {
                scriptCount++;
            }

            int opLength = GameEngine.getOpcodeLength(Entity.scriptData[pos]);
            if (opLength > 0)
                pos += opLength;
            else
                pos++;
        }

        Entity.scripts = new byte[scriptCount][];
        Entity.scriptPos = new byte[scriptCount];

        int i = Entity.scriptOffset + 1;
        for (int s = 0; s < scriptCount; s++) {
            // Record 0 ends at the next byte 16 and later records at the next byte 18; the length
            // includes the header, which is removed below.
            int recordLength = findByte(i, s == 0 ? 16 : 18, Entity.scriptData);

            int header = 0;
            if (Entity.scriptData[i] == 15 || Entity.scriptData[i] == 17) {
                // Coordinates are signed bytes scaled by 8192, an eighth of a unit: byte 16 gives
                // 131072 (two units) and byte −8 gives −65536.
                int x = (Entity.scriptData[i + 1] << 16) >> 3;
                int y = (Entity.scriptData[i + 2] << 16) >> 3;

                if (Entity.scriptData[i] == 17) {
                    int start = Entity.scriptData[i + 3] & 0xFF;
                    int end = Entity.scriptData[i + 4] & 0xFF;
                    int direction = Entity.scriptData[i + 5] & 0xFF;

                    // The object is placed back along x by the distance between start and end. The
                    // sign depends on direction 0 versus the other directions.
                    int x2 = x - (((direction == 0 ? start - end : end - start) << 16));
                    final Entity mover = new Entity((byte)101, (byte)0, x2, y, Geometry.heightAt(x2, y));

                    // Example: start 2, end 5, direction 0 places the mover three units further
                    // along x, x2 = x + 196608. frames keeps start in bits 4–7 and direction in
                    // bits 0–3, each cut to four bits.
                    Entity.frames[mover.index] = 0;
                    Entity.frames[mover.index] |= (start << 4) & 240;
                    Entity.frames[mover.index] |= direction & 15;

                    Entity.script[s] = 0;

                    // header counts the bytes before the script body: opcode, x and y, plus start,
                    // end and direction for opcode 17.
                    header = 6;
                } else {
                    new Entity((byte)102, (byte)0, x, y, Geometry.heightAt(x, y));
                    header = 3;
                }
            }

            Entity.scriptPos[s] = 0;
            int scriptLength = recordLength - header;
            int scriptStart = i + header;
            Entity.scripts[s] = new byte[scriptLength];
            for (int j = 0; j < scriptLength; j++) {
                Entity.scripts[s][j] = Entity.scriptData[scriptStart + j];
            }

            // Running the script now loads its first command word, so stepScript has a tick count
            // to compare against from its first call.
            runScript(s);

            // The +1 skips the record's terminator byte.
            i = i + recordLength + 1;
        }

        if (level == 0) {
            Entity.hasScript = true;
        }

        // The level argument is used only here and for hasScript; the block read is always the one
        // at scriptOffset.
        Entity.level = level;
        // size + 1 moves past the block's byte-14 terminator.
        Entity.scriptOffset += size + 1;
        return true;
    }

    /**
     * Loads the next command of a script into Entity.script[scriptIndex] and advances its byte
     * position, wrapping to 0 at the end. Opcode 28 sets pendingState and is followed at once by
     * another command. 26 and 27 end the call. Any other byte zeroes the command word without
     * moving the position, so every later call stops at that same byte.
     */
    private static void runScript(final int scriptIndex) {
        if (Entity.scripts[scriptIndex].length == 0)
            return;

        byte op = 28;
        while (op == 28) {
            final byte pos = Entity.scriptPos[scriptIndex];
            op = Entity.scripts[scriptIndex][pos];
            switch (op) {
                case 26:
                    Entity.script[scriptIndex] = 0;
                    // Command 26 layout: bits 8–15 the opcode, bits 0–7 the tick count from byte
                    // 3, bits 16–23 the axis code from byte 1, bits 24–31 the signed distance from
                    // byte 2.
                    Entity.script[scriptIndex] |= 26 << 8;
                    Entity.script[scriptIndex] |= Entity.scripts[scriptIndex][pos + 3] & 255;
                    Entity.script[scriptIndex] |= (Entity.scripts[scriptIndex][pos + 1] << 16) & 0xFF0000;
                    Entity.script[scriptIndex] |= (Entity.scripts[scriptIndex][pos + 2] << 24) & ~0x00FFFFFF;

                    Entity.scriptPos[scriptIndex] += 4;
                    break;

                case 27:
                    Entity.script[scriptIndex] = 0;
                    // Command 27 only waits: opcode in bits 8–15 and tick count in bits 0–7.
                    Entity.script[scriptIndex] |= 27 << 8;
                    Entity.script[scriptIndex] |= Entity.scripts[scriptIndex][pos + 1] & 255;

                    Entity.scriptPos[scriptIndex] += 2;
                    break;

                default:
                    if (op == 28) {
                        Entity.pendingState = Entity.scripts[scriptIndex][pos + 1];
                        Entity.scriptPos[scriptIndex] += 2;
                    } else {
                        Entity.script[scriptIndex] = 0;
                    }
                    break;
            }
            // Wrapping at the script's length makes each script repeat.
            if (Entity.scriptPos[scriptIndex] >= Entity.scripts[scriptIndex].length)
                Entity.scriptPos[scriptIndex] = 0;
        }
    }

    /**
     * Counts ticks for script scriptIndex in bits 12–19 of its frames word. When the count reaches
     * the current command's tick count, it applies a 26 move to Entity.list[scriptIndex] and loads
     * the next command through runScript. The same number indexes frames, script, scripts and
     * list; updateWorld passes the entity's own index.
     */
    public static void stepScript(final int scriptIndex) {
        final int frame = (Entity.frames[scriptIndex] & 0xFF000) >> 12;

        int n = Entity.script[scriptIndex] & 255;

        // Example: with count 3 the stored counter goes 1, then 2, and on the third call frame + 1
        // equals 3, so the command fires and the counter resets to 0. A count of 0 is never
        // matched, so the counter runs on and wraps at 256 through the mask below.
        if (frame + 1 == n) {
            if (((Entity.script[scriptIndex] & 65280) >> 8) == 26) {
                // Signed top byte times 8192: byte 4 gives 32768, half a unit, and byte −4 half a
                // unit the other way.
                final int distance = Entity.script[scriptIndex] >> 24 << 16 >> 3;

                // Axis codes 32/33 lower/raise x and 34/35 lower/raise y; any other code moves
                // nothing, though the entity is still marked dirty.
                switch ((Entity.script[scriptIndex] & 16711680) >> 16) {
                    case 32: Entity.list[scriptIndex].world[0] -= distance; break;
                    case 33: Entity.list[scriptIndex].world[0] += distance; break;
                    case 34: Entity.list[scriptIndex].world[1] -= distance; break;
                    case 35: Entity.list[scriptIndex].world[1] += distance; break;
                }
                Entity.list[scriptIndex].dirty = true;
            }

            runScript(scriptIndex);
            n = 0;
        } else {
            n = frame + 1;
        }

        Entity.frames[scriptIndex] &= ~0xFF000;
        Entity.frames[scriptIndex] |= (n << 12) & 0xFF000;
    }

    /**
     * Returns the distance from pos to the first byte equal to value, stepping by whole opcodes.
     * When no such byte is found, the result runs to or past the end of the array. A zero opcode
     * length would loop forever here.
     */
    public static int findByte(final int pos, final int value, final byte[] array) {
        // A match at pos itself returns 0, which loadLevel treats as an empty block.
        int n = pos;

        while (n < array.length && array[n] != value) {
            n += GameEngine.getOpcodeLength(array[n]);
        }

        return n - pos;
    }

    /**
     * Sets up the checkpoint race. It collects checkpoints (kind 104, placed by the number in flag
     * bits 12–15) and racers (kind 103) from the main list, then creates the kind-105 car at
     * checkpoint index 1. Finally it clears the race flags and shot slots and picks the first
     * track. The arrays hold 10 checkpoints and 5 racers.
     */
    public static void initRace() {
        Entity.checkpointCount = 0;
        Entity.racerCount = 0;

        Entity.checkpoints = new Entity[10];
        Entity.racers = new Entity[5];
        Entity.cargo = new Entity[5];

        Entity.car = new Entity((byte)105, (byte)0, 0, 0, 0);
        for (Entity current = Entity.head; current != null; current = current.next) {
            if (current.kind == 104) {
                final int value = (Entity.flags[current.index] & 61440) >> 12;

                // Number 0 leaves a checkpoint unplaced; number n goes to index n − 1. Hops index
                // modulo checkpointCount, so the placed numbers must run from 1 to checkpointCount
                // without gaps.
                if (value != 0) {
                    Entity.checkpoints[value - 1] = current;
                    Entity.checkpointCount++;
                }
            } else if (current.kind == 103) {
                Entity.racers[Entity.racerCount++] = current;
            }
        }

        Entity.fromCheckpoint = 1;
        // The car starts at checkpoint index 1, the second one, lifted one unit, so that index
        // must be filled.
        MathUtil.copy(Entity.car.world, Entity.checkpoints[Entity.fromCheckpoint].world);
        Entity.car.world[2] += 65536;
        MathUtil.copy(Entity.car.partner.world, Entity.car.world);
        Entity.car.partner.dirty = true;

        Entity.moving = false;
        Entity.hopping = false;
        Entity.honking = false;
        Entity.braking = false;
        Entity.reverse = false;
        Entity.jumping = false;
        Entity.boost = false;
        Entity.pause = false;
        Entity.hopCount = 0;
        Entity.timeLeft = 120000;
        Entity.timeMax = 120000;
        // lives starts at 0: the race branch ends the round once timeLeft drops below
        // lives·120000, which with 0 lives means once time runs out.
        Entity.lives = 0;
        Entity.shotSteps = new int[5];
        Entity.shotDistance = new int[5];
        Entity.shotPeak = new int[5];
        Entity.shotStep = new int[5];
        Entity.shotTarget = new int[5];
        Entity.shotFrom = new int[5][];
        Entity.shotTo = new int[5][];
        Entity.shots = new Entity[5];
        GameState.bonusA = 0;
        GameState.bonusB = 0;

        // nextTrack avoids repeating the previous Entity.track when the table has more than one
        // id.
        Entity.track = nextTrack();
    }

    /**
     * Tears down the race. It deactivates the car, clears each racer's cargo and sets the racer's
     * flag bits 4–7 to 64, optionally drops the track tables, nulls the race arrays and frees the
     * path slots. Afterwards the kind-105 branch of updateWorld must not run, since it reads these
     * arrays.
     */
    public static void endRace(final boolean freeResources) {
        // timer 0 makes updateWorld unlink the car on its next pass, even though Entity.car is
        // nulled below.
        Entity.car.timer = 0;
        Entity.car.active = false;

        for (int i = 0; i < Entity.racerCount; i++) {
            if (Entity.cargo[i] != null) {
                Entity.cargo[i].timer = 0;
                Entity.cargo[i] = null;
            }
            // −241 is ~240: bits 4–7 are cleared before 64 sets bit 6.
            Entity.flags[Entity.racers[i].index] &= -241;
            Entity.flags[Entity.racers[i].index] |= 64;
        }

        if (freeResources) {
            Entity.tracks = null;
            Entity.trackData = null;
        }

        Entity.car = null;
        Entity.checkpoints = null;
        Entity.racers = null;

        Entity.shots = null;
        Entity.shotSteps = null;
        Entity.shotDistance = null;
        Entity.shotPeak = null;
        Entity.shotStep = null;
        Entity.shotTarget = null;
        Entity.shotFrom = null;
        Entity.shotTo = null;

        clearArrays();
    }

    /**
     * Ends the current round through SceneController.endLevel, playing sound 14 only when
     * complete. Setting moving and pause together stops the car branch from starting a move and
     * stops the race clock. The honk, brake, boost and reverse actions are also cleared.
     */
    public static void startRound(final boolean complete) {
        if (complete) {
            GameState.campaignComplete = true;
            GameState.resultPageShown = false;
            SceneController.endLevel(true);

            GameState.replayActive = false;
            GameState.playSound(14, false);
        } else {
            GameState.campaignComplete = false;
            GameState.resultPageShown = false;
            SceneController.endLevel(false);

            GameState.replayActive = false;
        }

        Entity.moving = true;
        Entity.honking = false;
        Entity.braking = false;
        Entity.boost = false;
        Entity.reverse = false;
        Entity.pause = true;
    }

    /**
     * Picks a random track id from the current level's table, where each id follows a marker byte
     * 43 and other bytes are skipped one at a time. It re-draws while the pick equals
     * Entity.track, unless only one id exists, and resets trackPos so the new track is read from
     * its start. ids holds 30 entries; a table with no 43 leaves idCount at 0 and the modulo
     * throws ArithmeticException.
     */
    public static int nextTrack() {
        final byte[] table = Entity.trackData[Entity.level];
        final byte[] ids = new byte[30];
        int idCount = 0;

        int i = 0;
        while (i != table.length) {
            if (table[i++] == 43) {
                ids[idCount++] = table[i++];
            }
        }

        Entity.trackPos = 0;
        byte next;
        do {
            // >>> 1 clears the sign bit, so the remainder is never negative.
            next = ids[(GameState.random.nextInt() >>> 1) % idCount];
        } while (idCount > 1 && Entity.track == next);

        return next;
    }

    /**
     * Drops all five point fields and resets the allocation counter, so the next allocPath returns
     * slot 0.
     */
    public static void clearArrays() {
        for (int i = 0; i < 5; i++) {
            Entity.pathCounts[i] = 0;
            Entity.pathX[i] = null;
            Entity.pathY[i] = null;
            Entity.pathVX[i] = null;
            Entity.pathSpeed[i] = null;
            Entity.pathVY[i] = null;
            Entity.pathBounds[i] = null;
        }

        Entity.pathUsed = 0;
    }

    /**
     * Claims the next of five point-field slots for count points, with fresh zeroed arrays and an
     * eight-int bounds array for the caller to fill. Only clearArrays reclaims slots, so at most
     * five can be live between its calls.
     */
    public static int allocPath(final int count) {
        int index = Entity.pathUsed;
        Entity.pathUsed++;

        Entity.pathCounts[index] = count;
        Entity.pathX[index] = new int[count];
        Entity.pathY[index] = new int[count];
        Entity.pathVX[index] = new int[count];
        Entity.pathSpeed[index] = new int[count];
        Entity.pathVY[index] = new int[count];
        Entity.pathBounds[index] = new int[8];
        return index;
    }

    /**
     * Respawns point index on the edge opposite direction, which is (direction + 2) % 4. Edge k runs from
     * corner k to corner k+1 of the bounds quad. For direction 4, the point is instead chosen inside
     * the box spanned by corners 0, 2, 3 and 5. r1 and r2 are 16-bit fractions from 0 to 65535.
     */
    public static void randomizePoint(final int path, final int index, final int direction) {
        // Example: direction 0 gives side 2, the edge from corner 2 to corner 3 (bounds indices
        // 4–7). With startLevel's quad this is the edge at y = 3 units, opposite the y = 0 edge
        // that direction-0 points leave by.
        final int side = (direction + 2) % 4;
        int r1 = GameState.random.nextInt();
        int r2 = GameState.random.nextInt();
        r1 = (r1 < 0 ? -r1 : r1) % 65536;
        r2 = (r2 < 0 ? -r2 : r2) % 65536;

        if (direction == 4) {
            Entity.pathX[path][index] = (int)(((long)Entity.pathBounds[path][0] * (65536 - r1)) >> 16)
                    + (int)(((long)Entity.pathBounds[path][2] * r1) >> 16);

            Entity.pathY[path][index] = (int)(((long)Entity.pathBounds[path][3] * (65536 - r2)) >> 16)
                    + (int)(((long)Entity.pathBounds[path][5] * r2) >> 16);

            Entity.pathVX[path][index] = 0;
        } else {
            // Linear interpolation with 16-bit weights: r1 = 32768 lands halfway between the two
            // corners. The long products keep large coordinates from overflowing, and % 8 wraps
            // edge 3 back to corner 0.
            Entity.pathX[path][index] = (int)(((long)Entity.pathBounds[path][2 * side] * (65536 - r1)) >> 16)
                    + (int)(((long)Entity.pathBounds[path][(2 * side + 2) % 8] * r1) >> 16);

            Entity.pathY[path][index] = (int)(((long)Entity.pathBounds[path][2 * side + 1] * (65536 - r2)) >> 16)
                    + (int)(((long)Entity.pathBounds[path][(2 * side + 3) % 8] * r2) >> 16);

            Entity.pathVX[path][index] = 0;
        }

        int r3 = GameState.random.nextInt();
        r3 = (r3 < 0 ? -r3 : r3) % 65536;

        // Speed ranges from 9830 to 11796 as r3 runs from 0 to 65535, about 0.15 to 0.18 of a unit
        // per tick.
        Entity.pathSpeed[path][index] = (int)((9830L * (65536 - r3)) >> 16)
                + (int)((11796L * r3) >> 16);

        final int r4 = GameState.random.nextInt();
        // Here pathVY holds 1 to 3, which drawPaths uses as the point's size.
        Entity.pathVY[path][index] = ((r4 < 0 ? -r4 : r4) % 3) + 1;
    }

    /**
     * Moves every point one step toward direction, using a quarter-turn per direction value. A
     * point respawns once it crosses the bounds edge on that side. For direction 4 there is no
     * horizontal motion: the points only rise through pathVX until params[17].
     */
    public static void movePaths(final int path, final int direction) {
        int dx = 0;
        int dy = 0;

        if (direction != 4) {
            // The angle is 90·(direction + 3): 0 gives 270°, decreasing y; 1 gives 360°,
            // increasing x; 2 gives 90°, increasing y; 3 gives 180°, decreasing x. Each branch
            // below tests the bounds edge in the direction of travel.
            dx = MathUtil.cos(90 * (direction + 3));
            dy = MathUtil.cos(90 - 90 * (direction + 3));
        }

        final int offset = Entity.params[17];

        for (int i = 0; i < Entity.pathCounts[path]; i++) {

            Entity.pathX[path][i] += (Entity.pathSpeed[path][i] * dx) >> 12;
            Entity.pathY[path][i] += (Entity.pathSpeed[path][i] * dy) >> 12;
            // pathVX grows for every direction but is compared only for direction 4;
            // randomizePoint resets it to 0.
            Entity.pathVX[path][i] += Entity.pathSpeed[path][i];

            if (direction == 0) {
                // Bounds index 1 is corner 0's y, 2 corner 1's x, 5 corner 2's y and 0 corner 0's
                // x, so the tests treat the quad as axis-aligned.
                if (Entity.pathY[path][i] < Entity.pathBounds[path][1]) {
                    randomizePoint(path, i, direction);
                }
            } else if (direction == 1) {
                if (Entity.pathX[path][i] > Entity.pathBounds[path][2]) {
                    randomizePoint(path, i, direction);
                }
            } else if (direction == 2) {
                if (Entity.pathY[path][i] > Entity.pathBounds[path][5]) {
                    randomizePoint(path, i, direction);
                }
            } else if (direction == 3) {
                if (Entity.pathX[path][i] < Entity.pathBounds[path][0]) {
                    randomizePoint(path, i, direction);
                }
            } else if (direction == 4) {
                if (Entity.pathVX[path][i] > offset) {
                    randomizePoint(path, i, direction);
                }
            }
        }
    }

    /**
     * Draws each point of a field as a small white mark. All points share one projection height:
     * the Geometry.heightAt value at corner 0 plus an eighth of a unit. With side 4 each point is
     * lifted by its pathVX for its projection only. GameState.viewPoint is shared scratch and
     * keeps the last point's x and y.
     */
    public static void drawPaths(final Graphics g, final int path, final int side) {
        g.setColor(0xFFFFFFFF);

        GameState.viewPoint[2] = Geometry.heightAt(Entity.pathBounds[path][0], Entity.pathBounds[path][1]) + 8192;
        final int[] point = new int[2];

        for (int i = 0; i < Entity.pathCounts[path]; i++) {
            final int size = Entity.pathVY[path][i];

            GameState.viewPoint[0] = Entity.pathX[path][i];
            GameState.viewPoint[1] = Entity.pathY[path][i];

            if (side == 4) {
                GameState.viewPoint[2] += Entity.pathVX[path][i];
                SceneController.isoToScreen(GameState.viewPoint, point);
                GameState.viewPoint[2] -= Entity.pathVX[path][i];
            } else {
                SceneController.isoToScreen(GameState.viewPoint, point);
            }

            // Size 3 is drawn as a short stroke: vertical for side 4, rising to the right for
            // sides 0 and 2, falling to the right otherwise. Sizes 1 and 2 are filled squares
            // centred on the point.
            if (size == 3) {
                if (side == 4) {
                    g.drawLine(
                            point[0] - GameState.cameraX,
                            point[1] - GameState.cameraY - 3,
                            point[0] - GameState.cameraX,
                            point[1] - GameState.cameraY);
                } else if (side == 0 || side == 2) {
                    g.drawLine(
                            point[0] - GameState.cameraX - 2,
                            point[1] - GameState.cameraY + 1,
                            point[0] - GameState.cameraX + 2,
                            point[1] - GameState.cameraY - 1);
                } else {
                    g.drawLine(
                            point[0] - GameState.cameraX - 2,
                            point[1] - GameState.cameraY - 1,
                            point[0] - GameState.cameraX + 2,
                            point[1] - GameState.cameraY + 1);
                }
            } else {
                g.fillRect(
                        point[0] - (size / 2) - GameState.cameraX,
                        point[1] - (size / 2) - GameState.cameraY,
                        size, size);
            }
        }
    }

    /**
     * Starts an effect for owner at x, y in the first of five slots whose timer is below 0. When
     * all five are busy the request is dropped. A pending effectsDirty clears every slot first.
     */
    public static void addEffect(final Entity owner, final byte effect, final int x, final int y) {
        if (Entity.effectsDirty) {
            clearEffects();
            Entity.effectsDirty = false;
        }

        for (int i = 0; i < 5; i++) {
            if (Entity.effectTimer[i] < 0) {
                Entity.effectTimer[i] = 0;
                Entity.effectX[i] = x;
                Entity.effectY[i] = y;
                Entity.effectKind[i] = effect;
                Entity.effectTarget[i] = owner;
                return;
            }
        }
    }

    /**
     * Frees every slot bound to owner; a null owner frees nothing.
     */
    public static void removeEffect(final Entity owner) {
        for (int i = 0; i < 5; i++) {
            if (owner != null && owner.equals(Entity.effectTarget[i])) {
                Entity.effectTimer[i] = -1;
                Entity.effectTarget[i] = null;
            }
        }
    }

    public static void clearEffects() {
        for (int i = 0; i < 5; i++) {
            // A timer of −1 marks a slot free for addEffect.
            Entity.effectTimer[i] = -1;
            Entity.effectTarget[i] = null;
        }
    }

    /**
     * Advances live effect slots: all of them when target is null, otherwise only those bound to
     * target. Kind 1 frees itself once effectY − cameraY − 3·v drops below zero. Kind 2 follows
     * the held actor and is freed only by removeEffect or clearEffects. Other kinds are left
     * unchanged.
     */
    public static void updateEffects(final Entity target) {
        for (int i = 0; i < 5; i++) {
            if (Entity.effectTimer[i] >= 0 && (target == null || target.equals(Entity.effectTarget[i]))) {
                switch (Entity.effectKind[i]) {
                    case 1:
                        // v lags the timer by 20 and uses the value from before this call's +6.
                        // With effectY − cameraY = 60 the slot is freed once v exceeds 20, which
                        // is on the eighth call, the one that sees timer 42.
                        int v = Entity.effectTimer[i] - 20;
                        if (v < 0)
                            v = 0;
                        Entity.effectTimer[i] += 6;
                        if (Entity.effectY[i] - GameState.cameraY - (v * 3) < 0) {
                            Entity.effectTimer[i] = -1;
                            Entity.effectTarget[i] = null;
                        }
                        break;

                    case 2:
                        if (GameState.hasTarget) {
                            // Fifteen pixels above the held actor's screen position, followed only
                            // while hasTarget is set.
                            Entity.effectX[i] = GameState.targetActor.screen[0];
                            Entity.effectY[i] = GameState.targetActor.screen[1] - 15;
                        }
                        Entity.effectTimer[i] += 5;
                        break;
                }
            }
        }
    }

    /**
     * One update tick. It advances the player, then walks the active list. Entities whose timer is
     * 0 are unlinked, together with their partner. A negative timer means the entity never
     * expires. The pass then runs per-kind logic and finally re-sorts the entities flagged with
     * keepSorted.
     */
    public static void updateWorld() {
        // The player moves only during play or replay, and not while an actor is held, in state
        // 28, in dialog or while the player is inactive.
        if ((!GameState.levelEnded || GameState.replayActive) && !GameState.hasTarget && GameState.currentState != 28 && !GameState.inDialog && Entity.player.active) {
            Entity.player.step();
        }

        // The walk uses the same head choice as insertSorted, so state 28 updates only the scene
        // list.
        Entity current = Entity.head;
        if (GameState.currentState == 28)
            current = GameState.sceneHead;

        while (current != null) {
            if (current.timer >= 0) {
                // An expiring entity is unlinked before any kind logic runs. Its partner gets
                // timer 0 and is unlinked when the walk reaches it: this tick if it lies further
                // on, otherwise next tick. The removed node keeps its own next link, which lets
                // the walk continue from it.
                if (current.timer == 0) {
                    if (current.partner != null)
                        current.partner.timer = 0;

                    if (current.prev != null) {
                        current.prev.next = current.next;
                    } else if (GameState.currentState == 28) {
                        GameState.sceneHead = current.next;
                    } else {
                        Entity.head = current.next;
                    }
                    if (current.next != null) {
                        current.next.prev = current.prev;
                    }

                    current = current.next;
                    continue;
                } else {
                    // An entity with timer 1 is decremented to 0 and still runs its logic this
                    // tick; it is unlinked on the next one.
                    current.timer--;
                }
            }

            // animated scenery stands still while the player hangs on something, talks or holds an item
            final boolean active = !(Entity.player.phase >= 0 && Entity.player.state == 1 || GameState.inDialog || GameState.hasTarget);

            switch (current.kind) {
                case 3: {
                    // Kind 3 drives a point field whose slot number sits in flag bits 12–15. The
                    // side in bits 0–3 is halved into a movePaths direction, so side 6 gives
                    // direction 3.
                    final int index = (Entity.flags[current.index] & 61440) >> 12;
                    final int side = Entity.flags[current.index] & 15;
                    if (active) {
                        movePaths(index, side / 2);
                    }
                    break;
                }

                case 5: {
                    // Sub 0 plays once and settles in sub 1; touching the entity while the player
                    // is in state 0 puts it back in sub 0.
                    if (current.sub == 0) {
                        if (current.isAnimationDone(GameState.entitySprites[6])) {
                            current.setState(1, false);
                        }
                    } else if (Entity.touched != null && Entity.touched.index == current.index && Entity.player.state == 0) {
                        current.setState(0, false);
                    }
                    break;
                }

                case 11: {
                    // Bit 19 locks the entity. A k threshold sits in bits 22–26 and an l threshold
                    // in bits 27–31, each counted in units of 250 ms of stateTime.
                    final int locked = (Entity.flags[current.index] & 524288) >> 19;
                    final int frame = current.currentFrame(GameState.entitySprites[15]);
                    int sub = current.sub;

                    if (active) {
                        Entity.stateTime[current.index] += GameState.frameDelta;
                    }

                    // Touching an unlocked entity warps only in subs other than 0 and 4 and when
                    // the current frame is not 0. The warp ends this entity's processing for the
                    // tick.
                    if (locked == 0) {
                        if (Entity.touched != null && Entity.touched.kind == current.kind && Entity.touched.index == current.index && Entity.player.state == 0
                                && sub != 4 && sub != 0 && frame != 0) {
                            GameState.flag = false;
                            SceneController.enterWarp(current.index);
                            break;
                        }

                        if (current.isAnimationDone(GameState.entitySprites[15])) {
                            // Subs run 0→1→2→3→0 and 4→5→6→7→4. Subs 3 and 7 wrap at animation end
                            // without any wait.
                            if (sub == 3) {
                                current.setState(0, false);

                            } else if (sub == 7) {
                                current.setState(4, false);

                            } else {
                                int k = (Entity.flags[current.index] & 130023424) >> 22;
                                // & −134217728 keeps bits 27–31 and >> is arithmetic, so l ranges
                                // from −16 to 15. With bit 31 set, l·250 is negative and subs 0
                                // and 4 do not wait. Example: l = 4 holds sub 0 until stateTime
                                // reaches 1000.
                                int l = (Entity.flags[current.index] & -134217728) >> 27;
                                // States 0 and 4 need l·250 ms of stateTime before they advance. States 2 and
                                // 6 need k·250 ms, and here they are also held when l is 0. Any
                                // advance resets stateTime.
                                if ((sub == 4 || sub == 0) && Entity.stateTime[current.index] < l * 250) {
                                    break;
                                } else {
                                    if ((sub == 2 || sub == 6) && (l == 0 || Entity.stateTime[current.index] < k * 250)) {
                                        break;
                                    }
                                }

                                sub++;
                                current.setState(sub, false);
                            }

                            // Reached only after a state change; a held sub breaks out above and
                            // keeps accumulating stateTime.
                            Entity.stateTime[current.index] = 0;
                        }
                    }
                    break;
                }

                case 13: {
                    // Same cycle as kind 11 with sprite set 16. Here the warp needs no frame check
                    // and leaves GameState.flag alone, and subs 2 and 6 wait on k·250 alone, even
                    // when l is 0.
                    final int locked = (Entity.flags[current.index] & 524288) >> 19;
                    int sub = current.sub;

                    if (active) {
                        Entity.stateTime[current.index] += GameState.frameDelta;
                    }

                    if (locked == 0) {
                        if (Entity.touched != null && Entity.touched.kind == current.kind && Entity.touched.index == current.index && Entity.player.state == 0
                                && sub != 4 && sub != 0) {
                            SceneController.enterWarp(current.index);
                            break;
                        }
                        if (current.isAnimationDone(GameState.entitySprites[16])) {
                            if (sub == 3) {
                                current.setState(0, false);

                            } else if (sub == 7) {
                                current.setState(4, false);

                            } else {
                                int k = (Entity.flags[current.index] & 130023424) >> 22;
                                int l = (Entity.flags[current.index] & -134217728) >> 27;
                                if ((sub == 4 || sub == 0) && Entity.stateTime[current.index] < l * 250) {
                                    break;
                                } else {
                                    if ((sub == 2 || sub == 6) && Entity.stateTime[current.index] < k * 250) {
                                        break;
                                    }
                                }

                                sub++;
                                current.setState(sub, false);
                            }

                            Entity.stateTime[current.index] = 0;
                        }
                    }
                    break;
                }

                case 15: {
                    final int sub = current.sub;
                    // Touching in sub 0 or 3 acts only when the player's speed is below 262144,
                    // four units. Then the player is frozen and the sub advances. The break runs
                    // either way, so the animation check waits for the next tick.
                    if (Entity.touched != null && Entity.touched.kind == current.kind && Entity.touched.index == current.index && Entity.player.state == 0
                            && (sub == 0 || sub == 3)) {
                        final int speed = MathUtil.magnitude3(Entity.player.velocity[0], Entity.player.velocity[1], Entity.player.velocity[2]);
                        if (speed < 262144) {
                            Entity.player.active = false;
                            current.setState(sub + 1, false);
                        }
                        break;
                    }
                    if (current.isAnimationDone(GameState.entitySprites[17])) {
                        boolean opened = false;
                        // Sub 1 or 4 finishing moves to 2 or 5 and warps; sub 2 or 5 finishing
                        // returns to 0 or 3.
                        if (sub == 1) {
                            current.setState(2, false);
                            opened = true;
                        } else if (sub == 4) {
                            current.setState(5, false);
                            opened = true;
                        } else if (sub == 2) {
                            current.setState(0, false);
                        } else if (sub == 5) {
                            current.setState(3, false);
                        }
                        if (opened) {
                            SceneController.enterWarp(current.index);
                        }
                    }
                    break;
                }

                case 18: {
                    final int locked = (Entity.flags[current.index] & 524288) >> 19;
                    boolean bend = false;

                    // The part moves only while the world is active. Touching an unlocked one
                    // clears GameState.flag and warps.
                    if (active) {
                        updatePart(current.index);
                    }

                    if (locked == 0) {
                        if (Entity.touched != null && Entity.touched.kind == current.kind && Entity.touched.index == current.index && Entity.player.state == 0) {
                            bend = true;
                            GameState.flag = false;
                        }
                    }

                    if (bend) {
                        SceneController.enterWarp(current.index);
                    }
                    break;
                }

                case 31:
                case 75:
                    // Kinds 31 and 75 expire when the stage animation finishes; with no stage
                    // sprite loaded they stay.
                    if (GameState.stageSprite != null) {
                        if (current.isAnimationDone(GameState.stageSprite)) {
                            current.timer = 0;
                        }
                    }
                    break;

                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 53:
                case 55:
                case 56:
                case 62:
                case 66:
                case 67:
                    // Equal x and y mark an entity whose start frame is not chosen yet. Setting y
                    // to 77 makes the test fail afterwards unless x is also 77. The start frame is
                    // drawn at random from the sub's frame count.
                    if (current.world[0] == current.world[1]) {
                        current.world[1] = 77;
                        Animation anim = GameState.entitySprites[current.frameSet];

                        GameState.rand = GameState.random.nextInt();
                        current.frame = ((GameState.rand < 0 ? -GameState.rand : GameState.rand) % anim.frameCount(current.sub));
                    }
                    break;

                case 70:
                    // Runs only once the level has ended outside replay and timeA has not passed
                    // timeB. The entity's own index selects the point field.
                    if (GameState.levelEnded && !GameState.replayActive && GameState.timeA <= GameState.timeB) {
                        final int path = current.index;
                        // Bounds entries 2–7 each advance by one and wrap from 7 to 0; entry 1 is
                        // left as the level tested below.
                        for (int e = 2; e < 8; e++) {
                            Entity.pathBounds[path][e] = (Entity.pathBounds[path][e] + 1) % 8;
                        }

                        for (int e = 0; e < Entity.pathCounts[path]; e++) {
                            // Points past entry 1 stop. The others move by pathSpeed in x and
                            // pathVY in y, and pathVY grows by half a unit (32768) each tick.
                            if (Entity.pathY[path][e] > Entity.pathBounds[path][1]) {
                                Entity.pathSpeed[path][e] = 0;
                                Entity.pathVY[path][e] = 0;
                            } else {
                                Entity.pathX[path][e] += Entity.pathSpeed[path][e];
                                Entity.pathY[path][e] += Entity.pathVY[path][e];
                                Entity.pathVY[path][e] += 32768;
                            }
                        }
                    }

                    break;

                case 71:
                    if (!GameState.hasTarget) {
                        // 8 means no roll direction. The value changes only while the player rolls
                        // in state 0, and on tile type 4 with non-zero velocity it stays 8.
                        int steer = 8;
                        if (Entity.player.rolling && Entity.player.state == 0) {
                            if (Entity.player.lastTileType == 4 && !MathUtil.isZero(Entity.player.velocity)) {
                            } else {
                                steer = MathUtil.direction(Entity.player.velocity[0], Entity.player.velocity[1]);
                            }
                        }

                        // The body pose is set only when the roll direction changes, so setState
                        // runs once per change rather than every tick.
                        if (Entity.player.rollDirection != steer) {
                            Entity.player.rollDirection = steer;

                            current.setState(Entity.bodyPoses[Entity.player.rollDirection], true);
                        }

                        // Screen and pose work is skipped for a clean entity, except in player
                        // state 0, where it runs every tick.
                        if (!current.dirty && Entity.player.state != 0) {
                        } else {
                            int[] cur = current.world;
                            // In states 1 and 2 the entity is drawn at the first trail point
                            // rather than its own world position.
                            if (Entity.player.state == 1 || Entity.player.state == 2)
                                cur = Entity.player.trail[0];
                            SceneController.isoToScreen(cur, current.screen);

                            current.dirty = false;

                            if (Entity.player.state == 0) {
                                // Screen positions go into a ring of sampleCapacity entries, and
                                // only when they differ from the last sample. At capacity the
                                // count wraps to 0 and the oldest samples are overwritten.
                                // sampleCount − 1 is read only when the count is non-zero.
                                if (Entity.player.sampleCount == 0 || Entity.player.sampleX[Entity.player.sampleCount - 1] != Entity.player.screen[0] || Entity.player.sampleY[Entity.player.sampleCount - 1] != Entity.player.screen[1]) {
                                    Entity.player.sampleX[Entity.player.sampleCount] = Entity.player.screen[0];
                                    Entity.player.sampleY[Entity.player.sampleCount] = Entity.player.screen[1];
                                    Entity.player.sampleCount++;
                                    if (Entity.player.sampleCount == Entity.player.sampleCapacity) {
                                        Entity.player.sampleCount = 0;
                                    }
                                }
                            }

                            final int[] normal = Entity.player.lastGroundNormal;
                            final int altitude = Entity.player.heightAboveGround;
                            int dir = 0;
                            // The 8 directions use index 0–7 and "still" uses 8. A ball less than
                            // one unit above the ground adds 9 to select the second set.
                            int base = altitude < 65536 ? 9 : 0;

                            // Components below 1024 (1/64 of a unit) count as zero. Example:
                            // normal (2000, −3000) has both significant, x positive and y
                            // negative, so dir is 6; (0, 5000) gives 1 and (0, 0) gives 8.
                            if ((normal[0] < 0 ? -normal[0] : normal[0]) < 1024) {
                                if ((normal[1] < 0 ? -normal[1] : normal[1]) < 1024) {
                                    dir = 8;

                                } else if (normal[1] > 0) {
                                    dir = 1;
                                } else {
                                    dir = 5;
                                }
                            } else if ((normal[1] < 0 ? -normal[1] : normal[1]) < 1024) {
                                if (normal[0] > 0) {
                                    dir = 3;
                                } else {
                                    dir = 7;
                                }
                            } else if (normal[0] > 0) {
                                if (normal[1] > 0) {
                                    dir = 0;
                                } else {
                                    dir = 6;
                                }
                            } else if (normal[1] > 0) {
                                dir = 2;
                            } else {
                                dir = 4;
                            }

                            Entity.player.slopePose = dir + base;

                            if (Entity.player.hasShadow) {
                                // cur may be the entity's world array or a trail array, so its
                                // height is swapped only for the shadow projection and then
                                // restored.
                                final int savedHeight = cur[2];
                                cur[2] = Geometry.heightAt(cur[0], cur[1]);
                                SceneController.isoToScreen(cur, current.shadowScreen);
                                cur[2] = savedHeight;
                            }
                            // Only modes 0 and 1 are set here; drawsAfter treats both as non-99.
                            current.mode = (Entity.player.upright ? (byte)0 : (byte)1);
                        }
                    }
                    break;

                case 72: {
                    // Any key pressed or held resets the idle clock; idle is milliseconds since
                    // the last input.
                    if ((GameState.keysPressed | GameState.keysHeld) != 0) {
                        GameState.lastInputTime = System.currentTimeMillis();
                    }
                    final int sub = current.sub;
                    final int idle = (int) (System.currentTimeMillis() - GameState.lastInputTime);
                    // Subs 0–5 and 6–11 follow the same transitions offset by 6. Sub 0 moves to 1
                    // on recent input, 1 to 2 at animation end, 2 loops and moves to 3 after 10 s
                    // idle, and 3 and 4 return to 0. Sub 0 moves to 5 after 15 s idle, and 5
                    // returns to 0.
                    switch (sub) {
                        case 0:
                        case 6:
                            // Both tests can pass in one tick only when the first passes through
                            // replayActive; the later setState then wins.
                            if (idle < 10000 && !GameState.levelEnded || GameState.replayActive) {
                                current.setState(sub + 1, false);
                            }
                            if (idle > 15000) {
                                current.setState(sub + 5, false);
                            }
                            GameState.npcBusy = false;
                            break;
                        case 1:
                        case 7:
                            if (current.isAnimationDone(GameState.golferSprite)) {
                                current.setState(sub + 1, true);
                            }
                            break;
                        case 2:
                        case 8:
                            if (idle > 10000) {
                                current.setState(sub + 1, false);
                            }
                            if (current.isAnimationDone(GameState.golferSprite)) {
                                current.setState(sub, true);
                            }
                            break;
                        case 3:
                        case 9:
                            if (current.isAnimationDone(GameState.golferSprite)) {
                                current.setState(sub - 3, true);
                            }
                            break;
                        case 4:
                        case 10:
                            if (current.isAnimationDone(GameState.golferSprite)) {
                                current.setState(sub - 4, true);
                                GameState.npcBusy = false;
                            }
                            break;
                        case 5:
                        case 11:
                            if (current.isAnimationDone(GameState.golferSprite)) {
                                // Backdating the clock by 10 s means the 15 s idle test passes
                                // again after 5 more seconds without input. The idle animation
                                // therefore repeats about every 5 s plus its own length.
                                GameState.lastInputTime = System.currentTimeMillis() - 10000L;
                                current.setState(sub - 5, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 74:
                    // Active only while the player is in state 1. In sub 0 the entity compares its
                    // distance to the player's launch point with 327680, five units. Closer, still
                    // active and with the player within half a unit of the anchor height, it goes
                    // to sub 1. Farther and inactive, it reactivates in sub 2. At exactly five
                    // units neither happens.
                    if (Entity.player.state == 1) {
                        if (current.sub == 0) {
                            final int dist = MathUtil.magnitude3(current.world[0] - Entity.player.launchPoint[0], current.world[1] - Entity.player.launchPoint[1], current.world[2] - Entity.player.launchPoint[2]);
                            if (dist < 327680 && current.active) {
                                final int dz = Entity.player.world[2] - Entity.anchor.world[2] < 0 ? -(Entity.player.world[2] - Entity.anchor.world[2])
                                        : Entity.player.world[2] - Entity.anchor.world[2];
                                if (dz < 32768) {
                                    current.setState(1, false);
                                }
                            } else if (dist > 327680 && !current.active) {
                                current.active = true;
                                current.setState(2, false);
                            }
                        }
                        // Either animation ending returns the entity to sub 0. Finishing sub 1
                        // also deactivates it, so it cannot retrigger until the player is beyond
                        // five units again.
                        if (current.isAnimationDone(GameState.liftFrames)) {
                            if (current.sub == 1) {
                                current.active = false;
                            }
                            current.setState(0, true);
                        }
                    }
                    break;

                case 79:
                case 80:
                case 81:
                    // mode 0 marks a collected item moving toward a screen point: (0, 0) outside
                    // state 28, or a per-kind point in it. Its screen coordinates are
                    // camera-relative from the moment of collection.
                    if (current.mode == 0) {
                        int tx = 0;
                        int ty = 0;
                        if (GameState.currentState == 28) {
                            if (current.kind == 79) {
                                tx = 15;
                                ty = 17;
                            } else {
                                tx = 87;
                                ty = 20;
                            }
                        }

                        // Each tick the offset from the target is scaled by 58982/65536, about
                        // 0.9. Flooring alone would round negative offsets away from zero, so 1 is
                        // added on that side: 50 becomes 44 and −50 becomes −44.
                        if (current.screen[0] - tx > 0) {
                            current.screen[0] = tx + ((int)((current.screen[0] - tx << 16) * 58982L >> 16) >> 16);
                        } else {
                            current.screen[0] = tx + ((int)((current.screen[0] - tx << 16) * 58982L >> 16) >> 16) + 1;
                        }
                        if (current.screen[1] - ty > 0) {
                            current.screen[1] = ty + ((int)((current.screen[1] - ty << 16) * 58982L >> 16) >> 16);
                        } else {
                            current.screen[1] = ty + ((int)((current.screen[1] - ty << 16) * 58982L >> 16) >> 16) + 1;
                        }

                        // Within 2 pixels of the target the item goes inactive. Only state 28
                        // counts it, into coinTotal for kind 79 and gemTotal otherwise, and
                        // removes it.
                        if (current.screen[0] > tx - 2 && current.screen[1] > ty - 2 && current.screen[0] < tx + 2 && current.screen[1] < ty + 2) {
                            current.active = false;
                            if (GameState.currentState == 28) {
                                if (current.kind == 79)
                                    GameState.coinTotal++;
                                else
                                    GameState.gemTotal++;

                                current.timer = 0;
                            }
                        } else {
                            // While in transit, each tick spawns a kind-83 entity at a random
                            // point up to 10 pixels from the item on each axis.
                            final Entity spark = new Entity((byte)83, current.screen[0], current.screen[1]);
                            spark.index = 10;

                            GameState.rand = GameState.random.nextInt();
                            spark.screen[0] = current.screen[0] - 10 + ((GameState.rand < 0 ? -GameState.rand : GameState.rand) % 21);
                            GameState.rand = GameState.random.nextInt();
                            spark.screen[1] = current.screen[1] - 10 + ((GameState.rand < 0 ? -GameState.rand : GameState.rand) % 21);
                        }
                    } else if (Entity.player.state != 0 || !MathUtil.near(Entity.player, current.world, 29491) || (GameState.hasTarget && current.equals(GameState.targetActor))) {
                    } else {

                        // Collection needs player state 0, the player within 29491 (0.45 unit) of
                        // the item, and an item that is not the currently held actor.
                        final Entity sparkle = new Entity((byte)84, (byte)0, current.world);
                        sparkle.screen[0] = current.screen[0];
                        sparkle.screen[1] = current.screen[1] - 8;

                        final byte kind = current.kind;
                        final byte id = current.index;

                        if (!GameState.replayActive) {
                            GameState.collect(kind, id);

                            // Kind 79 ids set collectedMask bits from 0 upward and kind 80 ids
                            // from bit 20 upward; kind 80 id 3 sets bit 23.
                            int bitOffset = 0;
                            if (kind == 80)
                                bitOffset = 20;

                            Entity.player.collectedMask |= (1 << (id + bitOffset));
                        }

                        if (kind == 79) {
                            GameState.playSound(5, true);
                        } else if (kind == 80) {
                            GameState.playSound(6, true);
                        }

                        // Switching to camera-relative coordinates here lets the mode-0 branch
                        // move the item in screen space from the next tick.
                        current.screen[0] -= GameState.cameraX;
                        current.screen[1] -= GameState.cameraY;

                        current.mode = 0;
                    }
                    break;

                case 83:
                case 84:
                    // Kinds 83 and 84 expire when the stage animation finishes.
                    if (current.isAnimationDone(GameState.stageSprite)) {
                        current.timer = 0;
                    }
                    break;

                case 86:
                    // Touching sets GameState.flag. After the walk, a set flag spawns a kind-75
                    // entity at the player if the player is in state 0.
                    if (Entity.touched != null && Entity.touched.index == current.index) {
                        GameState.flag = true;
                    }
                    break;

                case 87: {
                    // Flag bits 16–23 hold the item number plus one. 0 means no item, which counts
                    // as already owned; otherwise ownership is bit item of saveData[4].
                    int item = (Entity.flags[current.index] & 16711680) >> 16;
                    item -= 1;

                    boolean already = true;
                    if (item >= 0)
                        already = (GameState.saveData[4] & (1 << item)) != 0;

                    final int sub = current.sub;
                    // sub % 4 gives the stage, and each stage advances sub by one.
                    final int stage = sub % 4;

                    if (stage == 0) {
                        // Touching starts the sequence: it records the pickup, sets hasTarget,
                        // which freezes the world and the player's own step in updateWorld, and
                        // runs one player step directly.
                        if (Entity.touched != null && Entity.touched.index == current.index && Entity.player.state == 0) {
                            GameState.playSound(11, true);

                            GameState.flag = false;
                            Entity.player.collectedMask |= (1 << (current.mode + 30));
                            GameState.collect(80, 29);

                            GameState.hasTarget = true;

                            current.setState(sub + 1, false);
                            Entity.player.step();
                        }

                        // An unowned item spawns a kind-83 entity each tick, at a random point
                        // within 20 pixels of a spot 12 pixels above the entity, unless flagB is
                        // set.
                        if (!GameState.flagB && !already) {
                            final Entity star = new Entity((byte)83, current.screen[0], current.screen[1]);
                            star.index = 11;

                            GameState.rand = GameState.random.nextInt();
                            star.screen[0] = current.screen[0] - 20 + (GameState.rand < 0 ? -GameState.rand : GameState.rand) % 41;
                            GameState.rand = GameState.random.nextInt();
                            star.screen[1] = current.screen[1] - 12 - 20 + (GameState.rand < 0 ? -GameState.rand : GameState.rand) % 41;
                        }

                    } else if (stage == 1) {
                        if (current.isAnimationDone(GameState.entitySprites[current.frameSet])) {
                            current.setState(sub + 1, true);

                            // Clearing targetActor tells stage 2 to create the rising actor.
                            GameState.targetActor = null;
                        }

                    } else if (stage == 2) {
                        if (GameState.targetActor == null) {

                            // An unowned item appears as a kind-81 actor posed by its item number
                            // and is added to unlockMask; otherwise a kind-80 actor appears.
                            // keepSorted makes the end-of-tick pass re-sort it as it rises.
                            if (!GameState.flagB && !already) {
                                GameState.targetActor = new Entity((byte)81, (byte)99, current.world[0] + 1, current.world[1] + 1, current.world[2]);
                                GameState.targetActor.setState(item, true);
                                GameState.unlockMask |= (1 << item);
                            } else {
                                GameState.targetActor = new Entity((byte)80, (byte)99, current.world[0] + 1, current.world[1] + 1, current.world[2]);
                            }
                            GameState.targetActor.dirty = true;
                            GameState.targetActor.keepSorted = true;

                            addEffect(GameState.targetActor, (byte)2, current.screen[0], current.screen[1]);
                        } else {
                            final int dist = GameState.targetActor.world[2] - current.world[2];
                            // The actor rises 6553 (0.1 unit) per tick until it is more than 98304
                            // (1.5 units) above the entity. That takes 16 ticks, since 15 steps
                            // reach only 98295.
                            if (dist > 98304) {
                                current.setState(sub + 1, false);
                                // Text 215 appears once per save, guarded by saveData[51].
                                if (!GameState.replayActive && GameState.saveData[51] == 0) {
                                    SceneController.startText(GameState.texts[215], 0);
                                    GameState.saveData[51] = 1;
                                }
                            } else {
                                GameState.targetActor.world[2] += 6553;
                                GameState.targetActor.dirty = true;
                            }
                        }

                    } else if (stage == 3) {
                        // Once the text is gone, the actor is released: its effect is removed, and
                        // with mode 0 and camera-relative screen coordinates it takes the mode-0
                        // path of kinds 79–81.
                        if (!GameState.textActive && GameState.hasTarget) {
                            removeEffect(GameState.targetActor);

                            GameState.targetActor.mode = 0;
                            GameState.targetActor.screen[0] -= GameState.cameraX;
                            GameState.targetActor.screen[1] -= GameState.cameraY;

                            GameState.targetActor.dirty = false;
                            GameState.targetActor.keepSorted = false;

                            GameState.hasTarget = false;
                        }
                    }
                    break;
                }

                case 93: {
                    // A rideable part: it oscillates while the world is active. Touching it in
                    // state 0 puts the player in state 2, bound to this index.
                    if (active) {
                        updatePart(current.index);
                    }
                    final int side = Entity.flags[current.index] & 15;
                    final int sub = current.sub;

                    if (Entity.touched != null && Entity.touched.index == current.index && Entity.player.state == 0) {
                        GameState.flag = false;
                        Entity.player.state = 2;
                        Entity.player.active = false;
                        Entity.player.index = current.index;
                        Entity.player.phase = -1;

                        final int slot = (Entity.flags[current.index] & 61440) >> 12;
                        // Bit 2 lets the part keep moving while ridden, and bit 3 (8) is also set.
                        // snapPart clears bit 2 again.
                        Entity.data[7 * slot + 6] |= 4;
                        Entity.data[7 * slot + 6] |= 8;

                        GameState.hintX = 86;
                        GameState.hintY = 108;
                        GameState.hintFrames = 5;
                        GameState.hintRows = 6;
                        GameState.hintCols = 4;

                        // The ride pose is 2·side + 2 for sides 0, 2, 4 and 6; other sides keep
                        // their current sub.
                        if (side == 0) {
                            current.setState(2, false);
                        } else if (side == 2) {
                            current.setState(6, false);
                        } else if (side == 4) {
                            current.setState(10, false);
                        } else if (side == 6) {
                            current.setState(14, false);
                        }
                        Entity.beginRide();
                    }

                    // Mount poses 2, 6, 10 and 14 continue into the next sub; dismount poses 4, 8,
                    // 12 and 16 return to 1, 5, 9 and 13.
                    if (current.isAnimationDone(GameState.entitySprites[current.frameSet])) {
                        if (sub == 2 || sub == 10 || sub == 14 || sub == 6) {
                            current.setState(sub + 1, true);
                        }
                        if (sub == 4 || sub == 12 || sub == 16 || sub == 8) {
                            current.setState(sub - 3, true);
                        }
                    }

                    if (Entity.player.state == 2 && Entity.player.index == current.index) {
                        // The rider sits at the midpoint of outline corners 0 and 3, half of
                        // heights[20] plus a quarter unit above the heightAt value. Its velocity
                        // is one unit along side + 6, 270° past side. savedPosition and trail[0]
                        // receive the same point.
                        Entity.player.world[0] = (Entity.paths[current.index][0] + Entity.paths[current.index][6]) / 2;
                        Entity.player.world[1] = (Entity.paths[current.index][1] + Entity.paths[current.index][7]) / 2;
                        Entity.player.world[2] = Entity.heights[20] / 2 + 16384 + Geometry.heightAt(Entity.player.world[0], Entity.player.world[1]);
                        Entity.player.velocity[0] = 65536 * MathUtil.cos(45 * (side + 6)) >> 12;
                        Entity.player.velocity[1] = 65536 * MathUtil.cos(90 - 45 * (side + 6)) >> 12;
                        Entity.player.velocity[2] = 0;
                        MathUtil.copy(Entity.player.savedPosition, Entity.player.world);
                        MathUtil.copy(Entity.player.trail[0], Entity.player.world);
                        Entity.player.dirty = true;

                        // A key in mask 0x40020 dismounts. The player returns to state 0 and the
                        // part plays its dismount pose. The player's position, velocity and ground
                        // data and this entity's screen position are stored as the checkpoint. The
                        // break skips the stepping loop below.
                        if ((GameState.keysPressed & 0x40020) != 0) {
                            Entity.touched = current;
                            Entity.player.index = -1;
                            Entity.player.active = true;
                            Entity.player.state = 0;

                            if (side == 0) {
                                current.setState(4, false);
                            } else if (side == 2) {
                                current.setState(8, false);
                            } else if (side == 4) {
                                current.setState(12, false);
                            } else if (side == 6) {
                                current.setState(16, false);
                            }

                            GameEngine.startShake((byte)6, (byte)3, false);
                            GameEngine.vibrate(100);
                            GameState.playSound(-1, true);

                            final byte id = current.index;
                            MathUtil.copy(Entity.checkpointPosition, Entity.player.world);
                            MathUtil.copy(Entity.checkpointVelocity, Entity.player.velocity);
                            MathUtil.copy(Entity.checkpointNormal, Entity.player.lastGroundNormal);
                            Entity.checkpointScreenPos[0] = Entity.entities[id].screen[0];
                            Entity.checkpointScreenPos[1] = Entity.entities[id].screen[1];
                            Entity.checkpointTileType = Entity.player.lastTileType;
                            Entity.checkpointTileIndex = Entity.player.lastTileIndex;
                            Entity.checkpointGroundHeight = Entity.player.lastHeight;
                            Entity.checkpointIndex = id;
                            break;
                        }

                        // While riding, the player's per-step bookkeeping is reset and the player
                        // is stepped updateSteps times within this tick.
                        Entity.player.complete = false;
                        Entity.player.targetIndex = -1;
                        Entity.player.sampleIndex = 1;
                        Entity.player.lastTileType = -1;
                        Entity.player.bounceCount = 0;
                        for (int i = 0; i < GameState.updateSteps; i++) {
                            Entity.player.step();
                        }
                    }
                    break;
                }

                case 94: {
                    final int sub = current.sub;
                    // Touching in sub 0 sets bits 4–7 of the flag word to 64, plays sub 1 and
                    // records the destruction. When that animation ends the entity goes inactive.
                    if (Entity.touched != null && Entity.touched.index == current.index && Entity.player.state == 0 && sub == 0) {
                        Entity.flags[Entity.touched.index] &= -241;
                        Entity.flags[Entity.touched.index] |= 64;
                        current.setState(1, false);
                        Entity.recordDestroyed(current.index);
                    }
                    if (sub == 1 && current.isAnimationDone(GameState.entitySprites[21])) {
                        current.active = false;
                    }
                    break;
                }

                case 95: {
                    final int sub = current.sub;
                    // Same as kind 94, with sprite set 22.
                    if (Entity.touched != null && Entity.touched.index == current.index && Entity.player.state == 0 && sub == 0) {
                        Entity.flags[Entity.touched.index] &= -241;
                        Entity.flags[Entity.touched.index] |= 64;
                        current.setState(1, false);
                        Entity.recordDestroyed(current.index);
                    }
                    if (sub == 1 && current.isAnimationDone(GameState.entitySprites[22])) {
                        current.active = false;
                    }
                    break;
                }

                case 100:
                    if (active) {
                        final Actor actor = (Actor)current;
                        // Pushes the player out of the actor's circle and either bounces or
                        // slides. Very slow motion (under 1/64 of a unit on both axes) or motion
                        // into the actor gets a push of 0.1 away from it. Anything else slides along the
                        // surface.
                        if (actor.active && Entity.player.state == 0 && Entity.player.heightAboveGround - 16384 < actor.zone && MathUtil.near(Entity.player, actor.world, actor.radius)) {
                            final int[] hit = new int[2];
                            // When intersectCircle reports a hit between the saved and current
                            // positions, the player's x and y move to the hit point before the
                            // push.
                            if (MathUtil.intersectCircle(actor.world, actor.radius, Entity.player.savedPosition, Entity.player.world, hit)) {
                                Entity.player.world[0] = hit[0];
                                Entity.player.world[1] = hit[1];
                            }

                            MathUtil.subtractInto(actor.world, Entity.player.world, Actor.normal);

                            MathUtil.normalize(Actor.normal);
                            // len is the velocity component along the normal; its sign helps
                            // choose between push and slide.
                            final int len = MathUtil.dot(Actor.normal, Entity.player.velocity);

                            if ((((Entity.player.velocity[0] < 0) ? -Entity.player.velocity[0] : Entity.player.velocity[0]) < 1024
                                    && ((Entity.player.velocity[1] < 0) ? -Entity.player.velocity[1] : Entity.player.velocity[1]) < 1024) || len < 0) {
                                MathUtil.scaleVec(-6553, Actor.normal);
                                MathUtil.add(Entity.player.velocity, Actor.normal, Entity.player.velocity);
                            } else {
                                MathUtil.applyForce(Entity.player.velocity, Actor.normal, true, 100);
                            }


                            GameState.playSound(9, true);
                            GameEngine.vibrate(500);
                        }

                        // In state 3 the actor walks its pattern, pairs of step code and repeat
                        // count. Codes 1–6 move along ±x, ±y and ±z by stepSize and 12–15 move
                        // diagonally; any other code moves nothing but still counts.
                        if (actor.state == 3) {
                            MathUtil.settle(actor.world);
                            final byte[] path = Actor.patterns[actor.patternId];

                            final byte step = path[actor.pathPos];
                            final byte count = path[actor.pathPos + 1];
                            switch (step) {
                                case 1: actor.world[0] += actor.stepSize; actor.dirty = true; break;
                                case 2: actor.world[0] -= actor.stepSize; actor.dirty = true; break;
                                case 3: actor.world[1] += actor.stepSize; actor.dirty = true; break;
                                case 4: actor.world[1] -= actor.stepSize; actor.dirty = true; break;
                                case 5: actor.world[2] += actor.stepSize; actor.dirty = true; break;
                                case 6: actor.world[2] -= actor.stepSize; actor.dirty = true; break;
                                case 12: actor.world[0] += actor.stepSize; actor.world[1] -= actor.stepSize; actor.dirty = true; break;
                                case 13: actor.world[0] -= actor.stepSize; actor.world[1] -= actor.stepSize; actor.dirty = true; break;
                                case 14: actor.world[0] -= actor.stepSize; actor.world[1] += actor.stepSize; actor.dirty = true; break;
                                case 15: actor.world[0] += actor.stepSize; actor.world[1] += actor.stepSize; actor.dirty = true; break;
                            }

                            actor.direction = step;
                            actor.stepCount++;

                            // Example: pattern {1, 3, 2, 3} with patternLengths 2 moves +x for 3
                            // ticks, then −x for 3, then starts over.
                            if (actor.stepCount >= count) {
                                actor.stepCount = 0;
                                actor.pathPos += 2;
                                if (actor.pathPos >= 2 * Actor.patternLengths[actor.patternId])
                                    actor.pathPos = 0;
                            }
                        }

                        actor.update();
                    }
                    break;

                case 101:
                    // The mover's script advances only before the level ends. Bits 8–11 of its
                    // frames word are cleared while the player is not in state 0.
                    if (!GameState.levelEnded) {
                        stepScript(current.index);
                    }

                    if (Entity.player.state != 0) {
                        Entity.frames[current.index] &= ~0xF00;
                    }
                    break;

                case 102:
                    if (!GameState.levelEnded) {
                        stepScript(current.index);
                    }
                    // pendingState 31 drifts the current field in direction 0 and 30 in direction
                    // 2; scripts set pendingState with opcode 28. The pathUsed test requires the
                    // field's slot to be allocated.
                    if (Entity.pathUsed > Entity.currentPath && (Entity.pendingState == 30 || Entity.pendingState == 31)) {
                        movePaths(Entity.currentPath, (Entity.pendingState == 31 ? 0 : 2));
                    }
                    break;

                case 104:
                    if (current.sub == 1 && current.isAnimationDone(GameState.entitySprites[22])) {
                        current.setState(0, true);
                    }
                    break;

                case 105: {
                    // A new move starts only when no text, pause, move or jump is in progress, the
                    // view mode is not 2, and any pose-7 animation has finished. moving is set
                    // first, so one command runs per move until a later step clears it.
                    if (GameState.viewMode != 2 && !GameState.textActive && !Entity.pause && !Entity.moving && !Entity.jumping
                            && (Entity.car.sub != 7 || Entity.car.isAnimationDone(GameState.entitySprites[31]))) {
                        Entity.moving = true;
                        byte[] trackBytes = Entity.tracks[Entity.track];

                        // Track commands are read only when no multi-hop is pending. At the end of
                        // the track a new one is picked. A byte matching none of the commands is
                        // not consumed.
                        if (Entity.hopCount == 0) {
                            if (Entity.trackPos == trackBytes.length) {
                                Entity.track = nextTrack();
                                trackBytes = Entity.tracks[Entity.track];
                            }

                            // 44 n len: hop n checkpoints one at a time, forward for positive n
                            // and backward for negative n.
                            if (trackBytes[Entity.trackPos] == 44) {
                                Entity.trackPos++;

                                Entity.hopping = true;
                                Entity.hopCount = trackBytes[Entity.trackPos++];
                                Entity.stepLength = trackBytes[Entity.trackPos++];

                            } else if (trackBytes[Entity.trackPos] == 46) {
                                // 46 k len: hop straight to checkpoint index k.
                                Entity.trackPos++;

                                Entity.hopping = true;
                                Entity.hopCount = 0;
                                Entity.toCheckpoint = trackBytes[Entity.trackPos++];
                                Entity.stepLength = trackBytes[Entity.trackPos++];

                            } else if (trackBytes[Entity.trackPos] == 45) {
                                // 45 r len: hop to a checkpoint relative to the current one, one
                                // further from it than r says.
                                Entity.trackPos++;

                                byte relative = trackBytes[Entity.trackPos++];
                                // Moves the offset one further from zero: 2 becomes 3 and -2
                                // becomes -3. Adding checkpointCount before taking the remainder
                                // keeps the result non-negative when hops is at least
                                // -checkpointCount.
                                int hops = relative + (relative < 0 ? -1 : 1);

                                Entity.hopping = true;
                                Entity.hopCount = 0;
                                // Example: 10 checkpoints, current 7, r = 2: hops is 3 and (7 + 10
                                // + 3) % 10 = 0.
                                Entity.toCheckpoint = (Entity.fromCheckpoint + Entity.checkpointCount + hops) % Entity.checkpointCount;
                                Entity.stepLength = trackBytes[Entity.trackPos++];

                            } else if (trackBytes[Entity.trackPos] == 47) {
                                // 47 len: honk for len ticks.
                                Entity.trackPos++;

                                Entity.stepLength = trackBytes[Entity.trackPos++];
                                Entity.honking = true;
                                Entity.honkTicks = 0;

                            } else if (trackBytes[Entity.trackPos] == 48) {
                                // 48 len: reverse, which fires a shot at the player's launch
                                // point.
                                Entity.trackPos++;

                                Entity.stepLength = trackBytes[Entity.trackPos++];
                                Entity.reverse = true;

                            } else if (trackBytes[Entity.trackPos] == 49) {
                                // 49 len: brake, which fires a shot at a random racer.
                                Entity.trackPos++;

                                Entity.stepLength = trackBytes[Entity.trackPos++];
                                Entity.braking = true;

                            } else if (trackBytes[Entity.trackPos] == 50) {
                                // 50 len: boost, counting stepLength down to 0.
                                Entity.trackPos++;

                                Entity.stepLength = trackBytes[Entity.trackPos++];
                                Entity.boost = true;
                            }
                        }

                        if (Entity.hopCount != 0) {
                            // One checkpoint per move: positive counts step forward and count
                            // down, negative counts step back and count up, both modulo
                            // checkpointCount.
                            if (Entity.hopping && Entity.hopCount > 0) {
                                Entity.toCheckpoint = (Entity.fromCheckpoint + 1) % Entity.checkpointCount;
                                Entity.hopCount--;
                            } else if (Entity.hopping && Entity.hopCount < 0) {
                                Entity.toCheckpoint = (Entity.fromCheckpoint + Entity.checkpointCount - 1) % Entity.checkpointCount;
                                Entity.hopCount++;
                            }
                        }

                        Entity.car.setState(1, true);

                        if (Entity.hopping && Entity.toCheckpoint != Entity.fromCheckpoint) {
                            final int[] delta = new int[3];
                            MathUtil.subtractInto(Entity.checkpoints[Entity.toCheckpoint].world, Entity.checkpoints[Entity.fromCheckpoint].world, delta);

                            Entity.hopDistance = MathUtil.magnitude3(delta[0], delta[1], delta[2]);

                            // Steps at 655·stepLength per tick, about stepLength hundredths of a
                            // unit. Example: distance 196608 with stepLength 10 gives 30 steps.
                            Entity.hopSteps = Entity.hopDistance / (655 * Entity.stepLength) < 0 ? -(Entity.hopDistance / (655 * Entity.stepLength)) : Entity.hopDistance / (655 * Entity.stepLength);

                            Entity.hopStep = 0;
                            // This fixed-point chain evaluates 2·(d/2)²/d, which is d/2: d =
                            // 196608 gives 98304.
                            Entity.hopPeak = (int) (((long) (int) ((int) ((long) (Entity.hopDistance >> 1) * (Entity.hopDistance >> 1) >> 16) * 131072L
                                    >> 16) << 32) / Entity.hopDistance >> 16);

                            final int[] screenDelta = new int[2];
                            SceneController.isoToScreen(delta, screenDelta);
                            // The signs of the screen-space direction choose one of four facing
                            // poses, 2 to 5.
                            if (screenDelta[1] < 0) {
                                if (screenDelta[0] < 0) {
                                    Entity.car.setState(4, false);
                                } else {
                                    Entity.car.setState(5, false);
                                }
                            } else if (screenDelta[0] < 0) {
                                Entity.car.setState(2, false);
                            } else {
                                Entity.car.setState(3, false);
                            }
                        }

                        if (Entity.braking || Entity.reverse) {
                            Entity.car.setState(0, false);
                        }
                    }

                    if (Entity.braking || Entity.reverse) {
                        final Animation anim = GameState.entitySprites[31];
                        // A shot fires when frameOf at the car's current frame plus offset equals
                        // half of frameOf at the sub's frame count.
                        final int half = Entity.car.frameOf(anim, anim.frameCount(Entity.car.sub)) >> 1;

                        if (half == Entity.car.frameOf(GameState.entitySprites[31], Entity.car.frame) + Entity.car.offset) {
                            // The first free slot is taken. With none free, slot stays 0 and slot
                            // 0 is overwritten.
                            int slot = 0;
                            for (int i = 0; i < 5; i++) {
                                if (Entity.shotFrom[i] == null) {
                                    slot = i;
                                    break;
                                }
                            }

                            Entity.shotStep[slot] = 0;
                            Entity.shotTo[slot] = new int[3];

                            if (Entity.braking) {
                                Entity.shotTarget[slot] = (GameState.random.nextInt() >>> 1) % Entity.racerCount;
                                MathUtil.copy(Entity.shotTo[slot], Entity.racers[Entity.shotTarget[slot]].world);
                            } else {
                                Entity.shotTarget[slot] = -1;
                                MathUtil.copy(Entity.shotTo[slot], Entity.player.launchPoint);
                            }

                            Entity.shotFrom[slot] = new int[3];
                            MathUtil.copy(Entity.shotFrom[slot], Entity.car.world);
                            // Shots start two units above the car.
                            Entity.shotFrom[slot][2] += 131072;

                            final int[] diff = new int[3];
                            MathUtil.subtractInto(Entity.shotFrom[slot], Entity.shotTo[slot], diff);

                            Entity.shotDistance[slot] = MathUtil.magnitude3(diff[0], diff[1], diff[2]);

                            Entity.shotSteps[slot] = Entity.shotDistance[slot] / (655 * Entity.stepLength) < 0 ? -(Entity.shotDistance[slot] / (655 * Entity.stepLength)) : Entity.shotDistance[slot] / (655 * Entity.stepLength);

                            Entity.shotPeak[slot] = (int) (((long) (int) ((int) ((long) (Entity.shotDistance[slot] >> 1) * (Entity.shotDistance[slot] >> 1)
                                    >> 16) * 131072L >> 16) << 32) / Entity.shotDistance[slot] >> 16);

                            final Entity shot = new Entity((byte)106, (byte)2, 0, 0, 0);
                            shot.keepSorted = true;
                            MathUtil.copy(shot.world, Entity.car.world);

                            Entity.shots[slot] = shot;
                        }

                        // The brake or reverse move ends when pose 0 finishes, or at once when a
                        // jump starts.
                        if (Entity.car.sub == 0 && Entity.car.isAnimationDone(GameState.entitySprites[31]) || Entity.jumping) {
                            Entity.braking = false;
                            Entity.reverse = false;
                            Entity.moving = false;
                        }
                    }

                    // While paused and not hopping, the car holds pose 6 when the campaign is
                    // complete and pose 8 otherwise.
                    if (Entity.pause && !Entity.hopping) {
                        if (GameState.campaignComplete && Entity.car.sub != 6) {
                            Entity.car.setState(6, true);
                        } else if (!GameState.campaignComplete && Entity.car.sub != 8) {
                            Entity.car.setState(8, true);
                        }
                    }

                    if (Entity.car.sub == 0 && Entity.car.isAnimationDone(GameState.entitySprites[31])) {
                        Entity.car.setState(1, false);
                    }

                    if (Entity.honking) {
                        // Honking lasts stepLength ticks: the command 47 20 honks for 20.
                        Entity.honkTicks++;

                        if (Entity.car.sub != 8 && !Entity.pause && (Entity.car.sub != 7 || Entity.car.isAnimationDone(GameState.entitySprites[31]))) {
                            Entity.car.setState(8, true);
                        }

                        if (Entity.honkTicks >= Entity.stepLength) {
                            Entity.moving = false;
                            Entity.honking = false;
                            Entity.honkTicks = 0;
                        }
                    }

                    if (Entity.boost) {
                        Entity.stepLength--;

                        if (Entity.car.sub != 1 && !Entity.pause && (Entity.car.sub != 7 || Entity.car.isAnimationDone(GameState.entitySprites[31]))) {
                            Entity.car.setState(1, true);
                        }

                        if (Entity.stepLength <= 0) {
                            Entity.moving = false;
                            Entity.boost = false;
                        }
                    }

                    if (Entity.hopping) {
                        Entity.hopStep++;

                        // x and y move in a straight line from the start checkpoint to the target
                        // checkpoint over hopSteps ticks.
                        Entity.car.world[0] = Entity.checkpoints[Entity.fromCheckpoint].world[0]
                                + (Entity.checkpoints[Entity.toCheckpoint].world[0] - Entity.checkpoints[Entity.fromCheckpoint].world[0]) * Entity.hopStep / Entity.hopSteps;
                        Entity.car.world[1] = Entity.checkpoints[Entity.fromCheckpoint].world[1]
                                + (Entity.checkpoints[Entity.toCheckpoint].world[1] - Entity.checkpoints[Entity.fromCheckpoint].world[1]) * Entity.hopStep / Entity.hopSteps;

                        int hopOffset = Entity.hopDistance * Entity.hopStep / Entity.hopSteps - (Entity.hopDistance >> 1);
                        // The height is a parabola over the hop. With d = hopDistance and hopOffset
                        // running from -d/2 to +d/2, the subtracted term is 2·hopOffset²/d. It equals
                        // hopPeak at both ends, so the car starts and lands exactly one unit
                        // (65536) above the checkpoint height. At mid-hop it rises by hopPeak. For
                        // example, d = 131072 gives a rise of 65536.
                        Entity.car.world[2] = Entity.hopPeak
                                - (int) (((long) (int) ((int) ((long) hopOffset * hopOffset >> 16) * 131072L >> 16) << 32) / Entity.hopDistance >> 16)
                                + 65536;

                        Entity.car.dirty = true;

                        if (Entity.hopStep >= Entity.hopSteps) {
                            // Landing ends the move. hopping stays set while hopCount is non-zero,
                            // so the next move continues the chain without reading the track.
                            Entity.fromCheckpoint = Entity.toCheckpoint;

                            Entity.moving = false;

                            if (Entity.hopCount == 0)
                                Entity.hopping = false;

                            GameState.playSound(-1, true);
                            GameEngine.startShake((byte)3, (byte)3, false);
                            GameEngine.vibrate(10);
                        }
                    }

                    // Each active shot uses the car's arc formula, added to a straight-line blend
                    // from its start height to its target height.
                    for (int c = 0; c < 5; c++) {
                        if (Entity.shotFrom[c] != null) {
                            Entity.shotStep[c]++;

                            Entity.shots[c].world[0] = Entity.shotFrom[c][0]
                                    + (Entity.shotTo[c][0] - Entity.shotFrom[c][0]) * Entity.shotStep[c] / Entity.shotSteps[c];

                            Entity.shots[c].world[1] = Entity.shotFrom[c][1]
                                    + (Entity.shotTo[c][1] - Entity.shotFrom[c][1]) * Entity.shotStep[c] / Entity.shotSteps[c];

                            final int offset = Entity.shotDistance[c] * Entity.shotStep[c] / Entity.shotSteps[c] - (Entity.shotDistance[c] >> 1);
                            Entity.shots[c].world[2] = Entity.shotPeak[c]
                                    - (int) (((long) (int) ((int) ((long) offset * offset >> 16) * 131072L >> 16) << 32) / Entity.shotDistance[c] >> 16);
                            Entity.shots[c].world[2] += Entity.shotFrom[c][2]
                                    + (Entity.shotTo[c][2] - Entity.shotFrom[c][2]) * Entity.shotStep[c] / Entity.shotSteps[c];
                            Entity.shots[c].dirty = true;

                            if (Entity.shotStep[c] >= Entity.shotSteps[c]) {
                                if (Entity.shotTarget[c] >= 0) {

                                    // A shot reaching a racer with no cargo becomes its cargo,
                                    // drops its partner, and sets the racer's flag bits 4–7 to 16.
                                    // A shot reaching a racer that already has cargo is removed,
                                    // the cargo is cleared, and the bits become 64.
                                    if (Entity.cargo[Entity.shotTarget[c]] == null) {
                                        Entity.cargo[Entity.shotTarget[c]] = Entity.shots[c];
                                        Entity.shots[c].partner.timer = 0;
                                        Entity.shots[c].partner = null;
                                        Entity.shots[c] = null;

                                        Entity.flags[Entity.racers[Entity.shotTarget[c]].index] &= -241;
                                        Entity.flags[Entity.racers[Entity.shotTarget[c]].index] |= 16;
                                    } else {
                                        Entity.shots[c].timer = 0;

                                        Entity.flags[Entity.racers[Entity.shotTarget[c]].index] &= -241;
                                        Entity.flags[Entity.racers[Entity.shotTarget[c]].index] |= 64;

                                        Entity.cargo[Entity.shotTarget[c]].setState(1, false);
                                        Entity.cargo[Entity.shotTarget[c]] = null;
                                    }

                                } else {
                                    // Shots aimed at the player are removed on arrival and use
                                    // shake flag true and a 500 vibration instead of 10.
                                    Entity.shots[c].timer = 0;
                                }

                                Entity.shotFrom[c] = null;
                                Entity.shotTo[c] = null;

                                if (Entity.shotTarget[c] < 0) {
                                    GameState.playSound(-1, true);
                                    GameEngine.startShake((byte)9, (byte)15, true);
                                    GameEngine.vibrate(500);
                                } else {
                                    GameState.playSound(-1, true);
                                    GameEngine.startShake((byte)9, (byte)15, false);
                                    GameEngine.vibrate(10);
                                }
                            }
                        }
                    }

                    if (!Entity.pause && GameState.viewMode != 2 && !GameState.textActive) {
                        Entity.timeLeft -= (int) GameState.frameDelta;
                        // Example: with lives 0 the threshold is 0, so the round ends once
                        // timeLeft goes negative while the car is still. A moving car instead has
                        // its hop chain cut and ends on a later tick. lives then drops below 0 and
                        // startRound(false) pauses the race.
                        if (Entity.timeLeft < (Entity.lives * 120000)) {
                            if (!Entity.moving) {
                                Entity.lives--;
                                startRound(false);
                            } else {
                                Entity.hopCount = 0;
                            }
                        }

                        if (Entity.timeLeft < 0)
                            Entity.timeLeft = 0;

                        // The player's cooldown counts down to 0 alongside the race clock.
                        Entity.player.cooldown--;
                        if (Entity.player.cooldown <= 0)
                            Entity.player.cooldown = 0;
                    }

                    if (Entity.player.state == 0) {
                        for (int i = 0; i < Entity.checkpointCount; i++) {
                            if (Entity.checkpoints[i] != null) {
                                // Touching the car's current checkpoint while it is not hopping
                                // starts a jump with pose 7, handled by the jump step below.
                                if (Entity.checkpoints[i] == Entity.touched) {
                                    Entity.checkpoints[i].setState(1, false);

                                    if (i == Entity.fromCheckpoint && !Entity.hopping) {
                                        Entity.hopCount = 0;
                                        Entity.jumping = true;
                                        Entity.car.setState(7, false);
                                    }

                                    GameState.playSound(-1, true);

                                    // Any checkpoint touch stops the player and sets a 10-tick
                                    // cooldown.
                                    Entity.player.cooldown = 10;
                                    Entity.player.velocity[0] = 0;
                                    Entity.player.velocity[1] = 0;
                                    Entity.player.velocity[2] = 0;
                                }
                            }
                        }
                    }

                    if (Entity.player.phase >= 0 && !Entity.player.carrying) {
                        for (int i = 0; i < Entity.racerCount; i++) {

                            // Touching a racer while not carrying clears its cargo, which first
                            // plays sub 1, and resets the racer's flag bits 4–7 to 64.
                            if (Entity.racers[i] != null && Entity.racers[i] == Entity.touched) {
                                if (Entity.cargo[i] != null) {
                                    Entity.cargo[i].setState(1, false);
                                }
                                Entity.cargo[i] = null;

                                Entity.flags[Entity.racers[i].index] &= -241;
                                Entity.flags[Entity.racers[i].index] |= 64;

                                Entity.player.velocity[0] = 0;
                                Entity.player.velocity[1] = 0;
                                Entity.player.velocity[2] = 0;

                                GameState.playSound(-1, true);
                            }
                        }
                    }

                    if (!Entity.pause && Entity.jumping && !Entity.moving) {
                        // Jumping advances level, which selects the next track table. After
                        // blockCount tables the round is finished.
                        if (++Entity.level == Entity.blockCount) {
                            startRound(true);
                        } else {
                            Entity.track = nextTrack();
                            Entity.moving = false;
                        }
                        Entity.jumping = false;
                    }

                    if (Entity.player.state == 1 && Entity.player.phase < 0) {
                        // Four hint points are filled: car, trail point, player and the projected
                        // world origin, with lineZ values 2, 1, 1 and 0.
                        final int[] trailScreen = new int[2];
                        SceneController.isoToScreen(Entity.player.getTrailPoint(), trailScreen);
                        final int[] originScreen = new int[2];
                        SceneController.isoToScreen(new int[]{0, 0, 0}, originScreen);

                        GameState.hintRows = 5;
                        GameState.hintCols = 5;
                        GameState.lineX = new int[4];
                        GameState.lineY = new int[4];
                        GameState.lineZ = new int[4];
                        GameState.lineX[0] = Entity.car.screen[0];
                        GameState.lineY[0] = Entity.car.screen[1];
                        GameState.lineZ[0] = 2;
                        GameState.lineX[1] = trailScreen[0];
                        GameState.lineY[1] = trailScreen[1];
                        GameState.lineZ[1] = 1;
                        GameState.lineX[2] = Entity.player.screen[0];
                        GameState.lineY[2] = Entity.player.screen[1];
                        GameState.lineZ[2] = 1;
                        GameState.lineX[3] = originScreen[0];
                        GameState.lineY[3] = originScreen[1];
                        GameState.lineZ[3] = 0;
                    }

                    if (!current.dirty || current.partner == null) {
                    } else {
                        // The partner mirrors this entity at z 0, with pose 28 for subs 3 and 4
                        // and pose 27 for subs 2 and 5.
                        MathUtil.copy(current.partner.world, current.world);
                        current.partner.world[2] = 0;
                        current.partner.dirty = true;
                        if (current.sub == 4 || current.sub == 3) {
                            current.partner.setState(28, false);

                        } else if (current.sub == 5 || current.sub == 2) {
                            current.partner.setState(27, false);
                        }
                    }
                    break;
                }

                case 106:
                    // Kind 106 expires when sub 1 ends; its partner follows at z 0.
                    if (current.sub == 1 && current.isAnimationDone(GameState.entitySprites[22])) {
                        current.timer = 0;
                    }
                    if (current.partner != null) {
                        MathUtil.copy(current.partner.world, current.world);
                        current.partner.world[2] = 0;
                        current.partner.dirty = true;
                    }
                    break;

                default:
                    break;
            }

            current = current.next;
        }

        if (GameState.flag) {
            // The flag is reset even when the player is not in state 0, so such a touch spawns
            // nothing.
            GameState.flag = false;
            if (Entity.player.state == 0) {
                new Entity((byte)75, (byte)0, Entity.player.world);
                GameState.playSound(-1, true);
                GameEngine.vibrate(250);
            }
        }

        // next is read first because moveAfter relinks entity. Each flagged entity is bubbled
        // forward, then backward, until its neighbours agree with drawsAfter. Only head is walked
        // here, even in scene 28.
        Entity next;
        for (Entity entity = Entity.head; entity != null; entity = next) {
            next = entity.next;

            if (entity.keepSorted) {
                // Example: if a flagged entity now belongs after its next two neighbours, the
                // first loop swaps it forward twice and the second finds nothing to do. A moved
                // entity is visited again later in the walk, because next was saved before the
                // swap.
                while (entity.next != null && drawsAfter(entity, entity.next)) {
                    moveAfter(entity, entity.next);
                }
                while (entity.prev != null && drawsAfter(entity.prev, entity)) {
                    moveAfter(entity.prev, entity);
                }
            }
        }
    }
}
