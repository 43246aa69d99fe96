import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one MainCanvas the first time it is started.
 */
public final class Init extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
