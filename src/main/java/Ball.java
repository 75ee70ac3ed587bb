/*
 * Moves one ball through the level each frame in fixed-point coordinates. update advances the ball
 * by its velocity, reflects it off the play-area walls, traces its path against occupied grid
 * cells (or blasts an area while a bonus is active), and then tests the swept path against each
 * active sprite flagged 8, with separate handling for kind 18, which is treated as a Paddle.
 * Direction changes go through turn, which also records the side that paintAt uses for a one-frame
 * squash sprite. The static fields sheet, margin, speed, untilTime and hitBuffer are shared by
 * every ball. setFrames must run before any collision, since margin, the ball radius, comes from
 * the sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball extends Sprite {
   /**
    * Length that predictPaddleHit scales its aim vector to: five tiles, in the same units as pos.
    */
   public static final int reach;
   public static SpriteSheet sheet;
   public static int halfWidth;
   /**
    * Ball radius in position units. Walls are shrunk by it and sprite boxes grown by it, so that
    * only the centre point needs testing.
    */
   public static int margin;
   /**
    * Length that every velocity is normalized to. It is static, so resetFlags on any ball resets
    * it for all balls.
    */
   public static int speed;
   /**
    * Side of the last turn or snapTo (0 to 3, or -1 for none). paintAt reads it to choose a squash
    * frame and then clears it.
    */
   public int direction;
   /**
    * Scratch array shared by all balls. It holds crossing points from the interpolate helpers and
    * the cell list built in explode, and its contents only last within one call. Its 16 entries
    * cap how many cells a single explosion removes.
    */
   public static int[] hitBuffer;
   /**
    * Reflections since the last tile hit or paddle snap. turn steepens the path once this passes
    * 10.
    */
   public int bounces;
   public int hitIndex;
   public int hitEdge;
   /**
    * Set only by predictPaddleHit, and only ever to 1 (top of the paddle) or -1.
    */
   public int aimSide;
   public int[] aimPoint;
   public int[] aimDelta;
   /**
    * One deadline serves two purposes: it ends the pass-through mode (flag 256) and it keeps
    * explosions from repeating until it has passed.
    */
   private static long untilTime;

   static {
      reach = 5 * Level.TILE_SIZE;
      sheet = null;
      hitBuffer = new int[16];
   }

   public Ball() {
      this.direction = -1;
      this.bounces = 0;
      this.hitIndex = -1;
      this.hitEdge = -1;
      this.aimSide = -1;
      this.aimPoint = new int[2];
      this.aimDelta = new int[2];
   }

   public static final void setFrames(SpriteSheet frames) {
      sheet = frames;
      // Entry 2 of the frame box is taken as the width. For example, a width of 9 gives halfWidth
      // 4.
      halfWidth = sheet.getFrameBox(1)[2] >> 1;
      margin = Sprite.toFixed(halfWidth);
   }

   public final void resetFlags() {
      super.resetFlags();
      // Kind 17 marks a ball. update looks for kinds 18, 19 and 20 on other sprites.
      this.kind = 17;
      this.velocity[0] = 0;
      this.velocity[1] = 0;
      untilTime = 0L;
      speed = 1950;
   }

   public final void launch(int x, int y, int dx, int dy) {
      // Clears flag 2, which update sets once the ball drops below floorY.
      this.setFlag(2, false);
      this.setPosition(x, y);
      this.velocity[0] = dx;
      this.velocity[1] = dy;
      // Only the direction of (dx, dy) matters, because the vector is rescaled to length speed.
      Sprite.normalizeVector(this.velocity, speed);
   }

   public final void turn(int direction) {
      this.direction = direction;
      // Direction 0 forces vx negative and 2 forces it positive; 1 forces vy negative and 3 forces
      // it positive. A value of -1 flips both axes unconditionally.
      if (direction == 0 && this.velocity[0] > 0 || direction == 2 && this.velocity[0] < 0 || direction == -1) {
         this.velocity[0] *= -1;
      }

      if (direction == 1 && this.velocity[1] > 0 || direction == 3 && this.velocity[1] < 0 || direction == -1) {
         this.velocity[1] *= -1;
      }

      // after many bounces without hitting anything, steepen the shallow axis to escape loops
      if (this.bounces > 10) {
         // Example: velocity (100, 1900) becomes (200, 1900) and is then rescaled to length 1950,
         // which gives a steeper sideways angle.
         if (Math.abs(this.velocity[0]) < Math.abs(this.velocity[1])) {
            this.velocity[0] <<= 1;
         } else {
            this.velocity[1] <<= 1;
         }

         Sprite.normalizeVector(this.velocity, speed);
         this.bounces = 0;
      }
   }

   private boolean bounceOffWalls() {
      boolean bounced = false;

      for(int axis = 0; axis < 2; ++axis) {
         // When the ball's edge is past the low bound and still moving outward, it is turned back
         // inward and clamped to touch the bound. A ball already moving inward is left alone.
         if (this.pos[axis] - margin - Level.playBounds[axis][0] < 0 && this.velocity[axis] < 0) {
            this.turn(axis == 0 ? 2 : 3);
            this.pos[axis] = Level.playBounds[axis][0] + margin;
            ++this.bounces;
            Level.requestSound(0);
            bounced = true;
         } else if (this.pos[axis] + margin - Level.playBounds[axis][1] > 0 && this.velocity[axis] > 0) {
            boolean canBounce = true;
            // The bottom edge bounces only while flashTicks remain, and each bounce spends one.
            // Otherwise the ball keeps falling until update flags it at floorY.
            if (axis == 1) {
               if (Level.flashTicks > 0) {
                  --Level.flashTicks;
                  Level.requestSound(7);
                  this.setFlag(256, false);
               } else {
                  canBounce = false;
               }
            }

            if (canBounce) {
               this.turn(axis == 0 ? 0 : 1);
               this.pos[axis] = Level.playBounds[axis][1] - margin;
               ++this.bounces;
               Level.requestSound(0);
               bounced = true;
            }
         }
      }

      // True if either axis bounced. update uses this after a sprite deflection to detect a ball
      // squeezed against a wall.
      return bounced;
   }

   public final void update() {
      // With flag 64, held keys push velocity by 1000 per axis before damping.
      if (this.hasFlags(64)) {
         int keys = GameView.getKeysHeld();
         if ((keys & 2) != 0) {
            this.velocity[1] -= 1000;
         } else if ((keys & 64) != 0) {
            this.velocity[1] += 1000;
         }

         if ((keys & 4) != 0) {
            this.velocity[0] -= 1000;
         } else if ((keys & 32) != 0) {
            this.velocity[0] += 1000;
         }

         // Damping by 160/256 caps steering. For example, holding one key from rest gives -625,
         // then -1015, and so on, approaching about 1667.
         this.velocity[0] = this.velocity[0] * 160 / 256;
         this.velocity[1] = this.velocity[1] * 160 / 256;
      }

      // lastPos is saved before moving, so the tile trace and the sprite tests both use this
      // frame's segment.
      this.lastPos[0] = this.pos[0];
      this.lastPos[1] = this.pos[1];
      this.pos[0] += this.velocity[0];
      this.pos[1] += this.velocity[1];
      this.bounceOffWalls();
      if (this.hasFlags(256)) {
         // Pass-through ends only after the deadline and once the ball's cell is free, so it
         // cannot end inside a tile.
         if (GameView.frameTime > untilTime && !Level.isBitSet(Level.rowOccupancy, Level.toCellX(this.pos[0]), Level.toCellY(this.pos[1]))) {
            this.setFlag(256, false);
         }
      } else {
         if (Level.traceRay(this.lastPos[0], this.lastPos[1], this.pos[0], this.pos[1])) {
            boolean hitTile = false;
            int hitCol = Level.hitCellX;
            int hitRow = Level.hitCellY;
            int snapX = Level.hitX;
            int snapY = Level.hitY;
            int snapDir = Level.hitEdge;
            // Explosions need a bonus and an expired untilTime, which explode pushes 2000 ms
            // ahead.
            boolean powered = Level.bonusCount > 0 && GameView.frameTime > untilTime;
            // No edge was reported, so the two neighbours on the approach side decide the
            // reflection. A solid cell beside the hit cell's row means a wall that is hit side-on.
            // A solid cell beside its column means a floor or ceiling. Both solid means an inner
            // corner, which reverses both axes and damages the neighbours instead. Neither solid
            // means an outer corner.
            if (snapDir == -1) {
               int sideCol = hitCol + (this.lastPos[0] < this.pos[0] ? -1 : 1);
               int sideRow = hitRow + (this.lastPos[1] < this.pos[1] ? -1 : 1);
               boolean sideColSolid = Level.isBitSet(Level.rowOccupancy, sideCol, hitRow);
               boolean sideRowSolid = Level.isBitSet(Level.rowOccupancy, hitCol, sideRow);
               if (powered) {
                  hitTile = this.explode(Level.bonusCount) > 0;
               }

               if (sideColSolid || sideRowSolid) {
                  if (!sideColSolid) {
                     if (!powered) {
                        hitTile = Level.hitCellAt(hitCol, hitRow);
                     }

                     this.turn(this.lastPos[0] < this.pos[0] ? 0 : 2);
                  } else if (!sideRowSolid) {
                     if (!powered) {
                        hitTile = Level.hitCellAt(hitCol, hitRow);
                     }

                     this.turn(this.lastPos[1] < this.pos[1] ? 1 : 3);
                  } else {
                     if (!powered) {
                        hitTile = Level.hitCellAt(sideCol, hitRow) || Level.hitCellAt(hitCol, sideRow);
                     }

                     this.turn(-1);
                  }
               } else {
                  if (!powered) {
                     hitTile = Level.hitCellAt(hitCol, hitRow);
                  }

                  this.turn(-1);
               }
            } else {
               if (powered) {
                  hitTile = this.explode(Level.bonusCount) > 0;
               } else {
                  hitTile = Level.hitCellAt(hitCol, hitRow);
               }

               this.turn(snapDir);
            }

            // The ball is placed one unit past the contact point in the direction of its new
            // velocity, so the next trace does not start on the surface.
            this.pos[0] = snapX + (this.velocity[0] < 0 ? -1 : 1);
            this.pos[1] = snapY + (this.velocity[1] < 0 ? -1 : 1);
            if (hitTile) {
               this.bounces = 0;
               Level.requestSound(2);
            } else {
               ++this.bounces;
               Level.requestSound(0);
            }
         }

         // The sprite count is read once. Every qualifying sprite is tested, so several can
         // deflect the ball in one frame.
         int count = Level.activeSprites.size();

         for(int index = 0; index < count; ++index) {
            Sprite other;
            // Kind 18 is skipped while the ball is rising, so it cannot be struck from below.
            if ((other = (Sprite)Level.activeSprites.elementAt(index)).hasFlags(8) && (other.kind != 18 || this.pos[1] >= this.lastPos[1])) {
               short[] box = other.getBoundsTemplate();
               // object bounds grown by the ball radius
               int left = other.pos[0] + Sprite.toFixed(box[0]) - margin;
               int top = other.pos[1] + Sprite.toFixed(box[1]) - margin;
               int right = left + Sprite.toFixed(box[2]) + (margin << 1);
               int bottom = top + Sprite.toFixed(box[3]) + (margin << 1);
               int side = -1;
               // If the ball already sat inside the grown box at the start of the frame, the other
               // sprite moved into it. The side then comes from that sprite's motion, with
               // vertical motion overriding horizontal. A stationary sprite leaves side at -1, and
               // nothing happens.
               if (Sprite.rectsOverlap(left, top, right, bottom, this.lastPos[0], this.lastPos[1], this.lastPos[0], this.lastPos[1])) {
                  if (other.lastPos[0] != other.pos[0]) {
                     if (other.lastPos[0] > other.pos[0]) {
                        side = 0;
                        // hitBuffer[0] holds the coordinate of the edge, and hitBuffer[1] holds
                        // the ball's coordinate along that edge.
                        hitBuffer[0] = left;
                        hitBuffer[1] = this.pos[1];
                     } else {
                        side = 2;
                        hitBuffer[0] = right;
                        hitBuffer[1] = this.pos[1];
                     }
                  }

                  if (other.lastPos[1] != other.pos[1]) {
                     if (other.lastPos[1] > other.pos[1]) {
                        side = 1;
                        hitBuffer[0] = top;
                        hitBuffer[1] = this.pos[0];
                     } else {
                        side = 3;
                        hitBuffer[0] = bottom;
                        hitBuffer[1] = this.pos[0];
                     }
                  }
               } else {
                  // Otherwise the segment is tested for crossing a vertical edge first. Top and
                  // bottom are only checked when no side edge was crossed.
                  if (this.lastPos[0] <= left && this.pos[0] > left) {
                     if (Sprite.interpolateYInRange(this.lastPos[0], this.lastPos[1], this.pos[0], this.pos[1], left, top, bottom, hitBuffer)) {
                        side = 0;
                     }
                  } else if (this.lastPos[0] >= right && this.pos[0] < right && Sprite.interpolateYInRange(this.lastPos[0], this.lastPos[1], this.pos[0], this.pos[1], right, top, bottom, hitBuffer)) {
                     side = 2;
                  }

                  if (side < 0) {
                     if (this.lastPos[1] <= top && this.pos[1] > top) {
                        // The axes are passed swapped, so the crossing on a horizontal edge comes
                        // back in the same edge/along order.
                        if (Sprite.interpolateYInRange(this.lastPos[1], this.lastPos[0], this.pos[1], this.pos[0], top, left, right, hitBuffer)) {
                           side = 1;
                        }
                     } else if (this.lastPos[1] >= bottom && this.pos[1] < bottom && Sprite.interpolateYInRange(this.lastPos[1], this.lastPos[0], this.pos[1], this.pos[0], bottom, left, right, hitBuffer)) {
                        side = 3;
                     }
                  }
               }

               if (side >= 0) {
                  int hitX;
                  int hitY;
                  // For sides 1 and 3 the buffer is read swapped back into x and y.
                  if (side != 0 && side != 2) {
                     hitX = hitBuffer[1];
                     hitY = hitBuffer[0];
                  } else {
                     hitX = hitBuffer[0];
                     hitY = hitBuffer[1];
                  }

                  if (other.kind == 18) {
                     if (side == 1) {
                        boolean rebound = true;
                        int offset;
                        // With flag 128, a ball landing at least margin inside either end of the
                        // paddle is attached to it instead of bouncing.
                        if (other.hasFlags(128) && (offset = hitX - other.pos[0]) >= margin && offset <= other.getWidth() - margin) {
                           ((Paddle)other).attachBall(this, offset);
                           rebound = false;
                        }

                        if (rebound) {
                           this.snapTo(hitX, hitY, side, left, top, right, bottom);
                        }

                        ((Paddle)other).cooldown = 1;
                     } else {
                        // Hits on the paddle's sides or bottom reflect plainly. If that pushes the
                        // ball into a wall, it passes through tiles and sprites for 1500 ms to get
                        // free.
                        this.pos[0] = hitX;
                        this.pos[1] = hitY;
                        this.turn(side);
                        if (this.bounceOffWalls()) {
                           this.setFlag(256, true);
                           untilTime = GameView.frameTime + 1500L;
                        }
                     }

                     Level.requestSound(1);
                  } else {
                     if (other.kind == 19) {
                        // Kind 19 gets flag 2, the same flag update sets on a ball that has fallen
                        // out.
                        other.setFlag(2, true);

                        Level.requestSound(3);

                        // up to four attempts, stopping at the first one that yields nothing
                        for (int tries = 0; tries < 4 && Level.spawnParticle(Sprite.randomInt(left, right), Sprite.randomInt(top, bottom), 0, 0, 23, Sprite.randomInt(0, 10)) != null; ++tries) {
                        }
                     }

                     this.pos[0] = hitX;
                     this.pos[1] = hitY;
                     this.turn(side);
                     // Only kind 20 triggers the squeeze escape. Other kinds just reflect.
                     if (other.kind == 20 && this.bounceOffWalls()) {
                        this.setFlag(256, true);
                        untilTime = GameView.frameTime + 1500L;
                     }
                  }
               }
            }
         }
      }

      // getY is the ball's top edge, so the whole ball must be below floorY.
      if (this.getY() > Level.floorY) {
         this.setFlag(2, true);
      }

   }

   public final void paint(Graphics graphics) {
      this.paintAt(graphics, GameView.tileToScreenX(this.pos[0]), GameView.tileToScreenY(this.pos[1]));
   }

   public final void paintAt(Graphics graphics, int x, int y) {
      // While passing through and the view is shaking, the ball is not drawn.
      if (!this.hasFlags(256) || GameView.shakeDir == 0) {
         int drawX = x - (sheet.frameSize[2] >> 1);
         int drawY = y - (sheet.frameSize[3] >> 1);
         // Frame set 1 is used under the same condition that makes update explode.
         byte[] frames = sheet.frameData[Level.bonusCount > 0 && GameView.frameTime > untilTime ? 1 : 0];
         byte frame = frames[0];
         short[] baseRect = sheet.getFrameRect(frame);
         // Frame 2 is the horizontal squash and frame 1 the vertical one. Each is shifted so the
         // edge facing away from the surface lines up with the base frame's edge.
         if (this.direction == 0 || this.direction == 2) {
            frame = frames[2];
            short[] sideRect = sheet.getFrameRect(frame);
            if (this.direction == 0) {
               drawX += baseRect[0] + baseRect[2] - (sideRect[0] + sideRect[2]);
            } else {
               drawX += baseRect[0] - sideRect[0];
            }
         } else if (this.direction == 1 || this.direction == 3) {
            frame = frames[1];
            short[] sideRect = sheet.getFrameRect(frame);
            if (this.direction == 1) {
               drawY += baseRect[1] + baseRect[3] - (sideRect[1] + sideRect[3]);
            } else {
               drawY += baseRect[1] - sideRect[1];
            }
         }

         sheet.drawFrame(graphics, drawX, drawY, frame, 0);
      }

      // direction is cleared so the squash frame appears for one paint only.
      this.direction = -1;
   }

   public final int getContentWidth() {
      return sheet.frameSize[2];
   }

   public final int getContentHeight() {
      return sheet.frameSize[3];
   }

   /**
    * Builds a vector from the box centre to the hit point, with a fixed push away from the struck
    * side. For example, with left 0, right 4000 and hitX 3000 on side 1: half is 2000, so out
    * becomes (1000, -2000). A hit further from the centre gives a flatter angle. Side values
    * outside 0 to 3 leave out unchanged.
    */
   public final void computeReflection(int hitX, int hitY, int side, int left, int top, int right, int bottom, int[] out) {
      if (side != 0 && side != 2) {
         if (side == 1 || side == 3) {
            int half = right - left >> 1;
            out[0] = hitX - (left + half);
            out[1] = side == 1 ? -half : half;
         }
      } else {
         int half = bottom - top >> 1;
         out[0] = side == 0 ? -half : half;
         out[1] = hitY - (top + half);
      }

   }

   /**
    * Replaces the velocity with the centre-based reflection at full speed, so the outgoing angle
    * depends only on where the ball struck, not on how it arrived.
    */
   public final void snapTo(int x, int y, int side, int left, int top, int right, int bottom) {
      this.pos[0] = x;
      this.pos[1] = y;
      this.computeReflection(x, y, side, left, top, right, bottom, this.velocity);
      Sprite.normalizeVector(this.velocity, speed);
      this.direction = side;
      this.bounces = 0;
   }

   public final int getX() {
      // The edge getters give the ball's box in the same units as pos, spanning margin each way
      // from the centre.
      return this.pos[0] - margin;
   }

   public final int getY() {
      return this.pos[1] - margin;
   }

   public final int getRight() {
      return this.pos[0] + margin;
   }

   public final int getBottom() {
      return this.pos[1] + margin;
   }

   /**
    * Checks the cells to the left of, below, and below-left of the ball's cell, with bounds checks
    * on the left column and the lower row. Tile types are scanned in order, and the first type
    * that owns any of these cells wins. hitEdge becomes the smallest matching index among them.
    * Both stay -1 when none match.
    */
   public final void findTile() {
      this.hitIndex = -1;
      this.hitEdge = -1;
      int leftEdge = -1;
      int belowEdge = -1;
      int cornerEdge = -1;
      int col = Level.toCellX(this.pos[0]);
      int row = Level.toCellY(this.pos[1]);
      int leftCol = col - 1;
      int belowRow = row + 1;
      boolean leftSolid = leftCol >= 0 ? Level.isBitSet(Level.rowOccupancy, leftCol, row) : false;
      boolean belowSolid = belowRow < Level.mapRows ? Level.isBitSet(Level.rowOccupancy, col, belowRow) : false;
      boolean cornerSolid = belowRow < Level.mapRows && leftCol >= 0 ? Level.isBitSet(Level.rowOccupancy, leftCol, belowRow) : false;

      if (leftSolid || belowSolid || cornerSolid) {
         for(int type = 0; type < Level.cells.length; ++type) {
            if (leftSolid) {
               leftEdge = Level.findCellIndex(type, leftCol, row);
            }

            if (belowSolid) {
               belowEdge = Level.findCellIndex(type, col, belowRow);
            }

            if (cornerSolid) {
               cornerEdge = Level.findCellIndex(type, leftCol, belowRow);
            }

            if (belowEdge >= 0 || leftEdge >= 0 || cornerEdge >= 0) {
               this.hitIndex = type;
               this.hitEdge = Integer.MAX_VALUE;
               if (belowEdge >= 0) {
                  this.hitEdge = belowEdge;
               }

               if (leftEdge >= 0 && leftEdge < this.hitEdge) {
                  this.hitEdge = leftEdge;
               }

               if (cornerEdge >= 0 && cornerEdge < this.hitEdge) {
                  this.hitEdge = cornerEdge;
               }
               break;
            }
         }
      }

   }

   // tile type in the high 16 bits, nearest edge in the low 16 bits
   public final int getDepthOrder() {
      // For example, type 2 with index 5 gives 131077. A ball with no tile found, or one passing
      // through, sorts last with MAX_VALUE.
      return this.hitIndex >= 0 && this.hitEdge >= 0 && !this.hasFlags(256) ? this.hitIndex << 16 | this.hitEdge : Integer.MAX_VALUE;
   }

   /**
    * Looks one step ahead only. aimSide is set just when the ball is at or above the grown top of
    * the paddle's hitBox, moving down, and its next step crosses that top. aimDelta then holds the
    * paddle's reflection scaled to reach.
    */
   public final void predictPaddleHit(Paddle paddle) {
      this.aimSide = -1;
      if (this.velocity[1] != 0) {
         short[] box = paddle.hitBox;
         int left = paddle.pos[0] + Sprite.toFixed(box[0]) - margin;
         int top = paddle.pos[1] + Sprite.toFixed(box[1]) - margin;
         int right = left + Sprite.toFixed(box[2]) + (margin << 1);
         int bottom = top + Sprite.toFixed(box[3]) + (margin << 1);
         int nextX = this.pos[0] + this.velocity[0];
         int nextY = this.pos[1] + this.velocity[1];
         if (this.pos[1] <= top && this.velocity[1] > 0 && Sprite.interpolateYClamped(this.pos[1], this.pos[0], nextY, nextX, top, left, right, hitBuffer)) {
            this.aimSide = 1;
         }

         if (this.aimSide >= 0) {
            this.aimPoint[0] = hitBuffer[1];
            this.aimPoint[1] = hitBuffer[0];
            this.computeReflection(this.aimPoint[0], this.aimPoint[1], this.aimSide, left, top, right, bottom, this.aimDelta);
            Sprite.normalizeVector(this.aimDelta, reach);
         }
      }
   }

   public final int explode(int radius) {
      // The radius is widened by two. For example, bonusCount 1 gives radius 3: a square three
      // tiles wide around the ball, and a vibration of 10.
      radius += 2;
      int half = radius * Level.TILE_SIZE >> 1;
      int firstCol = Level.toCellX(this.pos[0] - half);
      int lastCol = Level.toCellX(this.pos[0] + half);
      int firstRow = Level.toCellY(this.pos[1] - half);
      int lastRow = Level.toCellY(this.pos[1] + half);
      int count = 0;

      // Cells are gathered before any are destroyed, and gathering stops at 16 entries. Each entry
      // packs the type in its high 16 bits and the index in its low 16.
      for(int col = firstCol; col <= lastCol && count < hitBuffer.length; ++col) {
         for(int row = firstRow; row <= lastRow && count < hitBuffer.length; ++row) {
            int tile;
            if ((tile = Level.pickCell(col, row, true)) != -1) {
               // Bit 24 is set on each collected cell before the destroy pass runs.
               Level.cells[tile >> 16][tile & 0xffff] |= 16777216;
               hitBuffer[count++] = tile;
            }
         }
      }

      for(int i = 0; i < count; ++i) {
         // Only the first destroyed cell may spawn something, with a kind drawn by pickRandomKind.
         // The rest pass 0.
         Level.destroyCell(hitBuffer[i] >> 16, hitBuffer[i] & 0xffff, i == 0 ? Level.pickRandomKind(Level.spawnChance, 1, 16) : 0);
      }

      Level.spawnBurst(this.pos[0], this.pos[1], radius);
      Sprite.currentScene.setFlag(512, true);
      Level.requestSound(4);
      GameView.requestVibrate((radius - 1) * 5);
      // Further explosions wait 2000 ms. The count is returned, and update treats any value above
      // zero as a tile hit.
      untilTime = GameView.frameTime + 2000L;
      return count;
   }
}
