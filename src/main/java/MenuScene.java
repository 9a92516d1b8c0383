/*
 * load builds the world from the map file: tile layers, terrain boxes, the party, NPCs and
 * blocking sprites, then starts the music and sets active. Input arrives through keyPressed,
 * keyReleased and pointerPressed and is ignored until loaded is set. fire takes off or lands and
 * offers the flight purchase when take-off is refused. paint advances the world only while active,
 * so the debug menu from toggleMenu freezes it, and startEncounter hands over to a GameScene in
 * state 3.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

/**
 * The world (state 4): the tile map, the party walking or flying on it, NPCs and encounters. It
 * loads through MenuLoader and shows the loading screen until loaded. Each paint runs
 * Screen.gameSpeed updates, then draws the map, the ground layer and the sky layer at the view.
 */
public final class MenuScene {
	/**
	 * Header: columns, rows, (unused), area type. Image refs name tile pages under /map/; all tile
	 * frames have the same size. One cell group per tile layer, cells are (column, row, tile id).
	 * Box groups: 0 terrain, 1 NPCs (foot position and frame size), 2 blocking sprites (foot
	 * position).
	 */
	static final String MAP_PATH = "/map/world.map";
	static final String MUSIC_PATH = "/sound/world.mid";

	private p swordImage, swordRedImage, logoImage;
	/**
	 * Volatile, so a write from another thread shows in the next paint or input call, which all
	 * check it first.
	 */
	public volatile boolean loaded;
	public RandomMover mover;
	/**
	 * Top-left of the view in map pixels, clamped by update so the view stays inside the map.
	 */
	public int viewX, viewY;
	public short mapWidth, mapHeight;
	public byte areaType;
	public SpriteLayer groundLayer = new SpriteLayer(), skyLayer = new SpriteLayer();
	/**
	 * busy blocks the purchase offer in fire and is cleared by onActorEvent; active is false while
	 * the debug menu is open.
	 */
	public boolean busy, active, noClip;
	public byte mode = 1;
	private TileMap[] tileMaps;
	private NpcActor[] npcs;
	/**
	 * The mapped action of the direction key being held, or 0 when none is held.
	 */
	private int heldAction;
	/** The world's tune, closed when the game ends. */
	public final MidiPlayer music = new MidiPlayer();

	static void setSwordImage(MenuScene menu, p image) { menu.swordImage = image; }
	static void setSwordRedImage(MenuScene menu, p image) { menu.swordRedImage = image; }
	static void setLogoImage(MenuScene menu, p image) { menu.logoImage = image; }

	public final void load() {
		ResourceReader reader = new ResourceReader();
		reader.setPath(MAP_PATH);
		reader.loadHeader();
		reader.loadImageRefs();
		reader.loadTileFrames();
		reader.loadCellGroups();
		reader.loadCellBoxes();
		this.areaType = reader.areaType;
		for (int i = 0; i < reader.imageRefs.length; i++) {
			reader.imageRefs[i].image = ImageLoader.loadImage("/map/" + reader.imageRefs[i].name);
		}
		// The tile size comes from frame 0 only: a 40 by 30 map of 16 px tiles is 640 by 480
		// pixels, and the cast to short wraps sizes above 32767.
		int tileW = reader.tileFrames[0].srcW, tileH = reader.tileFrames[0].srcH;
		this.mapWidth = (short)(reader.width * tileW);
		this.mapHeight = (short)(reader.height * tileH);
		this.tileMaps = new TileMap[reader.cellGroups.length];
		for (int i = 0; i < this.tileMaps.length; i++) {
			StateFlags[] cells = reader.cellGroups[i];
			this.tileMaps[i] = new TileMap(reader.tileFrames, reader.imageRefs, reader.width, reader.height, tileW, tileH, cells.length);
			// Every cell is set before load, which runs once per layer.
			for (int c = 0; c < cells.length; c++) this.tileMaps[i].setCell(cells[c].column, cells[c].row, cells[c].tileId);
			this.tileMaps[i].load();
		}
		// Cleared first, so boxes from an earlier load do not stay.
		CollisionBoxList.clear();
		for (int i = 0; i < reader.cellBoxes[0].length; i++) {
			Box box = reader.cellBoxes[0][i];
			CollisionBoxList.add(new Rect(box.left, box.top, box.width, box.height));
		}

		// The party starts in the middle of the map, the leader first; followers stand on its trail.
		GameData.party = new BattleActor[GameData.walkSprites.length];
		for (int i = 0; i < GameData.party.length; i++) {
			SpritePlayer member = new SpritePlayer();
			// Counts from 1, so member i uses walkSprites[memberNumber - 1].
			member.memberNumber = (byte)(i + 1);
			member.layer = 1;
			member.setAnimation(SpLibCache.getOrCreate(GameData.walkSprites[i][0], GameData.walkSprites[i][1]));
			member.setCenteredBox(true);
			member.setPosition(this.mapWidth / 2, this.mapHeight / 2);
			member.mapWidth = this.mapWidth;
			member.mapHeight = this.mapHeight;
			GameData.party[i] = member;
			this.groundLayer.add(member);
		}
		// The trail must exist before updateFollowers reads it.
		GameData.party[0].initHistory();
		// The party rides from the start, so flying needs only the purchase.
		GameData.rideMode = 1;
		GameData.updateFollowers();

		p npcImage = ImageLoader.loadImage("/map/npc.png");
		this.npcs = new NpcActor[reader.cellBoxes[1].length];
		for (int i = 0; i < this.npcs.length; i++) {
			Box box = reader.cellBoxes[1][i];
			// Box group 1 gives each NPC's foot position and frame size; all NPCs share one image.
			NpcActor npc = new NpcActor(npcImage, box.width, box.height);
			npc.setPosition(box.left, box.top);
			npc.mapWidth = this.mapWidth;
			npc.mapHeight = this.mapHeight;
			npc.moveSteps = 1;
			npc.inBattle = true;
			this.groundLayer.add(npc);
			npc.startPath();
			this.npcs[i] = npc;
		}
		p blockImage = ImageLoader.loadImage("/map/tree.png");
		for (int i = 0; i < reader.cellBoxes[2].length; i++) {
			ImageSprite sprite = new ImageSprite(blockImage);
			sprite.layer = 2;
			// Each blocking sprite takes the whole image's size.
			sprite.width = (short)blockImage.getWidth();
			sprite.height = (short)blockImage.getHeight();
			sprite.setPosition(reader.cellBoxes[2][i].left, reader.cellBoxes[2][i].top);
			this.groundLayer.add(sprite);
		}
		// The world opens on the ground, with the same label state that fire sets after landing.
		MapMode.set(1);
		SelectionManager.setState(1);
		this.active = true;
		this.music.load(MUSIC_PATH);
		this.music.play();
	}

	public final void paint(o g) {
		int w = MainCanvas.instance.getWidth(), h = MainCanvas.instance.getHeight();
		g.g(0, 0, w, h);
		g.setColor(0);
		g.f(0, 0, w, h);
		// Returns before tileMaps, which stays null until load, is used.
		if (!this.loaded) {
			// Loading screen: the logo, and below it the sword, turning red every eighth frame.
			if (this.logoImage != null) g.a(this.logoImage, w / 2, h / 2, 3);
			p sword = MainCanvas.instance.frameCounter / 8 % 2 == 0 ? this.swordImage : this.swordRedImage;
			if (sword != null) g.a(sword, w / 2, h / 2 + 40, 3);
			return;
		}
		// With gameSpeed 2 each frame runs two steps; no step runs while the debug menu is open.
		for (int i = 0; this.active && i < Screen.gameSpeed; i++) update(w, h);

		// Tile maps draw in map coordinates under a translation that is undone before the layers,
		// which get the view region instead.
		g.translate(-this.viewX, -this.viewY);
		for (int i = 0; i < this.tileMaps.length; i++) this.tileMaps[i].paint(g);
		g.translate(this.viewX, this.viewY);
		this.groundLayer.setRegion(this.viewX, this.viewY, w, h);
		this.groundLayer.paint(g, 0, 0);
		this.skyLayer.setRegion(this.viewX, this.viewY, w, h);
		this.skyLayer.paint(g, 0, 0);

		g.setColor(0xFFFFFF);
		if (!this.active) {
			// The debug menu: the terrain boxes and the leader's place.
			g.translate(-this.viewX, -this.viewY);
			CollisionBoxList.drawBoxes(g);
			g.translate(this.viewX, this.viewY);
			g.setColor(0xFFFFFF);
			g.drawString("MENU x " + GameData.party[0].x + " y " + GameData.party[0].y + " speed " + Screen.gameSpeed, 2, 2);
		}
		if (GameMIDlet.settings.showFps) g.drawString("fps " + MainCanvas.instance.fps, 2, h - 16);
		// The touch label sits in the bottom-right corner.
		HudLabel label = SelectionManager.findLabelAt(Screen.width - 1, Screen.height - 1);
		if (label != null) {
			g.setColor(label.type == 1 ? 0x3080FF : label.type == 3 ? 0xC08030 : 0x808080);
			g.f(label.bounds.left, label.bounds.top, label.bounds.width, label.bounds.height);
			g.setColor(0xFFFFFF);
			g.e(label.bounds.left, label.bounds.top, label.bounds.width - 1, label.bounds.height - 1);
		}
	}

	/** One world step: the leader walks or hovers, NPCs follow their paths, the view follows the leader. */
	private void update(int w, int h) {
		BattleActor leader = GameData.party[0];
		leader.moveTowardTarget();
		leader.updateMove();
		for (int i = 0; i < this.npcs.length; i++) this.npcs[i].followPath();
		// A 640 px map, a 320 px screen and the leader at x 600 give min(440, 320) = 320; at x 100
		// they give max(0, -60) = 0; a map narrower than the screen keeps viewX at 0.
		this.viewX = Math.max(0, Math.min(leader.x - w / 2, this.mapWidth - w));
		this.viewY = Math.max(0, Math.min(leader.y - h / 2, this.mapHeight - h));
		// Sorted after every move of the step.
		this.groundLayer.sortByY();
	}

	/** Direction (0 down, 1 up, 2 left, 3 right) of a mapped key, or -1. */
	private static int direction(int action) {
		switch (action) {
			case 6: return 0;
			case 1: return 1;
			case 2: return 2;
			case 5: return 3;
		}
		return -1;
	}

	/** A direction key starts the leader walking that way; fire takes off or lands. */
	public final void keyPressed(int keyCode) {
		if (!this.loaded || !this.active) return;
		int action = KeyMapper.mapKey(keyCode);
		// With the keys set in GameMIDlet.startApp, DOWN maps to 6, which walks direction 0.
		if (direction(action) >= 0) {
			this.heldAction = action;
			GameData.party[0].setDirection(direction(action));
			GameData.party[0].needsMove = true;
		} else if (action == 8) {
			fire();
		}
	}

	/** Releasing the direction key held stops the party. */
	public final void keyReleased(int keyCode) {
		// Only the held direction key stops the party, so releasing any other key does nothing;
		// all members drop back to frame 0.
		if (this.loaded && KeyMapper.mapKey(keyCode) == this.heldAction) {
			this.heldAction = 0;
			GameData.party[0].needsMove = false;
			for (int i = 0; i < GameData.party.length; i++) GameData.party[i].setFrameIndex(0);
		}
	}

	private void fire() {
		BattleActor leader = GameData.party[0];
		if (leader.flyActive) leader.landDown();
		else {
			leader.flyUp();
			// Refused while riding, free and not busy: flight is not bought yet, so offer it.
			if (!leader.flyActive && GameData.rideMode == 1 && GameData.flyEnabled && !this.busy) GameMIDlet.instance.buyFlight();
		}
		// The label state follows the outcome: 2 while flying and 1 on the ground, including after
		// a refused take-off.
		SelectionManager.setState(leader.flyActive ? 2 : 1);
	}

	/** A tap on the touch label does what the fire key does. */
	public final void pointerPressed(int x, int y) {
		if (this.loaded && this.active && SelectionManager.findLabelAt(x, y) != null) {
			// Holds the canvas object's lock, so fire does not interleave with other code
			// synchronized on that object.
			synchronized (MainCanvas.instance) { fire(); }
		}
	}

	public final void pointerDragged(int x, int y) {
	}

	/** Opens or closes the debug menu; the world stands still while it is open. */
	public final void toggleMenu() {
		if (this.loaded) this.active = !this.active;
	}

	public final void setMode(int mode) {
		this.mode = (byte)mode;
	}

	/** 2: a play-once animation ended; 6: a forced move was blocked. Either ends the busy state. */
	public final void onActorEvent(int event) {
		// Any event clears busy; the event number is not checked.
		this.busy = false;
	}

	/** Stops the party and opens the encounter scene (state 3). */
	public final void startEncounter() {
		// The held key is dropped, so the party stands still when the world comes back.
		this.heldAction = 0;
		GameData.party[0].needsMove = false;
		GameScene scene = new GameScene();
		new SplashLoader(scene);
		// The scene is stored before the state changes, so it is in place by the time state 3 is
		// set.
		MainCanvas.instance.gameScene = scene;
		MainCanvas.screenState = 3;
	}
}
