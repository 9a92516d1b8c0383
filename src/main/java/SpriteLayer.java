/**
 * Holds an array of sprites and paints the visible ones in array order, skipping any outside an
 * area around the view. setRegion fixes that area and offsets drawing by it; without a region the
 * area comes from values read from g and from drawY. add and remove resize the array by one slot
 * per call, and sortByY reorders it by y.
 */
public final class SpriteLayer {
	private boolean regionEnabled;
	private short regionX, regionY, regionW, regionH;
	public Sprite[] sprites;
	
	public final void setRegion(int x, int y, int width, int height) {
		this.regionEnabled = true;
		this.regionX = (short)x; this.regionY = (short)y; this.regionW = (short)width; this.regionH = (short)height;
	}

	public final void paint(com.a.a.bi.o g, int drawX, int drawY) {
		if (this.sprites != null) {
			Sprite sprite;
			final int clipX = g.jh(), clipY = g.ji(), clipW = g.jg(), clipH = g.jf();
			short spriteX, spriteY, spriteW, spriteH;
			/* 裁剪区域 */
			int right, bottom, top;
			short left;
			if (this.regionEnabled) { 
				g.g(0, drawY, this.regionW, this.regionH);
				left = this.regionX; right = this.regionX + this.regionW;
				top  = this.regionY; bottom = this.regionY + this.regionH;
			} else {
				// Without a region, the area spans x 0 to the width read from g and y drawY to
				// drawY plus the height read from g.
				left = 0; top = drawY; right = 0 + clipW; bottom = drawY + clipH;
			}
			int translateX = 0, translateY = drawY;
			for(int spriteIdx = 0; this.sprites != null && spriteIdx < this.sprites.length; spriteIdx++) {
				sprite = this.sprites[spriteIdx];
				if (!sprite.visible) continue;
				spriteX = sprite.x; spriteY = sprite.y; spriteW = sprite.width; spriteH = sprite.height;
				// A sprite stays drawn while within one width or height of the area, and layer 1
				// gets 64 extra pixels below. Example: bottom 200, y 250, height 10 skips a normal
				// sprite (240 > 200) but draws a layer-1 sprite (176 <= 200).
				if (sprite.layer == 1) {
					if(spriteX + spriteW < left || spriteX - spriteW > right  || spriteY + spriteH < top  || (spriteY - spriteH - 64) > bottom) continue;
				} else {
					if(spriteX + spriteW < left || spriteX - spriteW > right  || spriteY + spriteH < top  || (spriteY - spriteH) > bottom) continue;
				}
				// With no region, regionX and regionY are 0, so drawY 40 translates by (0, 40);
				// the opposite translate restores g for the next sprite.
				g.translate(translateX - this.regionX, translateY - this.regionY);
				sprite.paint(g);
				int restoreX = -(translateX - this.regionX), restoreY = -(translateY - this.regionY);
				g.translate(restoreX, restoreY);
			}
			if (this.regionEnabled) { g.g(clipX, clipY, clipW, clipH); }
		}
	}

	public final void add(Sprite sprite) {
		if (this.sprites == null) {
			this.sprites = new Sprite[1];
		} else {
			Sprite[] resized = new Sprite[this.sprites.length + 1];
			System.arraycopy(this.sprites, 0, resized, 0, this.sprites.length);
			this.sprites = resized;
		}
		this.sprites[this.sprites.length - 1] = sprite;
	}

	/**
	 * Removes only the first match by shifting later sprites left and dropping the last slot: [A,
	 * B, C] minus B gives [A, C], and removing the only sprite sets sprites to null.
	 */
	public final void remove(Sprite sprite) {
		if (this.sprites != null) {
			boolean cascading = false;
			Sprite current;
			for (int index = 0; this.sprites != null && index < this.sprites.length; index++) {
				current = this.sprites[index];
				if (cascading) {
					if (index < this.sprites.length - 1) this.sprites[index] = this.sprites[index + 1];
				} else {
					if (current == sprite) {
						if (index < this.sprites.length - 1) this.sprites[index] = this.sprites[index + 1];
						cascading = true;
					}
				}
			}
			if (cascading) {
				if (this.sprites.length <= 1) {
					this.sprites = null;
				} else {
					Sprite[] resized = new Sprite[this.sprites.length - 1];
					System.arraycopy(this.sprites, 0, resized, 0, this.sprites.length - 1);
					this.sprites = resized;
				}
			}
			System.gc();
			try { Thread.sleep(20L); } 
			catch(InterruptedException e) { e.printStackTrace(); }
		}
	}
    
	/**
	 * The gap starts near half the length and halves each pass, swapping entries a gap apart when
	 * the earlier has the larger y; with two sprites one comparison swaps them if needed.
	 */
	public final void sortByY() { 
		if (this.sprites != null) {
    		for (int incr = (this.sprites.length+1)/2;  incr > 0; incr /= 2) {
    			for (int base = incr; base < (this.sprites.length + 1); base += 1) {
    				int from = base - incr;
    				while (from >= incr) {
    					Sprite  spriteFrom = this.sprites[from - 1], spriteTarget = this.sprites[from + incr - 1];
                        if((spriteFrom.y < spriteTarget.y ? -1 : spriteFrom.y > spriteTarget.y ? 1 : 0) > 0) {
    						Sprite temp = this.sprites[from - 1];
    						this.sprites[from - 1] = this.sprites[from + incr - 1];
    						this.sprites[from + incr - 1] = temp;
    						from -= incr;
    					} else {
    						from = 0;
    					}
    				} 
    			}
    		}
		} 
    }
}
