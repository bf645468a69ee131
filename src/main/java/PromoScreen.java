/*
 * Stand-in for the phone's promotion portal ("more games" screen 26 and its menu items 70 and 73),
 * a host service that is not rebuilt here. It offers no feature and no extra entry, so the menus
 * leave those items out; were screen 26 reached, any key leaves it and nothing is drawn.
 */
import javax.microedition.lcdui.Graphics;

final class PromoScreen {
    static boolean hasFeature() {
        return false;
    }

    static boolean hasExtra() {
        return false;
    }

    static void showText(String text) {
    }

    static void showDefault() {
    }

    static boolean tryUnlock(int action) {
        return true;
    }

    static void paint(Graphics g) {
    }

    static void setVisible(boolean visible) {
    }
}
