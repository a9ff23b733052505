/*
 * Static painters for a fixed 176x220 screen: framed card boards, bevelled grids, menu lists, HUD
 * rows, score tables, the world map and the bonus tally. They read and write shared GameState
 * fields (fonts, sprites, texts, currentState, saveData, the random generator), so what a call
 * draws depends on the game state at that moment. drawCardBoard is the common frame behind
 * drawFullBanner and drawBanner, and drawFullBanner in turn backs drawTextPanel and drawResults.
 * drawScrollList and drawTitledLabel use drawTrack for their highlight bars. updateScroll sets the
 * mapScroll value that drawBackground uses. updateBonusScreen runs once per frame, advances its
 * own packed state and returns true once the tally has settled.
 */
import javax.microedition.lcdui.Graphics;

final class HudPainter extends GameState {

    /**
     * Height is cut by 5 inside the first call, and that smaller value is used for every later
     * line. For example, y=100 and height=40 give a panel down to 134, a black strip over 132..134
     * and a highlight line at 133. The last parameter is not read.
     */
    public static void drawDivider(Graphics g, int y, int height, int unused) {
        drawPanel(g, 0, 176, y, height -= 5);
        g.setColor(0xFF000000);
        g.fillRect(0, y, 176, 3);
        g.fillRect(0, y + height - 3, 176, 3);
        g.setColor(0xFFAB572D);
        g.drawLine(0, y + 1, 176, y + 1);
        g.drawLine(0, y + height - 2, 176, y + height - 2);
        // drawPanel has already reset the clip; this call leaves the full screen clipped once more
        // for the caller.
        GameState.setClip(g, 0, 0, 176, 220);
    }

    /**
     * The fill always starts at x=0 and is 176 wide, so the clip alone sets the horizontal extent.
     * The 3-pixel inset at top and bottom leaves room for the frame strips drawn by callers. The
     * caller's clip is replaced with the full screen afterwards, not restored.
     */
    private static void drawPanel(Graphics g, int x, int width, int y, int height) {
        GameState.setClip(g, x, y, width, height);
        g.setColor(0xFFD89755);
        g.fillRect(0, y + 3, 176, height - 6);
        GameState.setClip(g, 0, 0, 176, 220);
    }

    /**
     * Both iso points go through SceneController.isoToScreen and are shifted by the camera. The
     * shadow colour is drawn one pixel below and one pixel above, then the main colour is drawn
     * last so that it covers the middle line.
     */
    public static void drawLinePair(Graphics g, int[] from, int[] to, int color, int shadowColor) {
        int[] screenFrom = new int[2];
        int[] screenTo = new int[2];
        SceneController.isoToScreen(from, screenFrom);
        SceneController.isoToScreen(to, screenTo);
        g.setColor(shadowColor);
        g.drawLine(screenFrom[0] - GameState.cameraX, screenFrom[1] - GameState.cameraY + 1, screenTo[0] - GameState.cameraX, screenTo[1] - GameState.cameraY + 1);
        g.drawLine(screenFrom[0] - GameState.cameraX, screenFrom[1] - GameState.cameraY - 1, screenTo[0] - GameState.cameraX, screenTo[1] - GameState.cameraY - 1);
        g.setColor(color);
        g.drawLine(screenFrom[0] - GameState.cameraX, screenFrom[1] - GameState.cameraY, screenTo[0] - GameState.cameraX, screenTo[1] - GameState.cameraY);
    }

    /**
     * fillRows paints the first column down every row, and fillColumns paints the first row across
     * every column. The three outline passes then draw every cell at a one-pixel offset up-left,
     * then down-right, then in place, which gives a bevelled edge.
     */
    public static void drawGrid(Graphics g, int x, int y, int[] rowHeights, int[] columnWidths, boolean fillRows, boolean fillColumns) {
        int cellX;
        int cellY;
        if (fillRows) {
            cellX = x;
            cellY = y;
            for (int k = 0; k < rowHeights.length; k++) {
                drawPanel(g, cellX, columnWidths[0], cellY, rowHeights[k]);
                cellY += rowHeights[k];
            }
        }
        if (fillColumns) {
            // When rows were already filled, column 0 of the header row is already painted, so
            // this pass starts at the second column.
            cellX = fillRows ? x + columnWidths[0] : x;
            cellY = y;
            for (int k = fillRows ? 1 : 0; k < columnWidths.length; k++) {
                drawPanel(g, cellX, columnWidths[k], cellY, rowHeights[0]);
                cellX += columnWidths[k];
            }
        }
        // This pass is white and shifted one pixel up and left. The dark pass follows one pixel
        // down and right, and the yellow pass draws last at the true position so it stays on top.
        g.setColor(0xFFFFFFFF);
        cellY = y - 1;
        for (int k = 0; k < rowHeights.length; k++) {
            cellX = x - 1;
            for (int m = 0; m < columnWidths.length; m++) {
                g.drawRect(cellX, cellY, columnWidths[m], rowHeights[k]);
                cellX += columnWidths[m];
            }
            cellY += rowHeights[k];
        }
        g.setColor(0xFFC37D0F);
        cellY = y + 1;
        for (int k = 0; k < rowHeights.length; k++) {
            cellX = x + 1;
            for (int m = 0; m < columnWidths.length; m++) {
                g.drawRect(cellX, cellY, columnWidths[m], rowHeights[k]);
                cellX += columnWidths[m];
            }
            cellY += rowHeights[k];
        }
        g.setColor(0xFFFCCE04);
        cellY = y;
        for (int k = 0; k < rowHeights.length; k++) {
            cellX = x;
            for (int m = 0; m < columnWidths.length; m++) {
                g.drawRect(cellX, cellY, columnWidths[m], rowHeights[k]);
                cellX += columnWidths[m];
            }
            cellY += rowHeights[k];
        }
    }

    /**
     * Bit `item` of stat 22 decides whether the slot is unlocked. An unlocked slot shows the title
     * and icon from row `item` of achievementInfo. A locked slot shows "???" lower down. The
     * description is drawn in both cases.
     */
    public static void drawItemSlot(Graphics g, int item, int x) {

        if ((getStat(22) & 1 << item) != 0) {
            titleFont.drawString(g, texts[achievementInfo[item][1]], x, 55, 3);
            itemSprite.drawFrame(g, achievementInfo[item][0], x, 110, 0, 0, 0);
        } else {
            titleFont.drawString(g, "???", x, 90, 3);
        }
        // The value text depends on which item group contains the index. Indices between
        // medalBit and moveBit, and negative indices, get an empty string.
        String value = ((item >= streakBit) ? ("" + streakMarks[item - streakBit]) : ((item >= holeInOneBit) ? ("" + holeInOneMarks[item - holeInOneBit]) : ((item >= moveBit) ? ("" + moveMarks[item - moveBit]) : ((item >= medalBit) ? "" : ((item >= worldBit) ? ("" + texts[worldNameIds[item - worldBit]]) : ((item >= 0) ? ("" + scoreMarks[item]) : ""))))));
        // The description template achievementInfo[item][2] gets the value string in place of its
        // single argument.
        font.drawWrapped(g, GameEngine.formatArgs(texts[achievementInfo[item][2]], new String[]{value}), x, 156, 3);
    }

    /**
     * The banner sits at y = 138 + offset, because 15 + 220 - 15 - 82 is 138. For textKind 0 the
     * offset is 16, so the banner starts at y=154. A taller page for another textKind moves the
     * banner up by the difference in its pageOffsets entry.
     */
    public static void drawTextPanel(Graphics g) {
        int bannerHeight = pageOffsets[textKind];
        int offset = pageOffsets[0] - bannerHeight + 16;
        drawFullBanner(g, offset + 15 + 220 - 15 - 82, bannerHeight);
        if (overlaySprite != null) {
            GameState.overlaySprite.drawFrame(g, 0, 176, 220, 1, 0, 0);
        }
        // Spacing is set to 2 before drawing and is left at 2 afterwards, so later text drawn with
        // this shared font uses the same spacing.
        font.spacing = 2;
        // The text is centred on the banner's middle height and starts from textPos. It draws at
        // most the line count stored in pageLineCounts for the current textKind.
        font.drawWrapped(g, textValue, 3, 138 + offset + bannerHeight / 2, 6, textPos, pageLineCounts[textKind]);
        font.spacing = 2;
    }

    /**
     * Each y position subtracts hudOffsets[0], so raising that offset slides the whole row up off
     * the screen. The level number is shown one-based.
     */
    public static void drawStatsRow(Graphics g) {
        if (hudMode != 0) {
            return;
        }
        hudSprite.drawFrame(g, 1, 30, 0 - hudOffsets[0], 0, 0, 0);
        font.drawString(g, "" + (currentLevel + 1), 50, 1 - hudOffsets[0], 17);
        font.drawString(g, "" + parMoves, 172, 1 - hudOffsets[0], 24);
        font.drawString(g, texts[292], 140, 1 - hudOffsets[0], 20);
        font.drawString(g, "" + moveCount, 127, 1 - hudOffsets[0], 24);
        font.drawString(g, texts[291], 91, 1 - hudOffsets[0], 17);
    }

    /**
     * The meter draws when hudMode is 0 or when currentState is 3. In state 3 the backing frame 0
     * is skipped. Both the meter and its backing move down with hudOffsets[2].
     */
    public static void drawMeter(Graphics g, int level) {
        if ((hudMode != 0) && (currentState != 3)) {
            return;
        }
        if (currentState != 3) {
            hudSprite.drawFrame(g, 0, 26, 205 + hudOffsets[2] + 4, 0, 0, 0);
        }
        int meterY = 205 + hudOffsets[2];
        bgSprite.drawFrame(g, 6, 26, meterY, 0, 0, 0);
        // The loop draws the middle piece at x=58, then at x=90, which is clamped to 77, and then
        // stops at x=109. That gives two middle pieces between the caps at 26 and 109.
        for (int x = 58; x < 108; x += 32) {
            if (x > 77) {
                x = 77;
            }
            bgSprite.drawFrame(g, 7, x, meterY, 0, 0, 0);
        }
        bgSprite.drawFrame(g, 8, 109, meterY, 0, 0, 0);
        // Level rises and falls over 0..52. For example, 10 fills 10 cells, 26 fills 26 cells, 30
        // fills 22 cells and 52 fills none. Above 52 the value is negative and nothing is filled.
        int filled = level < 26 ? level : 52 - level;
        g.setColor(0xFF0088FF);
        for (int i = 0; i < 26; i++) {
            if (i < filled) {
                // The shift binds after the arithmetic, so the green part is (26-i)*200/26. Cell 0
                // has green 200 and cell 25 has green 7, which runs the colour from yellow toward
                // red. Each 3-pixel cell starts at 51 + 3i and gets a black outline.
                g.setColor(0xFFFF0000 | (26 - i) * 200 / 26 << 8);
                g.fillRect(48 + (i + 1) * 3, meterY + 3, 3, 9);
                g.setColor(0xFF000000);
                g.drawRect(48 + (i + 1) * 3, meterY + 3, 3, 9);
            }
        }
    }

    /**
     * This is a card board spanning the full 176-pixel width.
     */
    public static void drawFullBanner(Graphics g, int y, int height) {
        drawCardBoard(g, 0, y, 176, height);
    }

    public static void drawBanner(Graphics g, int x, int y, int width, int height) {
        drawCardBoard(g, x, y, width, height);
    }

    /**
     * Only startY and endY are used, and the span is always x=6 to x=109. The three stacked lines
     * are light, mid and dark, which gives a grooved look.
     */
    public static void drawSeparatorLines(Graphics g, int startX, int startY, int endX, int endY) {
        g.setColor(0xFFFCCE04);
        g.drawLine(6, startY - 1, 109, endY - 1);
        g.setColor(0xFFC37D0F);
        g.drawLine(6, startY, 109, endY);
        g.setColor(0xFF6E411F);
        g.drawLine(6, startY + 1, 109, endY + 1);
    }

    /**
     * The blue interior is inset by 18 horizontally and 17 vertically. The left, right, top and
     * bottom edges are then tiled with one of three variants, and each tile advances by
     * edgeTileSizes for the variant chosen. Four corner frames are drawn in four orientations
     * last, so they cover the tile ends.
     */
    public static void drawCardBoard(Graphics g, int x, int y, int width, int height) {
        // A fixed seed makes the border tiles come out the same on every frame
        if ((currentState == 22) || (currentState == 23) || (currentState == 24) || (currentState == 25)) {
            // In states 22 to 25 the border follows boardSeed. Everywhere else seed 0 gives the
            // same border to every board with the same size.
            random.setSeed(boardSeed);
        } else {
            random.setSeed(0L);
        }
        g.setColor(0xFF368EBE);
        g.fillRect(x + 18, y + 17, width - 36, height - 34);
        int tile;
        int previousTile = -1;
        for (int position = y + 17; position < y + height - 17; position += edgeTileSizes[tile]) {
            // The chosen variant depends on where the random value lands modulo weights[2]: above
            // weights[1] gives variant 2, above weights[0] gives variant 1, and anything else
            // gives variant 0.
            if ((tile = (tile = random.nextInt()) < 0 ? -tile : tile) % sideTileWeights[2] > sideTileWeights[1]) {
                tile = 2;
            } else if (tile % sideTileWeights[2] > sideTileWeights[0]) {
                tile = 1;
            } else {
                tile = 0;
            }
            // previousTile carries across all four edges, so no two tiles drawn one after another
            // share a variant, even at the point where one edge hands over to the next.
            if (tile == previousTile) {
                tile = (tile + 1) % 3;
            }
            previousTile = tile;
            bgSprite.drawFrame(g, 11 + tile, x, position, 0, 0, 0);
        }
        // The right edge uses the same variants with transform 1, anchored at x + width.
        for (int position = y + 17; position < y + height - 17; position += edgeTileSizes[tile]) {
            if ((tile = (tile = random.nextInt()) < 0 ? -tile : tile) % sideTileWeights[2] > sideTileWeights[1]) {
                tile = 2;
            } else if (tile % sideTileWeights[2] > sideTileWeights[0]) {
                tile = 1;
            } else {
                tile = 0;
            }
            if (tile == previousTile) {
                tile = (tile + 1) % 3;
            }
            previousTile = tile;
            bgSprite.drawFrame(g, 11 + tile, x + width, position, 1, 0, 0);
        }
        // The top and bottom edges use the topTileWeights thresholds and their own frame ranges
        // (14..16 for the top, 17..19 for the bottom). They run between the 18-pixel corner
        // insets.
        for (int position = x + 18; position < x + width - 18; position += edgeTileSizes[tile]) {
            if ((tile = (tile = random.nextInt()) < 0 ? -tile : tile) % topTileWeights[2] > topTileWeights[1]) {
                tile = 2;
            } else if (tile % topTileWeights[2] > topTileWeights[0]) {
                tile = 1;
            } else {
                tile = 0;
            }
            if (tile == previousTile) {
                tile = (tile + 1) % 3;
            }
            previousTile = tile;
            bgSprite.drawFrame(g, 14 + tile, position, y, 0, 0, 0);
        }
        for (int position = x + 18; position < x + width - 18; position += edgeTileSizes[tile]) {
            if ((tile = (tile = random.nextInt()) < 0 ? -tile : tile) % topTileWeights[2] > topTileWeights[1]) {
                tile = 2;
            } else if (tile % topTileWeights[2] > topTileWeights[0]) {
                tile = 1;
            } else {
                tile = 0;
            }
            if (tile == previousTile) {
                tile = (tile + 1) % 3;
            }
            previousTile = tile;
            bgSprite.drawFrame(g, 17 + tile, position, y + height, 0, 0, 0);
        }
        bgSprite.drawFrame(g, 20, x, y, 2, 0, 0);
        bgSprite.drawFrame(g, 20, x + width, y, 3, 0, 0);
        bgSprite.drawFrame(g, 20, x, y + height, 0, 0, 0);
        bgSprite.drawFrame(g, 20, x + width, y + height, 1, 0, 0);
        // Reseeding from the clock keeps the fixed board seed from making later random draws
        // elsewhere predictable.
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Segments of 74 pixels are laid from centerX - width/2. For width 100 there is one full
     * segment and a leftover of 26, which is drawn clipped to 26 pixels wide and 19 pixels high
     * around y. End caps 29 and 31 are drawn last, at the two ends.
     */
    public static void drawTrack(Graphics g, int centerX, int y, int width) {
        int segmentX = centerX - width / 2;
        int remaining = width;
        for (; remaining >= 74; remaining -= 74) {
            arrowSprite.drawFrame(g, 30, segmentX, y, 0, 0, 0);
            segmentX += 74;
        }
        if (remaining > 0) {
            // The caller's clip is saved here and put back below, because clipRect only narrows
            // the current clip.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(segmentX, y - 9, remaining, 19);
            arrowSprite.drawFrame(g, 30, segmentX, y, 0, 0, 0);
            GameState.setClip(g, clipX, clipY, clipWidth, clipHeight);
        }
        segmentX = centerX - width / 2;
        arrowSprite.drawFrame(g, 29, segmentX, y, 0, 0, 0);
        segmentX = centerX + width / 2;
        arrowSprite.drawFrame(g, 31, segmentX, y, 0, 0, 0);
    }

    /**
     * Directions 0 to 3 each pick an arrow frame, a 13-pixel offset for the badge and the digit
     * shown on it. The arrow itself is drawn at x,y. Any other direction leaves arrowFrame at -1
     * and draws nothing.
     */
    public static void drawMarker(Graphics g, int x, int y, int direction, boolean highlighted) {
        int arrowFrame = -1;
        int offsetX = 0;
        int offsetY = 0;
        int label = 0;
        if (direction == 0) {
            arrowFrame = 2;
            offsetY = 13;
            label = 2;
        } else if (direction == 1) {
            arrowFrame = 4;
            offsetX = -13;
            label = 6;
        } else if (direction == 2) {
            arrowFrame = 1;
            offsetY = -13;
            label = 8;
        } else if (direction == 3) {
            arrowFrame = 3;
            offsetX = 13;
            label = 4;
        }
        if (arrowFrame > 0) {
            if (highlighted) {
                bgSprite.drawFrame(g, 10, x + offsetX, y + offsetY, 0, 0, 0);
            } else {
                bgSprite.drawFrame(g, 9, x + offsetX, y + offsetY, 0, 0, 0);
            }
            font.drawString(g, "" + label, x + offsetX, y + offsetY, 3);
            GameState.arrowSprite.drawFrame(g, arrowFrame, x, y, 0, 0, 0);
        }
    }

    /**
     * The list shows min(itemCount, visibleCount) rows, 21 pixels apart and centred on centerY,
     * which is moved down 20 in state 21. The last parameter is not read.
     */
    public static void drawScrollList(Graphics g, int centerY, boolean unused) {
        if (currentState == 21) {
            centerY += 20;
        }
        // For example, 5 items, 3 visible and centerY 100 give a first row at 100 - 2*21/2 = 79.
        // The clip then spans y 69 to 135.
        int rowY = centerY - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2;
        // MathUtil.cos is scaled by 4096 (cos(90 - a) is the sine), so the shift by 12
        // leaves an arrow bob of about ±3 pixels.
        int bob = 3 * MathUtil.cos(90 - frameCounter * 20) >> 12;
        int arrowOffset = 17 - bob;
        if (!hideMenuArrows) {
            // Each arrow switches to its pressed frame while any bit of its key mask is set in
            // keysPressed.
            if ((keysPressed & 0x4004) != 0) {
                arrowSprite.drawFrame(g, 9, 88, rowY - arrowOffset, 0, 0, 0);
            } else {
                arrowSprite.drawFrame(g, 8, 88, rowY - arrowOffset, 0, 0, 0);
            }
        }
        int textShift = 0;
        int highlightShift = 0;
        // While scrollAnim is behind scrollTarget, the remaining gap is applied either to the row
        // text (when scrolledTop is set) or to the highlight. scrollDown picks the sign.
        if (scrollAnim < scrollTarget) {
            if (scrolledTop) {
                textShift = scrollDown ? scrollTarget - scrollAnim : -(scrollTarget - scrollAnim);
            } else {
                highlightShift = scrollDown ? -(scrollTarget - scrollAnim) : scrollTarget - scrollAnim;
            }
        }
        GameState.setClip(g, 0, rowY - 10, 176, 21 * (itemCount < visibleCount ? itemCount : visibleCount) + 3);
        // Drawing begins one row above the first visible slot and ends one row below the last, so
        // rows sliding in from either side are drawn and then clipped.
        rowY -= 21;
        boolean firstCoin = true;
        for (int row = -1; row < (itemCount < visibleCount ? itemCount : visibleCount) + 1; row++) {
            int index;
            // Java's % keeps the sign, so scrollTop + row = -1 gives -1. That row is skipped
            // rather than wrapped.
            if ((index = (scrollTop + row) % itemCount) >= 0) {
                Font rowFont;
                if (index == selectedIndex) {
                    rowFont = ((currentState == 21) || (currentState == 31)) ? font : titleFont;
                    rowFont.measure(texts[menuItems[index]]);
                    // A negative highlightWidth means there is no earlier width, so the bar snaps
                    // straight to the measured text width.
                    if (highlightWidth < 0) {
                        highlightWidth = Font.measuredWidth;
                    }
                    // 52428/65536 is about 0.8, so each frame keeps 80% of the gap to the text
                    // width. For example, an old width of 80 and a measured width of 40 give 40 +
                    // 31 = 71.
                    highlightWidth = Font.measuredWidth + ((int) ((highlightWidth - Font.measuredWidth << 16) * 52428L >> 16) >> 16);
                    drawTrack(g, 88, rowY + highlightShift + 3, highlightWidth + 15);
                }
                if (index == selectedIndex) {
                    int halfWidth = highlightWidth / 2;
                    if ((currentState == 21) || (currentState == 31)) {
                        // States 21 and 31 mark the selection with a static icon on each side.
                        // Other states use the animated coin effect.
                        halfWidth += 6 + 4;
                        hudIcons.drawFrame(g, 5, 88 + halfWidth - 4 + 1, rowY + 2 + highlightShift, 0, 0, 0);
                        hudIcons.drawFrame(g, 5, 88 - halfWidth - 4 + 1, rowY + 2 + highlightShift, 0, 0, 0);
                    } else {
                        halfWidth += 11;
                        // Only the first coin call in a frame passes true, which advances the
                        // shared coin animation once per frame.
                        Entity.coinEffect.draw(g, hudIcons, 88 + halfWidth, rowY + highlightShift + 3 + 7, 0, 0, 0, firstCoin);
                        Entity.coinEffect.draw(g, hudIcons, 88 - halfWidth, rowY + highlightShift + 3 + 7, 0, 0, 0, false);
                        firstCoin = false;
                    }
                }
                rowFont = ((currentState == 21) || (currentState == 31)) ? font : titleFont;
                if ((currentState == 21) || (currentState == 31)) {
                    rowFont.drawString(g, texts[menuItems[index]], 89, rowY + textShift + 2, 3);
                } else {
                    rowFont.drawString(g, texts[menuItems[index]], 88, rowY + textShift, 3);
                }
            }
            rowY += 21;
        }
        rowY -= 21;
        GameState.setClip(g, 0, 0, 176, 220);
        if (!hideMenuArrows) {
            if ((keysPressed & 0x20100) != 0) {
                arrowSprite.drawFrame(g, 7, 88, rowY + arrowOffset - 21, 0, 0, 0);
            } else {
                arrowSprite.drawFrame(g, 6, 88, rowY + arrowOffset - 21, 0, 0, 0);
            }
        }
    }

    /**
     * The header is 16 pixels and each data row is 46. count must be at least 1, because
     * rowHeights[1] is always written. Heights are set for the first three data rows only.
     */
    public static void drawTable(Graphics g, int first, int count, boolean showRewards) {
        int rank;
        int row;
        int total;
        int rowY = 61;
        int[] columnWidths = {100, 30, 30};
        int[] rowHeights = new int[1 + count];
        rowHeights[0] = 16;
        rowHeights[1] = 46;
        if (count > 1) {
            rowHeights[2] = 46;
        }
        if (count > 2) {
            rowHeights[3] = 46;
        }
        drawGrid(g, 8, rowY, rowHeights, columnWidths, true, true);
        font.drawString(g, texts[301], 58, rowY + 8, 3);
        font.drawString(g, texts[307], 123, rowY + 8, 3);
        font.drawString(g, showRewards ? texts[306] : texts[305], 153, rowY + 8, 3);
        rowY += 16;
        for (row = 0; row < count; row++) {
            int diff;
            rowY += 8;
            // Each entry owns 4 bytes of saveData starting at 57 + 4*index: a rank byte, a stored
            // value byte, then a short read from the third byte. For example, entry 2 starts at
            // 65.
            rank = saveData[57 + 4 * (row + first)] & 0xFF;
            String name = "???";
            String time = "X";
            String delta = "X";
            // A hidden entry keeps the "???" name and "X" placeholders.
            if (!isItemHidden(row + first)) {
                time = "" + readShort(57 + 4 * (row + first) + 2);
                if (!showRewards) {
                    name = texts[worldNameIds[row + first]];
                    total = 0;
                    // The world's total is the sum of column 11 across all of its levels in
                    // levelData.
                    for (int n = 0; n < levelData[(row + first)].length; n++) {
                        total += levelData[(row + first)][n][11];
                    }
                    int stored;
                    if ((stored = saveData[57 + 4 * (row + first) + 1]) > 0) {
                        // When the total is below the stored value, a red plus sign is drawn. When
                        // it is above, a green minus sign is drawn. Only the magnitude is printed.
                        // A stored value of 0 or less leaves delta as "X".
                        if ((diff = total - stored) < 0) {
                            g.setColor(0xFFFF0000);
                            g.drawLine(141, rowY, 145, rowY);
                            g.drawLine(143, rowY - 2, 143, rowY + 2);
                        } else if (diff > 0) {
                            g.setColor(0xFF00FF00);
                            g.drawLine(141, rowY, 145, rowY);
                        }
                        delta = "" + (diff < 0 ? -diff : diff);
                    }
                    font.drawString(g, name, 58, rowY, 3);
                    font.drawString(g, time, 123, rowY, 3);
                    font.drawString(g, delta, 147, rowY, 6);
                } else {
                    name = texts[rewardNameIds[row]];
                    delta = "" + (saveData[57 + 4 * (row + first) + 1] & 0xFF);
                    font.drawString(g, name, 58, rowY, 3);
                    font.drawString(g, time, 123, rowY, 3);
                    font.drawString(g, delta, 153, rowY, 3);
                }
            } else {
                font.drawString(g, name, 58, rowY, 3);
                font.drawString(g, time, 123, rowY, 3);
                font.drawString(g, delta, 153, rowY, 3);
            }
            rowY += 8;
            // The rank byte selects the frame directly.
            rankSprite.drawFrame(g, rank, 58, rowY + 13, 0, 0, 0);
            // 8 + 8 + 30 moves rowY by 46 pixels, matching each data row's height in the grid.
            rowY += 30;
        }
    }

    /**
     * The target scroll is -100 minus the node's y offset, which is the fifth int of its 5-int
     * record. weight works as a 16.16 fraction of the remaining gap that is kept: a target of 50,
     * a current value of 150 and weight 32768 give 100. A negative weight snaps straight to the
     * target.
     */
    public static void updateScroll(int node, int weight) {
        int nodeOffset = mapNodes[(5 * node + 4)];
        if (weight < 0) {
            mapScroll = -100 - nodeOffset;
        } else {
            mapScroll = (-100 - nodeOffset + ((int) ((long) (mapScroll - (-100 - nodeOffset) << 16) * weight >> 16) >> 16));
        }
        // Whatever path was taken, the result is clamped to 0..180.
        if (mapScroll < 0) {
            mapScroll = 0;
        }
        if (mapScroll > 180) {
            mapScroll = 180;
        }
    }

    /**
     * The map art and every node hang from y = 220 + mapScroll, so a larger mapScroll lowers the
     * whole map. Nodes are drawn from last to first, so earlier nodes overlap later ones.
     */
    public static void drawBackground(Graphics g) {
        g.setColor(0xFF63F6FF);
        g.fillRect(0, 0, 176, 220);
        GameState.setClip(g, 0, 0, 176, 220);
        menuIcons[0].drawFrame(g, 3, 0, 220 + mapScroll, 0, 0, 0);
        for (int node = mapNodeLabels.length - 1; node >= 0; node--) {
            int sprite = mapNodes[(5 * node + 2)];
            // The node's sprite is shared, so its set is chosen right before each draw: set 1 when
            // the linked item is hidden, set 0 otherwise.
            if (isItemHidden(mapNodes[5 * node])) {
                menuIcons[sprite].selectSet(1);
            } else {
                menuIcons[sprite].selectSet(0);
            }
            menuIcons[sprite].drawFrame(g, 0, mapNodes[(5 * node + 3)], 220 + mapNodes[5 * node + 4] + mapScroll, 0, 0, 0);
        }
        menuIcons[1].drawFrame(g, 0, 44, 183 + mapScroll, 0, 0, 0);
    }

    /**
     * The icon moves left by the measured text width, so it stays just before the number as digits
     * are added.
     */
    public static void drawCounter(Graphics g) {
        int count = GameState.getStat(8);
        GameState.font.measure(count + "");
        GameState.hudIcons.drawFrame(g, 5, 109 - Font.measuredWidth, 211, 0, 0, 0);
        GameState.font.drawString(g, "" + count, 118, 211, 10);
    }

    /**
     * The bar height scales points capped at 330 onto 132 pixels, so 165 points give 66 pixels.
     * Marks are counted at 0, 30, ..., 330 wherever one lies within 15 of any of the world's four
     * bonusMarks and has been passed. A change in that count starts the rank popup at the top of
     * the bar.
     */
    public static boolean updateBonusScreen(Graphics g) {
        bonusTimer += 1;
        boolean firstGem = true;
        boolean firstCoin = true;
        boolean idle = true;
        int barHeight = (330 < bonusPoints ? 330 : bonusPoints) * 132 / 330;
        int sparkleRange = 10 > barHeight + 1 - 10 ? 10 : barHeight + 1 - 10;
        int reached = 0;
        g.setColor(0xFFFF0000);
        for (int k = 0; k <= 11; k++) {
            int level = 30 * k;
            int nearMark = 0;
            for (int n = 0; n < 4; n++) {
                int distance = (distance = level - bonusMarks[currentWorld][n]) < 0 ? -distance : distance;
                if (distance <= 15) {
                    nearMark = 1;
                    break;
                }
            }
            if ((bonusPoints >= level) && (nearMark == 1)) {
                reached++;
            }
        }
        // A reachedMarks value of -1 means no count is stored yet, so the first frame only records
        // the count.
        if ((reachedMarks != -1) && (reached != reachedMarks)) {
            popupDone = false;
            rankAnimating = true;
            rankDelay = 25;
            rankIconX = 151;
            rankIconY = 162 - barHeight;
        }
        reachedMarks = reached;
        hudIcons.drawFrame(g, 22, 151, 168, 0, 0, 0);
        if (bonusActive) {
            for (int k = 0; k < bonusDrops.length; k++) {
                // Each drop packs its state in the low 2 bits (0 waiting, 1 falling, 2 landed),
                // its kind in bits 2 to 3, and its y position from bit 4 up. Adding 192 moves it
                // down 12 pixels each frame.
                if ((bonusDrops[k] & 0x3) == 1) {
                    idle = false;
                    bonusDrops[k] += 192;
                    if (bonusDrops[k] >> 4 > 160) {
                        bonusDrops[k] &= 0xFFFFFFFC;
                        bonusDrops[k] |= 2;
                        // Landing adds 1 point for kind 0, 3 for kind 1 and 5 otherwise.
                        if ((bonusDrops[k] & 0xC) >> 2 == 0) {
                            bonusPoints += 1;
                            playSound(5, true);
                        } else {
                            if ((bonusDrops[k] & 0xC) >> 2 == 1) {
                                bonusPoints += 3;
                            } else {
                                bonusPoints += 5;
                            }
                            playSound(6, true);
                        }
                        // Slots 4 to 9 restart as a burst at x 136..166, rising from y=160 by up
                        // to sparkleRange - 1, which is at least 10.
                        for (int s = 4; s < 10; s++) {
                            randomValue = random.nextInt();
                            int sparkleX = 136 + (randomValue < 0 ? -randomValue : randomValue) % 31;
                            randomValue = random.nextInt();
                            int sparkleY = 160 - (randomValue < 0 ? -randomValue : randomValue) % sparkleRange;
                            // packed as frame << 24 | x << 12 | y, from frame 0
                            sparkles[s] = (sparkleX << 12 | sparkleY);
                        }
                    } else if ((bonusDrops[k] & 0xC) >> 2 == 0) {
                        Entity.coinEffect.draw(g, hudIcons, 151, bonusDrops[k] >> 4, 0, 0, 0, firstCoin);
                        firstCoin = false;
                    } else if ((bonusDrops[k] & 0xC) >> 2 == 1) {
                        Entity.gemEffect.draw(g, hudIcons, 153, bonusDrops[k] >> 4, 0, 0, 0, firstGem);
                        firstGem = false;
                    } else {
                        Entity.gemEffect.draw(g, hudIcons, 153, bonusDrops[k] >> 4, 0, 0, 0, firstGem);
                        firstGem = false;
                    }
                }
                if ((bonusDrops[k] & 0x3) == 0) {
                    idle = false;
                    // Only one waiting drop starts per release, because the first one resets
                    // bonusTimer. The next waits until the timer passes 2 again.
                    if (bonusTimer > 2) {
                        bonusTimer = 0;
                        bonusDrops[k] &= 0xFFFFFFFC;
                        bonusDrops[k] |= 1;
                    }
                }
            }
        }
        // The clip stops the bar sprite at y=165, so only its top part shows above the base.
        GameState.setClip(g, 0, 0, 176, 165);
        hudIcons.drawFrame(g, 24, 151, 162 - barHeight, 0, 0, 0);
        GameState.setClip(g, 0, 0, 176, 220);
        hudIcons.drawFrame(g, 23, 151, 168, 0, 0, 0);
        // When no drops are moving, the displayed points step by one every third frame toward
        // score.
        if ((idle) && (bonusActive) && (bonusPhase < 4) && (bonusTimer > 40) && (frameCounter % 3 == 0)) {
            if (bonusPoints < score) {
                bonusPoints += 1;
            }
            if (bonusPoints > score) {
                bonusPoints -= 1;
            }
        }
        for (int k = 0; k < 10; k++) {
            int x = sparkles[k] >> 12 & 0x3FF;
            int y = sparkles[k] & 0x3FF;
            int frame;
            // Frames 0 to 7 animate and are drawn. Once finished, slots 0 to 3 each restart at a
            // random spot with a 10% chance per frame, while slots 4 to 9 wait for the next
            // landing.
            if ((frame = sparkles[k] >> 24 & 0xFF) < 8) {
                int spriteFrame = hudIcons.animFrame(6, frame % 8);
                hudIcons.drawFrame(g, spriteFrame, x, y, 0, 0, 0);
            } else {
                randomValue = random.nextInt();
                if ((k < 4) && ((randomValue < 0 ? -randomValue : randomValue) % 100 < 10)) {
                    randomValue = random.nextInt();
                    x = 136 + (randomValue < 0 ? -randomValue : randomValue) % 31;
                    randomValue = random.nextInt();
                    y = 160 - (randomValue < 0 ? -randomValue : randomValue) % sparkleRange;
                    frame = 0;
                }
            }
            frame++;
            sparkles[k] = 0;
            sparkles[k] = (frame << 24 | x << 12 | y);
        }
        hudIcons.drawFrame(g, 5, 136, 183, 0, 0, 0);
        font.drawString(g, "" + bonusPoints, 146, 183, 6);
        // This returns true once no drop is waiting or falling and more than 40 frames have passed
        // since bonusTimer was last reset. That condition also holds when bonusActive is off.
        if ((idle) && (bonusTimer > 40)) {
            return true;
        }
        return false;
    }

    /**
     * Per-level figures are summed over levels levelBase through levelBase + levelOffset - 1.
     * Coins and gems combine the set bits of each mask with a stored count.
     */
    public static void drawResults(Graphics g) {
        int collected = 0;
        int target = 0;
        int coins = 0;
        int gems = 0;
        for (int n = levelBase; n < levelBase + levelOffset; n++) {
            collected += levelData[currentWorld][n][11];
            target += levelMoves[n];
            coins += SceneController.countBits(coinMasks[n]) + coinCounts[n];
            gems += SceneController.countBits(starMasks[n]) + starCounts[n];
        }
        int difference = collected - target < 0 ? -(collected - target) : collected - target;
        drawFullBanner(g, 0, 32);
        font.drawWrapped(g, GameEngine.format(texts[158], texts[worldNameIds[currentWorld]]), 88, 15, 3);
        font.drawString(g, texts[162], 64, 47, 3);
        String text = null;
        // An exact match only gets its own message after the campaign is complete. Every other
        // case formats the absolute difference into one of two messages.
        if (campaignComplete) {
            if (difference == 0) {
                text = texts[165];
            } else {
                text = GameEngine.format(texts[164], "" + difference);
            }
        } else {
            text = GameEngine.format(texts[163], "" + difference);
        }
        font.drawString(g, text, 64, 59, 3);
        int rank = SceneController.rankIndex(currentWorld, score);
        rankSprite.drawFrame(g, rank, 147, 53, 0, 0, 0);
        font.drawString(g, texts[166], 88, 89, 3);
        Entity.coinEffect.draw(g, hudIcons, 29, 116, 0, 0, 0, true);
        font.drawString(g, "X " + coins, 58, 109, 3);
        Entity.gemEffect.draw(g, hudIcons, 117, 116, 0, 0, 0, true);
        font.drawString(g, "X " + gems, 146, 109, 3);
        font.drawString(g, GameEngine.format(texts[167], "" + score), 88, 139, 3);
        // A second banner appears at the bottom for any rank above 0, but the reward text is drawn
        // only for worlds 0 and 1.
        if (rank > 0) {
            drawFullBanner(g, 188, 32);
            if (currentWorld < 2) {
                font.drawString(g, texts[168], 88, 198, 3);
                font.drawString(g, texts[rewardNameIds[currentWorld]], 88, 210, 3);
            }
        }
    }

    /**
     * textId is the title and textId + 1 is its wrapped body text. In state 3 a track is drawn
     * behind the title at y=30, the title moves up 15 pixels, and the normal font is always used.
     */
    public static void drawTitledLabel(Graphics g, int textId, int x) {
        int shift = 0;
        if (currentState == 3) {
            shift = -15;
            font.measure(texts[textId]);
            drawTrack(g, 88, 30, Font.measuredWidth + 15);
        }
        if ((useTitleFont) && (currentState != 3)) {
            titleFont.drawString(g, texts[textId], x, 45 + shift, 3);
        } else {
            font.drawString(g, texts[textId], x, 45 + shift, 3);
        }
        font.drawWrapped(g, texts[(textId + 1)], x, 120, 3);
    }
}
