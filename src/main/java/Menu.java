import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Menu screen sprite. Manages menu layout, item positioning, scrolling
 * and menu navigation.
 */
public final class Menu extends Sprite {

    /** Animation mode: jumps straight to the target. */
    private static final int SCROLL_SIMPLE = 1;

    /** Animation mode: step size doubles every tick. */
    private static final int SCROLL_MEDIAN = 2;

    /** Animation mode: eases in towards the target. */
    private static final int SCROLL_WEIGHTED = 3;

    /** Current animation mode. */
    private int mode = SCROLL_SIMPLE;

    /**
     * Current menu position
     * (x, y, width, height, visibility 0..256, scroll position)
     */
    private int[] current = new int[6];

    /**
     * Target menu position
     * (x, y, width, height, visibility 0..256, scroll position)
     */
    private int[] target = new int[6];

    /**
     * Resting menu layout
     * (x, y, width, height, visibility 0..256, scroll position)
     */
    private int[] layout = new int[6];

    /** Spacing between items (in pixels). */
    private int gap = 0;

    /** Measured width of the menu content */
    private int contentWidth = 0;

    /** Measured height of the menu content */
    private int contentHeight = 0;

    /** Maximum scroll distance (in pixels) */
    private int scrollRange = 0;

    /** Number of ticks since the menu is shown */
    private int ticks = 0;

    /** Tick count after which the menu closes, or negative for none */
    private int timeout = -1;

    /** Currently selected item */
    public int selected;

    /** Distance scrolled by one page step. */
    private int scrollStep = 0;

    /** Horizontal camera step of the background movement. */
    private static int pulseSpeedX = 500;

    /** Vertical camera step of the background movement. */
    private static int pulseSpeedY = 200;

    /** Array of menu items */
    public LayoutItem[] items = null;

    /** Title text drawn in the header, or -1 for none */
    private short title = -1;

    /** Result and label of the right soft key */
    private short rightSoftKey = -1;

    /** Result and label of the left soft key */
    private short leftSoftKey = -1;

    /** Item that was selected when the result was set */
    public LayoutItem pendingItem = null;

    /** Result returned when the menu closes */
    private short result = -1;

    /** Background sprite painted behind the menu */
    public Sprite parent = null;

    /** Title screen background */
    private static Sprite titleScreen = null;

    public static SpriteSheet arrowSheet = null;

    public static int headerHeight = 0;

    private static SpriteSheet footerSheet = null;
    private static SpriteSheet headerSheet = null;

    /** Title music */
    private static Object titleMusic = null;

    public static Object cursorData = null;

    /** Animation mode while showing */
    public int restMode = SCROLL_WEIGHTED;

    /** Animation mode when exiting */
    public int exitMode = SCROLL_MEDIAN;

    /** Menu items for the main menu */
    private static final short[] itemCodes = {
        30, 29, 23, 9,
        22, 2, -103, 8
    };

    /** Index of the last selected item in the main menu */
    private static int lastIndex = 0;

    /**
     * Creates an empty menu.
     */
    public Menu() {
        current = new int[6];
        target = new int[6];
        layout = new int[6];
    }

    /**
     * Lazily load menu graphic resources.
     */
    private static void loadResources() throws IOException {
        // footerSheet stands guard for all four resources, which are loaded together.
        if (footerSheet == null) {
            ResourceManager resources = ResourceManager.load("/menu", null, null, 1);
            footerSheet = resources.getBundle(1);
            headerSheet = resources.getBundle(2);
            cursorData = resources.getObject(4);
            LayoutItem.setStyle(resources.getBundle(3));
        }
    }

    /**
     * Sets up the menu items, labels and flags, then lays the menu out.
     */
    public final void show(
            LayoutItem[] items,
            short title, short rightSoftKey, short leftSoftKey,
            int rest, int flags, int gap) {
        resetFlags();
        setFlag(flags, true);

        this.items = items;
        this.title = title;
        this.rightSoftKey = rightSoftKey;
        this.leftSoftKey = leftSoftKey;
        this.gap = gap;
        // The selection is cleared before layout so that layout does not scroll. Callers select an
        // item afterwards.
        this.selected = -1;

        layout(rest);
    }

    /**
     * Sets up the menu as a single centered message.
     */
    public final void showMessage(
            short contents, short rightSoftKey, short leftSoftKey,
            int rest, int flags) {
        LayoutItem item = new LayoutItem(0, 0, 0, 0);
        item.bindIndex(0, contents, 1024);
        // Menu flag 0x20000 (131072) hides the header and footer bars, so the message gets the
        // full screen height.
        show(
            new LayoutItem[]{item},
            (short) -1, rightSoftKey, leftSoftKey,
            rest, flags | 0x400 | 0x20000, 0
        );
    }

    /**
     * Computes the Y-coordinate of the left-aligned menu list.
     */
    public static final int getListY() {
        return GameView.screenW - 28;
    }

    /**
     * Computes the Y-coordinate of the bottom-aligned menu list.
     */
    public static final int getBottomY() {
        return GameView.screenW - (32 + headerHeight);
    }

    /**
     * Lays out the menu with the given parameters, moves the menu to the
     * given resting position on screen, and adjusts the scrolling animation of
     * the viewport.
     */
    public final void layout(int rest) {
        // In the horizontal (2048) layout only the visibility and scroll slots are set here. Slots
        // 0 to 3 keep their previous values.
        if (hasFlags(2048)) {
            // Layout the backing menu with the full screen width.
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    items[i].layout(GameView.screenW);
                }
            }
            contentWidth = measureLength(true);
            contentHeight = measureExtent(true);
            // Horizontal menus scroll by the amount their total width exceeds the screen width.
            scrollRange = (contentWidth - GameView.screenW);
            if (scrollRange <= 0) {
                scrollRange = 0;
            }

            // Fully visible and not scrolled.
            target[4] = current[4] = layout[4] = 256;
            target[5] = current[5] = layout[5] = 0;
            scrollStep = 0;
        } else {
            // Reserve space for the header and footer bars.
            int topBar = 0;
            int bottomBar = 0;
            // Flag 131072 hides both bars, giving the menu the whole screen height.
            if (!hasFlags(131072)) {
                topBar = headerSheet.frameSize[3];
                bottomBar = footerSheet.frameSize[3];
            }

            // Compute the largest menu width and height.
            int availHeight = GameView.screenH - topBar - bottomBar;
            int maxWidth = GameView.screenW - 10 + 1;
            int maxHeight = availHeight;
            int startY = getListY() + 8 + 1;

            // Layout menu items, then measure their bounding box.
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    items[i].layout(startY);
                }
            }
            // Adds 4 px padding on each side. paintOverlay draws items 4 px in from the menu
            // edges, and computeScrollOffset subtracts the same 8.
            contentHeight = measureExtent(false) + 8;
            contentWidth = measureLength(false) + 8;
            // Without flag 512 the menu shrinks to its content. With it, the menu keeps the width
            // screenW - 9 and the full height between the bars.
            if (!hasFlags(512)) {
                // Shrink the menu to its content.
                if (contentWidth < maxWidth) {
                    maxWidth = contentWidth;
                }
                if (contentHeight < maxHeight) {
                    maxHeight = contentHeight;
                }
            }
            // Zero means everything fits, and no scroll bar is drawn.
            scrollRange = (contentHeight - maxHeight);
            if (scrollRange <= 0) {
                scrollRange = 0;
            }

            // Layout the menu in the correct X/Y position.
            target[2] = current[2] = layout[2] =
                maxWidth;
            target[3] = current[3] = layout[3] =
                maxHeight;
            // When the content scrolls, the width is padded by 10 before halving, which moves the
            // menu 5 px left. For example, width 100 gives centerX - 55 instead of centerX - 50.
            // Precedence reads this as (layout[2] + 6 + 4) >> 1.
            target[0] = current[0] = layout[0] =
                GameView.centerX - (
                (scrollRange == 0)
                    ? (layout[2] >> 1) : (layout[2] + 6 + 4 >> 1)
            );
            // Centers the menu in the space between the bars, or pins it under the header when it
            // fills that space. For example, availHeight 200 and height 120 give viewY + topBar +
            // 40.
            target[1] = current[1] = layout[1] =
                GameView.viewY + (
                (availHeight > layout[3])
                    ? ((availHeight - layout[3] >> 1) + topBar)
                    : topBar
            );
            target[4] = current[4] = layout[4] = 256;
            target[5] = current[5] = layout[5] = 0;

            // Adjust scrolling animation to item heights.
            scrollStep = layout[3] - 8 - TextRenderer.metrics[0];
        }

        // Set the target position and animate to it if necessary.
        setPositionFor(current, rest);
        // current was just moved to the chosen rest position, so waitForResult animates from there
        // to the resting layout. show clears selected first, so this scroll only acts on relayouts
        // such as option changes.
        scrollToItem(selected, false);
    }

    /**
     * Sets the given position array to the resting layout (0), or to an
     * off-screen position to the left (1), right (2), top (3) or bottom (4).
     */
    private void setPositionFor(int[] positions, int rest) {
        // Only slots 0, 1 and 4 change; width, height and scroll are kept. Rest values outside
        // 0..4 leave the array untouched. Off-screen places sit just past an edge: x = -width puts
        // the right edge at x 0. Visibility 0 slides the bars out.
        if (rest == 0) {
            positions[0] = layout[0];
            positions[1] = layout[1];
            positions[4] = 256;
        } else if (rest == 1) {
            positions[0] = -layout[2];
            positions[1] = layout[1];
            positions[4] = 0;
        } else if (rest == 2) {
            positions[0] = GameView.viewRight;
            positions[1] = layout[1];
            positions[4] = 0;
        } else if (rest == 3) {
            positions[0] = layout[0];
            positions[1] = -layout[3];
            positions[4] = 0;
        } else if (rest == 4) {
            positions[0] = layout[0];
            positions[1] = GameView.screenH;
            positions[4] = 0;
        }
    }

    /**
     * Sets the target position of the menu animation.
     */
    public final void setTargetPosition(int rest) {
        setPositionFor(target, rest);
    }

    /**
     * Starts the exit animation, moving the menu to the given position
     * and queueing a close event.
     */
    public final void startExit(int rest) {
        setTargetPosition(rest);
        setFlag(2, false);
        mode = exitMode;
        ticks = 0;
        // The close request is raised once ticks passes 8, on the tenth update after this reset.
        // By then the median mode has moved up to 511 px per coordinate (1 + 2 + ... + 256), so
        // visibility 256 has reached 0 and positions up to 511 px away are reached.
        timeout = 8;
        GameView.runScreen(this, 60, 1, 0);
    }

    /**
     * Returns the user choice when the menu is closed. The menu starts
     * animating to the full target layout when this method is called.
     */
    public final short waitForResult() {
        setFlag(2, false);
        mode = restMode;
        ticks = 0;
        timeout = -1;

        // The rest 0 target makes the menu slide in and its bars appear, starting from wherever
        // layout left current.
        setPositionFor(target, 0);
        GameView.runScreen(this, 60, 1, 0);
        // Returns the value of the last setResult. It is not cleared between calls on the same
        // menu.
        return result;
    }

    /**
     * Sets the user choice on exit.
     */
    public final void setResult(LayoutItem pendingItem, short result) {
        // Flag 1 is the same close request that the timeout raises in update. The result stays
        // stored until the next setResult.
        this.pendingItem = pendingItem;
        this.result = result;
        setFlag(1, true);
    }

    /**
     * Returns the currently selected menu item, or null if there is none.
     */
    public final LayoutItem getSelectedItem() {
        if (selected >= 0) {
            return items[selected];
        }
        return null;
    }

    /**
     * Sets the selected menu item.
     */
    public final void select(int selected, boolean animate) {
        // The index must be -1 or below items.length. Only items with flag 8192 can take focus,
        // and -1 or a null entry clears the selection.
        if (selected != this.selected) {

            // Unselect the current menu item.
            if (this.selected >= 0) {
                items[this.selected].setFocus(false);
            }

            // Select the given menu item, if it is focusable.
            if (selected >= 0 && items[selected] != null) {
                if (items[selected].hasFlags(8192)) {
                    items[selected].setFocus(true);
                    this.selected = selected;
                    scrollToItem(selected, animate);
                }
            } else {
                this.selected = -1;
            }
        }
    }

    /**
     * Sums the lengths of menu items up to a certain index.
     */
    private int sumItemSizes(int index, boolean horizontal) {
        // Gaps go only between counted items, so nulls add neither size nor gap. Heights 10 and 20
        // with gap 5 give 35 for index 2.
        int length = 0;
        for (int i = 0; i < index; ++i) {
            if (items[i] == null) {
                continue;
            }

            // Add spacing between items if necessary.
            if (length != 0) {
                length += gap;
            }

            // Only measure the dimension that we're scrolling.
            if (horizontal) {
                length += items[i].width;
            } else {
                length += items[i].height;
            }
        }
        return length;
    }

    /**
     * Computes the scroll adjustment needed to place the given menu item
     * centered or fully visible on screen.
     */
    private int computeScrollOffset(int index) {
        // Returns a change to target[5]. Scroll values are 0 or negative, and more negative moves
        // the content further up or left. A null item gives 0.
        int offset = 0;
        if (items[index] != null) {
            // Determine whether we're scrolling horizontally or vertically.
            // Also determine the total menu width on screen.
            boolean horizontal = hasFlags(2048);
            // Vertical menus use the target height, so the result assumes the menu has reached its
            // layout size.
            int width = (horizontal ? GameView.screenW : target[3]);
            int itemLength = (horizontal ? items[index].width : items[index].height);

            // Distance from the scrolled start of the menu to the item.
            int itemX = target[5] + sumItemSizes(index, horizontal);

            // Either center the selected item in the view...
            if (hasFlags(1048576)) {
                // For example, a view of 120, an item of 20 and an item start of 200 give 50 - 200
                // = -150.
                offset = ((width - itemLength) >> 1) - itemX;
            } else {
                // ...or scroll it only as far as needed for it to fit.
                width -= 8;
                // Items above the view, or taller than it, align to the top. Items below align
                // their bottom edge to the view: a view of 92 after padding and an item of 20 at
                // 85 give 92 - 20 - 85 = -13. Items already inside the view give 0.
                if (itemX < 0 || itemLength > width) {
                    offset = -itemX;
                } else if (itemX > width - itemLength) {
                    offset = width - itemLength - itemX;
                }
            }
        }
        return offset;
    }

    /**
     * Scrolls the given menu item onto the screen. If animate is set to false,
     * scrolling completes immediately.
     */
    public final void scrollToItem(int index, boolean animate) {
        if (index < 0) {
            return;
        }
        int offset = computeScrollOffset(index);

        // If the menu is set to wrap around, scroll it in if the smallest
        // of the two ways it can be scrolled
        // (forwards and backwards in the wrapped content).
        if (hasFlags(2097152)) {
            if (hasFlags(2048)) {
                int wrap = 0;
                // The same item can also be reached the other way round the wrapped strip. With
                // contentWidth 300, an offset of -280 gives a wrap of 20, and the shorter move
                // wins.
                if (offset < 0) {
                    wrap = offset + contentWidth;
                } else {
                    wrap = offset - contentWidth;
                }

                // Scroll in or out depending on which offset is smaller.
                if (Math.abs(offset) < Math.abs(wrap)) {
                    target[5] += offset;
                } else {
                    target[5] += wrap;
                }
                // Keeps target[5] within [-contentWidth, 0]. current moves by the same amount, so
                // the remaining animation distance does not change.
                if (target[5] < -contentWidth) {
                    target[5] += contentWidth;
                    current[5] += contentWidth;
                } else if (target[5] > 0) {
                    target[5] -= contentWidth;
                    current[5] -= contentWidth;
                }
            }
        } else {
            // Adjust the target scroll position, keeping it within bounds.
            target[5] += offset;
            // Scrolls of non-wrapping menus are clamped to [-scrollRange, 0].
            if (target[5] < -scrollRange) {
                target[5] = -scrollRange;
            } else if (target[5] > 0) {
                target[5] = 0;
            }
        }

        // Scroll immediately unless animating the scroll is requested.
        if (!animate) {
            current[5] = target[5];
        }
    }

    /**
     * Scrolls by one page step if the menu is scrollable.
     */
    public final void adjustScroll(boolean down) {
        if (scrollRange > 0) {
            if (down) {
                target[5] -= scrollStep;
                if (target[5] < -scrollRange) {
                    target[5] = -scrollRange;
                }
            } else {
                target[5] += scrollStep;
                if (target[5] > 0) {
                    target[5] = 0;
                }
            }
        }
    }

    /**
     * Moves the focus to the next or previous focusable item, wrapping around
     * to the other end of the list if the menu allows it.
     */
    public final void moveFocus(boolean down) {
        if (down) {
            int i = selected + 1;
            // Null entries and entries without item flag 8192 are skipped. Flag 128 wraps to the
            // other end. If no focusable item is found, the selection stays.
            while (i < items.length
                    && (items[i] == null
                    || !items[i].hasFlags(8192))) {
                ++i;
            }
            if (i < items.length && items[i] != null) {
                select(i, true);
            } else if (hasFlags(128)) {
                i = 0;
                while (i < items.length
                        && (items[i] == null
                        || !items[i].hasFlags(8192))) {
                    ++i;
                }
                if (i < items.length && items[i] != null) {
                    select(i, true);
                }
            }
        } else {
            int i = selected - 1;
            while (i >= 0
                    && (items[i] == null
                    || !items[i].hasFlags(8192))) {
                --i;
            }
            if (i >= 0 && items[i] != null) {
                select(i, true);
            } else if (hasFlags(128)) {
                i = items.length - 1;
                while (i >= 0
                        && (items[i] == null
                        || !items[i].hasFlags(8192))) {
                    --i;
                }
                if (i >= 0 && items[i] != null) {
                    select(i, true);
                }
            }
        }
        // Focus moves always ease with the weighted mode, whatever mode was set before.
        mode = SCROLL_WEIGHTED;
    }

    /**
     * Moves the focus up or down. If the next focusable item is too far away,
     * scrolls the current page instead.
     */
    public final void scrollFocus(boolean down) {
        if (down) {
            int i = selected + 1;
            while (i < items.length
                    && (items[i] == null
                    || !items[i].hasFlags(8192))) {
                ++i;
            }
            if (i < items.length && items[i] != null) {
                // Scroll a page if the next item is more than a page away.
                int offset = computeScrollOffset(i);
                // Menu flag 8192, set by showMenu, showOptions, showControls and askYesNo, turns
                // off page scrolling, so focus always jumps straight to the next focusable item.
                // Without it, an item a page step or more away is approached by page steps until
                // it lies within one step.
                if (!hasFlags(8192) && Math.abs(offset) >= scrollStep) {
                    adjustScroll(down);
                } else {
                    select(i, true);
                }
            } else if (target[5] > -scrollRange) {
                // Last focusable item. Scroll down if there is more content.
                adjustScroll(down);
            } else if (hasFlags(128)) {
                // Wrap around to first focusable item.
                i = 0;
                while (i < items.length
                        && (items[i] == null
                        || !items[i].hasFlags(8192))) {
                    ++i;
                }
                if (i < items.length && items[i] != null) {
                    select(i, true);
                }
            }
        } else {
            int i = selected - 1;
            while (i >= 0
                    && (items[i] == null
                    || !items[i].hasFlags(8192))) {
                --i;
            }
            if (i >= 0 && items[i] != null) {
                // Scroll a page if the previous item is more than a page away.
                int offset = computeScrollOffset(i);
                if (!hasFlags(8192) && Math.abs(offset) >= scrollStep) {
                    adjustScroll(down);
                } else {
                    select(i, true);
                }
            } else if (target[5] < 0) {
                // First focusable item. Scroll up if there is more content.
                adjustScroll(down);
            } else if (hasFlags(128)) {
                // Wrap around to last focusable item.
                i = items.length - 1;
                while (i >= 0
                        && (items[i] == null
                        || !items[i].hasFlags(8192))) {
                    --i;
                }
                if (i >= 0 && items[i] != null) {
                    select(i, true);
                }
            }
        }
        mode = SCROLL_WEIGHTED;
    }

    /**
     * Measures the item widths: their sum with spacing when horizontal,
     * otherwise the widest item.
     */
    private int measureLength(boolean horizontal) {
        // For example, widths 30 and 40 with gap 5 give 75 horizontally and 40 otherwise.
        int length = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }
            int itemLength = items[i].width;
            if (horizontal) {
                // Add spacing between items if necessary.
                if (length != 0) {
                    length += gap;
                }
                length += itemLength;
            } else if (itemLength > length) {
                length = itemLength;
            }
        }
        return length;
    }

    /**
     * Measures the item heights: the tallest item when horizontal,
     * otherwise their sum with spacing.
     */
    private int measureExtent(boolean horizontal) {
        int length = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }
            int itemLength = items[i].height;
            if (horizontal) {
                if (itemLength > length) {
                    length = itemLength;
                }
            } else {
                // Add spacing between items if necessary.
                if (length != 0) {
                    length += gap;
                }
                length += itemLength;
            }
        }
        return length;
    }

    /**
     * Updates the menu layout and accepts input.
     */
    public final void update() {
        // Play the appropriate background music.
        SoundPlayer.requestPlay(
            (hasFlags(64) ? Level.music : titleMusic),
            hasFlags(4096), true, true, true
        );

        // Update and move the background sprite if there is one.
        if (parent != null) {
            parent.update();
            if (hasFlags(16384)) {
                int oldX = GameView.cameraX;
                int oldY = GameView.cameraY;
                GameView.moveCamera(pulseSpeedX, pulseSpeedY, true);

                // If the camera couldn't move, flip its directions.
                if (oldX == GameView.cameraX) {
                    pulseSpeedX *= -1;
                }
                if (oldY == GameView.cameraY) {
                    pulseSpeedY *= -1;
                }
            }
        }

        // Interpolate to the target position if needed.
        if (ticks > 0) {
            for (int i = 0; i < current.length; ++i) {
                if (current[i] != target[i]) {

                    // Simple: jump straight to the target.
                    if (mode == SCROLL_SIMPLE) {
                        current[i] = target[i];
                    } else if (mode == SCROLL_WEIGHTED) {
                        // Weighted: move a fraction of the remaining
                        // distance, slowing down near the target.
                        int delta = target[i] - current[i];
                        // Quarter steps above a distance of 3 and half steps for 2 or 3 always
                        // move at least 1 px, so the target is always reached. Integer division
                        // truncates toward zero, so negative distances mirror positive ones: from
                        // 100 the moves are 25, 18, 14..., and from -100 they are -25, -18, -14...
                        if (delta > 3 || delta < -3) {
                            current[i] += delta / 4;
                        } else if (delta > 1 || delta < -1) {
                            current[i] += delta / 2;
                        } else {
                            current[i] += delta;
                        }
                    } else if (mode == SCROLL_MEDIAN) {
                        // The step doubles every tick until the target
                        // is reached.
                        if (target[i] - current[i] < 0) {
                            // Precedence makes this -1 << (ticks - 1), so the steps run 1, 2, 4, 8
                            // and so on. After tick n a coordinate has moved 2^n - 1 px, e.g. 255
                            // px after eight ticks. A step that would pass the target snaps onto
                            // it instead.
                            int offset = -1 << ticks - 1;
                            if (offset < target[i] - current[i]) {
                                current[i] = target[i];
                            } else {
                                current[i] += offset;
                            }
                        } else {
                            // Same doubling in the positive direction: 1, 2, 4... px per tick
                            // until the next step would overshoot.
                            int offset = 1 << ticks - 1;
                            if (offset > target[i] - current[i]) {
                                current[i] = target[i];
                            } else {
                                current[i] += offset;
                            }
                        }
                    }
                }
            }
        }

        // Update items and handle input while no close is scheduled.
        if (timeout < 0) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    items[i].handleKey(this);
                }
            }

            // If this is the menu view, handle key events if there were any.
            boolean active = (this == GameView.getScreen());
            int keys = 0;
            if (active && (keys = GameView.getKeysTapped()) != 0) {
                // Only one key action runs per tick, tested in this order. Up and down keys are
                // ignored in horizontal (2048) menus, and left and right keys in vertical ones.
                if ((keys & 0x300) != 0) {
                    if (rightSoftKey != -1) {
                        setResult(
                            (selected < 0 ? null : items[selected]),
                            rightSoftKey
                        );
                    }
                } else if ((keys & 0x400) != 0) {
                    if (leftSoftKey != -1) {
                        setResult(
                            (selected < 0 ? null : items[selected]),
                            leftSoftKey
                        );
                    }
                } else if ((keys & 0x40) != 0) {
                    if (!hasFlags(2048)) {
                        scrollFocus(true);
                    }
                } else if ((keys & 2) != 0) {
                    if (!hasFlags(2048)) {
                        scrollFocus(false);
                    }
                } else if ((keys & 4) != 0) {
                    if (hasFlags(2048)) {
                        moveFocus(false);
                    }
                } else if ((keys & 0x20) != 0) {
                    if (hasFlags(2048)) {
                        moveFocus(true);
                    }
                }
            }
        }

        // Queue a ready event if the menu timeout has expired.
        if (timeout > 0 && ticks > timeout) {
            setFlag(1, true);
        }
        // ticks counts updates since the last reset and drives both the median step size and the
        // timeout.
        ++ticks;
    }

    /**
     * Paints the background sprite if there is one, otherwise fills the
     * screen with the accent color.
     */
    public final void paint(Graphics graphics) {
        if (parent != null) {
            // Backgrounds with flag 32, such as the title screen, get the accent fill under them.
            if (parent.hasFlags(32)) {
                GameView.fillClip(graphics, getAccentColor());
            }
            parent.paint(graphics);
            return;
        }
        GameView.fillClip(graphics, getAccentColor());
    }

    /**
     * Paints the menu items, header and footer bars, scroll bar and
     * soft keys.
     */
    public final void paintOverlay(Graphics graphics) {
        // Store the original clip in case it is later remapped.
        int oldClipX = GameView.clipX;
        int oldClipY = GameView.clipY;
        int oldClipWidth = GameView.clipW;
        int oldClipHeight = GameView.clipH;

        int color = getWhiteColor();
        int anchor = getLayer();
        if (!hasFlags(2048)) {
            // Clip drawing to the menu region.
            int areaX = current[0];
            int areaY = current[1];
            int areaWidth = current[2];
            int areaHeight = current[3];
            GameView.intersectClip(graphics, areaX, areaY, areaWidth, areaHeight);

            // Loop through items, rendering as many as will fit on screen.
            int centerX = areaX + (areaWidth >> 1);
            int itemY = areaY + current[5] + 4;
            graphics.setColor(color);
            for (int i = 0; i < items.length; ++i) {
                if (items[i] == null) {
                    continue;
                }

                // Skip off-screen items.
                int length = items[i].height;
                if (itemY + length <= areaY) {
                    itemY += length + gap;
                    continue;
                }

                // Stop below the menu region; center items that ask for it.
                if (itemY >= areaY + areaHeight) {
                    break;
                }
                int itemX = centerX;
                if (!items[i].hasFlags(1024)) {
                    itemX = areaX + 4;
                }

                // Draw the item, then advance the drawing pointer.
                items[i].paintItem(graphics, itemX, itemY, color, anchor);
                itemY += length + gap;
            }
            GameView.setClip(
                graphics, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

        // Area between the header and footer bars; the whole screen
        // when they are not drawn.
        int backY = GameView.viewY;
        int backBottom = GameView.screenH;
        if (!hasFlags(131072)) {
            // Slide the bottom bar in with the menu visibility.
            int centerY = GameView.viewBottom;
            int scrollBottom =
                GameView.viewBottom - footerSheet.frameSize[3]
                    - centerY;
            // Bar offsets scale with visibility 0..256. A footer of height 20 at visibility 128
            // gives -2560 >> 8 = -10, half hidden. At 256 the bar sits fully above viewBottom, and
            // at 0 just below it.
            centerY = centerY
                + (scrollBottom * current[4] >> 8);
            footerSheet.drawTiled(graphics, GameView.viewX, centerY, 1, 0, 0, 1);

            // Slide the top bar in from above the display.
            scrollBottom = GameView.viewY - headerSheet.frameSize[3];
            // The header moves from fully above viewY at visibility 0 to its place at viewY at
            // 256.
            int scrollTop = scrollBottom + (
                (GameView.viewY - scrollBottom) * current[4] >> 8
            );
            headerSheet.drawTiled(graphics, GameView.viewX, scrollTop, 1, 0, 0, 1);

            // Space left between the two bars.
            backY = scrollTop + headerSheet.frameSize[3];
            // From here on, backBottom holds the height between the bars, not a coordinate.
            // Without bars it is screenH.
            backBottom = centerY - backY;

            // Horizontal menus are drawn inside the top bar.
            if (hasFlags(2048)) {
                // Start from the scrolled left edge of the view.
                int itemX = GameView.viewX + current[5];
                // current[5] can be positive while a wrapped scroll animates. Starting one content
                // width earlier keeps the strip covering the left edge.
                if (current[5] > 0) {
                    // Scrolling left, subtract content width.
                    itemX -= contentWidth;
                }

                // Edges of the focused item, for the selection markers.
                int firstX = 0;
                int lastX = 0;

                // Loop through items, rendering as many as will fit on screen.
                int itemY = scrollTop + (
                    (headerSheet.frameSize[3] - contentHeight >> 1)
                );
                boolean wrap = hasFlags(2097152);
                // With wrapping, the loop ends only through the break at clipRight. A wrapping
                // menu therefore needs a non-null item, and its widths and gap must add up to more
                // than 0 so that itemX advances.
                for (int i = 0; i < items.length || wrap; ++i) {
                    // When wrapping, continue from the first item.
                    if (i == items.length) {
                        i = 0;
                    }
                    if (items[i] == null) {
                        continue;
                    }

                    int width = items[i].width;
                    // The focused item's edges are recorded before the off-screen check, so the
                    // markers follow it even when it is clipped.
                    if (items[i].hasFlags(16384)) {
                        firstX = itemX;
                        lastX = itemX + width;
                    }

                    // Skip off-screen items.
                    if (itemX + width <= GameView.clipX) {
                        itemX += width + gap;
                        continue;
                    }
                    if (itemX >= GameView.clipRight) {
                        break;
                    }
                    int centerX = itemX;
                    if (items[i].hasFlags(1024)) {
                        centerX += items[i].width >> 1;
                    }

                    // Draw the item, then advance the drawing pointer.
                    items[i].paintItem(graphics, centerX, itemY, color, anchor);
                    itemX += width + gap;
                }

                // Draw the markers around the focused item.
                if (firstX > GameView.viewX) {
                    headerSheet.drawTiled(
                        graphics,
                        firstX, scrollTop,
                        2, 0, -20, 1
                    );
                }
                if (lastX < GameView.viewRight) {
                    headerSheet.drawTiled(
                        graphics,
                        lastX, scrollTop,
                        2, 0, 256, 1
                    );
                }

                // Draw an extra label in trial mode.
                if (GameView.demoMode && GameView.shakeDir == 0) {
                    TextRenderer.drawText(
                        graphics, 79,
                        GameView.viewRight - TextRenderer.textWidth(79),
                        scrollTop + headerSheet.frameSize[3],
                        true, false, 0
                    );
                }
            } else if (title != -1) {
                // Draw the title centered in the top bar.
                int titleY =
                    headerSheet.frameSize[3] - TextRenderer.textHeight(
                        title, false
                    ) >> 1;
                TextRenderer.drawText(
                    graphics, title,
                    GameView.centerX, titleY + scrollTop,
                    true, true, 0
                );
            }
        }

        // Draw scroll bar.
        if (!hasFlags(2048) && scrollRange > 0) {
            // The thumb length is the visible share of the content: 200 px visible out of 400
            // gives 98. scrollPos then runs from 0 to 100 as current[5] goes from 0 to
            // -scrollRange, so the thumb ends near backY + 199. scrollRange > 0 keeps the division
            // defined.
            int length = backBottom * backBottom / contentHeight - 2;
            int scrollPos =
                -(current[5] * (backBottom - length - 2)) / scrollRange;
            graphics.setColor(6186);
            graphics.fillRect(
                GameView.viewRight - 6,
                backY,
                6,
                backBottom
            );
            graphics.setColor(
                (GameView.shakeDir == 0 ? 879526 : 1081800));
            graphics.fillRect(
                GameView.viewRight - 6 + 1,
                backY + scrollPos + 1,
                5,
                length
            );
        }

        // Draw the soft key icons.
        short rightSoftKey;
        // While an item is selected, its own soft-key commands override the menu's.
        if (selected >= 0 && items[selected].getRightCommand() != -1) {
            rightSoftKey = items[selected].getRightCommand();
        } else {
            rightSoftKey = this.rightSoftKey;
        }
        short leftSoftKey;
        if (selected >= 0 && items[selected].getLeftCommand() != -1) {
            leftSoftKey = items[selected].getLeftCommand();
        } else {
            leftSoftKey = this.leftSoftKey;
        }
        GameView.drawSoftKeys(graphics, rightSoftKey, leftSoftKey, current[4]);
    }

    /**
     * Returns the background sprite's width.
     */
    public final int getWidth() {
        if (parent != null) {
            return parent.getWidth();
        }
        return 0;
    }

    /**
     * Returns the background sprite's height.
     */
    public final int getHeight() {
        if (parent != null) {
            return parent.getHeight();
        }
        return 0;
    }

    /**
     * Forwards option changes to the items, and lays the menu out again
     * when the orientation or the language changes.
     */
    public final void onOptionChanged(int id, int value) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].onOptionChanged(id, value);
            }
        }
        // An orientation or language change puts the menu back at its resting place with the
        // scroll reset, while the selection is kept in view.
        if (id == ResourceManager.OPT_ORIENT
                || id == ResourceManager.OPT_LANG) {
            layout(0);
        }

        // Update the background sprite, if present.
        if (parent != null) {
            parent.onOptionChanged(id, value);
        }
    }

    /**
     * Draws a rectangular frame: a fill rectangle and a border with
     * rounded corners. If a color is negative, the corresponding part
     * is not drawn.
     */
    public static final void drawFrame(Graphics graphics,
            int x, int y, int width, int height,
            int borderWidth, int fillColor, int borderColor) {
        int doubleBorder = borderWidth << 1;

        // Draw the fill rectangle if there is one (i.e. not transparent).
        if (fillColor >= 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(
                x + borderWidth, y + borderWidth,
                width - (borderWidth << 1), height - (borderWidth << 1)
            );
        }

        if (borderColor >= 0) {
            graphics.setColor(borderColor);

            // Draw the border edges.
            graphics.fillRect(
                x + borderWidth, y,
                width - doubleBorder, borderWidth
            );
            graphics.fillRect(
                x, y + borderWidth,
                borderWidth, height - doubleBorder
            );
            graphics.fillRect(
                x + borderWidth, y + height - borderWidth,
                width - doubleBorder, borderWidth
            );
            graphics.fillRect(
                x + width - borderWidth, y + borderWidth,
                borderWidth, height - doubleBorder
            );

            // Draw the corners, but only if the frame is large enough
            // to contain them.
            if (width > doubleBorder + 2 && height > doubleBorder + 2) {
                // The edges leave out the corner squares. These squares, set 1 px in from each
                // corner, give the border rounded corners. They are skipped when the frame is too
                // small to hold them.
                graphics.fillRect(x + 1, y + 1,
                    borderWidth, borderWidth);
                graphics.fillRect(x + width - borderWidth - 1,
                    y + 1, borderWidth, borderWidth);
                graphics.fillRect(x + 1, y + height - borderWidth - 1,
                    borderWidth, borderWidth);
                graphics.fillRect(x + width - borderWidth - 1,
                    y + height - borderWidth - 1, borderWidth, borderWidth);
            }
        }
    }

    /**
     * Shows a menu with simple items created from the given message
     * identifiers, and the given left soft key.
     */
    public final void showMenu(
            short[] infos, short leftSoftKey, int anchor, boolean rest) {
        // Every entry keeps its slot, nulls included, so menu indices match the positions in
        // infos. lastIndex relies on this.
        LayoutItem[] array = new LayoutItem[infos.length];
        for (int i = 0; i < infos.length; ++i) {
            // Items for all non-negative ids, item -103 only when the
            // menu button is enabled, otherwise null.
            if (infos[i] >= 0) {
                array[i] = new LayoutItem(0, 0, 4, 4);
                array[i].bindIndex(infos[i], infos[i],
                    271360);
                array[i].setCommands((short) -24, (short) -1);
            } else if (infos[i] == -103 && GameView.showMenuButton) {
                array[i] = new LayoutItem(0, 0, 4, 4);
                array[i].bindObject(infos[i], GameView.buyLabel,
                    271360);
                array[i].setCommands((short) -24, (short) -1);
            } else {
                array[i] = null;
            }
        }
        show(
            array, (short) -1, (short) -1, leftSoftKey,
            (rest ? 4 : 0),
            anchor | 0x2000 | 0x80
                | 0x800 | 0x100000 | 0x200000,
            0
        );
        // Selects nothing if entry 0 is null or not focusable.
        select(0, false);
    }

    /**
     * Clears cached menu resources.
     */
    public static final void reset() {
        // Makes showMainMenu load the title resources again.
        titleScreen = null;
        titleMusic = null;
    }

    /**
     * Shows and runs the main menu.
     */
    public static final int showMainMenu(boolean fast) throws IOException {
        GameView.startProgress(0, 0, 2);
        loadResources();
        GameView.serviceRepaint();

        // Load the title screen for the first time.
        if (titleScreen == null || titleMusic == null) {
            ResourceManager resources = ResourceManager.load(
                "/title", null, null, 1);

            // Load the background sprite and music for the title screen.
            SpriteSheet sheet = resources.getBundle(0);
            if (sheet != null) {
                titleScreen = new AnimatedSprite(sheet);
                // Flag 32 makes paint fill the screen with the accent color before drawing this
                // sprite.
                titleScreen.setFlag(32, true);
                Sprite.accentColor = sheet.getPixelColor(1, 0, 0);
            }
            titleMusic = resources.getObject(1);
        }

        GameView.resetFrame();
        GameView.target = null;

        // Run the main menu loop.
        Menu menu = new Menu();
        menu.parent = titleScreen;
        if (fast) {
            GameView.centerOn(titleScreen, 3);
            GameView.runScreen(titleScreen, 60, 1, 1000);
        }
        short command = -1;
        boolean restart = true;
        boolean animate = fast;
        short choice;
        do {
            if (restart) {
                GameView.centerOn(titleScreen, 3);
                menu.showMenu(itemCodes, (short) -22, 4096, animate);
                restart = false;
                animate = false;
            }
            // lastIndex is static, so the main menu reopens on the last item chosen.
            menu.select(lastIndex, false);
            choice = menu.waitForResult();
            lastIndex = menu.selected;

            if (choice == -24) {
                // Commands 30 and 29 leave the menu and are returned.
                command = menu.getSelectedItem().slot;
                if (command != 30 && command != 29) {
                    // Slot 8 goes through the same confirmation as the -22 key. Slot -103 leaves
                    // the loop only if confirmExit returns true.
                    if (command == 8) {
                        choice = -22;
                    } else if (command == -103) {
                        if (confirmExit()) {
                            choice = -1;
                        }
                    } else {
                        dispatchCommand(command, null, false, 4096);

                        // Rebuild the menu after command 9.
                        if (command == 9) {
                            restart = true;
                        }
                    }
                } else {
                    choice = -1;
                }
            }

            // Ask for confirmation before leaving; stay if declined.
            if (choice == -22) {
                GameView.runTransition(true);
                GameView.resetTransition();

                Menu dialog = new Menu();
                dialog.showMessage(
                    (short) 12, (short) -24, (short) -23,
                    0, 0
                );
                // Any result but -24 keeps the main menu running. Accepting ends the loop, which
                // returns the last slot chosen with -24, or -1 if none was chosen.
                if (dialog.waitForResult() != -24) {
                    choice = -24;
                    GameView.runTransition(false);
                    GameView.resetTransition();
                }
            }
        } while (choice == -24);
        return command;
    }

    /**
     * Confirms whether the player wants to go to the buy website.
     */
    public static final boolean confirmExit() {
        Menu menu;
        if (GameView.buyUrl != null) {
            menu = new Menu();
            menu.showMessage(
                (GameView.demoMode
                    ? (short) 80
                    : (short) 77),
                (short) -24, (short) -22,
                0, 0
            );
        } else {
            if (!GameView.demoMode) {
                return false;
            }
            menu = new Menu();
            menu.showMessage(
                (short) 81, (short) -1, (short) -23,
                0, 0
            );
        }

        GameView.runTransition(true);
        GameView.resetTransition();

        if (menu.waitForResult() == -24) {
            GameView.launchBuyUrl();
            return true;
        }
        GameView.runTransition(false);
        GameView.resetTransition();
        return false;
    }

    /**
     * Displays the child menu for the given menu code, and returns when the
     * menu is closed.
     */
    public static final void dispatchCommand(
            int slot, Sprite screen, boolean rest, int anchor) {
        // Anchor flag 0x40 selects the fast transition. showOptions uses the same flag to choose
        // which options are listed.
        boolean fast = ((anchor & 0x40) != 0);
        GameView.runTransition(fast);
        GameView.resetTransition();

        if (slot == 9) {
            showOptions(screen, rest, anchor);
        } else if (slot == 22) {
            showHelp(screen, rest, anchor);
        } else if (slot == 2) {
            showAppInfo(screen, rest, anchor);
        } else if (slot == 23) {
            showControls(screen, rest, anchor);
        } else if (slot == 30) {
            askYesNo(screen, rest, anchor);
        }

        GameView.runTransition(fast);
        GameView.resetTransition();
    }

    /**
     * Displays the game options menu.
     */
    public static final void showOptions(Sprite screen, boolean rest, int anchor) {
        // List the options available in the current mode.
        int typeBit = (((anchor & 0x40) != 0)
            ? 2 : 1);
        // Options whose flags contain typeBit are listed: bit 2 under anchor flag 0x40, bit 1
        // otherwise. The counting loop walks optionFlags and the filling loop walks optionRanges,
        // so both arrays must have the same length.
        int displayCount = 0;
        for (int i = 0; i < ResourceManager.optionFlags.length; ++i) {
            if ((ResourceManager.optionFlags[i] & typeBit) != 0) {
                ++displayCount;
            }
        }
        int index = 0;
        LayoutItem[] items = new LayoutItem[displayCount];
        for (int i = 0; i < ResourceManager.optionRanges.length; ++i) {
            if ((ResourceManager.optionFlags[i] & typeBit) == 0) {
                continue;
            }
            items[index] = new LayoutItem(4, 4, 4, 4);
            if (ResourceManager.optionRanges[i] == null) {
                // Option without a value range: a command item.
                items[index].bindObject(i, new short[] { ResourceManager.optionIds[i] },
                    664576);
                items[index].setCommands((short) -24, (short) -1);
            } else {
                // Option with a value range.
                items[index].loadSlot(i,
                    664576);
            }
            ++index;
        }
        Menu menu;
        menu = new Menu();

        menu.show(
            items, (short) 9, (short) -1, (short) -23,
            (rest ? 4 : 0),
            anchor | 0x2000 | 0x80 | 0x100000, 5
        );
        menu.parent = screen;

        short choice = -1;
        int focus = 0;
        // -24 results are handled and reset to -1, so the loop keeps running with the focus kept.
        // Only another result, such as the -23 left soft key, leaves.
        while (choice == -1) {
            menu.select(focus, false);
            choice = menu.waitForResult();
            focus = menu.selected;

            // Items 7 and 6 need confirmation before they take effect.
            if (choice == -24) {
                LayoutItem item = menu.pendingItem;
                if (item.slot == 7
                        || item.slot == 6) {
                    GameView.runTransition(false);
                    GameView.resetTransition();

                    if (item.slot == 7) {
                        if (runDialog((short) 13, anchor, menu)) {
                            // initStores runs with this menu as the current screen. The previous
                            // screen is restored afterwards.
                            Sprite previousScreen = GameView.getScreen();
                            GameView.setScreen(menu, 0);
                            ResourceManager.initStores(GameView.midlet);
                            GameView.setScreen(previousScreen, 0);
                        }
                    } else if (item.slot == 6) {
                        if (runDialog((short) 36, anchor, menu)) {
                            Level.clearSave();
                        }
                    }
                    GameView.runTransition(false);
                    GameView.resetTransition();
                }
                choice = -1;
            }
        }

        // Animate the menu out if requested.
        if (rest) {
            menu.startExit(4);
        }
    }

    /**
     * Builds items for all options whose value range starts with -102.
     */
    private static LayoutItem[] buildSelectableItems(int anchor) {
        // The counting and filling loops must apply the same test, or the array ends up too short
        // or with null entries at its end.
        int numItems = 0;
        for (int i = 0; i < ResourceManager.optionFlags.length; ++i) {
            if (ResourceManager.optionRanges[i] == null) {
                continue;
            }
            if (ResourceManager.optionRanges[i][0] == -102) {
                ++numItems;
            }
        }
        int index = 0;
        LayoutItem[] items = new LayoutItem[numItems];
        for (int i = 0; i < ResourceManager.optionRanges.length; ++i) {
            if (ResourceManager.optionRanges[i] == null) {
                continue;
            }
            if (ResourceManager.optionRanges[i][0] == -102) {
                items[index] = new LayoutItem(4);
                items[index].loadSlot(i, anchor);
                ++index;
            }
        }
        return items;
    }

    /**
     * Displays a scrollable list of options.
     */
    public static final void showControls(Sprite screen, boolean rest, int anchor) {
        LayoutItem[] items =
            buildSelectableItems(
                664576);
        Menu menu = new Menu();
        menu.show(
            items, (short) 23, (short) -1, (short) -23,
            (rest ? 4 : 0),
            anchor | 0x2000 | 0x80 | 0x100000, 5
        );
        menu.parent = screen;
        menu.select(0, false);
        menu.waitForResult();

        // Animate the menu out if requested.
        if (rest) {
            menu.startExit(4);
        }
    }

    /**
     * Displays the application name and version.
     */
    public static final void showAppInfo(Sprite screen, boolean rest, int anchor) {
        LayoutItem[] items = new LayoutItem[4];
        int focus = 0;

        // Application name, or a default label if it is not set.
        items[focus] = new LayoutItem(4, 4, 4, 4);
        String appInfo = GameView.midlet
            .getAppProperty("MIDlet-Name");
        if (appInfo == null) {
            items[focus].bindIndex(0, (short) 3,
                655360);
        } else {
            items[focus].bindObject(0, TextRenderer.appendString(
                appInfo, null, 0), 655360);
        }
        ++focus;

        // Show the displayed version.
        appInfo = GameView.midlet
            .getAppProperty("MIDlet-Version");
        if (appInfo != null) {
            // Compose the version label, with a suffix in trial mode.
            int labelLen =
                TextRenderer.stringLength(4) + appInfo.length() + 1;
            if (GameView.demoMode) {
                labelLen +=
                    TextRenderer.stringLength(79) + 1;
            }
            Object contents =
                TextRenderer.appendString(appInfo, TextRenderer.appendId(
                    4, TextRenderer.allocBuffer(null, labelLen), 0),
                TextRenderer.END + 1);
            if (GameView.demoMode) {
                contents = TextRenderer.appendId(
                    79, contents, TextRenderer.END + 1);
            }
            items[focus] = new LayoutItem(4, 4, 4, 4);
            items[focus].bindObject(0, contents, 655360);
        } else {
            // A null slot is skipped in layout and painting.
            items[focus] = null;
        }
        ++focus;

        items[focus] = new LayoutItem(4, 4, 4, 4);
        items[focus].bindIndex(0, (short) 5, 655360);
        ++focus;

        items[focus] = new LayoutItem(4, 4, 4, 4);
        items[focus].bindIndex(0, (short) 6, 655360);
        Menu menu;
        menu = new Menu();
        menu.parent = screen;
        menu.show(
            items, (short) 2, (short) -1, (short) -23,
            (rest ? 4 : 0),
            anchor, 5
        );
        menu.waitForResult();

        // Animate the menu out if requested.
        if (rest) {
            menu.startExit(4);
        }
    }

    /**
     * Displays a scrollable page of labels, sprite frames and options.
     */
    public static final void showHelp(Sprite screen, boolean rest, int anchor) {
        int displayCount = 0;
        // 23 rows: two headers, 16 sprite rows, one heading, the sprite group, the options group,
        // another heading and the last row.
        LayoutItem[] items = new LayoutItem[8 - 1 + 15 + 1];

        // Header rows.
        items[displayCount] = new LayoutItem(4);
        items[displayCount].bindIndex(0, (short) 84, 655360);
        ++displayCount;

        items[displayCount] = new LayoutItem(4);
        items[displayCount].bindIndex(0, (short) 69, 131072);
        ++displayCount;

        // One row per sprite frame, each with its label.
        for (int i = 1; i <= 16; ++i) {
            AnimatedSprite sprite = new AnimatedSprite(Level.rewardSheet);
            sprite.resetFlags();
            sprite.setFrameFromSheet(i - 1, true, false);

            // Display the label to the right of the sprite.
            LayoutItem[] msgitems = new LayoutItem[2];
            msgitems[0] = new LayoutItem();
            msgitems[0].bindSprite(0, sprite, 0);
            msgitems[1] = new LayoutItem(0, 0, 4, 0);
            msgitems[1].bindIndex(
                0, (short) (41 + i), 0);

            items[displayCount] = new LayoutItem(4);
            items[displayCount].bindChildren(
                0, msgitems, 721024);
            ++displayCount;
        }

        items[displayCount] = new LayoutItem(4);
        items[displayCount].bindIndex(
            0, (short) 23, 131072);
        ++displayCount;

        // Group of four sprites with labels under a heading.
        LayoutItem[] msgitems =
            new LayoutItem[4 + 1];
        msgitems[0] = new LayoutItem();
        msgitems[0].bindIndex(0, (short) 85, 0);
        // Frames 1..4, with labels 86..89.
        for (int i = 1; i < 5; ++i) {
            AnimatedSprite sprite = new AnimatedSprite(GameView.spriteSheet);
            sprite.resetFlags();
            sprite.frameIndex = (byte) i;

            LayoutItem[] kitems = new LayoutItem[2];
            kitems[0] = new LayoutItem();
            kitems[0].bindSprite(0, sprite, 0);
            kitems[1] = new LayoutItem(0, 0, 4, 0);
            kitems[1].bindIndex(
                0, (short) (86 + i - 1), 0);

            msgitems[i] = new LayoutItem(4);
            msgitems[i].bindChildren(
                0, kitems, 65536);
        }
        items[displayCount] = new LayoutItem(4);
        items[displayCount].bindChildren(
            0, msgitems, 655360);
        ++displayCount;

        // Selectable options under a heading.
        Menu menu;
        LayoutItem[] keysetItems =
            buildSelectableItems(132096);
        msgitems = new LayoutItem[keysetItems.length + 1];

        msgitems[0] = new LayoutItem();
        msgitems[0].bindIndex(0, (short) 90, 0);

        for (int i = 0; i < keysetItems.length; ++i) {
            msgitems[i + 1] = keysetItems[i];
        }
        items[displayCount] = new LayoutItem(4);
        items[displayCount].bindChildren(
            0, msgitems, 655360);
        ++displayCount;

        items[displayCount] = new LayoutItem(4);
        items[displayCount].bindIndex(0, (short) 24, 131072);
        ++displayCount;

        // Last row, extended with the buy label when the menu button is on.
        if (GameView.showMenuButton) {
            msgitems = new LayoutItem[3];
            msgitems[0] = new LayoutItem();
            msgitems[0].bindIndex(0, (short) 91,
                0);
            msgitems[1] = new LayoutItem(TextRenderer.metrics[0], 0, 0, 0);
            msgitems[1].bindObject(0, GameView.buyLabel, 0);
            msgitems[2] = new LayoutItem();

            if (GameView.demoMode) {
                msgitems[2].bindIndex(0, (short) 83,
                    0);
            } else {
                msgitems[2].bindIndex(0, (short) 78, 0);
            }
            items[displayCount] = new LayoutItem(4);
            items[displayCount].bindChildren(0, msgitems,
                655360);
        } else {
            items[displayCount] = new LayoutItem(4);
            items[displayCount].bindIndex(
                0, (short) 91, 655360);
        }
        menu = new Menu();

        menu.parent = screen;
        menu.show(
            items, (short) 22, (short) -1, (short) -23,
            (rest ? 4 : 0),
            anchor, 5
        );
        menu.waitForResult();

        // Animate the menu out if requested.
        if (rest) {
            menu.startExit(4);
        }
    }

    /**
     * Shows a two-choice menu; the second choice needs a further
     * confirmation.
     */
    public static final short askYesNo(
            Sprite screen, boolean fast, int anchor) {
        LayoutItem[] items = new LayoutItem[2];
        items[0] = new LayoutItem(4, 4, 4, 4);
        items[0].bindIndex(31, (short) 31, 664576);
        items[1] = new LayoutItem(4, 4, 4, 4);
        items[1].bindIndex(32, (short) 32, 664576);
        Menu menu;
        menu = new Menu();
        menu.parent = screen;
        // fast is passed on as the rest argument.
        menu.show(
            items, (short) 30, (short) -24, (short) -23,
            (fast ? 4 : 0),
            anchor | 0x2000, 5
        );
        menu.select(0, false);
        short choice = -1;
        while (choice == -1) {
            choice = menu.waitForResult();

            if (choice == -24) {
                // Slot 31 returns at once. Slot 32 returns only after the dialog is accepted.
                if (menu.getSelectedItem().slot == 32) {
                    GameView.runTransition(false);
                    GameView.resetTransition();

                    // Confirm the second choice; on refusal keep asking.
                    if (runDialog((short) 33, anchor, null)) {
                        return 32;
                    }
                    GameView.runTransition(false);
                    GameView.resetTransition();
                    choice = -1;
                } else {
                    return 31;
                }
            }
        }
        // Reached when the menu closes with a result other than -1 or -24.
        return -1;
    }

    /**
     * Shows a message dialog and returns whether it was accepted.
     */
    public static final boolean runDialog(short id, int anchor, Sprite screen) {
        Menu menu = new Menu();
        menu.parent = screen;
        menu.showMessage(
            id, (short) -24, (short) -22,
            0, anchor
        );
        short choice = menu.waitForResult();
        // Only -24 counts as acceptance. -22 or any other result gives false.
        if (choice == -24) {
            return true;
        }
        return false;
    }

    /**
     * Shows a list of all labels, preselects the entry stored in option 5
     * and stores the chosen entry back.
     */
    public static final void chooseLanguage(Sprite screen) {
        LayoutItem[] items = new LayoutItem[TextRenderer.count];
        for (int i = 0; i < TextRenderer.count; ++i) {
            items[i] = new LayoutItem();
            items[i].bindObject(
                i, TextRenderer.labels[i],
                140288);
        }
        Menu menu = new Menu();
        menu.show(
            items, (short) -1, (short) -24, (short) -1,
            0, 1187968, 5
        );
        menu.parent = screen;
        // Option 5 must hold an index below TextRenderer.count. The chosen index is stored back,
        // and it is -1 if nothing is focused.
        menu.select(ResourceManager.getOption(5), false);
        menu.waitForResult();
        ResourceManager.setOption(5, menu.selected);
    }
}
