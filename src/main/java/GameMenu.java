/*
 * Runs the game's menu screens (title, help and credits, party menus, smelting, shop, system menu
 * and the battle menus) as static state selected by an integer screen id. pushSelection and
 * popScreen keep a stack of screen ids: pushing runs the screen's init, updateCurrent runs only
 * the top screen's update each frame, and drawSelectionStack draws every stacked screen from the
 * bottom up. Geometry comes from binary layout data read by loadUi, where each layout frame lists
 * sub-images and its placeholder parts become cached rectangles that each draw method reads by
 * index. Popups are boolean flags that each update checks first, in a fixed priority order, and
 * showMessage only stores the text that drawMessage later shows.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
  /**
   * flashColor is the color drawFlashFrame outlines with, starting at white (0xFFFFFF);
   * flashTarget is the end it moves toward, red (0xFF0000) or white, and flips each time that end
   * is reached.
   */
  private static int flashColor = 16777215;
  private static int flashTarget = 16711680;

  /**
   * Decoded UI images, indexed by the first field of a drawable sub-image record; loadPicFile
   * fills them once, and slots without an entry stay null.
   */
  private static Image[] uiImages;
  /**
   * One record of shorts per sub-image, read by loadDataFile. In a drawable record [0] is the
   * image index, [1]..[4] the region passed to Game.drawSprite, of which [3] and [4] are the width
   * and height used for centering, and [5] an optional transform. A negative [0] marks a
   * placeholder, whose width and height sit at [4] and [5].
   */
  public static short[][] subImageData;
  /**
   * Indexed [layout][state][frame]; each frame is a flat list of (sub-image id, x, y) triples,
   * with x and y relative to the point the frame is drawn at.
   */
  public static short[][][][] uiLayoutData;
  /**
   * Placeholder rectangles per frame, keyed by the decimal string of layout << 16 | state << 8 |
   * frame, the same packing that drawLayout unpacks from an id.
   */
  private static Hashtable layoutCache;
  /**
   * Full-screen rectangle in the shared rect format: [0] id, [1] x, [2] y, [3] width, [4] height.
   * Its center (120, 160) is the origin at which drawScreenLayout draws layouts.
   */
  public static final int[] screenRect = {0, 0, 0, 240, 320};
  /**
   * prevSelection is the screen id below the current one, or -1; curSelection is the top screen
   * id, or -1 when nothing is open.
   */
  private static int prevSelection;
  private static int curSelection;
  /**
   * Stack of open screen ids, with the bottom at index 0 and the top at selectionTop (-1 when
   * empty); it has room for 15 entries.
   */
  private static int[] selectionStack = new int[15];
  private static int selectionTop = -1;
  /**
   * Hero whose stats, gold and equipment the current screen shows; setPlayer, selectHero and
   * several init methods replace it.
   */
  private static Hero player;
  /**
   * rectCache and rect are scratch references that each draw method reassigns. They alias arrays
   * held in layoutCache and menuRects, so writing through them would change the cached geometry.
   */
  private static int[][] rectCache;
  private static int[] rect = new int[5];
  /**
   * Title-screen entries. Only the focused one is drawn, and a horizontal cursor cycles through
   * them; index 4 toggles music and index 5 asks for an exit confirmation.
   */
  private static final String[] mainMenuItems;
  private static byte[] mainMenuCursor;
  /**
   * Title-screen popups; while either one is set, updateMainMenu handles only its closing keys.
   */
  private static boolean exitConfirmOpen;
  private static boolean messageOpen;
  /**
   * Frames left before the title screen spawns its next burst of sparks.
   */
  private static int hintTimer;
  /**
   * Box with x 20, y 20, width 200 and height 280 in the rect format, in which help and credits
   * text scrolls.
   */
  public static int[] scrollLimits;
  /**
   * Vertical offset of the help and credits text. It starts at the box height, so the text rises
   * from the bottom edge, and it falls by 3 on each drawn frame.
   */
  private static int scrollOffset;
  /**
   * Status menu cursor over subMenuLabels, moving vertically.
   */
  public static byte[] subCursor;
  public static final String[] subMenuLabels;
  /**
   * Generic popup set by showMessage; screens that check it close it on any key. Callers that need
   * their own closing rules clear it right after showMessage and draw the same stored text under
   * their own flag.
   */
  private static boolean dialogOpen;
  private static String dialogTitle;
  private static String dialogLeftLabel;
  private static String dialogRightLabel;
  /**
   * Center point for drawMessageAt; exactly (120, 160) selects the framed layout box.
   */
  private static int dialogX;
  private static int dialogY;
  /**
   * Scroll offset for a message title too wide for its box, shared by every drawMessageInRect
   * call.
   */
  private static int messageScroll;
  /**
   * Horizontal hero-tab cursor shared by the property, equipment and skills screens; each of their
   * init methods reinitializes it with the party size.
   */
  public static byte[] tabCursor;
  private static String[] tabLabels;
  /**
   * Per-hero vertical cursor over the equipment slot rows; curTabCursor points at the current
   * hero's entry.
   */
  public static byte[][] tabCursors;
  /**
   * Per-hero, per-slot cursors; curSlotCursor points at the one for curTab and curSlot.
   */
  public static byte[][][] slotCursors;
  /**
   * Card keys that each hero may wear in each slot, built by rebuildSlotLists; entry 0 is the worn
   * card when that hero wears one.
   */
  public static Vector[][] slotLists;
  /**
   * Grid cursor of the equipment picker; pageRects are its 24 visible cells and pageIcons hold one
   * icon per listed card.
   */
  private static int[] pageCursor;
  private static int[][] pageRects;
  private static short[] pageIcons;
  /**
   * Card under the picker cursor, shown in the detail box while the picker is open; null on an
   * empty cell.
   */
  private static Card hoveredItem;
  public static byte[] curTabCursor;
  public static byte[] curSlotCursor;
  /**
   * Indexes of the hero tab and slot row that the equipment screen currently edits.
   */
  public static byte curTab;
  public static byte curSlot;
  /**
   * Shared vertical offset of the detail text on the equipment, inventory, skills, tasks and shop
   * screens; scrollDelay counts the frames to wait before that text starts to move.
   */
  private static int textScroll;
  /**
   * Bounce offset, 0 to 4 pixels, of the arrow in drawBattleDialog.
   */
  private static int blinkCounter;
  private static int scrollDelay;
  /**
   * pageOpen shows the equipment card picker; equipDoneOpen shows its confirmation after a
   * successful equip.
   */
  private static boolean pageOpen;
  private static boolean equipDoneOpen;
  /**
   * Paged cursor set up in the static block with 24 rows per page and a span of 6.
   */
  public static byte[] dialogCursor;
  /**
   * Inventory popups for the action menu, the party picker, the sell confirmation and the level-up
   * notice.
   */
  public static boolean actionMenuOpen;
  public static boolean equipMenuOpen;
  public static boolean sellConfirmOpen;
  public static boolean levelUpOpen;
  /**
   * Action menu built for the chosen inventory entry. actionLabels are its texts and actionIds the
   * action each row triggers: 0 and 2 open the party picker, 1 asks to sell, 3 unequips and 4
   * closes.
   */
  private static byte[] actionCursor;
  private static String[] actionLabels;
  private static byte[] actionIds;
  /**
   * Party picker rows: one per hero, plus a last row that only closes the picker.
   */
  private static byte[] equipCursor;
  private static String[] equipLabels;
  /**
   * Rows built by layoutMenu. Every entry except the last is one menu row, and the last is the
   * frame around them.
   */
  private static int[][] menuRects;
  /**
   * Grid cursor for the inventory bag: 120 cells, shown 4 rows of 6 at a time.
   */
  private static int[] listCursor;
  /**
   * Per inventory group, one icon per entry and an optional count caption; indexes follow
   * listGroups.
   */
  private static short[][] listIcons;
  private static String[][] listLabels;
  /**
   * Inventory entries as card keys in eight groups ordered like categoryLabels; groupIndex is the
   * group on screen.
   */
  private static Vector[] listGroups;
  private static int groupIndex;
  /**
   * Popup showing the description of a category-4 stack item; useItemName holds that text.
   */
  private static boolean useItemOpen;
  private static String useItemName;
  /**
   * Group titles, one per listGroups entry and in the same order.
   */
  public static final String[] categoryLabels;
  /**
   * Per-hero skill cursors and lists. Each list holds, as strings, the indexes of the hero's
   * non-null slots; skillListCursor points at the focused hero's cursor.
   */
  public static byte[][] skillCursors;
  public static Vector[] skillLists;
  public static byte[] skillListCursor;
  /**
   * Paged task cursor with 4 rows per page. Each taskRows entry holds a label, a description and a
   * status; taskNames holds the titles.
   */
  public static byte[] taskCursor;
  public static String[][] taskRows;
  public static String[] taskNames;
  /**
   * Smelting screen states: smelting runs the progress animation, smeltResultOpen steps through
   * result lines, smeltEmptyOpen reports that nothing was produced, noMoneyOpen reports too little
   * gold, materialPickOpen shows the material list, smeltButtonFocus puts focus on the button, and
   * smeltExit returns slotted materials and leaves.
   */
  private static boolean smelting;
  private static boolean smeltResultOpen;
  private static boolean smeltEmptyOpen;
  private static boolean noMoneyOpen;
  private static boolean materialPickOpen;
  private static boolean smeltButtonFocus;
  private static boolean smeltExit;
  /**
   * Paged cursor and parallel arrays over owned materials: names, "*count" texts and material ids.
   */
  private static byte[] materialCursor;
  private static String[] materialLabels;
  private static String[] materialAmountLabels;
  private static int[] materialIds;
  /**
   * smeltSlot is the focused input slot (0 or 1); smeltSlots hold the material id in each slot, or
   * -1 when the slot is empty.
   */
  private static int smeltSlot;
  private static int[] smeltSlots;
  /**
   * Recipe result from Hero.findRecipe: row 0 holds material ids, row 1 equipment templates and
   * row 2 stack item templates, and -1 entries are skipped.
   */
  private static int[][] smeltResult;
  /**
   * Lines shown one at a time after a successful smelt; smeltMessageIndex is the line on screen.
   */
  private static String[] smeltMessages;
  private static int smeltMessageIndex;
  /**
   * Frames since smelting started; the result is applied once the count passes 50.
   */
  private static int smeltProgress;
  /**
   * Shop rows with parallel name, price and icon strings, plus a paged cursor of 6 rows.
   */
  private static String[][] shopRows;
  private static byte[] shopCursor;
  private static String[] shopNames;
  private static String[] shopPrices;
  private static String[] shopIcons;
  /**
   * System menu entries: index 2 toggles music and shows its state, 3 opens help and 4 asks to
   * return to the title scene.
   */
  private static final String[] systemMenuLabels;
  private static byte[] systemCursor;
  /**
   * System menu popups, checked after the generic message.
   */
  private static boolean quitConfirmOpen;
  private static boolean helpOpen;
  /**
   * Battle choice that the battle, skill and item menus leave behind when they pop themselves;
   * null until a choice is made. Skill entries are {1, template id, stat 3, stat 4, stat 5, slot},
   * and item entries are {2, id, stat 2, stat 4, stat 5, 0}.
   */
  public static int[] pendingAction;
  /**
   * Battle commands on a horizontal cursor: indexes 0, 3 and 4 set pendingAction directly, and 1
   * and 2 open the skill and item menus.
   */
  private static final String[] commandLabels;
  private static byte[] commandCursor;
  /**
   * Y positions of the scrolling stripes drawn behind the smelting popups, each one stripeHeight
   * tall.
   */
  public static int[] stripeOffsets;
  public static int stripeHeight;
  /**
   * Skill list rows ("slot name", " cost", " desc", icon) and the display strings cut from them.
   */
  private static String[][] magicRows;
  private static String[] magicNames;
  private static String[] magicIcons;
  private static String[] magicCosts;
  private static byte[] magicCursor;
  /**
   * Popups of the battle list menus: noManaOpen for a skill that cannot be used, and noTargetOpen
   * for a revive with no fallen unit.
   */
  private static boolean noManaOpen;
  private static boolean noTargetOpen;
  /**
   * Battle item rows built from the stack items, with parallel display strings.
   */
  private static String[][] itemRows;
  private static String[] itemNames;
  private static String[] itemCounts;
  private static String[] itemIcons;
  private static byte[] itemCursor;
  /**
   * Indexes into the rectangles of layout 67840 (layout 1, state 9, frame 0) for the four list
   * rows: name boxes, cost or count boxes and icon cells. Both battle list menus resolve them into
   * nameRects, costRects and iconRects.
   */
  public static final int[] nameRectIds;
  public static final int[] costRectIds;
  public static final int[] iconRectIds;
  public static int[][] nameRects;
  public static int[][] costRects;
  public static int[][] iconRects;
  /**
   * Slide animation of the skill and item menus. The list panel moves between slideMinX (minus its
   * width) and 0, and the detail panel between slideMaxX and 0.
   */
  private static boolean slideIn;
  private static boolean slideOut;
  private static int slideMinX;
  private static int slideMaxX;
  private static int panelX;
  private static int detailX;
  /**
   * When set, the slide-out ends by reopening the battle command menu rather than only popping.
   */
  private static boolean slideThenExit;
  /**
   * Rows and strings of the battle buy list.
   */
  private static String[][] buyRows;
  private static String[] buyNames;
  private static String[] buyPrices;
  private static byte[] buyCursor;
  /**
   * Cards on sale in the shop or the battle buy menu, indexed like their list rows.
   */
  private static Card[] shopCards;
  /**
   * buyItem is the card in the quantity dialog, buyQty stays within 0..99, and buyInsufficient
   * shows the not-enough-gold popup.
   */
  private static Card buyItem;
  private static boolean buyQtyOpen;
  private static int buyQty;
  private static boolean buyInsufficient;

  static
  {
    mainMenuItems = new String[] {"新游戏", "继续", "帮助", "关于", "声音", "退出"};
    mainMenuCursor = new byte[3];
    // Direction 0 is horizontal, so the title screen changes entries with keys 4 and 8.
    initCursorSimple(mainMenuCursor, mainMenuItems.length, 0);
    scrollLimits = new int[] {-1, 20, 20, 200, 280};
    subMenuLabels = new String[] {"属性", "装备", "物品", "技能", "任务"};
    subCursor = new byte[3];
    initCursorSimple(subCursor, subMenuLabels.length, 1);
    tabCursor = new byte[3];
    tabLabels = Labels.equipSlotNames;
    dialogCursor = new byte[9];
    // No entries yet, 24 rows per page, and a span of 6 stored in cursor[7].
    initPageCursor(dialogCursor, 0, 24, (byte) -1, (byte) 2, 6);
    actionCursor = new byte[3];
    // The action and party-picker cursors start empty; they are sized when those menus open.
    initCursorSimple(actionCursor, 0, 1);
    equipCursor = new byte[3];
    initCursorSimple(equipCursor, 0, 1);
    listCursor = new int[8];
    // 120 cells shown 4 rows of 6 at a time, so 24 cells are visible.
    initGridCursor(listCursor, 120, 4, 6);
    categoryLabels = new String[] {"全部", "武器", "防具", "鞋子", "头冠", "戒指",
        "道具", "重要物品"};
    taskCursor = new byte[9];
    // The task, material, shop and buy lists start empty and are sized later with resizeList, once
    // their entries are known.
    initPageCursor(taskCursor, 0, 4, (byte) -1, (byte) 2);
    materialCursor = new byte[9];
    initPageCursor(materialCursor, 0, 4, (byte) -1, (byte) 1);
    shopCursor = new byte[9];
    initPageCursor(shopCursor, 0, 6, (byte) -1, (byte) 2);
    systemMenuLabels = new String[] {"继续游戏", "存贮游戏", "声音", "帮助", "返回主菜单"};
    systemCursor = new byte[3];
    initCursorSimple(systemCursor, systemMenuLabels.length, 1);
    commandLabels = new String[] {"攻", "技", "物", "防", "逃"};
    commandCursor = new byte[3];
    initCursorSimple(commandCursor, commandLabels.length, 0);
    magicCursor = new byte[9];
    initPageCursor(magicCursor, 0, 4, (byte) -1, (byte) 2, 2);
    itemCursor = new byte[9];
    initPageCursor(itemCursor, 0, 4, (byte) -1, (byte) 2, 2);
    nameRectIds = new int[] {6, 7, 8, 9};
    costRectIds = new int[] {10, 11, 12, 13};
    iconRectIds = new int[] {2, 3, 4, 5};
    buyCursor = new byte[9];
    initPageCursor(buyCursor, 0, 4, (byte) -1, (byte) 2);
  }

  /**
   * Overload that also stores a span in cursor[7] after the five-argument version has set it to 1.
   */
  private static void initPageCursor(byte[] cursor, int count, int pageSize,
      byte flag, byte style, int span)
  {
    initPageCursor(cursor, count, pageSize, flag, style);
    cursor[7] = (byte) span;
  }

  // Paged list cursor: [0] row on page, [1] page, [2] page count, [3] page size,
  // [4] rows on last page, [5] flag, [6] style, [7] span, [8] scroll offset.
  private static void initPageCursor(byte[] cursor, int count, int pageSize,
      byte flag, byte style)
  {
    cursor[0] = 0;
    cursor[8] = 0;
    cursor[1] = 0;
    // Pages round up: 7 entries at 4 per page give 2 pages, 8 give 2, and 0 give 0.
    byte pages = (byte) (count / pageSize);
    if (count % pageSize != 0)
    {
      pages++;
    }
    cursor[2] = pages;
    cursor[3] = (byte) pageSize;
    // Rows on the last page: 7 entries at 4 per page leave 3, while an exact multiple such as 8
    // gives a full page of 4 instead of 0.
    byte lastPageRows = (byte) (count % pageSize);
    if (count != 0 && count % pageSize == 0)
    {
      lastPageRows = cursor[3];
    }
    cursor[4] = lastPageRows;
    cursor[5] = flag;
    cursor[6] = style;
    cursor[7] = 1;
  }

  /**
   * Total entries are (pages - 1) * pageSize plus the last page's rows, e.g. (2 - 1) * 4 + 3 = 7;
   * zero pages means an empty list.
   */
  private static int getItemCount(byte[] cursor)
  {
    if (cursor[2] == 0)
    {
      return 0;
    }
    return (cursor[2] - 1) * cursor[3] + cursor[4];
  }

  /**
   * Refits a paged cursor to a new entry count, keeping page size, flag and style and setting
   * cursor[7] back to 1. Focus is restored near the old flat index by stepping listNext from the
   * top, but never past the new last entry; an empty list ends at index 0.
   */
  private static void resizeList(byte[] cursor, int count)
  {
    int index = getListIndex(cursor);
    initPageCursor(cursor, count, cursor[3], cursor[5], cursor[6]);
    for (int i = 0; i < index && i < getItemCount(cursor) - 1; i++)
    {
      listNext(cursor);
    }
  }

  /**
   * Moves a paged cursor with key 2 (next) or key 1 (previous) and then returns 0. Without
   * movement it returns -1 for key 327680 and -2 for key 131072, which callers treat as choose and
   * leave.
   */
  private static int pollListInput(byte[] cursor)
  {
    if (KeyState.isPressed(2))
    {
      listNext(cursor);
    }
    else if (KeyState.isPressed(1))
    {
      listPrev(cursor);
    }
    else
    {
      if (KeyState.isPressed(327680))
      {
        return -1;
      }
      if (KeyState.isPressed(131072))
      {
        return -2;
      }
    }
    return 0;
  }

  /**
   * Moves focus back one entry. From index 0 it wraps to the last entry; from the top row of a
   * scrolled window it scrolls the window up one entry and leaves the row where it is.
   */
  private static final int listPrev(byte[] cursor)
  {
    if (cursor[2] <= 0)
    {
      return 0;
    }
    cursor[0]--;
    if (getListIndex(cursor) < 0)
    {
      // Wrap to the end: with 7 entries at 4 per page this sets page 1, row 3 and offset 6 - 4 - 3
      // = -1, so the index is 4 + 3 - 1 = 6 and the window shows entries 3..6.
      cursor[1] = (byte) (cursor[2] - 1);
      if (cursor[2] == 1)
      {
        cursor[0] = (byte) (getPageItemCount(cursor) - 1);
        cursor[8] = 0;
      }
      else
      {
        cursor[0] = (byte) (cursor[3] - 1);
        cursor[8] = (byte) (getItemCount(cursor) - 1 - cursor[3] * cursor[1] - cursor[0]);
      }
    }
    else if (cursor[0] < 0)
    {
      // The row stays at the top and the window start (page * pageSize + offset) drops by one.
      // Once the offset reaches -pageSize, the page is decremented and the offset cleared, which
      // names the same window start.
      cursor[0]++;
      cursor[8]--;
      if (cursor[8] <= -cursor[3])
      {
        cursor[1]--;
        cursor[8] = 0;
      }
    }
    return 0;
  }

  /**
   * Moves focus forward one entry, wrapping to the first entry after the last; at the bottom row
   * the window scrolls down one entry.
   */
  private static final int listNext(byte[] cursor)
  {
    if (cursor[2] <= 0)
    {
      return 0;
    }
    cursor[0]++;
    if (getListIndex(cursor) > getItemCount(cursor) - 1)
    {
      cursor[0] = 0;
      cursor[1] = 0;
      cursor[8] = 0;
    }
    else if (cursor[0] > cursor[3] - 1)
    {
      // The row stays at the bottom and the offset grows; when it turns positive the page advances
      // and the offset becomes 1 - pageSize, naming the same window. With 4 rows, moving from
      // index 3 gives page 1, offset -3 and index 4 + 3 - 3 = 4, with a window of entries 1..4.
      cursor[0] = (byte) (cursor[3] - 1);
      cursor[8]++;
      if (cursor[8] > 0)
      {
        cursor[1]++;
        cursor[8] = (byte) (-cursor[3] + 1);
      }
    }
    return 0;
  }

  /**
   * Rows on the current page: the last page holds cursor[4], any other page the full page size.
   */
  private static byte getPageItemCount(byte[] cursor)
  {
    if (cursor[1] == cursor[2] - 1)
    {
      return cursor[4];
    }
    return cursor[3];
  }

  /**
   * Flat index of the focused entry: page * pageSize + row + offset.
   */
  private static int getListIndex(byte[] cursor)
  {
    return cursor[1] * cursor[3] + cursor[0] + cursor[8];
  }

  /**
   * Puts focus back on the first entry without changing the entry count.
   */
  private static void resetList(byte[] cursor)
  {
    cursor[1] = 0;
    cursor[8] = 0;
    cursor[0] = 0;
  }

  // kind 0 draws plain text, 1 a text box, 2 an icon whose id is the text.
  private static void drawList(Graphics g, byte[] cursor, String[] texts, int[][] rects,
      int focusLayout, int normalLayout, int focusFill, int normalFill,
      int focusColor, int normalColor, int align, int kind, boolean showFocus)
  {
    if (cursor[2] <= 0)
    {
      return;
    }
    // Draws at most one page. Row i shows entry page * pageSize + offset + i in rects[i], so rects
    // needs at least pageSize entries. The focused row takes the focus fill, layout and color and
    // the other rows the normal ones, with -1 skipping each; when showFocus is false every row
    // counts as normal.
    byte page = cursor[1];
    byte pageSize = cursor[3];
    g.setFont(Fonts.main);
    for (int i = 0; i < cursor[3]; i++)
    {
      int index;
      if ((index = pageSize * page + cursor[8] + i) >= getItemCount(cursor))
      {
        return;
      }
      if (i == cursor[0] && showFocus)
      {
        if (focusFill != -1)
        {
          fillRectColor(g, rects[i], focusFill);
        }
        if (focusLayout != -1)
        {
          drawLayoutInRect(g, focusLayout, rects[i]);
        }
        if (focusColor != -1)
        {
          g.setColor(focusColor);
        }
      }
      else
      {
        if (normalFill != -1)
        {
          fillRectColor(g, rects[i], normalFill);
        }
        if (normalLayout != -1)
        {
          drawLayoutInRect(g, normalLayout, rects[i]);
        }
        if (normalColor != -1)
        {
          g.setColor(normalColor);
        }
      }
      if (kind == 0)
      {
        // Text is centered vertically in the row; align 0 centers it, 1 left-aligns and 2
        // right-aligns it, each with a 1-pixel inset.
        int y = rects[i][2] + (rects[i][4] - g.getFont().getHeight()) / 2;
        switch (align)
        {
          case 0:
            {
              int x = rects[i][1] + rects[i][3] / 2;
              g.drawString(texts[index], x, y, Graphics.HCENTER | Graphics.TOP);
              break;
            }
          case 1:
            {
              int x = rects[i][1] + 1;
              g.drawString(texts[index], x, y, Graphics.LEFT | Graphics.TOP);
              break;
            }
          case 2:
            {
              int x = rects[i][1] + rects[i][3] - 1;
              g.drawString(texts[index], x, y, Graphics.RIGHT | Graphics.TOP);
              break;
            }
          default:
            break;
        }
      }
      else if (kind == 1)
      {
        Config.drawTextBox(g, texts[index], rects[i], true);
      }
      else if (kind == 2)
      {
        // Kind 2 parses the string as an icon number, so those texts must be decimal integers.
        Game.drawIcon(g, (byte) 2, Integer.parseInt(texts[index]),
            rects[i][1] + rects[i][3] / 2, rects[i][2] + rects[i][4] / 2, null);
      }
    }
  }

  /**
   * Draws a track with a square knob whose center moves from the top edge at position 0 to the
   * bottom edge at position total - 1. For total 5, position 2 and a height of 80 the knob sits 2
   * * 80 / 4 = 40 pixels down; a total of 0 draws the track only.
   */
  private static final void drawScrollBar(Graphics g, int total, int position, int[] rect)
  {
    fillRectColor(g, rect, 16435021);
    drawOutline(g, rect, 10936059);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
    if (total <= 0)
    {
      return;
    }
    int x = rect[1] + rect[3] / 2;
    int y = rect[2];
    if (total == 1)
    {
      y += 0;
    }
    else
    {
      y += position * rect[4] / (total - 1);
    }
    g.setColor(16435021);
    g.fillRect(x - 4, y - 4, 8, 8);
    g.setColor(0);
    g.fillRect(x - 3, y - 3, 6, 6);
    g.setColor(16435021);
    g.fillRect(x - 2, y - 2, 4, 4);
  }

  // Outline whose color pulses between white and red.
  public static final void drawFlashFrame(Graphics g, int[] rect)
  {
    // Draws with the current color, then moves it one step of 0x4F4F. From white the next values
    // are 16756912, 16736609 and 16716306, then the clamp to red, so one sweep takes four calls
    // and the direction flips at each end.
    drawOutline(g, rect, flashColor);
    if (flashTarget == 16711680)
    {
      flashColor -= 20303;
      if (flashColor <= 16711680)
      {
        flashColor = 16711680;
        flashTarget = 16777215;
        return;
      }
    }
    else
    {
      flashColor += 20303;
      if (flashColor >= 16777215)
      {
        flashColor = 16777215;
        flashTarget = 16711680;
      }
    }
  }

  // Simple cursor: [0] selection, [1] item count, [2] 0 = horizontal, 1 = vertical.
  private static void initCursorSimple(byte[] cursor, int count, int direction)
  {
    cursor[0] = 0;
    cursor[1] = (byte) count;
    cursor[2] = (byte) direction;
  }

  /**
   * Moves a simple cursor with wraparound: direction 0 uses key 4 (back) and key 8 (forward),
   * direction 1 uses keys 1 and 2, and an empty cursor does not move. It then returns -1 for key
   * 327680, -2 for key 131072 and 0 otherwise, even when the cursor moved.
   */
  private static int pollMenuInput(byte[] cursor)
  {
    int result = 0;
    if (cursor[1] > 0)
    {
      if (cursor[2] == 0 && KeyState.isPressed(4) || cursor[2] == 1 && KeyState.isPressed(1))
      {
        // The pre-decrement stores the new value before the wrap check, so from 0 it becomes -1
        // and is then replaced by count - 1.
        cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
      }
      if (cursor[2] == 0 && KeyState.isPressed(8) || cursor[2] == 1 && KeyState.isPressed(2))
      {
        cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
      }
    }
    if (KeyState.isPressed(327680))
    {
      result = -1;
    }
    else if (KeyState.isPressed(131072))
    {
      result = -2;
    }
    return result;
  }

  /**
   * Lays out a centered popup list. Each row is fontHeight + 1 tall and as wide as the widest
   * text, the block is centered on (120, 160), and a final entry holds the frame, padded by one
   * font width and height on each side. Three rows of height 13 form a 39-pixel block starting at
   * y 160 - 19 = 141.
   */
  public static final void layoutMenu(String[] menuItems)
  {
    menuRects = new int[menuItems.length + 1][5];
    int maxWidth = -1;
    for (int i = 0; i < menuItems.length; i++)
    {
      int stringWidth;
      if ((stringWidth = Fonts.main.stringWidth(menuItems[i])) > maxWidth)
      {
        maxWidth = stringWidth;
      }
    }
    int height = menuItems.length * (Fonts.fontHeight + 1);
    int x = 120 - maxWidth / 2;
    int y = 160 - height / 2;
    for (int i = 0; i < menuItems.length; i++)
    {
      menuRects[i][0] = -1;
      menuRects[i][1] = x;
      menuRects[i][2] = y + (Fonts.fontHeight + 1) * i;
      menuRects[i][3] = maxWidth;
      menuRects[i][4] = Fonts.fontHeight + 1;
    }
    int frameX = x - Fonts.fontWidth;
    int frameY = y - Fonts.fontHeight;
    int frameWidth = maxWidth + Fonts.fontWidth * 2;
    int frameHeight = height + Fonts.fontHeight * 2;
    menuRects[menuRects.length - 1][0] = -1;
    menuRects[menuRects.length - 1][1] = frameX;
    menuRects[menuRects.length - 1][2] = frameY;
    menuRects[menuRects.length - 1][3] = frameWidth;
    menuRects[menuRects.length - 1][4] = frameHeight;
  }

  /**
   * Draws the frame from layoutMenu and then each row, outlining the focused one; list must be as
   * long as the items that were given to layoutMenu.
   */
  public static final void drawMenuList(Graphics g, byte[] menuSel,
      String[] list)
  {
    rect = menuRects[menuRects.length - 1];
    drawPanel(g, rect, 1319269,
        new int[] {604242, 10878975, 4414433}, false, false, false, false, 0);
    for (int i = 0; i < list.length; ++i)
    {
      rect = menuRects[i];
      if (menuSel[0] == i)
      {
        g.setColor(10878975);
        g.drawRect(rect[1], rect[2], rect[3], rect[4]);
      }
      g.setColor(16777215);
      drawAnchoredText(g, list[i], rect, Graphics.HCENTER | Graphics.BASELINE);
    }
  }

  // Grid cursor: [0] selection, [1] item count, [2] visible cells, [3] rows,
  // [4] columns, [5] first visible cell.
  private static final void initGridCursor(int[] r, int count, int rows, int columns)
  {
    r[0] = 0;
    r[1] = count;
    r[3] = rows;
    r[4] = columns;
    // Visible cells are rows * columns, which is 4 * 6 = 24 for both grids in this class.
    r[2] = rows * columns;
    r[5] = 0;
    r[6] = 0;
    r[7] = -1;
  }

  /**
   * Draws one window of a grid: cell i shows entry [5] + i, and the selected entry is highlighted.
   * Entries past the end of the icon array draw no icon, and captions are drawn only where they
   * are non-null.
   */
  private static final void drawItemSlots(Graphics g, int[] pageCursor,
      int[][] rects, short[] icons, String[] caption)
  {
    final int offset = pageCursor[5];
    for (int i = 0; i < rects.length; i++)
    {
      if (i + offset == pageCursor[0])
      {
        drawButton(g, rects[i], 10675500, 2854105, 10675500);
      }

      short icon;
      if (i + offset >= icons.length)
      {
        icon = -1;
      }
      else
      {
        icon = icons[i + offset];
      }

      if (icon > -1)
      {
        Game.drawIcon(g, (byte) 2, icon,
            rects[i][1] + rects[i][3] / 2, rects[i][2] + rects[i][4] / 2,
            null);
      }
      if (caption != null && i + offset < caption.length &&
          caption[i + offset] != null)
      {
        Config.drawTextBox(g, caption[i + offset], rects[i], true);
      }
    }
  }

  /**
   * Moves a grid cursor: keys 1 and 2 move one row ([4] cells) and keys 4 and 8 one cell, and each
   * move calls KeyState.reset. A move before cell 0 or past the last cell is undone, and a move
   * just outside the visible window scrolls the window by one row. The return values match
   * pollMenuInput.
   */
  private static final int navigateList(int[] pageCursor)
  {
    int focusIndex = 0;
    int selection = pageCursor[0];
    if (KeyState.isPressed(1))
    {
      selection -= pageCursor[4];
      KeyState.reset();
    }
    else if (KeyState.isPressed(2))
    {
      selection += pageCursor[4];
      KeyState.reset();
    }
    else if (KeyState.isPressed(4))
    {
      selection--;
      KeyState.reset();
    }
    else if (KeyState.isPressed(8))
    {
      selection++;
      KeyState.reset();
    }

    // For example, with 6 columns, a window starting at 6 and selection 8, pressing up gives 2;
    // that is before the window but not negative, so the window start drops to 0 and 2 is kept.
    if (selection < pageCursor[5])
    {
      if (selection < 0)
      {
        selection = pageCursor[0];
      }
      else
      {
        pageCursor[5] -= pageCursor[4];
      }
    }
    else if (selection > pageCursor[5] + pageCursor[2] - 1)
    {
      // With 24 cells and selection 20, pressing down gives 26, which is past the last cell (23),
      // so the selection stays at 20.
      if (selection > pageCursor[1] - 1)
      {
        selection = pageCursor[0];
      }
      else
      {
        pageCursor[5] += pageCursor[4];
      }
    }

    pageCursor[0] = selection;
    if (KeyState.isPressed(327680))
    {
      focusIndex = -1;
      KeyState.reset();
    }
    else if (KeyState.isPressed(131072))
    {
      focusIndex = -2;
      KeyState.reset();
    }
    return focusIndex;
  }

  /**
   * Reads the layout data, clears the screen stack and builds the placeholder cache.
   * buildLayoutCache needs subImageData already read; images are loaded separately by
   * loadResources.
   */
  public static final void loadUi()
  {
    loadDataFile("uidata_n73.bin");
    curSelection = -1;
    prevSelection = -1;
    for (int i = selectionStack.length - 1; i >= 0; i--)
    {
      selectionStack[i] = -1;
    }
    buildLayoutCache();
  }

  public static final void loadResources()
  {
    loadPicFile("ui_Res.bin");
  }

  /**
   * Reads big-endian shorts: a count of sub-image records, each one a length followed by that many
   * shorts, then layouts nested three levels deep in the same length-prefixed form. Any exception
   * is printed and leaves the arrays filled only as far as reading got.
   */
  private static void loadDataFile(String fn)
  {
    try
    {
      DataInputStream dis = Game.openStream(fn);
      subImageData = new short[dis.readShort()][];
      for (int i = 0; i < subImageData.length; i++)
      {
        subImageData[i] = new short[dis.readShort()];
        for (int j = 0; j < subImageData[i].length; j++)
        {
          subImageData[i][j] = dis.readShort();
        }
      }
      uiLayoutData = new short[dis.readShort()][][][];

      for (int i = 0; i < uiLayoutData.length; i++)
      {
        uiLayoutData[i] = new short[dis.readShort()][][];
        for (int j = 0; j < uiLayoutData[i].length; j++)
        {
          uiLayoutData[i][j] = new short[dis.readShort()][];
          for (int k = 0; k < uiLayoutData[i][j].length; k++)
          {
            uiLayoutData[i][j][k] = new short[dis.readShort()];
            for (int l = 0; l < uiLayoutData[i][j][k].length; l++)
            {
              uiLayoutData[i][j][k][l] = dis.readShort();
            }
          }
        }
      }
      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("readDataInfo()");
    }
  }

  /**
   * Loads the UI images once, and later calls return at once. It reads the slot count, an entry
   * count, then entries made of a slot index, a byte length and that many bytes decoded by
   * Image.createImage; a failure is printed.
   */
  private static void loadPicFile(String fn)
  {
    if (uiImages != null)
    {
      return;
    }

    try
    {
      DataInputStream dis = Game.openStream(fn);
      uiImages = new Image[dis.readShort()];
      short count = dis.readShort();
      for (int i = 0; i < count; i++)
      {
        short index = dis.readShort();
        byte[] b = new byte[dis.readInt()];
        dis.readFully(b);
        uiImages[index] = Image.createImage(b, 0, b.length);
      }
      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("readPicInfo()");
    }
  }

  /**
   * Returns the placeholder rectangles for a packed layout id, or null when that frame has none.
   */
  public static final int[][] getLayoutRects(int id)
  {
    return (int[][]) layoutCache.get(String.valueOf(id));
  }

  // Collects the placeholder parts (negative image id) of every layout frame
  // as screen rectangles, keyed by id << 16 | state << 8 | frame.
  private static void buildLayoutCache()
  {
    // Only sub-images with a negative first field count as placeholders; with none, the cache
    // stays empty and every getLayoutRects call returns null.
    layoutCache = new Hashtable();
    Hashtable subIds = new Hashtable();
    for (int i = 0; i < subImageData.length; i++)
    {
      if (subImageData[i][0] < 0)
      {
        subIds.put(String.valueOf(i), subImageData[i]);
      }
    }
    if (subIds.size() == 0)
    {
      return;
    }
    for (int i = 0; i < uiLayoutData.length; i++)
    {
      for (int j = 0; j < uiLayoutData[i].length; j++)
      {
        for (int k = 0; k < uiLayoutData[i][j].length; k++)
        {
          Vector v = new Vector();
          int parts;
          // Each part is three shorts (id, x, y); a frame shorter than three shorts is still read
          // as one part.
          int size = (parts = uiLayoutData[i][j][k].length / 3) == 0 ? 1 : parts;
          for (int l = 0; l < size; l++)
          {
            String key = String.valueOf(uiLayoutData[i][j][k][l * 3]);
            if (subIds.containsKey(key))
            {
              short[] info = (short[]) subIds.get(key);
              short id = info[0];
              short ww = info[4];
              short hh = info[5];
              short px = uiLayoutData[i][j][k][l * 3 + 1];
              short py = uiLayoutData[i][j][k][l * 3 + 2];
              // Layout coordinates are relative to the frame center, so adding (120, 160) places
              // the rectangle for a frame drawn at the screen center. A 40 x 20 placeholder at
              // (-30, 50) becomes x 70, y 200.
              v.addElement(new int[] {id, px - (ww >> 1) + 120, py - (hh >> 1) + 160, ww, hh});
            }
          }
          if (v.size() != 0)
          {
            // Copies the vector into an array in order, one rectangle per placeholder part.
            int[][] rects = new int[v.size()][5];
            int source = 0;
            int target = 0;
            while (target < rects.length)
            {
              rects[target] = (int[]) v.elementAt(source);
              target++;
              source++;
            }
            layoutCache.put(String.valueOf(i << 16 | j << 8 | k), rects);
          }
        }
      }
    }
  }

  /**
   * Draws one layout frame with its origin at (offX, offY). The id packs layout, state and frame
   * into its third, second and lowest bytes, so 66817 (0x10501) is layout 1, state 5, frame 1.
   * Placeholder parts are skipped by stepping over their x and y.
   */
  public static final void drawLayout(Graphics g, int id, int offX, int offY)
  {
    int layoutId = (id >> 16) & 0xff;
    int state = (id >> 8) & 0xff;
    int frame = (id >> 0) & 0xff;

    short[] imageIds = uiLayoutData[layoutId][state][frame];
    int size = imageIds.length;
    int i = 0;
    while (i < size)
    {
      short imgId = imageIds[i++];
      short[] data;
      if ((data = subImageData[imgId])[0] < 0)
      {
        i++;
        i++;
        continue;
      }

      short transform;
      // The transform is optional, and records of five shorts draw untransformed.
      if (data.length > 5)
      {
        transform = data[5];
      }
      else
      {
        transform = 0;
      }
      short px = imageIds[i++];
      short py = imageIds[i++];
      if (uiImages[data[0]] == null)
      {
        System.out.println("UI image=null! subImgID=" + imgId);
        System.out.println("\tid=" + layoutId + "  state=" + state + "  frameID=" + frame);
      }
      // Subtracting half the width and height puts the part's center on (offX + px, offY + py).
      Game.drawSprite(g, uiImages[data[0]],
          data[1], data[2],
          data[3], data[4],
          offX + px - (data[3] >> 1), offY + py - (data[4] >> 1),
          Graphics.LEFT | Graphics.TOP, transform);
    }
  }

  /**
   * Draws a layout centered on a rectangle.
   */
  public static final void drawLayoutInRect(Graphics g, int id, int[] rect)
  {
    drawLayout(g, id, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
  }

  /**
   * Draws a layout at the screen center, the same point buildLayoutCache assumed, so screen
   * layouts line up with their cached rectangles.
   */
  public static final void drawScreenLayout(Graphics g, int id)
  {
    drawLayoutInRect(g, id, screenRect);
  }

  /**
   * Maps an anchor to the point of the rectangle it names, and an anchor not listed leaves (0, 0).
   * HCENTER | BASELINE uses the vertical center moved down by Fonts.baseline.
   */
  private static int[] computeAnchor(int[] rect, int anchor)
  {
    int[] point = new int[2];
    switch (anchor)
    {
      case Graphics.LEFT | Graphics.TOP:
        point[0] = rect[1];
        point[1] = rect[2];
        break;
      case Graphics.HCENTER | Graphics.TOP:
        point[0] = rect[1] + (rect[3] >> 1);
        point[1] = rect[2];
        break;
      case Graphics.RIGHT | Graphics.TOP:
        point[0] = rect[1] + rect[3];
        point[1] = rect[2];
        break;
      case Graphics.LEFT | Graphics.BOTTOM:
        point[0] = rect[1];
        point[1] = rect[2] + rect[4];
        break;
      case Graphics.HCENTER | Graphics.BOTTOM:
        point[0] = rect[1] + (rect[3] >> 1);
        point[1] = rect[2] + rect[4];
        break;
      case Graphics.RIGHT | Graphics.BOTTOM:
        point[0] = rect[1] + rect[3];
        point[1] = rect[2] + rect[4];
        break;
      case Graphics.LEFT | Graphics.VCENTER:
        point[0] = rect[1];
        point[1] = rect[2] + (rect[4] >> 1);
        break;
      case Graphics.HCENTER | Graphics.VCENTER:
        point[0] = rect[1] + (rect[3] >> 1);
        point[1] = rect[2] + (rect[4] >> 1);
        break;
      case Graphics.VCENTER | Graphics.RIGHT:
        point[0] = rect[1] + rect[3];
        point[1] = rect[2] + (rect[4] >> 1);
        break;
      case Graphics.HCENTER | Graphics.BASELINE:
        point[0] = rect[1] + (rect[3] >> 1);
        point[1] = rect[2] + (rect[4] >> 1) + Fonts.baseline;
        break;
      default:
        break;
    }
    return point;
  }

  /**
   * Uses the same anchor to pick the rectangle point and to draw the text there; null text draws
   * nothing.
   */
  public static final void drawAnchoredText(Graphics g, String s, int[] rect,
      int anchor)
  {
    if (s == null)
    {
      return;
    }
    int[] point = computeAnchor(rect, anchor);
    g.drawString(s, point[0], point[1], anchor);
  }

  // Draws text wrapped to the width ('&' forces a line break) and returns its height.
  public static final int drawWrappedText(Graphics g, String s,
      int y, int px, int py, int width, int height, int anchor)
  {
    // y is a scroll offset added to every line, and px, py is the box corner. Each line is clipped
    // to the box and drawn fontHeight + 1 below the previous one, so three lines return 3 *
    // (fontHeight + 1); only the HCENTER|TOP and LEFT|TOP anchors draw anything.
    String str = null;
    int w = 0;
    int x = px;
    int oy = py;
    int bottom = 0;
    int startIndex = 0;
    for (int i = 0; i < s.length(); i++)
    {
      w += g.getFont().charWidth(s.charAt(i));
      // '&' ends the line before it and is not drawn.
      if (s.charAt(i) == '&')
      {
        str = s.substring(startIndex, i - 1 + 1);
        startIndex = i + 1;
        w = 0;
      }
      else if (w > width)
      {
        // The character that overflowed moves to the next line: this line ends before it, and the
        // loop measures it again starting from width 0.
        --i;
        str = s.substring(startIndex, i + 1);
        w = 0;
        startIndex = i + 1;
      }
      else if (i == s.length() - 1)
      {
        str = s.substring(startIndex, i + 1);
        w = 0;
      }

      if (str != null)
      {
        Config.saveClip(g);
        g.setClip(px, py, width, height);
        switch (anchor)
        {
          case Graphics.HCENTER | Graphics.TOP:
            x = px + width / 2;
            g.drawString(str, x, oy + y, anchor);
            break;
          case Graphics.LEFT | Graphics.TOP:
            g.drawString(str, x, oy + y, anchor);
            break;
          default:
            break;
        }
        bottom = oy += g.getFont().getHeight() + 1;
        str = null;
        Config.restoreClip(g);
      }
    }
    return bottom - py;
  }

  public static final int drawWrappedText(Graphics g, String s, int y,
      int[] rect, int anchor)
  {
    return
        drawWrappedText(g, s, y, rect[1], rect[2], rect[3], rect[4], anchor);
  }

  // Draws text in right-to-left vertical columns and returns the width used.
  public static final int drawTextInRect(Graphics g, String s,
      int xOffset, int[] rect, int spacing, int textDisplayMode,
      int textColor, int textShadowColor)
  {
    // Returns -1 when the box is shorter than one line of text, or when the text is null or empty.
    if (rect[4] < g.getFont().getHeight())
    {
      return -1;
    }

    if (s != null && s.length() != 0)
    {
      int columnY = 0;
      int offset = 0;
      // Columns start at the right edge and each new one moves left by spacing plus the width of
      // 'W'. A full column or a '&' starts the next column, and the return value is the sum of
      // those shifts.
      int px = rect[1] + rect[3];
      int top = rect[2];
      for (int i = 0; i < s.length(); i++)
      {
        int nextY;
        if ((nextY = columnY + g.getFont().getHeight()) > rect[4] && s.charAt(i) != '&')
        {
          top = rect[2];
          px = px - spacing - g.getFont().charWidth('W');
          offset += spacing + g.getFont().charWidth('W');
          columnY = 0;
          // Steps back so that this character is drawn at the top of the new column rather than
          // lost.
          i--;
        }
        else if (s.charAt(i) == '&')
        {
          top = rect[2];
          px = px - spacing - g.getFont().charWidth('W');
          offset += spacing + g.getFont().charWidth('W');
          columnY = 0;
        }
        else
        {
          Config.saveClip(g);
          g.setClip(rect[1], rect[2], rect[3], rect[4]);
          // Mode 0 draws plain text, mode 1 first draws a shadow 2 pixels right and down, and mode
          // 2 passes both colors to Config.drawTextAt.
          switch (textDisplayMode)
          {
            case 0:
              g.setColor(textColor);
              g.drawChar(s.charAt(i), px + xOffset, top + columnY,
                  Graphics.RIGHT | Graphics.TOP);
              break;
            case 1:
              g.setColor(textShadowColor);
              g.drawChar(s.charAt(i), px + 2 + xOffset, top + 2 + columnY,
                  Graphics.RIGHT | Graphics.TOP);
              g.setColor(textColor);
              g.drawChar(s.charAt(i), px + xOffset, top + columnY,
                  Graphics.RIGHT | Graphics.TOP);
              break;
            case 2:
              Config.drawTextAt(g, s.charAt(i) + "", px + xOffset, top + columnY,
                  Graphics.RIGHT | Graphics.TOP, textColor, textShadowColor);
              break;
            default:
              break;
          }
          Config.restoreClip(g);
          columnY = nextY;
        }
      }
      return offset;
    }
    return -1;
  }

  public static final void setPlayer(Hero hero)
  {
    player = hero;
  }

  /**
   * Each frame, only the top screen's update runs.
   */
  public static final void updateCurrent()
  {
    dispatchUpdate(curSelection);
  }

  /**
   * Draws every screen on the stack from the bottom up, so lower screens appear behind the top
   * one.
   */
  public static final void drawSelectionStack(Graphics g)
  {
    for (int i = 0; i <= selectionTop; i++)
    {
      dispatchDraw(g, selectionStack[i]);
    }
  }

  /**
   * Opens a screen. If the id is already on the stack, everything above it is dropped and it
   * becomes current; otherwise it is pushed on top. Either way its init runs, so reopening a
   * screen resets it. Pushing 104 onto [101] gives [101, 104], and pushing 101 after that gives
   * [101].
   */
  public static final void pushSelection(int selection)
  {
    boolean found = false;
    int i = 0;
    for (; i <= selectionTop; i++)
    {
      if (selectionStack[i] == selection)
      {
        break;
      }
    }
    // The loop stopped inside the stack only when the id is already open.
    if (found = i <= selectionTop)
    {
      selectionTop = i;
      curSelection = selectionStack[selectionTop];
      if (selectionTop > 0)
      {
        prevSelection = selectionStack[selectionTop - 1];
      }
      else
      {
        prevSelection = -1;
      }
    }
    if (!found)
    {
      prevSelection = curSelection;
      curSelection = selection;
      selectionTop++;
      selectionStack[selectionTop] = curSelection;
    }
    dispatchInit(curSelection);
  }

  /**
   * Returns to the screen below by pushing it again, which cuts the stack at that screen and
   * reruns its init; when prevSelection is -1, it pushes -1.
   */
  public static final void popSelection()
  {
    pushSelection(prevSelection);
  }

  /**
   * Removes the top screen without running any init; callers often follow it with pushSelection to
   * replace the top. From [101], popScreen then pushSelection(102) leaves [102] with prevSelection
   * -1.
   */
  private static void popScreen()
  {
    prevSelection = curSelection;
    selectionTop--;
    if (selectionTop >= 0)
    {
      curSelection = selectionStack[selectionTop];
    }
    else
    {
      curSelection = -1;
      if (selectionTop < -1)
      {
        selectionTop = -1;
      }
    }
  }

  /**
   * The title init only resets the viewport to the full 240 x 320 screen.
   */
  private static final void openTitleScreen()
  {
    Game.setViewport(0, 0, 240, 320);
  }

  /**
   * Title screen update. Open popups are handled first and return. Otherwise, once Game.fadeDone
   * is true, sparks spawn after each delay of Config.randomInt(30) + 30 frames, and key 327680
   * acts on the focused entry.
   */
  private static final void updateMainMenu()
  {
    if (exitConfirmOpen)
    {
      if (KeyState.isPressed(327680))
      {
        // Pops the title off the stack before the game exits.
        popScreen();
        Game.exitGame();
        return;
      }
      if (KeyState.isPressed(131072))
      {
        exitConfirmOpen = false;
      }
      return;
    }
    if (messageOpen)
    {
      if (KeyState.isPressed(327680)
          || KeyState.isPressed(131072))
      {
        messageOpen = false;
        KeyState.reset();
      }
      return;
    }
    if (Game.fadeDone())
    {
      hintTimer--;
      if (hintTimer <= 0)
      {
        hintTimer = Config.randomInt(30) + 30;
        Game.spawnSparks(Config.randomInt(3) + 1, 2, 50, Fonts.viewport);
      }
    }
    switch (pollMenuInput(mainMenuCursor))
    {
      case -1:
        switch (mainMenuCursor[0])
        {
          case 0:
            popScreen();
            Game.newGame(0);
            return;
          case 1:
            // Continue needs a saved record. Without one the message is shown under messageOpen,
            // and dialogOpen is cleared so that only the title's own popup handling closes it.
            if (Game.hasRecord("RMS_GAME_DREAM", 1))
            {
              popScreen();
              Game.loadSlot(Game.defaultSlot);
              return;
            }
            showMessage("没有有效的存档", null, null);
            dialogOpen = false;
            messageOpen = true;
            return;
          case 2:
            popScreen();
            // Help and credits replace the title on the stack, and their back keys push screen 0
            // again.
            pushSelection(1);
            return;
          case 3:
            popScreen();
            pushSelection(3);
            return;
          case 4:
            Game.musicOn = !Game.musicOn;
            if (!Game.musicOn)
            {
              Music.stop();
              return;
            }
            Music.play();
            return;
          case 5:
            exitConfirmOpen = true;
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Draws the background, then title layout 524288 (layout 8, state 0, frame 0), then the focused
   * entry's label in the first placeholder of that layout, and finally any popup on top.
   */
  public static final void drawTitleScreen(Graphics g)
  {
    g.drawImage(Game.bgImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

    drawScreenLayout(g, 524288);
    rectCache = getLayoutRects(524288);

    rect = rectCache[0];
    String label = mainMenuItems[mainMenuCursor[0]];
    if (mainMenuCursor[0] == 4)
    {
      label = label + (Game.musicOn ? " 开" : " 关");
    }
    Config.drawTextAt(g, label, rect[1] + rect[3] / 2,
        rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
    if (exitConfirmOpen)
    {
      fillRectColor(g, Fonts.viewport, 0);
      g.setColor(16777215);
      g.drawString("退出游戏吗？", 120, 160,
          Graphics.HCENTER | Graphics.BASELINE);
      g.drawString("确认", 0, 320,
          Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("返回", 240, 320,
          Graphics.RIGHT | Graphics.BOTTOM);
    }
    if (messageOpen)
    {
      drawMessage(g);
    }
  }

  /**
   * Help text starts at the bottom of its box.
   */
  private static final void resetScroll()
  {
    scrollOffset = scrollLimits[4];
  }

  private static final void updateHelp()
  {
    if (KeyState.isPressed(131072)
        || KeyState.isPressed(524288))
    {
      popScreen();
      pushSelection(0);
    }
  }

  private static final void drawHelp(Graphics g)
  {
    g.setColor(16777215);
    final String str =
        "主菜单操作&" +
        "方向键：移动选项&" +
        "左软键：确定&" +
        "右软键：返回&" +
        "战斗菜单操作&" +
        "方向键：移动选项&" +
        "左软键：确定&" +
        "右软键：返回&" +
        "游戏操作&" +
        "2,4,6,8键及方向键：&" +
        "四方向移动&" +
        "5键及中间键：确认和对话&" +
        "右软键：属性菜单&" +
        "左软键：系统菜单&" +
        "#键:商店&" +
        "*键：显示名称";

    // Moves the text up 3 pixels per frame and sends it back below the box once the offset is more
    // negative than the total text height, that is, once the last line has passed the top.
    int height = drawWrappedText(g, str, scrollOffset -= 3, scrollLimits,
        Graphics.TOP | Graphics.LEFT);
    if (-scrollOffset > height)
    {
      scrollOffset = scrollLimits[4];
    }
  }

  private static final void resetCreditsScroll()
  {
    scrollOffset = scrollLimits[4];
  }

  private static final void updateCredits()
  {
    if (KeyState.isPressed(131072)
        || KeyState.isPressed(524288))
    {
      popScreen();
      pushSelection(0);
    }
  }

  public static final void drawCredits(Graphics g)
  {
    g.setColor(16777215);
    final String str =
        "示例游戏工作室&" +
        "网址：&www.studio.example&" +
        "客服电话：&000-00000000&" +
        "客服邮箱：&service@studio.example";

    int height = drawWrappedText(g, str, scrollOffset -= 3, scrollLimits,
        Graphics.TOP | Graphics.HCENTER);
    if (-scrollOffset > height)
    {
      scrollOffset = scrollLimits[4];
    }
  }

  /**
   * Music pauses while the status menu is open; leaving with key 131072 resumes Game.lastMusicId
   * if music is on and an id was recorded.
   */
  private static final void initStatusMenu()
  {
    Game.pauseMusic();
  }

  private static final void updateStatusMenu()
  {
    // Back returns to scene 4. A choice replaces this menu with a screen: 0 opens property, 1
    // equipment, 2 inventory, 3 skills and 4 tasks.
    switch (pollMenuInput(subCursor))
    {
      case -2:
        KeyState.reset();
        popScreen();
        if (Game.musicOn && Game.lastMusicId != -1)
        {
          Game.playMusic(Game.lastMusicId);
        }
        Game.changeScene((byte) 4);
        break;
      case -1:
        KeyState.reset();
        popScreen();
        switch (subCursor[0])
        {
          case 0:
            pushSelection(102);
            break;
          case 1:
            pushSelection(104);
            break;
          case 2:
            pushSelection(103);
            break;
          case 3:
            pushSelection(105);
            break;
          case 4:
            pushSelection(106);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * Uses layout 66816 (layout 1, state 5, frame 0). Each entry slot draws layout 66817 when
   * focused and 66818 otherwise, with the entry's icon frame 1280 + i on top.
   */
  private static final void drawStatusMenu(Graphics g)
  {
    rectCache = getLayoutRects(66816);
    rect = rectCache[0];
    drawPanelBackground(g, rect);
    drawButtonFrame(g, rect);
    drawScreenLayout(g, 66816);

    rect = rectCache[1];
    drawRaisedFrame(g, rect);

    rect = rectCache[2];
    drawSunkenFrame(g, rect);
    rect = rectCache[3];
    fillRectColor(g, rect, 271937);

    for (int i = 0; i < 6; i++)
    {
      rect = rectCache[4 + i];
      if (i == subCursor[0])
      {
        drawLayoutInRect(g, 66817, rect);
      }
      else
      {
        drawLayoutInRect(g, 66818, rect);
      }
      drawLayoutInRect(g, 1280 + i, rect);
    }
    rect = rectCache[3];
    drawButtonFrame(g, rect);
  }

  /**
   * Stores a message centered on the screen and sets dialogOpen; nothing appears until drawMessage
   * runs.
   */
  public static final void showMessage(String title, String leftLabel, String rightLabel)
  {
    showMessageAt(title, leftLabel, rightLabel, 120, 160);
  }

  public static final void showMessageAt(String title, String leftLabel,
      String rightLabel, int x, int y)
  {
    dialogTitle = title;
    dialogLeftLabel = leftLabel;
    dialogRightLabel = rightLabel;
    dialogOpen = true;
    dialogX = x;
    dialogY = y;
  }

  public static final void drawMessage(Graphics g)
  {
    drawMessageAt(g, dialogTitle, dialogLeftLabel, dialogRightLabel, dialogX, dialogY);
  }

  public static final void drawMessageBox(Graphics g,
      String title, String leftLabel, String rightLabel)
  {
    drawMessageAt(g, title, leftLabel, rightLabel, 120, 160);
  }

  public static final void drawMessageAt(Graphics g,
      String title, String leftLabel, String rightLabel, int x, int y)
  {
    // The exact center (120, 160) uses the framed box of layout 196610 (layout 3, state 0, frame
    // 2); any other point draws only the title, as white text.
    if (x == 120 && y == 160)
    {
      drawMessageInRect(g, title, leftLabel, rightLabel, getLayoutRects(196610)[0]);
      return;
    }
    g.setColor(16777215);
    g.drawString(title, x, y + Fonts.baseline, Graphics.HCENTER | Graphics.BASELINE);
  }

  public static final void drawMessageInRect(Graphics g,
      String title, String leftLabel, String rightLabel, int[] rect)
  {
    drawPanel(g, rect, 1319269,
        new int[] {604242, 10878975, 4414433}, false, false, false, false, 0);
    g.setColor(16777215);
    // A title narrower than the box is centered on one line. A wider one wraps and, while it is
    // taller than the box, scrolls up 3 pixels per frame, starting over from the box bottom.
    if (Fonts.main.stringWidth(title) < rect[3])
    {
      g.drawString(title, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1) + Fonts.baseline,
          Graphics.HCENTER | Graphics.BASELINE);
    }
    else
    {
      int height;
      if ((height = drawWrappedText(g, title, messageScroll, rect,
          Graphics.HCENTER | Graphics.TOP)) > rect[4])
      {
        messageScroll -= 3;
      }
      if (-messageScroll > height)
      {
        messageScroll = rect[4];
      }
    }

    // Button labels sit in the bottom-left and bottom-right corners.
    if (leftLabel != null)
    {
      g.drawString(leftLabel, rect[1], rect[2] + rect[4], Graphics.LEFT | Graphics.BOTTOM);
    }
    if (rightLabel != null)
    {
      g.drawString(rightLabel, rect[1] + rect[3], rect[2] + rect[4], Graphics.RIGHT | Graphics.BOTTOM);
    }
  }

  private static final void initProperty()
  {
    // The tab count follows the party size, with horizontal movement.
    initCursorSimple(tabCursor, Game.partySize, 0);
  }

  private static final void updateProperty()
  {
    int key = pollMenuInput(tabCursor);
    // The focused hero becomes player every frame, so drawProperty shows whichever tab is
    // selected.
    selectHero((Hero) Game.getEntity(Game.partyIds[tabCursor[0]]));
    switch (key)
    {
      case -2:
        popScreen();
        pushSelection(101);
        break;
      default:
        break;
    }
  }

  private static final void drawProperty(Graphics g)
  {
    rectCache = getLayoutRects(65536);
    rect = rectCache[0];
    drawPanelBackground(g, rect);
    drawButtonFrame(g, rectCache[0]);

    // Hero i uses portrait rectangle 4 + i and name rectangle 7 + i, and the rectangles from 10 on
    // hold values, so the layout serves up to three heroes.
    for (int i = 0; i < Game.partySize; i++)
    {
      Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
      short prototypeID = hero.info[1];
      rect = rectCache[4 + i];
      if (tabCursor[0] == i)
      {
        drawLayoutInRect(g, 2055, rect);
      }
      else
      {
        drawLayoutInRect(g, 2056, rect);
      }
      drawLayoutInRect(g, 0 + prototypeID, rectCache[4 + i]);
      drawLayoutInRect(g, 256 + prototypeID, rectCache[7 + i]);
    }
    Entity hero = player;
    rect = rectCache[10];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    // Value boxes 10 to 19 each show one figure of the selected hero. Box 10 holds stats[16],
    // which updateInventory treats as the level, and box 11 always shows the gold of heroes[0],
    // whichever tab is chosen.
    Config.drawTextBox(g, "" + hero.stats[16], rect, false);

    rect = rectCache[11];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + Game.heroes[0].getGold(), rect, false);

    rect = rectCache[12];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[23] + '/' + hero.stats[11], rect, false);

    rect = rectCache[13];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    // Boxes 13 and 14 show the current and maximum values of stats 1/2 and 3/4, the pairs
    // drawStatBar treats as HP and MP.
    Config.drawTextBox(g, "" + hero.stats[1] + '/' + hero.stats[2], rect, false);

    rect = rectCache[14];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[3] + '/' + hero.stats[4], rect, false);

    rect = rectCache[15];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[5], rect, false);

    rect = rectCache[16];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[6], rect, false);

    rect = rectCache[17];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[0], rect, false);

    rect = rectCache[18];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[10], rect, false);

    rect = rectCache[19];
    fillRectColor(g, rect, 1256277);
    drawButtonFrame(g, rect);
    Config.drawTextBox(g, "" + hero.stats[9], rect, false);

    drawScreenLayout(g, 65536);

    rect = rectCache[2];
    drawRaisedFrame(g, rect);

    rect = rectCache[3];
    drawSunkenFrame(g, rect);
  }

  /**
   * Prepares the equipment screen: grid cells 1..24 of layout 65793 (layout 1, state 1, frame 1),
   * per-hero tab and slot cursors, and the slot lists. Focus starts on the first hero's first
   * slot.
   */
  public static final void initEquipment()
  {
    rectCache = getLayoutRects(65793);
    pageRects = new int[24][];
    for (int i = 1; i < 25; i++)
    {
      pageRects[i - 1] = rectCache[i];
    }

    textScroll = 0;

    tabCursors = null;
    slotCursors = null;
    slotLists = null;

    initCursorSimple(tabCursor, Game.partySize, 0);
    tabCursors = new byte[Game.partySize][3];

    for (int i = 0; i < tabCursors.length; i++)
    {
      // Each hero's tab cursor runs vertically over the slot names.
      initCursorSimple(tabCursors[i], tabLabels.length, 1);
    }

    slotCursors = new byte[Game.partySize][tabLabels.length][3];
    slotLists = new Vector[Game.partySize][tabLabels.length];
    pageCursor = new int[8];

    // The slot lists must exist before the slot cursors are sized from them.
    rebuildSlotLists();

    for (int i = 0; i < slotCursors.length; i++)
    {
      for (int j = 0; j < slotCursors[i].length; j++)
      {
        initCursorSimple(slotCursors[i][j], slotLists[i][j].size(), 0);
      }
    }

    curTab = 0;
    curSlot = 0;

    player = (Hero) Game.getEntity(Game.partyIds[curTab]);
    tabCursor[0] = curTab;
    curTabCursor = tabCursors[curTab];
    curTabCursor[0] = 0;

    curSlotCursor = slotCursors[curTab][curSlot];
    curSlotCursor[0] = 0;
  }

  // Lists, per hero and slot, the cards the hero may wear; the worn one comes first.
  private static final void rebuildSlotLists()
  {
    // A card's category 0..4 selects both its list and the equipSlots index it is compared with,
    // so a worn card goes first in its own slot's list.
    Vector[] weaponList = new Vector[Game.partySize];
    Vector[] armorList = new Vector[Game.partySize];
    Vector[] footList = new Vector[Game.partySize];
    Vector[] headList = new Vector[Game.partySize];
    Vector[] ringList = new Vector[Game.partySize];

    for (int i = 0; i < weaponList.length; i++)
    {
      weaponList[i] = new Vector();
    }
    for (int i = 0; i < armorList.length; i++)
    {
      armorList[i] = new Vector();
    }
    for (int i = 0; i < footList.length; i++)
    {
      footList[i] = new Vector();
    }
    for (int i = 0; i < headList.length; i++)
    {
      headList[i] = new Vector();
    }
    for (int i = 0; i < ringList.length; i++)
    {
      ringList[i] = new Vector();
    }

    Enumeration e = Hero.cardsByKey.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      Card card = (Card) Hero.cardsByKey.get(key);

      for (int i = 0; i < Game.partySize; i++)
      {
        Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
        // A card is listed for a hero whose class (stats[24]) it matches, if nobody wears it or
        // this hero does; a card worn by another hero is left out.
        if (card.matchesClass(hero.stats[24]) &&
            (!isEquipped(card) || isEquippedBy(hero, card)))
        {
          short cardType = card.getCategory();
          switch (cardType)
          {
            case 0:
              if (hero.equipSlots[0] == card.getId())
              {
                weaponList[i].insertElementAt(key, 0);
                break;
              }
              weaponList[i].addElement(key);
              break;
            case 1:
              if (hero.equipSlots[1] == card.getId())
              {
                armorList[i].insertElementAt(key, 0);
                break;
              }
              armorList[i].addElement(key);
              break;
            case 2:
              if (hero.equipSlots[2] == card.getId())
              {
                footList[i].insertElementAt(key, 0);
                break;
              }
              footList[i].addElement(key);
              break;
            case 3:
              if (hero.equipSlots[3] == card.getId())
              {
                headList[i].insertElementAt(key, 0);
                break;
              }
              headList[i].addElement(key);
              break;
            case 4:
              if (hero.equipSlots[4] == card.getId())
              {
                ringList[i].insertElementAt(key, 0);
                break;
              }
              ringList[i].addElement(key);
              break;
            default:
              break;
          }
        }
      }
    }
    for (int i = 0; i < slotLists.length; i++)
    {
      for (int j = 0; j < slotLists[i].length; j++)
      {
        // Slot index j takes the list for card category j; indexes past 4 keep their previous
        // entry.
        switch (j)
        {
          case 0:
            slotLists[i][j] = weaponList[i];
            break;
          case 1:
            slotLists[i][j] = armorList[i];
            break;
          case 2:
            slotLists[i][j] = footList[i];
            break;
          case 3:
            slotLists[i][j] = headList[i];
            break;
          case 4:
            slotLists[i][j] = ringList[i];
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Equipment update. The generic message closes on any key, and an open picker handles its own
   * keys and returns. Otherwise keys 4 and 8 switch hero, 1 and 2 choose a slot row, 327680 opens
   * the picker and 131072 returns to the status menu.
   */
  public static final void updateEquipment()
  {
    if (dialogOpen)
    {
      if (KeyState.anyPressed())
      {
        dialogOpen = false;
      }
      return;
    }
    if (pageOpen)
    {
      if (equipDoneOpen)
      {
        if (KeyState.anyPressed())
        {
          KeyState.reset();
          equipDoneOpen = false;
          pageOpen = false;
        }
        return;
      }
      if (KeyState.isPressed(131072))
      {
        KeyState.reset();
        pageOpen = false;
      }
      // Movement restarts the detail scroll. This check comes before navigateList, because
      // navigateList calls KeyState.reset once it reads a key.
      if (KeyState.isPressed(1)
          || KeyState.isPressed(2)
          || KeyState.isPressed(4)
          || KeyState.isPressed(8))
      {
        scrollDelay = 10;
        textScroll = 0;
      }
      int result = navigateList(pageCursor);
      Card card;
      // Cells past the end of the list are empty, so the hover card becomes null.
      if (pageCursor[0] < slotLists[curTab][curSlot].size())
      {
        String key = (String) slotLists[curTab][curSlot].elementAt(pageCursor[0]);
        card = (Card) Hero.cardsByKey.get(key);
      }
      else
      {
        card = null;
      }
      hoveredItem = card;
      if (result == -1 && pageCursor[0] < slotLists[curTab][curSlot].size())
      {
        // The card is equipped while fewer copies are worn across the party than are owned; once
        // every copy is worn, choosing it takes it off instead. With 2 copies owned and 1 worn, it
        // can still be equipped again.
        if (countEquipped(card) < card.getCount())
        {
          if (player.equipCard(card))
          {
            equipDoneOpen = true;
            showMessage("装备" + card.getName() + "！", null, null);
            // The result text shows under equipDoneOpen, which closes the picker on the next key.
            dialogOpen = false;
            return;
          }
          // A failed equip is reported as a level shortfall, using the card's stat 2.
          short needLvl = card.getStat(2);
          showMessage("等级不足，" + needLvl + "级才可装备！", null, null);
          return;
        }
        player.unequipCard(card);
        showMessage("卸下" + card.getName() + "！", null, null);
      }
      return;
    }
    if (KeyState.isPressed(8))
    {
      KeyState.reset();
      // Switching hero keeps the focused slot row but resets every slot cursor of the new hero.
      tabCursor[0]++;
      if (tabCursor[0] >= tabCursor[1])
      {
        tabCursor[0] = 0;
      }
      selectHero((Hero) Game.getEntity(Game.partyIds[tabCursor[0]]));
      curTab = tabCursor[0];
      byte preSlot = curTabCursor[0];
      curTabCursor = tabCursors[curTab];
      curTabCursor[0] = preSlot;
      for (int i = 0; i < slotCursors[curTab].length; i++)
      {
        slotCursors[curTab][i][0] = 0;
      }
    }
    if (KeyState.isPressed(4))
    {
      KeyState.reset();
      tabCursor[0]--;
      if (tabCursor[0] < 0)
      {
        tabCursor[0] = (byte) (tabCursor[1] - 1);
      }
      selectHero((Hero) Game.getEntity(Game.partyIds[tabCursor[0]]));
      curTab = tabCursor[0];
      byte preSlot = curTabCursor[0];
      curTabCursor = tabCursors[curTab];
      curTabCursor[0] = preSlot;
      for (int i = 0; i < slotCursors[curTab].length; i++)
      {
        slotCursors[curTab][i][0] = 0;
      }
    }
    // Moves the slot row; the row becomes curSlot only when key 1 or 2 was pressed this frame.
    pollMenuInput(curTabCursor);
    if (KeyState.isPressed(1) ||
        KeyState.isPressed(2))
    {
      KeyState.reset();
      curSlot = curTabCursor[0];
      curSlotCursor = slotCursors[curTab][curSlot];
      curSlotCursor[0] = 0;
      scrollDelay = 10;
      textScroll = 0;
    }
    if (KeyState.isPressed(327680))
    {
      KeyState.reset();
      // An empty slot list shows a message instead of opening the picker.
      if (slotLists[curTab][curSlot].size() <= 0)
      {
        showMessage("没有可用的装备！", null, null);
        return;
      }
      rebuildSlotLists();
      // The grid is padded to whole rows of 6, with at least 24 cells: 25 cards give (25 / 6 + 1)
      // * 6 = 30 cells, and exactly 30 cards give 36.
      int length = slotLists[curTab][curSlot].size() > 24 ?
          (slotLists[curTab][curSlot].size() / 6 + 1) * 6 : 24;
      initGridCursor(pageCursor, length, 4, 6);

      pageIcons = new short[slotLists[curTab][curSlot].size()];
      for (int i = 0; i < pageIcons.length; i++)
      {
        pageIcons[i] = -1;
      }
      int i = 0;
      Enumeration e = slotLists[curTab][curSlot].elements();
      while (e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        Card card = (Card) Hero.cardsByKey.get(key);
        pageIcons[i] = card.getIcon();
        i++;
      }

      pageOpen = true;
      // Hover starts on the first card, which rebuildSlotLists puts first when it is worn.
      String key = (String) slotLists[curTab][curSlot].elementAt(pageCursor[0]);
      hoveredItem = (Card) Hero.cardsByKey.get(key);
      return;
    }
    if (KeyState.isPressed(131072))
    {
      popScreen();
      pushSelection(101);
    }
  }

  /**
   * Draws the equipment screen from layout 65792 (layout 1, state 1, frame 0): gold, the hero
   * portrait, the five slot icons and the detail box. When open, it also draws the picker grid
   * with its scroll bar, and any message on top.
   */
  public static final void drawEquipment(Graphics g)
  {
    rectCache = getLayoutRects(65792);

    rect = rectCache[0];
    drawPanelBackground(g, rect);

    rect = rectCache[13];
    fillRectColor(g, rect, 1260109);
    g.setColor(16777215);
    g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
    g.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3],
        rect[2] + rect[4]);
    Config.drawTextBox(g, player.getGold() + "", rect, false);

    drawButtonFrame(g, rectCache[0]);
    drawScreenLayout(g, 65792);

    Hero hero = (Hero) Game.getEntity(Game.partyIds[curTab]);
    short pid = hero.info[1];
    rect = rectCache[4];
    drawLayoutInRect(g, 2055, rect);
    drawLayoutInRect(g, 0 + pid, rect);
    rect = rectCache[5];
    drawLayoutInRect(g, 256 + pid, rect);

    for (int i = 0; i < curTabCursor[1]; i++)
    {
      rect = rectCache[6 + i];
      fillRectColor(g, rect, 1260109);
      drawButtonFrame(g, rect);

      if (i == curTabCursor[0])
      {
        drawButton(g, rect, 10675500, 2854105, 10675500);
      }

      int index = -1;
      // Rows 0..4 show equipSlots[i]; any other row draws only its frame.
      switch (i)
      {
        case 0:
          index = 0;
          break;
        case 1:
          index = 1;
          break;
        case 2:
          index = 2;
          break;
        case 3:
          index = 3;
          break;
        case 4:
          index = 4;
          break;
        default:
          break;
      }
      if (index != -1)
      {
        String key = String.valueOf(player.equipSlots[index]);
        Card card = (Card) Hero.cardsByKey.get(key);
        if (card != null)
        {
          Game.drawIcon(g, (byte) 2,
              card.getIcon(), rect[1] + (rect[3] >> 1),
              rect[2] + (rect[4] >> 1), null);
        }
      }
    }
    rect = rectCache[11];
    fillRectColor(g, rect, 1391181);
    drawButton(g, rect, 15975757, 16768390, 0);
    rect = rectCache[12];
    g.setColor(16777215);
    Card card;
    // The detail box shows the hovered card while picking, and otherwise the card worn in the
    // current slot.
    if (pageOpen)
    {
      card = hoveredItem;
    }
    else
    {
      int key = player.equipSlots[curSlot];
      if (key >= 0)
      {
        card = (Card) Hero.cardsByKey.get(String.valueOf(key));
      }
      else
      {
        card = null;
      }
    }
    if (card != null)
    {
      String details = card.getName() + '&' + card.getDesc();
      int height;
      // Detail text scrolls only when it is taller than the box and scrollDelay has run out. From
      // 10, scrollDelay holds the text still for eleven frames; then it rises 3 pixels per frame
      // and starts again from the box bottom once fully above the top.
      if ((height = drawWrappedText(g, details, textScroll, rect,
          Graphics.LEFT | Graphics.TOP)) > rect[4] && scrollDelay-- < 0)
      {
        textScroll -= 3;
      }
      if (-textScroll > height)
      {
        textScroll = rect[4];
      }
    }
    else
    {
      g.setColor(16777215);
      drawAnchoredText(g, "空", rect,
          Graphics.HCENTER | Graphics.BASELINE);
    }

    rect = rectCache[3];
    g.setColor(16777215);
    drawAnchoredText(g, "左右键切换人物", rect,
        Graphics.HCENTER | Graphics.BASELINE);

    rect = rectCache[1];
    drawRaisedFrame(g, rect);
    rect = rectCache[2];
    drawSunkenFrame(g, rect);

    if (pageOpen)
    {
      rectCache = getLayoutRects(65793);
      rect = rectCache[0];
      fillRectColor(g, rect, 1260109);
      drawButtonFrame(g, rect);
      for (int i = 1; i <= 24; i++)
      {
        rect = rectCache[i];
        fillRectColor(g, rect, 0);
        drawOutline(g, rect, 7121108);
      }
      drawItemSlots(g, pageCursor, pageRects, pageIcons, null);

      drawScreenLayout(g, 65793);
      // The knob follows the row: cell 13 of a 24-cell grid with 6 columns is in row 2 of 4.
      int row = pageCursor[0] / pageCursor[4];
      drawScrollBar(g, pageCursor[1] / pageCursor[4], row, rectCache[25]);
      if (equipDoneOpen)
      {
        drawMessage(g);
      }
    }
    if (dialogOpen)
    {
      drawMessage(g);
    }
  }

  /**
   * True when any party hero wears the card's id in one of the five slots.
   */
  public static final boolean isEquipped(Card card)
  {
    int cardID = card.getId();
    for (int i = 0; i < Game.partySize; i++)
    {
      Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
      if (hero.equipSlots[0] == cardID ||
          hero.equipSlots[1] == cardID ||
          hero.equipSlots[2] == cardID ||
          hero.equipSlots[3] == cardID ||
          hero.equipSlots[4] == cardID)
      {
        return true;
      }
    }
    return false;
  }

  public static final boolean isEquippedBy(Hero hero, Card card)
  {
    int cardID = card.getId();
    if (hero.equipSlots[0] != cardID &&
        hero.equipSlots[1] != cardID &&
        hero.equipSlots[2] != cardID &&
        hero.equipSlots[3] != cardID &&
        hero.equipSlots[4] != cardID)
    {
      return false;
    }
    return true;
  }

  /**
   * Counts the party heroes wearing the card id, one per hero.
   */
  public static final int countEquipped(Card card)
  {
    int count = 0;
    int cardID = card.getId();
    for (int i = 0; i < Game.partySize; i++)
    {
      Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
      if (hero.equipSlots[0] == cardID ||
          hero.equipSlots[1] == cardID ||
          hero.equipSlots[2] == cardID ||
          hero.equipSlots[3] == cardID ||
          hero.equipSlots[4] == cardID)
      {
        count++;
      }
    }
    return count;
  }

  private static final void initInventory()
  {
    // The inventory starts on group 0, which lists everything.
    groupIndex = 0;
    textScroll = 0;
    rebuildInventoryLists();
  }

  /**
   * Rebuilds the eight inventory groups. Cards nobody wears go into group 0 and into group
   * category + 1. Every stack item goes into group 0, stack categories 0, 2 and 3 also into group
   * 6, and category 4 into group 7. Icons, and "*count" captions for stack kind 1, are cached per
   * group.
   */
  private static final void rebuildInventoryLists()
  {
    Vector weaponList = new Vector();
    Vector armorList = new Vector();
    Vector footList = new Vector();
    Vector headList = new Vector();
    Vector ringList = new Vector();
    Vector potionList = new Vector();
    Vector keyItemList = new Vector();
    Vector allList = new Vector();
    Enumeration e = Hero.cardsByKey.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      Card card = (Card) Hero.cardsByKey.get(key);
      short cardType = card.getCategory();
      if (!isEquipped(card))
      {
        allList.addElement(key);
        switch (cardType)
        {
          case 0:
            weaponList.addElement(key);
            continue;
          case 1:
            armorList.addElement(key);
            continue;
          case 2:
            footList.addElement(key);
            continue;
          case 3:
            headList.addElement(key);
            continue;
          case 4:
            ringList.addElement(key);
            continue;
          default:
            continue;
        }
      }
    }
    Enumeration stacks = Hero.stackByKey.keys();
    while (stacks.hasMoreElements())
    {
      String key = (String) stacks.nextElement();
      allList.addElement(key);
      Card card = (Card) Hero.stackByKey.get(key);
      short cardType = card.getCategory();
      if (cardType != 0 && cardType != 3 && cardType != 2)
      {
        if (cardType == 4)
        {
          keyItemList.addElement(key);
        }
        continue;
      }
      potionList.addElement(key);
    }

    listGroups = new Vector[] {
        allList, weaponList, armorList, footList, headList, ringList,
        potionList, keyItemList};
    listIcons = new short[listGroups.length][];
    listLabels = new String[listGroups.length][];
    for (int i = 0; i < listGroups.length; i++)
    {
      Vector cards = listGroups[i];
      listIcons[i] = new short[cards.size()];
      listLabels[i] = new String[cards.size()];
      for (int j = 0; j < cards.size(); j++)
      {
        Card card = Hero.findByKey((String) cards.elementAt(j));
        listIcons[i][j] = card.getIcon();
        if (card.getStackKind() == 1)
        {
          listLabels[i][j] = "*" + card.getCount();
        }
        else
        {
          listLabels[i][j] = null;
        }
      }
    }
  }

  /**
   * Inventory update. Popups are checked in order (generic message, level-up notice, use-item
   * text, sell confirmation, party picker, action menu), and the first open one takes the frame.
   * Otherwise keys 32768 and 16384 cycle the groups and the grid moves.
   */
  private static final void updateInventory()
  {
    if (dialogOpen)
    {
      if (KeyState.anyPressed())
      {
        dialogOpen = false;
      }
      return;
    }
    if (levelUpOpen)
    {
      if (KeyState.isPressed(327680)
          || KeyState.isPressed(131072))
      {
        levelUpOpen = false;
        KeyState.reset();
      }
      return;
    }
    if (useItemOpen)
    {
      if (KeyState.isPressed(327680)
          || KeyState.isPressed(131072))
      {
        KeyState.reset();
        useItemOpen = false;
      }
      return;
    }
    if (sellConfirmOpen)
    {
      if (KeyState.isPressed(327680))
      {
        KeyState.reset();
        // The entry is looked up again from the current group and cursor, which stay unchanged
        // while this popup is open.
        String key = (String) listGroups[groupIndex].elementAt(listCursor[0]);
        Card card = Hero.findByKey(key);
        short price = card.getPrice();
        if (card.getStackKind() == 0)
        {
          Hero.consumeCard(card, 1);
        }
        else if (card.getStackKind() == 1)
        {
          Hero.reduceStackCard(card, 1);
        }
        // Selling pays a quarter of the price, rounded down: price 100 gives 25 gold and price 3
        // gives 0.
        Game.heroes[0].addGold(price / 4);
        sellConfirmOpen = false;
        rebuildInventoryLists();
        return;
      }
      if (KeyState.isPressed(131072))
      {
        KeyState.reset();
        sellConfirmOpen = false;
      }
      return;
    }
    if (equipMenuOpen)
    {
      String key = (String) listGroups[groupIndex].elementAt(listCursor[0]);
      Card card = Hero.findByKey(key);
      int result;
      if ((result = pollMenuInput(equipCursor)) == -1)
      {
        // The last row of the party picker only closes it.
        if (equipCursor[0] == equipLabels.length - 1)
        {
          equipMenuOpen = false;
          return;
        }

        // Row i is party hero i because the rows were built from partyIds in order.
        Hero hero = (Hero) Game.getEntity(Game.partyIds[equipCursor[0]]);
        // Stack kind 0 is worn by the chosen hero after a class check; stack kind 1 in category 0
        // or 3 is used on that hero directly.
        if (card.getStackKind() == 0)
        {
          if (card.matchesClass(hero.stats[24]))
          {
            if (hero.equipCard(card))
            {
              showMessage("成功穿上装备！", null, null);
            }
            else
            {
              short needLvl = card.getStat(2);
              showMessage("等级不够，" + needLvl + "等级可穿", null, null);
            }
          }
          else
          {
            equipMenuOpen = false;
            showMessage("职业不匹配！", null, null);
          }
        }
        else if (card.getStackKind() == 1 &&
            (card.getCategory() == 0 || card.getCategory() == 3))
        {
          short oldLvl = hero.stats[16];
          hero.useCardOn(card, 1);
          // A level gained from the item opens the level-up notice with the hero's new stats[16].
          if (hero.getLevel() > oldLvl)
          {
            levelUpOpen = true;
            showMessage(hero.getName() + "升至" + hero.stats[16] + "级", null, null);
            dialogOpen = false;
          }
          rebuildInventoryLists();
        }
        equipMenuOpen = false;
        rebuildInventoryLists();
        return;
      }
      if (result == -2)
      {
        equipMenuOpen = false;
      }
      return;
    }
    if (actionMenuOpen)
    {
      switch (pollMenuInput(actionCursor))
      {
        case -2:
          actionMenuOpen = false;
          break;
        case -1:
          {
            String key = (String) listGroups[groupIndex].elementAt(listCursor[0]);
            Card card = Hero.findByKey(key);
            // Row actions: 0 and 2 build the party picker, 1 asks to sell, 3 takes the card off
            // its wearer and 4 closes.
            switch (actionIds[actionCursor[0]])
            {
              case 0:
              case 2:
                {
                  equipMenuOpen = true;
                  actionMenuOpen = false;
                  Vector candidates = new Vector();
                  for (int i = 0; i < Game.partySize; i++)
                  {
                    Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
                    candidates.addElement("给" + hero.getTitle() + "使用");
                  }
                  equipLabels = new String[candidates.size() + 1];
                  for (int i = 0; i < candidates.size(); i++)
                  {
                    equipLabels[i] = (String) candidates.elementAt(i);
                  }
                  equipLabels[equipLabels.length - 1] = "返回";
                  initCursorSimple(equipCursor, equipLabels.length, 1);
                  layoutMenu(equipLabels);
                  break;
                }
              case 1:
                sellConfirmOpen = true;
                // The sell question is shown under sellConfirmOpen with two button labels.
                showMessage("确定卖出？", "是", "否");
                dialogOpen = false;
                actionMenuOpen = false;
                break;
              case 3:
                {
                  for (int i = 0; i < Game.partySize; i++)
                  {
                    Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
                    if (isEquippedBy(hero, card))
                    {
                      hero.unequipCard(card);
                      break;
                    }
                  }
                  actionMenuOpen = false;
                  break;
                }
              case 4:
                actionMenuOpen = false;
                break;
              default:
                break;
            }
            return;
          }
        default:
          break;
      }
      return;
    }
    // Any key restarts the detail text from the top.
    if (KeyState.anyPressed())
    {
      textScroll = 0;
    }
    if (KeyState.isPressed(32768))
    {
      KeyState.reset();
      groupIndex++;
      if (groupIndex >= listGroups.length)
      {
        groupIndex = 0;
      }
      scrollDelay = 10;
      textScroll = 0;
    }
    if (KeyState.isPressed(16384))
    {
      KeyState.reset();
      groupIndex--;
      if (groupIndex < 0)
      {
        groupIndex = listGroups.length - 1;
      }
      scrollDelay = 10;
      textScroll = 0;
    }
    if (KeyState.isPressed(1)
        || KeyState.isPressed(2)
        || KeyState.isPressed(4)
        || KeyState.isPressed(8))
    {
      scrollDelay = 10;
      textScroll = 0;
    }

    switch (navigateList(listCursor))
    {
      case -2:
        popScreen();
        pushSelection(101);
        break;
      case -1:
        if (listGroups[groupIndex].size() > 0)
        {
          Card card = null;
          if (listCursor[0] < listGroups[groupIndex].size())
          {
            String key = (String) listGroups[groupIndex].elementAt(listCursor[0]);
            card = Hero.findByKey(key);
          }
          // Only stack kinds 0 and 1 offer actions.
          if (card != null && (card.getStackKind() == 0 ||
              card.getStackKind() == 1))
          {
            Vector candidates = new Vector();
            Vector ids = new Vector();
            if (card.getStackKind() == 0)
            {
              if (!isEquipped(card))
              {
                candidates.addElement("穿上");
                ids.addElement(new Byte((byte) 2));
                candidates.addElement("卖出");
                ids.addElement(new Byte((byte) 1));
                candidates.addElement("返回");
                ids.addElement(new Byte((byte) 4));
              }
              else
              {
                // Finds the first hero who wears the card; the loop body is empty because the
                // condition does the work.
                Hero hero = null;
                for (int i = 0; i < Game.partySize &&
                    !isEquippedBy(hero = (Hero) Game.getEntity(Game.partyIds[i]), card); i++)
                {
                }
                candidates.addElement("卸下[" + hero.getTitle() + "]");
                ids.addElement(new Byte((byte) 3));
                candidates.addElement("返回");
                ids.addElement(new Byte((byte) 4));
              }
            }
            else if (card.getStackKind() == 1)
            {
              // Stack kind 1 items outside categories 0 and 3 get no menu: category 2 shows a
              // message, category 4 opens its description, and other categories do nothing.
              if (card.getCategory() != 0 && card.getCategory() != 3)
              {
                if (card.getCategory() == 2)
                {
                  showMessage("战斗中物品，当前无法使用", null, null);
                }
                else if (card.getCategory() == 4)
                {
                  useItemOpen = true;
                  useItemName = card.getDesc();
                }
              }
              else
              {
                candidates.addElement("使用");
                ids.addElement(new Byte((byte) 0));
                candidates.addElement("卖出");
                ids.addElement(new Byte((byte) 1));
                candidates.addElement("返回");
                ids.addElement(new Byte((byte) 4));
              }
            }
            if (candidates.size() > 0)
            {
              actionLabels = new String[candidates.size()];
              actionIds = new byte[ids.size()];
              for (int i = 0; i < actionLabels.length; i++)
              {
                actionLabels[i] = (String) candidates.elementAt(i);
                actionIds[i] = ((Byte) ids.elementAt(i)).byteValue();
              }
              initCursorSimple(actionCursor, actionLabels.length, 1);
              layoutMenu(actionLabels);
              actionMenuOpen = true;
            }
          }
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the bag grid (cells 5..28 of layout 66048, which is layout 1, state 2, frame 0), the
   * gold, group title, scroll bar and detail text, then any open popup.
   */
  private static final void drawInventory(Graphics g)
  {
    Card card = null;
    // The selection can lie past the end of a shorter group; the detail box then shows the empty
    // text.
    if (listGroups[groupIndex].size() > 0 && listCursor[0] < listGroups[groupIndex].size())
    {
      String key = (String) listGroups[groupIndex].elementAt(listCursor[0]);
      card = Hero.findByKey(key);
    }

    rectCache = getLayoutRects(66048);

    rect = rectCache[0];
    drawPanelBackground(g, rect);
    rect = rectCache[3];
    fillRectColor(g, rect, 1260109);
    drawButtonFrame(g, rect);

    for (int i = 5; i <= 28; i++)
    {
      rect = rectCache[i];
      fillRectColor(g, rect, 0);
      drawOutline(g, rect, 7121108);
    }
    drawButtonFrame(g, rectCache[0]);

    rect = rectCache[34];
    fillRectColor(g, rect, 1260109);
    g.setColor(16777215);
    g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
    g.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3],
        rect[2] + rect[4]);
    Config.drawTextBox(g, String.valueOf(player.getGold()), rect, false);
    drawScreenLayout(g, 66048);
    int[][] bagRects =
    {
        rectCache[5], rectCache[6], rectCache[7], rectCache[8], rectCache[9],
        rectCache[10],
        rectCache[11], rectCache[12], rectCache[13], rectCache[14],
        rectCache[15], rectCache[16],
        rectCache[17], rectCache[18], rectCache[19], rectCache[20],
        rectCache[21], rectCache[22],
        rectCache[23], rectCache[24], rectCache[25], rectCache[26],
        rectCache[27], rectCache[28]
    };
    rect = rectCache[29];
    drawItemSlots(g, listCursor, bagRects, listIcons[groupIndex], listLabels[groupIndex]);

    int row = listCursor[0] / listCursor[4];
    // The knob's range is listCursor[1] / 6 = 20 rows for the 120-cell bag.
    drawScrollBar(g, listCursor[1] / listCursor[4], row, rectCache[29]);
    rect = rectCache[4];
    fillRectColor(g, rect, 1391181);
    drawButton(g, rect, 15975757, 16768390, 0);

    rect = rectCache[30];
    g.setColor(16777215);
    if (card != null)
    {
      String details = card.getName() + '&' + card.getDesc();
      int height;
      if ((height = drawWrappedText(g, details, textScroll, rect,
          Graphics.LEFT | Graphics.TOP)) > rect[4] && scrollDelay-- < 0)
      {
        textScroll -= 3;
      }
      if (-textScroll > height)
      {
        textScroll = rect[4];
      }
    }
    else
    {
      g.setColor(16777215);
      drawAnchoredText(g, "空", rect,
          Graphics.HCENTER | Graphics.BASELINE);
    }
    rect = rectCache[31];
    Config.drawTextAt(g, categoryLabels[groupIndex], rect[1] + rect[3] / 2,
        rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);

    rect = rectCache[32];
    Config.drawTextAt(g, "*", rect[1] + rect[3] / 2,
        rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);

    rect = rectCache[33];
    Config.drawTextAt(g, "#", rect[1] + rect[3] / 2,
        rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);

    rect = rectCache[1];
    drawRaisedFrame(g, rect);
    rect = rectCache[2];
    drawSunkenFrame(g, rect);
    if (actionMenuOpen)
    {
      drawMenuList(g, actionCursor, actionLabels);
    }
    if (equipMenuOpen)
    {
      drawMenuList(g, equipCursor, equipLabels);
    }
    if (dialogOpen)
    {
      drawMessage(g);
    }
    if (sellConfirmOpen)
    {
      drawMessage(g);
    }
    if (useItemOpen)
    {
      rectCache = getLayoutRects(66049);
      drawMessageInRect(g, useItemName, null, null, rectCache[0]);
    }
    if (levelUpOpen)
    {
      drawMessage(g);
    }
  }

  /**
   * Builds each hero's skill list from the non-null entries of hero.slots, stored as slot indexes
   * in string form, and focuses the first hero.
   */
  private static final void initSkills()
  {
    textScroll = 0;
    skillLists = new Vector[Game.partySize];
    skillCursors = new byte[Game.partySize][3];
    for (int i = 0; i < Game.partySize; i++)
    {
      int count = 0;
      skillLists[i] = new Vector();
      Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
      for (int j = 0; j < hero.slots.length; j++)
      {
        if (hero.slots[j] != null)
        {
          count++;
          skillLists[i].addElement(String.valueOf(j));
        }
      }
      initCursorSimple(skillCursors[i], count, 1);
    }
    initCursorSimple(tabCursor, Game.partySize, 0);
    tabCursor[0] = 0;
    skillListCursor = skillCursors[tabCursor[0]];
    selectHero((Hero) Game.getEntity(Game.partyIds[tabCursor[0]]));
  }

  private static final void updateSkills()
  {
    // Keys 4 and 8 change hero, and the skill cursor then switches to that hero's cursor, so each
    // hero keeps its own focus.
    pollMenuInput(tabCursor);
    if (KeyState.isPressed(4) || KeyState.isPressed(8))
    {
      skillListCursor = skillCursors[tabCursor[0]];
    }
    selectHero((Hero) Game.getEntity(Game.partyIds[tabCursor[0]]));
    // Confirming a skill does nothing here; only key 131072 leaves, back to the status menu.
    int result = pollMenuInput(skillListCursor);
    if (KeyState.isPressed(1) || KeyState.isPressed(2))
    {
      scrollDelay = 10;
      textScroll = 0;
    }
    switch (result)
    {
      case -2:
        popScreen();
        pushSelection(101);
        break;
      case -1:
        return;
      default:
        break;
    }
  }

  private static final void drawSkills(Graphics g)
  {
    rectCache = getLayoutRects(66304);
    rect = rectCache[0];
    drawPanelBackground(g, rect);
    drawButtonFrame(g, rectCache[0]);
    drawScreenLayout(g, 66304);
    for (int i = 0; i < Game.partySize; i++)
    {
      Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
      short prototypeID = hero.info[1];
      rect = rectCache[4 + i];
      if (tabCursor[0] == i)
      {
        drawLayoutInRect(g, 2055, rect);
      }
      else
      {
        drawLayoutInRect(g, 2056, rect);
      }
      drawLayoutInRect(g, 0 + prototypeID, rectCache[4 + i]);
      drawLayoutInRect(g, 256 + prototypeID, rectCache[7 + i]);
    }
    Vector skills = skillLists[tabCursor[0]];
    // Six skill cells. A cell with a skill shows its icon, and a skill whose count is 0 or less
    // also gets an overlay drawn with Config.fillRect.
    for (int i = 0; i < 6; i++)
    {
      rect = rectCache[10 + i];
      drawPanel(g, rect, 198955, null, false, false, false, false, 0);
      if (i < skills.size())
      {
        if (skillListCursor[0] == i)
        {
          g.setColor(10878975);
          g.drawRect(rect[1], rect[2], rect[3], rect[4]);
        }
        Card skill = player.slots[Integer.parseInt((String) skills.elementAt(i))];
        int[] center = computeAnchor(rect, Graphics.HCENTER | Graphics.VCENTER);
        Game.drawIcon(g, (byte) 2, skill.getIcon(), center[0], center[1], null);
        if (skill.getCount() <= 0)
        {
          Config.fillRect(g, rect[1], rect[2], rect[3], rect[4], -1342177281);
        }
      }
    }
    rect = rectCache[16];
    fillRectColor(g, rect, 1391181);
    drawButton(g, rect, 15975757, 16768390, 0);
    rect = rectCache[18];
    g.setColor(16777215);
    Card skill = null;
    if (skills.size() > 0)
    {
      skill = player.slots[Integer.parseInt((String) skills.elementAt(skillListCursor[0]))];
    }
    if (skill != null)
    {
      String state;
      // A count of 0 selects one state label and any other count the other; a count at or above
      // getMaxCount also adds a prefix.
      if (skill.getCount() == 0)
      {
        state = "未习得";
      }
      else
      {
        state = "已习得";
      }
      String suffix = state + "&";
      if (skill.getCount() >= skill.getMaxCount())
      {
        suffix = "已达最高" + suffix;
      }
      int height;
      if ((height = drawWrappedText(g, skill.getName() + '&' + suffix + skill.getDesc(),
          textScroll, rect, Graphics.LEFT | Graphics.TOP)) > rect[4] && scrollDelay-- < 0)
      {
        textScroll -= 3;
      }
      if (-textScroll > height)
      {
        textScroll = rect[4];
      }
    }
    else
    {
      drawAnchoredText(g, "空", rect, Graphics.HCENTER | Graphics.BASELINE);
    }
    rect = rectCache[2];
    drawRaisedFrame(g, rect);
    rect = rectCache[3];
    drawSunkenFrame(g, rect);
  }

  /**
   * Lists the tasks from Hero.taskIds whose Game.taskStates entry is 0. A task's title is
   * taskTexts[2 * id] and its staged description is taskTexts[2 * id + 1], cut to the current
   * progress by getTaskText; progress values 1, 99 and 100 each pick a status text.
   */
  private static final void initTasks()
  {
    Vector rows = new Vector();
    Vector names = new Vector();
    for (int i = 0; i < Hero.taskIds.size(); i++)
    {
      int taskId = Integer.parseInt((String) Hero.taskIds.elementAt(i));
      if (Game.taskStates[taskId] == 0)
      {
        names.addElement(Game.taskTexts[taskId << 1]);
        Vector row = new Vector();
        row.addElement(String.valueOf(i) + " " + Game.taskTexts[taskId << 1]);
        String text = getTaskText(Game.taskTexts[(taskId << 1) + 1], Game.taskProgress[taskId]);
        row.addElement(" " + text);
        String status = "";
        switch (Game.taskProgress[taskId])
        {
          case 1:
            status = status + "未完成";
            break;
          case 99:
            status = status + "未交";
            break;
          case 100:
            status = status + "已交";
            break;
          default:
            break;
        }
        row.addElement(status);
        rows.addElement(row);
      }
    }
    taskRows = toStringTable(rows);
    taskNames = new String[names.size()];
    for (int i = 0; i < taskNames.length; i++)
    {
      taskNames[i] = (String) names.elementAt(i);
    }
    // Keeps focus near its previous index when the task count changes.
    resizeList(taskCursor, taskNames.length);
  }

  private static final void updateTasks()
  {
    int key = pollListInput(taskCursor);
    if (KeyState.isPressed(1) || KeyState.isPressed(2))
    {
      scrollDelay = 10;
      textScroll = 0;
    }
    // Both action keys return to the status menu.
    switch (key)
    {
      case -2:
      case -1:
        popScreen();
        pushSelection(101);
        break;
      default:
        break;
    }
  }

  private static final void drawTasks(Graphics g)
  {
    rectCache = getLayoutRects(66560);
    rect = rectCache[0];
    drawPanelBackground(g, rect);
    drawButtonFrame(g, rectCache[0]);
    drawScreenLayout(g, 66560);
    rect = rectCache[3];
    g.setColor(16777215);
    drawAnchoredText(g, "任务列表", rect, Graphics.HCENTER | Graphics.BASELINE);
    int[][] rowRects = {rectCache[4], rectCache[5], rectCache[6], rectCache[7], rectCache[8]};
    for (int i = 0; i < rowRects.length; i++)
    {
      rect = rowRects[i];
      fillRectColor(g, rect, 337757);
    }
    // Task names are drawn left-aligned, with the focused one in red. Only the first four row
    // rectangles get text, because the cursor holds 4 rows per page.
    drawList(g, taskCursor, taskNames, rowRects, -1, -1, -1, -1, 16711680, 16777215, 1, 0, true);
    drawScrollBar(g, getItemCount(taskCursor), getListIndex(taskCursor), rectCache[9]);
    rect = rectCache[10];
    fillRectColor(g, rect, 1391181);
    drawButton(g, rect, 15975757, 16768390, 0);
    rect = rectCache[11];
    if (taskRows.length > 0)
    {
      g.setColor(16777215);
      int index = getListIndex(taskCursor);
      int height;
      // Shows the description, column 1, of the focused task.
      if ((height = drawWrappedText(g, taskRows[index][1], textScroll, rect,
          Graphics.LEFT | Graphics.TOP)) > rect[4] && scrollDelay-- < 0)
      {
        textScroll -= 3;
      }
      if (-textScroll > height)
      {
        textScroll = rect[4];
      }
    }
    else
    {
      g.setColor(16777215);
      drawAnchoredText(g, "空", rect, Graphics.HCENTER | Graphics.BASELINE);
    }
    rect = rectCache[1];
    drawRaisedFrame(g, rect);
    rect = rectCache[2];
    drawSunkenFrame(g, rect);
  }

  // Task text is a '#'-separated list of "stage.text" parts; returns the
  // text of the last part whose stage is reached.
  private static String getTaskText(String text, int stage)
  {
    // If Config.split yields "0.Go" and "3.Return", stage 2 returns "Go", stage 3 returns
    // "Return", and a stage below 0 returns null. A non-empty part without '.' or with a
    // non-numeric stage throws.
    String[] parts = Config.split(text, '#');
    String result = null;
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].length() > 0)
      {
        // hashIndex is -1 for a part without '#', so the stage text starts at index 0.
        int hashIndex = parts[i].indexOf('#');
        int dotIndex = parts[i].indexOf('.');
        if (Integer.parseInt(parts[i].substring(hashIndex + 1, dotIndex)) <= stage)
        {
          result = parts[i].substring(dotIndex + 1, parts[i].length());
        }
      }
    }
    return result;
  }

  /**
   * Resets the smelting state, makes heroes[0] the hero who pays, rebuilds the material list and
   * empties both input slots.
   */
  public static final void initSmelt()
  {
    smelting = false;
    materialPickOpen = false;
    smeltButtonFocus = false;
    player = Game.heroes[0];
    rebuildMaterials();
    if (smeltSlots == null)
    {
      smeltSlots = new int[2];
    }
    for (int i = 0; i < smeltSlots.length; i++)
    {
      smeltSlots[i] = -1;
    }
  }

  /**
   * Lists the materials that are flagged and have a positive count, with parallel name, "*count"
   * and id arrays.
   */
  public static final void rebuildMaterials()
  {
    Vector names = new Vector();
    Vector amounts = new Vector();
    Vector ids = new Vector();
    for (int i = 0; i < Hero.materialFlags.length; i++)
    {
      if (Hero.materialFlags[i] > 0 && Hero.materialCounts[i] > 0)
      {
        names.addElement(Hero.materialNames[i]);
        amounts.addElement("*" + Hero.materialCounts[i]);
        ids.addElement(String.valueOf(i));
      }
    }
    materialLabels = new String[names.size()];
    materialAmountLabels = new String[amounts.size()];
    materialIds = new int[amounts.size()];
    for (int i = 0; i < materialLabels.length; i++)
    {
      materialLabels[i] = (String) names.elementAt(i);
      materialAmountLabels[i] = (String) amounts.elementAt(i);
      materialIds[i] = Integer.parseInt((String) ids.elementAt(i));
    }
    resizeList(materialCursor, materialLabels.length);
  }

  /**
   * Smelting update. Popups and the running animation are checked first. Otherwise key 8 focuses
   * the smelt button, keys 1 and 2 switch the input slot, 327680 empties a filled slot or opens
   * the material list, and 131072 leaves.
   */
  public static final void updateSmelt()
  {
    if (noMoneyOpen)
    {
      if (KeyState.isPressed(327680) || KeyState.isPressed(131072))
      {
        noMoneyOpen = false;
        KeyState.reset();
      }
      return;
    }
    if (smeltExit)
    {
      // Leaving gives any slotted material back to the inventory before returning to the status
      // menu.
      if (smeltSlots[0] > -1)
      {
        Hero.addMaterial(smeltSlots[0]);
      }
      if (smeltSlots[1] > -1)
      {
        Hero.addMaterial(smeltSlots[1]);
      }
      smeltExit = false;
      popScreen();
      pushSelection(101);
      return;
    }
    if (smelting)
    {
      smeltProgress++;
      // After 51 frames the cost is paid, the recipe is looked up and both slots are emptied; the
      // materials already left the stock when they were slotted.
      if (smeltProgress > 50)
      {
        int cost = Hero.materialPrices[smeltSlots[0]] + Hero.materialPrices[smeltSlots[1]];
        Game.heroes[0].addGold(-cost);
        smeltResult = Hero.findRecipe(smeltSlots[0], smeltSlots[1]);
        // No recipe opens the empty-result popup; dialogOpen is cleared so that only the smelting
        // screen's flag controls it.
        if (smeltResult == null)
        {
          smeltEmptyOpen = true;
          showMessage("好像什么都没产生:(", null, null);
          dialogOpen = false;
        }
        else
        {
          smeltResultOpen = true;
          smeltMessageIndex = 0;
          Vector lines = new Vector();
          lines.addElement("炼化成功！");
          for (int i = 0; i < smeltResult.length; i++)
          {
            for (int j = 0; j < smeltResult[i].length; j++)
            {
              int id;
              if ((id = smeltResult[i][j]) != -1)
              {
                // Row 0 adds materials, row 1 adds new equipment from Card.create(0, id), and row
                // 2 adds stack items from Card.create(1, id).
                switch (i)
                {
                  case 0:
                    Hero.addMaterial(id);
                    lines.addElement("获得材料“" + Hero.materialNames[id] + "”。");
                    break;
                  case 1:
                    {
                      Card card = Card.create(0, id);
                      Hero.addCard(card);
                      lines.addElement("获得装备“" + card.getName() + "”。");
                      break;
                    }
                  case 2:
                    {
                      Card card = Card.create(1, id);
                      Hero.addToStack(card);
                      lines.addElement("获得物品“" + card.getName() + "”。");
                      break;
                    }
                  default:
                    break;
                }
              }
            }
          }
          smeltMessages = new String[lines.size()];
          for (int i = 0; i < lines.size(); i++)
          {
            smeltMessages[i] = String.valueOf(lines.elementAt(i));
          }
          showMessage(smeltMessages[smeltMessageIndex], null, null);
        }
        smeltSlots[0] = -1;
        smeltSlots[1] = -1;
        smelting = false;
        rebuildMaterials();
      }
      return;
    }
    if (smeltResultOpen)
    {
      if (KeyState.isPressed(327680))
      {
        // Each confirm shows the next result line, and the popup closes after the last one.
        smeltMessageIndex++;
        if (smeltMessageIndex >= smeltMessages.length)
        {
          smeltResultOpen = false;
        }
        else
        {
          showMessage(smeltMessages[smeltMessageIndex], null, null);
          dialogOpen = false;
        }
        KeyState.reset();
      }
      return;
    }
    if (smeltEmptyOpen)
    {
      if (KeyState.isPressed(327680))
      {
        smeltEmptyOpen = false;
        KeyState.reset();
      }
      return;
    }
    if (materialPickOpen)
    {
      if (KeyState.isPressed(131072))
      {
        KeyState.reset();
        materialPickOpen = false;
      }
      if (KeyState.isPressed(327680))
      {
        KeyState.reset();
        if (getItemCount(materialCursor) > 0)
        {
          // Picking a material moves one unit from the stock into the focused slot.
          int id = materialIds[getListIndex(materialCursor)];
          smeltSlots[smeltSlot] = id;
          Hero.takeMaterial(id);
          materialPickOpen = false;
          rebuildMaterials();
        }
      }
      pollListInput(materialCursor);
      return;
    }
    if (smeltButtonFocus)
    {
      if (KeyState.isPressed(327680))
      {
        // Smelting needs both slots filled and gold of at least the two material prices added
        // together; with either slot empty the key only clears the key state.
        if (smeltSlots[0] != -1 && smeltSlots[1] != -1)
        {
          int cost = Hero.materialPrices[smeltSlots[0]] + Hero.materialPrices[smeltSlots[1]];
          if (player.getGold() < cost)
          {
            noMoneyOpen = true;
            smeltButtonFocus = false;
          }
          else
          {
            smelting = true;
            smeltButtonFocus = false;
            // Eight backdrop stripes, and a progress counter starting from 0.
            initStripes(8);
            smeltProgress = 0;
          }
        }
        KeyState.reset();
        return;
      }
      if (KeyState.isPressed(4))
      {
        smeltButtonFocus = false;
        KeyState.reset();
        return;
      }
      if (KeyState.isPressed(131072))
      {
        smeltButtonFocus = false;
        smeltExit = true;
        KeyState.reset();
      }
      return;
    }
    if (KeyState.isPressed(8))
    {
      KeyState.reset();
      smeltButtonFocus = true;
      return;
    }
    if (KeyState.isPressed(1))
    {
      KeyState.reset();
      // Slots wrap: key 1 from slot 0 goes to slot 1, and key 2 from slot 1 goes to slot 0.
      smeltSlot--;
      if (smeltSlot < 0)
      {
        smeltSlot = 1;
        return;
      }
    }
    else if (KeyState.isPressed(2))
    {
      KeyState.reset();
      smeltSlot++;
      if (smeltSlot >= 2)
      {
        smeltSlot = 0;
        return;
      }
    }
    else if (KeyState.isPressed(327680))
    {
      KeyState.reset();
      // A filled slot gives its material back; an empty one opens the list if any material is
      // owned.
      if (smeltSlots[smeltSlot] >= 0)
      {
        int id = smeltSlots[smeltSlot];
        smeltSlots[smeltSlot] = -1;
        Hero.addMaterial(id);
        rebuildMaterials();
        return;
      }
      if (getItemCount(materialCursor) > 0)
      {
        materialPickOpen = true;
        return;
      }
    }
    else if (KeyState.isPressed(131072))
    {
      smeltExit = true;
      KeyState.reset();
    }
  }

  /**
   * Draws the smelting screen from layout 68352 (layout 1, state 11, frame 0). The focused slot is
   * filled yellow only while neither the list nor the button has focus, and it always gets the
   * flashing outline.
   */
  public static final void drawSmelt(Graphics g)
  {
    rectCache = getLayoutRects(68352);
    rect = rectCache[0];
    drawPanelBackground(g, rect);
    drawButtonFrame(g, rectCache[0]);
    rect = rectCache[3];
    fillRectColor(g, rect, 1260109);
    g.setColor(16777215);
    g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
    g.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2] + rect[4]);
    Config.drawTextBox(g, player.getGold() + "", rect, false);
    for (int i = 4; i <= 5; i++)
    {
      rect = rectCache[i];
      if (!smeltButtonFocus && !materialPickOpen)
      {
        if (smeltSlot == i - 4)
        {
          fillRectColor(g, rect, 16776960);
        }
        else
        {
          fillRectColor(g, rect, 0);
        }
      }
      else
      {
        fillRectColor(g, rect, 0);
      }
      if (smeltSlot == i - 4)
      {
        drawFlashFrame(g, rect);
      }
      else
      {
        drawOutline(g, rect, 7121108);
      }
      if (smeltSlots[i - 4] >= 0)
      {
        Config.drawTextAt(g, Hero.materialNames[smeltSlots[i - 4]], rect[1] + rect[3] / 2,
            rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
      }
      else
      {
        Config.drawTextAt(g, "空", rect[1] + rect[3] / 2,
            rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
      }
    }
    rect = rectCache[6];
    fillRectColor(g, rect, 337757);
    if (smeltButtonFocus)
    {
      drawBevel(g, rect, 1);
      Config.drawTextAt(g, "熔炼", rect[1] + rect[3] / 2,
          rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16776960, 0);
    }
    else
    {
      drawBevel(g, rect, 0);
      Config.drawTextAt(g, "熔炼", rect[1] + rect[3] / 2,
          rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
    }
    rect = rectCache[7];
    g.setColor(0);
    g.fillRect(rect[1] + 2, rect[2] + 2, rect[3], rect[4]);
    drawLayoutInRect(g, 68354, rect);
    rect = rectCache[8];
    Config.drawTextAt(g, "所需金钱:", rect[1] + rect[3] / 2,
        rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
    rect = rectCache[9];
    fillRect(g, rect[1] + 2, rect[2] + 3, rect[3], rect[4], 0);
    fillRectColor(g, rect, 1260109);
    g.setColor(16777215);
    g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
    g.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2] + rect[4]);
    // The cost shown counts only the filled slots.
    int cost = 0;
    if (smeltSlots[0] != -1)
    {
      cost = 0 + Hero.materialPrices[smeltSlots[0]];
    }
    if (smeltSlots[1] != -1)
    {
      cost += Hero.materialPrices[smeltSlots[1]];
    }
    Config.drawTextBox(g, cost + "", rect, false);
    rect = rectCache[10];
    fillRectColor(g, rect, 1391181);
    drawButton(g, rect, 15975757, 16768390, 0);
    int[][] listRects = {rectCache[11], rectCache[12], rectCache[13], rectCache[14]};
    // The material list is drawn twice on the same rows: first the names, left-aligned and focused
    // only while picking, then the count texts through Config.drawTextBox.
    drawList(g, materialCursor, materialLabels, listRects, -1, -1, 16776960, -1, 0, 16777215, 1, 0,
        materialPickOpen);
    drawList(g, materialCursor, materialAmountLabels, listRects, -1, -1, -1, -1, -1, -1, 2, 1, false);
    drawScreenLayout(g, 68352);
    rect = rectCache[15];
    drawScrollBar(g, getItemCount(materialCursor), getListIndex(materialCursor), rect);
    rect = rectCache[1];
    drawRaisedFrame(g, rect);
    rect = rectCache[2];
    drawSunkenFrame(g, rect);
    if (smelting)
    {
      fillRectColor(g, Fonts.viewport, 16580045);
      drawStripes(g, 16744803, 2);
      rectCache = getLayoutRects(68353);
      fillRectColor(g, rectCache[0], 7121108);
      drawBevel(g, rectCache[0], 0);
      rect = rectCache[2];
      Config.drawTextAt(g, "熔炼中", rect[1] + rect[3] / 2,
          rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
      rect = rectCache[1];
      fillRectColor(g, rect, 0);
      // The bar fills over 50 frames, so progress 25 in a 120-pixel bar fills 60 pixels.
      int width = rect[3] * smeltProgress / 50;
      fillRect(g, rect[1], rect[2], width, rect[4], 16776960);
    }
    if (smeltEmptyOpen)
    {
      fillRectColor(g, Fonts.viewport, 16580045);
      drawStripes(g, 16744803, 2);
      drawMessage(g);
    }
    if (smeltResultOpen)
    {
      fillRectColor(g, Fonts.viewport, 16580045);
      drawStripes(g, 16744803, 2);
      drawMessage(g);
    }
    if (noMoneyOpen)
    {
      drawMessageBox(g, "没有足够的金钱", null, null);
    }
  }

  /**
   * Shows the lead hero's gold and the goods of Game.shopId.
   */
  private static final void initShop()
  {
    selectHero(Game.heroes[0]);
    rebuildShopList();
  }

  /**
   * Builds rows "id name", " price", " desc" and " icon", then cuts each cell after its first
   * space to get names, prices and icon numbers; a name containing spaces keeps them, since only
   * the first space splits.
   */
  private static void rebuildShopList()
  {
    Vector rows = new Vector();
    shopCards = Card.listForShop(Game.shopId);
    for (int i = 0; i < shopCards.length; i++)
    {
      Card card = shopCards[i];
      Vector row = new Vector();
      row.addElement(String.valueOf(card.getId()) + " " + card.getName());
      row.addElement(" " + String.valueOf(card.getPrice()));
      row.addElement(" " + card.getDesc());
      row.addElement(" " + card.getIcon());
      rows.addElement(row);
    }
    shopRows = toStringTable(rows);
    shopNames = new String[shopRows.length];
    shopPrices = new String[shopRows.length];
    shopIcons = new String[shopRows.length];
    for (int i = 0; i < shopNames.length; i++)
    {
      int nameStart = shopRows[i][0].indexOf(" ") + 1;
      int nameEnd = shopRows[i][0].length();
      shopNames[i] = shopRows[i][0].substring(nameStart, nameEnd);
      int priceStart = shopRows[i][1].indexOf(" ") + 1;
      int priceEnd = shopRows[i][1].length();
      shopPrices[i] = shopRows[i][1].substring(priceStart, priceEnd);
      int iconStart = shopRows[i][3].indexOf(" ") + 1;
      int iconEnd = shopRows[i][3].length();
      shopIcons[i] = shopRows[i][3].substring(iconStart, iconEnd);
    }
    resizeList(shopCursor, shopRows.length);
  }

  /**
   * Shop update, handled in order: the insufficient-gold popup, then the quantity dialog, then the
   * list.
   */
  private static final void updateShop()
  {
    if (buyInsufficient)
    {
      if (KeyState.isPressed(327680))
      {
        buyInsufficient = false;
        return;
      }
      if (KeyState.isPressed(131072))
      {
        buyInsufficient = false;
      }
      return;
    }
    if (buyQtyOpen)
    {
      // Key 2 raises and key 1 lowers the quantity, within 0..99.
      if (KeyState.isPressed(2))
      {
        buyQty++;
        if (buyQty > 99)
        {
          buyQty = 99;
          return;
        }
      }
      else if (KeyState.isPressed(1))
      {
        buyQty--;
        if (buyQty < 0)
        {
          buyQty = 0;
          return;
        }
      }
      else
      {
        // A purchase needs a quantity above 0 and enough gold for price * quantity; 4 items at 30
        // each cost 120, so with 100 gold the insufficient popup opens instead.
        if (KeyState.isPressed(327680) && buyQty > 0)
        {
          int total;
          if ((total = buyItem.getPrice() * buyQty) <= Game.heroes[0].getGold())
          {
            Game.heroes[0].addGold(-total);
            // Stack kind 0 creates a separate card from the template for each unit; kind 1 adds
            // the same card to the stack once per unit.
            for (int i = 0; i < buyQty; i++)
            {
              if (buyItem.getStackKind() == 0)
              {
                Hero.addCard(Card.create(buyItem.getStackKind(), buyItem.getTemplateId()));
              }
              else if (buyItem.getStackKind() == 1)
              {
                Hero.addToStack(buyItem);
              }
            }
            buyQtyOpen = false;
          }
          else
          {
            buyInsufficient = true;
          }
          return;
        }
        if (KeyState.isPressed(131072))
        {
          buyQtyOpen = false;
        }
      }
      return;
    }
    int result = pollListInput(shopCursor);
    if (KeyState.isPressed(1) || KeyState.isPressed(2))
    {
      scrollDelay = 10;
      textScroll = 0;
    }
    switch (result)
    {
      case -2:
        popScreen();
        // Leaving goes to scene 8 when the current scene is 8, and to scene 4 otherwise.
        if (Game.scene == 8)
        {
          Game.changeScene((byte) 8);
        }
        else
        {
          Game.changeScene((byte) 4);
        }
        KeyState.reset();
        break;
      case -1:
        if (shopRows.length > 0)
        {
          buyQty = 0;
          buyQtyOpen = true;
          buyItem = shopCards[getListIndex(shopCursor)];
          KeyState.reset();
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the shop from layout 67072 (layout 1, state 6, frame 0): six rows of names with
   * right-aligned prices, icons in parallel cells, the scroll bar and the focused card's text.
   */
  private static final void drawShop(Graphics g)
  {
    int[][] rects = getLayoutRects(67072);
    int[] frame = rects[0];
    drawPanelBackground(g, frame);
    drawButtonFrame(g, frame);
    int[] goldRect = rects[17];
    fillRectColor(g, goldRect, 1260109);
    g.setColor(16777215);
    g.drawLine(goldRect[1], goldRect[2], goldRect[1] + goldRect[3], goldRect[2]);
    g.drawLine(goldRect[1], goldRect[2] + goldRect[4], goldRect[1] + goldRect[3],
        goldRect[2] + goldRect[4]);
    Config.drawTextBox(g, String.valueOf(player.getGold()), goldRect, false);
    drawScreenLayout(g, 67072);
    int[][] labelRects = {rects[3], rects[4], rects[5], rects[6], rects[7], rects[8]};
    int[][] iconCells = {rects[9], rects[10], rects[11], rects[12], rects[13], rects[14]};
    for (int i = 0; i < labelRects.length; i++)
    {
      drawLayoutInRect(g, 67074, labelRects[i]);
    }
    for (int i = 0; i < iconCells.length; i++)
    {
      fillRectColor(g, iconCells[i], 0);
    }
    drawList(g, shopCursor, shopNames, labelRects, 67073, -1, -1, -1, -1, -1, 1, 0, true);
    drawList(g, shopCursor, shopPrices, labelRects, -1, -1, -1, -1, -1, -1, 2, 0, false);
    drawList(g, shopCursor, shopIcons, iconCells, -1, -1, -1, -1, -1, -1, 0, 2, false);
    drawScrollBar(g, getItemCount(shopCursor), getListIndex(shopCursor), rects[15]);
    int[] infoRect = rects[16];
    fillRectColor(g, infoRect, 337757);
    drawButtonFrame(g, infoRect);
    g.setColor(16777215);
    Card card = null;
    if (shopCards.length > 0)
    {
      card = shopCards[getListIndex(shopCursor)];
    }
    if (card != null)
    {
      int height;
      if ((height = drawWrappedText(g, card.getName() + '&' + card.getDesc(), textScroll,
          infoRect, Graphics.LEFT | Graphics.TOP)) > infoRect[4] && scrollDelay-- < 0)
      {
        textScroll -= 3;
      }
      if (-textScroll > height)
      {
        textScroll = infoRect[4];
      }
    }
    else
    {
      g.setColor(16777215);
      drawAnchoredText(g, "空", infoRect, Graphics.HCENTER | Graphics.BASELINE);
    }
    drawRaisedFrame(g, rects[1]);
    drawSunkenFrame(g, rects[2]);
    if (buyQtyOpen)
    {
      drawBuyDialog(g);
    }
    if (buyInsufficient)
    {
      drawMessageAt(g, "金币不足！", null, null, 120, 160);
    }
  }

  /**
   * Resets the focus and pauses music.
   */
  private static final void initSystemMenu()
  {
    systemCursor[0] = 0;
    Game.pauseMusic();
  }

  /**
   * System menu update. The generic message, the help page and the quit confirmation each take the
   * frame while open. Back and entry 0 resume music when it is on and return to scene 4.
   */
  private static final void updateSystemMenu()
  {
    if (dialogOpen)
    {
      if (KeyState.anyPressed())
      {
        dialogOpen = false;
      }
      return;
    }
    if (helpOpen)
    {
      if (KeyState.isPressed(327680) || KeyState.isPressed(131072))
      {
        helpOpen = false;
      }
      return;
    }
    if (quitConfirmOpen)
    {
      if (KeyState.isPressed(327680))
      {
        popScreen();
        Game.changeScene((byte) 2);
        quitConfirmOpen = false;
        return;
      }
      if (KeyState.isPressed(131072))
      {
        quitConfirmOpen = false;
      }
      return;
    }
    switch (pollMenuInput(systemCursor))
    {
      case -2:
        popScreen();
        if (Game.musicOn && Game.lastMusicId != -1)
        {
          Game.playMusic(Game.lastMusicId);
        }
        Game.changeScene((byte) 4);
        break;
      case -1:
        switch (systemCursor[0])
        {
          case 0:
            popScreen();
            if (Game.musicOn && Game.lastMusicId != -1)
            {
              Game.playMusic(Game.lastMusicId);
            }
            Game.changeScene((byte) 4);
            break;
          case 1:
            // The boolean from Game.saveRecord picks the success or failure message.
            if (Game.saveRecord("RMS_GAME_DREAM", 1))
            {
              showMessage("存贮成功", null, null);
              break;
            }
            showMessage("存贮失败", null, null);
            break;
          case 2:
            Game.musicOn = !Game.musicOn;
            if (!Game.musicOn)
            {
              Music.stop();
              break;
            }
            Music.play();
            break;
          case 3:
            helpOpen = true;
            resetScroll();
            break;
          case 4:
            quitConfirmOpen = true;
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  private static final void drawSystemMenu(Graphics g)
  {
    rectCache = getLayoutRects(67328);
    rect = rectCache[0];
    drawPanelBackground(g, rect);
    drawScreenLayout(g, 67328);
    drawButtonFrame(g, rect);
    for (int i = 0; i < systemMenuLabels.length; i++)
    {
      rect = rectCache[1 + i];
      int color;
      if (i == systemCursor[0])
      {
        color = 16711680;
        // The focused row gets red text and marker layout 519 at its left edge.
        drawLayout(g, 519, rect[1], rect[2] + rect[4] / 2);
      }
      else
      {
        color = 16777215;
      }
      String label = systemMenuLabels[i];
      if (i == 2)
      {
        label = label + (Game.musicOn ? "  开" : "  关");
      }
      Config.drawTextAt(g, label, rect[1] + rect[3] / 2,
          rect[2] + (rect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, color, 0);
    }
    if (dialogOpen)
    {
      drawMessage(g);
    }
    if (quitConfirmOpen)
    {
      drawMessageBox(g, "确认退出游戏吗？", "是", "否");
    }
    if (helpOpen)
    {
      // Help is drawn over a backdrop and scrolls like the help screen.
      Game.drawBackdrop(g, 0);
      drawHelp(g);
    }
  }

  public static final void selectHero(Hero hero)
  {
    player = hero;
  }

  private static final void initBattleMenu()
  {
    // Clears the previous battle choice.
    pendingAction = null;
  }

  /**
   * Key 32768 opens the buy menu. A confirmed command either stores pendingAction and pops this
   * menu, or replaces it with the skill or item menu.
   */
  private static final void updateBattleMenu()
  {
    if (KeyState.isPressed(32768))
    {
      popScreen();
      pushSelection(123);
      return;
    }
    switch (pollMenuInput(commandCursor))
    {
      case -1:
        switch (commandCursor[0])
        {
          case 0:
            pendingAction = BattleScene.ATTACK_ACTION;
            popScreen();
            return;
          case 1:
            popScreen();
            pushSelection(121);
            return;
          case 2:
            popScreen();
            pushSelection(122);
            return;
          case 3:
            pendingAction = BattleScene.DEFEND_ACTION;
            popScreen();
            return;
          case 4:
            pendingAction = BattleScene.FLEE_ACTION;
            popScreen();
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Draws the command bar from layout 67584 (layout 1, state 8, frame 0) with the player's HP and
   * MP bars and portrait.
   */
  private static final void drawBattleMenu(Graphics g)
  {
    rectCache = getLayoutRects(67584);
    rect = rectCache[0];
    fillRectColor(g, rect, 278125);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
    rect = rectCache[1];
    fillRectColor(g, rect, 271937);
    g.setColor(10936059);
    g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
    drawScreenLayout(g, 67584);
    Config.drawTextBox(g, player.stats[1] + "/" + player.stats[2], rectCache[9], true);
    Config.drawTextBox(g, player.stats[3] + "/" + player.stats[4], rectCache[11], true);
    fillRect(g, rectCache[10][1] + 1, rectCache[10][2] + 1, rectCache[10][3], rectCache[10][4], 0);
    fillRect(g, rectCache[12][1] + 1, rectCache[12][2] + 1, rectCache[12][3], rectCache[12][4], 0);
    // Bar widths scale with current over maximum: 30 of 120 HP in an 80-pixel bar gives 20 pixels.
    int hpWidth = player.stats[1] * rectCache[10][3] / player.stats[2];
    fillRect(g, rectCache[10][1], rectCache[10][2], hpWidth, rectCache[10][4], 15805997);
    int mpWidth = player.stats[3] * rectCache[12][3] / player.stats[4];
    fillRect(g, rectCache[12][1], rectCache[12][2], mpWidth, rectCache[12][4], 5169916);
    drawLayoutInRect(g, 2055, rectCache[8]);
    drawLayoutInRect(g, 0 + player.info[1], rectCache[8]);
    for (int i = 0; i < commandLabels.length; i++)
    {
      rect = rectCache[i + 2];
      // The focused command draws layout 2560 + i raised 3 pixels and layout 2566 + i 24 pixels
      // above its center.
      if (i == commandCursor[0])
      {
        drawLayout(g, 2560 + i, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - 3);
        drawLayout(g, 2566 + i, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - 24);
      }
      else
      {
        drawLayoutInRect(g, 2560 + i, rectCache[i + 2]);
      }
    }
  }

  /**
   * Fills the rectangle (style 1 adds a band over its middle half), draws borderColors as rings
   * growing outward and the chosen corner layouts 512..515, then restores the previous color.
   */
  public static final void drawPanel(Graphics g, int[] rect, int fillColor, int[] borderColors,
      boolean topLeft, boolean bottomLeft, boolean topRight, boolean bottomRight, int style)
  {
    int color = g.getColor();
    g.setColor(fillColor);
    g.fillRect(rect[1], rect[2], rect[3], rect[4]);
    if (style == 1)
    {
      g.setColor(2176408);
      int inset = rect[4] / 4;
      g.fillRect(rect[1], rect[2] + inset, rect[3], rect[4] - inset * 2);
    }
    // Ring 0 lies on the edge and uses the last color; with three colors, the first color lies two
    // pixels outside the rectangle.
    if (borderColors != null)
    {
      int length = borderColors.length;
      for (int i = 0; i < length; i++)
      {
        g.setColor(borderColors[length - i - 1]);
        g.drawRect(rect[1] - i, rect[2] - i, rect[3] + i * 2, rect[4] + i * 2);
      }
    }
    if (topLeft)
    {
      drawLayout(g, 512, rect[1], rect[2]);
    }
    if (bottomLeft)
    {
      drawLayout(g, 513, rect[1], rect[2] + rect[4]);
    }
    if (topRight)
    {
      drawLayout(g, 514, rect[1] + rect[3], rect[2]);
    }
    if (bottomRight)
    {
      drawLayout(g, 515, rect[1] + rect[3], rect[2] + rect[4]);
    }
    g.setColor(color);
  }

  public static final void drawRaisedFrame(Graphics g, int[] rect)
  {
    drawLayoutInRect(g, 768, rect);
  }

  public static final void drawSunkenFrame(Graphics g, int[] rect)
  {
    drawLayoutInRect(g, 769, rect);
  }

  public static final void drawPanelBackground(Graphics g, int[] rect)
  {
    fillRectColor(g, rect, 2970509);
  }

  public static final void fillRectColor(Graphics g, int[] rect, int color)
  {
    fillRect(g, rect[1], rect[2], rect[3], rect[4], color);
  }

  /**
   * Fills with the given color, then restores the previous one so the caller keeps its color.
   */
  public static final void fillRect(Graphics g, int x, int y, int width, int height, int color)
  {
    int oldColor = g.getColor();
    g.setColor(color);
    g.fillRect(x, y, width, height);
    g.setColor(oldColor);
  }

  // style 0 draws a raised edge, style 1 a pressed one.
  public static final void drawBevel(Graphics g, int[] rect, int style)
  {
    // Style 0 lights the top and left edges white and darkens the other two; style 1 swaps them,
    // and any other style draws nothing.
    if (style == 0)
    {
      g.setColor(16777215);
      g.drawLine(rect[1], rect[2], rect[1], rect[2] + rect[4]);
      g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
      g.setColor(0);
      g.drawLine(rect[1] + rect[3], rect[2], rect[1] + rect[3], rect[2] + rect[4]);
      g.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2] + rect[4]);
      return;
    }
    if (style == 1)
    {
      g.setColor(0);
      g.drawLine(rect[1], rect[2], rect[1], rect[2] + rect[4]);
      g.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
      g.setColor(16777215);
      g.drawLine(rect[1] + rect[3], rect[2], rect[1] + rect[3], rect[2] + rect[4]);
      g.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2] + rect[4]);
    }
  }

  public static final void drawOutline(Graphics g, int[] rect, int color)
  {
    drawRectOutline(g, rect[1], rect[2], rect[3], rect[4], color);
  }

  /**
   * Graphics.drawRect covers width + 1 pixels, so subtracting 1 keeps the outline inside the
   * rectangle.
   */
  public static final void drawRectOutline(Graphics g, int x, int y, int width, int height, int color)
  {
    int oldColor = g.getColor();
    g.setColor(color);
    g.drawRect(x, y, width - 1, height - 1);
    g.setColor(oldColor);
  }

  public static final void drawButtonFrame(Graphics g, int[] rect)
  {
    drawButton(g, rect, 11133695, 7121108, 337757);
  }

  /**
   * Three nested one-pixel outlines, outermost first.
   */
  public static final void drawButton(Graphics g, int[] rect, int outer, int middle, int inner)
  {
    drawOutline(g, rect, outer);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, middle);
    drawRectOutline(g, rect[1] + 2, rect[2] + 2, rect[3] - 4, rect[4] - 4, inner);
  }

  /**
   * Stripes are spaced two heights apart, so gaps are as tall as stripes. With a viewport height
   * of 320 and 8 stripes, each is (320 + 50) / 16 = 23 tall, starting at 0, 46 and so on up to
   * 322.
   */
  public static final void initStripes(int count)
  {
    stripeOffsets = new int[count];
    stripeHeight = (Fonts.viewport[4] + 50) / (count * 2);
    for (int i = 0; i < stripeOffsets.length; i++)
    {
      stripeOffsets[i] = i * 2 * stripeHeight;
    }
  }

  // Horizontal stripes scrolling upwards, wrapping to the bottom of the screen.
  public static final void drawStripes(Graphics g, int color, int speed)
  {
    for (int i = 0; i < stripeOffsets.length; i++)
    {
      // Each call draws the stripes and then moves them up by speed; a stripe that has gone fully
      // above the top restarts at the viewport bottom.
      g.setColor(color);
      g.fillRect(0, stripeOffsets[i], 240, stripeHeight);
      stripeOffsets[i] -= speed;
      if (stripeOffsets[i] < -stripeHeight)
      {
        stripeOffsets[i] = Fonts.viewport[4];
      }
    }
  }

  /**
   * For each hero, draws a portrait and bars for stats 1, 3 and 20, using layout 131073 (layout 2,
   * state 0, frame 1) moved into area by Config.offsetRect. The rectangle groups 0..2, 3..5, 6..8
   * and 9..11 serve three heroes.
   */
  public static final void drawPartyStatus(Graphics g, int[] area)
  {
    int[][] rects = getLayoutRects(131073);
    for (int i = 0; i < Game.partySize; i++)
    {
      Hero hero = (Hero) Game.getEntity(Game.partyIds[i]);
      short prototypeID = hero.info[1];
      int[] portrait = Config.offsetRect(rects[0 + i], area);
      drawLayoutInRect(g, 2056, portrait);
      drawLayoutInRect(g, 0 + prototypeID, portrait);
      drawStatBar(g, Config.offsetRect(rects[3 + i], area), hero, 1, 16484488, 16711680, 4064259);
      drawStatBar(g, Config.offsetRect(rects[6 + i], area), hero, 3, 5169916, 255, 152674);
      drawStatBar(g, Config.offsetRect(rects[9 + i], area), hero, 20, 7273567, 16777215, 1013508);
    }
  }

  /**
   * Battle buy list: four rows of names and prices, arrow layout 516 when the last entry is
   * focused and 517 otherwise, and the focused entry's description.
   */
  public static final void drawBuyList(Graphics g)
  {
    int[][] rects = getLayoutRects(131074);
    drawPanel(g, rects[0], 1319269, new int[] {604242, 10878975, 4414433}, false, true, false, true, 0);
    int[][] rowRects = {rects[1], rects[2], rects[3], rects[4]};
    drawList(g, buyCursor, buyNames, rowRects, -1, -1, 16776960, -1, 0, 16777215, 1, 0, true);
    drawList(g, buyCursor, buyPrices, rowRects, -1, -1, -1, -1, 0, 16777215, 2, 0, true);
    int[] arrowRect = rects[5];
    if (getListIndex(buyCursor) == buyRows.length - 1)
    {
      drawLayoutInRect(g, 516, arrowRect);
    }
    else
    {
      drawLayoutInRect(g, 517, arrowRect);
    }
    int[] descRect = rects[6];
    if (buyRows.length > 0)
    {
      String desc = buyRows[getListIndex(buyCursor)][2];
      g.setColor(16777215);
      Config.drawWrapped(g, desc, descRect[1], descRect[2], descRect[3], Fonts.fontHeight);
    }
  }

  /**
   * Quantity dialog for buyItem showing the name, the quantity (each arrow only while that
   * direction can still change it), the total price, the owned count and the lead hero's gold.
   */
  public static final void drawBuyDialog(Graphics g)
  {
    int[][] rects = getLayoutRects(131075);
    Card item = buyItem;
    drawPanel(g, rects[0], 1319269, new int[] {604242, 10878975, 4414433}, false, true, false, true, 0);
    int[] nameRect = rects[1];
    drawPanel(g, nameRect, 198955, null, false, false, false, false, 0);
    g.setColor(16777215);
    drawAnchoredText(g, "购买", nameRect, Graphics.LEFT | Graphics.TOP);
    drawAnchoredText(g, item.getName(), nameRect, Graphics.RIGHT | Graphics.TOP);
    int[] unitRect = rects[2];
    drawPanel(g, unitRect, 198955, null, false, false, false, false, 0);
    g.setColor(16777215);
    drawAnchoredText(g, "个", unitRect, Graphics.RIGHT | Graphics.TOP);
    int[] totalRect = rects[3];
    drawPanel(g, totalRect, 198955, null, false, false, false, false, 0);
    g.setColor(16777215);
    drawAnchoredText(g, "总价:" + buyQty * item.getPrice(), totalRect, Graphics.LEFT | Graphics.TOP);
    int[] ownedRect = rects[4];
    drawPanel(g, ownedRect, 198955, null, false, false, false, false, 0);
    int owned = 0;
    g.setColor(16777215);
    Card stock;
    // The owned count is taken from the stock card found under the item id, and is 0 when there is
    // none.
    if ((stock = Hero.findByKey(String.valueOf(item.getId()))) != null)
    {
      owned = stock.getCount();
    }
    drawAnchoredText(g, "现有:" + owned, ownedRect, Graphics.LEFT | Graphics.TOP);
    int[] qtyRect = rects[5];
    drawAnchoredText(g, String.valueOf(buyQty), qtyRect, Graphics.LEFT | Graphics.TOP);
    int[] leftArrow = rects[9];
    if (buyQty > 0)
    {
      drawLayoutInRect(g, 516, leftArrow);
    }
    int[] rightArrow = rects[10];
    if (buyQty < 99)
    {
      drawLayoutInRect(g, 517, rightArrow);
    }
    int[] goldRect = rects[6];
    drawPanel(g, goldRect, 198955, null, false, false, false, false, 0);
    g.setColor(16777215);
    drawAnchoredText(g, String.valueOf(Game.heroes[0].getGold()), goldRect, Graphics.HCENTER | Graphics.TOP);
    drawRaisedFrame(g, rects[7]);
    drawSunkenFrame(g, rects[8]);
  }

  // stat 1 is HP (max in 2), 3 is MP (max in 4), 20 is scaled against 500.
  public static final void drawStatBar(Graphics g, int[] rect, Hero hero, int stat,
      int backColor, int fillColor, int borderColor)
  {
    int x = rect[1];
    int y = rect[2];
    int width = rect[3];
    int height = rect[4];
    int fill = 0;
    switch (stat)
    {
      case 1:
        // The fill gets one extra pixel: 50 of 200 HP in a 60-pixel bar fills 60 * 50 / 200 + 1 =
        // 16, and a value of 0 still shows one pixel. Any other stat fills nothing.
        fill = hero.stats[stat] * width / hero.stats[2] + 1;
        break;
      case 3:
        fill = hero.stats[stat] * width / hero.stats[4] + 1;
        break;
      case 20:
        fill = hero.stats[stat] * width / 500 + 1;
        break;
      default:
        break;
    }
    g.setColor(backColor);
    g.fillRect(x, y, width, height);
    g.setColor(fillColor);
    g.fillRect(x, y, fill, height);
    g.setColor(borderColor);
    // The border spans width + 1 by height + 1 pixels.
    g.drawRect(x, y, width, height);
  }

  /**
   * Battle status panel from layout 131072, with the party bars placed in its second rectangle.
   */
  public static final void drawBattlePanel(Graphics g)
  {
    int[][] rects = getLayoutRects(131072);
    drawPanelBackground(g, rects[1]);
    drawButtonFrame(g, rects[1]);
    drawScreenLayout(g, 131072);
    drawPartyStatus(g, rects[1]);
  }

  /**
   * Prepares the skill menu. Both panels start off screen, the list panel left by its own width
   * and the detail panel at x 240, and they slide in over the next updates; the row rectangles
   * come from layout 67840 through the shared id tables.
   */
  private static final void initMagicMenu()
  {
    int[][] rects = getLayoutRects(67840);
    panelX = slideMinX = -rects[0][3];
    slideMaxX = 240;
    detailX = 240;
    pendingAction = null;
    rebuildMagicList();
    nameRects = new int[nameRectIds.length][];
    for (int i = 0; i < nameRects.length; i++)
    {
      nameRects[i] = rects[nameRectIds[i]];
    }
    costRects = new int[costRectIds.length][];
    for (int i = 0; i < costRects.length; i++)
    {
      costRects[i] = rects[costRectIds[i]];
    }
    iconRects = new int[iconRectIds.length][];
    for (int i = 0; i < iconRects.length; i++)
    {
      iconRects[i] = rects[iconRectIds[i]];
    }
    slideIn = true;
    slideOut = false;
  }

  private static void rebuildMagicList()
  {
    // Focus starts at the top, and resizeList then fits the cursor to the new row count.
    resetList(magicCursor);
    Vector rows = new Vector();
    Card[] skills = player.slots;
    for (int i = 0; i < skills.length; i++)
    {
      Card skill;
      // Only skills with a positive count are listed; the row keeps the slot index before the
      // first space so the skill can be found again when chosen.
      if ((skill = skills[i]) != null && skill.getCount() > 0)
      {
        Vector row = new Vector();
        row.addElement(i + " " + skill.getName());
        row.addElement(" " + skill.getStat(9));
        row.addElement(" " + skill.getDesc());
        row.addElement(String.valueOf(skill.getIcon()));
        rows.addElement(row);
      }
    }
    magicRows = toStringTable(rows);
    magicNames = new String[magicRows.length];
    magicIcons = new String[magicRows.length];
    magicCosts = new String[magicRows.length];
    for (int i = 0; i < magicNames.length; i++)
    {
      int nameStart = magicRows[i][0].indexOf(" ");
      int nameEnd = magicRows[i][0].length();
      magicNames[i] = magicRows[i][0].substring(nameStart + 1, nameEnd);
      magicIcons[i] = magicRows[i][3];
      int costStart = magicRows[i][1].indexOf(" ");
      int costEnd = magicRows[i][1].length();
      int cost;
      // A negative cost is a percentage of the maximum MP.
      if ((cost = Integer.parseInt(magicRows[i][1].substring(costStart + 1, costEnd))) < 0)
      {
        // A cost of -20 with a maximum MP of 150 shows 150 * 20 / 100 = 30.
        magicCosts[i] = String.valueOf(player.stats[4] * -cost / 100);
      }
      else
      {
        magicCosts[i] = String.valueOf(cost);
      }
    }
    resizeList(magicCursor, magicRows.length);
  }

  /**
   * Sliding in moves the list 40 and the details 56 pixels per frame until both reach 0, so a
   * 120-wide list takes three frames and the details five. Sliding out runs the reverse and then
   * pops, reopening the command menu when slideThenExit is set.
   */
  private static final void updateMagicMenu()
  {
    if (slideIn)
    {
      panelX += 40;
      detailX -= 56;
      if (panelX > 0)
      {
        panelX = 0;
      }
      if (detailX < 0)
      {
        detailX = 0;
      }
      if (panelX == 0 && detailX == 0)
      {
        slideIn = false;
      }
      return;
    }
    if (slideOut)
    {
      panelX -= 40;
      detailX += 56;
      if (panelX < slideMinX)
      {
        panelX = slideMinX;
      }
      if (detailX > slideMaxX)
      {
        detailX = slideMaxX;
      }
      if (panelX == slideMinX && detailX == slideMaxX)
      {
        slideOut = false;
        if (slideThenExit)
        {
          popScreen();
          pushSelection(120);
          return;
        }
        popScreen();
      }
      return;
    }
    if (noManaOpen)
    {
      if (KeyState.isPressed(327680))
      {
        noManaOpen = false;
        KeyState.reset();
      }
      return;
    }
    if (noTargetOpen)
    {
      if (KeyState.isPressed(327680))
      {
        noTargetOpen = false;
        KeyState.reset();
      }
      return;
    }
    switch (pollListInput(magicCursor))
    {
      case -2:
        slideThenExit = true;
        slideOut = true;
        break;
      case -1:
        if (magicRows.length > 0)
        {
          int index = getListIndex(magicCursor);
          short skillId = (short) parseLeadingInt(magicRows[index][0]);
          // If canUseSlot is false, the mana popup opens. A usable revive skill, one whose stat 3
          // is 5 or 6, also needs a unit with flag 512 or 256.
          if (player.canUseSlot(skillId))
          {
            Card skill;
            // Revive skills need a fallen target.
            if ((skill = player.slots[skillId]).getStat(3) == 5 || skill.getStat(3) == 6)
            {
              int count = 0;
              for (int i = 0; i < BattleScene.playerUnits.length; i++)
              {
                Entity fighter;
                if ((fighter = BattleScene.playerUnits[i]).hasFlag(512) || fighter.hasFlag(256))
                {
                  count++;
                }
              }
              if (count <= 0)
              {
                noTargetOpen = true;
              }
            }
            if (!noTargetOpen)
            {
              // The choice is recorded and the menu pops at once, without sliding out.
              pendingAction = new int[] {1, skill.getTemplateId(), skill.getStat(3), skill.getStat(4),
                  skill.getStat(5), skillId};
              popScreen();
            }
          }
          else
          {
            noManaOpen = true;
            showMessage("法力不足！", null, null);
            dialogOpen = false;
          }
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the command menu underneath, then the list panel shifted by panelX and the detail panel
   * shifted by detailX, resetting the translation after each panel.
   */
  private static final void drawMagicMenu(Graphics g)
  {
    drawBattleMenu(g);
    rectCache = getLayoutRects(67840);
    rect = rectCache[0];
    g.translate(panelX, 0);
    fillRectColor(g, rect, 271937);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
    drawScreenLayout(g, 67840);
    drawList(g, magicCursor, magicNames, nameRects, 67841, 67842, -1, -1, 0, 16777215, 0, 0, true);
    drawList(g, magicCursor, magicIcons, iconRects, -1, -1, -1, -1, -1, -1, 0, 2, false);
    drawList(g, magicCursor, magicCosts, costRects, -1, -1, -1, -1, -1, -1, 0, 1, false);
    rect = rectCache[14];
    drawScrollBar(g, getItemCount(magicCursor), getListIndex(magicCursor), rect);
    // Undoes whatever translation is active, putting the origin back at (0, 0).
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate(detailX, 0);
    rect = rectCache[1];
    fillRectColor(g, rect, 1396492);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
    if (getItemCount(magicCursor) > 0)
    {
      g.setColor(16777215);
      drawWrappedText(g, magicRows[getListIndex(magicCursor)][2], 0, rect[1] + 2, rect[2] + 2,
          rect[3] - 4, rect[4] - 4, Graphics.LEFT | Graphics.TOP);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    if (noManaOpen)
    {
      drawMessage(g);
    }
    if (noTargetOpen)
    {
      drawMessageBox(g, "当前没有可以复活的对象", null, null);
    }
  }

  /**
   * Same setup as the skill menu, with rows built from the stack items.
   */
  private static final void initItemMenu()
  {
    int[][] rects = getLayoutRects(67840);
    panelX = slideMinX = -rects[0][3];
    slideMaxX = 240;
    detailX = 240;
    pendingAction = null;
    rebuildItemList();
    nameRects = new int[nameRectIds.length][];
    for (int i = 0; i < nameRects.length; i++)
    {
      nameRects[i] = rects[nameRectIds[i]];
    }
    costRects = new int[costRectIds.length][];
    for (int i = 0; i < costRects.length; i++)
    {
      costRects[i] = rects[costRectIds[i]];
    }
    iconRects = new int[iconRectIds.length][];
    for (int i = 0; i < iconRects.length; i++)
    {
      iconRects[i] = rects[iconRectIds[i]];
    }
    slideIn = true;
    slideOut = false;
  }

  /**
   * Lists stack items of category 0 or 2 as "key name", " count", " desc" and icon; category 4
   * rows go into a separate vector, and other categories are skipped.
   */
  private static void rebuildItemList()
  {
    Vector rows = new Vector();
    Vector keyItemRows = new Vector();
    Enumeration e = Hero.stackByKey.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      Card item = (Card) Hero.stackByKey.get(key);
      Vector row = new Vector();
      row.addElement(key + " " + item.getName());
      row.addElement(" " + String.valueOf(item.getCount()));
      row.addElement(" " + item.getDesc());
      row.addElement(String.valueOf(item.getIcon()));
      short category;
      if ((category = item.getCategory()) != 0 && category != 2)
      {
        if (category == 4)
        {
          keyItemRows.addElement(row);
        }
        continue;
      }
      rows.addElement(row);
    }
    itemRows = toStringTable(rows);
    itemNames = new String[itemRows.length];
    itemCounts = new String[itemRows.length];
    itemIcons = new String[itemRows.length];
    for (int i = 0; i < itemNames.length; i++)
    {
      int nameStart = itemRows[i][0].indexOf(" ");
      int nameEnd = itemRows[i][0].length();
      itemNames[i] = itemRows[i][0].substring(nameStart + 1, nameEnd);
      int countStart = itemRows[i][1].indexOf(" ");
      int countEnd = itemRows[i][1].length();
      itemCounts[i] = "*" + itemRows[i][1].substring(countStart + 1, countEnd);
      itemIcons[i] = itemRows[i][3];
    }
    resizeList(itemCursor, itemRows.length);
  }

  private static final void updateItemMenu()
  {
    if (slideIn)
    {
      panelX += 40;
      detailX -= 56;
      if (panelX > 0)
      {
        panelX = 0;
      }
      if (detailX < 0)
      {
        detailX = 0;
      }
      if (panelX == 0 && detailX == 0)
      {
        slideIn = false;
      }
      return;
    }
    if (slideOut)
    {
      panelX -= 40;
      detailX += 56;
      if (panelX < slideMinX)
      {
        panelX = slideMinX;
      }
      if (detailX > slideMaxX)
      {
        detailX = slideMaxX;
      }
      if (panelX == slideMinX && detailX == slideMaxX)
      {
        slideOut = false;
        if (slideThenExit)
        {
          popScreen();
          pushSelection(120);
          return;
        }
        popScreen();
      }
      return;
    }
    if (noTargetOpen)
    {
      if (KeyState.isPressed(327680))
      {
        KeyState.reset();
        noTargetOpen = false;
      }
      return;
    }
    switch (pollListInput(itemCursor))
    {
      case -2:
        slideThenExit = true;
        slideOut = true;
        break;
      case -1:
        if (itemRows.length > 0)
        {
          int index = getListIndex(itemCursor);
          Card item;
          // The stack key is recovered from the row text through an integer, so keys must be plain
          // decimal numbers.
          if ((item = (Card) Hero.stackByKey.get(String.valueOf(parseLeadingInt(itemRows[index][0]))))
              .getStat(2) == 5 || item.getStat(2) == 6)
          {
            int count = 0;
            for (int i = 0; i < BattleScene.playerUnits.length; i++)
            {
              Entity fighter;
              if ((fighter = BattleScene.playerUnits[i]).hasFlag(512) || fighter.hasFlag(256))
              {
                count++;
              }
            }
            if (count <= 0)
            {
              noTargetOpen = true;
            }
          }
          if (!noTargetOpen)
          {
            // Items record their id and slot 0 where skills record a slot index.
            pendingAction = new int[] {2, item.getId(), item.getStat(2), item.getStat(4), item.getStat(5), 0};
            popScreen();
          }
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Same as drawMagicMenu, except that the second column shows "*count" instead of a cost.
   */
  private static final void drawItemMenu(Graphics g)
  {
    drawBattleMenu(g);
    rectCache = getLayoutRects(67840);
    rect = rectCache[0];
    g.translate(panelX, 0);
    fillRectColor(g, rect, 271937);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
    drawScreenLayout(g, 67840);
    drawList(g, itemCursor, itemNames, nameRects, 67841, 67842, -1, -1, 0, 16777215, 0, 0, true);
    drawList(g, itemCursor, itemCounts, costRects, -1, -1, -1, -1, -1, -1, 0, 1, false);
    drawList(g, itemCursor, itemIcons, iconRects, -1, -1, -1, -1, -1, -1, 0, 2, false);
    rect = rectCache[14];
    drawScrollBar(g, getItemCount(itemCursor), getListIndex(itemCursor), rect);
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate(detailX, 0);
    rect = rectCache[1];
    fillRectColor(g, rect, 1396492);
    drawRectOutline(g, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
    if (getItemCount(itemCursor) > 0)
    {
      g.setColor(16777215);
      drawWrappedText(g, itemRows[getListIndex(itemCursor)][2], 0, rect[1] + 2, rect[2] + 2,
          rect[3] - 4, rect[4] - 4, Graphics.LEFT | Graphics.TOP);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    if (noTargetOpen)
    {
      drawMessageBox(g, "当前没有可复活的对象", null, null);
    }
  }

  private static final void initBuyMenu()
  {
    rebuildBuyList();
  }

  /**
   * Lists every card of shop 0 for the battle buy menu.
   */
  private static void rebuildBuyList()
  {
    Vector rows = new Vector();
    shopCards = Card.listForShop(0);
    buyNames = new String[shopCards.length];
    buyPrices = new String[shopCards.length];
    for (int i = 0; i < shopCards.length; i++)
    {
      Card card = shopCards[i];
      Vector row = new Vector();
      row.addElement(String.valueOf(card.getId()) + " " + card.getName());
      row.addElement(" " + String.valueOf(card.getPrice()));
      row.addElement(" " + card.getDesc());
      rows.addElement(row);
      buyNames[i] = card.getName();
      buyPrices[i] = String.valueOf(card.getPrice());
    }
    buyRows = toStringTable(rows);
    resizeList(buyCursor, buyRows.length);
  }

  /**
   * Same flow as updateShop, with two differences: confirming the insufficient-gold prompt adds
   * 10000 gold to heroes[0] and closes it without buying, and leaving returns to the command menu.
   */
  private static final void updateBuyMenu()
  {
    if (buyInsufficient)
    {
      if (KeyState.isPressed(327680))
      {
        Game.heroes[0].addGold(10000);
        buyInsufficient = false;
        return;
      }
      if (KeyState.isPressed(131072))
      {
        buyInsufficient = false;
      }
      return;
    }
    if (buyQtyOpen)
    {
      if (KeyState.isPressed(2))
      {
        buyQty++;
        if (buyQty > 99)
        {
          buyQty = 99;
          return;
        }
      }
      else if (KeyState.isPressed(1))
      {
        buyQty--;
        if (buyQty < 0)
        {
          buyQty = 0;
          return;
        }
      }
      else
      {
        if (KeyState.isPressed(327680) && buyQty > 0)
        {
          int total;
          if ((total = buyItem.getPrice() * buyQty) <= Game.heroes[0].getGold())
          {
            Game.heroes[0].addGold(-total);
            for (int i = 0; i < buyQty; i++)
            {
              if (buyItem.getStackKind() == 0)
              {
                Hero.addCard(Card.create(buyItem.getStackKind(), buyItem.getTemplateId()));
              }
              else if (buyItem.getStackKind() == 1)
              {
                Hero.addToStack(buyItem);
              }
            }
            buyQtyOpen = false;
          }
          else
          {
            buyInsufficient = true;
          }
          return;
        }
        if (KeyState.isPressed(131072))
        {
          buyQtyOpen = false;
        }
      }
      return;
    }
    switch (pollListInput(buyCursor))
    {
      case -2:
        popScreen();
        pushSelection(120);
        break;
      case -1:
        if (buyRows.length > 0)
        {
          buyQty = 0;
          buyQtyOpen = true;
          buyItem = shopCards[getListIndex(buyCursor)];
          return;
        }
        break;
      default:
        break;
    }
  }

  private static final void drawBuyMenu(Graphics g)
  {
    drawBattlePanel(g);
    drawBuyList(g);
    if (buyQtyOpen)
    {
      drawBuyDialog(g);
    }
    if (buyInsufficient)
    {
      drawMessageAt(g, "是否要购买金币?", "是", "否", 120, 160);
    }
  }

  /**
   * Copies a vector of strings into an array, in order.
   */
  public static final String[] toStringArray(Vector vector)
  {
    String[] strings = new String[vector.size()];
    for (int i = 0; i < strings.length; i++)
    {
      strings[i] = (String) vector.elementAt(i);
    }
    return strings;
  }

  /**
   * Turns a vector of string vectors into a table, then empties the outer vector.
   */
  public static final String[][] toStringTable(Vector vector)
  {
    String[][] table = new String[vector.size()][];
    for (int i = 0; i < table.length; i++)
    {
      table[i] = toStringArray((Vector) vector.elementAt(i));
    }
    vector.removeAllElements();
    return table;
  }

  /**
   * Parses the decimal number before the first space. A non-number prints the trace and gives 0;
   * text without a space throws from substring.
   */
  private static int parseLeadingInt(String s)
  {
    try
    {
      return Integer.parseInt(s.substring(0, s.indexOf(" ")), 10);
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Draws a dialog frame for the given layout id and restores the color afterwards. Ids 196608 and
   * 196609 (layout 3, state 0, frames 0 and 1) add the speaker name from entity.stats[21], a
   * portrait when one is given and, with showArrow, an arrow that bounces 0 to 4 pixels.
   */
  public static final void drawBattleDialog(Graphics g, int id, Entity entity, int portrait,
      boolean showArrow)
  {
    int color = g.getColor();
    int[][] rects = getLayoutRects(id);
    int[] frame = rects[0];
    fillRectColor(g, frame, 337757);
    drawButtonFrame(g, frame);
    drawScreenLayout(g, id);
    if (id == 196608 || id == 196609)
    {
      int[] nameRect = rects[1];
      fillRectColor(g, nameRect, 337757);
      drawButtonFrame(g, nameRect);
      short nameId;
      if ((nameId = entity.stats[21]) > -1)
      {
        Config.drawTextAt(g, Game.getString(nameId), nameRect[1] + nameRect[3] / 2,
            nameRect[2] + (nameRect[4] - Fonts.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, 16776960, 0);
      }
      int[] portraitRect = rects[3];
      if (portrait > -1)
      {
        Game.drawIcon(g, (byte) 1, portrait, portraitRect[1] + portraitRect[3] / 2,
            portraitRect[2] + portraitRect[4] / 2, null);
      }
      if (showArrow)
      {
        int[] arrowRect = rects[2];
        drawLayout(g, 517, arrowRect[1], arrowRect[2] + blinkCounter);
        // With the post-increment, offsets 0, 1, 2, 3 and 4 are drawn before the counter returns
        // to 0.
        if (blinkCounter++ > 3)
        {
          blinkCounter = 0;
        }
      }
    }
    g.setColor(color);
  }

  /**
   * Runs the init for a screen id: 0 title, 1 help, 3 credits, 88 smelting, 101 to 108 party, shop
   * and system screens, and 120 to 123 battle menus. Any other id does nothing.
   */
  private static void dispatchInit(int screen)
  {
    switch (screen)
    {
      case 0:
        openTitleScreen();
        return;
      case 1:
        resetScroll();
        return;
      case 3:
        resetCreditsScroll();
        return;
      case 88:
        initSmelt();
        return;
      case 101:
        initStatusMenu();
        return;
      case 102:
        initProperty();
        return;
      case 103:
        initInventory();
        return;
      case 104:
        initEquipment();
        return;
      case 105:
        initSkills();
        return;
      case 106:
        initTasks();
        return;
      case 107:
        initShop();
        return;
      case 108:
        initSystemMenu();
        return;
      case 120:
        initBattleMenu();
        return;
      case 121:
        initMagicMenu();
        return;
      case 122:
        initItemMenu();
        return;
      case 123:
        initBuyMenu();
        break;
      default:
        break;
    }
  }

  /**
   * Update counterpart of dispatchInit, using the same ids.
   */
  private static void dispatchUpdate(int screen)
  {
    switch (screen)
    {
      case 0:
        updateMainMenu();
        return;
      case 1:
        updateHelp();
        return;
      case 3:
        updateCredits();
        return;
      case 88:
        updateSmelt();
        return;
      case 101:
        updateStatusMenu();
        return;
      case 102:
        updateProperty();
        return;
      case 103:
        updateInventory();
        return;
      case 104:
        updateEquipment();
        return;
      case 105:
        updateSkills();
        return;
      case 106:
        updateTasks();
        return;
      case 107:
        updateShop();
        return;
      case 108:
        updateSystemMenu();
        return;
      case 120:
        updateBattleMenu();
        return;
      case 121:
        updateMagicMenu();
        return;
      case 122:
        updateItemMenu();
        return;
      case 123:
        updateBuyMenu();
        break;
      default:
        break;
    }
  }

  /**
   * Draw counterpart of dispatchInit, called for every screen on the stack.
   */
  private static void dispatchDraw(Graphics g, int screen)
  {
    switch (screen)
    {
      case 0:
        drawTitleScreen(g);
        return;
      case 1:
        drawHelp(g);
        return;
      case 3:
        drawCredits(g);
        return;
      case 88:
        drawSmelt(g);
        return;
      case 101:
        drawStatusMenu(g);
        return;
      case 102:
        drawProperty(g);
        return;
      case 103:
        drawInventory(g);
        return;
      case 104:
        drawEquipment(g);
        return;
      case 105:
        drawSkills(g);
        return;
      case 106:
        drawTasks(g);
        return;
      case 107:
        drawShop(g);
        return;
      case 108:
        drawSystemMenu(g);
        return;
      case 120:
        drawBattleMenu(g);
        return;
      case 121:
        drawMagicMenu(g);
        return;
      case 122:
        drawItemMenu(g);
        return;
      case 123:
        drawBuyMenu(g);
        break;
      default:
        break;
    }
  }
}
