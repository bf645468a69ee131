/**
 * Drives the game as a player does, for the tests: starts the MIDlet once per test JVM in
 * MicroEmulator's Headless host and sends keys through the canvas's own key handling.
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private GameDriver() {
    }

    /**
     * Starts the MIDlet once per test JVM on a 240x320 screen (the Headless default is 176x220, and
     * MicroEmulator's drawRGB throws outside it); later tests reuse the running game.
     */
    static synchronized void start() throws Exception {
        if (GloftASC3.canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GloftASC3" });
        }
        started();
    }

    /** Waits (up to 30 s) until the MIDlet has its canvas and the canvas's loop runs. */
    private static void started() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; (GloftASC3.canvas == null || Util.animTick < 0)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
    }

    /**
     * Presses a key until the game's loop has read it, and releases it until the loop has read
     * that too, so the press's frame has run when this returns: the loop reads the keys once a
     * frame (Util.run empties keysDown and keysRaised) and drops a key pressed and released
     * between two reads.
     */
    static void press(int keyCode) throws Exception {
        GloftASC3.canvas.keyPressed(keyCode);
        until(1000, () -> (Integer) get("keysDown") == 0);
        release(keyCode);
    }

    /** Releases a key until the game's loop has read the release. */
    static void release(int keyCode) throws Exception {
        GloftASC3.canvas.keyReleased(keyCode);
        until(1000, () -> (Integer) get("keysRaised") == 0);
    }

    /**
     * The frames the game's loop has run: each frame paints once (Util.run's repaint and
     * serviceRepaints), and Util.paint counts its paints in blinkTimer.
     */
    static int frame() throws Exception {
        return (Integer) get("blinkTimer");
    }

    /**
     * Waits until the condition holds, for up to n frames of the game's loop, and says whether it
     * holds. A loop that has ended, or that runs no frame for 30 s, ends the wait as well.
     */
    static boolean until(int n, Until until) throws Exception {
        int start = frame();
        int seen = start;
        long stall = System.currentTimeMillis() + 30000;
        while (!until.done()) {
            int now = frame();
            if (now - start >= n || Util.animTick < 0 && GloftASC3.canvas != null) {
                return until.done();
            }
            if (now != seen) {
                seen = now;
                stall = System.currentTimeMillis() + 30000;
            } else if (System.currentTimeMillis() > stall) {
                return until.done();
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Lets the game's loop run n frames. */
    static void frames(int n) throws Exception {
        until(n, () -> false);
    }

    /**
     * Whether the screen takes a key now: no fade or screen change under way and no dialog
     * answer closing (Util.updateTransition, inputLocked); the loader [5] only once it waits for
     * its key; the main menu [7] only with its cursor on the highlight and no selection leaving.
     */
    static boolean takesKeys() throws Exception {
        if ((Integer) get("transitionType") != 0 || (Boolean) get("inputLocked") || (Boolean) get("loading")) {
            return false;
        }
        if (Util.frameTick == 5) {
            return (Boolean) get("awaitingConfirm") && (Integer) get("actionCode") == 15;
        }
        return Util.frameTick != 7 || get("cursorIndex2").equals(get("focusIndex")) && (Integer) get("phase") != 2;
    }

    /** Waits (up to 200 frames) until the screen takes a key. */
    static void ready() throws Exception {
        until(200, GameDriver::takesKeys);
    }

    /** Reads a static field of the canvas class. */
    static Object get(String name) throws Exception {
        return get(Util.class, null, name);
    }

    /** Reads a field of class c, of the object o (null for a static field). */
    static Object get(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Sets a static field of the canvas class. */
    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = Util.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The text id of the list entry at index i. */
    static int entry(int i) throws Exception {
        return ((int[]) get("cellData"))[i] & 0x0FFFFFFF;
    }

    /**
     * Starts the game if need be and goes back to the main menu as a player does, acting only
     * when the screen takes a key: a dialog is answered "no" (a message closed), a level is paused
     * and left through the pause menu's "main menu" (65, answered "yes"), the loader and the
     * results are passed with fire, and the other screens are left with back (right soft).
     */
    static void toMainMenu() throws Exception {
        start();
        for (int i = 0; i < 60 && Util.frameTick != 7; i++) {
            int screen = Util.frameTick;
            if (!until(100, GameDriver::takesKeys) || Util.frameTick != screen) {
                continue;
            }
            if (Util.dialogOpen) {
                press((Integer) get("menuType") == 1 ? RIGHT_SOFT : FIRE);
            } else if (screen == 15) {
                press(LEFT_SOFT);
            } else if (screen == 13) {
                confirm(65);
            } else if (screen == 4 || screen == 5 || screen == 6 || screen > 18 && screen < 26) {
                press(FIRE);
            } else if (screen > 7) {
                press(RIGHT_SOFT);
            }
            until(50, () -> Util.frameTick != screen);
        }
        if (!reach(7, 1000)) {
            throw new AssertionError("no main menu, " + where());
        }
        ready();
    }

    /**
     * The list entry under the cursor. The main menu [7] moves its highlight (focusIndex) at once
     * and its cursor (cursorIndex2) after the move's animation, and takes no key until then, so
     * there this waits for the cursor and reads the highlight.
     */
    static int cursor() throws Exception {
        if (Util.frameTick != 7) {
            return (Integer) get("cursorIndex2");
        }
        until(100, () -> get("cursorIndex2").equals(get("focusIndex")));
        return (Integer) get("focusIndex");
    }

    /**
     * Moves the list cursor with up/down onto the entry with this text id, selects it once the
     * screen takes the key, and waits until the screen it opens takes keys.
     */
    static void choose(int id, int screen) throws Exception {
        ready();
        for (int i = 0; i < 12 && entry(cursor()) != id; i++) {
            int at = -1;
            for (int k = 0; k < (Integer) get("gridX"); k++) {
                at = entry(k) == id ? k : at;
            }
            press(at < cursor() ? UP : DOWN);
        }
        if (entry(cursor()) != id) {
            throw new AssertionError("entry " + id + " not reached, the cursor is on " + entry(cursor()));
        }
        ready();
        press(FIRE);
        if (!reach(screen, 100)) {
            throw new AssertionError("entry " + id + " did not open screen " + screen + " but " + Util.frameTick);
        }
        ready();
    }

    /**
     * Plays on to a level [15] from wherever the game is: out of the menus to the main menu, new
     * game (69, or continue 161) and fire on the loader once it waits for it; fire on the results
     * goes on to the next level, and a level failed or completed goes on by itself.
     */
    static void toLevel() throws Exception {
        start();
        for (int i = 0; i < 60 && Util.frameTick != 15; i++) {
            int screen = Util.frameTick;
            if (!until(200, GameDriver::takesKeys) || Util.frameTick != screen) {
                continue;
            }
            if (screen == 7) {
                play();
            } else if (screen == 5 || screen == 20) {
                press(FIRE);
            } else if (screen < 7) {
                reach(7, 200);
            } else if (screen != 19 && screen != 22) {
                press(RIGHT_SOFT);
            }
            until(50, () -> Util.frameTick != screen);
        }
        if (!reach(15, 0)) {
            throw new AssertionError("no level, " + where());
        }
    }

    /** On the main menu [7]: down to new game (69) or continue (161), fire, and the loader [5]. */
    static void play() throws Exception {
        for (int i = 0; i < 10 && entry(cursor()) != 69 && entry(cursor()) != 161; i++) {
            press(DOWN);
        }
        ready();
        press(FIRE);
        reach(5, 100);
    }

    /**
     * From a level [15] (paused first) or its pause menu [13]: selects the entry with this text id
     * and answers "yes" in the dialog it opens (on "no"; up moves to "yes"). Returns the dialog's id.
     */
    static int confirm(int id) throws Exception {
        if (Util.frameTick != 13) {
            press(LEFT_SOFT);
            if (!reach(13, 50)) {
                throw new AssertionError("no pause menu, screen " + Util.frameTick);
            }
        }
        choose(id, 13);
        if (!Util.dialogOpen) {
            throw new AssertionError("entry " + id + " opened no dialog");
        }
        int dialog = (Integer) get("gotoScreen");
        press(UP);
        press(FIRE);
        return dialog;
    }

    /**
     * Answers "yes" in the exit dialog (42) open on the screen and waits until the game has ended
     * the MIDlet with notifyDestroyed (MicroEmulator's current MIDlet is then another).
     */
    static void exitYes() throws Exception {
        ready();
        if (!Util.dialogOpen || (Integer) get("gotoScreen") != 42) {
            throw new AssertionError("no exit dialog, dialog " + get("gotoScreen"));
        }
        press(UP);
        press(FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == GloftASC3.instance && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == GloftASC3.instance) {
            throw new AssertionError("the MIDlet did not end");
        }
    }

    /**
     * Starts the MIDlet again in this JVM, on the same MicroEmulator record store, once the game
     * has ended it with notifyDestroyed, and waits until its main menu [7] takes keys. A new VM
     * would have no canvas, no level objects, no fonts loaded and the pause flag clear, which
     * startApp and the run loop rely on; they are cleared as a new VM has them.
     */
    static void restart() throws Exception {
        Thread.sleep(2000);
        GloftASC3.canvas = null;
        // A MIDlet ended inside a level leaves its objects, which the next level's load adds to.
        java.util.Arrays.fill(Entity.objectList, null);
        Entity.objectCount = 0;
        set("digitSprites", null);
        set("paused", Boolean.FALSE);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
        if (!reach(7, 1000)) {
            throw new AssertionError("no main menu after the new start, screen " + Util.frameTick);
        }
        ready();
    }

    /**
     * Waits (up to n frames) until the game's loop sleeps between two frames (Util.run's
     * Thread.sleep): a hide that comes while a frame runs races with that frame's screen switch.
     */
    static boolean betweenFrames(int n) throws Exception {
        return until(n, () -> {
            for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
                if (s.length > 1 && s[0].getMethodName().equals("sleep") && java.util.Arrays.toString(s).contains("Util.run(")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * For a failure's message: the screen, and where the game's loop (Util.run) stands, or that it
     * has ended (an exception in a frame ends it).
     */
    static String where() {
        String at = " (the game's loop has ended)";
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.toString(e.getValue()).contains("Util.run(")) {
                at = " (the game's loop " + e.getKey().getState() + " at "
                    + java.util.Arrays.toString(java.util.Arrays.copyOf(e.getValue(), 6)) + ")";
            }
        }
        return "screen " + Util.frameTick + at;
    }

    /**
     * Waits up to n frames until the screen is shown, pressing fire on the sound prompt (4) and
     * the title (6) when they take it; then lets the frame that entered it run to its end (the
     * loop switches the screen before the screen's enter and update).
     */
    static boolean reach(int screen, int n) throws Exception {
        boolean shown = until(n, () -> {
            if ((Util.frameTick == 4 || Util.frameTick == 6) && screen != Util.frameTick && takesKeys()) {
                press(FIRE);
            }
            return Util.frameTick == screen;
        });
        frames(1);
        return shown;
    }

    /** A condition a test waits for. */
    interface Until {
        boolean done() throws Exception;
    }

    /**
     * Holds the key until the condition is true or n frames have run, and says whether it came
     * true (a passing state, such as a hurt, counts when it was seen). A script may drop the keys
     * held and open a dialog, so, as a player would, fire closes a dialog and the key is pressed
     * again every 5 frames.
     */
    static boolean hold(int key, int n, Until until) throws Exception {
        try {
            return keep(key, n, until);
        } finally {
            release(key);
        }
    }

    /** As hold, but leaves the key held. */
    static boolean keep(int key, int n, Until until) throws Exception {
        int[] next = { 0 };
        return until(n, () -> {
            if (until.done()) {
                return true;
            }
            if (MenuSection.current != null) {
                press(FIRE);
            }
            if (frame() >= next[0]) {
                GloftASC3.canvas.keyPressed(key);
                next[0] = frame() + 5;
            }
            return false;
        });
    }

    /**
     * From the start of level 0 or 1: runs right and jumps the hazard (x 240..280), to the floor
     * past x 300. Up is pressed again while the player is still on the floor before the hazard (a
     * dialog's script may take the key), and let go over the far side, as up held on landing
     * jumps again. A jump now and then ends as it starts, and the player stops at the hazard's
     * edge (x 212), where it jumps straight up: after 130 frames short of the far side it backs off
     * for a run-up, as a player would, three times at the most. False if it does not get there.
     */
    static boolean pastHazard(Player2 p) throws Exception {
        for (int run = 0; run < 3; run++) {
            try {
                if (hold(RIGHT, 130, () -> {
                    if (p.kind == 1 && p.posX > 190 << 8 && p.posX < 235 << 8) {
                        GloftASC3.canvas.keyPressed(UP);
                    } else if (p.posX > 282 << 8) {
                        GloftASC3.canvas.keyReleased(UP);
                    }
                    return p.posX > 300 << 8 && p.kind == 1;
                })) {
                    return true;
                }
            } finally {
                release(UP);
            }
            hold(LEFT, 50, () -> p.posX < 160 << 8);
        }
        return false;
    }
}
