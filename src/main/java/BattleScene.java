/*
 * Runs a turn-based battle as a static state machine. resetBattle enters state 0, and after that
 * updateBattle and paintBattle run once per frame; each dispatches on lastState to that state's
 * update and paint methods, while changeState runs the enter hook of the new state. Units are
 * placed on layout points: the party comes from Game and the enemies from the active scene's slot
 * stats. In state 2 each unit charges a gauge, and the first to reach 500 takes a turn, through
 * states 5→6 for players or 3→4 for enemies, often passing through the sliding banner of state 9.
 * Turns repeat until checkBattleEnd reports an outcome; state 7 then builds the reward pages and
 * state 8 fades out and changes scene. Effect ids spawn bullet rows into a 500-slot table that is
 * moved and drawn each frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turn-based battle: a state machine over the player and enemy units,
 * their action effects, the bullet animations and the result screen.
 */
public final class BattleScene extends Entity {
  /**
   * Indexed as [side][unit count - 1][x0, y0, x1, y1, ...], with side 0 for players and 1 for
   * enemies; each row holds eight coordinates, so a side can place at most four units.
   */
  public static short[][][] spawnPoints;
  /**
   * Players first, then enemies, in the order buildUnitLists fills them; drawing, unit updates and
   * the effect pass all walk this array.
   */
  public static Entity[] allUnits;
  public static Entity[] enemyUnits;
  public static Entity[] playerUnits;
  /**
   * 100 while both sides still have a unit without flag 256, 101 when the players have none, 102
   * when the enemies have none, and 103 after a successful flee.
   */
  private static int battleOutcome;
  /**
   * Slot 0 counts frames in the current state and is zeroed by changeState; slot 1 pauses gauge
   * charging after an action; slot 2 keeps the flee-failure box up in paintBattle while positive;
   * slots 3 and 4 hold the cursor bob offset and its direction.
   */
  private static int[] stateTimers = new int[10];
  /**
   * lastState is the running state that updateBattle and paintBattle read; changeState copies it
   * here before switching, so this holds the state being left.
   */
  private static byte currentState;
  private static byte lastState;
  private static byte nextState;
  public static BattleScene activeScene;
  public static int encounterId;
  public static Image backgroundImage;
  public static Image cursorImage;
  /**
   * Index of the unit taking its turn, into playerUnits during states 5 and 6 and into enemyUnits
   * during states 3 and 4.
   */
  private static int actorIndex;
  /**
   * Index of the chosen target within its own side's array, parsed from candidateLabels; the paint
   * methods compare it with the loop index to draw a melee attacker over its target.
   */
  private static int targetSlot;
  /**
   * Position in the candidate vectors of the single target currently picked; player key presses
   * move it with wrap-around.
   */
  private static int targetPick;
  private static Entity targetUnit;
  /**
   * Parallel to candidateLabels: entry k is a unit that can be targeted and entry k of the labels
   * is its index in its side's array, kept as a string.
   */
  private static Vector candidateUnits = new Vector();
  private static Vector candidateLabels = new Vector();
  /**
   * Action rows share one layout: [0] type (0 attack, 1 skill, 2 item, 3 defend, 4 flee), [1]
   * skill or item id, [2] target mode, [3] effect id on the actor, [4] effect id on each target,
   * [5] move variant or slot index; -1 means none.
   */
  public static final int[] ATTACK_ACTION = new int[] {0, -1, 2, -1, -1, 0};
  public static final int[] DEFEND_ACTION = new int[] {3, -1, -1, -1, -1, 0};
  public static final int[] FLEE_ACTION = new int[] {4, -1, -1, -1, -1, 0};
  /**
   * Effect played on the actor when the action starts; its finishing is one of the two signals
   * that make the action land.
   */
  private static Effect attackEffect;
  /**
   * Effect played on a target when the action lands; with several targets only the last one
   * created is kept here.
   */
  private static Effect followEffect;
  /**
   * Copy of the action's target mode: 0, 2, 4 and 5 resolve against one picked target, while 1, 3
   * and 6 resolve against every candidate.
   */
  private static int actionKind;
  private static int[] actionData;
  /**
   * Set once either side has no unit free of flags 512 and 256, after which no gauge charges any
   * more; only resetBattle clears it.
   */
  private static boolean sideDefeated;
  /**
   * Background music id saved when the battle starts, and replayed on exit after a normal, winning
   * or fled battle of kind 0.
   */
  private static int returnMusicId = -1;
  /**
   * Units that have reported ready during the entrance; the entrance ends only when this list is
   * as long as allUnits.
   */
  private static Vector finishedUnits;
  private static byte bannerNextState;
  /**
   * Despite its name, bannerY is the x position of the subtitle: the title slides in from the left
   * while the subtitle slides in from the right.
   */
  private static int bannerX;
  private static int bannerY;
  private static int bannerTimer;
  private static int bannerPhase;
  private static String bannerTitle;
  private static String bannerSubtitle;
  /**
   * 0 while the command menu is in control, 1 while the player is picking targets for the chosen
   * action.
   */
  private static int commandKind;
  /**
   * Vertical scroll of the current reward page, decreased in paintOutcome while the text is taller
   * than its box and reset to 0 on each page change.
   */
  private static int scrollOffset;
  private static int resultPage;
  /**
   * One string per non-empty group of reward lines (drops and gold, experience, learned skills),
   * each line ending with '&'.
   */
  private static Vector resultPages = new Vector();
  private static Vector statLines = new Vector();
  private static Vector expLines = new Vector();
  private static Vector skillLines = new Vector();
  /**
   * Rows of 30 ints per live bullet: [0] motion type, [1] sprite set, [2] action, [9] and [10]
   * position, [11] flags, [12] delay or lifetime, [14] -1 when no owner, [17] and [18] velocity,
   * [19] and [20] animation cursor, [21] mode, [22] range, and [28] and [29] the raw offsets from
   * the frame data.
   */
  private static int[][] bulletTable;
  /**
   * Parallel to bulletTable; a bullet whose owner is set follows that unit's position each update.
   */
  private static Entity[] bulletOwners;
  /**
   * Scratch pair shared by every advanceAnim call, so it is overwritten on each one.
   */
  private static short[] tmpPos = new short[2];

  /**
   * Copies scene configuration info[16..28] into stats[22..34]. The rest of the class reads these
   * as: 22 background (-1 map, -2 random image), 23 battle kind, 24 enemy order (0 means random),
   * 25 to 32 four pairs of enemy id and level, 33 spawn enemies from templates when 1, and 34 a
   * game flag index that is bumped after the reward pages.
   */
  public final void init() {
    stats = new short[35];
    stats[22] = info[16];
    stats[23] = info[17];
    stats[24] = info[18];
    stats[25] = info[19];
    stats[26] = info[20];
    stats[27] = info[21];
    stats[28] = info[22];
    stats[29] = info[23];
    stats[30] = info[24];
    stats[31] = info[25];
    stats[32] = info[26];
    stats[33] = info[27];
    stats[34] = info[28];
  }

  /**
   * The scene object only carries battle configuration in its stats, so these entity hooks draw
   * nothing and do nothing.
   */
  public final byte[][] getFrameData() {
    return null;
  }

  public final void onEnter() {}

  public final void setLevel(int level, boolean flag) {}

  public final byte tick() {
    return 0;
  }

  public final void drawAt(Graphics g, int x, int y) {}

  /**
   * Makes this scene the activeScene; every static method reads the battle configuration from it,
   * so this must run before resetBattle.
   */
  public final void refreshScene() {
    setActiveScene(this);
  }

  /**
   * Builds the enemy list from the scene's id/level pairs and returns null when every id slot is
   * -1.
   */
  public final Vector buildEnemyUnits() {
    Vector ids = new Vector();
    Vector levels = new Vector();

    // Reads the pairs (25,26), (27,28), (29,30) and (31,32); for example, ids 3, -1, 7, -1 give
    // ids [3, 7] with the levels taken from stats 26 and 30.
    for (int slot = 25; slot <= 31; slot += 2) {
      if (stats[slot] != -1) {
        ids.addElement(String.valueOf(stats[slot]));
        levels.addElement(String.valueOf(stats[slot + 1]));
      }
    }

    int count;
    if ((count = ids.size()) == 0) {
      return null;
    }

    // a value of 0 picks a random number of units in random order
    if (stats[24] == 0) {
      count = Config.randomInt(count) + 1;
    }

    Vector units = new Vector();

    while (count-- > 0) {
      int pick = 0;
      if (stats[24] == 0) {
        pick = Config.randomInt(ids.size());
      }

      int id = Integer.parseInt((String) ids.elementAt(pick));
      int level = Integer.parseInt((String) levels.elementAt(pick));
      // Removing the taken pair keeps any slot from being spawned twice and keeps the random range
      // matched to what is left.
      ids.removeElementAt(pick);
      levels.removeElementAt(pick);
      Entity unit;
      // Mode 1 builds a fresh entity from its template; otherwise the existing entity with that id
      // is reused and reset below.
      if (stats[33] == 1) {
        unit = Game.spawn(Game.templates[id], false);
      } else {
        unit = Game.getEntity(id);
      }

      if (unit != null) {
        units.addElement(unit);
        // Clears the gauge in stats[20], ends buffs and copies stats[2] into stats[1] and stats[4]
        // into stats[3], so a reused entity starts the fight from its stored values.
        unit.setDirection((short) 0);
        unit.setState((short) 5);
        unit.setLevel(level, false);
        unit.stats[20] = 0;
        unit.endBuffs();
        unit.stats[1] = unit.stats[2];
        unit.stats[3] = unit.stats[4];
        // In battle kind 3 the enemies get flag 2048, and applyEffect returns false before dealing
        // damage to any target that has it.
        switch (activeScene.stats[23]) {
          case 3:
            unit.setFlag(2048);
            break;
          default:
            break;
        }
      }
    }

    return units;
  }

  /** Centers of the layout rectangles for each side and party size. */
  public static final short[][][] buildSpawnPoints() {
    short[][][] points = new short[2][4][8];
    int layout = 0;

    for (int size = 0; size < points[0].length; ++size) {
      int[][] rects = GameMenu.getLayoutRects(262144 + layout);
      for (int k = 0; k < rects.length; ++k) {
        points[0][size][k * 2] = (short) (rects[k][1] + rects[k][3] / 2);
        points[0][size][k * 2 + 1] = (short) (rects[k][2] + rects[k][4] / 2);
      }

      ++layout;
    }

    for (int size = 0; size < points[1].length; ++size) {
      int[][] rects = GameMenu.getLayoutRects(262144 + layout);
      for (int k = 0; k < rects.length; ++k) {
        points[1][size][k * 2] = (short) (rects[k][1] + rects[k][3] / 2);
        points[1][size][k * 2 + 1] = (short) (rects[k][2] + rects[k][4] / 2);
      }

      ++layout;
    }

    return points;
  }

  /**
   * A unit is counted as alive when it lacks flag 256, and as active when it lacks both 512 and
   * 256. Players are checked first, so if both sides are wiped the outcome is a loss (101).
   * sideDefeated can be set while the outcome stays 100, for example when every player has flag
   * 512 but none has 256. Returns true only when the outcome is no longer 100.
   */
  private static boolean checkBattleEnd() {
    int playersActive = 0;
    int enemiesActive = 0;
    int playersAlive = 0;
    int enemiesAlive = 0;

    for (int k = 0; k < playerUnits.length; ++k) {
      Entity unit = playerUnits[k];
      if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
        ++playersActive;
      }

      if (!unit.hasFlag(256)) {
        ++playersAlive;
      }
    }

    for (int k = 0; k < enemyUnits.length; ++k) {
      Entity unit = enemyUnits[k];
      if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
        ++enemiesActive;
      }

      if (!unit.hasFlag(256)) {
        ++enemiesAlive;
      }
    }

    if (playersActive == 0 || enemiesActive == 0) {
      sideDefeated = true;
    }

    if (playersAlive == 0) {
      battleOutcome = 101;
    } else if (enemiesAlive == 0) {
      battleOutcome = 102;
    } else {
      battleOutcome = 100;
    }

    if (battleOutcome != 100) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Resolves action type 0 (plain attack) or type 1 (skill) on one target and returns false only
   * when the target has flag 2048 or dodges a plain attack. The target is then put in state 12 if
   * it is still alive and state 10 if not.
   */
  public static final boolean applyEffect(Entity attacker, Entity target, int[] action) {
    int type = action[0];
    int id = action[1];
    switch (type) {
      case 0: {
        if (target.hasFlag(2048)) {
          return false;
        }

        // Plain attack: stats[10] of the target is the dodge chance, stats[9] of the attacker the
        // critical chance, which doubles stats[5] before takeDamage weighs it against stats[6];
        // power 40 becomes 80 on a critical.
        if (Config.chance(target.stats[10])) {
          target.showText(0, "闪避");
          return false;
        }

        short critRate = attacker.stats[9];
        int power = attacker.stats[5];
        short defense = target.stats[6];
        boolean critical = false;
        if (Config.chance(critRate)) {
          power *= 2;
          critical = true;
        }

        int damage;
        if ((damage = target.takeDamage(power, defense)) != 0) {
          if (critical) {
            target.showText(0, "暴击" + (-damage));
          } else {
            target.showText(-damage, null);
          }
        }

        if (target.isAlive()) {
          target.setState((short) 12);
          break;
        }

        target.setState((short) 10);
        break;
      }
      case 1: {
        // Skill: skillEffects lists pairs of (status id, sign). +1 adds that status with the
        // chance skill[10] and -1 removes it, and each change that takes hold shows the status
        // name.
        short[] skill = GameData.skillData[id];
        short[] mods = GameData.skillStats[id];
        int targetMode = action[2];
        target.playAnim(skill[7], mods);
        short[] effectList = GameData.skillEffects[id];

        for (int k = 0; k < effectList.length; k += 2) {
          if (effectList[k + 1] == 1) {
            if (Config.chance(skill[10]) && target.addStatus(effectList[k])) {
              target.showText(0, GameData.statusNames[effectList[k]]);
            }
          } else if (effectList[k + 1] == -1 && target.removeStatus(effectList[k])) {
            target.showText(0, "减" + GameData.statusNames[effectList[k]]);
          }
        }

        // Target modes 0, 1 and 4 heal through applyRecovery, 2 and 3 deal damage, and 5 and 6
        // revive.
        switch (targetMode) {
          case 0:
          case 1:
          case 4:
            target.applyRecovery(mods, true, true, true);
            break;
          case 2:
          case 3: {
            // This immunity check runs after the status pairs above, so statuses still land on a
            // target with flag 2048 even though it takes no damage.
            if (target.hasFlag(2048)) {
              return false;
            }

            boolean critical = false;
            int damage;
            // A negative mods[1] is passed straight to damage with no defense; otherwise a
            // positive mods[1] adds to stats[5] against stats[6], or a positive mods[3] adds to
            // stats[7] against stats[8]; for example, stats[5] 40 and mods[1] 15 give power 55, or
            // 110 on a critical.
            if (mods[1] < 0) {
              short amount;
              if ((amount = mods[1]) == 0) {
                amount = -1;
              }

              target.damage(amount);
              damage = -amount;
            } else {
              int power = 0;
              short defense = 0;
              if (mods[1] > 0) {
                power = attacker.stats[5] + mods[1];
                defense = target.stats[6];
              } else if (mods[3] > 0) {
                power = attacker.stats[7] + mods[3];
                defense = target.stats[8];
              }

              if (Config.chance(attacker.stats[9])) {
                power *= 2;
                critical = true;
              }

              damage = target.takeDamage(power, defense);
            }

            if (damage != 0) {
              if (critical) {
                target.showText(0, "暴击" + (-damage));
              } else {
                target.showText(-damage, null);
              }
            }

            if (target.isAlive()) {
              target.setState((short) 12);
              break;
            }

            target.setState((short) 10);
            break;
          }
          case 5:
          case 6:
            // Revive ends all buffs first, so none carry over from before the fall, then restores
            // through applyRecovery with its second flag off.
            target.endBuffs();
            target.applyRecovery(mods, true, false, true);
            target.showText(0, "复活");
            break;
          default:
            break;
        }
        break;
      }
      default:
        break;
    }

    return true;
  }

  /**
   * Target modes 2 and 3 use the card as hostile and all other modes as friendly. The target's
   * state is updated from isAlive whether or not the card was used, and the result of useCard is
   * returned.
   */
  public static final boolean useItem(Entity target, int[] action, int amount) {
    int itemId = action[1];
    boolean friendly = true;
    if (action[2] == 2 || action[2] == 3) {
      friendly = false;
    }

    boolean used = Hero.useCard(target, itemId, amount, friendly);
    if (target.isAlive()) {
      target.setState((short) 12);
    } else {
      target.setState((short) 10);
    }

    return used;
  }

  /**
   * Returns null whenever Game.selectedSkill is -1; note that the skill index comes from that
   * global, not from action[1]. Without a target it plays action[3] on the actor, otherwise
   * action[4] on the target, at the anchor's info[8] and info[9] position; an id of -1 also gives
   * null.
   */
  private static Effect createEffect(Entity actor, int[] action, Entity target) {
    short skill;
    if ((skill = Game.selectedSkill) == -1) {
      return null;
    }

    int fxId;
    Entity anchor;
    if (target == null) {
      fxId = action[3];
      anchor = actor;
    } else {
      fxId = action[4];
      anchor = target;
    }

    if (fxId != -1) {
      return anchor.playAnimFx(skill, (short) fxId, anchor.info[8], anchor.info[9], 0, 0, false, (byte) 1, anchor.info[4]);
    }
    return null;
  }

  /**
   * Zeroes the frame counter, runs the exit step of the state being left (leaving 6 clears the
   * targeting) and then the enter hook of the new state. States 2 and 9 have no enter hook.
   * lastState is written last, so enter hooks still see the old state there.
   */
  private static final void changeState(byte state) {
    stateTimers[0] = 0;
    currentState = lastState;
    switch (currentState) {
      case 6:
        resetTargeting();
        break;
      default:
        break;
    }

    nextState = state;
    switch (nextState) {
      case 0:
        enterIntro();
        break;
      case 1:
        enterEntrance();
        break;
      case 3:
        enterEnemyChoice();
        break;
      case 4:
        enterEnemyAction();
        break;
      case 5:
        enterPlayerChoice();
        break;
      case 6:
        enterPlayerAction();
        break;
      case 7:
        enterOutcome();
        break;
      case 8:
        enterExit();
        break;
      default:
        break;
    }

    lastState = nextState;
  }

  private static final void setActiveScene(BattleScene scene) {
    activeScene = scene;
  }

  /**
   * resetBattle sets this back to -1, so it has to be called after resetBattle for updateExit to
   * record the result in Game.flags.
   */
  public static final void setEncounterId(int index) {
    encounterId = index;
  }

  /**
   * Fills playerUnits, enemyUnits and allUnits and returns the de-duplicated resource ids of all
   * units. Only party members with flag 8 join the fight.
   */
  private static int[] buildUnitLists() {
    Vector resourceIds = new Vector();
    int playerCount = 0;
    Vector party = new Vector();

    for (int k = 0; k < Game.partySize; ++k) {
      Hero hero;
      if ((hero = (Hero) Game.getEntity(Game.partyIds[k])) != null && hero.hasFlag(8)) {
        party.addElement(hero);
        // saveState pairs with restoreState in updateExit, which puts the hero's field state back
        // after the battle.
        hero.saveState();
        hero.setDirection((short) 0);
        hero.setState((short) 5);
        hero.stats[20] = 0;
        hero.info[6] = hero.stats[22];
        // Battle kind 2 gives the heroes flag 2048, which makes them immune to damage from
        // applyEffect; updateExit clears it again.
        switch (activeScene.stats[23]) {
          case 2:
            hero.setFlag(2048);
            break;
          default:
            break;
        }
      }
    }

    playerUnits = new Entity[party.size()];
    int point = 0;

    for (int k = 0; k < party.size(); ++k) {
      Entity unit;
      (unit = (Entity) party.elementAt(k)).setPosition(spawnPoints[0][party.size() - 1][point++], spawnPoints[0][party.size() - 1][point++]);
      playerUnits[playerCount++] = unit;
    }

    for (int k = 0; k < playerUnits.length; ++k) {
      // Ids are compared as strings in a Vector, so a sprite resource shared by several units is
      // listed once; heroes use info[17] and enemies use info[6].
      String resourceId = String.valueOf(playerUnits[k].info[17]);
      if (!resourceIds.contains(resourceId)) {
        resourceIds.addElement(resourceId);
      }
    }

    int enemyCount = 0;
    Vector enemies = activeScene.buildEnemyUnits();
    enemyUnits = new Entity[enemies.size()];
    int enemyPoint = 0;

    for (int k = 0; k < enemies.size(); ++k) {
      Entity unit;
      (unit = (Entity) enemies.elementAt(k)).setPosition(spawnPoints[1][enemies.size() - 1][enemyPoint++], spawnPoints[1][enemies.size() - 1][enemyPoint++]);
      enemyUnits[enemyCount++] = unit;
    }

    for (int k = 0; k < enemyUnits.length; ++k) {
      String resourceId = String.valueOf(enemyUnits[k].info[6]);
      if (!resourceIds.contains(resourceId)) {
        resourceIds.addElement(resourceId);
      }
    }

    int unitCount = 0;
    allUnits = new Entity[playerUnits.length + enemyUnits.length];

    for (int k = 0; k < playerUnits.length; ++k) {
      allUnits[unitCount++] = playerUnits[k];
    }

    for (int k = 0; k < enemyUnits.length; ++k) {
      allUnits[unitCount++] = enemyUnits[k];
    }

    int[] result = new int[resourceIds.size()];

    for (int k = 0; k < resourceIds.size(); ++k) {
      result[k] = Integer.parseInt((String) resourceIds.elementAt(k));
    }

    return result;
  }

  /**
   * Refreshes and ticks every unit with flag 8 and skips the rest.
   */
  private static void updateUnitStates() {
    for (int k = 0; k < allUnits.length; ++k) {
      Entity unit;
      if ((unit = allUnits[k]).hasFlag(8)) {
        unit.refresh();
        unit.tick();
      }
    }
  }

  /**
   * With camera mode 1 the fade is drawn between the background and the units; with mode 0 it
   * covers units and bullets too.
   */
  private static void drawBackdrop(Graphics g, int mode) {
    int offsetX = Game.cameraPos[0];
    int offsetY = Game.cameraPos[1];
    drawBackground(g, offsetX, offsetY);
    if (Game.cameraMode == 1) {
      Game.drawFade(g);
    }

    drawUnits(g, offsetX, offsetY);
    paintBullets(g);
    if (Game.cameraMode == 0) {
      Game.drawFade(g);
    }
  }

  /**
   * Map mode (-1) draws the field map shifted by the scene position minus 120 and 160, which puts
   * the scene point at the middle of a 240x320 view; otherwise the loaded image is drawn at the
   * camera offset.
   */
  private static void drawBackground(Graphics g, int x, int y) {
    Game.drawBackdrop(g, 0);
    if (activeScene.stats[22] == -1) {
      int mapX = x + (activeScene.info[8] - 120);
      int mapY = y + (activeScene.info[9] - 160);
      Game.map.drawLayout(g, mapX, mapY, false);
      return;
    }

    g.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
  }

  private static void drawUnits(Graphics g, int x, int y) {
    for (int k = 0; k < allUnits.length; ++k) {
      if (allUnits[k].hasFlag(16)) {
        allUnits[k].drawAt(g, allUnits[k].info[8] + x, allUnits[k].info[9] + y);
      }
    }
  }

  /**
   * Draws menu layout 517 rather than cursorImage, which only has to be loaded for anything to be
   * drawn.
   */
  public static final void drawCursor(Graphics g, int x, int y, boolean flag) {
    if (cursorImage == null) {
      return;
    }

    // bobbing offset between -3 and 3
    stateTimers[3] += stateTimers[4] > 0 ? 1 : -1;
    if (stateTimers[3] > 3) {
      stateTimers[4]--;
    } else if (stateTimers[3] < -3) {
      stateTimers[4]++;
    }

    GameMenu.drawLayout(g, 517, x, y + stateTimers[3]);
  }

  /**
   * Needs activeScene set by refreshScene and does nothing without it. It clears sideDefeated, the
   * encounter flag index and all timers, makes sure the bullet table exists and enters state 0.
   */
  public static final void resetBattle() {
    if (activeScene == null) {
      return;
    }

    sideDefeated = false;
    encounterId = -1;
    for (int k = 0; k < stateTimers.length; ++k) {
      stateTimers[k] = 0;
    }

    ensureBullets();
    changeState((byte) 0);
  }

  public static final void loadBackground() {
    // -2 picks one of the randomInt(3) background images; -1 draws the map into the canvas once
    // and lays a fill of colour 1342506245 over it.
    if (activeScene.stats[22] != -1) {
      int backId;
      if ((backId = activeScene.stats[22]) == -2) {
        backId = Config.randomInt(3);
      }

      backgroundImage = Config.loadImage("BFBack_" + backId);
    } else {
      int mapX = activeScene.info[8] - 120;
      int mapY = activeScene.info[9] - 160;
      Game.map.drawLayoutAt(mapX, mapY, true);
      Screen.canvasGraphics.setClip(0, 0, Screen.canvasWidth, Screen.canvasHeight);
      Config.fillRect(Screen.canvasGraphics, 0, 0, Screen.canvasWidth, Screen.canvasHeight, 1342506245);
    }

    cursorImage = Config.loadImage("cursor");
    Config.loadImage("number");
    // Units are built only here, on the first intro frame, so the unit arrays are not filled until
    // state 0 has updated once.
    buildUnitLists();
  }

  /**
   * Drops every battle reference, including activeScene, so refreshScene must be called again
   * before the next resetBattle.
   */
  public static final void releaseBattle() {
    allUnits = null;
    enemyUnits = null;
    playerUnits = null;
    activeScene = null;
    backgroundImage = null;
    cursorImage = null;
    targetUnit = null;
    candidateUnits.removeAllElements();
    candidateLabels.removeAllElements();
    attackEffect = null;
    followEffect = null;
    actionData = null;
    clearBullets();
  }

  public static final void updateBattle() {
    // Incremented before dispatch, so the first update after changeState sees stateTimers[0] equal
    // to 1, which the intro and player action test for.
    ++stateTimers[0];
    switch (lastState) {
      case 0:
        updateIntro();
        break;
      case 1:
        updateEntrance();
        break;
      case 2:
        updateGauges();
        break;
      case 3:
        updateEnemyChoice();
        break;
      case 4:
        updateEnemyAction();
        break;
      case 5:
        updatePlayerChoice();
        break;
      case 6:
        updatePlayerAction();
        break;
      case 7:
        updateOutcome();
        break;
      case 8:
        updateExit();
        break;
      case 9:
        updateBanner();
        break;
      default:
        break;
    }
    // Bullets and unit effect ids are processed only from state 2 through 7, and any exception
    // there only cancels the rest of that frame's pass.
    if (lastState == 2 || lastState == 3 || lastState == 4 || lastState == 5 || lastState == 6 || lastState == 7) {
      try {
        updateBullets();
        drawUnitEffects();
      } catch (Exception e) {
        // a failing effect only skips this frame
      }
    }
  }

  public static final void paintBattle(Graphics g) {
    switch (lastState) {
      case 0:
        paintIntro(g);
        break;
      case 1:
        paintEntrance(g);
        break;
      case 2:
        paintGauges(g);
        break;
      case 3:
        paintEnemyChoice(g);
        break;
      case 4:
        paintEnemyAction(g);
        break;
      case 5:
        paintPlayerChoice(g);
        break;
      case 6:
        paintPlayerAction(g);
        break;
      case 7:
        paintOutcome(g);
        break;
      case 8:
        paintExit(g);
        break;
      case 9:
        paintBanner(g);
        break;
      default:
        break;
    }
    // The flee-failure box is drawn over state 2 for as many frames as stateTimers[2] holds.
    if (lastState == 2 && stateTimers[2] > 0) {
      --stateTimers[2];
      g.setColor(0xFFFFFF);
      GameMenu.drawMessageBox(g, "逃跑失败", null, null);
    }
  }

  private static void enterIntro() {
    // Fades in over 15 steps and swaps the field music for track 17, keeping the old id for
    // updateExit.
    Game.setFade(-1, 15);
    returnMusicId = Game.bgmId;
    Music.stopTrack(Game.bgmId);
    Game.playMusic(17);
  }

  private static void updateIntro() {
    // Loads on the first update so that the first paint after entering state 0 runs before any
    // battle resources are loaded.
    if (stateTimers[0] == 1) {
      loadBackground();
    }

    if (Game.fadeDone()) {
      changeState((byte) 1);
    }
  }

  private static void paintIntro(Graphics g) {
    drawBackground(g, 0, 0);
    GameMenu.drawBattlePanel(g);
    Game.drawFade(g);
  }

  /**
   * Puts every unit in state 5 and empties the ready list kept from any earlier battle.
   */
  private static void enterEntrance() {
    if (finishedUnits == null) {
      finishedUnits = new Vector();
    }

    finishedUnits.removeAllElements();

    for (int k = 0; k < allUnits.length; ++k) {
      allUnits[k].setState((short) 5);
    }
  }

  private static void updateEntrance() {
    for (int k = 0; k < allUnits.length; ++k) {
      Entity unit;
      if ((unit = allUnits[k]).hasFlag(8)) {
        unit.refresh();
        unit.tick();
        if (unit.isReady() && !finishedUnits.contains(unit)) {
          finishedUnits.addElement(unit);
        }
      }
    }

    // Each unit is counted once when it first reports ready, and only units with flag 8 are
    // counted; a unit without flag 8 would therefore hold the battle in this state.
    if (finishedUnits.size() == allUnits.length) {
      changeState((byte) 2);
    }
  }

  private static void paintEntrance(Graphics g) {
    drawBackdrop(g, 0);
    GameMenu.drawBattlePanel(g);
  }

  /**
   * Phase 0 slides both texts 30 pixels a frame until they stop: the title goes -20, 10, 40, 70,
   * 100, 102 and the subtitle goes 260, 230, ..., 140, 136. Phase 1 holds for 10 frames. Phase 2
   * slides them out to 260 and -20, and phase 3 enters bannerNextState.
   */
  private static void updateBanner() {
    switch (bannerPhase) {
      case 0:
        bannerX += 30;
        if (bannerX > 102) {
          bannerX = 102;
        }

        bannerY -= 30;
        if (bannerY < 136) {
          bannerY = 136;
        }

        if (bannerX == 102 && bannerY == 136) {
          bannerTimer = 10;
          bannerPhase = 1;
        }
        break;
      case 1:
        if (bannerTimer > 0) {
          --bannerTimer;
        }

        if (bannerTimer == 0) {
          bannerPhase = 2;
        }
        break;
      case 2:
        bannerX += 30;
        if (bannerX > 260) {
          bannerX = 260;
        }

        bannerY -= 30;
        if (bannerY < -20) {
          bannerY = -20;
        }

        if (bannerX == 260 && bannerY == -20) {
          bannerPhase = 3;
        }
        break;
      case 3:
        changeState(bannerNextState);
        break;
      default:
        break;
    }
  }

  private static void paintBanner(Graphics g) {
    drawBackdrop(g, 0);
    GameMenu.drawBattlePanel(g);
    // The title is drawn bottom-anchored 2 pixels above the middle of the banner rect and the
    // subtitle top-anchored 2 pixels below it, in two colours.
    int[][] rects = GameMenu.getLayoutRects(131076);
    GameMenu.fillRectColor(g, rects[0], 0);
    Font font = g.getFont();
    g.setFont(Fonts.bannerFont);
    Config.drawTextAt(g, bannerTitle, bannerX, rects[0][2] + rects[0][4] / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM, 16776960, 0);
    Config.drawTextAt(g, bannerSubtitle, bannerY, rects[0][2] + rects[0][4] / 2 + 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
    g.setFont(font);
  }

  /**
   * Only sets up the banner; callers follow it with changeState(9) so that updateBanner runs it
   * and then moves on to the given state.
   */
  public static final void showBanner(String title, String subtitle, byte state) {
    bannerX = -20;
    bannerY = 260;
    bannerPhase = 0;
    bannerTitle = title;
    bannerSubtitle = subtitle;
    bannerNextState = state;
  }

  /**
   * When the scene's processTurn returns true, the whole frame is left to it. Gauges charge only
   * when the post-action pause in stateTimers[1] has run out and no side is defeated; units still
   * advance and move during the pause.
   */
  private static void updateGauges() {
    if (activeScene.processTurn(true)) {
      return;
    }

    if (stateTimers[1] > 0) {
      --stateTimers[1];
    }

    // every unit charges its gauge; the first one to reach 500 takes its turn
    for (int k = 0; k < playerUnits.length; ++k) {
      Entity unit;
      if ((unit = playerUnits[k]).hasFlag(8)) {
        unit.refresh();
        unit.tick();
        if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
          if (stateTimers[1] == 0 && !sideDefeated) {
            // Players are scanned before enemies, so a player reaching 500 on the same frame acts
            // first. With stats[0] equal to 25, a gauge goes from 0 to 500 in 20 frames; any
            // overshoot is dropped because the gauge resets to 0.
            unit.stats[20] += unit.stats[0];
            if (unit.stats[20] >= 500) {
              unit.stats[20] = 0;
              actorIndex = k;
              unit.setState((short) 6);
              changeState((byte) 5);
              return;
            }
          }

          unit.advance();
          unit.move();
        }
      }
    }

    // The end check also runs between the two sides, so a battle decided while scanning the
    // players goes to the outcome without charging the enemies.
    if (checkBattleEnd()) {
      changeState((byte) 7);
      return;
    }

    for (int k = 0; k < enemyUnits.length; ++k) {
      Entity unit;
      if ((unit = enemyUnits[k]).hasFlag(8)) {
        unit.refresh();
        unit.tick();
        if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
          if (stateTimers[1] == 0 && !sideDefeated) {
            unit.stats[20] += unit.stats[0];
            if (unit.stats[20] >= 500) {
              unit.stats[20] = 0;
              actorIndex = k;
              unit.setState((short) 6);
              changeState((byte) 3);
              return;
            }
          }

          unit.advance();
          unit.move();
        }
      }
    }

    if (checkBattleEnd()) {
      changeState((byte) 7);
    }
  }

  private static void paintGauges(Graphics g) {
    drawBackdrop(g, 0);
    GameMenu.drawBattlePanel(g);
  }

  private static void enterEnemyChoice() {
    actionKind = -1;
    actionData = null;
    enemyUnits[actorIndex].setState((short) 6);
  }

  /**
   * Asks the acting enemy for an action every frame. With no action the turn goes back to the
   * gauges; with a type other than 0, 1 or 3 the state is left unchanged, so the enemy is asked
   * again next frame.
   */
  private static void updateEnemyChoice() {
    Entity actor;
    actionData = ((Enemy) (actor = enemyUnits[actorIndex])).getActions();
    if (actionData != null) {
      switch (actionData[0]) {
        case 0:
        case 1:
          actionKind = actionData[2];
          candidateUnits.removeAllElements();
          candidateLabels.removeAllElements();
          // Target modes 0 and 1 aim at the enemy's own living side, 2 and 3 at living players, 4
          // at itself, and 5 and 6 at fallen enemies (flag 512 or 256), falling back to living
          // enemies when none has fallen.
          switch (actionKind) {
            case 0:
            case 1:
              for (int k = 0; k < enemyUnits.length; ++k) {
                Entity unit;
                if (!(unit = enemyUnits[k]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                  candidateUnits.addElement(unit);
                  candidateLabels.addElement(String.valueOf(k));
                }
              }
              break;
            case 2:
            case 3:
              for (int k = 0; k < playerUnits.length; ++k) {
                Entity unit;
                if (!(unit = playerUnits[k]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                  candidateUnits.addElement(unit);
                  candidateLabels.addElement(String.valueOf(k));
                }
              }
              break;
            case 4:
              candidateUnits.addElement(actor);
              candidateLabels.addElement(String.valueOf(actorIndex));
              break;
            case 5:
            case 6:
              for (int k = 0; k < enemyUnits.length; ++k) {
                Entity unit;
                if ((unit = enemyUnits[k]).hasFlag(512) || unit.hasFlag(256)) {
                  candidateUnits.addElement(unit);
                  candidateLabels.addElement(String.valueOf(k));
                }
              }

              if (candidateUnits.size() == 0) {
                for (int k = 0; k < enemyUnits.length; ++k) {
                  Entity unit;
                  if (!(unit = enemyUnits[k]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                    candidateUnits.addElement(unit);
                    candidateLabels.addElement(String.valueOf(k));
                  }
                }
              }
              break;
            default:
              break;
          }

          targetPick = 0;
          targetSlot = -1;
          targetUnit = null;
          // Single-target modes pick a random candidate, while multi-target modes keep the whole
          // list and leave targetUnit null.
          switch (actionKind) {
            case 0:
            case 2:
            case 4:
            case 5:
              targetPick = Config.randomInt(candidateUnits.size());
              targetSlot = Integer.parseInt((String) candidateLabels.elementAt(targetPick));
              targetUnit = (Entity) candidateUnits.elementAt(targetPick);
              break;
            default:
              break;
          }

          switch (actionData[0]) {
            case 0:
              changeState((byte) 4);
              return;
            case 1: {
              // A skill first shows a banner with its name from skillTexts and reaches state 4
              // through it; a plain attack goes to state 4 at once.
              String label = GameData.skillTexts[actionData[1]][0];
              showBanner(actor.getName(), label, (byte) 4);
              changeState((byte) 9);
              return;
            }
            default:
              return;
          }
        case 3:
          actor.setState((short) 11);
          actor.clearBuff((short) 0, (short) 6);
          // Defending replaces any earlier buff on stat 6 with one built from half of stats[6] (40
          // gives 20) and returns to the gauges through a banner.
          actor.addBuff((short) 0, (short) 6, (short) (actor.stats[6] * 50 / 100), (short) 100, false);
          showBanner(actor.getName(), "防御", (byte) 2);
          changeState((byte) 9);
          break;
        default:
          break;
      }
      return;
    }

    changeState((byte) 2);
  }

  private static void paintEnemyChoice(Graphics g) {
    GameMenu.drawBattlePanel(g);
  }

  /**
   * Starts the actor's own effect and its move; a skill uses the move variant one above the one a
   * plain attack would use with the same action[5].
   */
  private static void enterEnemyAction() {
    attackEffect = null;
    followEffect = null;
    Entity actor;
    attackEffect = createEffect(actor = enemyUnits[actorIndex], actionData, null);
    switch (actionData[0]) {
      case 0:
        actor.moveVariant = (byte) actionData[5];
        actor.setState((short) 9);
        return;
      case 1:
        actor.moveVariant = (byte) (actionData[5] + 1);
        actor.setState((short) 9);
        break;
      default:
        break;
    }
  }

  private static void updateEnemyAction() {
    updateUnitStates();
    Entity actor = enemyUnits[actorIndex];
    // The action lands when the actor's effect has run to its end or when the actor reports
    // canTarget and canAct.
    boolean effectDone = attackEffect != null && attackEffect.isRunning() && attackEffect.isFinished();
    boolean actorDone = actor.canTarget() && actor.canAct();

    if (effectDone || actorDone) {
      switch (actionKind) {
        case 0:
        case 2:
        case 4:
        case 5:
          if (actionKind == 2) {
            Music.playTrack(7, 1, true);
          }

          // Only an actor with status 2 resolves the hit through applyEffect; otherwise the target
          // gets only the effect and state 10. Target effects are created only when applyEffect
          // succeeds.
          if (actor.hasStatus(2)) {
            if (applyEffect(actor, targetUnit, actionData)) {
              followEffect = createEffect(actor, actionData, targetUnit);
            }
            break;
          }

          followEffect = createEffect(actor, actionData, targetUnit);
          if (targetUnit instanceof Hero) {
            targetUnit.setState((short) 10);
          } else if (targetUnit instanceof Enemy) {
            targetUnit.setState((short) 10);
          }
          break;
        case 1:
        case 3:
        case 6:
          if (actionKind == 3) {
            Music.playTrack(7, 1, true);
          }

          if (actor.hasStatus(2)) {
            for (int k = 0; k < candidateUnits.size(); ++k) {
              Entity unit = (Entity) candidateUnits.elementAt(k);
              if (applyEffect(actor, unit, actionData)) {
                followEffect = createEffect(actor, actionData, unit);
              }
            }
            break;
          }

          for (int k = 0; k < candidateUnits.size(); ++k) {
            Entity unit = (Entity) candidateUnits.elementAt(k);
            followEffect = createEffect(actor, actionData, unit);
            if (unit instanceof Hero) {
              unit.setState((short) 10);
            } else if (unit instanceof Enemy) {
              unit.setState((short) 10);
            }
          }
          break;
        default:
          break;
      }
    }

    // The turn ends only after every active player has no unfinished effect and the acting enemy
    // is ready; then a 5-frame pause is set, the skill cost is paid and the gauges resume.
    boolean effectsDone = true;

    for (int k = 0; k < playerUnits.length; ++k) {
      Entity unit;
      if ((unit = playerUnits[k]) != null && !unit.hasFlag(256) && !unit.hasFlag(512)) {
        for (int e = 0; e < unit.effects.length; ++e) {
          if (unit.effects[e] != null && !unit.effects[e].isDone()) {
            effectsDone = false;
            break;
          }
        }
      }
    }

    if (effectsDone && actor.isReady()) {
      stateTimers[1] = 5;
      applyActionResult(actor, actionData);
      changeState((byte) 2);
    }
  }

  /**
   * A plain-attacking enemy is not drawn in its slot but over its target player (mode 2) or over
   * every active player (mode 3); a skill user is drawn 20 pixels to the right, and other action
   * types are not drawn.
   */
  private static void paintEnemyAction(Graphics g) {
    drawBackground(g, Game.cameraPos[0], Game.cameraPos[1]);
    if (Game.cameraMode == 1) {
      Game.drawFade(g);
    }

    for (int k = 0; k < enemyUnits.length; ++k) {
      Entity unit;
      if ((unit = enemyUnits[k]).hasFlag(16)) {
        if (actorIndex == k) {
          if (actionData[0] != 0 && actionData[0] == 1) {
            unit.drawAt(g, unit.info[8] + 20, unit.info[9]);
          }
        } else {
          unit.drawAt(g, unit.info[8], unit.info[9]);
        }
      }
    }

    for (int k = 0; k < playerUnits.length; ++k) {
      Entity unit;
      if ((unit = playerUnits[k]).hasFlag(16)) {
        unit.drawAt(g, unit.info[8], unit.info[9]);
        if (actionData[0] == 0) {
          switch (actionKind) {
            case 2:
              if (targetSlot == k) {
                enemyUnits[actorIndex].drawAt(g, unit.info[8], unit.info[9]);
              }
              break;
            case 3:
              if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                enemyUnits[actorIndex].drawAt(g, unit.info[8], unit.info[9]);
              }
              break;
            default:
              break;
          }
        }
      }
    }

    paintBullets(g);
    if (Game.cameraMode == 0) {
      Game.drawFade(g);
    }

    GameMenu.drawBattlePanel(g);
  }

  /**
   * Command 0 returns to the menu: it removes target highlights, highlights the actor and clears
   * the chosen action. Command 1 starts target picking and highlights the first candidate, or
   * every candidate in a multi-target mode.
   */
  private static void setCommand(int command) {
    switch (command) {
      case 0:
        clearSelectionHighlight();
        playerUnits[actorIndex].highlighted = true;
        targetSlot = -1;
        targetUnit = null;
        actionData = null;
        actionKind = -1;
        break;
      case 1:
        playerUnits[actorIndex].highlighted = false;
        targetPick = 0;
        switch (actionKind) {
          case 0:
          case 2:
          case 4:
          case 5:
            targetSlot = Integer.parseInt((String) candidateLabels.elementAt(targetPick));
            targetUnit = (Entity) candidateUnits.elementAt(targetPick);
            targetUnit.highlighted = true;
            break;
          case 1:
          case 3:
          case 6:
            for (int k = 0; k < candidateUnits.size(); ++k) {
              ((Entity) candidateUnits.elementAt(k)).highlighted = true;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    commandKind = command;
  }

  /**
   * Reads actionKind to know which highlights to remove, so it must run before actionKind is
   * reset, as setCommand(0) does.
   */
  private static void clearSelectionHighlight() {
    switch (actionKind) {
      case 0:
      case 2:
      case 4:
      case 5:
        if (targetUnit != null) {
          targetUnit.highlighted = false;
        }
        break;
      case 1:
      case 3:
      case 6:
        for (int k = 0; k < candidateUnits.size(); ++k) {
          ((Entity) candidateUnits.elementAt(k)).highlighted = false;
        }
        break;
      default:
        break;
    }
  }

  private static void enterPlayerChoice() {
    setCommand(0);
    GameMenu.setPlayer((Hero) playerUnits[actorIndex]);
    GameMenu.pushSelection(120);
  }

  /**
   * Command 0 lets the menu run until it leaves a pendingAction; command 1 runs target picking and
   * waits for confirm or cancel.
   */
  private static void updatePlayerChoice() {
    updateUnitStates();
    switch (commandKind) {
      case 0:
        GameMenu.updateCurrent();
        if (GameMenu.pendingAction != null) {
          actionData = GameMenu.pendingAction;
          switch (actionData[0]) {
            case 0:
            case 1:
            case 2:
              actionKind = actionData[2];
              candidateUnits.removeAllElements();
              candidateLabels.removeAllElements();
              // Mirrors the enemy lists from the player side: 0 and 1 aim at living heroes, 2 and
              // 3 at living enemies, 4 at the actor, and 5 and 6 at fallen heroes, with no
              // fallback when none has fallen.
              switch (actionKind) {
                case 0:
                case 1:
                  for (int k = 0; k < playerUnits.length; ++k) {
                    Entity unit;
                    if (!(unit = playerUnits[k]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                      candidateUnits.addElement(unit);
                      candidateLabels.addElement(String.valueOf(k));
                    }
                  }
                  break;
                case 2:
                case 3:
                  for (int k = 0; k < enemyUnits.length; ++k) {
                    Entity unit;
                    if (!(unit = enemyUnits[k]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                      candidateUnits.addElement(unit);
                      candidateLabels.addElement(String.valueOf(k));
                    }
                  }
                  break;
                case 4:
                  candidateUnits.addElement(playerUnits[actorIndex]);
                  candidateLabels.addElement(String.valueOf(actorIndex));
                  break;
                case 5:
                case 6:
                  for (int k = 0; k < playerUnits.length; ++k) {
                    Entity unit;
                    if ((unit = playerUnits[k]).hasFlag(512) || unit.hasFlag(256)) {
                      candidateUnits.addElement(unit);
                      candidateLabels.addElement(String.valueOf(k));
                    }
                  }

                  break;
                default:
                  break;
              }

              setCommand(1);
              break;
            case 3: {
              Entity actor;
              (actor = playerUnits[actorIndex]).clearBuff((short) 0, (short) 6);
              actor.addBuff((short) 0, (short) 6, (short) (actor.stats[6] * 50 / 100), (short) 100, false);
              actor.highlighted = false;
              showBanner(actor.getName(), "防御", (byte) 2);
              changeState((byte) 9);
              break;
            }
            case 4:
              // Fleeing is refused in battle kinds 1, 2 and 3 and otherwise succeeds with
              // Config.chance(30); success sets outcome 103 and reaches state 7 through the
              // banner, failure returns to the gauges through it.
              if (activeScene.stats[23] != 2 && activeScene.stats[23] != 3 && activeScene.stats[23] != 1 && Config.chance(30)) {
                battleOutcome = 103;
                showBanner(playerUnits[actorIndex].getName(), "逃跑成功", (byte) 7);
                changeState((byte) 9);
              } else {
                changeState((byte) 2);
                showBanner(playerUnits[actorIndex].getName(), "逃跑失败", (byte) 2);
                changeState((byte) 9);
              }

              playerUnits[actorIndex].highlighted = false;
              break;
            default:
              break;
          }
          return;
        }
        break;
      case 1:
        switch (actionKind) {
          case 0:
          case 2:
          case 4:
          case 5:
            // Key 2 steps to the next candidate and key 1 to the previous one, both wrapping; with
            // three candidates, stepping forward from index 2 gives 0.
            if (KeyState.isPressed(2)) {
              ((Entity) candidateUnits.elementAt(targetPick)).highlighted = false;
              ++targetPick;
              if (targetPick >= candidateLabels.size()) {
                targetPick = 0;
              }

              targetSlot = Integer.parseInt((String) candidateLabels.elementAt(targetPick));
              targetUnit = (Entity) candidateUnits.elementAt(targetPick);
              targetUnit.highlighted = true;
              break;
            }

            if (KeyState.isPressed(1)) {
              ((Entity) candidateUnits.elementAt(targetPick)).highlighted = false;
              --targetPick;
              if (targetPick < 0) {
                targetPick = candidateLabels.size() - 1;
              }

              targetSlot = Integer.parseInt((String) candidateLabels.elementAt(targetPick));
              targetUnit = (Entity) candidateUnits.elementAt(targetPick);
              targetUnit.highlighted = true;
            }
            break;
          case 1:
          case 3:
          case 6:
            for (int k = 0; k < candidateUnits.size(); ++k) {
              ((Entity) candidateUnits.elementAt(k)).highlighted = true;
            }
            break;
          default:
            break;
        }

        // Confirm removes the highlights and starts the action: an attack goes straight to state
        // 6, while a skill or item shows its name first. The skill name comes from the hero slot
        // at actionData[5] and the item name from the card found by actionData[1].
        if (KeyState.isPressed(327680)) {
          clearSelectionHighlight();
          switch (actionData[0]) {
            case 0:
              changeState((byte) 6);
              break;
            case 1: {
              String skillName = ((Hero) playerUnits[actorIndex]).slots[actionData[5]].getName();
              showBanner(playerUnits[actorIndex].getName(), skillName, (byte) 6);
              changeState((byte) 9);
              break;
            }
            case 2: {
              String itemName = Hero.findByKey(String.valueOf(actionData[1])).getName();
              showBanner(playerUnits[actorIndex].getName(), itemName, (byte) 6);
              changeState((byte) 9);
              break;
            }
            default:
              break;
          }
          return;
        }

        // Cancel returns to the command menu and pops the menu selection back.
        if (KeyState.isPressed(131072)) {
          setCommand(0);
          GameMenu.popSelection();
        }
        break;
      default:
        break;
    }
  }

  private static void paintPlayerChoice(Graphics g) {
    drawBackdrop(g, 0);
    GameMenu.drawBattlePanel(g);
    if (commandKind == 0) {
      GameMenu.drawSelectionStack(g);
    }
  }

  private static void enterPlayerAction() {
    attackEffect = null;
    followEffect = null;
    Entity actor;
    attackEffect = createEffect(actor = playerUnits[actorIndex], actionData, null);
    switch (actionData[0]) {
      case 0:
        // A single-target plain attack sets the hero's limit to 10 pixels right of the target, so
        // the hero stops beside it.
        if (actionKind == 2 && targetUnit != null) {
          ((Hero) actor).limitX = targetUnit.info[8] + 10;
          ((Hero) actor).limitY = targetUnit.info[9];
        }

        actor.moveVariant = (byte) actionData[5];
        actor.setState((short) 9);
        return;
      case 1:
        actor.moveVariant = (byte) (actionData[5] + 1);
        actor.setState((short) 9);
        break;
      default:
        break;
    }
  }

  /**
   * Runs when state 6 is left; candidateLabels is not cleared here, but every target list is
   * rebuilt before use.
   */
  private static void resetTargeting() {
    actionData = null;
    targetPick = 0;
    targetUnit = null;
    candidateUnits.removeAllElements();
  }

  private static void updatePlayerAction() {
    updateUnitStates();
    Entity actor = playerUnits[actorIndex];
    switch (actionData[0]) {
      case 0:
      case 1: {
        // On the first frame the acting slot picks one of three attack sounds; heroes past the
        // third slot play none.
        if (stateTimers[0] == 1) {
          switch (actorIndex) {
            case 0:
              Music.playTrack(3, 1, true);
              break;
            case 1:
              Music.playTrack(2, 1, true);
              break;
            case 2:
              Music.playTrack(4, 1, true);
              break;
            default:
              break;
          }
        }

        boolean effectDone = attackEffect != null && attackEffect.isRunning() && attackEffect.isFinished();
        boolean actorDone = actor.canTarget() && actor.canAct();
        if (!effectDone && !actorDone) {
          break;
        }

        switch (actionKind) {
          case 0:
          case 2:
          case 4:
          case 5:
            if (actionKind == 2) {
              Music.playTrack(7, 1, true);
            }

            if (actor.hasStatus(2)) {
              if (applyEffect(actor, targetUnit, actionData)) {
                followEffect = createEffect(actor, actionData, targetUnit);
              }
              break;
            }

            followEffect = createEffect(actor, actionData, targetUnit);
            if (targetUnit instanceof Hero) {
              targetUnit.setState((short) 10);
            } else if (targetUnit instanceof Enemy) {
              targetUnit.setState((short) 10);
            }
            break;
          case 1:
          case 3:
          case 6:
            if (actionKind == 3) {
              Music.playTrack(7, 1, true);
            }

            if (actor.hasStatus(2)) {
              for (int k = 0; k < candidateUnits.size(); ++k) {
                Entity unit = (Entity) candidateUnits.elementAt(k);
                if (applyEffect(actor, unit, actionData)) {
                  followEffect = createEffect(actor, actionData, unit);
                }
              }
              break;
            }

            for (int k = 0; k < candidateUnits.size(); ++k) {
              Entity unit = (Entity) candidateUnits.elementAt(k);
              followEffect = createEffect(actor, actionData, unit);
              if (unit instanceof Hero) {
                unit.setState((short) 10);
              } else if (unit instanceof Enemy) {
                unit.setState((short) 10);
              }
            }
            break;
          default:
            break;
        }
        break;
      }
      case 2:
        // Items resolve only on the first frame. In multi-target mode, amount 1 is passed only for
        // the last candidate and 0 for the others.
        if (stateTimers[0] == 1) {
          switch (actionKind) {
            case 0:
            case 2:
            case 4:
            case 5:
              if (useItem(targetUnit, actionData, 1)) {
                followEffect = createEffect(actor, actionData, targetUnit);
              }
              break;
            case 1:
            case 3:
            case 6:
              for (int k = 0; k < candidateUnits.size(); ++k) {
                Entity unit;
                if (useItem(unit = (Entity) candidateUnits.elementAt(k), actionData, k == candidateUnits.size() - 1 ? 1 : 0)) {
                  followEffect = createEffect(actor, actionData, unit);
                }
              }
              break;
            default:
              break;
          }
        }
        break;
      default:
        break;
    }

    // Only unfinished effects on active enemies hold the turn open. Items end once these are done,
    // while attacks and skills also wait for actor.returning, which is cleared here so the next
    // turn starts without it.
    boolean effectsDone = true;

    for (int k = 0; k < enemyUnits.length; ++k) {
      Entity unit;
      if ((unit = enemyUnits[k]) != null && !unit.hasFlag(512) && !unit.hasFlag(256)) {
        for (int e = 0; e < unit.effects.length; ++e) {
          if (unit.effects[e] != null && !unit.effects[e].isDone()) {
            effectsDone = false;
            break;
          }
        }
      }
    }

    boolean finished = false;
    if (actionData[0] != 0 && actionData[0] != 1) {
      if (effectsDone) {
        finished = true;
      }
    } else if (effectsDone && actor.returning) {
      finished = true;
    }

    if (finished) {
      actor.returning = false;
      stateTimers[1] = 5;
      applyActionResult(actor, actionData);
      changeState((byte) 2);
    }
  }

  /**
   * A plain-attacking hero is hidden from its own slot and drawn at its current position when the
   * single target is drawn (mode 2), or over each active enemy in mode 3.
   */
  private static void paintPlayerAction(Graphics g) {
    drawBackground(g, Game.cameraPos[0], Game.cameraPos[1]);
    if (Game.cameraMode == 1) {
      Game.drawFade(g);
    }

    for (int k = 0; k < playerUnits.length; ++k) {
      Entity unit;
      if ((unit = playerUnits[k]).hasFlag(16)) {
        if (actorIndex == k) {
          if (actionData[0] != 0) {
            unit.drawAt(g, unit.info[8], unit.info[9]);
          }
        } else {
          unit.drawAt(g, unit.info[8], unit.info[9]);
        }
      }
    }

    for (int k = 0; k < enemyUnits.length; ++k) {
      Entity unit;
      if ((unit = enemyUnits[k]).hasFlag(16)) {
        unit.drawAt(g, unit.info[8], unit.info[9]);
        if (actionData[0] == 0) {
          switch (actionKind) {
            case 2:
              if (targetSlot == k) {
                playerUnits[actorIndex].drawAt(g, playerUnits[actorIndex].info[8], playerUnits[actorIndex].info[9]);
              }
              break;
            case 3:
              if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                playerUnits[actorIndex].drawAt(g, unit.info[8], unit.info[9]);
              }
              break;
            default:
              break;
          }
        }
      }
    }

    paintBullets(g);
    if (Game.cameraMode == 0) {
      Game.drawFade(g);
    }

    GameMenu.drawBattlePanel(g);
  }

  /**
   * Sets Game.flags[8] to 1 on a win and 2 for every other outcome; only a win builds the reward
   * pages.
   */
  private static void enterOutcome() {
    if (battleOutcome == 102) {
      Game.flags[8] = 1;
    } else {
      Game.flags[8] = 2;
    }

    if (battleOutcome == 102) {
      resultPages.removeAllElements();
      statLines.removeAllElements();
      expLines.removeAllElements();
      skillLines.removeAllElements();
      Vector drops = new Vector();
      Vector dropCounts = new Vector();
      int exp = 0;
      int gold = 0;

      for (int k = 0; k < enemyUnits.length; ++k) {
        Entity enemy = enemyUnits[k];
        // Every enemy adds its full stats[11] to the experience. The drop roll from monsterTable
        // column 7 decides the gold and both drops, which are a card (column 8) and a stackable
        // item (column 9).
        exp += enemy.stats[11];
        if (Config.chance(GameData.monsterTable[enemy.info[14]][7])) {
          gold += enemy.getWorth();
          short cardId;
          if ((cardId = GameData.monsterTable[enemy.info[14]][8]) != -1) {
            Card card;
            Hero.addCard(card = Card.create(0, cardId));
            drops.addElement(card.getName());
            dropCounts.addElement(String.valueOf(1));
          }

          short itemId;
          if ((itemId = GameData.monsterTable[enemy.info[14]][9]) != -1) {
            Card card;
            Hero.addToStack(card = Card.create(1, itemId));
            // Only stack items are merged by name: two enemies dropping the same item give one
            // line ending in X2, while each card drop adds its own line.
            if (!drops.contains(card.getName())) {
              drops.addElement(card.getName());
              dropCounts.addElement(String.valueOf(1));
            } else {
              int index = drops.indexOf(card.getName());
              int count = Integer.parseInt((String) dropCounts.elementAt(index)) + 1;
              dropCounts.removeElementAt(index);
              dropCounts.insertElementAt(String.valueOf(count), index);
            }
          }
        }
      }

      for (int k = 0; k < drops.size(); ++k) {
        statLines.addElement("" + drops.elementAt(k) + " X" + dropCounts.elementAt(k));
      }

      Game.heroes[0].addGold(gold);
      statLines.addElement("金钱 " + gold);

      for (int k = 0; k < playerUnits.length; ++k) {
        Hero hero;
        (hero = (Hero) playerUnits[k]).stats[23] += exp;
        expLines.addElement("[" + hero.getTitle() + "]得经验" + exp);
        int newLevel;
        if ((newLevel = hero.drainStep()) != -1) {
          expLines.addElement("[" + hero.getTitle() + "]升至" + newLevel + "级");
        }

        for (int slot = 0; slot < hero.slots.length; ++slot) {
          // A skill is announced when its slot has a level requirement, a count of 0 and a
          // requirement at or below stats[16]; the slot is then recharged.
          if (hero.slots[slot] != null && hero.slots[slot].getLevelReq() != -1 && hero.slots[slot].getCount() == 0 && hero.slots[slot].getLevelReq() <= hero.stats[16]) {
            skillLines.addElement("[" + hero.getTitle() + "]习得“" + hero.slots[slot].getName() + "”");
            hero.rechargeSlot(slot);
          }
        }
      }

      resultPage = 0;
      // lines of a page are joined with '&'
      if (statLines.size() > 0) {
        // A win always adds the gold line, so there is at least one page; each empty group is
        // skipped.
        String page = "";

        for (int k = 0; k < statLines.size(); ++k) {
          page = page + (String) statLines.elementAt(k) + "&";
        }

        resultPages.addElement(page);
      }

      if (expLines.size() > 0) {
        String page = "";

        for (int k = 0; k < expLines.size(); ++k) {
          page = page + (String) expLines.elementAt(k) + "&";
        }

        resultPages.addElement(page);
      }

      if (skillLines.size() > 0) {
        String page = "";

        for (int k = 0; k < skillLines.size(); ++k) {
          page = page + (String) skillLines.elementAt(k) + "&";
        }

        resultPages.addElement(page);
      }
    }

    // Clears the keys so that a key still held at the end of the fight does not skip the first
    // page.
    KeyState.reset();
  }

  private static void updateOutcome() {
    updateUnitStates();
    // Any key moves to the next page; after the last one the battle exits and the scene's flag at
    // stats[34] is incremented unless it is -1.
    if (battleOutcome == 102 && resultPages.size() > 0) {
      if (KeyState.anyPressed()) {
        KeyState.reset();
        ++resultPage;
        scrollOffset = 0;
        if (resultPage >= resultPages.size()) {
          changeState((byte) 8);
          if (activeScene.stats[34] != -1) {
            Game.flags[activeScene.stats[34]]++;
          }
        }
      }
    } else if (stateTimers[0]++ > 20) {
      changeState((byte) 8);
    }
  }

  private static void paintOutcome(Graphics g) {
    drawBackground(g, 0, 0);
    GameMenu.drawBattlePanel(g);
    // Dims the whole 240x320 view before the units and result box are drawn.
    Config.fillRect(g, 0, 0, 240, 320, Integer.MIN_VALUE);
    drawUnits(g, 0, 0);
    switch (battleOutcome) {
      case 101:
        g.setColor(16777215);
        GameMenu.drawMessageBox(g, "战斗失败", null, null);
        return;
      case 102:
        if (resultPages.size() > 0 && resultPage < resultPages.size()) {
          String page = (String) resultPages.elementAt(resultPage);
          int[] box = GameMenu.getLayoutRects(196611)[0];
          GameMenu.fillRectColor(g, box, 337757);
          GameMenu.drawButtonFrame(g, box);
          GameMenu.drawScreenLayout(g, 196611);
          g.setColor(16777215);
          int textHeight;
          // While the page is taller than its box it scrolls up 3 pixels per paint, and once it
          // has scrolled past its own height it restarts from the bottom of the box.
          if ((textHeight = GameMenu.drawWrappedText(g, page, scrollOffset + 3, box, Graphics.HCENTER | Graphics.TOP)) > box[4]) {
            scrollOffset -= 3;
          }

          if (-scrollOffset > textHeight) {
            scrollOffset = box[4];
          }
          return;
        }
        break;
      case 103:
        g.setColor(16777215);
        GameMenu.drawMessageBox(g, "逃跑成功", null, null);
        break;
      default:
        break;
    }
  }

  private static void enterExit() {
    Game.setFade(1, 15);
    Game.resetCamera();
  }

  /**
   * Waits for the fade-out and then restores each hero's saved state. Battle kind 2 removes the
   * immunity flag it gave the heroes.
   */
  private static void updateExit() {
    if (Game.fadeDone()) {
      for (int k = 0; k < playerUnits.length; ++k) {
        Hero hero = (Hero) playerUnits[k];
        hero.restoreState();
        hero.refreshStats();
        hero.tickBuffs();
        hero.endTurn();
        switch (activeScene.stats[23]) {
          case 2:
            hero.clearFlag(2048);
            break;
          default:
            break;
        }
      }

      Game.clearEntities();
      Game.map.drawLayoutAt(Game.fieldX, Game.fieldY, true);
      // Records 2 for a loss and 1 for a win at the encounter's flag index; a fled battle leaves
      // the flag as it was.
      if (encounterId != -1) {
        switch (battleOutcome) {
          case 101:
            Game.flags[encounterId] = 2;
            break;
          case 102:
            Game.flags[encounterId] = 1;
            break;
          default:
            break;
        }
      }

      switch (battleOutcome) {
        case 102:
          for (int k = 0; k < playerUnits.length; ++k) {
            Entity unit;
            if ((unit = playerUnits[k]).hasFlag(256)) {
              unit.revive();
            }
          }
          break;
        // After fleeing, fallen heroes come back and every enemy loses flags 8 and 16, which
        // removes it from updates and drawing.
        case 103:
          for (int k = 0; k < playerUnits.length; ++k) {
            Entity unit;
            if ((unit = playerUnits[k]).hasFlag(256)) {
              unit.revive();
            }
          }

          for (int k = 0; k < enemyUnits.length; ++k) {
            Entity unit;
            (unit = enemyUnits[k]).clearFlag(8);
            unit.clearFlag(16);
          }
          break;
        default:
          break;
      }

      // Battle kind 0 returns to scene 4 with the saved music, or to scene 5 after a loss. Kinds 1
      // to 3 reset the world and go to scene 8 whatever the outcome, and kind 3 first revives
      // every hero.
      switch (activeScene.stats[23]) {
        case 0:
          switch (battleOutcome) {
            case 100:
            case 102:
            case 103:
              Game.playMusic(returnMusicId);
              Game.changeScene((byte) 4);
              break;
            case 101:
              Game.changeScene((byte) 5);
              break;
            default:
              break;
          }
          return;
        case 1:
          Game.resetWorld();
          Game.changeScene((byte) 8);
          return;
        case 2:
          Game.resetWorld();
          Game.changeScene((byte) 8);
          return;
        case 3:
          for (int k = 0; k < playerUnits.length; ++k) {
            playerUnits[k].revive();
          }

          Game.resetWorld();
          Game.changeScene((byte) 8);
          break;
        default:
          break;
      }
    }
  }

  private static void paintExit(Graphics g) {
    drawBackground(g, 0, 0);
    GameMenu.drawBattlePanel(g);
    Game.drawFade(g);
  }

  /**
   * Each frame, the effect ids of running effects and of each targetable unit with flag 8 are
   * turned into sounds, camera moves or bullets.
   */
  private static void drawUnitEffects() {
    if (attackEffect != null && attackEffect.isRunning()) {
      drawEffectById(attackEffect.owner, attackEffect.getEffect(), attackEffect.frameX, attackEffect.frameY, attackEffect.getEffectFlag() != 0);
    }

    if (followEffect != null && followEffect.isRunning()) {
      drawEffectById(followEffect.owner, followEffect.getEffect(), followEffect.frameX, followEffect.frameY, followEffect.getEffectFlag() != 0);
    }

    if (allUnits != null) {
      for (int k = 0; k < allUnits.length; ++k) {
        Entity unit;
        if ((unit = allUnits[k]).hasFlag(8) && unit.canTarget()) {
          drawEffectById(unit, unit.getEffectId(), unit.info[8], unit.info[9], unit.getCritical() != 0);
        }
      }
    }
  }

  /**
   * Ids 10 to 15 are sound and camera commands: 12 to 15 set flags[34] and move the camera left or
   * right at step 1 or 1000. Any other id of 1 or more spawns bullet pattern id - 1 (id 7 gives
   * pattern 6), and ids of 0 or below do nothing.
   */
  private static void drawEffectById(Entity owner, int effectId, int x, int y, boolean critical) {
    switch (effectId) {
      case 10:
        Game.playSound(3, 600);
        return;
      case 11:
        Game.setCameraMode(0);
        Game.setCameraTarget(5);
        return;
      case 12:
        Game.setCameraMode(1);
        Game.flags[34] = 0;
        Game.moveCamera(-1, 1);
        return;
      case 13:
        Game.setCameraMode(1);
        Game.flags[34] = 1;
        Game.moveCamera(1, 1);
        return;
      case 14:
        Game.setCameraMode(1);
        Game.flags[34] = 0;
        Game.moveCamera(-1, 1000);
        return;
      case 15:
        Game.setCameraMode(1);
        Game.flags[34] = 1;
        Game.moveCamera(1, 1000);
        return;
      default:
        if (effectId >= 1) {
          spawnBulletAt(effectId - 1, x, y, null);
        }
        return;
    }
  }

  /**
   * Allocated once and kept across battles until releaseBattle drops it.
   */
  private static void ensureBullets() {
    if (bulletTable == null) {
      bulletTable = new int[500][];
      bulletOwners = new Entity[500];
    }
  }

  private static void clearBullets() {
    bulletTable = null;
    bulletOwners = null;
  }

  /**
   * Pattern ids outside LevelData.frames are ignored; these bullets have no owner and start with
   * mode 1 in field 15.
   */
  private static void spawnBulletAt(int bulletId, int x, int y, Entity owner) {
    if (bulletId < LevelData.frames.length && bulletId >= 0) {
      spawnBullets(x, y, bulletId, 1, 0, owner);
    }
  }

  /**
   * Builds one 30-int row per frame entry of the pattern and copies the rows into the first free
   * table slots. When the table is full, the rows left over are dropped; the returned array holds
   * the built rows, not the ones in the table.
   */
  private static int[][] spawnBullets(int x, int y, int bulletId, int mode, int extra, Entity owner) {
    short[][][] frames;
    int[][] bullets = new int[(frames = LevelData.frames)[bulletId].length][30];

    for (int k = 0; k < bullets.length; ++k) {
      bullets[k][0] = frames[bulletId][k][0];
      bullets[k][1] = frames[bulletId][k][1];
      bullets[k][2] = frames[bulletId][k][2];
      bullets[k][3] = frames[bulletId][k][3];
      bullets[k][4] = frames[bulletId][k][4];
      bullets[k][5] = frames[bulletId][k][5];
      bullets[k][6] = frames[bulletId][k][6];
      bullets[k][7] = frames[bulletId][k][7];
      bullets[k][8] = frames[bulletId][k][8];
      // The raw offsets are kept in fields 28 and 29 so that owned bullets can be placed again
      // relative to their owner.
      bullets[k][28] = frames[bulletId][k][9];
      bullets[k][29] = frames[bulletId][k][10];
      // -1 places at the far edge, -2 at a random spot
      if (frames[bulletId][k][9] == -1) {
        bullets[k][9] = Game.fieldX + 240;
      } else if (frames[bulletId][k][9] == -2) {
        bullets[k][9] = Game.fieldX + Config.randomInt(240);
      } else {
        // Ordinary offsets are relative to the spawn point: x 100 with offset 12 gives 112.
        bullets[k][9] = x + frames[bulletId][k][9];
      }

      if (frames[bulletId][k][10] == -1) {
        bullets[k][10] = Game.fieldY + 320;
      } else if (frames[bulletId][k][10] == -2) {
        bullets[k][10] = Game.fieldY + Config.randomInt(320);
      } else {
        bullets[k][10] = y + frames[bulletId][k][10];
      }

      bullets[k][11] = frames[bulletId][k][11];
      bullets[k][12] = frames[bulletId][k][12];
      bullets[k][13] = frames[bulletId][k][13];
      // Field 14 set to -1 turns off owner following in updateBullets.
      if (owner != null) {
        bullets[k][14] = 0;
      } else {
        bullets[k][14] = -1;
      }

      bullets[k][15] = mode;
      bullets[k][16] = -1;
      bullets[k][17] = 0;
      bullets[k][18] = 0;
      bullets[k][19] = 0;
      bullets[k][20] = 0;
      setBulletMode(bullets[k], (short) 0);
      // Passing -1 makes setBulletRange leave the range and action unchanged.
      setBulletRange(bullets[k], (short) -1);
      bullets[k][23] = 0;
      // Motion type 0 turns speed field 5 and direction field 4 into a velocity, and takes its
      // range from the frame flags of that direction.
      switch (bullets[k][0]) {
        case 0: {
          int[] offsets = calcOffsets(bullets[k][5], bullets[k][4]);
          setBulletRange(bullets[k], Entity.frameFlags(bullets[k][4]));
          bullets[k][17] = offsets[0];
          bullets[k][18] = offsets[1];
          break;
        }
        default:
          break;
      }
    }

    int next = 0;

    for (int slot = 0; slot < bulletTable.length && next < bullets.length; ++slot) {
      if (bulletTable[slot] == null) {
        bulletTable[slot] = new int[bullets[next].length];
        bulletOwners[slot] = owner;

        for (int field = 0; field < bullets[next].length; ++field) {
          bulletTable[slot][field] = bullets[next][field];
        }

        ++next;
      }
    }

    return bullets;
  }

  /**
   * Advances each bullet's animation and then removes it if it is in mode 1 with its animation
   * cursor at (0,0), if its field 12 equals 1, or if it lacks flag 16 with its cursor at (0,0).
   */
  private static void updateBullets() {
    if (bulletTable == null) {
      return;
    }

    for (int k = 0; k < bulletTable.length; ++k) {
      if (bulletTable[k] != null) {
        int animId;
        SpriteSheet anim;
        if ((animId = bulletTable[k][1]) != -1 && (anim = Game.spriteSets[animId]) != null) {
          advanceAnim(anim, (short) bulletTable[k][2], bulletTable[k]);
        }

        if (bulletTable[k][21] == 1 && bulletTable[k][19] == 0 && bulletTable[k][20] == 0) {
          bulletTable[k] = null;
        } else if (bulletTable[k][12] == 1) {
          bulletTable[k] = null;
        } else if (!hasBulletFlag(bulletTable[k], (short) 16) && bulletTable[k][19] == 0 && bulletTable[k][20] == 0) {
          bulletTable[k] = null;
        }
      }

      if (bulletTable[k] != null) {
        // Owned bullets are pinned to their owner's position plus the stored offsets before any
        // motion is applied.
        if (bulletTable[k][14] != -1 && bulletOwners[k] != null) {
          bulletTable[k][9] = bulletOwners[k].info[8] + bulletTable[k][28];
          bulletTable[k][10] = bulletOwners[k].info[9] + bulletTable[k][29];
        }

        if (bulletTable[k][12] >= 0 && bulletTable[k][21] != 1) {
          switch (bulletTable[k][0]) {
            case 0:
              // Motion type 0 adds fields 7 and 8 to the velocity and the velocity to the
              // position, so those fields act as acceleration.
              bulletTable[k][17] += bulletTable[k][7];
              bulletTable[k][18] += bulletTable[k][8];
              bulletTable[k][9] += bulletTable[k][17];
              bulletTable[k][10] += bulletTable[k][18];
              break;
            default:
              break;
          }
        }

        // A negative field 12 is a delay counting up to 0, during which the bullet neither moves
        // nor is drawn. A value above 1 counts down to 1: with 3, the bullet lives through two
        // updates and is removed on the third. A value of 0 never changes.
        if (bulletTable[k][12] < 0) {
          ++bulletTable[k][12];
        }

        if (bulletTable[k][12] > 1) {
          --bulletTable[k][12];
        }
      }
    }
  }

  /**
   * Draws each bullet whose delay is over and whose sprite set id passes the range check, using
   * its action, its animation cursor and its position.
   */
  public static final void paintBullets(Graphics g) {
    if (bulletTable == null) {
      return;
    }

    for (int k = 0; k < bulletTable.length; ++k) {
      int animId;
      if (bulletTable[k] != null && bulletTable[k][12] >= 0 && (animId = bulletTable[k][1]) >= 0 && animId <= Game.spriteSets.length) {
        SpriteSheet anim;
        if ((anim = Game.spriteSets[animId]) == null) {
          System.out.println(">>drawBullet(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
        } else {
          anim.drawCell(g, bulletTable[k][2], bulletTable[k][19], bulletTable[k][9], bulletTable[k][10], false);
        }
      }
    }
  }

  /**
   * Advances the bullet's animation cursor through the shared tmpPos pair and writes the result
   * back into fields 19 and 20.
   */
  private static final short[] advanceAnim(SpriteSheet anim, short action, int[] bullet) {
    tmpPos[0] = (short) bullet[19];
    tmpPos[1] = (short) bullet[20];
    anim.advanceCursor(action, tmpPos);
    bullet[19] = tmpPos[0];
    bullet[20] = tmpPos[1];
    return tmpPos;
  }

  /**
   * A speed of 0 gives a zero velocity without calling the Config helpers.
   */
  public static final int[] calcOffsets(int speed, int direction) {
    int[] offsets = new int[2];
    if (speed == 0) {
      offsets[1] = 0;
      offsets[0] = 0;
    } else {
      offsets[0] = Config.calcX(speed, direction);
      offsets[1] = Config.calcY(speed, direction);
    }

    return offsets;
  }

  /**
   * Mode 1 switches the bullet to its alternate action in field 6 when one is set (0 or more).
   */
  public static final void setBulletMode(int[] bullet, short mode) {
    bullet[21] = mode;
    if (mode == 1 && bullet[6] >= 0) {
      bullet[2] = bullet[6];
    }
  }

  public static final boolean hasBulletFlag(int[] bullet, short flag) {
    if ((bullet[11] & flag) == 0) {
      return false;
    }
    return true;
  }

  /**
   * Negative ranges are ignored. Field 13 decides how the range sets the action: 4 uses half
   * (range 6 gives action 3), 8 and 16 use it as it is, and 0 or any other value leaves the action
   * alone.
   */
  public static final void setBulletRange(int[] bullet, short range) {
    if (range < 0) {
      return;
    }

    bullet[22] = range;
    switch (bullet[13]) {
      case 0:
        return;
      case 4:
        bullet[2] = range / 2;
        return;
      case 8:
        bullet[2] = range;
        return;
      case 16:
        bullet[2] = range;
        break;
      default:
        break;
    }
  }

  /**
   * Only skills cost anything. A positive skill[9] is subtracted as it stands (12 costs 12);
   * otherwise it is a percentage of stats[4], so -10 with stats[4] 200 adds -20, and 0 costs
   * nothing.
   */
  private static void applyActionResult(Entity actor, int[] action) {
    if (action[0] == 1) {
      short[] skill;
      // positive values are a flat cost, others a percentage of stat 4
      if ((skill = GameData.skillData[action[1]])[9] > 0) {
        actor.addMp(-skill[9]);
        return;
      }

      actor.addMp(skill[9] * actor.stats[4] / 100);
    }
  }
}
