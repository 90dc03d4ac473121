/*
 * Holds a small bar or grid of menu items (text, commands, icons, a clock and two button-like
 * items) and lays them out, paints them and drives them from keys and pointer events. Items are
 * added through the add methods, and each is stored as an Object[] entry. layout() fills each
 * entry's bounds array relative to the menu's own bounds, which callers set first through the
 * setters; paint and handlePointer then read those item bounds. The constructor's style picks the
 * background and one of four internal layouts: a content-sized row, an equal-width row, a 3x3 grid
 * or a left/center/right trio. The selected index is shared by the key, pointer and paint code,
 * and activate turns an item's tag into an action on the owning AppMidlet.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
  /**
   * Style given to the constructor; it chooses the background, the selection highlight and
   * style-specific key and pointer behaviour.
   */
  public byte style;
  /**
   * Internal layout code derived from style: 0 is a content-sized row, 1 a three-column grid, 2 an
   * equal-width row and 3 a left/center/right trio.
   */
  private byte layout;
  /**
   * Menu rectangle as x, y, width, height, set through the setters before layout(), which reads
   * only the width and height.
   */
  private short[] bounds;
  /**
   * Each entry is an Object[]: [0] type Byte, [1] short[4] bounds relative to the menu, [2] value,
   * [3] tag Byte, [4] enabled Boolean and, when a label was given, [5] label.
   */
  private Object[] items;
  /**
   * Number of used slots in items; as a byte it limits the list to 127 entries.
   */
  private byte count;
  /**
   * 0 means shown: paint and contains act only in that state. The menu starts at 2.
   */
  public byte state;
  /**
   * Index of the highlighted item, or -1 for none.
   */
  public byte selected;
  private int backColor;
  private AppMidlet owner;

  /**
   * Maps the public style to the internal layout, e.g. style 0 gives layout 3 (trio) and style 1
   * gives layout 0; styles 3, 4 and any other value get the equal-width row. capacity is the
   * initial slot count and must be at least 1 for addEntry's doubling to grow the storage.
   */
  public MenuList(AppMidlet owner, int layout, int capacity) {
    this.state = 2;
    this.selected = -1;
    this.backColor = AppConfig.colors[11];
    this.owner = owner;
    this.style = (byte) layout;
    switch (layout) {
      case 0:
        layout = 3;
        break;
      case 1:
        layout = 0;
        break;
      case 2:
        layout = 1;
        break;
      case 3:
      case 4:
        layout = 2;
        break;
      default:
        layout = 2;
        break;
    }
    this.layout = (byte) layout;
    this.bounds = new short[4];
    this.items = new Object[capacity];
  }

  // ========== Selection ==========

  public final void select(int idx) {
    // Only an existing item is selected: a digit key past the last cell of a smaller grid leaves the
    // selection as it is (and activates nothing, see handleKey).
    if (idx >= 0 && idx < this.count) {
      this.selected = (byte) idx;
      // Style 2 mirrors the selection into the soft bar's hint.
      if (this.style == 2) {
        this.updateHint(this.selected);
      }
    }
  }

  /**
   * Rewrites soft-bar entry 1. With an index it shows the selected item's label and the 1-based
   * position, e.g. label "Mail" at index 2 gives "Mail [3]". With -1 it sets the entry's first
   * slot to 1 and drops the text. In both cases the soft bar is laid out again and area 8 is
   * invalidated.
   */
  private void updateHint(int hintIndex) {
    Object[] args = this.owner.softBar.getEntry(1);
    if (hintIndex >= 0) {
      // The item's label is kept in slot 5 of its entry
      String label = (String) (this.items != null && this.selected < this.items.length
          ? ((Object[]) this.items[this.selected])[5] : null);
      args[0] = new Byte((byte) 6);
      StringBuffer buf = new StringBuffer();
      buf.append(label).append(" [").append(hintIndex + 1).append("]");
      args[2] = buf.toString();
    } else {
      args[0] = new Byte((byte) 1);
      args[2] = null;
    }
    this.owner.softBar.layout();
    this.owner.invalidate(8);
  }

  public final boolean clearSelection() {
    // True only if the old index pointed at an existing item; the selection becomes -1 either way.
    boolean wasSelected = this.selected >= 0 && this.selected < this.count;
    this.selected = -1;
    if (this.style == 2) {
      this.updateHint(this.selected);
    }
    return wasSelected;
  }

  // ========== Layout ==========

  public final void layout() {
    // Only the menu's size is used here, because item positions are relative to the menu's
    // top-left corner, which paint translates to.
    short maxWidth = this.bounds[2];
    short maxHeight = this.bounds[3];
    int col = 0, x = 0, y = 0;

    // Widths are measured first so that each branch below can read them from the item bounds.
    this.measureItems(maxWidth);

    // Content-sized row: items are packed left to right at their measured widths, each as tall as
    // the menu.
    if (this.layout == 0) {
      for (col = 0; col < this.count; col++) {
        short[] bi = this.getItemBounds(col);
        this.setItemPosition(col, x, 0);
        this.setItemSize(col, bi[2], maxHeight);
        x += bi[2];
      }
    }

    // Equal cells: layout 2 puts all items in one row, while layout 1 uses three columns and
    // splits the height into three rows.
    if (this.layout == 2 || this.layout == 1) {
      int cols = (this.layout == 2) ? this.count : 3;
      int w = maxWidth / cols;
      int h = maxHeight;
      int wr = maxWidth % cols;
      int hr = 0;
      if (this.layout != 2) {
        h = maxHeight / 3;
        hr = maxHeight % 3;
      }

      // The remainders are spread one pixel at a time over the first cells and rows
      for (x = 0, y = 0;;) {
        // The counters are decremented before the test, so a remainder r adds a pixel to only the
        // first r-1 cells or rows. Width 101 in 3 columns gives 34, 33, 33, and width 100 gives
        // 33, 33, 33. wr is never reset, so only the first row gets the extra pixels.
        int rowH = h + (--hr > 0 ? 1 : 0);
        // Each grid row places three cells even when fewer items are left; setItemPosition and
        // setItemSize ignore indexes past count.
        for (int c = 0; c < cols; c++, col++) {
          this.setItemPosition(col, x, y);
          int cellW = w + (--wr > 0 ? 1 : 0);
          this.setItemSize(col, cellW, rowH);
          x += cellW;
        }
        y += rowH;
        x = 0;
        // For layout 2 the single row already covers every item, so the loop ends after one pass.
        if (col >= this.count) {
          break;
        }
      }
    }

    // Trio: item 0 sits 5 px from the left, item 2 sits 5 px from the right and item 1 is
    // centered; width 240 and item width 50 put item 1 at 95. At least three items must exist,
    // since their bounds are read directly.
    if (this.layout == 3) {
      this.setItemPosition(0, x + 5, 0);
      this.setItemSize(0, this.getItemBounds(0)[2], maxHeight);
      short[] bi2 = this.getItemBounds(2);
      this.setItemPosition(2, (maxWidth - bi2[2]) - 5, 0);
      this.setItemSize(2, bi2[2], maxHeight);
      bi2 = this.getItemBounds(1);
      this.setItemPosition(1, (maxWidth - bi2[2] + 1) / 2, 0);
      this.setItemSize(1, bi2[2], maxHeight);
    }
  }

  /**
   * Writes each item's natural width into its bounds. Types left unsized keep the width they had:
   * a null command, icons outside layout 0 and unknown types. Types 3 and 4 get negative widths,
   * which the second pass turns into pixels in layout 0.
   */
  private void measureItems(int maxWidth) {
    int i;

    for (i = 0; i < this.count; i++) {
      short[] bi = this.getItemBounds(i);
      int w = 0;
      switch (this.getType(i)) {
        case 0:
        case 6:
          w = StringUtil.stringWidth(AppMidlet.uiFont, (String) this.getValue(i));
          break;
        case 5:
          Command2 command = (Command2) this.getValue(i);
          if (command == null) continue;
          w = StringUtil.stringWidth(AppMidlet.uiFont, command.getLabel());
          break;
        case 2:
          if (this.layout == 0) {
            w = AppConfig.getImage(((Integer) this.getValue(i)).intValue()).getWidth();
          } else {
            continue;
          }
          break;
        case 1:
          w = StringUtil.stringWidth(AppMidlet.uiFont, "00:00");
          break;
        case 3:
          // The percentages differ by three points between touch and key devices.
          if (Platform.isTouchScreen()) {
            w = -34;
          } else {
            w = -37;
          }
          break;
        case 4:
          if (Platform.isTouchScreen()) {
            w = -60;
          } else {
            w = -63;
          }
          break;
        default:
          continue;
      }
      bi[2] = (short) w;
    }

    // Negative widths are percentages of the space left by the fixed-width items
    if (this.layout == 0) {
      // Example: width 240 with 40 px of fixed items leaves 200. A -34 item gets 200 - 200*66/100
      // = 68 and leaves 132; a following -60 item gets 132 - 132*6/100 = 125. The grid and
      // equal-row layouts overwrite widths anyway.
      int maxAllowed = 100;
      int avail = maxWidth;
      for (i = 0; i < this.count; i++) {
        short[] bi = this.getItemBounds(i);
        // Zero-width items neither reduce the space nor get converted.
        if (bi[2] <= 0) continue;
        avail -= bi[2];
      }
      for (i = 0; i < this.count; i++) {
        short[] bi = this.getItemBounds(i);
        if (bi[2] >= 0) continue;
        bi[2] = (short) -bi[2];
        maxAllowed -= bi[2];
        bi[2] = (short) (avail - avail * maxAllowed / 100);
        avail -= bi[2];
      }
    }
  }

  /**
   * Returns a new rectangle shrunk by each margin and leaves the input untouched, e.g.
   * (10,20,100,30) with left 2, right 4, top 3, bottom 3 gives (12,23,94,24).
   */
  private static short[] inset(short[] bounds, int left, int right, int top, int bottom) {
    short[] result = new short[4];
    result[0] = (short) (bounds[0] + left);
    result[1] = (short) (bounds[1] + top);
    result[2] = (short) (bounds[2] - right - left);
    result[3] = (short) (bounds[3] - top - bottom);
    return result;
  }

  // ========== Paint ==========

  public final void paint(Graphics2 g) {
    // Nothing is drawn unless the menu is shown and has a positive size.
    if (this.state != 0 || this.bounds[3] <= 0 || this.bounds[2] <= 0) return;

    g.save();
    g.pushClip();
    g.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    // The translation is saved so it can be put back before the final background call, which works
    // in absolute coordinates.
    int tx = g.translateX, ty = g.translateY;
    g.translate(this.bounds[0], this.bounds[1]);

    // Background
    g.save();
    g.setColor(this.backColor);
    switch (this.style) {
      case 0:
      case 3: {
        int w = this.bounds[2], h = this.bounds[3];
        if (h != 0) {
          g.pushClip();
          g.setClip(0, 0, w, h);
          // The header image is cached in owner.icons[1] and rebuilt only when it is missing or
          // its height differs from the menu's; a change of width alone reuses the cached image.
          int cachedH = 0;
          if (this.owner.icons[1] != null) {
            cachedH = this.owner.icons[1].getHeight();
          }
          if (cachedH != h || this.owner.icons[1] == null) {
            int[] pal = AppConfig.colors;
            Image bgImg = Resources.getImage(38);
            int tileW = bgImg.getWidth();
            Image hdrImg = Image.createImage(w, h);
            Graphics2 hg = new Graphics2(hdrImg.getGraphics());
            hg.setColor(pal[11]);
            hg.fillRect(0, 0, w, h);
            // Image 38 is tiled across the width over a fill in colour 11. Images 42, 43 and 44
            // are then laid at the left, center and right, and a line in colour 12 closes the
            // bottom row.
            for (int tx2 = 0; tx2 < w; tx2 += tileW) {
              hg.drawImage(bgImg, tx2, 0, Graphics.TOP | Graphics.LEFT);
            }
            Image img;
            if ((img = Resources.getImage(42)) != null) {
              hg.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if ((img = Resources.getImage(43)) != null) {
              hg.drawImage(img, w - img.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            }
            if ((img = Resources.getImage(44)) != null) {
              hg.drawImage(img, w - img.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            hg.setColor(pal[12]);
            hg.drawLine(0, h - 1, w, h - 1);
            this.owner.icons[1] = hdrImg;
          }
          g.drawImage(this.owner.icons[1], 0, 0, Graphics.TOP | Graphics.LEFT);
          g.popClip();
        }
        break;
      }
      case 1:
        // The two top rows use colours 162 and 163, and the gradient starts below them at y = 2.
        for (int bdy = 0; AppConfig.colors != null && bdy < 2; bdy++) {
          g.setColor(AppConfig.colors[162 + bdy]);
          g.drawLine(0, bdy, this.bounds[2] - 1, bdy);
        }
        g.fillGradient(AppConfig.colors, 0, 2, this.bounds[2], this.bounds[3], 152, 10);
        break;
      case 2:
      case 4: {
        g.fillGradientRect(0, 0, this.bounds[2], this.bounds[3],
                        AppConfig.colors[421], AppConfig.colors[426], 1);
        g.setColor(AppConfig.colors[427]);
        g.drawLine(2, 1, this.bounds[2] - 3, 1);
        break;
      }
      default:
        g.fillRect(0, 0, this.bounds[2], this.bounds[3]);
    }
    g.restore();

    // Items
    for (byte k = 0; k < this.count; k++) {
      short[] bi;
      int type = this.getType(k);
      // Items with zero or negative width or height are skipped.
      if ((bi = this.getItemBounds(k))[2] <= 0 || bi[3] <= 0) continue;

      // Selection highlight
      if (this.selected == k) {
        g.save();
        g.pushClip();
        switch (this.style) {
          case 3:
          case 4:
            // g is already translated to the menu's corner (above), so the item bounds are used as they are.
            g.fillGradient(new int[]{AppConfig.colors[418]}, bi[0] + 1, bi[1] + 1, bi[2] - 2, bi[3] - 2,
                           0, 1);
            break;
        }
        g.restore();
        g.popClip();
      }

      switch (type) {
        case 0:
        case 5: {
          String text = null;
          if (type == 0) {
            text = (String) this.getValue(k);
          } else {
            Command2 command = (Command2) this.getValue(k);
            if (command != null) {
              text = command.getLabel();
            }
          }
          if (text != null) {
            g.setFont(AppMidlet.uiFont);
            g.setColor(AppConfig.colors[15]);
            g.drawString(text, bi[0], bi[1], bi[2], bi[3], 2, 2);
          }
          break;
        }
        case 1:
          // The clock of the soft-key bar follows the "Show clock" setting (AppConfig.showClock).
          if (!AppConfig.showClock) break;
          // The clock is not drawn while a popup is shown.
          if (!AppMidlet.getInstance().isPopupShown()) {
            long now = System.currentTimeMillis();
            // The clock text is refreshed at most once a minute and shared through StringUtil, so
            // all clock items show the same value.
            if (now - StringUtil.lastClockTime > 60000L) {
              StringUtil.lastClockTime = now;
              StringUtil.clockText = StringUtil.formatClock();
            }
            g.setFont(AppMidlet.uiFont);
            g.setColor(AppConfig.colors[15]);
            g.drawString(StringUtil.clockText, bi[0], bi[1], bi[2], bi[3], 2, 2);
          }
          break;
        case 2:
          // Style 2 draws each icon on a tile inset so that the gaps come out even. Columns get 8
          // px at the outer edges and 4 px between cells; rows get 5 px at top and bottom and 4 px
          // between (1+3 and 3+1).
          if (this.style == 2) {
            g.save();
            g.pushClip();
            int nr = 0, nb = 0, nt = 0, nl = 0;
            int col = k % 3, row = k / 3;
            switch (col) {
              case 0: nl = 8; break;
              case 1: nl = 4; nr = 4; break;
              case 2: nr = 8; break;
            }
            switch (row) {
              case 0: nt = 5; nb = 1; break;
              case 1: nt = 3; nb = 3; break;
              case 2: nt = 1; nb = 5; break;
            }
            // bi now refers to the new inset tile, so the icon below is centered in the tile while
            // the item's stored bounds stay unchanged.
            bi = inset(bi, nl, nr, nt, nb);
            g.setClip(bi[0], bi[1], bi[2], bi[3]);
            int bg1 = AppConfig.colors[417];
            int bg2 = AppConfig.colors[418];
            int bg3 = AppConfig.colors[419];
            int frame = AppConfig.colors[420];
            // The selected tile is flat colour 418; other tiles get a 417-to-419 gradient and a
            // line in colour 420 one pixel inside the top.
            if (this.selected == k) {
              g.fillGradientRect(bi[0], bi[1], bi[2], bi[3], bg2, bg2, 0);
            } else {
              g.fillGradientRect(bi[0], bi[1], bi[2], bi[3], bg1, bg3, 0);
              g.setColor(frame);
              g.drawLine(bi[0] + 1, bi[1] + 1, bi[0] + bi[2] - 2, bi[1] + 1);
            }
            g.popClip();
            g.restore();
          }
          int icIndex = ((Integer) this.getValue(k)).intValue();
          Image icImg = AppConfig.getImage(icIndex);
          // Disabled items are drawn at alpha 128.
          if (!this.isEnabled(k)) {
            icImg = StringUtil.withAlpha(128, icImg);
          }
          int icW = icImg.getWidth();
          int icH = icImg.getHeight();
          // Centered when it fits the cell, otherwise drawn at the origin
          short[] pos = new short[4];
          if (icW <= bi[2] && icH <= bi[3]) {
            pos[0] = (short) (bi[0] + (bi[2] - icW >> 1));
            pos[1] = (short) (bi[1] + (bi[3] - icH >> 1));
            pos[2] = (short) icW;
            pos[3] = (short) icH;
          }
          g.drawImage(icImg, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
          // Icon 81 gets a badge from image 91 anchored 9 px right of and 8 px below the icon's
          // corner. Each drawRepeat's end x lies 5 px further left for every pending entry in
          // WebClient.mainCanvas.entries. Counts of 10 or more with a nonzero remainder modulo 9
          // add extra spans.
          if (icIndex == 81) {
            int pendCount = WebClient.mainCanvas.entries.size();
            int remainder = pendCount % 9;
            int shift = pendCount >= 10 ? 5 : 0;
            int badgeX = pos[0] + 9;
            int badgeY = pos[1] + 8;
            Image dotImg = AppConfig.getImage(91);
            g.drawRepeat(dotImg, badgeX, badgeY, badgeX - pendCount * 5, badgeY);
            if (pendCount >= 10 && remainder > 0) {
              g.drawRepeat(dotImg, badgeX - 3, badgeY, badgeX - 3 - 5, badgeY);
              g.drawRepeat(dotImg, badgeX - 3 + shift, badgeY, badgeX - 3 - (remainder - 2) * 5, badgeY);
            } else {
              g.drawRepeat(dotImg, badgeX, badgeY, badgeX - pendCount * 5, badgeY);
            }
          }
          break;
        case 3:
        case 4:
          this.paintItem(g, bi, type, k);
          break;
        case 6: {
          String valText = (String) this.getValue(k);
          if (valText != null) {
            g.setFont(AppMidlet.uiFont);
            g.setColor(AppConfig.colors[418]);
            g.drawString(valText, bi[0], bi[1], bi[2], bi[3], 2, 2);
          }
        }
      }
    }

    // Back in absolute coordinates, the menu's area goes to the full-screen background when
    // transparency is on, or else to the owner's background painter.
    g.setTranslation(tx, ty);
    if (AppConfig.isTransparent() && Platform.isFullScreen()) {
      Image bgFull = AppMidlet.getInstance().getBackground();
      g.drawBackground(bgFull, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], Graphics.TOP | Graphics.LEFT);
    } else {
      this.owner.paintBackground(g, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    }
    g.popClip();
    g.restore();
  }

  /**
   * Draws the two button items. Type 3 uses margins 2/4/3/3, the current cache image or icon 7,
   * and string 39. Type 4 uses margins 5/2/3/3, icon 8, and the current tab's title or string 36.
   * Only these two types may reach it, since any other type leaves clip null.
   */
  private void paintItem(Graphics2 g, short[] bi, int type, int idx) {
    short[] clip = null;
    Image iconImg = null;
    String text = null;

    if (type == 3) {
      clip = inset(bi, 2, 4, 3, 3);
      // The current search engine's image is used only when both it and its text are present;
      // otherwise the default icon 7 stands in.
      Image photo = AppMidlet.getInstance().getCacheManager().getCurrentImage();
      iconImg = photo != null && !StringUtil.isEmpty(AppMidlet.getInstance().getCacheManager().getCurrentText())
          ? photo : AppConfig.getImage(7);
      text = Resources.getString(39);
    } else if (type == 4) {
      clip = inset(bi, 5, 2, 3, 3);
      iconImg = AppConfig.getImage(8);
      if ((text = this.owner.currentTab().getTitle()) == null) {
        text = Resources.getString(36);
      }
    }

    // The text starts where paintButton says and fills the rest of the clip width; the frame
    // colour is 425 when the item is selected and 294 otherwise.
    int textX = paintButton(g, iconImg, clip[0], clip[1], clip[2], clip[3],
        AppConfig.colors[idx == this.selected ? 425 : 294]);
    g.setColor(AppConfig.colors[293]);
    g.setFont(AppMidlet.uiFont);
    g.drawString(text, textX, clip[1], clip[2] - (textX - clip[0]), clip[3],
                     1, 2, "...", true, 0);
  }

  // ========== Input ==========

  public final boolean handleKey(int keyCode, int keyType, int[] keyFlags) {
    boolean handled = true;
    // Bit 4 of keyFlags marks the key as consumed by this menu; branches that do not use the key
    // clear it again.
    keyFlags[0] |= 4;
    // Navigation needs a selection; without one, the else branches at the end run instead.
    if (this.selected >= 0 && this.count > 0 && this.selected <= this.count) {
      switch (keyCode) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          // In the grid, key 2 selects and activates cell 1, while UP moves one row up. From the
          // top row, UP leaves the menu only when flag 1 is set.
          if (this.layout == 1) {
            if (keyCode == Canvas.KEY_NUM2) {
              this.select(1);
              this.activate(1);
            } else if (this.selected >= 3) {
              this.select(this.selected - 3);
            } else if (StringUtil.hasFlag(keyFlags[0], 1)) {
              keyFlags[0] |= 2;
              this.clearSelection();
            }
          } else if (this.style == 1 && StringUtil.hasFlag(keyFlags[0], 1)) {
            keyFlags[0] |= 2;
            this.clearSelection();
          }
          break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6: {
          if (this.layout == 1 && keyCode == Canvas.KEY_NUM4) {
            this.select(3);
            this.activate(3);
            break;
          }
          if (this.layout == 1 && keyCode == Canvas.KEY_NUM6) {
            this.select(5);
            this.activate(5);
            break;
          }
          // Moves within the current row of the grid, or over all items, wrapping at the ends
          int startIdx = this.layout == 1 ? this.selected / 3 * 3 : 0;
          int stopIdx = (this.layout == 1 ? (this.selected / 3 + 1) * 3 : this.count) - 1;
          int step = keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.LEFT ? 1 : -1;
          int newIdx = this.selected;
          // Example: grid cell 4 with LEFT tries cell 3, then wraps to 5, trying stop - start = 2
          // cells in all. The last index tried is selected even if it is disabled.
          for (int n = startIdx; n < stopIdx; n++) {
            if ((newIdx += step) < startIdx) {
              newIdx = stopIdx;
            } else if (newIdx > stopIdx) {
              newIdx = startIdx;
            }
            if (this.isEnabled(newIdx)) {
              break;
            }
          }
          this.select(newIdx);
          break;
        }
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          if (this.layout == 1) {
            if (keyCode == Canvas.KEY_NUM8) {
              this.select(7);
              this.activate(7);
            } else {
              // DOWN moves one row down only if that cell exists; in the last row the selection
              // stays.
              int below = 3 + this.selected;
              if (below < this.count) {
                this.select(below);
              }
            }
          }
          // In style 1, DOWN or key 8 hands the key back: the selection is dropped, flag 2 is set
          // and the consumed bit is cleared.
          if (this.style == 1) {
            keyFlags[0] |= 2;
            this.clearSelection();
            keyFlags[0] = StringUtil.clearFlag(keyFlags[0], 4);
          }
          break;
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          // Fire activates only on its release (key type 2) as the fire key; key 5 always
          // activates.
          if (keyCode == Canvas.FIRE && (keyType != 2 || keyCode != AppMidlet.fireKey)) {
            break;
          }
          // In the grid, key 5 selects and activates the center cell 4; elsewhere the current
          // selection is activated.
          if (this.layout == 1 && keyCode == Canvas.KEY_NUM5) {
            this.select(4);
          }
          this.activate(this.layout == 1 && keyCode == Canvas.KEY_NUM5 ? 4 : this.selected);
          break;
        case Canvas.KEY_NUM1:
          if (this.layout == 1) {
            this.select(0);
            this.activate(0);
          }
          break;
        case Canvas.KEY_NUM3:
          if (this.layout == 1) {
            this.select(2);
            this.activate(2);
          }
          break;
        case Canvas.KEY_NUM7:
          if (this.layout == 1) {
            this.select(6);
            this.activate(6);
          }
          break;
        case Canvas.KEY_NUM9:
          if (this.layout == 1) {
            this.select(8);
            this.activate(8);
          }
          break;
        default:
          keyFlags[0] = StringUtil.clearFlag(keyFlags[0], 4);
          handled = false;
      }
    } else if (StringUtil.hasFlag(keyFlags[0], 2)) {
      this.select(0);
      keyFlags[0] = StringUtil.clearFlag(keyFlags[0], 2);
    } else {
      keyFlags[0] |= 1;
      keyFlags[0] = StringUtil.clearFlag(keyFlags[0], 4);
      handled = false;
    }

    return handled;
  }

  /**
   * Returns false for a negative index, a disabled item or tag -1; otherwise it runs the tag's
   * action and returns true. Tags not listed in the switch close the menu grid (state 2) and go to
   * AppMidlet.execute.
   */
  public final boolean activate(int index) {
    if (index >= 0 && this.isEnabled(index)) {
      byte tag;
      if ((tag = this.getTag(index)) != -1) {
        boolean executed = true;
        switch (tag) {
          case -86:
            if (AppMidlet.isWindowListShown()) {
              KeyMapper.getInstance().clear();
            } else {
              this.owner.setMenuGridState(2);
              KeyMapper.getInstance().apply();
            }
            break;
          case -85: {
            this.owner.setMenuGridState(2);
            short itemX = this.getItemBounds(index)[0];
            // The entry menu opens at the item's x within this menu and just below the menu's
            // bottom edge.
            int belowY = this.bounds[1] + this.bounds[3];
            this.owner.toggleEntryMenu(this.owner.currentTab(), itemX, belowY);
            this.owner.invalidate(2359418);
            break;
          }
          case -84:
            // Slot 0's entry while the page loads (AppMidlet.updateMenus): it stops the load.
            if (this.owner.currentTab().state == 1 || this.owner.currentTab().getCurrentItem().isLoading()) {
              this.owner.currentTab().close();
              this.owner.updateMenus();
              break;
            }
            AppMidlet.getInstance().returnToStartPage();
            break;
          case -83:
            this.owner.execute((byte) 12);
            this.owner.invalidate(2359418);
            break;
          case 104:
            if (AppMidlet.isWindowListShown()) {
              KeyMapper.getInstance().clear();
            }
            // Tag 104 toggles the menu grid between states 0 and 2.
            this.owner.setMenuGridState(this.owner.menuGrid.state == 0 ? 2 : 0);
            break;
          default:
            this.owner.setMenuGridState(2);
            executed = false;
        }
        if (!executed) {
          AppMidlet.getInstance().execute(tag);
        }
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Converts the point to menu-local coordinates and takes the first item containing it, or -1.
   * Events 0 and 1 move the selection, which select leaves unchanged for -1; event 2 clears the
   * selection and then acts. These three events return true inside the menu even when no item was
   * hit; other events and points outside return false.
   */
  public final boolean handlePointer(int event, int x, int y) {
    boolean handled = false;

    if (this.contains(x, y)) {
      x -= this.bounds[0];
      y -= this.bounds[1];
      int itemIdx = -1;
      int i;
      if (this.items != null && this.count > 0) {
        for (i = 0; i < this.count; i++) {
          short[] bi = this.getItemBounds(i);
          if (StringUtil.inRect(x, y, bi[0], bi[1], bi[2], bi[3])) {
            itemIdx = i;
            break;
          }
        }
      }

      switch (event) {
        case 0:
        case 1: {
          this.select(itemIdx);
          handled = true;
          break;
        }
        case 2: {
          this.clearSelection();
          switch (this.style) {
            case 0:
              // In style 0 a release on the first or last command item sends soft key -6 or -7;
              // item 1 sends key 8 (the middle soft key).
              if (this.getType(itemIdx) == 5) {
                if (itemIdx == 0) {
                  this.owner.sendKey(-6);
                } else if (itemIdx == this.count - 1) {
                  this.owner.sendKey(-7);
                } else if (itemIdx == 1) {
                  this.owner.sendKey(8);
                }
              }
              break;
            // Style 4 closes the menu grid and invalidates area 112 before activating.
            case 4: {
              this.owner.setMenuGridState(2);
              this.owner.invalidate(112);
              this.activate(itemIdx);
              break;
            }
            default:
              // activate(-1) returns false, so a release outside every item only clears the
              // selection.
              this.activate(itemIdx);
          }
          handled = true;
        }
      }
    }

    return handled;
  }

  // ========== State & Bounds ==========

  public final boolean contains(int x, int y) {
    return this.state == 0 && StringUtil.inRect(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
  }

  /**
   * Returns true only when the state actually changed.
   */
  public final boolean setState(int state) {
    if (this.state != state) {
      this.state = (byte) state;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the entry's own bounds array, so setItemPosition and setItemSize write straight into
   * the item; returns null past count.
   */
  public final short[] getItemBounds(int index) {
    if (this.items != null && index >= 0 && index < this.count) {
      Object[] entry = (Object[]) this.items[index];
      return (short[]) entry[1];
    }
    return null;
  }

  private boolean isEnabled(int index) {
    Object[] item = this.getEntry(index);
    // Reads slot 4; missing entries count as disabled.
    if (item != null && item.length - 1 >= 4) {
      return (Boolean) item[4];
    }
    return false;
  }

  public final void setWidth(int w) { this.bounds[2] = (short) w; }
  public final int getHeight() { return this.bounds[3]; }
  public final void setHeight(int h) { this.bounds[3] = (short) h; }
  public final void setX(int x) { this.bounds[0] = (short) x; }
  public final int getY() { return this.bounds[1]; }
  public final void setY(int y) { this.bounds[1] = (short) y; }

  private void setItemPosition(int index, int x, int y) {
    short[] bi;
    if ((bi = this.getItemBounds(index)) != null) {
      bi[0] = (short) x;
      bi[1] = (short) y;
    }
  }

  private void setItemSize(int index, int w, int h) {
    short[] bi;
    if ((bi = this.getItemBounds(index)) != null) {
      bi[2] = (short) w;
      bi[3] = (short) h;
    }
  }

  // ========== Items ==========

  private void addEntry(int type, Object value, String label, int tag) {
    Object[] item;
    // A sixth slot is allocated only for a non-empty label. The tag is stored as a byte, so values
    // outside -128..127 wrap. New items start enabled with zero bounds until layout() runs.
    if (StringUtil.isNotEmpty(label)) {
      item = new Object[6];
      item[5] = label;
    } else {
      item = new Object[5];
    }
    item[0] = new Byte((byte) type);
    item[1] = new short[]{0, 0, 0, 0};
    item[2] = value;
    item[3] = new Byte((byte) tag);
    item[4] = new Boolean(true);

    // Full storage doubles, e.g. capacity 4 becomes 8.
    if (this.count >= this.items.length) {
      Object[] expanded = new Object[this.items.length << 1];
      System.arraycopy(this.items, 0, expanded, 0, this.items.length);
      this.items = expanded;
    }
    this.items[this.count++] = item;
  }

  public final void addValueItem(int type, Object value, int tag) {
    this.addEntry(type, value, null, tag);
  }

  public final void addCommandItem(Command2 cmd) {
    // Command items use the command's id as their tag.
    this.addValueItem(5, cmd, cmd.id);
  }

  public final void addIconItem(int icon, String text, int tag) {
    this.addEntry(2, new Integer(icon), text, tag);
  }

  private int getType(int index) {
    // Returns -1 for negative or out-of-storage indexes, which handlePointer relies on when no
    // item was hit.
    if (index >= 0 && this.items != null && index < this.items.length) {
      Object[] entry = (Object[]) this.items[index];
      return ((Byte) entry[0]).byteValue();
    }
    return -1;
  }

  public final Object getValue(int index) {
    if (this.items != null && index < this.items.length) {
      Object[] entry = (Object[]) this.items[index];
      return entry[2];
    }
    return null;
  }

  public final Object[] getEntry(int index) {
    if (this.items != null && index < this.items.length) {
      return (Object[]) this.items[index];
    }
    return null;
  }

  private byte getTag(int index) {
    if (this.items != null && index < this.items.length) {
      Object[] entry = (Object[]) this.items[index];
      return ((Byte) entry[3]).byteValue();
    }
    return -1;
  }

  /**
   * Returns the first index with this tag, or -1.
   */
  public final int indexOfTag(byte tag) {
    for (byte i = 0; i < this.count; i++) {
      if (tag == this.getTag(i)) {
        return i;
      }
    }
    return -1;
  }

  public final void setEnabled(int index, boolean enabled) {
    // index must name an existing entry.
    Object[] entry = this.getEntry(index);
    entry[4] = new Boolean(enabled);
  }

  // ========== Item Paint Helper ==========

  private static int paintButton(Graphics2 g, Image img, int x, int y, int w, int h, int borderColor) {
    g.save();
    g.fillGradientRect(x, y, w, h, borderColor, AppConfig.colors[295], 1);
    int textX = x;
    try {
      if (img != null) {
        g.pushClip();
        g.setClip(x, y, w, h);
        int cy = y + (h - img.getHeight() >> 1);
        g.drawMarkedImage(img, AppMidlet.getInstance().getIcon(),
                    x + 5, cy, Graphics.TOP | Graphics.LEFT);
        textX = x + (img.getWidth() + 5);
        g.popClip();
      }
    } catch (Exception e) {
    }
    g.restore();
    return textX + 5;
  }

  /**
   * Turns an existing slot into a command item without measuring it again; its width changes only
   * on the next layout().
   */
  public final void setCommandItem(int index, Command2 cmd) {
    Object[] entry;
    if ((entry = (Object[]) this.items[index]) != null) {
      entry[2] = cmd;
      entry[0] = new Byte((byte) 5);
    }
  }

  /**
   * The slot becomes type 1, which paint draws as the clock. Widths are measured again, but
   * positions are not recomputed until layout().
   */
  public final void clearItem(int index) {
    Object[] entry;
    if ((entry = (Object[]) this.items[index]) != null) {
      entry[2] = null;
      entry[0] = new Byte((byte) 1);
    }
    this.measureItems(this.bounds[2]);
  }

  /**
   * Empties the list while keeping the current storage capacity.
   */
  public final void clearItems() {
    for (int i = 0; i < this.count; i++) {
      this.items[i] = null;
    }
    this.count = 0;
  }
}
