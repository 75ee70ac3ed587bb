/*
 * A menu layout element whose mode, set by one of the bind methods, makes it show one of several
 * contents: an option's label with its current value, a text id, an object drawn as text, an
 * animated sprite, an option filled from a captured key press, or a row or column of child items.
 * Callers bind the item, call layout with the available width to get width and height, then call
 * paintItem to draw and handleKey for input; container mode recurses into its children in each of
 * these. Flag bits inherited from Sprite hold per-item state such as focus, centering, framing,
 * overflow and pending key capture. The static style fields, filled once by setStyle, are shared
 * by every item and drive paintBar's framed backgrounds.
 */
import javax.microedition.lcdui.Graphics;

public final class LayoutItem extends Sprite {
    /**
     * 0 until bound, which lays out as empty; 1 option with value list, 2 object text, 3 text id,
     * 6 sprite, 7 child container, 8 option set by key capture.
     */
    private int mode;
    /**
     * Text id in modes 1, 3 and 8; in mode 7 the index of the selected child, or -1 when none.
     */
    private short index;
    /**
     * Value array for modes 1 and 8, the drawn object in mode 2, the AnimatedSprite in mode 6 and
     * the LayoutItem[] children in mode 7.
     */
    private Object value;
    /**
     * Current option value in modes 1 and 8, kept in step with ResourceManager by handleKey and
     * onOptionChanged.
     */
    public int cursor;
    public short slot;
    /**
     * -1 means no command; handleKey fires nothing for a side still set to -1.
     */
    private short rightCommand = -1;
    private short leftCommand = -1;

    private byte padLeft = 0;
    private byte padTop = 0;
    private byte padRight = 0;
    private byte padBottom = 0;
    /**
     * Width passed to the last layout call, or the natural width when that layout overflowed.
     */
    private int sizeLimit = 0;
    public int width;
    public int height;

    /**
     * Shared frame style and the colours and insets derived from it by setStyle; paintBar and
     * framed layout read these, so setStyle must run before either.
     */
    private static SpriteSheet style = null;
    private static int focusedFill;
    private static int idleFill;
    private static int focusedEdge;
    private static int idleEdge;
    private static int frameInsetX;
    private static int frameInsetY;

    public LayoutItem() {
    }

    public LayoutItem(int padding) {
        this(padding, padding, padding, padding);
    }

    public LayoutItem(int top, int bottom, int left, int right) {
        this.setPadding(top, bottom, left, right);
    }

    /**
     * A first value entry of -102 marks a key-capture option, which gets mode 8 and right command
     * -24; every other value array is a plain cycling option. Flag 1024 is always added, so option
     * items are laid out and painted centred.
     */
    private void setup(int slot, short index, short[] value, int cursor, int flags) {
        this.resetFlags();
        this.setFlag(flags | 1024, true);
        this.value = value;
        this.index = index;
        this.cursor = cursor;
        this.slot = (short)slot;

        if (value[0] == -102) {
            this.mode = 8;
            this.setCommands((short)-24, (short)-1);
        } else {
            this.mode = 1;
        }
    }

    /**
     * Pulls the slot's id, value range and current value from ResourceManager's parallel per-slot
     * arrays.
     */
    public final void loadSlot(int slot, int flags) {
        this.setup(
            slot,
            ResourceManager.optionIds[slot],
            ResourceManager.optionRanges[slot],
            ResourceManager.optionValues[slot],
            flags | 1048576
        );
    }

    public final void bindIndex(int slot, short index, int flags) {
        this.resetFlags();
        this.setFlag(flags, true);
        this.mode = 3;
        this.index = index;
        this.value = null;
        this.cursor = 0;
        this.slot = (short)slot;
    }

    public final void bindObject(int slot, Object value, int flags) {
        this.resetFlags();
        this.setFlag(flags, true);
        this.mode = 2;
        this.index = 0;
        this.value = value;
        this.cursor = 0;
        this.slot = (short)slot;
    }

    public final void bindSprite(int slot, AnimatedSprite sprite, int flags) {
        this.resetFlags();
        this.setFlag(flags, true);
        this.mode = 6;
        this.index = 0;
        this.value = sprite;
        this.cursor = 0;
        this.slot = (short)slot;
    }

    /**
     * The first non-null child carrying flag 8192 becomes the selected child; with none, index
     * stays -1 and commands and focus are not delegated.
     */
    public final void bindChildren(int slot, LayoutItem[] children, int flags) {
        this.resetFlags();
        this.setFlag(flags, true);
        this.mode = 7;
        this.index = -1;
        this.value = children;
        this.cursor = 0;
        this.slot = (short)slot;

        for (short i = 0; i < children.length; i++) {
            if (children[i] != null && children[i].hasFlags(8192)) {
                this.index = i;
                return;
            }
        }
    }

    public final void setPadding(int top, int bottom, int left, int right) {
        this.padTop = (byte)top;
        this.padBottom = (byte)bottom;
        this.padLeft = (byte)left;
        this.padRight = (byte)right;
    }

    public final void setCommands(short right, short left) {
        this.rightCommand = right;
        this.leftCommand = left;
    }

    /**
     * A container answers with its selected child's command; a key-capture item hides its right
     * command while flag 4096 marks a capture in progress.
     */
    public final short getRightCommand() {
        if (this.mode == 7 && this.index >= 0) {
            return ((LayoutItem[])this.value)[this.index].getRightCommand();
        }

        if (this.mode == 8 && this.hasFlags(4096)) {
            return -1;
        }

        return this.rightCommand;
    }

    /**
     * While a mode 8 item is capturing, the left command becomes -22 instead of the stored one.
     */
    public final short getLeftCommand() {
        if (this.mode == 7 && this.index >= 0) {
            return ((LayoutItem[])this.value)[this.index].getLeftCommand();
        }

        if (this.mode == 8 && this.hasFlags(4096)) {
            return -22;
        }

        return this.leftCommand;
    }

    /**
     * Computes width and height for the given available width, including padding and any frame,
     * then clamps to sizeLimit and records overflow.
     */
    public final void layout(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        if (this.mode == 0) {
            this.width = 0;
            this.height = 0;
        } else if (this.mode != 1 && this.mode != 8) {
            // Text, object and sprite modes take the content size, and when flag 8192 is set add
            // room for one arrow on each side.
            if (this.mode == 3) {
                this.width = TextRenderer.textWidth(this.index);
                this.height = TextRenderer.textHeight(this.index, true);
                if (this.hasFlags(8192)) {
                    this.width = this.width + (Menu.arrowSheet.frameSize[2] << 1);
                }
            } else if (this.mode == 2) {
                this.width = TextRenderer.textWidth(this.value);
                this.height = TextRenderer.textHeight(this.value, true);
                if (this.hasFlags(8192)) {
                    this.width = this.width + (Menu.arrowSheet.frameSize[2] << 1);
                }
            } else if (this.mode == 6) {
                AnimatedSprite sprite = (AnimatedSprite)this.value;
                this.width = sprite.getContentWidth();
                this.height = sprite.getContentHeight();
                if (this.hasFlags(8192)) {
                    this.width = this.width + (Menu.arrowSheet.frameSize[2] << 1);
                }
            } else if (this.mode == 7) {
                this.height = 0;
                this.width = 0;

                // Horizontal containers give each child only what is left after the previous
                // children, for example limit 100, framed with inset 1, padLeft 4: start 95, a
                // 30-wide child leaves 65 for the next; vertical children all get the same start.
                LayoutItem[] children = (LayoutItem[])this.value;
                boolean horizontal = this.hasFlags(65536);
                int avail = sizeLimit;
                if (this.anyFlag(524352)) {
                    avail -= frameInsetX;
                }
                int start = avail - this.padLeft;

                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        children[i].layout(start);

                        int childH = children[i].height;
                        int childW = children[i].width;
                        if (horizontal) {
                            if (childH > this.height) {
                                this.height = childH;
                            }
                            this.width = this.width + childW;
                            start -= childW;
                        } else {
                            if (childW > this.width) {
                                this.width = childW;
                            }
                            this.height = this.height + childH;
                        }
                    }
                }
            }
        } else {
            // Option modes are two lines tall, the label line (metrics[2]) then the value line
            // (metrics[0]), and as wide as the label or the widest value plus one arrow on each
            // side. Mode 1 measures every value in the list, mode 8 only the current one.
            this.width = TextRenderer.textWidth(this.index);
            int pad = Menu.arrowSheet.frameSize[2] << 1;
            int base = 0;
            short[] values = (short[])this.value;
            int w;
            if (this.mode == 1) {
                for (int i = 0; i < values.length; i++) {
                    w = TextRenderer.textWidth(ResourceManager.defaultValue(values, i)) + pad;
                    if (w > this.width) {
                        this.width = w;
                    }
                }
            } else {
                w = TextRenderer.textWidth(ResourceManager.getOptionObject(this.slot)) + pad;
                if (w > this.width) {
                    this.width = w;
                }
            }

            this.height = TextRenderer.metrics[2] + TextRenderer.metrics[0];
        }

        // A frame adds frameInsetX on both sides and frameInsetX + frameInsetY vertically, since
        // the top of the frame is a full style tile high.
        if (this.anyFlag(524352)) {
            this.height = this.height + (frameInsetX + frameInsetY);
            this.width = this.width + (frameInsetX << 1);
        }

        this.width = this.width + (this.padLeft + this.padRight);
        this.height = this.height + (this.padTop + this.padBottom);
        // Flag 131072 stretches the item to the full available width.
        if (this.hasFlags(131072) && sizeLimit > this.width) {
            this.width = sizeLimit;
        }

        // On overflow the natural width moves into sizeLimit and width is clamped, e.g. limit 80
        // and natural 96 give width 80 and sizeLimit 96; flag 32768 records this.
        boolean overflow;
        if (overflow = this.width > sizeLimit) {
            this.sizeLimit = this.width;
            this.width = sizeLimit;
            GameView.shakeOffset = 0;
        }

        this.setFlag(32768, overflow);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Focus follows the selected child so its arrows and key handling become active.
     */
    public final void setFocus(boolean focus) {
        this.setFlag(16384, focus);
        if (this.mode == 7 && this.index >= 0) {
            ((LayoutItem[])this.value)[this.index].setFocus(focus);
        }
    }

    /**
     * Containers pass input to every child, not just the selected one, and each child acts only if
     * its own focus flag is set.
     */
    public final void handleKey(Menu menu) {
        if (this.mode == 7) {
            LayoutItem[] children = (LayoutItem[])this.value;
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].handleKey(menu);
                }
            }
        } else if (this.hasFlags(16384)) {
            int keys;
            if ((keys = GameView.getKeysTapped()) != 0) {
                // Mask 768 starts key capture on a mode 8 item or fires the right command; mask
                // 1024 fires the left command; mask 36 cycles a mode 1 value, bit 4 moving
                // forward.
                if ((keys & 768) != 0) {
                    if (this.mode == 8) {
                        this.setFlag(4096, true);
                        GameView.requestKeyCapture();
                    } else if (this.rightCommand != -1 && menu != null) {
                        menu.setResult(this, this.rightCommand);
                    }
                } else if ((keys & 1024) != 0) {
                    if (this.leftCommand != -1 && menu != null) {
                        menu.setResult(this, this.leftCommand);
                    }
                } else if ((keys & 36) != 0) {
                    boolean forward = (keys & 4) != 0;
                    if (this.mode == 1) {
                        this.cursor = ResourceManager.nextValue((short[])this.value, this.cursor, forward);
                        ResourceManager.setOption(this.slot, this.cursor);
                    }
                }
            } else if (this.hasFlags(4096) && GameView.lastKey != 0) {
                if (ResourceManager.isValidValue(ResourceManager.optionRanges[this.slot], GameView.lastKey)) {
                    this.cursor = GameView.lastKey;
                    ResourceManager.setOption(this.slot, GameView.lastKey);
                    this.setFlag(4096, false);
                } else if ((GameView.keyToMask(GameView.lastKey) & 1024) == 0) {
                    GameView.requestKeyCapture();
                } else {
                    this.setFlag(4096, false);
                }
            }
        }

        // Sprites advance every call, focused or not.
        if (this.mode == 6) {
            AnimatedSprite sprite = (AnimatedSprite)this.value;
            sprite.update();
        }
    }

    /**
     * Draws two arrow frames just outside a w by h box, on its left and right or above and below;
     * centered means x (or y) is the box centre. Frames 1 and 3 are horizontal, 2 and 4 vertical,
     * and reverse swaps each pair; shakeDir pushes both arrows outward.
     */
    public static final void drawArrows(Graphics graphics, int x, int y, int w, int h, boolean reverse, boolean centered, boolean vertical) {
        if (vertical) {
            if (centered) {
                y -= h >> 1;
            }

            int arrowPos = x + (w - Menu.arrowSheet.frameSize[2] >> 1);
            Menu.arrowSheet.drawFrame(graphics, arrowPos, y - GameView.shakeDir - Menu.arrowSheet.frameSize[3], reverse ? 4 : 2, 0);
            Menu.arrowSheet.drawFrame(graphics, arrowPos, y + GameView.shakeDir + h, reverse ? 2 : 4, 0);
        } else {
            if (centered) {
                x -= w >> 1;
            }

            // The shift binds after the subtraction, so h 12 with an 8-high arrow places it at y +
            // 2.
            int arrowPos = y + (h - Menu.arrowSheet.frameSize[3] >> 1);
            Menu.arrowSheet.drawFrame(graphics, x - GameView.shakeDir - Menu.arrowSheet.frameSize[2], arrowPos, reverse ? 3 : 1, 0);
            Menu.arrowSheet.drawFrame(graphics, x + GameView.shakeDir + w, arrowPos, reverse ? 1 : 3, 0);
        }
    }

    public final void paintItem(Graphics graphics, int x, int y, int color, int anchor) {
        // Flag 1024 means x is the item's centre, so the left edge is found by subtracting half
        // the width.
        if (this.hasFlags(1024)) {
            x -= this.width >> 1;
        }

        int contentY = y + this.padTop;
        int contentX = x + this.padLeft;
        int contentH = this.height - this.padTop - this.padBottom;
        int contentW = this.width - this.padLeft - this.padRight;

        // Flag 524288 frames the whole item including padding, flag 64 frames only the area inside
        // the padding; either way content shrinks by the frame insets to match layout.
        if (this.hasFlags(524288)) {
            paintBar(graphics, x, y, this.width, this.height, this.hasFlags(16384));
            contentX += frameInsetX;
            contentY += frameInsetY;
            contentW = contentW - (frameInsetX << 1);
            contentH -= frameInsetX + frameInsetY;
        } else if (this.hasFlags(64)) {
            paintBar(graphics, x + this.padLeft, y + this.padTop, this.width - this.padLeft - this.padRight, this.height - this.padTop - this.padBottom, this.hasFlags(16384));
            contentX += frameInsetX;
            contentY += frameInsetY;
            contentW = contentW - (frameInsetX << 1);
            contentH -= frameInsetX + frameInsetY;
        }

        boolean focused = this.hasFlags(16384);
        // The label is centred on the first line and the value on the second; when focused the
        // value's width is capped at its text width so the arrows sit right beside it.
        if (this.mode == 1) {
            int cx = contentX + (contentW >> 1);
            TextRenderer.drawText(graphics, this.index, cx, contentY, false, true, contentW);
            int ty = contentY + TextRenderer.metrics[2];

            Object optionValue = ResourceManager.getOptionObject(this.slot);
            if (focused) {
                contentW = contentW - (Menu.arrowSheet.frameSize[2] << 1);
                int bw;
                if ((bw = TextRenderer.textWidth(optionValue)) < contentW) {
                    contentW = bw;
                }

                drawArrows(graphics, cx, ty, contentW, TextRenderer.metrics[0], false, true, false);
            }

            TextRenderer.drawText(graphics, optionValue, 0, cx, ty, true, contentW);
        } else if (this.mode == 8) {
            int cx = contentX + (contentW >> 1);
            TextRenderer.drawText(graphics, this.index, cx, contentY, false, true, contentW);
            int ty = contentY + TextRenderer.metrics[2];

            // 20480 is 16384 | 4096; in that state the value is replaced by a pair of reversed
            // arrows with no gap between them.
            if (this.hasFlags(20480)) {
                drawArrows(graphics, cx, ty, 0, TextRenderer.metrics[0], true, true, false);
            } else {
                Object optionValue = ResourceManager.getOptionObject(this.slot);
                if (focused) {
                    contentW = contentW - (Menu.arrowSheet.frameSize[2] << 1);
                    int bw;
                    if ((bw = TextRenderer.textWidth(optionValue)) < contentW) {
                        contentW = bw;
                    }

                    drawArrows(graphics, cx, ty, contentW, TextRenderer.metrics[0], true, true, false);
                }

                TextRenderer.drawText(graphics, optionValue, 0, cx, ty, true, contentW);
            }
        } else if (this.mode == 3) {
            // Centred items move contentX to the content centre; focused left-aligned items shift
            // right by one arrow width to leave room for the left arrow.
            boolean centered;
            if (centered = this.hasFlags(1024)) {
                contentX += contentW >> 1;
            }

            int itemW;
            if (focused) {
                if (!centered) {
                    contentX += Menu.arrowSheet.frameSize[2];
                }

                itemW = contentW - (Menu.arrowSheet.frameSize[2] << 1);
                int cw;
                if ((cw = TextRenderer.textWidth(this.index)) < itemW) {
                    itemW = cw;
                }

                drawArrows(graphics, contentX, contentY, itemW, TextRenderer.textHeight(this.index, true), !this.hasFlags(262144), centered, false);
            } else {
                // Unfocused text may also use the right padding, as no arrow sits there.
                itemW = contentW + this.padRight;
            }

            TextRenderer.drawText(graphics, this.index, contentX, contentY, true, centered, itemW);
        } else if (this.mode == 2) {
            boolean centered;
            if (centered = this.hasFlags(1024)) {
                contentX += contentW >> 1;
            }

            int itemW;
            if (focused) {
                if (!centered) {
                    contentX += Menu.arrowSheet.frameSize[2];
                }

                itemW = contentW - (Menu.arrowSheet.frameSize[2] << 1);
                int bw;
                if ((bw = TextRenderer.textWidth(this.value)) < itemW) {
                    itemW = bw;
                }

                drawArrows(graphics, contentX, contentY, itemW, TextRenderer.metrics[0], !this.hasFlags(262144), centered, false);
            } else {
                itemW = contentW + this.padRight;
            }

            TextRenderer.drawText(graphics, this.value, 0, contentX, contentY, centered, itemW);
        } else if (this.mode == 6) {
            boolean centered;
            if (centered = this.hasFlags(1024)) {
                contentX += contentW >> 1;
            }

            if (focused) {
                if (!centered) {
                    contentX += Menu.arrowSheet.frameSize[2];
                }

                drawArrows(graphics, contentX, contentY, contentW - (Menu.arrowSheet.frameSize[2] << 1), TextRenderer.metrics[0], !this.hasFlags(262144), centered, false);
            }

            AnimatedSprite sprite = (AnimatedSprite)this.value;
            sprite.drawAt(graphics, contentX, contentY, sprite.getFrame(), sprite.flip);
        } else if (this.mode == 7) {
            LayoutItem[] children = (LayoutItem[])this.value;
            int offset = 0;
            boolean horizontal = this.hasFlags(65536);
            
            // Horizontal children advance left to right by their widths, and flag 128 centres a
            // child vertically in the content height; vertical children advance downward, and a
            // child with flag 1024 is given the content centre, which it turns back into a left
            // edge by halving its own width.
            for (int idx = 0; idx < children.length; idx++) {
                if (children[idx] != null) {
                    int cw = children[idx].width;
                    int ch = children[idx].height;
                    if (horizontal) {
                        int dy;
                        if (children[idx].hasFlags(128)) {
                            dy = contentH - ch >> 1;
                        } else {
                            dy = 0;
                        }

                        children[idx].paintItem(graphics, contentX, contentY + dy, color, anchor);
                        contentX += cw;
                    } else {
                        int dx;
                        if (children[idx].hasFlags(1024)) {
                            dx = contentW >> 1;
                        } else {
                            dx = 0;
                        }

                        children[idx].paintItem(graphics, contentX + dx, contentY, color, anchor);
                        contentY += ch;
                    }
                }
            }
        }
    }

    /**
     * Recovers the width last given to layout: on overflow the clamped width holds it, otherwise
     * sizeLimit does. Containers update their children first, then relayout around the new child
     * sizes.
     */
    public final void onOptionChanged(int id, int value) {
        int size = this.hasFlags(32768) ? this.width : this.sizeLimit;
        if (this.mode == 7) {
            LayoutItem[] children = (LayoutItem[])this.value;
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].onOptionChanged(id, value);
                }
            }

            this.layout(size);
        }

        // A change to option OPT_LANG alters text widths, so text and option items relayout.
        if (id == ResourceManager.OPT_LANG && (this.mode == 1 || this.mode == 8 || this.mode == 3)) {
            this.layout(size);
            return;
        }

        // Only this item's own slot updates the cursor; mode 8 also relayouts because its width
        // depends on the current value's text.
        if (id == this.slot && (this.mode == 1 || this.mode == 8)) {
            this.cursor = value;
            if (this.mode == 8) {
                this.layout(size);
            }
        }
    }

    /**
     * frameInsetY is the style's frame height; colours are sampled from frame 2 for focused and
     * frame 1 for idle, at anchor points 0 and 1.
     */
    public static final void setStyle(SpriteSheet style) {
        LayoutItem.style = style;
        frameInsetX = 1;
        frameInsetY = LayoutItem.style.frameSize[3];
        focusedFill = LayoutItem.style.getPixelColor(2, LayoutItem.style.frameAnchors[0][0], LayoutItem.style.frameAnchors[0][1]);
        idleFill = LayoutItem.style.getPixelColor(1, LayoutItem.style.frameAnchors[0][0], LayoutItem.style.frameAnchors[0][1]);
        focusedEdge = LayoutItem.style.getPixelColor(2, LayoutItem.style.frameAnchors[1][0], LayoutItem.style.frameAnchors[1][1]);
        idleEdge = LayoutItem.style.getPixelColor(1, LayoutItem.style.frameAnchors[1][0], LayoutItem.style.frameAnchors[1][1]);
    }

    /**
     * Tiles style frames across w as a top strip, then fills the body below it. Anchor 2 gives the
     * step for the last partial tile and the border thickness.
     */
    public static final void paintBar(Graphics graphics, int x, int y, int w, int h, boolean focused) {
        int frame;
        int fill;
        int edge;
        if (focused) {
            frame = 2;
            fill = focusedFill;
            edge = focusedEdge;
        } else {
            frame = 1;
            fill = idleFill;
            edge = idleEdge;
        }

        int pos = x;
        int end = x + w;
        while (pos + style.frameSize[2] <= end) {
            style.drawFrame(graphics, pos, y, frame, 0);
            pos += style.frameSize[2];
        }

        // A leftover shorter than a tile is covered by one more tile shifted left, rounded up to
        // whole steps: tile 16, step 4, w 40 gives tiles at 0 and 16, leftover 8, count 2, last
        // tile at 24, ending at 40. A leftover of 5 would still end 3 past w.
        if (pos < end) {
            short cap = style.frameAnchors[2][0];
            int count = (end - pos + cap - 1) / cap;
            int start = pos - (style.frameSize[2] - count * cap);
            style.drawFrame(graphics, start, y, frame, 0);
            pos = start + style.frameSize[2];
        }

        int innerY = y + style.frameSize[3];
        int innerH = h - style.frameSize[3];
        int innerW = pos - x;
        short border = style.frameAnchors[2][1];

        // The colour from anchor 0 paints the left, right and bottom borders, then the colour from
        // anchor 1 fills the inside, all measured from where the tiles actually ended.
        graphics.setColor(fill);
        graphics.fillRect(x, innerY, border, innerH);
        graphics.fillRect(pos - border, innerY, border, innerH);
        graphics.fillRect(x + border, innerY + (innerH - border), innerW - (border << 1), border);
        graphics.setColor(edge);
        graphics.fillRect(x + border, innerY, innerW - (border << 1), innerH - border);
    }
}
