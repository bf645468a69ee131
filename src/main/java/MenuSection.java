/*
 * Runs dialog boxes that page through texts from bank 1: a speech bubble drawn above an owning
 * Entity or, with no owner, a full-width shaded band with an optional portrait. open wraps the
 * first page into glyphs and sets the timing, update is called each frame and advances four
 * wrapped lines at a time and then the next page, by timer or by key, and paint draws the result.
 * A page whose '#' position digit is not '0' is shown by a second panel kept in parent, which
 * update steps first and paint draws in place of this one. The four static sprites are shared by
 * every instance.
 */
import javax.microedition.lcdui.Graphics;

final class MenuSection {
    /**
     * Panel width; fillShaded shades this many columns.
     */
    private static int screenWidth = 240;
    /**
     * Read only to place panels whose position digit is neither '0' nor '1'.
     */
    private static int screenHeight = 260;
    /**
     * Spacing unit: portrait text x adds padding << 1, and the no-portrait wrap width is 240 -
     * (padding << 2) = 224.
     */
    private static int padding = 4;
    /**
     * Entity the bubble points at; null selects the full-width panel in open, paint and update.
     */
    private Entity owner = null;
    /**
     * Font that wraps and draws the text; drawLine swaps its palette only for the span of one
     * wrap.
     */
    private SpriteFrame style = null;
    /**
     * Second panel that takes pages whose position digit is not '0'; paint draws the end of this
     * chain and update steps it before this one.
     */
    private MenuSection parent = null;
    /**
     * Ticks each four-line screen stays up; 0 means advance on a key of mode.
     */
    private int delay = 0;
    /**
     * Counts updates up to delay and is clamped there, so with delay 0 it stays 0.
     */
    private int tick = 0;
    /**
     * First wrapped line on show; moves in steps of 4.
     */
    private int scrollIndex = 0;
    /**
     * False once the panel stops advancing; update then loads a queued page or closes the panel.
     */
    private boolean active = false;
    /**
     * Slide offset raised by 8 per update until it reaches 0, holding the panel still meanwhile;
     * -20 takes three updates: -12, -4, then clamped to 0.
     */
    private int offset = 0;
    /**
     * Last page of the dialog, inclusive.
     */
    private int lastPage;
    /**
     * Furthest page this panel has stepped to; raised to currentPage before each step.
     */
    private int page;
    private int currentPage;
    /**
     * Key flags tested with Util.hasFlag; 16416 also selects the fixed centred layout and the
     * frameSprite marker when untimed.
     */
    int mode;
    /**
     * Wrap layout: element 0 is the line count, and for line i the element at i * 3 + 2 is read as
     * its width.
     */
    private short[] glyphs = new short[3072];
    /**
     * Set last in open and cleared by reset; paint and update do nothing while it is false.
     */
    boolean ready = false;
    /**
     * Top of the full-width panel, chosen by the page's position digit.
     */
    private int textY;
    /**
     * Read only as the portrait's x, 38 - 10 = 28.
     */
    private int bottomY = 38;
    /**
     * False while the linked panel holds the dialog; such a panel idles, and paint covers its
     * band.
     */
    private boolean finished = true;
    /**
     * Set with pendingPage by queuePage; the next inactive update switches to that page.
     */
    private boolean waiting = false;
    private int pendingPage;
    /**
     * Wrap width for portrait panels: 240 minus the portrait frame width minus 37.
     */
    private int labelX;
    private int labelY;
    /**
     * Gap between the owner's screen y and the bubble's bottom edge.
     */
    private int boundsPad;
    /**
     * Holds Util.frameCounter from the latest advance; open sets it to 0.
     */
    int soundId;
    private Player sprite = null;
    /**
     * Shared by all instances: opening any full-width panel replaces them, and each ownerless
     * panel's update advances them.
     */
    private static Player frameSprite = null;
    private static Player titleSprite = null;
    private static Player footerSprite = null;
    private static Player arrowSprite = null;
    /**
     * The open panel; isCurrent and update read it to hand pages between the two panels.
     */
    static MenuSection current;
    
    /**
     * The delay is divided by (lines - 1) / 4 + 1, the number of four-line screens; 9 lines and
     * delay 30 give 30 / 3 = 10 ticks per screen. A delay of 0 waits for a press of the mode's keys rather
     * than for the timer.
     */
    final void open(Entity target, SpriteFrame style, int startPage, int lastPage, int delay, int type) {
        // reset clears ready first, so paint and update skip this panel until ready is set at the
        // end.
        this.reset();
        this.parent = null;
        this.owner = target;
        this.style = style;
        this.page = startPage;
        this.currentPage = startPage;
        this.lastPage = lastPage;
        this.mode = type;
        this.soundId = 0;
        if (delay <= 0) {
            this.delay = 0;
        } else {
            this.delay = delay;
        }
        this.tick = 0;
        this.scrollIndex = 0;
        this.active = true;
        this.finished = true;
        frameSprite = null;
        frameSprite = newPlayer(Util.sprites[7], 0, this.textY);
        if (this.owner != null) {
            // computeRect refreshes bounds before their height sets the pad; a height of 8192
            // shifted right 8 gives 32, so boundsPad is 42.
            target.computeRect();
            this.boundsPad = 10 + (target.bounds[3] - target.bounds[1] >> 8);
            String visibleText = this.readPageText();
            // Wraps the first page with palette 1 at width 176 so glyphs[0] holds its line count
            // for the division below.
            this.drawLine(1, visibleText, 176, 26);
            // A bubble never waits for keys: a delay of 0 becomes 30 ticks.
            if (this.delay == 0) {
                this.delay = 30;
            }
            if (this.delay > 0) {
                short glyphCount;
                if (this.glyphs[0] > 0) {
                    glyphCount = this.glyphs[0];
                } else {
                    glyphCount = 1;
                }
                this.delay /= (glyphCount - 1) / 4 + 1;
            }
            this.offset = 0;
            this.sprite = newPlayer(Util.sprites[5], 0, 0);
            this.sprite.setAnimation(0, 1);
        } else {
            int frameWidth = Util.sprites[5].getFrameWidth(0);
            // A portrait frame 60 wide gives 240 - 60 - 37 = 143 as the wrap width.
            this.labelX = 240 - frameWidth - 37;
            this.labelY = 60;
            this.offset = 0;
            // textY restarts at 0 and stays there unless readPageText finds a '#' prefix.
            this.textY = 0;
            this.waiting = false;
            titleSprite = null;
            // titleSprite must exist before readPageText, which sets its animation from the
            // portrait code.
            titleSprite = newPlayer(Util.sprites[5], 0, this.textY);
            String title = this.readPageText();
            // With tileCol -1 the title wraps to 224 instead of labelX.
            if (titleSprite.tileCol != -1) {
                this.drawLine(0, title, this.labelX, this.labelY);
            } else {
                this.drawLine(0, title, 240 - (padding << 2), this.labelY);
            }
            frameSprite.setAnimation(0, -1);
            arrowSprite = null;
            arrowSprite = newPlayer(Util.sprites[4], 0, this.textY);
            arrowSprite.setAnimation(0, 1);
            footerSprite = null;
            footerSprite = newPlayer(Util.sprites[5], 0, this.textY);
            footerSprite.setAnimation(0, 1);
            this.finished = true;
            // A panel with no delay pauses the running script; update resumes it when the panel
            // closes.
            if (this.delay == 0 && ScriptRunner.current != null) {
                ScriptRunner.current.pause();
            }
            if (this.delay > 0) {
                short glyphCount;
                if (this.glyphs[0] > 0) {
                    glyphCount = this.glyphs[0];
                } else {
                    glyphCount = 1;
                }
                this.delay /= (glyphCount - 1) / 4 + 1;
            }
        }
        this.ready = true;
    }
    
    final void reset() {
        this.owner = null;
        this.style = null;
        this.ready = false;
    }
    
    final void releaseSprites() {
        this.sprite = null;
        frameSprite = null;
        footerSprite = null;
        titleSprite = null;
        arrowSprite = null;
    }
    
    
    private String readPageText() {
        int currentPage = this.currentPage;
        String text = readText(currentPage);
        // Lines starting with '#' carry a position digit and a portrait code before the text
        if (text.startsWith("#")) {
            if (text.charAt(1) == '0') {
                // '0' puts the panel at y 18 and '1' at y 45.
                this.textY = 18;
            } else if (text.charAt(1) == '1') {
                this.textY = 45;
            } else {
                // Any position digit other than '0' or '1' puts the panel near the bottom, at 260
                // - 11 = 249.
                this.textY = screenHeight - 11;
            }
            // Only the full-width panel has a portrait, so bubbles ignore the code.
            if (this.owner == null) {
                switch (text.charAt(2)) {
                    // '*' sets animation -1; '1' to '8' select animations 1 to 8, so '3' gives 1 +
                    // 2 = 3; other codes keep the current animation.
                    case '*':
                        titleSprite.setAnimation(-1, -1);
                        break;
                    default:
                        if (text.charAt(2) > '0' && text.charAt(2) < '9') {
                            titleSprite.setAnimation(1 + (text.charAt(2) - '1'), -1);
                            break;
                        }
                        break;
                }
            }
            // Drops the three-character prefix; paint calls this each frame, so textY and the
            // portrait are reapplied on every draw.
            return text.substring(3);
        }
        return text;
    }
    
    /** True for the second panel, the one the open panel (current) handed its pages to. */
    private boolean isCurrent() {
        if (current != null && this == current.parent) return true;
        return false;
    }
    
    /**
     * Stops the panel and records targetPage; update loads it on its next pass with scroll and
     * timer reset.
     */
    private void queuePage(int targetPage) {
        this.active = false;
        this.waiting = true;
        this.pendingPage = targetPage;
    }
    
    /**
     * Stops with nothing queued, so the next update closes the panel unless it is current's
     * parent.
     */
    private void cancelWait() {
        this.active = false;
        this.waiting = false;
    }
    
    final void paint() {
        MenuSection root;
        MenuSection child = this;
        // Follows parent links to the chain's last panel and draws only that one; any unready
        // panel on the way aborts the draw.
        while (true) {
            if (!child.ready) return;
            if (child.parent == null) break;
            child = child.parent;
        }
        root = child;
        if (root.owner != null) {
            int maxWidth = 0;
            // Width is the widest line still to show plus 10, at least 44.
            for (int i = root.scrollIndex; i < root.glyphs[0]; ++i) {
                maxWidth = root.glyphs[i * 3 + 2] > maxWidth ? (int)root.glyphs[i * 3 + 2] : maxWidth;
            }
            if ((maxWidth += 10) < 44) {
                maxWidth = 44;
            }
            // Height fits at most four lines plus 10; 2 lines with line height plus spacing of 14
            // give 2 * 14 + 10 = 38.
            int visibleLines = (root.glyphs[0] < 4 ? root.glyphs[0] : (short)4) * (root.style.getLineHeight() + root.style.getLineSpacing()) + 10;
            // A disabled owner has updateCenter called before its screen position is read.
            if (!root.owner.isEnabled()) {
                root.owner.updateCenter();
            }
            // The box sits above the owner, centred on its x and kept 2 from each edge; width 100
            // at x 220 gives left 170, which passes 238 and becomes 240 - 100 - 2 = 138.
            int boxTop = root.owner.screenY - root.boundsPad - visibleLines;
            int boxLeft = root.owner.screenX - maxWidth / 2;
            if (boxLeft + maxWidth > 238) {
                boxLeft = 240 - maxWidth - 2;
            }
            if (boxLeft < 2) {
                boxLeft = 2;
            }
            // A box that would start above the screen drops to y 50 when the owner is disabled or
            // off-screen, otherwise to 0.
            if (!root.owner.isEnabled() || root.owner.screenY < 0 || root.owner.screenX < 0) {
                boxTop = boxTop < 0 ? 50 : boxTop;
            } else {
                boxTop = boxTop < 0 ? 0 : boxTop;
            }
            // Fills 0xFFFFFF white and outlines in 0x868686 grey; the tail uses the same pair.
            Util.graphics.setColor(16777215);
            Util.fillRoundRect(Util.graphics, boxLeft, boxTop, maxWidth, visibleLines);
            Util.graphics.setColor(8816262);
            Util.drawRoundRect(Util.graphics, boxLeft, boxTop, maxWidth, visibleLines);
            int tailX = root.owner.screenX;
            // Tail x is clamped to 2..235.
            if (root.owner.screenX <= 0) {
                tailX = 2;
            } else if (root.owner.screenX >= 235) {
                tailX = 235;
            }
            int tailY = boxTop + visibleLines;
            // The tail points right unless the owner faces left and stands past x 30, and it
            // always points right left of x 205 so it stays on screen.
            if ((!root.owner.isActive() || root.owner.screenX <= 30) && root.owner.screenX < 205) {
                Util.graphics.setColor(16777215);
                Util.graphics.fillTriangle(tailX + 8, tailY, tailX + 13, tailY, tailX + 1, tailY + 11);
                Util.graphics.setColor(8816262);
                Util.drawLine(Util.graphics, tailX + 7, tailY, tailX, tailY + 12);
                Util.drawLine(Util.graphics, tailX + 14, tailY, tailX, tailY + 12);
            } else {
                Util.graphics.setColor(16777215);
                Util.graphics.fillTriangle(tailX - 15, tailY, tailX - 8, tailY, tailX - 1, tailY + 11);
                Util.graphics.setColor(8816262);
                Util.drawLine(Util.graphics, tailX - 16, tailY, tailX, tailY + 12);
                Util.drawLine(Util.graphics, tailX - 7, tailY, tailX, tailY + 12);
            }
            // Draws four lines from scrollIndex, inset 5; anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            root.style.drawPage(Util.graphics, root.readPageText(), root.glyphs, boxLeft + 5, boxTop + 5, root.scrollIndex, 4, 20);
        } else {
            int panelHeight = Util.sprites[5].getFrameHeight(0);
            // Shades a 65-high band at textY across screenWidth.
            fillShaded(0, root.textY, screenWidth, 65);
            if (titleSprite.tileCol != -1) {
                int ts = titleSprite.tile.getFrameWidth(titleSprite.currentFrame());
                int ty = titleSprite.tile.getFrameTop(titleSprite.currentFrame());
                // Centres up to four lines vertically within the portrait frame height.
                int totalHeight = (panelHeight - (root.glyphs[0] > 4 ? (short)4 : root.glyphs[0]) * (root.style.getLineHeight() + root.style.getLineSpacing())) / 2;
                root.style.drawPage(Util.graphics, root.readPageText(), root.glyphs, ts + (padding << 1) - 5, root.textY + totalHeight - 7, root.scrollIndex, 4, 20);
                // Portrait x is bottomY - 10, and its y adds the frame's top offset and padding.
                titleSprite.screenX = root.bottomY - 10;
                titleSprite.screenY = root.textY + ty + padding;
                titleSprite.draw();
            } else {
                int lineWidth, idx;
                for (lineWidth = 0, idx = root.scrollIndex; idx < root.glyphs[0]; ++idx) {
                    lineWidth = root.glyphs[idx * 3 + 2] > (short)lineWidth ? root.glyphs[idx * 3 + 2] : lineWidth;
                }
                // A mode 16416 panel with no timer centres on the fixed width 240 - 16; other
                // panels centre on the widest line.
                int leftPad = root.delay <= 0 && root.mode == 16416 ? (240 - (240 - (padding << 2))) / 2 : (240 - lineWidth) / 2;
                int topPad = (root.glyphs[0] > 4 ? (short)4 : root.glyphs[0]) * (root.style.getLineHeight() + root.style.getLineSpacing());
                int yMid = root.textY + (panelHeight - topPad) / 2;
                // When a timed panel's tick reaches its delay, the text is skipped for that frame.
                if (root.delay <= 0 || root.tick != root.delay) {
                    root.style.drawPage(Util.graphics, root.readPageText(), root.glyphs, leftPad, yMid - 7, root.scrollIndex, 4, 20);
                }
            }
            // An untimed mode-16416 panel draws frameSprite at x 240 - 4 + 3 = 239, y textY +
            // panelHeight - 1.
            if (root.delay <= 0 && root.mode == 16416) {
                frameSprite.setAnimation(0, -1);
                frameSprite.setAnimation(0, -1);
                frameSprite.screenX = 240 - padding + 3;
                frameSprite.screenY = root.textY + panelHeight - padding + 3;
                frameSprite.draw();
            }
            // While the other panel holds the dialog, this band is covered by a 240 by 320 fill in
            // the last colour set.
            if (!root.finished) {
                Util.fillRect(Util.graphics, 0, root.textY, 240, 320);
                return;
            }
        }
    }

    final void update() {
        if (!this.ready) return;

        // The parent steps first, so a hand-over it makes takes effect in this same update.
        if (this.parent != null) {
            this.parent.update();
        }

        // An unfinished panel idles while active, unless its parent is still unfinished too, in
        // which case it is marked finished and carries on.
        if (!finished && !waiting) {
            if (this.parent == null || this.parent.finished) {
                if (active) return;
            } else {
                finished = true;
            }
        }

        // Ownerless panels advance the shared sprites by the frame delta.
        if (this.owner == null) {
            frameSprite.update(Util.frameDelta);
            titleSprite.update(Util.frameDelta);
            footerSprite.update(Util.frameDelta);
            arrowSprite.update(Util.frameDelta);
        }

        if (this.active && this.offset < 0) {
            this.offset += 8;
            if (this.offset >= 0) {
                this.offset = 0;
            }
            return;
        }

        // When inactive, a queued page is loaded; otherwise a panel that is not the open panel's
        // parent (isCurrent) closes itself and its parent and resumes the script paused in open.
        if (!this.active) {
            if (this.waiting) {
                this.offset = 0;
                this.active = true;
                this.currentPage = this.pendingPage;
                this.scrollIndex = 0;
                this.tick = 0;
                return;
            }
            if (!this.isCurrent()) {
                this.reset();
                if (this.parent != null) {
                    this.parent.reset();
                }
                this.parent = null;
                if (this.delay == 0 && ScriptRunner.current != null) {
                    ScriptRunner.current.resume();
                }
            }
            return;
        }

        // With delay 0 the clamp keeps tick at 0; with delay 10 tick stops at 10 until an advance
        // resets it.
        this.tick++;
        if (this.tick > this.delay) {
            this.tick = this.delay;
        }

        // Advance only when the timer reaches its delay or, with no delay, when one of the mode's
        // keys is pressed.
        if ((this.delay <= 0 || this.tick != this.delay) && (this.delay > 0 || !Util.hasFlag(this.mode))) {
            return;
        }

        this.soundId = Util.frameCounter;
        String text;
        // Rewraps the current page so glyphs[0] matches it before the scroll test; ownerless
        // panels also play sound 26 when Util.hasFlag(mode) holds.
        if (this.owner != null) {
            text = this.readPageText();
            this.drawLine(1, text, 176, 0);
        } else {
            if (Util.hasFlag(this.mode)) {
                Util.playSound(26);
            }
            text = this.readPageText();
            if (titleSprite.tileCol != -1) {
                this.drawLine(0, text, this.labelX, 0);
            } else {
                this.drawLine(0, text, 240 - (padding << 2), 0);
            }
        }

        // Scrolls four lines while any remain: 9 lines show from 0, 4 and 8, and only then does
        // the page change.
        if (this.scrollIndex + 4 < this.glyphs[0]) {
            this.scrollIndex += 4;
            this.tick = 0;
            return;
        }

        // page is first raised to currentPage, so it becomes the page after the one shown.
        if (this.currentPage < this.lastPage && this.page < this.lastPage) {
            if (this.page < this.currentPage) {
                this.page = this.currentPage;
            }
            this.page++;

            // On the second panel, pages still marked for it stay here; otherwise it yields to
            // current, which takes the page at once if the portrait code matches or queues it
            // after a change.
            if (this.isCurrent()) {
                if (readText(this.page).startsWith("#")
                        && readText(this.page).charAt(1) != '0') {
                    this.currentPage++;
                    this.scrollIndex = 0;
                    this.tick = 0;
                    this.drawLine(this.style.getCurrentPalette(), this.readPageText(), this.labelX, 0);
                    return;
                }
                this.finished = false;
                MenuSection.current.finished = true;
                if (readText(this.page).charAt(2)
                        != readText(MenuSection.current.currentPage).charAt(2)) {
                    MenuSection.current.queuePage(this.page);
                    return;
                }
                MenuSection.current.currentPage = this.page;
                return;
            }

            // On the first panel, a '#' page not at position '0' goes to the parent panel, created
            // on first use, and unless that page is queued this panel is marked unfinished.
            if (readText(this.page).startsWith("#")) {
                if (readText(this.page).charAt(1) != '0') {
                    if (this.parent == null) {
                        this.parent = new MenuSection();
                        this.parent.open(null, this.style, this.page, this.lastPage, this.delay, this.mode);
                    } else {
                        this.parent.finished = true;
                        if (readText(this.page).charAt(2)
                                != readText(this.page - 1).charAt(2)) {
                            this.parent.queuePage(this.page);
                            return;
                        }
                        this.parent.currentPage = this.page;
                    }
                    this.finished = false;
                    return;
                }

                // A position '0' page returns the dialog here; a changed portrait code queues the
                // page instead of switching in place.
                if (this.parent != null) {
                    this.finished = true;
                    this.parent.finished = false;
                }
                if (readText(this.page).charAt(2)
                        != readText(this.page - 1).charAt(2)) {
                    this.finished = true;
                    this.queuePage(this.page);
                    return;
                }
            }
            this.currentPage++;
            this.scrollIndex = 0;
            this.tick = 0;
            this.drawLine(this.style.getCurrentPalette(), this.readPageText(), this.labelX, 0);
            return;
        }

        // Past the last page this panel and its partner are both stopped with nothing queued.
        if (this.isCurrent()) {
            this.cancelWait();
            MenuSection.current.cancelWait();
        } else {
            this.cancelWait();
            if (this.parent != null) {
                this.parent.cancelWait();
            }
        }
    }
    
    /**
     * Wraps text to wrapWidth under the given palette, copies up to 3072 layout entries into
     * glyphs, and restores the previous palette.
     */
    private void drawLine(int font, String text, int wrapWidth, int yAdjust) {
        int prevFont = this.style.getCurrentPalette();
        this.style.setCurrentPalette(font);
        short[] layout = this.style.wrapText(text, wrapWidth);
        System.arraycopy(layout, 0, this.glyphs, 0, Math.min(layout.length, this.glyphs.length));
        this.style.setCurrentPalette(prevFont);
    }

    /** Page texts of a level's dialogs are in text bank 1. */
    private static String readText(int page) {
        return Util.getFormattedText(1, page);
    }

    /** An animation player on the sprite, drawn at x, y. */
    private static Player newPlayer(SpriteFrame sheet, int x, int y) {
        Player p = new Player(sheet, 0);
        p.screenX = x;
        p.screenY = y;
        return p;
    }

    /** Shades a rectangle with half-transparent black, one row of ARGB pixels at a time. */
    private static void fillShaded(int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            // Integer.MIN_VALUE is 0x80000000, alpha 0x80 over RGB 0; the one row is reused for
            // all h rows.
            row[i] = Integer.MIN_VALUE;
        }
        for (int j = 0; j < h; j++) {
            Util.graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
