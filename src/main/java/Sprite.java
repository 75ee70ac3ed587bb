/*
 * Base game object with a fixed-point position (8 fractional bits), the previous position and a
 * velocity, plus a bit set of flags and empty update and paint hooks for subclasses to override.
 * Size comes from getContentWidth and getContentHeight in whole pixels, scaled to fixed point so
 * it can be added to pos directly. computeBox, overlapsBox, setAnchored and alignToSprite share
 * one static four-int scratch box of left, top, right, bottom. Static helpers cover fixed-point
 * conversion, random ranges, rectangle overlap, line interpolation and vector length.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    public byte kind = (byte)0;
    public int flags = 0;

    /**
     * Index 0 is x and index 1 is y, both in fixed point; setPosition writes lastPos together with
     * pos.
     */
    public int[] pos = { 0, 0 };
    public int[] lastPos = { 0, 0 };
    public int[] velocity = { 0, 0 };

    /**
     * Has no initializer here, so it must be assigned before randomInt is called.
     */
    public static Random random;

    /**
     * Shared by every sprite; each method that uses it fills it before reading it.
     */
    private static int[] scratch = new int[4];

    /**
     * These statics are shared, so getWhiteColor, getAccentColor and getLayer return the same
     * values for every sprite.
     */
    public static int whiteColor = 0xffffff;
    public static int accentColor = 0x0c324c;
    public static int layer = 0;
    public static Level currentScene = null;

    public void update()
    {
    }

    public void paint(Graphics graphics)
    {
    }

    public void paintOverlay(Graphics graphics)
    {
    }

    public final int getWhiteColor()
    {
        return whiteColor;
    }

    public final int getAccentColor()
    {
        return accentColor;
    }

    public final int getLayer()
    {
        return layer;
    }

    public final boolean hasFlags(int flagMask)
    {
        // True only when every bit of the mask is set; a zero mask always gives true.
        if ((flags & flagMask) == flagMask)
            return true;

        return false;
    }

    public final boolean hasFlagsExcluding(int requiredMask, int blockedMask)
    {
        // Needs every required bit and no blocked bit, e.g. flags 0b0101 with required 0b0001 and
        // blocked 0b0100 gives false.
        if ((flags & requiredMask) == requiredMask
            && (flags & blockedMask) == 0)
            return true;

        return false;
    }

    public final boolean anyFlag(int flagMask)
    {
        if ((flags & flagMask) != 0)
            return true;

        return false;
    }

    public final boolean toggleFlag(int flagMask)
    {
        // Flips the masked bits, then reports whether any of them is set afterwards.
        flags = flags ^ flagMask;

        if ((flags & flagMask) != 0)
            return true;

        return false;
    }

    public final void setFlag(int flagMask, boolean enable)
    {
        if (enable)
        {
            flags = flags | flagMask;
        }
        else
        {
            flags = flags & ~flagMask;
        }
    }

    public final void replaceFlags(int setMask, int clearMask)
    {
        // Clearing runs second, so a bit present in both masks ends up cleared.
        flags = flags | setMask;
        flags = flags & ~clearMask;
    }

    public void resetFlags()
    {
        flags = 0;
    }

    public void onOptionChanged(int id, int value)
    {
    }

    public final int getCenterX()
    {
        // Adds half the fixed-point width, e.g. a content width of 10 is 2560 in fixed point, so
        // 1280 is added to pos[0].
        return pos[0] + (getWidth() >> 1);
    }

    public final int getCenterY()
    {
        return pos[1] + (getHeight() >> 1);
    }

    public int getContentWidth()
    {
        return 0;
    }

    public int getContentHeight()
    {
        return 0;
    }

    public int getHeight()
    {
        // Content sizes are whole pixels; the shift puts them in the same units as pos.
        return toFixed(getContentHeight());
    }

    public int getWidth()
    {
        return toFixed(getContentWidth());
    }

    public int getX()
    {
        return pos[0];
    }

    public int getY()
    {
        return pos[1];
    }

    public int getRight()
    {
        return pos[0] + getWidth();
    }

    public int getBottom()
    {
        return pos[1] + getHeight();
    }

    public final void setPosition(int x, int y)
    {
        // Both are written, so right after this call pos and lastPos agree.
        pos[0] = lastPos[0] = x;
        pos[1] = lastPos[1] = y;
    }

    public short[] getBoundsTemplate()
    {
        return GameView.pad;
    }

    public int getDepthOrder()
    {
        // Sprites with flag bit 4 sort to 0, all others to Integer.MAX_VALUE.
        if (hasFlags(4))
            return 0;

        return Integer.MAX_VALUE;
    }

    public final void computeBox(int x, int y, int[] out)
    {
        // The template holds left, top, width and height in pixels; out receives left, top, right
        // and bottom in fixed point, e.g. template {2, 3, 10, 12} at x 0 gives out[0] = 512 and
        // out[2] = 512 + 2560 = 3072.
        short[] template = getBoundsTemplate();

        out[0] = x + toFixed(template[0]);
        out[1] = y + toFixed(template[1]);
        out[2] = out[0] + toFixed(template[2]);
        out[3] = out[1] + toFixed(template[3]);
    }

    public final boolean overlapsBox(int[] a)
    {
        computeBox(pos[0], pos[1], scratch);

        return boxesOverlap(scratch, a);
    }

    public final void setAnchored(int x, int y, int flags, boolean useBounds)
    {
        // Moves the sprite so the chosen point of its box lands on (x, y); the flags parameter
        // shadows the field and carries only anchor bits. The box comes from the bounds template
        // when useBounds is set, else from pos and the full size.
        if (useBounds)
        {
            computeBox(pos[0], pos[1], scratch);
        }
        else
        {
            scratch[0] = pos[0];
            scratch[1] = pos[1];
            scratch[2] = getRight();
            scratch[3] = getBottom();
        }

        // Horizontal anchor bits: 1 = center, 8 = right, 4 = left
        if ((flags & 13) != 0)
        {
            // Turns scratch into an offset from pos and a width, e.g. a box starting 512 right of
            // pos with width 4096 and the center bit gives x -= 512 + 2048. Center takes
            // precedence over right and right over left; with no horizontal bit x is used as
            // given.
            scratch[2] -= scratch[0];
            scratch[0] -= pos[0];

            if ((flags & 1) != 0)
            {
                x -= scratch[0] + scratch[2] / 2;
            }
            else if ((flags & 8) != 0)
            {
                x -= scratch[0] + scratch[2];
            }
            else
            {
                x -= scratch[0];
            }
        }

        // Vertical anchor bits: 2 = center, 32 = bottom, 16 = top
        if ((flags & 50) != 0)
        {
            // Same reduction on the vertical axis, with center taking precedence over bottom.
            scratch[3] -= scratch[1];
            scratch[1] -= pos[1];

            if ((flags & 2) != 0)
            {
                y -= scratch[1] + scratch[3] / 2;
            }
            else if ((flags & 32) != 0)
            {
                y -= scratch[1] + scratch[3];
            }
            else
            {
                y -= scratch[1];
            }
        }

        setPosition(x, y);
    }

    public final void alignToSprite(Sprite target, int selfAnchor, int targetAnchor, boolean selfBounds, boolean targetBounds)
    {
        int x = 0;
        int y = 0;

        // The target's anchor point is copied out of scratch into x and y before setAnchored
        // overwrites scratch with this sprite's box. An axis with no anchor bit in targetAnchor
        // stays at 0.
        if (targetBounds)
        {
            target.computeBox(target.pos[0], target.pos[1], scratch);
        }
        else
        {
            scratch[0] = target.pos[0];
            scratch[1] = target.pos[1];
            scratch[2] = target.getRight();
            scratch[3] = target.getBottom();
        }

        if ((targetAnchor & 13) != 0)
        {
            if ((targetAnchor & 1) != 0)
            {
                x = (scratch[0] + scratch[2]) / 2;
            }
            else if ((targetAnchor & 8) != 0)
            {
                x = scratch[2];
            }
            else
            {
                x = scratch[0];
            }
        }

        if ((targetAnchor & 50) != 0)
        {
            if ((targetAnchor & 2) != 0)
            {
                y = (scratch[1] + scratch[3]) / 2;
            }
            else if ((targetAnchor & 32) != 0)
            {
                y = scratch[3];
            }
            else
            {
                y = scratch[1];
            }
        }

        setAnchored(x, y, selfAnchor, selfBounds);
    }

    // Positions are fixed-point values with 8 fractional bits
    public static final int fromFixed(int value)
    {
        return value >> 8;
    }

    public static final int toFixed(int value)
    {
        return value << 8;
    }

    public static final int randomInt(int min, int max)
    {
        // Goes through wrapRange, so the result lies in min..max inclusive.
        return wrapRange(random.nextInt(), min, max);
    }

    public static final int wrapRange(int value, int min, int max)
    {
        // Folds any int into min..max, e.g. min 2, max 5 and value -7: range 4, index 7 % 4 = 3,
        // result 5.
        int range = max + 1 - min;
        int index = value;

        if (index < 0)
            index = -index;

        index %= range;

        return min + index;
    }

    public static final boolean rectsOverlap(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
    {
        // Strict comparisons, so rectangles that only share an edge do not overlap.
        if (aLeft < bRight && aRight > bLeft && aTop < bBottom && aBottom > bTop)
            return true;

        return false;
    }

    public static final boolean boxesOverlap(int[] a, int[] b)
    {
        // Both arrays are left, top, right, bottom, as computeBox writes them.
        if (a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1])
            return true;

        return false;
    }

    public static final boolean interpolateY(int x0, int y0, int x1, int y1, int x, int[] out)
    {
        if (x0 == x1)
            return false;

        // Slope is 16.16 fixed point on longs; for (0,0)-(4,10) at x 2 the slope is 163840 and y =
        // (163840 * 2) >> 16 = 5. A vertical segment returns false and leaves out untouched.
        long slope = ((long)(y1 - y0) << 16) / (long)(x1 - x0);
        int y = y0 + (int)((slope * (long)(x - x0)) >> 16);

        out[0] = x;
        out[1] = y;

        return true;
    }

    public static final boolean interpolateYClamped(int x0, int y0, int x1, int y1, int x, int minY, int maxY, int[] out)
    {
        if (x0 == x1)
            return false;

        long slope = ((long)(y1 - y0) << 16) / (long)(x1 - x0);
        int y = y0 + (int)((slope * (long)(x - x0)) >> 16);

        // Rejects y below both or above both limits, so minY and maxY may come in either order and
        // both ends count as inside.
        if (y < minY && y < maxY)
            return false;

        if (y > minY && y > maxY)
            return false;

        out[0] = x;
        out[1] = y;

        return true;
    }

    public static final boolean interpolateYInRange(int x0, int y0, int x1, int y1, int x, int minY, int maxY, int[] out)
    {
        // Also rejects an x outside the span of x0 and x1, taken in either order.
        if (x < x0 && x < x1)
            return false;

        if (x > x0 && x > x1)
            return false;

        return interpolateYClamped(x0, y0, x1, y1, x, minY, maxY, out);
    }

    // Newton iteration, at most 8 steps
    public static final long sqrtFixed(long value)
    {
        // Each Newton step moves the guess toward the root of value << 16, which is sqrt(value) *
        // 256, starting from half the value.
        long guess = value >> 1;

        for (int i = 0; i < 8 && guess != 0; i++)
        {
            long next = (value << 16) / guess;
            guess = (guess + next) >> 1;
        }

        return guess;
    }

    public static final long vectorLength(long x, long y, long z)
    {
        // Shifting by 8 undoes the scale of sqrtFixed: for (3, 4, 0), lengthSq 25 leads to guesses
        // 68272, 34147 and so on down to 1301 after eight steps, and 1301 >> 8 = 5.
        long lengthSq = x * x + y * y + z * z;
        long length = sqrtFixed(lengthSq);

        return length >> 8;
    }

    public static final void normalizeVector(int[] vector, int length)
    {
        // The z component is 0, so this is the 2D length; e.g. (3, 4) scaled to length 10 becomes
        // (6, 8).
        int vectorLength = (int)vectorLength((long)vector[0], (long)vector[1], 0L);

        scaleVector(vector, vectorLength, length);
    }

    public static final void scaleVector(int[] vector, int fromLength, int toLength)
    {
        if (fromLength != 0)
        {
            // Long arithmetic keeps the product from overflowing before the division; a zero
            // fromLength yields the zero vector.
            vector[0] = (int)((long)vector[0] * (long)toLength / (long)fromLength);
            vector[1] = (int)((long)vector[1] * (long)toLength / (long)fromLength);
        }
        else
        {
            vector[0] = 0;
            vector[1] = 0;
        }
    }
}
