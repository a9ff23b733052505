import javax.microedition.lcdui.Image;

final class MenuScreens extends GameState {

    // =========================================================
    // ============ MENU SCREEN METHODS ================
    // =========================================================

    // runShopMenu — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runShopMenu(int mode) {
        if (mode == 0) {
            GameEngine.initScrollList(10, subMenuItems, 4);
            SceneController.setSoftKeys(1, 2, false);
            // Collect garbage and pause briefly before the background image is loaded, so the
            // splash image released here can be reclaimed first. Any exception from the pause is
            // ignored.
            GameState.splashImage = null;
            try { System.gc();
            Thread.sleep(100L);
        }
            catch (Exception ex1) { }
            // Reuse the already loaded menu background when there is one, so the image is read
            // from the resource only once. If loading fails, the exception is swallowed and
            // backgroundImage keeps its previous value.
            try { if (GameState.menuBackground != null) GameState.background = GameState.menuBackground;
            else
                GameState.background = Image.createImage("/menu_bg.png");
        } catch (Exception ex1) { }
            // The random generator is reseeded from the clock only when arriving from stage 12, so
            // each return from that stage starts a new randomSeed.
            if (previousState == 12) {
                random.setSeed(System.currentTimeMillis());
                boardSeed = random.nextLong();
                playSound(-1, true);
            }
            needsRedraw = true;
        }
        if (mode == 3) {
            // Drop the background only when leaving toward stage 12, then collect garbage so that
            // stage has the memory.
            if (nextState == 12) {
                background = null;
                try { System.gc();
                Thread.sleep(100L);
            }
                catch (Exception ex1) { }
            }
            // Slot 10 of menuSelections remembers this menu's cursor for the next visit.
            menuSelections[10] = selectedIndex;
            saveProfile(true);
        }

        int mi;
        if (mode == 1) {
            GameEngine.updateScroll();
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                menuSelections[1] = 8;
                GameEngine.setStage(12);
            }
            if ((keysPressed & 0x42020L) != 0L) {
                playSound(0, true);
                mi = menuItems[selectedIndex];
                if (mi == 43) GameEngine.setStage(23);
                else if (mi == 44) GameEngine.setStage(24);
                else if (mi == 45) GameEngine.setStage(25);
            }
        }
        if (mode == 2) {
            boolean rebuild = true;
            needsRedraw = true;
            if (rebuild) {
                graphics.drawImage(background, 0, 0, 20);
                HudPainter.drawBanner(graphics, 0, 0, 176, 26);
                titleFont.drawString(graphics, texts[38], 88, 11, 3);
            }
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            font.drawString(graphics, texts[42], 50, 64, 3);
            // Vertically centre the list on y 128 at 10 pixels per item. For example, 3 items
            // start at 128 - 2 * 10 = 108.
            int rly = 128 - (itemCount - 1) * 10;
            int iptr = MathUtil.cos(90 - frameCounter * 20);
            // The sine value is scaled down by 12 bits to bob the arrows. For example, iptr 4096
            // gives 3 * 4096 >> 12 = 3, so bptr = 14.
            int bptr = 17 - (3 * iptr >> 12);
            if ((keysPressed & 0x4004L) != 0L)
                arrowSprite.drawFrame(graphics, 9, 52, rly - bptr, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 8, 52, rly - bptr, 0, 0, 0);
            if (needsRedraw) {
                menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
                HudPainter.drawCounter(graphics);
            }

            int riy = 0;
            int rix = 0;
            // While a scroll animation runs, the offset shrinks by one step per tick until it
            // reaches 0 at scrollTicks. Text slides horizontally or the cursor slides vertically,
            // and the sign depends on the direction.
            if (scrollAnim < scrollTarget) {
                if (scrolledTop) {
                    if (scrollDown) rix = scrollTarget - scrollAnim;
                    else rix = -(scrollTarget - scrollAnim);
                } else {
                    if (scrollDown) riy = -(scrollTarget - scrollAnim);
                    else riy = scrollTarget - scrollAnim;
                }
            }
            // Clip to the visible rows so the extra row drawn above and below during scrolling is
            // hidden.
            GameState.setClip(graphics, 0, rly - 10, 176, itemCount * 21);
            rly -= 21;
            boolean sf = true;
            int ri = -1;
            // Rows run from -1 to itemCount, one more on each side than shown, so items can slide
            // in from off-screen.
            while (ri < itemCount + 1) {
                // With scrollOffset 0 and ri -1 this is -1, because Java's % keeps the sign. The
                // mi >= 0 check then skips that row.
                mi = (scrollTop + ri) % itemCount;
                if (mi >= 0) {
                    font.drawString(graphics, texts[menuItems[mi]], 24, rly + rix, 6);
                    if (mi == selectedIndex) {
                        // Only the first match draws the cursor with sf true. Later matches pass
                        // false.
                        Entity.coinEffect.draw(graphics, hudIcons, 12, rly + riy + 1 + 7, 0, 0, 0, sf);
                        sf = false;
                    }
                }
                rly += 21;
                ri += 1;
            }

            rly -= 21;
            GameState.setClip(graphics, 0, 0, 176, 220);

            if ((keysPressed & 0x20100L) != 0L)
                arrowSprite.drawFrame(graphics, 7, 52, rly + bptr - 21, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 6, 52, rly + bptr - 21, 0, 0, 0);
            needsRedraw = false;
        }
    }

    // runItemShop — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runItemShop(int mode) {
        if (mode == 0) {
            scrollTop = 0;
            selectedIndex = 0;
            SceneController.buildMenuItems();
        }
        if (mode == 1) {
            int mi;
            int cost;
            int gems;
            if (dialogClosed) {
                dialogClosed = false;
                // The purchase is applied only when the confirm dialog 185 was accepted. Column 1
                // of menuDefs is the price subtracted from stat 8.
                if (dialogId == 185 && dialogAccepted) {
                    gems = getStat(8);
                    mi = menuDefs[menuItems[selectedIndex]][1];
                    cost = gems - mi;
                    playSound(-1, true);
                    setStat(8, cost);
                    mi = menuDefs[menuItems[selectedIndex]][3];
                    cost = menuDefs[menuItems[selectedIndex]][4];
                    // Mark the item owned. Column 3 picks the profile byte and column 4 picks the
                    // bit within it, so column 4 must stay below 8 to fit the byte.
                    saveData[mi] |= 1 << cost;
                    saveProfile(true);
                    // Rebuild the list after buying, so the item count and entries reflect the new
                    // ownership.
                    SceneController.buildMenuItems();
                }
            }

            // Scrolling is skipped on an empty list. The selection code below is guarded the same
            // way.
            if (itemCount != 0)
                GameEngine.updateScroll();
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                GameEngine.setStage(22);
            }
            if ((keysPressed & 0x42020L) != 0L) {
                if (itemCount != 0) {
                    gems = getStat(8);
                    cost = menuDefs[menuItems[selectedIndex]][1];
                    // Not enough of stat 8 opens dialog 189. Otherwise the price is kept in
                    // pendingPrice for the confirm dialog.
                    if (gems < cost) {
                        playSound(-1, true);
                        GameEngine.startDialog(189);
                    } else {
                        GameEngine.startConfirmDialog(185, false);
                        dialogValue = cost;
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
            // An empty list draws only a message and returns, so the % itemCount below never
            // divides by zero.
            if (itemCount == 0) {
                if (scrollDown)
                    font.drawString(graphics, texts[110], 50, 110, 3);
                else
                    font.drawString(graphics, texts[109], 50, 110, 3);
                return;
            }
            HudPainter.drawTrack(graphics, 137, 170, 60);
            font.drawString(graphics, texts[112] + ":", 102, 170, 6);
            // A price of 0 shows texts[111] blinking instead of a number. Bit 512 of the
            // millisecond clock toggles it about every half second.
            if (menuDefs[menuItems[selectedIndex]][1] != 0)
                font.drawString(graphics, "" + menuDefs[menuItems[selectedIndex]][1], 173, 170, 10);
            else if ((System.currentTimeMillis() & 512L) != 0L)
                font.drawString(graphics, texts[111], 173, 170, 10);
            // Centre up to visibleItems rows on y 120. For example, 5 items with 4 visible give
            // 120 - 3 * 21 / 2 = 89.
            int rly = 120 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2;
            int iptr = MathUtil.cos(90 - frameCounter * 20);
            int bptr = 17 - (3 * iptr >> 12);
            if ((keysPressed & 0x4004L) != 0L)
                arrowSprite.drawFrame(graphics, 9, 52, rly - bptr, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 8, 52, rly - bptr, 0, 0, 0);
            int riy = 0;
            int rix = 0;
            if (scrollAnim < scrollTarget) {
                if (scrolledTop) {
                    if (scrollDown) rix = scrollTarget - scrollAnim;
                    else rix = -(scrollTarget - scrollAnim);
                } else {
                    if (scrollDown) riy = -(scrollTarget - scrollAnim);
                    else riy = scrollTarget - scrollAnim;
                }
            }
            GameState.setClip(graphics, 0, rly - 10, 176, (itemCount < visibleCount ? itemCount : visibleCount) * 21);
            rly -= 21;
            boolean sf = true;
            int ri = -1;
            while (ri < (itemCount < visibleCount ? itemCount : visibleCount) + 1) {
                int mi = (scrollTop + ri) % itemCount;
                if (mi >= 0) {
                    font.drawString(graphics, texts[menuDefs[menuItems[mi]][0]], 24, rly + rix, 6);
                    if (mi == selectedIndex) {
                        Entity.coinEffect.draw(graphics, hudIcons, 12, rly + riy + 7, 0, 0, 0, sf);
                        sf = false;
                    }
                }
                rly += 21;
                ri += 1;
            }
            rly -= 21;
            GameState.setClip(graphics, 0, 0, 176, 220);
            if ((keysPressed & 0x20100L) != 0L)
                arrowSprite.drawFrame(graphics, 7, 52, rly + bptr - 21, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 6, 52, rly + bptr - 21, 0, 0, 0);
        }
    }

    // runEquipment — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runEquipment(int mode) {
        if (mode == 0) {
            SceneController.setSoftKeys(1, 0, false);
            SceneController.initEquipmentOptions();
            selectedIndex = 0;
            // itemCount always holds the option count of the row under the cursor. Every change of
            // selectedIndex below refreshes it.
            itemCount = availableOptions[selectedIndex].length;
        }
        if (mode == 1) {
            // The old value of menuItems[1] is kept to detect a change and refresh the slot data
            // after input.
            int sa = menuItems[1];
            if ((keysPressed & 0x1000L) != 0L) {
                playSound(0, true);
                saveProfile(true);
                GameEngine.setStage(22);
            }
            if ((keysPressed & 0x10040L) != 0L && selectedIndex != 1) {
                playSound(-1, true);
                // Values wrap in 0..itemCount-1. This needs itemCount > 0, or the % throws. Row 1
                // is never edited here.
                menuItems[selectedIndex] = (menuItems[selectedIndex] + 1) % itemCount;
            }
            if ((keysPressed & 0x8010L) != 0L && selectedIndex != 1) {
                playSound(-1, true);
                menuItems[selectedIndex]--;
                if (menuItems[selectedIndex] < 0) menuItems[selectedIndex] = itemCount - 1;
            }
            if ((keysPressed & 0x4004L) != 0L) {
                playSound(-1, true);
                selectedIndex--;
                // Moving up skips row 1. Going below 0 wraps to the last row.
                if (selectedIndex == 1) selectedIndex--;
                if (selectedIndex < 0) selectedIndex = availableOptions.length - 1;
                itemCount = availableOptions[selectedIndex].length;
            }
            if ((keysPressed & 0x20100L) != 0L) {
                playSound(-1, true);
                // Moving down from row 0 also jumps over row 1.
                if (selectedIndex == 0) selectedIndex++;
                selectedIndex = (selectedIndex + 1) % availableOptions.length;
                itemCount = availableOptions[selectedIndex].length;
            }
            if ((keysPressed & 0x18050L) != 0L) {
                // Each character owns two profile bytes from 38 on. The first is a flag selecting
                // row 1's value, and the second packs two 4-bit values.
                int ii = 38 + 2 * menuItems[0] + 1;
                int b = saveData[ii] & 0xFF;
                if (selectedIndex == 0) {
                    ii = 38 + 2 * menuItems[0];
                    int flag = saveData[ii] & 0xFF;
                    menuItems[1] = flag == 0 ? 0 : 1;
                    // The stored flag decides which nibble becomes the current option 2 value.
                    menuItems[2] = flag == 0 ? b & 15 : b >> 4;
                } else if (selectedIndex == 1) {
                    menuItems[2] = menuItems[1] == 0 ? b & 15 : b >> 4;
                }
                if (selectedIndex != 2) {
                    // Convert the stored option value into its position in availableOptions[2]. If
                    // it is not found, the raw value stays.
                    for (int ri = 0; ri < availableOptions[2].length; ri++)
                        if (menuItems[2] == availableOptions[2][ri]) {
                            menuItems[2] = ri;
                            break;
                        }
                }
            }
            // The profile is rewritten on every update, not only after a change.
            saveData[26] = (byte) menuItems[0];
            int ii = 38 + 2 * menuItems[0];
            int v = menuItems[1];
            saveData[ii] = (byte) v;
            ii = 38 + 2 * menuItems[0] + 1;
            byte b = saveData[ii];
            if (sa != menuItems[1]) SceneController.initEquipmentOptions();
            // one byte holds two 4-bit values: low nibble for option 0, high nibble otherwise
            if (menuItems[1] == 0) {
                int ha = b & 240;
                // & binds tighter than |, so only the low 4 bits of the option are merged. For
                // example, b 0x5A and option 3 give 0x53.
                v = ha | availableOptions[2][menuItems[2]] & 15;
            } else {
                int la = b & 15;
                // For example, b 0x5A and option 3 give 0x0A | 0x30 = 0x3A. The byte cast keeps
                // only 8 bits.
                v = la | availableOptions[2][menuItems[2]] << 4;
            }
            ii = 38 + 2 * menuItems[0] + 1;
            saveData[ii] = (byte) v;
        }
        if (mode == 2) {
            boolean rebuild = true;
            needsRedraw = true;
            if (rebuild) {
                graphics.drawImage(background, 0, 0, 20);
                HudPainter.drawBanner(graphics, 0, 0, 176, 26);
                titleFont.drawString(graphics, texts[40], 88, 11, 3);
                menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
                HudPainter.drawCounter(graphics);
            }
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            graphics.setColor(-2582699);
            graphics.fillRect(20, 55, 60, 78);
            graphics.setColor(0);
            graphics.drawRect(20, 55, 60, 78);
            int mi = menuItems[0];
            if (characterSprites[mi] != null) {
                characterSprites[mi].selectSet(availableOptions[2][menuItems[2]]);
                GameState.setClip(graphics, 21, 56, 59, 77);
                characterSprites[mi].drawFrame(graphics, 0, 55, 129, 0, 0, 0);
                font.drawString(graphics, texts[206 + mi], 50, 57, 17);
            }
            GameState.setClip(graphics, 0, 0, 176, 220);
            int iptr = MathUtil.cos(90 - frameCounter * 20);
            // bptr is shifted by -42 below, so the same bob serves the side arrows at ±37 and the
            // vertical arrows.
            int bptr = 37 - (3 * iptr >> 12);
            int ya = customizeRowY[selectedIndex];
            font.drawString(graphics, texts[61], 50, 94 + customizeRowY[2] - 6, 3);
            font.drawString(graphics, texts[optionLabels[2][availableOptions[2][menuItems[2]]]], 50, 94 + customizeRowY[2] + 8 + 2 - 6, 3);
            if ((keysPressed & 0x8010L) != 0L)
                arrowSprite.drawFrame(graphics, 13, 50 - bptr, 98 + ya, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 12, 50 - bptr, 98 + ya, 0, 0, 0);
            if ((keysPressed & 0x10040L) != 0L)
                arrowSprite.drawFrame(graphics, 11, 50 + bptr, 98 + ya, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 10, 50 + bptr, 98 + ya, 0, 0, 0);
            bptr -= 37;
            bptr -= 5;
            if ((keysPressed & 0x4004L) != 0L)
                arrowSprite.drawFrame(graphics, 9, 50, 55 + bptr, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 8, 50, 55 + bptr, 0, 0, 0);
            if ((keysPressed & 0x20100L) != 0L)
                arrowSprite.drawFrame(graphics, 7, 50, 164 - bptr, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 6, 50, 164 - bptr, 0, 0, 0);
            needsRedraw = false;
        }
    }

    // runLoadout — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runLoadout(int mode) {
        if (mode == 0) {
            SceneController.setSoftKeys(1, 0, false);
            menuItems = new int[optionTexts.length];
            menuItems[0] = saveData[33] & 255;
            menuItems[1] = saveData[34] & 255;
            menuItems[2] = saveData[35] & 255;
            int v = 0;
            // turn each unlock bitmask into the list of unlocked option indices
            for (int ri = 0; ri < optionTexts.length; ri++) {
                // For example, mask 0b1011 gives the list [0, 1, 3]. The first pass counts bits to
                // size the array.
                v = 0;
                for (int ri2 = 0; ri2 < optionTexts[ri].length; ri2++) {
                    if ((menuItems[ri] & 1 << ri2) != 0) v++;
                }
                availableOptions[ri] = new int[v];
                int ii = 0;
                for (int ri2 = 0; ri2 < optionTexts[ri].length; ri2++) {
                    if ((menuItems[ri] & 1 << ri2) != 0) {
                        availableOptions[ri][ii] = ri2;
                        ii++;
                    }
                }
            }
            // The chosen values are read back and turned into positions in the unlocked lists. A
            // value not found stays unchanged.
            menuItems[0] = saveData[27] & 255;
            menuItems[1] = saveData[28] & 255;
            menuItems[2] = saveData[29] & 255;
            for (int ri = 0; ri < optionTexts.length; ri++) {
                for (int ri2 = 0; ri2 < availableOptions[ri].length; ri2++) {
                    if (menuItems[ri] == availableOptions[ri][ri2]) {
                        menuItems[ri] = ri2;
                        break;
                    }
                }
            }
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
                menuItems[selectedIndex] = (menuItems[selectedIndex] + 1) % itemCount;
            }
            if ((keysPressed & 0x8010L) != 0L) {
                playSound(-1, true);
                menuItems[selectedIndex]--;
                if (menuItems[selectedIndex] < 0) menuItems[selectedIndex] = itemCount - 1;
            }
            // Store the actual option values, not list positions, back into profile bytes 27 to
            // 29.
            int v0 = availableOptions[0][menuItems[0]];
            saveData[27] = (byte) v0;
            int v1 = availableOptions[1][menuItems[1]];
            saveData[28] = (byte) v1;
            int v2 = availableOptions[2][menuItems[2]];
            saveData[29] = (byte) v2;
        }
        if (mode == 2) {
            boolean rebuild = true;
            needsRedraw = true;
            if (rebuild) {
                needsRedraw = false;
                graphics.drawImage(background, 0, 0, 20);
                HudPainter.drawBanner(graphics, 0, 0, 176, 26);
                titleFont.drawString(graphics, texts[41], 88, 11, 3);
                menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
                HudPainter.drawCounter(graphics);
            }
            HudPainter.drawBanner(graphics, 0, 40, 100, 140);
            int iptr = MathUtil.cos(90 - frameCounter * 20);
            int bptr = 28 - (3 * iptr >> 12);
            int ya = loadoutRowY[selectedIndex];
            for (int ri = 0; ri < optionTexts.length; ri++) {
                // Only row 0 is drawn here. Rows 1 and 2 are left out of the loop.
                if (ri != 2 && ri != 1) {
                    font.drawString(graphics, texts[46 + ri], 50, 40 + loadoutRowY[ri] + 28, 3);
                    font.drawString(graphics, texts[optionTexts[ri][availableOptions[ri][menuItems[ri]]]], 50, 40 + loadoutRowY[ri] + 12 + 28, 3);
                }
            }
            if ((keysPressed & 0x8010L) != 0L)
                arrowSprite.drawFrame(graphics, 13, 50 - bptr, 52 + ya + 28, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 12, 50 - bptr, 52 + ya + 28, 0, 0, 0);
            if ((keysPressed & 0x10040L) != 0L)
                arrowSprite.drawFrame(graphics, 11, 50 + bptr, 52 + ya + 28, 0, 0, 0);
            else
                arrowSprite.drawFrame(graphics, 10, 50 + bptr, 52 + ya + 28, 0, 0, 0);
        }
    }

    // runMainMenu — mode 0=enter, 1=update, 2=render, 3=exit
    public static void runMainMenu(int mode) {
        if (mode == 0) {
            GameEngine.initScrollList(0, mainMenuItems, 4);
            SceneController.setSoftKeys(0, 2, true);
            menuEnterTime = System.currentTimeMillis();
        }
        if (mode == 3) {
            menuSelections[0] = selectedIndex;
        }
        if (mode == 1) {
            if (menuEnterTime > 0L) {
                // Title music starts only once more than 100 ms have passed since entry, and not
                // when returning from stages 6, 26, 11 or 7. menuEnterTime -1 marks it as done.
                int t0 = (int) (System.currentTimeMillis() - menuEnterTime);
                if (!GameState.isSoundPlaying() && t0 > 100 && (currentTrack != 17 || !GameState.isSoundPlaying()) && previousState != 6 && 26 != previousState && 11 != previousState && 7 != previousState) {
                    playSound(17, false);
                    menuEnterTime = -1L;
                }
            }

            // key sequence: completing it unlocks everything
            int ri9 = 0;
            // Each matching key advances cheatProgress. Any other key restarts the sequence.
            // Completing it resets progress to 0 before saving.
            if ((keysPressed & cheatSequence[cheatProgress]) != 0L) {
                cheatProgress++;
                if (cheatProgress == cheatSequence.length) {
                    for (int ri = 0; ri < 9; ri++) {
                        GameState.unlockItem(ri);
                        GameState.clearFlag(ri);
                    }
                    cheatProgress = 0;
                    saveData[4] = (byte) 255;
                    setStat(22, -1);
                    setStat(12, 5000);
                    setStat(8, 5000);
                    for (int u = 0; u < 8; u++)
                        saveData[57 + (u << 2)] = (byte) (1 + (u % 4));
                    saveProfile(true);
                    ri9 = 1;
                }
            } else if (keysPressed != 0L) cheatProgress = 0;
            if (ri9 != 0) {
                // Icons are cleared so loadButtons reloads them after the profile change.
                for (int u = 0; u < 8; u++) menuIcons[u] = null;
                GameEngine.loadButtons();
                GameEngine.startDialog(183);
                cheatsEnabled = true;
            }
            GameEngine.updateScroll();
            if (dialogClosed) {
                dialogClosed = false;
                boolean va = false;
                va = dialogId == 180;
                if (va && dialogAccepted) {
                    quitGame();
                    return;
                }
            }
            if ((keysPressed & (0x40020L)) != 0L || (keysPressed & 0x2000L) != 0L) {
                playSound(0, true);
                // A zero high nibble in saveData[54] sends both play entries to stage 34 first.
                int ii = saveData[54];
                ii &= 0xF0;
                if (menuItems[selectedIndex] == 11) {
                    if (ii == 0) {
                        GameEngine.setStage(34);
                    } else {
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
                    if (ii == 0) {
                        GameEngine.setStage(34);
                    } else {
                        menuSelections[1] = -1;
                        GameEngine.setStage(12);
                    }
                } else if (menuItems[selectedIndex] == 15) {
                    GameEngine.setStage(7);
                } else if (menuItems[selectedIndex] == 16) {
                    GameEngine.setStage(11);
                } else if (menuItems[selectedIndex] == 13) {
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

            int rly = 130 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2 - 17;
            HudPainter.drawDivider(graphics, rly, 21 * ((itemCount < visibleCount ? itemCount : visibleCount) + 1), 0);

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
                boolean va = false;
                va = dialogId == 181;
                if (va && dialogAccepted) {
                    // Wipe the first 89 profile bytes, then save both profile variants before
                    // reloading icons.
                    for (int u = 0; u < 89; u++) {
                        saveData[u] = (byte) 0;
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
                GameEngine.setStage(5);
            }
            if ((keysPressed & (0x40020L)) != 0L || (keysPressed & 0x2000L) != 0L) {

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
            int rly = 130 - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21 / 2 - 17;
            HudPainter.drawDivider(graphics, rly, 21 * ((itemCount < visibleCount ? itemCount : visibleCount) + 1), 0);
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
            int[] pa = new int[2];
            SceneController.isoToScreen(Entity.player.getTrailPoint(), pa);
            GameEngine.centerCamera(pa);
        }
    }

    // runBonusStage — mode 0=enter, 1=update, 2=render, 3=exit, 6=reveal
    public static void runBonusStage(int mode) {
        if (mode == 0) {
            Animation.release(1);
            Animation.release(0);
            System.gc();
            SceneController.setSoftKeys(0, -5, false);
            // Resuming keeps the saved world and skips the level reload.
            if (resumingWorld && savedWorld != null) {
                resumingWorld = false;
            } else {
                Entity.raceOver = false;
                coins = gems = coinTotal = gemTotal = 0;
                sceneHead = null;
                Entity.coinEffect.setState(3, true);
                Entity.gemEffect.setState(5, true);
                Entity.player.setState(Entity.bodyPoses[0], true);
                Entity.player.rollDirection = 0;
                if (worldMode != 3) {
                    int cd = levelIndex;
                    int cl = gateIndex;
                    int ii = cd;
                    steer = 0;
                    if (ii < 0) ii = 0;
                    // A negative index clamps to 0. Any index of 5 or more maps to the last entry
                    // of levelData.
                    if (ii >= 5) ii = chunks.length - 1;
                    int header = chunks[ii][0] & 255;
                    levelIndex = ii;
                    LevelRenderer.loadLevel(chunks[ii], cl);
                }
                viewX = 0;
                viewY = 0;
                // Countdown of 21 updates, shown as three 7-step bands in render.
                countdown = 21;
                if (Entity.showTutorial && Entity.tutorialStep == 0 && isUnlocked(1)) {
                    SceneController.startText(texts[225], 0);
                    Entity.showTutorial = false;
                } else {

                    byte b;
                    // Profile bytes 52 and 53 are first-visit flags for the two world modes. The
                    // intro text shows once, then the flag is set to 1.
                    int ii = worldMode == 3 ? 53 : 52;
                    if ((b = saveData[ii]) == 0) {
                        SceneController.startText(texts[218], 0);
                        ii = worldMode == 3 ? 53 : 52;
                        saveData[ii] = 1;
                    }
                }
            }
            resumingWorld = false;
        }
        if (mode == 6) {
            if (!textActive) {
                // Leaving for stage 21 with resumingWorld set makes exit keep the world and the
                // next enter resume it.
                resumingWorld = true;
                GameEngine.setStage(21);
            }
            GameEngine.stopShake();
        }
        if (mode == 3) {
            if (!resumingWorld) {
                sceneHead = null;
                Entity.coinEffect.setState(2, true);
                Entity.gemEffect.setState(4, true);
                LevelRenderer.resetState();
                worldActive = false;
                // Only the low 8 bits of the position survive the byte cast.
                savedPositionX[slotIndex] = (byte) positionX;
                savedPositionY[slotIndex] = (byte) positionY;
                GameEngine.stopShake();
            }
        }
        if (mode == 1) {

            if ((keysPressed & 0x2000L) != 0L && !textActive) {
                resumingWorld = true;
                playSound(0, true);
                GameEngine.setStage(21);
                return;
            }
            SceneController.updateTimers();
            if (textActive) textActive = SceneController.updateText();
            else {
                if (countdown > 0) {
                    countdown--;
                    if (countdown < 0) countdown = 0;
                }
            }
            if (textActive || countdown > 0) {
                Vehicle player = Entity.player;
                // Index of the newest sample in the ring buffer. For example, count 0 with
                // capacity 8 gives 7, and adding the capacity avoids a negative index.
                int ii2 = (Entity.player.sampleCount - 1 + Entity.player.sampleCapacity) % Entity.player.sampleCapacity;
                // While text or the countdown is active, the trail is filled with the last point
                // so it does not stretch.
                player.resetSamples(player.sampleX[ii2], player.sampleY[ii2]);
                LevelRenderer.clampCamera();
            }

            if (worldMode == 0) {

                // New steering is taken only at rest or at full ±10. Otherwise steer decays by 1
                // per update toward 0.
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
            int v = ballPos[0];
            int v2 = ballPos[1];
            int av = (int) frameDelta;
            if (!textActive && countdown <= 0) {
                // steerDelta is the change in steering since the last update. A nonzero change
                // gets its own physics step first.
                tilt = lastSteer - steer;
                lastSteer = steer;
                hit = false;
                if (!Entity.raceOver && tilt != 0) {
                    LevelRenderer.stepPhysics(av);
                }
                int vi = tilt < 0 ? -tilt : tilt;
                // A second step runs with no steering change unless a collision occurred with a
                // change larger than 1.
                if (!Entity.raceOver && (!hit || vi == 1)) {
                    tilt = 0;
                    LevelRenderer.stepPhysics(av);
                }

                if (hit) {
                    vi = tilt < 0 ? -tilt : tilt;
                    if ((vi) > 1) {
                        // Shifting by 11 turns fixed-point position into tile units for the
                        // spawned entity.
                        int id = (ballPos[0] >> 11) - camX;
                        int id2 = (ballPos[1] >> 11) - camY;
                        new Entity((byte) 31, id, id2);
                    }
                }

                GameWorld.updateWorld();
                LevelRenderer.clampCamera();
                // The position is kept at y >= 0, and the velocity is zeroed on contact.
                if (ballPos[1] < 0) {
                    ballPos[1] = 0;
                    ballVel[0] = 0;
                    ballVel[1] = 0;
                }

                // each gate is two packed points (x << 16 | y); crossing one ends the run
                int u = 0;
                while (u < gatePoints.length) {
                    // For example, a packed value of 0x00030005 gives 3 << 11 = 6144 and 5 << 11 =
                    // 10240. gates must hold an even count, because u + 1 is read.
                    int x2 = (gatePoints[u] >> 16) << 11;
                    int y1 = (gatePoints[u] & 65535) << 11;
                    int x1 = (gatePoints[u + 1] >> 16) << 11;
                    int y2 = (gatePoints[u + 1] & 65535) << 11;
                    // The segment from the last position to the new one is tested against the gate
                    // segment.
                    if (LevelRenderer.intersectSegment(new int[]{v, v2, ballPos[0], ballPos[1], x2, y1, x1, y2})) {

                        finished = true;
                        // Two entries per gate, so u / 2 gives the gate number.
                        gateIndex = u / 2;
                        break;
                    }
                    u += 2;
                }
                if (Entity.raceOver && effectTimer <= 0) {
                    finished = true;
                }
            } else LevelRenderer.clampCamera();

            if (finished) {
                SceneController.finishScene();
                GameEngine.setStage(16);
                // Results are stored for every mode except 4.
                if (gameMode != 4) LevelRenderer.storeResult();
            }
            if (textActive) SceneController.setSoftKeys(0, 3, true);
            else SceneController.setSoftKeys(0, -5, false);
        }
        if (mode == 2) {
            if (!hideWorld)
                LevelRenderer.render(graphics);
            if (textActive) {
                HudPainter.drawTextPanel(graphics);
            } else {
                if (countdown > 0) {
                    HudPainter.drawCardBoard(graphics, 38, 92, 100, 35);
                    // Countdown 21..15, 14..8 and 7..1 show texts 269, 270 and 271 in turn.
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
