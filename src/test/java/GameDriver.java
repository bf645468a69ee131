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
    static synchronized void start() {
        if (GloftASC3.canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GloftASC3" });
        }
    }

    /** Presses and releases a key, leaving the game a few frames to see each. */
    static void press(int keyCode) throws InterruptedException {
        GloftASC3.canvas.keyPressed(keyCode);
        Thread.sleep(150);
        GloftASC3.canvas.keyReleased(keyCode);
        Thread.sleep(150);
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
     * Starts the game if need be and goes back to the main menu as a player does: a dialog is
     * answered "no" (a message closed), a level is paused and left through the pause menu's "main
     * menu" (65, answered "yes"), the loader and the results are passed with fire, and the other
     * screens are left with back (right soft).
     */
    static void toMainMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (Util.frameTick != 7 && System.currentTimeMillis() < end) {
            int screen = Util.frameTick;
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
            Thread.sleep(300);
        }
        if (!reach(7, 60000)) {
            throw new AssertionError("no main menu, " + where());
        }
        Thread.sleep(600);
    }

    /**
     * The list entry under the cursor. The main menu [7] moves its highlight (focusIndex) at once
     * and its cursor (cursorIndex2) after the move's animation, and takes no key until then, so
     * there this waits for the cursor (up to 3 s) and reads the highlight.
     */
    static int cursor() throws Exception {
        if (Util.frameTick != 7) {
            return (Integer) get("cursorIndex2");
        }
        for (long end = System.currentTimeMillis() + 3000; !get("cursorIndex2").equals(get("focusIndex"))
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        return (Integer) get("focusIndex");
    }

    /**
     * Moves the list cursor with up/down onto the entry with this text id, selects it and waits
     * for the screen it opens.
     */
    static void choose(int id, int screen) throws Exception {
        for (int i = 0; i < 12 && entry(cursor()) != id; i++) {
            int at = -1;
            for (int k = 0; k < (Integer) get("gridX"); k++) {
                at = entry(k) == id ? k : at;
            }
            press(at < cursor() ? UP : DOWN);
        }
        cursor();
        press(FIRE);
        if (!reach(screen, 5000)) {
            throw new AssertionError("entry " + id + " did not open screen " + screen + " but " + Util.frameTick);
        }
        Thread.sleep(400);
    }

    /**
     * Plays on to a level [15] from wherever the game is: out of the menus to the main menu, new
     * game (69, or continue 161) and fire on the loader; fire on the results goes on to the next
     * level, and a level failed or completed goes on by itself.
     */
    static void toLevel() throws Exception {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (Util.frameTick != 15 && System.currentTimeMillis() < end) {
            int screen = Util.frameTick;
            if (screen == 7) {
                play();
            } else if (screen == 5 || screen == 20) {
                press(FIRE);
                Thread.sleep(300);
            } else if (screen == 19 || screen == 22 || screen < 7) {
                reach(7, 1000);
            } else {
                press(RIGHT_SOFT);
                reach(7, 2000);
            }
        }
        if (Util.frameTick != 15) {
            throw new AssertionError("no level, " + where());
        }
    }

    /** On the main menu [7]: down to new game (69) or continue (161), fire, and the loader [5]. */
    static void play() throws Exception {
        for (int i = 0; i < 10 && entry(cursor()) != 69 && entry(cursor()) != 161; i++) {
            press(DOWN);
        }
        cursor();
        press(FIRE);
        reach(5, 3000);
    }

    /**
     * From a level [15] (paused first) or its pause menu [13]: selects the entry with this text id
     * and answers "yes" in the dialog it opens (on "no"; up moves to "yes"). Returns the dialog's id.
     */
    static int confirm(int id) throws Exception {
        if (Util.frameTick != 13) {
            press(LEFT_SOFT);
            if (!reach(13, 3000)) {
                throw new AssertionError("no pause menu, screen " + Util.frameTick);
            }
            Thread.sleep(300);
        }
        choose(id, 13);
        Thread.sleep(400);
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
        if (!Util.dialogOpen || (Integer) get("gotoScreen") != 42) {
            throw new AssertionError("no exit dialog, dialog " + get("gotoScreen"));
        }
        press(UP);
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == GloftASC3.instance && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == GloftASC3.instance) {
            throw new AssertionError("the MIDlet did not end");
        }
    }

    /**
     * Starts the MIDlet again in this JVM, on the same MicroEmulator record store, once the game
     * has ended it with notifyDestroyed, and waits for its main menu [7]. A new VM would have no
     * canvas, no level objects, no fonts loaded and the pause flag clear, which startApp and the
     * run loop rely on; they are cleared as a new VM has them.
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
        if (!reach(7, 60000)) {
            throw new AssertionError("no main menu after the new start, screen " + Util.frameTick);
        }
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

    /** Waits until the screen is shown, pressing fire on the sound prompt (4) and the title (6). */
    static boolean reach(int screen, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Util.frameTick != screen && System.currentTimeMillis() < end) {
            if (GloftASC3.canvas != null && (Util.frameTick == 4 || Util.frameTick == 6)) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        return Util.frameTick == screen;
    }

    /** A condition a test waits for. */
    interface Until {
        boolean done();
    }

    /**
     * Holds the key until the condition is true or the time runs out, and says whether it came
     * true (a passing state, such as a hurt, counts when it was seen). A script may drop the keys
     * held and open a dialog, so, as a player would, fire closes a dialog and the key is pressed
     * again every 300 ms.
     */
    static boolean hold(int key, long ms, Until until) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        boolean done = false;
        try {
            for (int t = 0; !(done = until.done()) && System.currentTimeMillis() < end; t++) {
                if (MenuSection.current != null) {
                    press(FIRE);
                }
                if (t % 15 == 0) {
                    GloftASC3.canvas.keyPressed(key);
                }
                Thread.sleep(20);
            }
        } finally {
            GloftASC3.canvas.keyReleased(key);
            Thread.sleep(150);
        }
        return done;
    }

    /**
     * From the start of level 0 or 1: runs right and jumps the hazard (x 240..280), to the floor
     * past x 300. Up is pressed again while the player is still on the floor before the hazard (a
     * dialog's script may take the key), and let go over the far side, as up held on landing
     * jumps again. False if the player is not there within 8 s.
     */
    static boolean pastHazard(Player2 p) throws InterruptedException {
        try {
            return hold(RIGHT, 8000, () -> {
                if (p.kind == 1 && p.posX > 190 << 8 && p.posX < 235 << 8) {
                    GloftASC3.canvas.keyPressed(UP);
                } else if (p.posX > 282 << 8) {
                    GloftASC3.canvas.keyReleased(UP);
                }
                return p.posX > 300 << 8 && p.kind == 1;
            });
        } finally {
            GloftASC3.canvas.keyReleased(UP);
        }
    }
}
