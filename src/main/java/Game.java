/*
 * Drives the whole game: a thread calls step and then repaint about every frameTime milliseconds,
 * and step and paint both switch on scene to run the map, the battle or the menus. Key events from
 * the canvas become bit masks handed to KeyState, which the scenes then read. The map keeps its
 * entities in one array indexed by template id, with entityIds listing the slots in use, and
 * heroes holds the party's Hero objects out of that same array. A save writes gold, cards, party,
 * materials, tasks and flags in a fixed order, and a load reads them back in that order into a
 * freshly built world.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: the frame loop, the keys, the scenes (2 title, 3 a menu over the map, 4 map,
 * 5 after a lost battle, 6 battle, 8 after a story battle), the entities of the map, the camera,
 * fades, music state and the record store.
 */
public final class Game extends Canvas implements Runnable {

	/**
	 * Map cells are TILE pixels square; alignPosition and the encounter test both measure in this
	 * unit.
	 */
	public static final int TILE = 16;

	public static byte scene;
	public static boolean running;
	public static boolean musicOn = true;
	/**
	 * Track now playing, or -1 before the first playMusic; a different id stops this track first.
	 */
	public static int bgmId = -1;
	public static int lastMusicId = -1;
	public static final int defaultSlot = 1;
	public static Image bgImage;
	public static int timeUnit = 1000;
	public static short selectedSkill = 0;
	public static int shopId = 1;
	public static boolean showNames;
	/**
	 * One byte per template id; a value of 1 marks that encounter as done, so it no longer starts
	 * a battle and clearEntities hides it.
	 */
	public static byte[] flags = new byte[64];
	public static int frameCount;
	public static int frameTime = 50;

	// tasks: name and "#stage.text#stage.text" pairs, state (0 shown), progress (1 open, 99 done, 100 handed in)
	public static final String[] taskTexts = { "寻找灵药", "#1.村长病重，去山里找到灵芝。#99.灵芝已找到，回村交给村长。#100.村长已经康复。",
			"除妖", "#1.山路上有妖怪出没，打败它们。#99.妖怪已除，回村报告。#100.村民们安心了。" };
	/**
	 * Both arrays are sized from taskTexts, two strings per task, so the two tasks give length 2;
	 * a load reads raw bytes into taskStates, so its length must not change between a save and a
	 * load.
	 */
	public static byte[] taskStates = new byte[taskTexts.length / 2];
	public static short[] taskProgress = new short[taskTexts.length / 2];

	// entities
	public static short[][] templates;
	/**
	 * Indexed by template id, so slots of skipped templates stay null; loop over
	 * entityIds[0..entityCount) rather than over this array.
	 */
	public static Entity[] entities;
	public static short[] entityIds = new short[32];
	public static int entityCount;
	public static short[] partyIds = new short[3];
	public static int partySize;
	public static Hero[] heroes;
	public static SpriteSheet[] spriteSets;

	// map, camera, fades
	public static Screen map;
	public static int fieldX;
	public static int fieldY;
	public static int[] cameraPos = new int[2];
	public static int cameraMode;
	/**
	 * Template id of the encounter the leader stood on last frame, or -1; stepMap compares against
	 * it so standing still on an encounter does not start a second battle.
	 */
	private static int lastEncounter = -1;
	private static int shakeDir;
	private static int shakeTime;
	private static int fadeDir;
	private static int fadeTime;
	private static int fadeLength;

	/**
	 * Each spark is {kind, x, y, dx, dy, frames left}.
	 */
	private static Vector sparks = new Vector();

	/**
	 * The UI, the spawn points and the sprites are loaded before the title scene is chosen, and
	 * the frame thread starts last, so step and paint never run on a half-built game.
	 */
	public Game() {
		setFullScreenMode(true);
		GameMenu.loadUi();
		GameMenu.loadResources();
		BattleScene.spawnPoints = BattleScene.buildSpawnPoints();
		loadSprites();
		bgImage = Image.createImage(240, 320);
		Graphics g = bgImage.getGraphics();
		g.setColor(0x203050);
		g.fillRect(0, 0, 240, 320);
		changeScene((byte) 2);
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				// A Throwable from one frame is printed and the loop goes on with the next frame.
				KeyState.update();
				step();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// The sleep fills out the frame: with frameTime 50 and 12 ms of work it sleeps 38 ms;
			// an overlong frame still sleeps 1 ms.
			long left = frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 1 ? left : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// ---- keys ----

	/** The code KeyState.keyMask takes: 1-4 UP/DOWN/LEFT/RIGHT, 5 FIRE, 6/7 soft keys, digits, '*' and '#'. */
	private int codeOf(int keyCode) {
		// Digits 48 to 57, '*' (42) and '#' (35) keep their own codes; the soft keys -6 and -7
		// become 6 and 7, and other keys go through the game actions, with 0 when there is none.
		if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
			return keyCode;
		}
		if (keyCode == -6) {
			return 6;
		}
		if (keyCode == -7) {
			return 7;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
		}
		return 0;
	}

	/**
	 * The key's bit is added to the bits already down, so held keys stay held.
	 */
	protected void keyPressed(int keyCode) {
		KeyState.push(KeyState.currentState | KeyState.keyMask(codeOf(keyCode)));
	}

	// MicroEmulator releases '#' and '*' typed as Shift+3 and Shift+8 as 3 and 8,
	protected void keyReleased(int keyCode) {
		int shifted = KeyState.keyMask(keyCode == 51 ? 35 : keyCode == 56 ? 42 : 0);
		KeyState.push(KeyState.currentState & ~(KeyState.keyMask(codeOf(keyCode)) | shifted));
	}

	// and then hands their next press on as a repeat: a repeat of a key that is not down is a press.
	protected void keyRepeated(int keyCode) {
		if ((KeyState.currentState & KeyState.keyMask(codeOf(keyCode))) == 0) {
			keyPressed(keyCode);
		}
	}

	// ---- scenes ----

	private static void step() {
		// The fade and shake timers count down here once a frame, before the scene's own step; the
		// map, menus and battle each get their own step below.
		frameCount++;
		if (fadeTime > 0) {
			fadeTime--;
		}
		if (shakeTime > 0) {
			shakeTime--;
			// While shaking, the x offset alternates between 0 and 3 pixels in shakeDir, and it is
			// back at 0 when shakeTime reaches 0.
			cameraPos[0] = shakeTime % 2 == 0 ? 0 : shakeDir * 3;
		}
		stepSparks();
		switch (scene) {
			case 4:
				stepMap();
				break;
			case 6:
				BattleScene.updateBattle();
				break;
			default:
				GameMenu.updateCurrent();
				break;
		}
	}

	/**
	 * Scenes 3 and 4 both draw the map, so a menu opened from the map is drawn on top of it; the
	 * sparks and the fade are drawn last, above every scene.
	 */
	protected void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setFont(Fonts.main);
		switch (scene) {
			case 3:
			case 4:
				drawMap(g);
				GameMenu.drawSelectionStack(g);
				break;
			case 6:
				BattleScene.paintBattle(g);
				GameMenu.drawSelectionStack(g);
				break;
			default:
				drawBackdrop(g, 0);
				GameMenu.drawSelectionStack(g);
				break;
		}
		drawSparks(g);
		drawFade(g);
	}

	/**
	 * Leaving battle releases it before anything else; scene 5 goes on to the title and scene 8
	 * goes straight back to the map with no other setup.
	 */
	public static final void changeScene(byte next) {
		if (scene == 6 && next != 6) {
			BattleScene.releaseBattle();
		}
		KeyState.reset();
		switch (next) {
			case 2:
				scene = 2;
				GameMenu.pushSelection(0);
				playMusic(0);
				return;
			case 5:
				changeScene((byte) 2);
				return;
			case 8:
				scene = 4;
				return;
			default:
				scene = next;
		}
	}

	/**
	 * Only a new game runs init on each hero; a loaded game takes the heroes' info and stats from
	 * the record instead.
	 */
	public static final void newGame(int slot) {
		newWorld();
		for (int i = 0; i < partySize; i++) {
			heroes[i].init();
		}
		for (int i = 0; i < GameData.startTasks.length; i++) {
			Hero.recordTask(GameData.startTasks[i]);
			taskProgress[GameData.startTasks[i]] = 1;
		}
		heroes[0].addGold(GameData.startGold);
		enterWorld();
	}

	/** Builds the map's entities from the templates; the heroes are made but not set up. */
	private static void newWorld() {
		// Resets every piece of shared state a save stores, so a load starts from nothing rather
		// than from the last game played.
		templates = GameData.templates;
		entities = new Entity[templates.length];
		Hero.cardsByKey.clear();
		Hero.stackByKey.clear();
		Hero.taskIds.removeAllElements();
		Hero.nextKey = 0;
		Hero.gold = 0;
		for (int i = 0; i < Hero.materialCounts.length; i++) {
			Hero.materialCounts[i] = 0;
			Hero.materialFlags[i] = 0;
		}
		flags = new byte[64];
		taskStates = new byte[taskStates.length];
		taskProgress = new short[taskProgress.length];
		entityCount = 0;
		partySize = 0;
		Vector party = new Vector();
		for (short id = 0; id < templates.length; id++) {
			// Templates of kind 1 are monsters; they are made only when a battle needs them, so
			// they have no map slot.
			if (templates[id][0] == 1) {
				continue;
			}
			Entity e = spawn(templates[id], true);
			entities[id] = e;
			entityIds[entityCount++] = id;
			if (e instanceof Hero) {
				partyIds[partySize++] = id;
				party.addElement(e);
			}
		}
		heroes = new Hero[partySize];
		party.copyInto(heroes);
		map = new Screen();
	}

	/** Puts the party on the map: the first hero led by the keys, the others following it. */
	private static void enterWorld() {
		for (int i = 0; i < partySize; i++) {
			Hero hero = heroes[i];
			// Flag 8 makes stepMap update an entity and flag 16 makes drawMap draw it; the leader
			// also gets flag 8192 and each follower gets 16384, with the hero before it as its
			// partner.
			hero.flags = 8 | 16;
			hero.setFlag(i == 0 ? 8192 : 16384);
			hero.partner = i == 0 ? null : heroes[i - 1];
			hero.historyCount = 0;
			hero.setState((short) 0);
		}
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[entityIds[i]];
			if (e instanceof BattleScene && flags[entityIds[i]] != 1) {
				e.setFlag(8 | 16);
			}
		}
		resetView();
		scene = 4;
		playMusic(1);
	}

	/** A new entity of the template's class (info[0]: 0 hero, 1 monster, 2 encounter, 3 table), set up. */
	public static final Entity spawn(short[] template, boolean keep) {
		// The class comes from template[0]; info is a copy of the template, so changes to a unit
		// never reach GameData.templates.
		Entity e;
		switch (template[0]) {
			case 0:
				e = new Hero();
				break;
			case 1:
				e = new Enemy();
				break;
			case 2:
				e = new BattleScene();
				break;
			default:
				e = new StatTable();
				break;
		}
		e.flags = 8 | 16;
		e.info = new short[template.length];
		System.arraycopy(template, 0, e.info, 0, template.length);
		// Heroes are left without init here; newGame or loadGame fills their stats.
		if (!(e instanceof Hero)) {
			e.init();
		}
		return e;
	}

	public static final Entity getEntity(int id) {
		return entities[id];
	}

	/** Drops the monsters of the last battle and shows the map's entities again. */
	public static final void clearEntities() {
		// Encounters marked done in flags get flags 0, which stops both updating and drawing; the
		// others get 8 | 16 again.
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[entityIds[i]];
			if (e instanceof BattleScene) {
				e.flags = flags[entityIds[i]] == 1 ? 0 : 8 | 16;
			}
		}
	}

	public static final void resetCamera() {
		cameraPos[0] = 0;
		cameraPos[1] = 0;
		shakeTime = 0;
	}

	public static final void resetWorld() {
		resetCamera();
		resetView();
	}

	// ---- map ----

	private static void stepMap() {
		// Each of these keys opens a menu over the map as scene 3 and ends the frame, so nothing
		// on the map moves while it opens.
		if (KeyState.isPressed(131072)) {
			GameMenu.setPlayer(heroes[0]);
			GameMenu.pushSelection(101);
			scene = 3;
			return;
		}
		if (KeyState.isPressed(65536)) {
			GameMenu.pushSelection(108);
			scene = 3;
			return;
		}
		if (KeyState.isPressed(32768) || KeyState.isPressed(16)) {
			GameMenu.pushSelection(KeyState.isPressed(16) ? 88 : 107);
			scene = 3;
			return;
		}
		if (KeyState.isPressed(16384)) {
			showNames = !showNames;
		}
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[entityIds[i]];
			if (e.hasFlag(8)) {
				e.update();
			}
		}
		Hero leader = heroes[0];
		resetView();
		int touched = -1;
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[entityIds[i]];
			// A hit needs both axes within one TILE of the leader; with several hits the encounter
			// latest in entityIds wins.
			if (e instanceof BattleScene && e.hasFlag(8) && flags[entityIds[i]] != 1 && Math.abs(e.info[8] - leader.info[8]) < TILE
					&& Math.abs(e.info[9] - leader.info[9]) < TILE) {
				touched = entityIds[i];
			}
		}
		// a battle starts when the leader steps onto an encounter, not while it stays there
		if (touched != lastEncounter) {
			lastEncounter = touched;
			if (touched != -1) {
				BattleScene scene = (BattleScene) entities[touched];
				scene.refreshScene();
				BattleScene.resetBattle();
				BattleScene.setEncounterId(touched);
				Game.scene = 6;
			}
		}
	}

	/** Whether a unit may stand at (x, y) of the map. */
	public static final boolean isFree(int x, int y) {
		// With no map yet, every point counts as free.
		return map == null || map.isFree(x, y);
	}

	/** The view follows the leading hero, inside the map. */
	public static final void resetView() {
		if (heroes == null || map == null) {
			return;
		}
		// Centres the 240 by 320 view on the leader and keeps it inside the map: with the leader
		// at x 100 the view starts at 0, and on a 480-wide map a leader at x 400 gives 280, held
		// to 240.
		fieldX = clamp(heroes[0].info[8] - 120, map.width() - 240);
		fieldY = clamp(heroes[0].info[9] - 160, map.height() - 320);
	}

	private static int clamp(int v, int max) {
		return v > max ? max : v < 0 ? 0 : v;
	}

	private static void drawMap(Graphics g) {
		map.drawLayout(g, fieldX, fieldY, false);
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[entityIds[i]];
			if (e.hasFlag(16)) {
				e.drawAt(g, e.info[8] - fieldX, e.info[9] - fieldY);
			}
		}
	}

	// ---- camera and fades ----

	public static final void setCameraMode(int mode) {
		cameraMode = mode;
	}

	/** The view does not follow a target: it stays where it is. */
	public static final void setCameraTarget(int target) {
	}

	/** Shakes the view sideways (dir -1 or 1) for a number of frames (at most 10). */
	public static final void moveCamera(int dir, int frames) {
		// A longer request is cut to 10 frames, so 25 frames of shaking become 10.
		shakeDir = dir;
		shakeTime = frames > 10 ? 10 : frames;
	}

	/** Starts a fade: dir -1 from black, 1 to black, over the given frames. */
	public static final void setFade(int dir, int frames) {
		fadeDir = dir;
		fadeTime = frames;
		fadeLength = frames;
	}

	public static final boolean fadeDone() {
		return fadeTime == 0;
	}

	/** Draws the fade over the screen. */
	public static final void drawFade(Graphics g) {
		if (fadeTime > 0) {
			// part counts up toward black when fadeDir is 1 and down from black otherwise; with
			// fadeLength 10 and fadeTime 4, fading to black gives part 6 and an alpha of 255 * 6 /
			// 10 = 153.
			int part = fadeDir < 0 ? fadeTime : fadeLength - fadeTime;
			Config.fillRect(g, 0, 0, 240, 320, (255 * part / fadeLength) << 24);
		}
	}

	public static final void drawBackdrop(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static final void setViewport(int x, int y, int w, int h) {
		Fonts.viewport[1] = x;
		Fonts.viewport[2] = y;
		Fonts.viewport[3] = w;
		Fonts.viewport[4] = h;
	}

	// ---- title effects: plain blocks drifting down over the rect ----

	public static final void spawnSparks(int kind, int count, int life, int[] rect) {
		for (int i = 0; i < count; i++) {
			// A spark starts at a random x across the rect at its top edge, drifts -1 to 1 pixels
			// sideways and 1 to 3 pixels down each frame, and lives for life frames.
			sparks.addElement(new int[] { kind, rect[1] + Config.randomInt(rect[3]), rect[2], Config.randomInt(3) - 1,
					1 + Config.randomInt(3), life });
		}
	}

	private static void stepSparks() {
		// The loop runs backwards so removing a spark does not skip the next one; every spark goes
		// as soon as the scene is not the title.
		for (int i = sparks.size() - 1; i >= 0; i--) {
			int[] s = (int[]) sparks.elementAt(i);
			s[1] += s[3];
			s[2] += s[4];
			if (--s[5] <= 0 || scene != 2) {
				sparks.removeElementAt(i);
			}
		}
	}

	private static void drawSparks(Graphics g) {
		for (int i = 0; i < sparks.size(); i++) {
			int[] s = (int[]) sparks.elementAt(i);
			g.setColor(s[0] == 1 ? 0xFFC0E0 : s[0] == 2 ? 0xFFFF80 : 0xC0E0FF);
			g.fillRect(s[1], s[2], 3, 3);
		}
	}

	// ---- pictures ----

	public static final void drawIcon(Graphics g, byte set, int piece, int x, int y, short[] palette) {
		// Nothing is drawn unless the set exists and the piece is in its range.
		if (spriteSets != null && set < spriteSets.length && spriteSets[set] != null && piece >= 0 && piece < spriteSets[set].pieceCount) {
			spriteSets[set].drawWithAlts(g, piece, 0, x, y, false, palette);
		}
	}

	public static final void drawSprite(Graphics g, Image image, short sx, short sy, short w, short h, int x, int y, int anchor,
			short transform) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	/** The sprite sets and the Frame pictures they point at, from sprites.bin. */
	private static void loadSprites() {
		// sprites.bin holds the Frame tables, then the sprite sets that refer to them, then the
		// level data, and they are read in that order; on any failure a message is printed and
		// whatever was read before the failure stays in place.
		try {
			DataInputStream dis = openStream("sprites.bin");
			Frame[] frames = new Frame[dis.readShort()];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = Frame.load(dis);
			}
			SpriteSheet.setTables(frames);
			spriteSets = new SpriteSheet[dis.readShort()];
			for (int i = 0; i < spriteSets.length; i++) {
				spriteSets[i] = SpriteSheet.load(dis);
			}
			LevelData.load(dis);
			dis.close();
		} catch (Exception e) {
			System.out.println("readSprites()");
		}
	}

	public static final DataInputStream openStream(String name) {
		return new DataInputStream(Game.class.getResourceAsStream("/" + name));
	}

	public static final String getString(short id) {
		return GameData.strings[id];
	}

	// ---- sound ----

	/** Starts music track id and keeps it as the current one. */
	public static final void playMusic(int id) {
		// Asking again for the track already playing does not stop it first; the track is recorded
		// even with music off, so it can be started later.
		if (bgmId != id) {
			Music.stopTrack(bgmId);
		}
		bgmId = id;
		lastMusicId = id;
		if (musicOn) {
			Music.playTrack(id, -1, true);
		}
	}

	/** A menu opens over the map: its music stops until the menu gives the map back (playMusic(lastMusicId)). */
	public static final void pauseMusic() {
		// Stops the music; the track to come back to is kept in lastMusicId.
		lastMusicId = bgmId;
		Music.stop();
	}

	public static final void playSound(int id, int length) {
		Music.playTrack(id, 1, false);
	}

	// ---- record store ----

	public static final boolean hasRecord(String name, int slot) {
		return readRecord(name, slot) != null;
	}

	/**
	 * The config store holds only the music switch; any other name holds a whole game from
	 * saveGame.
	 */
	public static final boolean saveRecord(String name, int slot) {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			if (name.equals("RMS_CONFIG_DREAM")) {
				dos.writeBoolean(musicOn);
			} else {
				saveGame(dos);
			}
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(name, true);
			// Empty records are added until the slot exists; record ids start at 1, so slot 2 in a
			// new store first gets ids 1 and 2 added.
			while (rs.getNumRecords() < slot) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(slot, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStore(rs);
		}
	}

	/** The record as a stream, or null when there is none. */
	public static final DataInputStream readRecord(String name, int slot) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(slot);
			// Any failure, including a missing store or slot, gives null; Bootstrap then falls
			// back to music on.
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static final void loadSlot(int slot) {
		// When there is no record the stream is null, so loadGame throws and the title scene comes
		// back.
		DataInputStream dis = readRecord("RMS_GAME_DREAM", slot);
		try {
			newWorld();
			loadGame(dis);
			enterWorld();
		} catch (Exception e) {
			changeScene((byte) 2);
		}
	}

	/**
	 * loadGame reads these fields in exactly this order; adding or moving one changes the meaning
	 * of every field after it.
	 */
	private static void saveGame(DataOutputStream dos) throws Exception {
		dos.writeInt(heroes[0].getGold());
		dos.writeShort(Hero.nextKey);
		writeCards(dos, Hero.cardsByKey);
		writeCards(dos, Hero.stackByKey);
		for (int i = 0; i < partySize; i++) {
			Hero hero = heroes[i];
			writeShorts(dos, hero.info);
			writeShorts(dos, hero.stats);
			// Five equipment slots are written, the same count loadGame reads.
			for (int k = 0; k < 5; k++) {
				dos.writeInt(hero.equipSlots[k]);
			}
			for (int k = 0; k < hero.slots.length; k++) {
				writeInts(dos, hero.slots[k] == null ? new int[0] : hero.slots[k].props);
			}
		}
		writeShorts(dos, Hero.materialCounts);
		dos.write(Hero.materialFlags);
		dos.writeShort(Hero.taskIds.size());
		for (int i = 0; i < Hero.taskIds.size(); i++) {
			dos.writeUTF((String) Hero.taskIds.elementAt(i));
		}
		dos.write(taskStates);
		writeShorts(dos, taskProgress);
		dos.write(flags);
	}

	private static void loadGame(DataInputStream dis) throws Exception {
		heroes[0].addGold(dis.readInt());
		Hero.nextKey = dis.readShort();
		readCards(dis, Hero.cardsByKey, 0);
		readCards(dis, Hero.stackByKey, 1);
		for (int i = 0; i < partySize; i++) {
			Hero hero = heroes[i];
			hero.info = readShorts(dis);
			hero.stats = readShorts(dis);
			for (int k = 0; k < 5; k++) {
				hero.equipSlots[k] = dis.readInt();
			}
			// The six skill slots are remade as skill cards from their template id [3], and each
			// then takes back all its saved props.
			hero.slots = new Card[6];
			for (int k = 0; k < hero.slots.length; k++) {
				int[] props = readInts(dis);
				if (props.length > 0) {
					hero.slots[k] = Card.create(2, props[3]);
					hero.slots[k].props = props;
				}
			}
		}
		// Read with the length the save wrote, while materialFlags, taskStates and flags are read
		// into their present arrays at their present lengths.
		Hero.materialCounts = readShorts(dis);
		dis.readFully(Hero.materialFlags);
		for (int n = dis.readShort(); n > 0; n--) {
			Hero.taskIds.addElement(dis.readUTF());
		}
		dis.readFully(taskStates);
		taskProgress = readShorts(dis);
		dis.readFully(flags);
	}

	/**
	 * Only the cards' props are written; readCards rebuilds each card from its template id [3].
	 */
	private static void writeCards(DataOutputStream dos, java.util.Hashtable table) throws Exception {
		dos.writeShort(table.size());
		Enumeration e = table.elements();
		while (e.hasMoreElements()) {
			writeInts(dos, ((Card) e.nextElement()).props);
		}
	}

	private static void readCards(DataInputStream dis, java.util.Hashtable table, int kind) throws Exception {
		for (int n = dis.readShort(); n > 0; n--) {
			int[] props = readInts(dis);
			Card card = Card.create(kind, props[3]);
			card.props = props;
			// The key is the saved props[0], as text, so an item comes back under -2 - id and the
			// cards keep their Hero.addCard keys.
			table.put(String.valueOf(card.getId()), card);
		}
	}

	/**
	 * Every array is written with a short length first; readShorts and readInts size their arrays
	 * from it.
	 */
	private static void writeShorts(DataOutputStream dos, short[] values) throws Exception {
		dos.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			dos.writeShort(values[i]);
		}
	}

	private static void writeInts(DataOutputStream dos, int[] values) throws Exception {
		dos.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			dos.writeInt(values[i]);
		}
	}

	private static int[] readInts(DataInputStream dis) throws Exception {
		int[] values = new int[dis.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = dis.readInt();
		}
		return values;
	}

	private static short[] readShorts(DataInputStream dis) throws Exception {
		short[] values = new short[dis.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = dis.readShort();
		}
		return values;
	}

	/**
	 * Stopping the loop first means no frame begins after the MIDlet is told to end.
	 */
	public static final void exitGame() {
		running = false;
		CMIDlet.midlet.destroyApp(true);
	}
}
