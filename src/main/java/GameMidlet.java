/*
 * Runs the MIDlet lifecycle: the first start creates the shop, splash image and canvas and shows
 * the canvas, while later starts resume the game when the canvas state is 5 and show it again.
 * Both destroying and quitting save the game first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class GameMidlet extends javax.microedition.midlet.MIDlet {

    public static GameMidlet app;

    public static GameCanvas canvas = null;

    public boolean firstStart = true;

    public final void startApp() {

        if (firstStart) {
            app = this;
            new ItemShop();
            // Any failure loading the splash image is ignored, so the canvas is still created and
            // shown.
            try {
                GameCanvas.splashImage = Image.createImage("/splg.png");
            } catch (Throwable t) {
            }
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            firstStart = false;
            return;
        }
        if (GameCanvas.state == 5) {
            canvas.resumeGame();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        canvas.saveGame();
    }

    public static final void quit() {
        app.destroyApp(true);
        app.notifyDestroyed();
        // Cleared only after notifyDestroyed, because destroyApp and notifyDestroyed both need it.
        app = null;
    }

}
