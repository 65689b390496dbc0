/*
 * Keeps up to 64 screen sprites in a static table indexed by id and draws them through
 * ScriptLoader. define, createText and tint reset a slot for an image, a text box or a filled
 * rectangle, and reuse any object already in that slot. define takes its texture layer from the
 * value that loadTexture stored last, so loadTexture must be called before it. script attaches a
 * text source that draw passes to Background.prepare, while hide, hideRange and destroy change the
 * sign of the state. draw recomputes bounds on every call, and containsPoint and hitTest read
 * those bounds, so they reflect the last draw.
 */
package game;

import app.data.PlayerState;

class Sprite extends SpriteState {

   /**
    * Texture layer from the last loadTexture call, or -1 when that call got no name; define copies
    * it into layer.
    */
   static int lastTexture;
   /**
    * Valid ids run from 0 to 63; a larger id throws in every static method that takes one.
    */
   static Sprite[] sprites = new Sprite[64];
   String label;
   String name;
   boolean visible;
   char keyChar;
   int fontIndex;
   /**
    * -1 after construction, 0 once defined, 1 after script, and 2 or -2 after hiding. States of 0
    * and above are drawn and hit-tested, and negative states are skipped.
    */
   int state;
   String[] lines;
   Bounds bounds;
   /**
    * Shared by the label pass of every sprite, so its contents hold only during a single draw
    * call.
    */
   static Bounds scratchRect = new Bounds();
   String text;
   float glowRadius;
   /**
    * Source regions whose right and bottom hold a width and a height; stateFrame picks the one
    * that is drawn.
    */
   Bounds[] frames;
   /**
    * Bit 0 skips the main image and text pass. When flags >> 1 is 1 or 2, an extra overlay pass in
    * overlayColor is added; other values add nothing.
    */
   int flags;
   int index;
   int drawMode;
   /**
    * Bits 1 and 4 center or right-align the sprite horizontally on posX, and bits 2 and 8 do the
    * same vertically on posY; 1 takes precedence over 4, and 2 over 8.
    */
   int anchor;
   int layer;
   /**
    * Screen pixels per source pixel; at 0 no image or fill is drawn, only the label.
    */
   float scaleX;
   float scaleY;
   float[] colorOverride;
   float[] overlayColor = new float[4];
   /**
    * When its alpha is above 0, this replaces color for the label text.
    */
   float[] shadowColor = new float[4];
   /** Brightness of the glow pass, shared by all sprites. */
   static float glowFactor = 1.0F;
   // Set by the menus on their sprites (MenuScreen); drawing does not read them.
   int lifeMode;
   String caption;
   float[] style = new float[4];
   PlayerState profile;
   int pressState;
   int highlight;
   int labelId;
   float labelX, labelY;
   float phase;
   int offset;
   int[] offsets = new int[8];
   float scale;
   String font;
   float progress;
   int titleId;
   int selectedItem;
   int depth;
   // the running script of textSource
   SpriteScript run;


   Sprite() {
      this.init(0, 0, 2);
      this.state = -1;
      this.lines = new String[8];
      this.bounds = new Bounds();
      for(int line = 0; line < 8; ++line) {
         this.lines[line] = "";
      }
      for(int channel = 0; channel < 4; ++channel) {
         this.color[channel] = 1.0F;
         this.overlayColor[channel] = 1.0F;
         this.shadowColor[channel] = 0.0F;
      }

   }

   static final Sprite hide(int id) {
      Sprite sprite = sprites[id];
      if(sprite != null) {
         // A positive state becomes 2, which draw still shows and isFocused reports; any other
         // state becomes -2, which drawing and hit tests skip. An empty slot returns null.
         sprite.state = sprite.state > 0?2:-2;
      }
      return sprite;
   }

   static Sprite createText(int id, int anchor, int mode) {
      // With no source region the scale is 0, so the sprite draws only its label, inside a 320 by
      // 240 box.
      return define(id, 0, 0, 0, 0, 320, 240, anchor, mode);
   }

   static Sprite define(int id, int srcX, int srcY, int srcWidth, int srcHeight, int width, int height, int anchor, int mode) {
      Sprite sprite;
	sprite = sprites[id];
	if (sprite == null) {
		sprite = new Sprite();
	}
	sprite.index = id;
	sprite.layer = lastTexture;
	// Any positive source value creates one frame. For example, a source 32 wide shown 64 wide
	// gives scaleX 2.0. If srcWidth or srcHeight is 0 while another value is positive, the float
	// division gives infinity or NaN.
	if (srcX > 0 || srcY > 0 || srcWidth > 0 || srcHeight > 0) {
		sprite.frames = new Bounds[1];
		sprite.frames[0] = new Bounds();
		sprite.frames[0].left = srcX;
		sprite.frames[0].top = srcY;
		sprite.frames[0].right = srcWidth;
		sprite.frames[0].bottom = srcHeight;
		sprite.scaleX = (float) width / srcWidth;
		sprite.scaleY = (float) height / srcHeight;
	} else {
		// Without a source, the size goes into bounds and frames keeps whatever it held before.
		sprite.scaleX = sprite.scaleY = 0.0F;
		sprite.bounds.right = width;
		sprite.bounds.bottom = height;
	}
	sprite.posX = 0.0F;
	sprite.posY = 0.0F;
	sprite.shiftX = 0.0F;
	sprite.shiftY = 0.0F;
	switch (mode) {
		// Mode 1 is stored as 5888, the same value draw uses for overlay mode 2.
		case 1:
			sprite.drawMode = 5888;
			break;
		default:
			sprite.drawMode = mode;
	}
	sprite.anchor = anchor;
	sprite.color[0] = 1.0F;
	sprite.color[1] = 1.0F;
	sprite.color[2] = 1.0F;
	sprite.color[3] = 1.0F;
	sprite.shadowColor[0] = 1.0F;
	sprite.shadowColor[1] = 1.0F;
	sprite.shadowColor[2] = 1.0F;
	// Zero alpha makes the label use color instead of shadowColor.
	sprite.shadowColor[3] = 0.0F;
	sprite.widthScale = 1.0F;
	sprite.heightScale = 1.0F;
	sprite.textSource = null;
	sprite.stateFrame = 0;
	sprite.label = null;
	sprite.state = 0;
	sprite.visible = true;
	sprite.keyChar = 0;
	sprite.fadeTime = 0.0F;
	sprite.fadeDuration = 0.0F;
	sprite.airborne = false;
	sprite.grounded = false;
	sprite.colorOverride = null;
	sprites[id] = sprite;
	return sprite;
}


   static final Sprite script(int id, String source) {
      // The slot must already be defined; an empty slot throws here.
      Sprite sprite = sprites[id];
      sprite.run = null;
      sprite.widthScale = 1.0F;
      sprite.heightScale = 1.0F;
      sprite.rotation = 0.0F;
      // Re-initialize hit targets
      sprite.targetIds[0] = sprite.targetIds[1] = sprite.targetIds[2] = -1;
      sprite.targetWeights[0] = sprite.targetWeights[1] = sprite.targetWeights[2] = -1.0F;
      sprite.hitType = 0;
      // A null source keeps the previous textSource and name.
      if (source != null) {
		sprite.textSource = source;
		sprite.name = source;
      }
      sprite.soundSlot = -1;
      // Negative and distinct for each id: id 5 gives -6.
      sprite.slot = -id - 1;
      sprite.hitLevel = 0;
      sprite.state = 1;
      // Stays hidden until a draw with useContext runs Background.prepare, which makes it visible.
      sprite.visible = false;
      return sprite;
   }

   static Sprite tint(int id, float[] colors) {
      Sprite s = sprites[id];
      if (s == null) s = new Sprite();
      s.index = id;
      // Layer -1 with scale 1 sends draw down the fillRect path, so this gives a 320 by 240
      // rectangle at posX, posY in the given color.
      s.layer = -1;
      s.bounds.right = 320.0F;
      s.bounds.bottom = 240.0F;
      s.bounds.left = 0.0F;
      s.bounds.top = 0.0F;
      s.drawMode = 0;
      s.anchor = 0;
      // Null means all four channels are 1; otherwise colors must have at least four entries.
      if (colors == null) {
         s.color[0] = 1.0F;
         s.color[1] = 1.0F;
         s.color[2] = 1.0F;
         s.color[3] = 1.0F;
      } else {
         s.color[0] = colors[0];
         s.color[1] = colors[1];
         s.color[2] = colors[2];
         s.color[3] = colors[3];
      }
      s.widthScale = 1.0F;
      s.heightScale = 1.0F;
      s.scaleY = 1.0F;
      s.scaleX = 1.0F;
      s.textSource = null;
      s.posX = 0.0F;
      s.posY = 0.0F;
      s.shiftX = 0.0F;
      s.shiftY = 0.0F;
      s.stateFrame = 0;
      s.state = 0;
      s.label = null;
      s.visible = true;
      s.keyChar = 0;
      s.fontIndex = 0;
      sprites[id] = s;
      return s;
   }

   static void hideRange(int from, int to) {
      // Here to is exclusive, while renderRange treats it as inclusive.
      for(int id = from; id < to; ++id) {
         if(sprites[id] != null) {
            sprites[id].state = sprites[id].state >= 1?2:-2;
         }
      }

   }

   static void renderRange(int from, int to, boolean useContext) {
      for(int id = from; id <= to; ++id) {
         if(sprites[id] != null && sprites[id].state >= 0) {
            sprites[id].draw(useContext);
         }
      }

   }

   static void loadTexture(String fontName, int style) {
      // Stored for later define calls rather than returned.
      lastTexture = fontName != null && fontName.length() >= 1?ScriptLoader.display.loadTexture(fontName, true, style):-1;
   }

   public static void setTextWithFont(int id, String text, int entry) {
      Sprite sprite = sprites[id];
      // The sprite must already exist; fontIndex is the texture that draw places in front of the
      // label.
      sprite.fontIndex = GameEngine.keyPressCounts[entry];
      if(sprite.fontIndex == 0 && !GameEngine.isTouch) {
         // Without an icon, prefix the text with the entry's code
         text = "" + GameEngine.directionCodes[entry] + ") " + text;
      }

      // Entry 0 keeps the current shadowColor. Entry n copies row n-1, which then replaces color
      // for the text whenever its alpha is above 0.
      if(GameEngine.rowLayouts != null && entry > 0) {
         ScriptLoader.copyVector(sprite.shadowColor, GameEngine.rowLayouts[entry - 1]);
      }

      sprite.label = text;
      // draw itself reads label, not lines.
      sprite.lines[0] = text;
   }

   static void render(int index, boolean useContext) {
      if (sprites[index] != null) {
         sprites[index].draw(useContext);
      }
   }

   static final void destroy(int id) {
	   Sprite sprite = sprites[id];
       // Unlike hide, this always sets -2, whatever the state was.
       if (sprite != null) sprite.state = -2;
   }

   static boolean isActive(int index) {
      // State 2, which hide leaves on a positive sprite, still counts as active.
      return sprites[index] != null && sprites[index].state >= 0;
   }

   static boolean isFocused(int index) {
      return sprites[index] != null && sprites[index].state == 2;
   }

   void setFrame(int frame, int left, int top, int right, int bottom) {
      // frames must be allocated first, by allocFrames or by define, and frame must be an index
      // within it.
      this.frames[frame].left = left;
	  this.frames[frame].top = top;
      this.frames[frame].right = right;
      this.frames[frame].bottom = bottom;
   }

   void draw(boolean useContext) {
	if (this.state >= 0) {
		// A scripted sprite is refreshed through Background.prepare only when the caller passes
		// useContext, and only then becomes visible.
		if (this.state > 0 && this.textSource != null && useContext) {
			Background.prepare(this);
			this.visible = true;
		}
		if (this.visible) {
			// Filled-rectangle path: bounds keep their stored size and only move to posX, posY.
			if (this.layer < 0 && this.scaleX > 0.0F) {
				this.bounds.left = this.posX;
				this.bounds.top = this.posY;
				ScriptLoader.fillRect(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom, this.color);
			} else if (this.scaleX > 0.0F) {
				// Width and height are the frame size times both scales: a frame 20 wide with
				// scaleX 2 and widthScale 1 gives 40.
				this.bounds.right = this.frames[this.stateFrame].right * this.scaleX * this.widthScale;
				this.bounds.bottom = this.frames[this.stateFrame].bottom * this.scaleY * this.heightScale;
				// With anchor 1, posX 100 and width 40, the left edge is 80.
				this.bounds.left = (anchor & 1) != 0 ? posX - this.bounds.right * 0.5F : (anchor & 4) != 0 ? posX - this.bounds.right : posX;
				this.bounds.top = (anchor & 2) != 0 ? posY - this.bounds.bottom * 0.5F : (anchor & 8) != 0 ? posY - this.bounds.bottom : posY;
				// Mirroring moves the left edge to the far side and makes the width negative: left
				// 80 and width 40 become 120 and -40. containsPoint and hitTest accept this form.
				if (this.facing < 0) {
					this.bounds.left += this.bounds.right;
					this.bounds.right = -this.bounds.right;
				}
				// The shift moves the image bounds only when there is no label, and its x part
				// follows facing.
				if (this.label == null) {
					this.bounds.left += this.shiftX * this.facing;
					this.bounds.top += this.shiftY;
				}
				if ((this.flags & 1) == 0) {
					// customPalette is a global set for this call, and this method does not reset
					// it afterwards.
					GameEngine.customPalette = this.colorOverride;
					ScriptLoader.drawRectPairOffset(this.layer, this.bounds, this.frames[this.stateFrame], this.color, this.drawMode);
				}
				int overlayMode = this.flags >> 1;
				switch (overlayMode) {
					case 1:
						ScriptLoader.drawRectPairOffset(this.layer, this.bounds, this.frames[this.stateFrame], this.overlayColor, 1024);
						break;
					case 2:
						ScriptLoader.drawRectPairOffset(this.layer, this.bounds, this.frames[this.stateFrame], this.overlayColor, 5888);
				}
			}
			if (this.label != null && this.label.length() > 0) {
				ScriptLoader.useFont(this.text);
				// With an icon, a square with side bounds.bottom - 4 is drawn first. When facing
				// right, the text then starts that far past posX plus the shift.
				if (this.fontIndex > 0) {
					scratchRect.left = this.facing > 0
						? this.posX + this.shiftX * this.facing - 1.0F
						: this.bounds.left - ScriptLoader.display.textWidth(this.label) * this.widthScale - this.shiftX - this.bounds.bottom;
					scratchRect.top = this.bounds.top + 2.0F;
					scratchRect.right = this.bounds.bottom - 4.0F;
					scratchRect.bottom = this.bounds.bottom - 4.0F;
					ScriptLoader.drawRectPair(this.fontIndex, scratchRect, null, null);
					scratchRect.left = this.posX + this.shiftX * this.facing + (this.facing > 0 ? this.bounds.bottom - 4.0F : 0.0F);
				} else {
					scratchRect.left = this.posX + this.shiftX * this.facing;
				}
				scratchRect.top = this.posY + this.shiftY;
				scratchRect.bottom = this.bounds.bottom;
				if (this.facing < 0) {
					scratchRect.right = this.bounds.right;
					scratchRect.left -= this.bounds.right;
				} else {
					scratchRect.right = this.bounds.right;
				}
				if ((this.flags & 1) == 0) {
					ScriptLoader.drawTextRect(this.label, scratchRect, this.shadowColor[3] <= 0.0F ? this.color : this.shadowColor, this.anchor, this.widthScale);
				}
				int textOverlayMode = this.flags >> 1;
				switch (textOverlayMode) {
					case 1:
						ScriptLoader.drawTextRectOffset(this.label, scratchRect, this.overlayColor, this.anchor, 1024, this.widthScale);
						break;
					case 2:
						ScriptLoader.drawTextRectOffset(this.label, scratchRect, this.overlayColor, this.anchor, 5888, this.widthScale);
				}
			}
			// The glow pass reuses the image bounds, drawn in a grey of glowRadius times
			// glowFactor, so it needs scaleX above 0.
			if (this.glowRadius > 0.0F && this.scaleX > 0.0F) {
				float glow = this.glowRadius * glowFactor;
				ScriptLoader.drawRectPairOffset(this.layer, this.bounds, this.frames[this.stateFrame], ScriptLoader.color(glow, glow, glow, 1.0F), 6144);
			}
		}
	}
}

   /**
    * Tests against the bounds from the last draw. A negative width, left by a mirrored draw, is
    * handled by testing the span to the left of bounds.left.
    */
   boolean containsPoint(float x, float y) {
      return this.state >= 0 && y >= this.bounds.top && y < this.bounds.top + this.bounds.bottom && (this.bounds.right > 0.0F?x >= this.bounds.left && x < this.bounds.left + this.bounds.right:x < this.bounds.left && x >= this.bounds.left + this.bounds.right);
   }

   boolean hitTest(float x, float y, int key) {
      boolean hit = false;
      if(this.state >= 0) {
         // A positive keyChar equal to key counts as a hit wherever the point is.
         if(this.keyChar == key && this.keyChar > 0) {
            hit = true;
         } else if(y >= this.bounds.top && y < this.bounds.top + this.bounds.bottom) {
            if(this.bounds.right > 0.0F) {
               hit = x >= this.bounds.left && x < this.bounds.left + this.bounds.right;
            } else {
               hit = x < this.bounds.left && x >= this.bounds.left + this.bounds.right;
            }
         }
      }

      return hit;
   }

   void allocFrames(int count) {
	   // Replaces any existing frames with count new Bounds objects.
	   this.frames = new Bounds[count];

	   for (int index = 0; index < count; ++index) {
		this.frames[index] = new Bounds();

	   }
   }
}
