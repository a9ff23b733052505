/*
 * Static screen handlers for the menus, shop, equipment, loadout, settings and the timed stage
 * run. Each handler takes a mode code: 0 sets up the screen, 1 handles the keys of one tick, 2
 * draws, and 3 cleans up on leaving. The timed stage also accepts 6. All handlers share the
 * inherited GameState statics, chiefly menuItems, selectedIndex, itemCount, the scroll fields,
 * keysPressed and the saveData profile bytes. Screens move between each other only through
 * GameEngine.setStage, passing numeric stage ids, and confirm dialogs report back on a later tick
 * through dialogClosed, dialogId and dialogAccepted. In the timed stage, steering feeds
 * LevelRenderer physics, and the ball crossing a gate segment, or the race ending, hands control
 * to stage 16.
 */
import javax.microedition.lcdui.Image;

/**
 * Extending GameState lets every handler read and write the shared static fields without
 * qualification. The class holds only static methods and keeps no state of its own.
 */
final class MenuScreens extends GameState {

    // =========================================================
    // ============ MENU SCREEN METHODS ================
    // =========================================================

    // runShopMenu — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runShopMenu(int mode) {
        if (mode == 0) {
            // The first argument, 10, is the same menuSelections slot that mode 3 writes the
            // cursor into.
            GameEngine.initScrollList(10, subMenuItems, 4);
            SceneController.setSoftKeys(1, 2, false);
            // Collect garbage and pause briefly before the background image is loaded, so the
            // splash image released here can be reclaimed first. Any exception from the pause is
            // ignored.
            GameState.splashImage = null;
            try { System.gc();
            Thread.sleep(100L);
        }
            catch (Exception ignored) { }
            // Reuse the already loaded menu background when there is one, so the image is read
            // from the resource only once. If loading fails, the exception is swallowed and
            // background keeps its previous value.
            try { if (GameState.menuBackground != null) GameState.background = GameState.menuBackground;
            else
                GameState.background = Image.createImage("/menu_bg.png");
        } catch (Exception ignored) { }
            // The random generator is reseeded from the clock only when arriving from stage 12, so
            // each return from that stage starts a new boardSeed.
            if (previousState == 12) {
                random.setSeed(System.currentTimeMillis());
                boardSeed = random.nextLong();
                playSound(-1, true);
            }
            needsRedraw = true;
        }
        // On leaving for stage 12, the background reference is dropped and garbage collection is
        // requested first, so that stage can load into the freed memory.
        if (mode == 3) {
            if (nextState == 12) {
                background = null;
                try { System.gc();
                Thread.sleep(100L);
            }
                catch (Exception ignored) { }
            }
            // Slot 10 of menuSelections remembers this menu's cursor for the next visit.
            menuSelections[10] = selectedIndex;
            // The profile is saved on every exit from this menu, after the cursor slot has been
            // written.
            saveProfile(true);
        }

        if (mode == 1) {
            GameEngine.updateScroll();
            // Key bit 0x1000 leaves for stage 12. Before leaving, it stores 8 in
            // menuSelections[1]; the main menu stores -1 in that slot when it enters the same
            // stage.
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                menuSelections[1] = 8;
                GameEngine.setStage(12);
            }
            // Mask 0x42020 is the select keys. Only item ids 43, 44 and 45 lead anywhere, to
            // stages 23, 24 and 25. Any other id does nothing.
            if ((keysPressed & 0x42020L) != 0L) {
                playSound(0, true);
                // Each value in menuItems serves as both the action id checked here and the text
                // id that the render step draws with texts[menuItems[index]].
                int item = menuItems[selectedIndex];
                if (item == 43) GameEngine.setStage(23);
                else if (item == 44) GameEngine.setStage(24);
                else if (item == 45) GameEngine.setStage(25);
            }
        }
        if (mode == 2) {
            needsRedraw = true;
            graphics.drawImage(background, 0, 0, 20);
            HudPainter.drawBanner(graphics, 0, 0, 176, 26);
            titleFont.drawString(graphics, texts[38], 88, 11, 3);
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            font.drawString(graphics, texts[42], 50, 64, 3);
            // Centres the list around y 128 in 10-pixel half-steps. For example, 3 items give 128
            // - 2 * 10 = 108 for the first row.
            int rowY = 128 - (itemCount - 1) * 10;
            // The angle advances 20 per frame, so the bob of the arrows repeats on a fixed frame
            // cycle.
            int wave = MathUtil.cos(90 - frameCounter * 20);
            // The sine value is scaled down by 12 bits to bob the arrows. For example, wave 4096
            // gives 3 * 4096 >> 12 = 3, so arrowOffset = 14.
            int arrowOffset = 17 - (3 * wave >> 12);
            // The arrow above the list uses frame 9 while any key in mask 0x4004 is pressed, and
            // frame 8 otherwise.
            if ((keysPressed & 0x4004L) != 0L)
                arrowSprite.drawFrame(graphics, 9, 52, rowY - arrowOffset, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 8, 52, rowY - arrowOffset, 0, 0, 0);
            // The render step sets needsRedraw to true at its start, so this block runs on every
            // render in this menu.
            if (needsRedraw) {
                menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
                HudPainter.drawCounter(graphics);
            }

            int highlightShift = 0;
            int textShift = 0;
            // While a scroll animation runs, the offset shrinks by one step per tick until it
            // reaches 0 at scrollTarget. The rows slide (when the list scrolled) or the cursor
            // slides, and the sign depends on the direction.
            if (scrollAnim < scrollTarget) {
                if (scrolledTop) {
                    if (scrollDown) textShift = scrollTarget - scrollAnim;
                    else textShift = -(scrollTarget - scrollAnim);
                } else {
                    if (scrollDown) highlightShift = -(scrollTarget - scrollAnim);
                    else highlightShift = scrollTarget - scrollAnim;
                }
            }
            // The clip covers exactly itemCount rows of 21 pixels, starting 10 pixels above the
            // first row. The extra rows drawn above and below the list are therefore cut off,
            // except for the parts that slide into view during a scroll.
            GameState.setClip(graphics, 0, rowY - 10, 176, itemCount * 21);
            // Starts one row above the first visible row, so the loop's row -1 lands there.
            rowY -= 21;
            boolean firstCoin = true;
            int row = -1;
            // Draws itemCount + 2 rows, from row -1 to row itemCount, so that wrapped neighbours
            // exist to slide in. For example, with scrollTop 2 and itemCount 4, row 3 shows index
            // (2 + 3) % 4 = 1.
            while (row < itemCount + 1) {
                // With scrollTop 0 and row -1 this is -1, because Java's % keeps the sign. The
                // index >= 0 check then skips that row.
                int index = (scrollTop + row) % itemCount;
                if (index >= 0) {
                    font.drawString(graphics, texts[menuItems[index]], 24, rowY + textShift, 6);
                    if (index == selectedIndex) {
                        // Only the first match draws the cursor with firstCoin true. Later matches pass
                        // false.
                        Entity.coinEffect.draw(graphics, hudIcons, 12, rowY + highlightShift + 1 + 7, 0, 0, 0, firstCoin);
                        firstCoin = false;
                    }
                }
                rowY += 21;
                row += 1;
            }

            // After the loop, rowY is itemCount * 21 past the start. Undoing one step leaves it
            // one row past the last real row, which the bottom arrow's -21 then accounts for. For
            // example, with 3 items starting at 108, the last row sits at 150 and the bottom arrow
            // at 150 + arrowOffset.
            rowY -= 21;
            // Restores the full 176 by 220 clip so the arrow below can be drawn outside the list
            // area.
            GameState.setClip(graphics, 0, 0, 176, 220);

            // The arrow below the list uses frame 7 while mask 0x20100 is pressed, and frame 6
            // otherwise.
            if ((keysPressed & 0x20100L) != 0L)
                arrowSprite.drawFrame(graphics, 7, 52, rowY + arrowOffset - 21, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 6, 52, rowY + arrowOffset - 21, 0, 0, 0);
            needsRedraw = false;
        }
    }

    // runItemShop — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runItemShop(int mode) {
        if (mode == 0) {
            // The cursor and scroll position are reset before the list is rebuilt, so every entry
            // starts at the top.
            scrollTop = 0;
            selectedIndex = 0;
            SceneController.buildMenuItems();
        }
        if (mode == 1) {
            int price;
            int balance;
            // dialogClosed is a one-shot flag. It is cleared here so that a dialog result is acted
            // on only once.
            if (dialogClosed) {
                dialogClosed = false;
                // The purchase is applied only when the confirm dialog 185 was accepted. Column 1
                // of menuDefs is the price subtracted from stat 8.
                if (dialogId == 185 && dialogAccepted) {
                    balance = getStat(8);
                    // The price is read again from the current cursor entry, so selectedIndex must
                    // not change between opening the confirm dialog and this point.
                    price = menuDefs[menuItems[selectedIndex]][1];
                    balance = balance - price;
                    playSound(-1, true);
                    setStat(8, balance);
                    // Column 3 of menuDefs is the saveData byte index and column 4 is the bit to
                    // set. For example, byte 40 with bit 2 ORs 4 into saveData[40].
                    int saveByte = menuDefs[menuItems[selectedIndex]][3];
                    int bit = menuDefs[menuItems[selectedIndex]][4];
                    saveData[saveByte] |= 1 << bit;
                    saveProfile(true);
                    // The list is rebuilt after the owned bit is set and the profile saved, so it
                    // reflects the new save state.
                    SceneController.buildMenuItems();
                }
            }

            // With an empty list, scrolling and selecting are both skipped.
            if (itemCount != 0)
                GameEngine.updateScroll();
            // Key bit 0x1000 returns to stage 22 without buying anything.
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                GameEngine.setStage(22);
            }
            if ((keysPressed & 0x42020L) != 0L) {
                if (itemCount != 0) {
                    balance = getStat(8);
                    price = menuDefs[menuItems[selectedIndex]][1];
                    // Not enough coins (stat 8) opens dialog 189. Otherwise the price is kept in
                    // dialogValue for the confirm dialog.
                    if (balance < price) {
                        playSound(-1, true);
                        GameEngine.startDialog(189);
                    } else {
                        GameEngine.startConfirmDialog(185, false);
                        // The price is put into dialogValue after the confirm dialog is started.
                        // The purchase itself happens only when that dialog closes accepted.
                        dialogValue = price;
                    }
                }
            }
        }
        if (mode == 2) {
            graphics.drawImage(background, 0, 0, 20);
            HudPainter.drawBanner(graphics, 0, 0, 176, 26);
            titleFont.drawString(graphics, texts[39], 88, 11, 3);
            menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
            HudPainter.drawCounter(graphics);
            needsRedraw = false;
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            // For an empty list, one of two messages is shown depending on scrollDown, and the
            // method returns early. The early return also keeps the later % itemCount from
            // dividing by zero.
            if (itemCount == 0) {
                if (scrollDown)
                    font.drawString(graphics, texts[110], 50, 110, 3);
                else
                    font.drawString(graphics, texts[109], 50, 110, 3);
                return;
            }
            HudPainter.drawTrack(graphics, 137, 170, 60);
            font.drawString(graphics, texts[112] + ":", 102, 170, 6);
            // A nonzero price is printed as a number. A price of 0 instead blinks texts[111],
            // which is shown while bit 512 of the millisecond clock is set and so toggles every
            // 512 ms.
            if (menuDefs[menuItems[selectedIndex]][1] != 0)
                font.drawString(graphics, "" + menuDefs[menuItems[selectedIndex]][1], 173, 170, 10);
            else if ((System.currentTimeMillis() & 512L) != 0L)
                font.drawString(graphics, texts[111], 173, 170, 10);
            // Centre up to visibleCount rows on y 120. For example, 5 items with 4 visible give
            // 120 - 3 * 21 / 2 = 89.
            int rowY = 120 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2;
            int wave = MathUtil.cos(90 - frameCounter * 20);
            int arrowOffset = 17 - (3 * wave >> 12);
            if ((keysPressed & 0x4004L) != 0L)
                arrowSprite.drawFrame(graphics, 9, 52, rowY - arrowOffset, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 8, 52, rowY - arrowOffset, 0, 0, 0);
            int highlightShift = 0;
            int textShift = 0;
            if (scrollAnim < scrollTarget) {
                if (scrolledTop) {
                    if (scrollDown) textShift = scrollTarget - scrollAnim;
                    else textShift = -(scrollTarget - scrollAnim);
                } else {
                    if (scrollDown) highlightShift = -(scrollTarget - scrollAnim);
                    else highlightShift = scrollTarget - scrollAnim;
                }
            }
            // Unlike the sub-menu, only min(itemCount, visibleCount) rows are clipped and drawn,
            // so longer lists show just a window.
            GameState.setClip(graphics, 0, rowY - 10, 176, (itemCount < visibleCount ? itemCount : visibleCount) * 21);
            rowY -= 21;
            boolean firstCoin = true;
            int row = -1;
            while (row < (itemCount < visibleCount ? itemCount : visibleCount) + 1) {
                // itemCount is known to be nonzero here because of the early return above.
                int index = (scrollTop + row) % itemCount;
                if (index >= 0) {
                    // Column 0 of menuDefs holds the text id of the entry's name.
                    font.drawString(graphics, texts[menuDefs[menuItems[index]][0]], 24, rowY + textShift, 6);
                    if (index == selectedIndex) {
                        Entity.coinEffect.draw(graphics, hudIcons, 12, rowY + highlightShift + 7, 0, 0, 0, firstCoin);
                        firstCoin = false;
                    }
                }
                rowY += 21;
                row += 1;
            }
            rowY -= 21;
            GameState.setClip(graphics, 0, 0, 176, 220);
            if ((keysPressed & 0x20100L) != 0L)
                arrowSprite.drawFrame(graphics, 7, 52, rowY + arrowOffset - 21, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 6, 52, rowY + arrowOffset - 21, 0, 0, 0);
        }
    }

    // runEquipment — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runEquipment(int mode) {
        if (mode == 0) {
            SceneController.setSoftKeys(1, 0, false);
            SceneController.initEquipmentOptions();
            selectedIndex = 0;
            // itemCount always holds the number of choices in the selected row, and it is
            // refreshed whenever the cursor row changes.
            itemCount = availableOptions[selectedIndex].length;
        }
        if (mode == 1) {
            // The old value of row 1 is captured before keys are handled, so that a change can
            // trigger rebuilding the options further down.
            int oldPlan = menuItems[1];
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                saveProfile(true);
                GameEngine.setStage(22);
            }
            // Row 1 is never changed by these keys. Other rows wrap forward; for example, value 2
            // with itemCount 3 becomes 0.
            if ((keysPressed & 0x10040L) != 0L && selectedIndex != 1) {
                playSound(-1, true);
                menuItems[selectedIndex] = (menuItems[selectedIndex] + 1) % itemCount;
            }
            // Stepping back from 0 wraps to the last choice, itemCount - 1.
            if ((keysPressed & 0x8010L) != 0L && selectedIndex != 1) {
                playSound(-1, true);
                menuItems[selectedIndex]--;
                if (menuItems[selectedIndex] < 0) menuItems[selectedIndex] = itemCount - 1;
            }
            // Moving up skips row 1. From row 2 it goes to 0, and from row 0 it wraps to the last
            // row.
            if ((keysPressed & 0x4004L) != 0L) {
                playSound(-1, true);
                selectedIndex--;
                if (selectedIndex == 1) selectedIndex--;
                if (selectedIndex < 0) selectedIndex = availableOptions.length - 1;
                itemCount = availableOptions[selectedIndex].length;
            }
            // From row 0, moving down first steps onto row 1 and then past it. With 3 rows, 0 goes
            // to 2 and 2 wraps back to 0.
            if ((keysPressed & 0x20100L) != 0L) {
                playSound(-1, true);
                if (selectedIndex == 0) selectedIndex++;
                selectedIndex = (selectedIndex + 1) % availableOptions.length;
                itemCount = availableOptions[selectedIndex].length;
            }
            // Mask 0x18050 is the union of the two side-key masks above, so after any value change
            // row 1 and row 2 are reloaded from the save bytes.
            if ((keysPressed & 0x18050L) != 0L) {
                // Each value of row 0 owns two save bytes starting at 38: byte 38 + 2c holds the
                // row 1 value and byte 38 + 2c + 1 holds the packed pair of nibbles. For example,
                // c = 2 uses bytes 42 and 43.
                int byteIndex = 38 + 2 * menuItems[0] + 1;
                int scheme = saveData[byteIndex] & 0xFF;
                if (selectedIndex == 0) {
                    byteIndex = 38 + 2 * menuItems[0];
                    int plan = saveData[byteIndex] & 0xFF;
                    menuItems[1] = plan == 0 ? 0 : 1;
                    // The stored plan decides which nibble becomes the current option 2 value.
                    menuItems[2] = plan == 0 ? scheme & 15 : scheme >> 4;
                } else if (selectedIndex == 1) {
                    menuItems[2] = menuItems[1] == 0 ? scheme & 15 : scheme >> 4;
                }
                // The raw option value loaded into row 2 is turned into its position in
                // availableOptions[2]. If no entry matches, the raw value stays in place. When row
                // 2 itself was changed, it already holds a position, so the conversion is skipped.
                if (selectedIndex != 2) {
                    for (int i = 0; i < availableOptions[2].length; i++)
                        if (menuItems[2] == availableOptions[2][i]) {
                            menuItems[2] = i;
                            break;
                        }
                }
            }
            // These write-backs run on every update tick, whether or not a key was pressed, so
            // saveData always mirrors the screen.
            saveData[26] = (byte) menuItems[0];
            int byteIndex = 38 + 2 * menuItems[0];
            saveData[byteIndex] = (byte) menuItems[1];
            byteIndex = 38 + 2 * menuItems[0] + 1;
            byte scheme = saveData[byteIndex];
            // The options are rebuilt when row 1 changed, and this must happen before
            // availableOptions[2] is read just below.
            if (oldPlan != menuItems[1]) SceneController.initEquipmentOptions();
            // one byte holds two 4-bit values: low nibble for option 0, high nibble otherwise
            int newScheme;
            if (menuItems[1] == 0) {
                int highNibble = scheme & 240;
                // & binds tighter than |, so only the low 4 bits of the option are merged. For
                // example, scheme 0x5A and option 3 give 0x53.
                newScheme = highNibble | availableOptions[2][menuItems[2]] & 15;
            } else {
                int lowNibble = scheme & 15;
                // For example, scheme 0x5A and option 3 give 0x0A | 0x30 = 0x3A. The byte cast keeps
                // only 8 bits.
                newScheme = lowNibble | availableOptions[2][menuItems[2]] << 4;
            }
            byteIndex = 38 + 2 * menuItems[0] + 1;
            saveData[byteIndex] = (byte) newScheme;
        }
        if (mode == 2) {
            needsRedraw = true;
            graphics.drawImage(background, 0, 0, 20);
            HudPainter.drawBanner(graphics, 0, 0, 176, 26);
            titleFont.drawString(graphics, texts[40], 88, 11, 3);
            menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
            HudPainter.drawCounter(graphics);
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            graphics.setColor(0xFFD89755);
            graphics.fillRect(20, 55, 60, 78);
            graphics.setColor(0);
            graphics.drawRect(20, 55, 60, 78);
            // The preview is drawn only when that character's sprite exists. Its sprite set is
            // chosen by the current row 2 option value, and the clip is the box interior, 1 pixel
            // inside the outline drawn above.
            int character = menuItems[0];
            if (characterSprites[character] != null) {
                characterSprites[character].selectSet(availableOptions[2][menuItems[2]]);
                GameState.setClip(graphics, 21, 56, 59, 77);
                characterSprites[character].drawFrame(graphics, 0, 55, 129, 0, 0, 0);
                font.drawString(graphics, texts[206 + character], 50, 57, 17);
            }
            GameState.setClip(graphics, 0, 0, 176, 220);
            int wave = MathUtil.cos(90 - frameCounter * 20);
            // arrowOffset is shifted by -42 below, so the same bob serves the side arrows at ±37 and the
            // vertical arrows.
            int arrowOffset = 37 - (3 * wave >> 12);
            // customizeRowY gives the vertical offset of the selected row, which places the side
            // arrows.
            int selectedRowY = customizeRowY[selectedIndex];
            font.drawString(graphics, texts[61], 50, 94 + customizeRowY[2] - 6, 3);
            // The label comes from optionLabels[2], indexed by the option value rather than by its
            // position in the list.
            font.drawString(graphics, texts[optionLabels[2][availableOptions[2][menuItems[2]]]], 50, 94 + customizeRowY[2] + 8 + 2 - 6, 3);
            if ((keysPressed & 0x8010L) != 0L)
                arrowSprite.drawFrame(graphics, 13, 50 - arrowOffset, 98 + selectedRowY, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 12, 50 - arrowOffset, 98 + selectedRowY, 0, 0, 0);
            if ((keysPressed & 0x10040L) != 0L)
                arrowSprite.drawFrame(graphics, 11, 50 + arrowOffset, 98 + selectedRowY, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 10, 50 + arrowOffset, 98 + selectedRowY, 0, 0, 0);
            // For example, with wave 0 the offset is 37, which becomes -5 here. The top arrow then
            // sits at y 50 and the bottom arrow at y 169.
            arrowOffset -= 37;
            arrowOffset -= 5;
            if ((keysPressed & 0x4004L) != 0L)
                arrowSprite.drawFrame(graphics, 9, 50, 55 + arrowOffset, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 8, 50, 55 + arrowOffset, 0, 0, 0);
            if ((keysPressed & 0x20100L) != 0L)
                arrowSprite.drawFrame(graphics, 7, 50, 164 - arrowOffset, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 6, 50, 164 - arrowOffset, 0, 0, 0);
            needsRedraw = false;
        }
    }

    // runLoadout — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runLoadout(int mode) {
        if (mode == 0) {
            SceneController.setSoftKeys(1, 0, false);
            // menuItems is reallocated with one slot per option row, replacing whatever list the
            // previous screen left in it.
            menuItems = new int[optionTexts.length];
            menuItems[0] = saveData[33] & 255;
            menuItems[1] = saveData[34] & 255;
            // Bytes 33 to 35 are read here as unlock bitmasks, one per row. For example, mask 5
            // (binary 101) yields the options [0, 2].
            menuItems[2] = saveData[35] & 255;
            int count = 0;
            // turn each unlock bitmask into the list of unlocked option indices
            for (int row = 0; row < optionTexts.length; row++) {
                count = 0;
                for (int option = 0; option < optionTexts[row].length; option++) {
                    if ((menuItems[row] & 1 << option) != 0) count++;
                }
                // The counting pass comes first so that each row's array is allocated at its exact
                // size.
                availableOptions[row] = new int[count];
                int n = 0;
                for (int option = 0; option < optionTexts[row].length; option++) {
                    if ((menuItems[row] & 1 << option) != 0) {
                        availableOptions[row][n] = option;
                        n++;
                    }
                }
            }
            // Bytes 27 to 29 hold the chosen option values. The loop below turns each into its
            // position in availableOptions, and a value with no match is left unchanged.
            menuItems[0] = saveData[27] & 255;
            menuItems[1] = saveData[28] & 255;
            menuItems[2] = saveData[29] & 255;
            for (int row = 0; row < optionTexts.length; row++) {
                for (int i = 0; i < availableOptions[row].length; i++) {
                    if (menuItems[row] == availableOptions[row][i]) {
                        menuItems[row] = i;
                        break;
                    }
                }
            }
            // Nothing in the update step changes selectedIndex, so only row 0 is edited here, with
            // itemCount taken from that row.
            selectedIndex = 0;
            itemCount = availableOptions[selectedIndex].length;
        }
        if (mode == 1) {
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                GameEngine.setStage(22);
            }
            if ((keysPressed & 0x10040L) != 0L) {
                playSound(-1, true);
                // Forward wraps to 0 after the last choice, and backward wraps to itemCount - 1.
                menuItems[selectedIndex] = (menuItems[selectedIndex] + 1) % itemCount;
            }
            if ((keysPressed & 0x8010L) != 0L) {
                playSound(-1, true);
                menuItems[selectedIndex]--;
                if (menuItems[selectedIndex] < 0) menuItems[selectedIndex] = itemCount - 1;
            }
            // Each tick converts positions back into option values and writes them to bytes 27 to
            // 29.
            saveData[27] = (byte) availableOptions[0][menuItems[0]];
            saveData[28] = (byte) availableOptions[1][menuItems[1]];
            saveData[29] = (byte) availableOptions[2][menuItems[2]];
        }
        if (mode == 2) {
            needsRedraw = false;
            graphics.drawImage(background, 0, 0, 20);
            HudPainter.drawBanner(graphics, 0, 0, 176, 26);
            titleFont.drawString(graphics, texts[41], 88, 11, 3);
            menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
            HudPainter.drawCounter(graphics);
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            int wave = MathUtil.cos(90 - frameCounter * 20);
            int arrowOffset = 28 - (3 * wave >> 12);
            int selectedRowY = loadoutRowY[selectedIndex];
            for (int row = 0; row < optionTexts.length; row++) {
                // Only rows other than 1 and 2 are drawn, each as a heading from texts[46 + row]
                // with the chosen option's name 12 pixels below it.
                if (row != 2 && row != 1) {
                    font.drawString(graphics, texts[46 + row], 50, 40 + loadoutRowY[row] + 28, 3);
                    font.drawString(graphics, texts[optionTexts[row][availableOptions[row][menuItems[row]]]], 50, 40 + loadoutRowY[row] + 12 + 28, 3);
                }
            }
            if ((keysPressed & 0x8010L) != 0L)
                arrowSprite.drawFrame(graphics, 13, 50 - arrowOffset, 52 + selectedRowY + 28, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 12, 50 - arrowOffset, 52 + selectedRowY + 28, 0, 0, 0);
            if ((keysPressed & 0x10040L) != 0L)
                arrowSprite.drawFrame(graphics, 11, 50 + arrowOffset, 52 + selectedRowY + 28, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 10, 50 + arrowOffset, 52 + selectedRowY + 28, 0, 0, 0);
        }
    }

    // runMainMenu — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runMainMenu(int mode) {
        if (mode == 0) {
            GameEngine.initScrollList(0, mainMenuItems, 4);
            SceneController.setSoftKeys(0, 2, true);
            // The entry time starts the deferred music check in the update step.
            menuEnterTime = System.currentTimeMillis();
        }
        if (mode == 3) {
            menuSelections[0] = selectedIndex;
        }
        if (mode == 1) {
            // Track 17 starts once more than 100 ms have passed since entry and no sound is
            // playing, unless the screen was entered from states 6, 26, 11 or 7. Setting
            // menuEnterTime to -1 then stops the check for the rest of this visit.
            if (menuEnterTime > 0L) {
                int elapsed = (int) (System.currentTimeMillis() - menuEnterTime);
                if (!GameState.isSoundPlaying() && elapsed > 100 && (currentTrack != 17 || !GameState.isSoundPlaying()) && previousState != 6 && 26 != previousState && 11 != previousState && 7 != previousState) {
                    playSound(17, false);
                    menuEnterTime = -1L;
                }
            }

            // key sequence: completing it unlocks everything
            boolean cheatDone = false;
            // Progress advances when the pressed keys overlap the next mask in the sequence. Any
            // other pressed key resets progress to 0, while a tick with no keys leaves it
            // unchanged.
            if ((keysPressed & cheatSequence[cheatProgress]) != 0L) {
                cheatProgress++;
                if (cheatProgress == cheatSequence.length) {
                    for (int item = 0; item < 9; item++) {
                        GameState.unlockItem(item);
                        GameState.clearFlag(item);
                    }
                    cheatProgress = 0;
                    saveData[4] = (byte) 255;
                    setStat(22, -1);
                    setStat(12, 5000);
                    setStat(8, 5000);
                    // Writes 1, 2, 3, 4, 1, 2, 3, 4 into every fourth byte, from 57 to 85.
                    for (int u = 0; u < 8; u++)
                        saveData[57 + (u << 2)] = (byte) (1 + (u % 4));
                    saveProfile(true);
                    cheatDone = true;
                }
            } else if (keysPressed != 0L) cheatProgress = 0;
            if (cheatDone) {
                // All 8 button icons are dropped and reloaded so they reflect the changed save
                // state, then dialog 183 confirms the unlock.
                for (int u = 0; u < 8; u++) menuIcons[u] = null;
                GameEngine.loadButtons();
                GameEngine.startDialog(183);
                cheatsEnabled = true;
            }
            GameEngine.updateScroll();
            if (dialogClosed) {
                dialogClosed = false;
                // Accepting dialog 180, which is opened by item 17 below, quits the game and
                // returns at once, so no keys are handled on that tick.
                if (dialogId == 180 && dialogAccepted) {
                    quitGame();
                    return;
                }
            }
            // Either the select mask 0x40020 or key bit 0x2000 activates the entry under the
            // cursor.
            if ((keysPressed & (0x40020L)) != 0L || (keysPressed & 0x2000L) != 0L) {
                playSound(0, true);
                // A zero high nibble in saveData[54] sends both play entries to stage 34 first.
                int choiceMade = saveData[54];
                choiceMade &= 0xF0;
                if (menuItems[selectedIndex] == 11) {
                    if (choiceMade == 0) {
                        GameEngine.setStage(34);
                    } else {
                        // Item 11 continues from level 0 of the last world through stage 3, with
                        // stage 16 set to follow the load.
                        selectedWorld = getLastWorld();
                        selectedLevel = 0;
                        loadMode = 1;
                        stateAfterLoad = 16;
                        // World 2 falls back to world 5 without the unlock.
                        if (selectedWorld == 2 && !hasUnlock()) {
                            selectedWorld = 5;
                        }
                        setLevel(selectedWorld, selectedLevel);
                        GameEngine.setStage(3);
                    }
                } else if (menuItems[selectedIndex] == 12) {
                    if (choiceMade == 0) {
                        GameEngine.setStage(34);
                    } else {
                        // Item 12 stores -1 in menuSelections[1] before entering stage 12, while
                        // the shop stores 8 in that slot.
                        menuSelections[1] = -1;
                        GameEngine.setStage(12);
                    }
                } else if (menuItems[selectedIndex] == 15) {
                    GameEngine.setStage(7);
                } else if (menuItems[selectedIndex] == 16) {
                    GameEngine.setStage(11);
                } else if (menuItems[selectedIndex] == 13) {
                    // menuSelections[12] is zeroed before stage 26 opens, so that screen starts
                    // from its first entry.
                    menuSelections[12] = 0;
                    GameEngine.setStage(26);
                } else if (menuItems[selectedIndex] == 14) {
                    GameEngine.setStage(6);
                } else if (menuItems[selectedIndex] == 18) {
                    GameEngine.setStage(29);
                } else if (menuItems[selectedIndex] == 17) {
                    GameEngine.startConfirmDialog(180, false);
                }
            }
        }
        if (mode == 2) {
            graphics.drawImage(menuBackground, 0, 0, 20);

            // For example, 4 visible rows give 130 - 63 / 2 - 17 = 82, and a divider height of 21
            // * 5 = 105.
            int rowY = 130 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2 - 17;
            HudPainter.drawDivider(graphics, rowY, 21 * ((itemCount < visibleCount ? itemCount : visibleCount) + 1), 0);

            HudPainter.drawScrollList(graphics, 130, false);
        }
    }

    // runSettings — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runSettings(int mode) {
        if (mode == 0) {
            titleFont.setFrame(0);
            GameEngine.initScrollList(5, settingsMenuItems, 4);
            selectedIndex = 0;
            SceneController.setSoundLabel(GameState.soundEnabled);
            // The vibration label is taken from saveData[56], where nonzero means on.
            SceneController.setVibrationLabel(saveData[56] != 0);
            SceneController.setSoftKeys(1, 2, true);
        }
        if (mode == 3) {
            menuSelections[5] = selectedIndex;
        }
        if (mode == 1) {
            GameEngine.updateScroll();
            if (dialogClosed) {
                dialogClosed = false;
                // Accepting dialog 181 zeroes save bytes 0 to 88 and then applies the default
                // settings. The vibration label is refreshed only after that, so it reflects byte
                // 56 as reset. Both profile variants are saved, and the icons are reloaded before
                // dialog 182 reports the result.
                if (dialogId == 181 && dialogAccepted) {
                    for (int u = 0; u < 89; u++) {
                        saveData[u] = 0;
                    }
                    resetSettings();
                    SceneController.setVibrationLabel(saveData[56] != 0);
                    saveProfile(true);
                    saveProfile(false);
                    for (int u = 0; u < 8; u++) menuIcons[u] = null;
                    GameEngine.loadButtons();
                    GameEngine.startDialog(182);
                }
            }
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                // Key bit 0x1000 goes back to stage 5.
                GameEngine.setStage(5);
            }
            if ((keysPressed & (0x40020L)) != 0L || (keysPressed & 0x2000L) != 0L) {

                // Item 21 asks for confirmation first, and item 22 opens stage 30. Every other
                // item is handed to SceneController.onMenuOption, and the click sound plays after
                // any of these.
                if (menuItems[selectedIndex] == 21) {
                    GameEngine.startConfirmDialog(181, false);
                } else if (menuItems[selectedIndex] == 22) {
                    GameEngine.setStage(30);
                } else SceneController.onMenuOption(menuItems[selectedIndex]);

                playSound(0, true);
            }
        }
        if (mode == 2) {
            graphics.drawImage(menuBackground, 0, 0, 20);
            titleFont.setFrame(0);
            titleFont.drawString(graphics, texts[16], 88, 10, 3);
            int rowY = 130 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2 - 17;
            HudPainter.drawDivider(graphics, rowY, 21 * ((itemCount < visibleCount ? itemCount : visibleCount) + 1), 0);
            HudPainter.drawScrollList(graphics, 130, false);
        }
    }

    // setViewMode — switch to a new view mode (-1 = cycle)
    public static void setViewMode(int newMode) {
        // -1 cycles through view modes 0, 1 and 2. Selecting the current mode does nothing, and in
        // particular does not recentre.
        if (newMode == -1) viewMode = (viewMode + 1) % 3;
        else {
            if (viewMode == newMode) return;
            viewMode = newMode;
        }
        // View mode 0 recentres the camera on the player's trail point.
        if (viewMode == 0) {
            // isoToScreen fills this two-element array, which is then handed to centerCamera.
            int[] screenPos = new int[2];
            SceneController.isoToScreen(Entity.player.getTrailPoint(), screenPos);
            GameEngine.centerCamera(screenPos);
        }
    }

    // runBonusStage — mode 0=enter, 1=update, 2=render, 3=exit, 6=reveal
    public static void runBonusStage(int mode) {
        if (mode == 0) {
            // Animations 1 and 0 are released and garbage collection requested before the level
            // loads.
            Animation.release(1);
            Animation.release(0);
            System.gc();
            SceneController.setSoftKeys(0, -5, false);
            // When coming back from stage 21 with a saved world, the whole reset below is skipped
            // and the run continues where it left off.
            if (resumingWorld && savedWorld != null) {
                resumingWorld = false;
            } else {
                Entity.raceOver = false;
                // The chained assignment zeroes all four counters at once.
                coins = gems = coinTotal = gemTotal = 0;
                sceneHead = null;
                Entity.coinEffect.setState(3, true);
                Entity.gemEffect.setState(5, true);
                Entity.player.setState(Entity.bodyPoses[0], true);
                Entity.player.rollDirection = 0;
                // worldMode 3 skips level loading and keeps the current level.
                if (worldMode != 3) {
                    int level = levelIndex;
                    steer = 0;
                    if (level < 0) level = 0;
                    // A negative index clamps to 0. Any index of 5 or more maps to the last entry
                    // of chunks.
                    if (level >= 5) level = chunks.length - 1;
                    int header = chunks[level][0] & 255;
                    levelIndex = level;
                    LevelRenderer.loadLevel(chunks[level], gateIndex);
                }
                viewX = 0;
                viewY = 0;
                // The countdown lasts 21 ticks. Render shows texts[269] for 21 to 15, texts[270]
                // for 14 to 8, and texts[271] for 7 to 1.
                countdown = 21;
                if (Entity.showTutorial && Entity.tutorialStep == 0 && isUnlocked(1)) {
                    SceneController.startText(texts[225], 0);
                    Entity.showTutorial = false;
                } else {

                    // The intro text is shown once per kind, with flag byte 53 for worldMode 3 and
                    // 52 otherwise. It is set to 1 after the first showing.
                    int introFlag = worldMode == 3 ? 53 : 52;
                    if (saveData[introFlag] == 0) {
                        SceneController.startText(texts[218], 0);
                        introFlag = worldMode == 3 ? 53 : 52;
                        saveData[introFlag] = 1;
                    }
                }
            }
            // The flag is cleared on both paths, so a later entry only resumes if something sets
            // it again.
            resumingWorld = false;
        }
        if (mode == 6) {
            // Mode 6 leaves for stage 21 only when no text is on screen, and flags a resume so
            // that re-entry keeps the world.
            if (!textActive) {
                resumingWorld = true;
                GameEngine.setStage(21);
            }
            GameEngine.stopShake();
        }
        if (mode == 3) {
            // A resume exit keeps the world intact. Otherwise the scene is torn down and the
            // position is stored into this slot, with the byte casts keeping only the low 8 bits.
            if (!resumingWorld) {
                sceneHead = null;
                Entity.coinEffect.setState(2, true);
                Entity.gemEffect.setState(4, true);
                LevelRenderer.resetState();
                worldActive = false;
                savedPositionX[slotIndex] = (byte) positionX;
                savedPositionY[slotIndex] = (byte) positionY;
                GameEngine.stopShake();
            }
        }
        if (mode == 1) {

            // Key bit 0x2000 with no text on screen leaves for stage 21 as a resume, and nothing
            // more runs on this tick.
            if ((keysPressed & 0x2000L) != 0L && !textActive) {
                resumingWorld = true;
                playSound(0, true);
                GameEngine.setStage(21);
                return;
            }
            SceneController.updateTimers();
            // updateText returns whether the text is still active. The countdown only runs down
            // once no text is showing.
            if (textActive) textActive = SceneController.updateText();
            else {
                if (countdown > 0) {
                    countdown--;
                    if (countdown < 0) countdown = 0;
                }
            }
            // While text or the countdown holds the run, the player's samples are reset to the
            // newest one, so the trail cannot grow. For example, sampleCount 0 with capacity 8
            // gives index (0 - 1 + 8) % 8 = 7.
            if (textActive || countdown > 0) {
                int newest = (Entity.player.sampleCount - 1 + Entity.player.sampleCapacity) % Entity.player.sampleCapacity;
                Entity.player.resetSamples(Entity.player.sampleX[newest], Entity.player.sampleY[newest]);
                LevelRenderer.clampCamera();
            }

            if (worldMode == 0) {

                // A held side key jumps steer to -10 or 10 only when it is at 0 or already at full
                // lock. Otherwise steer moves one step toward 0 each tick, so after release it
                // decays 10, 9 and so on to 0, and presses during the decay have no effect. Mask
                // 65600 is 0x10040.
                if (steer == 0 || (steer < 0 ? -steer : steer) == 10) {
                    if (((keysPressed | keysHeld) & 0x8010L) != 0L && countdown <= 0) steer = -10;
                    else if ((((keysPressed | keysHeld) & (65600L)) != 0L) && countdown <= 0) steer = 10;
                    else {
                        if (steer < 0) steer++;
                        if (steer > 0) steer--;
                    }
                } else {

                    if (steer < 0) steer++;
                    if (steer > 0) steer--;
                }
            }

            boolean finished = false;
            int prevX = ballPos[0];
            int prevY = ballPos[1];
            int deltaTime = (int) frameDelta;
            if (!textActive && countdown <= 0) {
                // tilt is the change in steering since the last update. A nonzero change
                // gets its own physics step first.
                tilt = lastSteer - steer;
                lastSteer = steer;
                // hit is cleared before this tick's physics steps, so a value from an earlier tick
                // cannot carry over.
                hit = false;
                if (!Entity.raceOver && tilt != 0) {
                    LevelRenderer.stepPhysics(deltaTime);
                }
                int absTilt = tilt < 0 ? -tilt : tilt;
                // The tilt-free step is skipped only when the tilt step reported a hit with a tilt
                // other than ±1. For example, a jump from 0 to -10 gives a tilt of 10, and if that
                // step hits, no second step runs.
                if (!Entity.raceOver && (!hit || absTilt == 1)) {
                    tilt = 0;
                    LevelRenderer.stepPhysics(deltaTime);
                }

                // Because the second step sets tilt to 0, the entity spawns only when the tilt
                // step itself hit with a change of more than 1.
                if (hit) {
                    absTilt = tilt < 0 ? -tilt : tilt;
                    if (absTilt > 1) {
                        // Shifting by 11 turns fixed-point position into pixels for the
                        // spawned entity.
                        int x = (ballPos[0] >> 11) - camX;
                        int y = (ballPos[1] >> 11) - camY;
                        new Entity((byte) 31, x, y);
                    }
                }

                GameWorld.updateWorld();
                LevelRenderer.clampCamera();
                // The ball cannot go above y 0. Hitting that edge also stops all motion.
                if (ballPos[1] < 0) {
                    ballPos[1] = 0;
                    ballVel[0] = 0;
                    ballVel[1] = 0;
                }

                // each gate is two packed points (x << 16 | y); crossing one ends the run
                int u = 0;
                while (u < gatePoints.length) {
                    // For example, a packed value of 0x00030005 gives 3 << 11 = 6144 and 5 << 11 =
                    // 10240. gatePoints must hold an even count, because u + 1 is read.
                    int gateX1 = (gatePoints[u] >> 16) << 11;
                    int gateY1 = (gatePoints[u] & 65535) << 11;
                    int gateX2 = (gatePoints[u + 1] >> 16) << 11;
                    int gateY2 = (gatePoints[u + 1] & 65535) << 11;
                    // The segment the ball moved along during this tick is tested against the gate
                    // segment. The first crossing wins, and gateIndex is the pair number; for
                    // example, u = 4 gives gate 2.
                    if (LevelRenderer.intersectSegment(new int[]{prevX, prevY, ballPos[0], ballPos[1], gateX1, gateY1, gateX2, gateY2})) {

                        finished = true;
                        gateIndex = u / 2;
                        break;
                    }
                    u += 2;
                }
                // Once the race is over, the run also ends as soon as effectTimer has run out.
                if (Entity.raceOver && effectTimer <= 0) {
                    finished = true;
                }
            } else LevelRenderer.clampCamera();

            // The scene is finished before the stage switch to 16, and the result is not stored in
            // gameMode 4.
            if (finished) {
                SceneController.finishScene();
                GameEngine.setStage(16);
                if (gameMode != 4) LevelRenderer.storeResult();
            }
            // The soft keys are set on every tick to match whether text is showing.
            if (textActive) SceneController.setSoftKeys(0, 3, true);
            else SceneController.setSoftKeys(0, -5, false);
        }
        if (mode == 2) {
            // hideWorld suppresses the level drawing, while the text panel and countdown card are
            // still drawn.
            if (!hideWorld)
                LevelRenderer.render(graphics);
            if (textActive) {
                HudPainter.drawTextPanel(graphics);
            } else {
                // The countdown card is drawn only while no text panel is active.
                if (countdown > 0) {
                    HudPainter.drawCardBoard(graphics, 38, 92, 100, 35);
                    if (countdown <= 7) {
                        font.drawString(graphics, texts[271], 88, 110, 3);
                    } else if (countdown <= 14) {
                        font.drawString(graphics, texts[270], 88, 110, 3);
                    } else if (countdown <= 21) {
                        font.drawString(graphics, texts[269], 88, 110, 3);
                    }
                }
            }
        }
    }
}
