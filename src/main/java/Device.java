/*
 * Stand-in for the host's optional device module that load step 34 attaches to the MIDlet and the
 * canvas, and that adds menu entry 11 when present. It is a host feature that is not rebuilt
 * here: it is never enabled, so the menu keeps entry 4.
 */
import javax.microedition.midlet.MIDlet;

final class Device {
    static void attach(MIDlet midlet, Util canvas) {
    }

    static boolean isEnabled() {
        return false;
    }
}
