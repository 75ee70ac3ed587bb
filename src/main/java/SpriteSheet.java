/*
 * Parses a binary sprite-sheet resource into MIDP images plus per-frame geometry, then draws
 * frames and samples their pixels. load reads a header with the frame count and default frame
 * size, a list of tagged attributes (grid size, anchors, default box, export data, palettes,
 * text), and then one record per frame holding an origin, its own tagged attributes and PNG data
 * stored without signature, trailer or palette, which createPngImage rebuilds. When several
 * palettes are passed, each extra palette yields a sub-sheet decoded from the same bytes that
 * shares the main sheet's geometry arrays. Frame numbers taken by the query and draw methods are
 * 1-based, 0 means no frame, and a negative number selects the mirrored frame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
   /**
    * Written at the front of every rebuilt image.
    */
   private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
   /**
    * Appended after the image bytes of every rebuilt image.
    */
   private static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
   /**
    * Byte offset of the palette slot in a rebuilt image: just after the signature and the 25
    * header bytes read from the stream.
    */
   private static final int headerLength = pngSignature.length + 25;

   /**
    * One sheet per palette beyond the first; getSubSet(n) maps n >= 1 to subSets[n - 1].
    */
   public SpriteSheet[] subSets = null;
   public Image[] frames = null;
   public Image[] overlayFrames = null;
   /**
    * Default rectangle {0, 0, width, height}, or GameView.pad when the header size is zero;
    * drawFrame compares it with GameView.pad by reference.
    */
   public short[] frameSize = null;
   /**
    * Per frame {x, y, width, height}; null means the frame uses frameSize, and GameView.pad marks
    * a frame with no image.
    */
   public short[][] frameRects = null;
   /**
    * Allocated only once some frame or the header supplies a box.
    */
   public short[][] frameBoxes = null;
   public byte[][] frameData = null;
   public byte[] frameIndex = null;
   public short[][] frameAnchors = null;
   public short[][][] frameShapes = null;
   public int frameCount = 0;
   public short[] gridSize = null;
   /**
    * One-pixel buffer reused by every getPixelColor call.
    */
   private static int[] pixelBuf = new int[1];

   private void load(InputStream in, byte[][] additionalPalettes) throws IOException
   {
       // One image set per palette, or a single set when no palettes are given.
       int setCount = additionalPalettes == null ? 1 : additionalPalettes.length;
       this.frameCount = ResourceManager.readShort(in);

       // Stored as ints in the stream but kept as shorts.
       int width = (short)ResourceManager.readInt(in);
       int height = (short)ResourceManager.readInt(in);

       if (width == 0 || height == 0)
       {
          this.frameSize = GameView.pad;
       }
       else
       {
          this.frameSize = new short[] { 0, 0, (short)width, (short)height };
       }

       short attribCount = ResourceManager.readShort(in);
       short[] fallbackBox = null;
       int palettesLength = 0;
       byte[] baseAdditionalPalette = null;
       Image[] additionalAlphaImages = null;

       // Tags not handled below are skipped by their length, which is why the length is read
       // before the tag is examined.
       for (int i = 0; i < attribCount; i++)
       {
          // Negative tags carry an int length, the others a short length
          byte tag = (byte)in.read();
          int attribLen = tag < 0 ? ResourceManager.readInt(in) : ResourceManager.readShort(in);

          if (tag == 3)
          {
             this.gridSize = new short[2];
             this.gridSize[0] = ResourceManager.readShort(in);
             this.gridSize[1] = ResourceManager.readShort(in);
          }
          else if (tag == 2)
          {
             // attribLen / 2 anchors of two shorts each; tag -8 below is the same list with int
             // fields and attribLen / 4 entries.
             this.frameAnchors = new short[attribLen / 2][2];

             for (int j = 0; j < this.frameAnchors.length; j++)
             {
                this.frameAnchors[j][0] = ResourceManager.readShort(in);
                this.frameAnchors[j][1] = ResourceManager.readShort(in);
             }
          }
          else if (tag == -8)
          {
             this.frameAnchors = new short[attribLen / 4][2];

             for (int j = 0; j < this.frameAnchors.length; j++)
             {
                this.frameAnchors[j][0] = (short)ResourceManager.readInt(in);
                this.frameAnchors[j][1] = (short)ResourceManager.readInt(in);
             }
          }
          else if (tag == 1)
          {
             // Header box used for every frame without a box attribute of its own; tag 8 is the
             // int form.
             fallbackBox = new short[] { ResourceManager.readShort(in), ResourceManager.readShort(in), ResourceManager.readShort(in), ResourceManager.readShort(in) };
          }
          else if (tag == 8)
          {
             fallbackBox = new short[] { (short)ResourceManager.readInt(in), (short)ResourceManager.readInt(in), (short)ResourceManager.readInt(in), (short)ResourceManager.readInt(in) };
          }
          else if (tag == -1)
          {
             // Each entry has a byte-sized index and an optional payload, left null when its
             // length is not positive.
             short exportCount = ResourceManager.readShort(in);
             this.frameIndex = new byte[exportCount];
             this.frameData = new byte[exportCount][];

             for (int j = 0; j < exportCount; j++)
             {
                this.frameIndex[j] = (byte)ResourceManager.readShort(in);
                short length = ResourceManager.readShort(in);

                if (length > 0)
                {
                   this.frameData[j] = new byte[length];
                   ResourceManager.readFully(in, this.frameData[j], 0, this.frameData[j].length);
                }
                else
                {
                   this.frameData[j] = null;
                }
             }
          }
          else if (tag == -2)
          {
             // These bytes are written into the palette slot of every rebuilt image.
             baseAdditionalPalette = new byte[attribLen];
             ResourceManager.readFully(in, baseAdditionalPalette, 0, baseAdditionalPalette.length);
          }
          else if (tag == 5)
          {
             // nothing is read for this tag
          }
          else if (tag == 6)
          {
             // The first short is read and dropped; palettes must be supplied and each must match
             // the length read here, or loading fails with IllegalArgumentException.
             ResourceManager.readShort(in);
             palettesLength = ResourceManager.readInt(in);

             if (additionalPalettes == null)
                throw new IllegalArgumentException("Palette error");

             for (int j = 0; j < additionalPalettes.length; j++)
             {
                if (additionalPalettes[j].length != palettesLength)
                   throw new IllegalArgumentException("Palette size error");
             }
          }
          else if (tag == -3)
          {
             // Two bytes per character, low byte first, e.g. bytes 0x41 then 0x00 give 'A'; the
             // text is passed to TextRenderer.show.
             StringBuffer text = new StringBuffer(attribLen >> 1);

             for (int idx = 0; idx < attribLen; idx += 2)
             {
                int low = in.read();
                int high = in.read();
                text.append((char)(low + (high << 8)));
             }

             TextRenderer.show(text.toString());
          }
          else
          {
             ResourceManager.skipBytes(in, attribLen);
          }
       }

       this.frames = new Image[this.frameCount];

       // Sub-sheets get their own image arrays here; their geometry arrays are shared after all
       // frames are read.
       if (setCount > 1)
       {
          this.subSets = new SpriteSheet[setCount - 1];

          for (int i = 0; i < this.subSets.length; i++)
          {
             this.subSets[i] = new SpriteSheet();
             this.subSets[i].frames = new Image[this.frames.length];
          }
       }

       // createPngImage fills this with the images decoded under palettes 1..n-1, and it is reused
       // for every frame, so its contents are copied into the sub-sheets right after each call.
       additionalAlphaImages = additionalPalettes != null && additionalPalettes.length > 1 ? new Image[additionalPalettes.length - 1] : null;

       this.frameRects = new short[this.frameCount][];

       for (int idx = 0; idx < this.frameRects.length; idx++)
          this.frameRects[idx] = null;

       for (int idx = 0; idx < this.frameCount; idx++)
       {
          int originX = ResourceManager.readShort(in);
          int originY = ResourceManager.readShort(in);

          // A nonzero origin creates the rect now with zero size; a size attribute or the image
          // fills in the size later.
          if ((originX | originY) != 0)
          {
             this.frameRects[idx] = new short[] { (short)originX, (short)originY, 0, 0 };
          }

          short[] frameBox = null;
          short attrCount = ResourceManager.readShort(in);

          for (int attr = 0; attr < attrCount; attr++)
          {
             byte tag = (byte)in.read();
             int len = tag < 0 ? ResourceManager.readInt(in) : ResourceManager.readShort(in);

             if (tag == 4)
             {
                // An explicit frame size keeps any origin already stored.
                short frameWidth = ResourceManager.readShort(in);
                short frameHeight = ResourceManager.readShort(in);

                if (this.frameRects[idx] == null)
                {
                   this.frameRects[idx] = new short[] { 0, 0, frameWidth, frameHeight };
                }
                else
                {
                   this.frameRects[idx][2] = frameWidth;
                   this.frameRects[idx][3] = frameHeight;
                }
             }
             else if (tag == 2 || tag == -8)
             {
                short[][] shape;

                if (tag == 2)
                {
                   shape = new short[len / 2][2];

                   for (int s = 0; s < shape.length; s++)
                   {
                      shape[s][0] = ResourceManager.readShort(in);
                      shape[s][1] = ResourceManager.readShort(in);
                   }
                }
                else
                {
                   shape = new short[len / 4][2];

                   for (int s = 0; s < shape.length; s++)
                   {
                      shape[s][0] = (short)ResourceManager.readInt(in);
                      shape[s][1] = (short)ResourceManager.readInt(in);
                   }
                }

                // Allocated when the first frame with a shape is read, so frames without one stay
                // null.
                if (this.frameShapes == null)
                {
                   this.frameShapes = new short[this.frameCount][][];

                   for (int s = 0; s < this.frameShapes.length; s++)
                      this.frameShapes[idx] = null;
                }

                this.frameShapes[idx] = shape;
             }
             else if (tag == 1)
             {
                frameBox = new short[] { ResourceManager.readShort(in), ResourceManager.readShort(in), ResourceManager.readShort(in), ResourceManager.readShort(in) };
             }
             else if (tag == 8)
             {
                frameBox = new short[] { (short)ResourceManager.readInt(in), (short)ResourceManager.readInt(in), (short)ResourceManager.readInt(in), (short)ResourceManager.readInt(in) };
             }
             else if (tag == -4)
             {
                // Overlay arrays for this sheet and every sub-sheet are allocated on the first
                // overlay, so frames without one stay null.
                if (this.overlayFrames == null)
                {
                   this.overlayFrames = new Image[this.frames.length];

                   if (this.subSets != null)
                   {
                      for (int s = 0; s < this.subSets.length; s++)
                         this.subSets[s].overlayFrames = new Image[this.frames.length];
                   }
                }

                this.overlayFrames[idx] = createPngImage(in, len, baseAdditionalPalette, additionalPalettes, additionalAlphaImages);

                if (this.overlayFrames[idx] != null && additionalAlphaImages != null)
                {
                   for (int s = 0; s < additionalAlphaImages.length; s++)
                      this.subSets[s].overlayFrames[idx] = additionalAlphaImages[s];
                }
             }
             else
             {
                ResourceManager.skipBytes(in, len);
             }
          }

          // A frame's own box takes precedence over the header box; with neither, the entry stays
          // null and getFrameBox falls back to the frame rect.
          if (frameBox != null || fallbackBox != null)
          {
             if (this.frameBoxes == null)
             {
                this.frameBoxes = new short[this.frameCount][];

                for (int b = 0; b < this.frameCount; b++)
                   this.frameBoxes[b] = null;
             }

             this.frameBoxes[idx] = frameBox != null ? frameBox : fallbackBox;
          }

          // With a grid only the first frame holds image data: the whole sheet
          if (this.gridSize == null || idx == 0)
          {
             // A length of zero or less means the frame has no image.
             int imageLen = ResourceManager.readInt(in);

             if (imageLen > 0)
             {
                this.frames[idx] = createPngImage(in, imageLen, baseAdditionalPalette, additionalPalettes, additionalAlphaImages);

                if (additionalAlphaImages != null)
                {
                   for (int s = 0; s < additionalAlphaImages.length; s++)
                      this.subSets[s].frames[idx] = additionalAlphaImages[s];
                }

                // Without a grid, a frame gets an explicit rect when it has an origin or its image
                // size differs from frameSize, e.g. frameSize 16x16 and a 12x16 image at origin 0
                // gives {0, 0, 12, 16}; otherwise the rect stays null and frameSize is used.
                if (this.gridSize == null && (this.frameRects[idx] != null || this.frames[idx].getWidth() != this.frameSize[2] || this.frames[idx].getHeight() != this.frameSize[3]))
                {
                   if (this.frameRects[idx] == null)
                   {
                      this.frameRects[idx] = new short[] { 0, 0, (short)this.frames[idx].getWidth(), (short)this.frames[idx].getHeight() };
                   }
                   else
                   {
                      this.frameRects[idx][2] = (short)this.frames[idx].getWidth();
                      this.frameRects[idx][3] = (short)this.frames[idx].getHeight();
                   }
                }
             }
             else
             {
                if (this.subSets != null)
                {
                   for (int s = 0; s < this.subSets.length; s++)
                      this.subSets[s].frames[idx] = null;
                }

                this.frames[idx] = null;
                // GameView.pad makes drawFrame and getPixelColor treat this frame as empty.
                this.frameRects[idx] = GameView.pad;
             }
          }
       }

       // Sub-sheets receive the same array objects, so geometry is stored once and seen by every
       // sheet.
       if (this.subSets != null)
       {
          for (int s = 0; s < this.subSets.length; s++)
          {
             this.subSets[s].frameSize = this.frameSize;
             this.subSets[s].frameRects = this.frameRects;
             this.subSets[s].frameBoxes = this.frameBoxes;
             this.subSets[s].frameData = this.frameData;
             this.subSets[s].frameIndex = this.frameIndex;
             this.subSets[s].frameAnchors = this.frameAnchors;
             this.subSets[s].frameShapes = this.frameShapes;
             this.subSets[s].frameCount = this.frameCount;
             this.subSets[s].gridSize = this.gridSize;
          }
       }

       // Each sheet slices its own full image, since each palette produced a different one.
       if (this.gridSize != null)
       {
          this.applyGrid();

          if (this.subSets != null)
          {
             for (int s = 0; s < this.subSets.length; s++)
                this.subSets[s].applyGrid();
          }
       }
    }

   public static final SpriteSheet read(InputStream in, byte[][] additionalPalettes) throws IOException
   {
       // The stream is left open for the caller.
       SpriteSheet spriteSheet = new SpriteSheet();

       spriteSheet.load(in, additionalPalettes);

       return spriteSheet;
   }

   public static final SpriteSheet loadFromResource(String resource, byte[][] additionalPalettes) throws IOException
   {
       SpriteSheet spriteSheet = new SpriteSheet();
       // The stream is closed once load returns.
       InputStream in = resource.getClass().getResourceAsStream(resource);

       spriteSheet.load(in, additionalPalettes);
       in.close();

       return spriteSheet;
   }

   // Rebuilds a full PNG from the stripped stream data: signature, header, palette, image data, IEND chunk
   public static final Image createPngImage(InputStream in, int length, byte[] basePalette, byte[][] additionalPalettes, Image[] additionalAlphaImages) throws IOException
   {
       Image alphaImage = null;
       int offset = 0;
       // The palette slot size comes from the base palette, else the first extra palette, else
       // zero; of the length bytes read from the stream, the first 25 are header.
       int paletteLength = basePalette != null ? basePalette.length : (additionalPalettes != null ? additionalPalettes[0].length : 0);
       byte[] imageData = new byte[length + pngSignature.length + pngTrailer.length + paletteLength];

       System.arraycopy(pngSignature, 0, imageData, offset, pngSignature.length);
       offset += pngSignature.length;
       // Header bytes go right after the signature, so the palette slot starts at headerLength.
       ResourceManager.readFully(in, imageData, offset, 25);
       offset += 25;

       if (basePalette != null)
       {
          System.arraycopy(basePalette, 0, imageData, offset, basePalette.length);
       }

       // The slot is reserved even when no base palette is copied, so extra palettes can be
       // written into it below.
       offset += paletteLength;
       ResourceManager.readFully(in, imageData, offset, length - 25);
       // The trailer follows the remaining length - 25 image bytes and ends the array exactly.
       System.arraycopy(pngTrailer, 0, imageData, offset + (length - 25), pngTrailer.length);

       if (additionalPalettes != null)
       {
          // Each palette in turn overwrites the same slot and a new image is decoded from the
          // whole array; palette 0's image is returned and the others go to
          // additionalAlphaImages[i - 1], which must have room for them. The slot only fits
          // palettes of its own length, which the tag 6 check in load compares.
          for (int i = 0; i < additionalPalettes.length; i++)
          {
             System.arraycopy(additionalPalettes[i], 0, imageData, headerLength, additionalPalettes[i].length);

             Image image = Image.createImage(imageData, 0, imageData.length);

             if (i == 0)
             {
                alphaImage = image;
             }
             else
             {
                additionalAlphaImages[i - 1] = image;
             }
          }
       }
       else
       {
          alphaImage = Image.createImage(imageData, 0, imageData.length);
       }

       return alphaImage;
   }

   /**
    * Cuts frame i out of the full image at grid cell i in row-major order, e.g. a 64-pixel-wide
    * image with 16-pixel cells has 4 columns, so frame 5 starts at (16, 16). Frames of zero width
    * become null. It reads frameRects[i][2] and [3], so every frame needs a rect by now; clearing
    * gridSize at the end makes later draws use the per-frame images.
    */
   private void applyGrid()
   {
       // Kept in a local because the loop replaces frames[0] on its first pass.
       Image sheet = this.frames[0];

       for (int i = 0; i < this.frameCount; i++)
       {
          if (this.frameRects[i][2] != 0)
          {
             int cols = sheet.getWidth() / this.gridSize[0];
             int x = i % cols * this.gridSize[0];
             int y = i / cols * this.gridSize[1];

             this.frames[i] = Image.createImage(sheet, x, y, this.frameRects[i][2], this.frameRects[i][3], 0);
          }
          else
          {
             this.frames[i] = null;
          }
       }

       this.gridSize = null;
   }

   public final SpriteSheet getSubSet(int subSetIndex)
   {
       // Index 0 is the main sheet itself.
       return subSetIndex == 0 ? this : this.subSets[subSetIndex - 1];
   }

   // Frame indices are 1-based; a negative index selects the mirrored frame
   public final short[] getFrameRect(int frameIndex)
   {
       if (frameIndex != 0)
       {
          // E.g. -3 and 3 both read entry 2.
          int idx = frameIndex;

          if (frameIndex < 0)
             idx = -idx;

          idx--;

          short[] rect = this.frameRects != null ? this.frameRects[idx] : null;

          // A null entry means the frame uses the default frameSize.
          return rect == null ? this.frameSize : rect;
       }

       return GameView.pad;
   }

   public final short[] getFrameBox(int frameIndex)
   {
       short[] box = GameView.pad;

       if (frameIndex != 0)
       {
          int idx = frameIndex;

          if (frameIndex < 0)
             idx = -idx;

          idx--;

          // Uses the loaded box if there is one, else the frame rect, which may itself be
          // frameSize.
          if (this.frameBoxes != null && this.frameBoxes[idx] != null)
          {
             box = this.frameBoxes[idx];
          }
          else
          {
             box = this.getFrameRect(frameIndex);
          }
       }

       return box;
   }

   public final short[][] getFrameShape(int frameIndex)
   {
       if (frameIndex != 0)
       {
          int idx = frameIndex;

          if (frameIndex < 0)
             idx = -idx;

          idx--;

          // Null when no frame had a shape or when this frame has none.
          return this.frameShapes != null ? this.frameShapes[idx] : null;
       }

       return null;
   }

   public final void drawTiled(Graphics graphics, int x, int y, int frameIndex, int transform, int tilesX, int tilesY)
   {
       // The clip is turned into coordinates relative to (x, y), and frameSize width and height
       // are divisors, so they must be nonzero. The start subtracts width - 1 so a tile partly
       // left of the clip is still drawn, e.g. width 16 and clip left -20 give -35 / 16 = -2,
       // while clip right 50 gives end tile 49 / 16 = 3.
       int clipLeft = GameView.clipX - x;
       int clipRight = clipLeft + GameView.clipW;
       int clipTop = GameView.clipY - y;
       int clipBottom = clipTop + GameView.clipH;
       int startX = (clipLeft - (this.frameSize[2] - 1)) / this.frameSize[2];
       int endX = (clipRight - 1) / this.frameSize[2];

       // A positive count limits tiles to 0..count-1, a negative one to count..-1 (tiles to the
       // left), and zero leaves the range open so tiles fill the clip.
       if (tilesX > 0)
       {
          if (startX < 0)
             startX = 0;

          if (endX > tilesX - 1)
             endX = tilesX - 1;
       }
       else if (tilesX < 0)
       {
          if (startX < tilesX)
             startX = tilesX;

          if (endX > -1)
             endX = -1;
       }

       int startY = (clipTop - (this.frameSize[3] - 1)) / this.frameSize[3];
       int endY = (clipBottom - 1) / this.frameSize[3];

       if (tilesY > 0)
       {
          if (startY < 0)
             startY = 0;

          if (endY > tilesY - 1)
             endY = tilesY - 1;
       }
       else if (tilesY < 0)
       {
          if (startY < tilesY)
             startY = tilesY;

          if (endY > -1)
             endY = -1;
       }

       // Each tile uses the same frame and transform, offset by whole frame sizes.
       for (int iy = startY; iy <= endY; iy++)
       {
          for (int ix = startX; ix <= endX; ix++)
          {
             this.drawFrame(graphics, x + ix * this.frameSize[2], y + iy * this.frameSize[3], frameIndex, transform);
          }
       }
   }

   public final void drawFrame(Graphics graphics, int x, int y, int frameIndex, int transform)
   {
       if (frameIndex != 0)
       {
          short[] frameRect = this.getFrameRect(frameIndex);

          // GameView.pad marks a frame without an image.
          if (frameRect == GameView.pad)
             return;

          // Only transform 2 is honoured; a negative index flips that choice, so a mirrored frame
          // drawn with transform 2 comes out unmirrored.
          boolean flipped = transform == 2;
          int idx;

          if (frameIndex < 0)
          {
             flipped = !flipped;
             idx = -frameIndex - 1;
          }
          else
          {
             idx = frameIndex - 1;
          }

          int offsetX = frameRect[0];
          int offsetY = frameRect[1];
          int drawY = y + offsetY;

          if (this.gridSize == null)
          {
             if (flipped)
             {
                // Mirroring happens inside the frameSize box: the left offset becomes the gap
                // between the frame's right edge and the box's right edge, e.g. box width 32 with
                // rect x 4 and width 20 gives 8. drawRegion transform 2 is the MIDP mirror, and
                // MIDP treats anchor 0 as top-left.
                int widthReference = this.frameSize == GameView.pad ? offsetX : this.frameSize[2] - (frameRect[0] + frameRect[2]);

                graphics.drawRegion(this.frames[idx], 0, 0, frameRect[2], frameRect[3], 2, x + widthReference, drawY, 0);
             }
             else
             {
                int drawX = x + frameRect[0];

                graphics.drawImage(this.frames[idx], drawX, drawY, 0);
             }
          }
          else
          {
             // With a grid, the frame is drawn as a region of the full image in frames[0], found
             // by the same row-major cell layout that applyGrid uses.
             int cols = this.frames[0].getWidth() / this.gridSize[0];
             int srcX = idx % cols * this.gridSize[0];
             int srcY = idx / cols * this.gridSize[1];
             int regionTransform = 0;
             int drawX;

             if (flipped)
             {
                int widthReference = this.frameSize == GameView.pad ? offsetX : this.frameSize[2] - (frameRect[0] + frameRect[2]);
                regionTransform = 2;
                drawX = x + widthReference;
             }
             else
             {
                drawX = x + frameRect[0];
             }

             graphics.drawRegion(this.frames[0], srcX, srcY, frameRect[2], frameRect[3], regionTransform, drawX, drawY, 0);
          }
       }
   }

   public final int getPixelColor(int frameIndex, int x, int y)
   {
       if (frameIndex != 0)
       {
          short[] frameRect = this.getFrameRect(frameIndex);

          if (frameRect == GameView.pad)
             return 0;

          // Coordinates are relative to the frame's logical box, and points outside the frame rect
          // give 0. A negative index reads the same unmirrored image.
          int localX = x - frameRect[0];
          int localY = y - frameRect[1];

          if (localX >= 0 && localY >= 0 && localX < frameRect[2] && localY < frameRect[3])
          {
             int idx = (frameIndex < 0 ? -frameIndex : frameIndex) - 1;

             if (this.gridSize == null)
             {
                // getRGB writes one ARGB value into the shared pixelBuf.
                this.frames[idx].getRGB(pixelBuf, 0, 1, localX, localY, 1, 1);
             }
             else
             {
                int cols = this.frames[0].getWidth() / this.gridSize[0];
                int srcX = localX + idx % cols * this.gridSize[0];
                int srcY = localY + idx / cols * this.gridSize[1];

                this.frames[0].getRGB(pixelBuf, 0, 1, srcX, srcY, 1, 1);
             }

             return pixelBuf[0];
          }
       }

       return 0;
   }
}
