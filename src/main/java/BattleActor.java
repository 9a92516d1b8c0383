/*
 * Moves a sprite actor on the map scene, picks its animation cell from a sheet by facing
 * direction, and works out combat stats from base values, equipment and buffs. followPath steers
 * toward a RandomMover target and updateMove steers toward a destination set by alignToSide; both
 * feed moveTowardTarget. moveTowardTarget probes a strip ahead for collisions, slides around
 * obstacles, and for the party leader records trail history and counts down to random encounters.
 * Frame stepping reads frameTable, which initFrameGrid builds. Scene and party state is shared
 * through MainCanvas.instance.menuScene and GameData, and flyUp and landDown move the leader
 * between the sky and ground layers.
 */
import java.util.Random;

public class BattleActor extends Sprite{
	
	public com.a.a.bi.p image;
	
	public String  imagePath;

	public String title;
	
	/**
	 * Whole sheet that paint cuts cells from; setCenteredBox sizes the collision box from the full
	 * sheet dimensions, not from one cell.
	 */
	public com.a.a.bi.p spriteImage;
	
	private short tileWidth;
	
	private short tileHeight;

	/**
	 * Map size in pixels; startPath uses it as the mover's bounds and moveTowardTarget uses it as
	 * its edge limits.
	 */
	protected short mapWidth;
	protected short mapHeight;
	
	/**
	 * startPath runs only while inBattle is true and waiting is false.
	 */
	protected boolean inBattle;
	
	/**
	 * A value of -1 keeps the RandomMover's own timing; see startPath.
	 */
	protected long pathDelayMs;
	protected long pathPeriodMs;

	protected boolean waiting;
	
	/**
	 * Current random mover: startPath replaces it, stopPath stops and drops it, and followPath
	 * reads its target.
	 */
	private RandomMover pathLogic;

	public boolean ready;
	
	/**
	 * Set by followPath and updateMove when the target is more than moveSteps away on some axis;
	 * moveTowardTarget moves only while it is true.
	 */
	public boolean needsMove;
	
	/**
	 * Set by setDestination; while true, updateMove steers toward destX, destY and the leader's
	 * encounter countdown is paused. landDown clears it.
	 */
	public boolean moveRequested;
	
	public byte[] extraData;
	public byte animLength;
	/**
	 * flyMode makes moveTowardTarget skip collision tests; flyActive lets updateMove keep
	 * animating when no move is requested.
	 */
	public boolean flyMode;
	public boolean flyActive;
	/**
	 * Stat block read by the calc methods by index; calcMaxMp reads index 30, so it needs at least
	 * 31 entries.
	 */
	public int[] baseStats;
	
	public byte stageRound;
	
	public byte[] levelData;
	
	public byte[] skillData;
	
	public boolean dead;
	
	private boolean blocked;
	
	/**
	 * Offset and size of the collision box relative to x, y; when it is null, getBounds falls back
	 * to a fixed 14 by 14 box.
	 */
	public Rect collisionOffset;
	
	public byte unitKind;
	// index in buffs of the skill in use
	public byte skillIndex;
	public byte unitTier;
	public byte unitRank;
	
	public int counterA=0;
	public int counterB=0;
	
    public String spriteName;
	public short bonusHp;
	short bonusMp;
	short defBonus = 0;
	short hpBonus = 0;
	short baseHp = 0;
	short baseMp = 0;
	short baseAtk = 0;
	short baseDef = 0;
	short baseMag = 0;
	short baseRes = 0;

	public byte hpPercent;
	private short offsetX;
	private short offsetY;
	/**
	 * Pixels moved per step; also the distance under which a target counts as reached, and the gap
	 * between trail entries.
	 */
	public byte moveSteps;
	/**
	 * While set, moveTowardTarget skips collision tests; setTargetFlags sets it.
	 */
	public boolean forceMove;
	public int statSlotA;
	public int statSlotB;
	public byte stepCount;

	/**
	 * Each calc method reads the first 8 slots; a null slot is empty.
	 */
	public Frame[] equipment;
	
	public Buff[] buffs;
	
	public byte moveRange;
	
	/**
	 * Animation advances only on ticks where frameCounter is a multiple of this value.
	 */
	public byte actionInterval;
	
	/**
	 * Strip just ahead of the bounds that the last moveTowardTarget tested, or null when the map
	 * edge stopped the step.
	 */
	public Rect moveBox;
	
	short targetY;
	private short destX;
	private short destY;
	public boolean freezeFlag;
	public boolean silenceFlag;
	
	public byte[] rawBytes;

	public byte[] flagBytes;
	
	public Buff[] skillSlots;

	public ActorStatus status;
	
	public byte value;
	
	/**
	 * 0 moves down (y grows), 1 up, 2 left, 3 right; it also selects the row of frameTable.
	 */
	public byte direction;
	public short attackBonus = 0;
	public short defenseBonus = 0;
	
	/**
	 * When true, an actor that cannot step keeps cycling its walk frames instead of showing frame
	 * 0.
	 */
	public boolean patrolling;

	public SpriteView spriteView;
	
	/**
	 * Trail of past leader positions, each entry holding x, y and direction, newest at index 0;
	 * shiftHistory pushes into it before each leader step.
	 */
	public short[][] historyPositions;
	/**
	 * -1 means no countdown has been drawn yet; see moveTowardTarget.
	 */
	int encounterSteps = -1;

	public byte stepValue = 0;
	public byte stepAngle = 0;
	public byte stepDirection = 0;

	/**
	 * frameTable[d][i] is the sheet frame number for direction d and animation step i; frameCol
	 * and frameRow hold the resulting cell.
	 */
	private byte[][] frameTable;
	private byte columns;
	private byte rows;
	private byte frameCol;
	private byte frameRow;
	private byte frameIndex;
	
	public BattleActor(){
	}
	
	
	/**
	 * Sets only the tile size; no sheet or frame grid is set up.
	 */
	public BattleActor (int w, int h){
		
		this.tileWidth = (short)w;
		this.tileHeight = (short)h;
		
	}
	
	/**
	 * Grid size is the sheet size divided by the tile size: a 64 by 128 sheet with 16 by 32 tiles
	 * gives 4 columns and 4 rows. A sheet narrower than w gives 0 columns, and the modulo below
	 * then throws ArithmeticException.
	 */
	public BattleActor (com.a.a.bi.p image, int w, int h) {  
	
		this.spriteImage = image;
		this.tileWidth = (short)w;
		this.tileHeight = (short)h;
		this.columns = (byte)(image.getWidth() / w);
		this.rows = (byte)(image.getHeight() / h);
		this.frameCol = (byte)(0 % columns);
		this.frameRow = (byte)(0 / columns);
		this.frameIndex = 0;
		this.width = this.tileWidth;
		this.height = this.tileHeight;
		this.resetState();
	}
	

	
	/**
	 * Defaults are a step of 3, facing down and animation every third tick. The path delay and
	 * period are -1, so startPath keeps the mover's own timing. actionInterval must stay non-zero
	 * because it divides frameCounter.
	 */
	protected final void resetState() {

		this.offsetX = this.offsetY = 0;
		moveSteps = 3;
		direction = 0;
		pathPeriodMs = -1;
		pathDelayMs = -1;
		
		actionInterval = 3;
		
		waiting = false;
	}
	
	/**
	 * Replaces any running mover with a new RandomMover that is bounded by the map and starts at
	 * the actor's position, and publishes it on the scene. The delay and period are overridden
	 * only where the fields are not -1.
	 */
	public final void startPath() {
		
		if(!(inBattle && !waiting))
			return;
		
		Rect bounds = new Rect( 0, 0, this.mapWidth, this.mapHeight );
		
		Position startPos = new Position( this.x, this.y );		
		
		if(pathLogic != null){     
			
			pathLogic.stop();
			pathLogic = null;
		}
		
		pathLogic = new RandomMover(bounds, startPos);
		
		pathLogic.actor = this;
		// The scene's mover is the one MainCanvas stops and restarts on hide and show.
		MainCanvas.instance.menuScene.mover = pathLogic;
		
		if ( this.pathDelayMs != -1 ) {
			pathLogic.delayMs = this.pathDelayMs;
		}
		if ( this.pathPeriodMs != -1 ) {
			pathLogic.periodMs = pathPeriodMs;
		}

		pathLogic.start();
		
	}
	
	/**
	 * Also clears waiting, so a later startPath is not held back by it.
	 */
	public final void stopPath() {
		waiting = false;
		if ( pathLogic != null ) pathLogic.stop();
		pathLogic = null;
	}
    
	// only steps along the path while the actor is inside the visible view
	public final void followPath() {
		
		// Runs only while a mover exists and the actor lies within the scene's view, which is
		// viewX, viewY plus the canvas size.
		if ( (pathLogic != null) &&
			(this.x + this.width / 2 > MainCanvas.instance.menuScene.viewX) && (this.y - this.height > MainCanvas.instance.menuScene.viewY)
			&& (this.x - this.width / 2 < MainCanvas.instance.menuScene.viewX + MainCanvas.instance.getWidth()) && (this.y < MainCanvas.instance.menuScene.viewY + MainCanvas.instance.getHeight()) ) {
		
			
			Position position = pathLogic.target;
			
			// The first axis whose gap exceeds moveSteps wins, x before y: a target 20 pixels left
			// and 10 down with moveSteps 3 faces left (2). Within moveSteps on both axes,
			// needsMove is cleared and moveTowardTarget then does nothing.
			if ( position.x - this.x < -moveSteps ) {
				
				this.setDirection( 2 );
				
				this.needsMove = true;
			} else if ( position.x - this.x > moveSteps ) {
				this.setDirection( 3 );
				this.needsMove = true;
			} else if ( position.y - this.y < -moveSteps ) {
				this.setDirection( 1 );
				this.needsMove = true;
			} else if ( position.y - this.y > moveSteps ) {
				this.setDirection( 0 );
				this.needsMove = true;
			} else {
				this.needsMove = false;
			}
			
			this.moveTowardTarget();
		}
		
	}
	
	/**
	 * Drops the oldest entry, moves the rest back one slot and stores the current position at 0.
	 * Callers run it before the move, so slot 0 is the spot just left. Does nothing when no
	 * history is set up.
	 */
	private void shiftHistory(){
		if(historyPositions != null){
			for (int i = historyPositions.length-1; i > 0; i--){
				historyPositions[i][0] = historyPositions[i-1][0];
				historyPositions[i][1] = historyPositions[i-1][1];
				historyPositions[i][2] = historyPositions[i-1][2];
			}
		
			historyPositions[0][0] = x;
			historyPositions[0][1] = y;
			historyPositions[0][2] = direction;
			GameData.updateFollowers();
		}
	}
	
	
	/**
	 * Tests the static collision boxes first, then ground-layer sprites on layer 2, layer 3 and
	 * layer 5 (only NPCs whose npcState is 0). When the npcCollision setting is on, it also tests
	 * layer 1 sprites other than this one, skipping pairs of party members. The first hit returns
	 * true.
	 */
	private boolean collidesWithAny(Rect moveBox) {
	
		if(!CollisionBoxList.collides(moveBox)){

			for ( int i = 0; MainCanvas.instance.menuScene.groundLayer != null && MainCanvas.instance.menuScene.groundLayer.sprites != null && i < MainCanvas.instance.menuScene.groundLayer.sprites.length; ++i ) {
				if ( (MainCanvas.instance.menuScene.groundLayer.sprites[i].layer == 2  )
						&& ImageLoader.intersects(MainCanvas.instance.menuScene.groundLayer.sprites[i].getBounds(), moveBox) ){

					return true;
				}

			}

			for ( int i = 0; MainCanvas.instance.menuScene.groundLayer != null && MainCanvas.instance.menuScene.groundLayer.sprites != null && i < MainCanvas.instance.menuScene.groundLayer.sprites.length; ++i ) {
				if ( MainCanvas.instance.menuScene.groundLayer.sprites[i].layer == 3 ) {
					if ( ImageLoader.intersects(MainCanvas.instance.menuScene.groundLayer.sprites[i].getBounds(), moveBox) ) {

						return true;
					}
				}
			}

			for ( int i = 0; MainCanvas.instance.menuScene.groundLayer != null && MainCanvas.instance.menuScene.groundLayer.sprites != null && i < MainCanvas.instance.menuScene.groundLayer.sprites.length; ++i ) {
				if ( MainCanvas.instance.menuScene.groundLayer.sprites[i].layer == 5 ) {
					// Layer 5 sprites are cast to NpcActor, so only NpcActor instances may sit on
					// that layer.
					if(((NpcActor)MainCanvas.instance.menuScene.groundLayer.sprites[i]).npcState == 0){
						if ( ImageLoader.intersects(MainCanvas.instance.menuScene.groundLayer.sprites[i].getBounds(), moveBox) ) {

							return true;
						}
					}
				}
			}

			if ( GameMIDlet.settings.npcCollision ) {
				for ( int i = 0; MainCanvas.instance.menuScene.groundLayer != null && MainCanvas.instance.menuScene.groundLayer.sprites != null && i < MainCanvas.instance.menuScene.groundLayer.sprites.length; ++i ) {
					if ( MainCanvas.instance.menuScene.groundLayer.sprites[i] != this && MainCanvas.instance.menuScene.groundLayer.sprites[i].layer == 1 ){
						// party members do not block each other
						if ( (GameData.isPartyMember( this ) && GameData.isPartyMember(MainCanvas.instance.menuScene.groundLayer.sprites[i])) ) {

							continue;
						}
						if ( ImageLoader.intersects(MainCanvas.instance.menuScene.groundLayer.sprites[i].getBounds(), moveBox) ) {
							return true;
						}
					}
				}
			}
		} else {

			return true;
		}
		
		return false;
	}
	
	/**
	 * Only records the target; updateMove does the steering on later ticks.
	 */
	private void setDestination(int x, int y) {
		this.destX = (short)x;
		this.destY = (short)y;
		moveRequested = true;
	}

	/**
	 * Steers like followPath but toward destX, destY. Once within moveSteps on both axes it only
	 * animates, and moveRequested stays set. Without a request, only an active flight keeps the
	 * frames cycling.
	 */
	public final void updateMove(){
		
		if ( moveRequested ) {
				
				
				if ( destX - this.x < -this.moveSteps ) {
					this.setDirection( 2 );
					this.needsMove = true;
					this.moveTowardTarget();
				} else if ( destX - this.x >  this.moveSteps ) {
					this.setDirection( 3 );
					this.needsMove = true;
					
					this.moveTowardTarget();
				} else if ( destY - this.y < -this.moveSteps ) {
					this.setDirection( 1 );
					this.needsMove = true;
				
					this.moveTowardTarget();
				} else if ( destY - this.y > this.moveSteps ) {
					this.setDirection( 0 );
					this.needsMove = true;
					
					this.moveTowardTarget();
				} else {
					
					if (MainCanvas.instance.frameCounter % this.actionInterval == 0) {
						nextFrame();
					}
				}
		}else{
			
			if ( flyActive &&  MainCanvas.instance.frameCounter % actionInterval == 0 ) {
				nextFrame();                                                                                                
			}
		}
		
	}
	
	/**
	 * Turns the party leader into a flyer. Outside debug mode it needs rideMode 1 and the bought
	 * flag, so the plain fly sheet with step 5 is reached only in debug mode, which also sets
	 * flyMode and so skips collision. Followers are hidden, the leader moves from the ground layer
	 * to the sky layer, and the calling thread then sleeps 300 ms.
	 */
	public final void flyUp() {

		    if ( GameData.flyEnabled && !MainCanvas.instance.menuScene.busy && MainCanvas.instance.menuScene.active ) {
			
			if ( !GameMIDlet.settings.debugMode ) {
				System.out.println( "GameData.bBuyFly=" + GameData.bBuyFly );
				if ( GameData.rideMode != 1 ) return;
				if ( !GameData.bBuyFly ) return;
			}
			
			if ( GameMIDlet.settings.debugMode )
				flyMode = true;
			else
				flyMode = false;
			
			flyActive = true;
			((SpritePlayer)GameData.party[0]).mode = 1;

			GameData.syncParty(GameData.party);
			
			SpriteSheet animation = null;
			if ( GameData.rideMode == 1 ) {
				animation = SpLibCache.getOrCreate(GameData.rideFlySprite[0], GameData.rideFlySprite[1]);
				GameData.party[0].moveSteps = 2;
                
			} else {
				
				animation = SpLibCache.getOrCreate(GameData.flySprite[0], GameData.flySprite[1]);
				GameData.party[0].moveSteps = 5;
				
			}
			
			((SpritePlayer)GameData.party[0]).setFrameIndex(0);
			((SpritePlayer)GameData.party[0]).setAnimation(animation);
			((SpritePlayer)GameData.party[0]).setCenteredBox(true);
			
			
			for ( int i = 0; i < GameData.party.length; ++i ) {
				
				
				if ( i != 0 ) GameData.party[i].visible = false;
			}
			
			if(MainCanvas.instance.menuScene.groundLayer!=null)
				MainCanvas.instance.menuScene.groundLayer.remove(GameData.party[0]);
			
			if(MainCanvas.instance.menuScene.groundLayer!=null)
				MainCanvas.instance.menuScene.skyLayer.add(GameData.party[0]);
			
			
			MapMode.set(0);
			
			System.gc();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
	}
		

	
	/**
	 * Lands only if the actor's current bounds hit nothing. It restores the walking sheet and the
	 * ground layer. On a ride the step is 1 and followers stay hidden; on foot the step is 3 and
	 * followers are placed on the leader and shown again.
	 */
	public final void landDown() {
	

		if ( !MainCanvas.instance.menuScene.busy && MainCanvas.instance.menuScene.active ) {

			if ( !this.collidesWithAny(this.getBounds()) ) {

				this.flyMode = false;
				this.flyActive = false;
				this.moveRequested = false;

				SpriteSheet animation = null;
				if ( GameData.rideMode == 1 ) {
					
					animation = SpLibCache.getOrCreate(GameData.rideWalkSprite[0],GameData.rideWalkSprite[1]);
					GameData.party[0].moveSteps = 1;
				} else {
					// memberNumber indexes walkSprites from 1, so it must be at least 1 here.
					animation = SpLibCache.getOrCreate(GameData.walkSprites[memberNumber - 1][0], GameData.walkSprites[memberNumber - 1][1]);
					GameData.party[0].moveSteps = 3;
					
					
					for ( int i = 0; i < GameData.party.length; ++i ) {
						
						if ( i != 0 ){
							GameData.party[i].setPosition(GameData.party[0].x, GameData.party[0].y);
							GameData.party[i].visible = true;
						}
					}
				}
				
				((SpritePlayer)GameData.party[0]).setFrameIndex(0);
				((SpritePlayer)GameData.party[0]).setAnimation(animation);
				((SpritePlayer)GameData.party[0]).setCenteredBox(true);

				if(MainCanvas.instance.menuScene.skyLayer!=null)
					MainCanvas.instance.menuScene.skyLayer.remove(GameData.party[0]);
				if(MainCanvas.instance.menuScene.groundLayer!=null)
					MainCanvas.instance.menuScene.groundLayer.add(GameData.party[0]);

				
				MapMode.set(1);
				
				System.gc();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Plays the animation once: it steps forward until the last frame of the current direction,
	 * then fires scene event 2 on every later call.
	 */
	public void advanceFrame() {
		if (this.frameIndex < this.frameCount() - 1) {
			this.advanceOne();
		}else{
			MainCanvas.instance.menuScene.onActorEvent(2);
			}
	}
	
	
	byte hitCount;
	/**
	 * Stores the values and sets attacking and forceMove, so moveTowardTarget then moves without
	 * collision tests until forceMove is cleared.
	 */
	public final void setTargetFlags(int mpBonus, int targetYPos, int hits){
		bonusMp = (short)mpBonus;
		targetY = (short)targetYPos;
		hitCount = (byte)hits;
		attacking = true;
		forceMove = true;
	}

	public boolean attacking;
	
	

	/**
	 * The box is relative to x, y; getBounds adds the position on each call.
	 */
	public final void setCollisionBox(int x, int y, int w, int h){
		
		collisionOffset = new Rect();
		
		collisionOffset.left = (short)x;
		collisionOffset.top = (short)y;
		
		collisionOffset.width = (short)w;
		collisionOffset.height = (short)h;
	}
	
	@Override
	public void paint(com.a.a.bi.o g) {
		if(visible){
			
			// Cuts the cell at frameCol, frameRow from the sheet, each cell being width by height
			// pixels, and draws it at x, y.
			g.a(spriteImage, width * frameCol, height * frameRow, width, height,
			    0, x, y, 33);
		}
	}
	
	/**
	 * Box spans the full sheet width centred on x and half the sheet height ending at y: a 32 by
	 * 48 sheet gives left -16, top -24, size 32 by 24.
	 */
	public void setCenteredBox(boolean center) {
		
		setCollisionBox(-spriteImage.getWidth() / 2, -spriteImage.getHeight() / 2,
				spriteImage.getWidth(),spriteImage.getHeight() / 2 );

	}
	
	/**
	 * The frame cell is recomputed only when the direction actually changes.
	 */
	public void setDirection(int d) {
		
		
		if ( direction != d ) {
			direction = (byte)d;
			updateFrameCell();
		}
		
		direction = (byte)d;
		
	}
	
/**
 * Row a of frameTable lists the frames of sheet row a, so direction d plays sheet row d: with 4
 * columns, direction 2 maps steps 0 to 3 to frames 8 to 11. d is clamped to the last row. This
 * must run before nextFrame, advanceOne or advanceFrame, which read frameTable through frameCount.
 */
public void initFrameGrid( int d) {
	
	direction = (byte)( d > rows - 1 ? rows - 1 : d );
	frameTable = new byte[rows][];
	
	for(int a = 0 ; a < rows ; a ++){
		
		frameTable[a] = new byte[columns];
		
		for(int b = 0 ; b < columns ; b ++){
			frameTable[a][b] = (byte)(b + (columns * a));
			
		}
	}
	
	updateFrameCell();
}


/**
 * Sets a destination at the map edge in the facing direction and keeps the other coordinate. Down
 * uses the scene's map height, up uses one tile height, and left and right stop half a tile in
 * from the side.
 */
public final void alignToSide() {
	switch ( direction ) {
	case 0:
		this.setDestination( this.x, MainCanvas.instance.menuScene.mapHeight );
		break;
	case 1:
		this.setDestination( this.x, this.tileHeight );
		break;
	case 2:
		this.setDestination( this.tileWidth / 2, this.y );
		break;
	case 3:
		this.setDestination( MainCanvas.instance.menuScene.mapWidth - this.tileWidth / 2, this.y );
		break;
	}
} 

	
	
	@Override
	public final Rect getBounds() {
		// Without a collision offset the box is 14 by 14, centred on x, with its bottom edge at y.
		Rect rect = null;
		
		if(this.collisionOffset != null) {
			rect = new Rect( this.x + this.collisionOffset.left, this.y + this.collisionOffset.top, this.collisionOffset.width, this.collisionOffset.height );
		} else {
			rect = new Rect(this.x  - 7, this.y - 14, 14, 14);
		}
		
		return rect;
	}
	
	/**
	 * Loops the walk cycle but skips frame 0 on wrap: past the end it goes back to 1, so 4 frames
	 * play 0,1,2,3,1,2,3. A one-frame direction stays at 0.
	 */
	public void nextFrame() {
		
		byte oldFrame = frameIndex;
				
		++frameIndex;
		if (frameIndex >= frameCount()) {
			
				if(frameIndex >= 2)
					frameIndex = 1;
				else
					frameIndex = 0;
		}
		
		if(oldFrame != frameIndex){
			
			updateFrameCell();
		}
	}

	
	/**
	 * Turns the frame number into a cell: with 4 columns, frame 9 is column 1, row 2. A direction
	 * beyond the last row leaves the cell unchanged. With no table, the frame index itself is the
	 * frame number.
	 */
	private void updateFrameCell() {
		
		
		if(direction > (byte)(rows-1))
			return;
		
		byte frame = (frameTable != null && frameTable[direction] != null) ?
				frameTable[direction][frameIndex] : frameIndex;
		
		byte col = (byte)(frame % columns);
		byte row = (byte)(frame / columns);
		
		frameCol = col;
		frameRow = row;
		
	}

	
	/**
	 * Length of the current direction's row, falling back to row 0 when the direction is past the
	 * last row.
	 */
	private int frameCount() {
		
		return direction <= rows - 1 ? frameTable[direction].length :
			frameTable[0].length;
	}
	
	/**
	 * Rebuilds the trail for the current party size and follow spacing while keeping the old head
	 * entry. Later entries are laid out behind the actor, moveSteps apart, starting from that
	 * head. historyPositions must already exist.
	 */
	public final void extendHistory(){
		GameData.updateFollowSpacing(moveSteps);
	
		// One head entry plus followSpacing entries per follower: 3 members with spacing 8 give 17
		// entries.
		short[][] newHist = new short[ 1 + (GameData.party.length - 1) * GameData.followSpacing  ][ 3 ];
		
		newHist[ 0 ][ 0 ] = historyPositions[ 0 ][ 0 ];
		newHist[ 0 ][ 1 ] = historyPositions[ 0 ][ 1 ];
		newHist[ 0 ][ 2 ] = historyPositions[ 0 ][ 2 ];

		for (int i = 1; i < newHist.length; i++) {
			newHist[ i ][ 0 ] = this.x;
			newHist[ i ][ 1 ] = this.y;
			newHist[ i ][ 2 ] = this.direction;

			switch ( direction ) {
			case 0:
				newHist[ i ][ 1 ] = (short)( newHist[ i - 1 ][ 1 ] - moveSteps );
				break;
			case 1:
				newHist[ i ][ 1 ] = (short)( newHist[ i - 1 ][ 1 ] + moveSteps );
				break;
			case 2:
				newHist[ i ][ 0 ] = (short)( newHist[ i - 1 ][ 0 ] + moveSteps );
				break;
			case 3:
				newHist[ i ][ 0 ] = (short)( newHist[ i - 1 ][ 0 ] - moveSteps );
				break;
			}
		}
		
		historyPositions = newHist;
	}

	/**
	 * Seeds a fresh trail from the current position, each entry moveSteps further behind the
	 * facing direction. Facing down at y 100 with step 3 gives y 100, 97, 94 and so on, so
	 * followers start lined up behind the leader.
	 */
	public final void initHistory(){
		historyPositions = null;
		GameData.updateFollowSpacing(moveSteps);

		historyPositions = new short[ 1 + (GameData.party.length - 1) * GameData.followSpacing ][ 3 ];

		historyPositions[ 0 ][ 0 ] = this.x;
		historyPositions[ 0 ][ 1 ] = this.y;
		historyPositions[ 0 ][ 2 ] = this.direction;

		for (int i = 1; i < historyPositions.length; i++) {
			historyPositions[ i ][ 0 ] = historyPositions[ i - 1 ][ 0 ];
			historyPositions[ i ][ 1 ] = historyPositions[ i - 1 ][ 1 ];
			historyPositions[ i ][ 2 ] = historyPositions[ i - 1 ][ 2 ];

			switch ( direction ) {
			case 0:
				historyPositions[ i ][ 1 ] = (short)( historyPositions[ i - 1 ][ 1 ] - moveSteps );
				break;
			case 1:
				historyPositions[ i ][ 1 ] = (short)( historyPositions[ i - 1 ][ 1 ] + moveSteps );
				break;
			case 2:
				historyPositions[ i ][ 0 ] = (short)( historyPositions[ i - 1 ][ 0 ] + moveSteps );
				break;
			case 3:
				historyPositions[ i ][ 0 ] = (short)( historyPositions[ i - 1 ][ 0 ] - moveSteps );
				break;
			}
		}
	}
	
	
	/**
	 * For names not ending in .png (in any case), it reuses the ImageCache sheet whose sourceName
	 * matches. Otherwise it loads one from the name, loads its images from /battle/role/, and
	 * appends it by growing the array by one. spriteView stays null for .png names.
	 */
	public final void loadImage() {

		spriteView = null;

		String lowerName = imagePath.toLowerCase();

		if(!lowerName.endsWith(".png")){

			String path = imagePath;

			SpriteSheet cached = null;
			boolean found = false;

			for ( int i = 0; ImageCache.entries != null && i < ImageCache.entries.length; ++i ) {
				if ( ImageCache.entries[i].sourceName.equals(path) ) {
					cached = ImageCache.entries[i];
					found = true;
					break;
				}

			}

			if ( !found ) {
				cached = new SpriteSheet();
				cached.load(path);
				cached.loadImages("/battle/role/");

				if ( GameMIDlet.settings.prebuildClips ) {

					cached.buildClips();
				}
				if ( ImageCache.entries == null )
					ImageCache.entries = new SpriteSheet[1];
				else {
					SpriteSheet[] next = new SpriteSheet[ImageCache.entries.length + 1];
					System.arraycopy(ImageCache.entries, 0, next, 0, ImageCache.entries.length);

					ImageCache.entries = next;
				}
				ImageCache.entries[ImageCache.entries.length - 1] = cached;
			}
			spriteView = new SpriteView(cached);
		}
	}
	
	
	/**
	 * Base slot 8 plus twice slot 28 plus each equipped item's defense; items whose type row
	 * starts with 2 add their bonus too. Values 10 and 4 with one such item of defense 5 and bonus
	 * 3 give 10 + 8 + 8 = 26. typeId is a 1-based index into Frame.typeTable.
	 */
	public final int calcPhysicalDef() {
			
			int total = 0;
			
			if(Frame.typeTable == null)
				Frame.loadTypeTable();
			
			total += this.baseStats[8];
			total += this.baseStats[28] << 1;
			

			int equipped = 0;
			
			for(int a = 0 ; a < 8 ; a ++){
				
				if(this.equipment[a] != null){
					if(Frame.typeTable[this.equipment[a].typeId - 1][0] == 2){
						equipped += (equipment[a].bonus+ equipment[a].defense);
					}else{
						
						equipped += this.equipment[a].defense;
					}
				}
			}
			
			total += equipped;
			return total;
	}
	
	/**
	 * Base slots 9 and 15 plus the hit value of each filled slot among the first 8.
	 */
	public final int calcHitBonus() {
			
			int total = 0;
			
			total += this.baseStats[9];
			total += this.baseStats[15];
			
			int equipped = 0;
			
			for(int a = 0 ; a < 8 ; a ++){
				
				if(this.equipment[a] != null){
					
					equipped += this.equipment[a].hit;
				}
			}
			
			total += equipped;
			return total;
	}
	
	
	/**
	 * Base slots 10 and 16 plus the evade value of each filled slot among the first 8.
	 */
	public final int calcEvadeBonus() {
			
		
			int total = 0;
			
			total += this.baseStats[10];
			total += this.baseStats[16];
			int equipped = 0;
			
			for(int a = 0 ; a < 8 ; a ++){
				
				if(this.equipment[a] != null){
					
					equipped += this.equipment[a].evade;
				}
			}
			
			total += equipped;
			return total;
	}
	
	private int hpFromBuffs=0;
    /**
     * Base slot 4 plus five times slot 29 plus equipped HP plus buff HP: values 100 and 3 with 20
     * from gear and no buffs give 135.
     */
    public final int calcMaxHp() {
		
		int total = 0;
		
		
		total += this.baseStats[4];
		total += this.baseStats[29] * 5;
		
		int equipped = 0;
		for(int a = 0 ; a < 8 ; a ++){
			
			if(this.equipment[a] != null){
				equipped += this.equipment[a].hp;
			}
		}
		
		total += equipped;
		
		
		
		// hpFromBuffs is reset and then left holding this call's buff HP total. Every buff slot
		// must be non-null.
		hpFromBuffs = 0;
		if(this.buffs != null){
			for(int b = 0 ; b < this.buffs.length ; b ++){
				
				this.hpFromBuffs += this.buffs[b].hpBonus;
				this.hpFromBuffs += this.buffs[b].maxHpBonus;
			}
		}
		
		total += this.hpFromBuffs;
		return total;
	}
	
    private int mpFromBuffs=0;
	/**
	 * Max MP is baseStats[6] + 5 * baseStats[30] + equipped MP + each buff's mpBonus and
	 * maxMpBonus; mpFromBuffs keeps the buff total.
	 */
	public final int calcMaxMp() {
		int total = 0;
		
		total += this.baseStats[6];
		total += this.baseStats[30] * 5;
		
		
		int equipped = 0;
		for(int a = 0 ; a < 8 ; a ++){
			
			if(this.equipment[a] != null){
				
				equipped += this.equipment[a].mp;
			}
		}
		
		total += equipped;
		
		
		mpFromBuffs = 0;
		if(this.buffs != null){
			for(int b = 0 ; b < this.buffs.length ; b ++){
				
				this.mpFromBuffs += this.buffs[b].mpBonus;
				this.mpFromBuffs += this.buffs[b].maxMpBonus;
			}
		}
		
		total += this.mpFromBuffs;
		
		return total;
	}
	
	
	/**
	 * Base slots 7 and 27 plus equipped magic defense; items whose type row starts with 1 add
	 * their bonus, as calcPhysicalDef does for type 2.
	 */
	public final int calcMagicDef() {
		
		if(Frame.typeTable == null)
			Frame.loadTypeTable();
		
		int total = 0;
		
		total += this.baseStats[7];
		
		total += this.baseStats[27];
		int equipped = 0;
		
		for ( int i = 0; i < 8; ++i ) {
			if ( this.equipment[i] != null ) {
				if(Frame.typeTable[this.equipment[i].typeId - 1][0] == 1){
					
					equipped += (equipment[i].bonus + equipment[i].magicDefense);
				}else{
						equipped += equipment[i].magicDefense;
				}
			}
		}
		total += equipped;
		return total;
	}
	
	
	/**
	 * Zero-size point on the outward edge of the collision box; facing down it is x, y itself. The
	 * other directions need collisionOffset, and an unknown direction gives null.
	 */
	public final Rect getFrontPoint() {
		switch(direction){
		case 0:
			return new Rect(this.x, this.y, 0, 0);
		case 1:
			return new Rect(this.x, this.y + this.collisionOffset.top, 0, 0);
		case 2:
			return new Rect(this.x + this.collisionOffset.left, this.y + this.collisionOffset.top + this.collisionOffset.height / 2, 0, 0);
		case 3:
			return new Rect(this.x + this.collisionOffset.left + this.collisionOffset.width, this.y + this.collisionOffset.top + this.collisionOffset.height / 2, 0, 0);
		}
		return null;
	}

	// box of the same size as the bounds, one step ahead in the facing direction
	public final Rect getFacingBox() {
		Rect box = null;
		Rect bounds = this.getBounds();
		// Bounds at 10, 20 of size 14 facing right give a box at 24, 20 of size 14.
		switch(direction){
		case 0:
			box = new Rect(bounds.left, bounds.top + bounds.height, bounds.width, bounds.height);
			break;
		case 1:
			box = new Rect(bounds.left, bounds.top - bounds.height, bounds.width, bounds.height);
			break;
		case 2:
			box = new Rect(bounds.left - bounds.width, bounds.top, bounds.width, bounds.height);
			break;
		case 3:
			box = new Rect(bounds.left + bounds.width, bounds.top, bounds.width, bounds.height);
			break;
		}
		return box;
	}
	
	
	
	
	/**
	 * Takes one step in the facing direction when needsMove is set. It tests a strip ahead for the
	 * map edge and for collisions, and tries a sideways slide when blocked. A free step records
	 * the leader's trail, moves moveSteps pixels, animates and runs the encounter countdown.
	 */
	public final void moveTowardTarget() {
		
		
		if ( this.needsMove ) {
			
			Rect bbox = this.getBounds();
			this.moveBox = null;
			
			// moveBox is a strip moveSteps thick just past the bounds in the facing direction. It
			// is built only when the step stays inside the map or noClip is on.
			switch ( direction ) {

			case 0:
				if ( y < this.mapHeight - moveSteps || MainCanvas.instance.menuScene.noClip ) {
					this.moveBox = new Rect( bbox.left, bbox.top + bbox.height, bbox.width, this.moveSteps );
				}
				break;
			case 1:
				if ( y > bbox.height + 0 || MainCanvas.instance.menuScene.noClip ) {


					this.moveBox = new Rect( bbox.left, bbox.top - this.moveSteps, bbox.width, this.moveSteps );
				}

					
				break;

			case 2:
				if ( x - width / 2 > 0 || MainCanvas.instance.menuScene.noClip ) {

					this.moveBox = new Rect( bbox.left - moveSteps, bbox.top, this.moveSteps, bbox.height );
				}

					
				break;
			case 3:
				if ( x < this.mapWidth-width/2 || MainCanvas.instance.menuScene.noClip ) {
					this.moveBox = new Rect( bbox.left + bbox.width, bbox.top, this.moveSteps, bbox.height );
				}

				break;
			}
			
			// At the map edge, patrolling actors keep animating in place and others show frame 0.
			if ( this.moveBox == null ) {
				if ( patrolling ) {
					
					if ( MainCanvas.instance.frameCounter % this.actionInterval == 0 ) {
						nextFrame();
					}
				} else {
					
					this.setFrameIndex(0);
				}
			} else {
				
				if ( !flyMode ) {
					// forceMove lets the actor pass through obstacles; flying skips the test.
					if ( !forceMove ) blocked = needsMove ? this.collidesWithAny( this.collisionOffset != null ? this.moveBox : null ) : false;
					else blocked = false;
				}
				
				if ( !flyMode && blocked ) {
					// try to slide around the obstacle by a small sideways offset
					Position slide = null;
					// Probes the same strip shifted 3 pixels across the movement, positive side
					// first. Facing right with the strip 3 pixels lower free, slide is (0, 1), and
					// the actor steps moveSteps down instead of right.
					if ( direction == 2 || direction == 3 ) {
						Rect plusY = new Rect( moveBox.left, moveBox.top + 3, moveBox.width, moveBox.height );
						Rect minusY = new Rect( moveBox.left, moveBox.top - 3, moveBox.width, moveBox.height );

						if ( !collidesWithAny(plusY) ) {
							slide = new Position( 0, 1 );
						} else if ( !collidesWithAny(minusY) ) {
							slide = new Position( 0, -1 );
						}
					} else if ( direction == 1 || direction == 0 ) {
						Rect plusX = new Rect( moveBox.left + 3, moveBox.top, moveBox.width, moveBox.height );
						Rect minusX = new Rect( moveBox.left - 3, moveBox.top, moveBox.width, moveBox.height );

						if ( !collidesWithAny(plusX) ) {
							slide = new Position( 1, 0 );
						} else if ( !collidesWithAny(minusX) ) {
							slide = new Position( -1, 0 );
						}
					}
					
					
					if ( slide != null ) {
						

						// The slide is taken only if the new position stays inside the map on both
						// axes, or noClip is on; otherwise it falls through to the
						// stopped-animation handling below.
						if ( (y + this.moveSteps * slide.y > bbox.height+ 0 && y + this.moveSteps * slide.y < this.mapHeight)
								&& (x + this.moveSteps * slide.x > width/2 + 0 && x + this.moveSteps * slide.x < this.mapWidth-width/2)
								|| MainCanvas.instance.menuScene.noClip ) {
							if ( moveSteps * slide.x != 0 || moveSteps * slide.y != 0 )
								if(this == GameData.party[0]){
									this.shiftHistory();
								}

							super.move( moveSteps * slide.x, slide.y * moveSteps );
							
							
							if ( MainCanvas.instance.frameCounter % this.actionInterval == 0 ) {
								nextFrame();
							}
							return;
						}
					} else if ( forceMove ) {
						forceMove = false;
						attacking = false;
						
						MainCanvas.instance.menuScene.onActorEvent(6);
						
						this.setFrameIndex( 0 );
					
						return;
					}
					
					
					
					if ( patrolling ) {
						if ( MainCanvas.instance.frameCounter % this.actionInterval == 0 ) {
							nextFrame();
						}
					} else {
						this.setFrameIndex( 0 );
					}
				} else {
					
					// The leader's trail records the pre-move position, so followers step into it.
					if(this == GameData.party[0]){
						this.shiftHistory();
					}
					
					switch ( direction ) {
					case 0:
						
						super.move( 0, this.moveSteps);
						break;
					case 1:
						
						super.move( 0, -this.moveSteps);
						break;
					case 2:

						super.move( -this.moveSteps, 0 );
						break;
					case 3:

						super.move( this.moveSteps, 0);
						break;
					}
					
					if ( MainCanvas.instance.frameCounter % this.actionInterval == 0 ) {
						nextFrame();

					}
					
					// random encounter countdown while the leader walks
					if(this == GameData.party[0] && GameData.encounterRate > 0 && !MainCanvas.instance.menuScene.noClip && !moveRequested){
						
						
						// a / 42949672 is at most 50 for a non-negative int, so the countdown
						// starts between 100 and 150 steps.
						if(encounterSteps == -1){
							
							Random r = new Random();
							r.setSeed(System.currentTimeMillis());	
							int a = r.nextInt();
							a = Math.abs(a);
							
							encounterSteps = a / 42949672 + 100;
						}else if(encounterSteps > 0){
							
							encounterSteps--;
						}else{
							 
							// Reaching 0 resets to -1 so the next step draws a fresh count. The
							// encounter fires only in area type 2 and when the actor is neither
							// attacking nor forced.
							encounterSteps = -1;
							if(MainCanvas.instance.menuScene.areaType == 2 && !MainCanvas.instance.menuScene.noClip
									 && !attacking && !forceMove){
								
								MainCanvas.instance.menuScene.startEncounter();
							}
						}
					}
				}
				
			}
		}
	}
	

	
	
	
	
	
	/**
	 * Steps forward once and stops at the last frame instead of wrapping.
	 */
	public void advanceOne() {
		byte oldFrame = frameIndex;
		
		if ( frameIndex < this.frameCount() - 1 ) {
			++frameIndex;
		}			
		if ( oldFrame != frameIndex )
			updateFrameCell();
	}

	
	/**
	 * No range check: the index must fall within the current direction's row of frameTable when
	 * one exists.
	 */
	public void setFrameIndex(int index) {
		frameIndex = (byte)index;
		updateFrameCell();	
	}

}
