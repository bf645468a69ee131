import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASC3 extends MIDlet {
    public static GloftASC3 instance;
    public static Util canvas;
    
    public GloftASC3() {
        instance = this;
    }
    
    /**
     * The canvas is built only on the first start; later resumes reuse it, while resources are
     * reloaded and the canvas resumed every time.
     */
    public final void startApp() {
        if (canvas == null) {
            canvas = new Util(this, Display.getDisplay(this));
            canvas.startGame();
        }
        Util.loadResources();
        canvas.resumeGame();
    }
    
    public final void pauseApp() {
        Util.pauseGame();
    }
    
    /**
     * Setting animTick to -1 is the only shutdown signal sent, and only if a canvas exists.
     */
    public final void destroyApp(boolean return_code) {
        if (canvas != null) {
            Util.animTick = -1;
        }
    }
}
