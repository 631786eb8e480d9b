import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainJlet extends MIDlet {

    public static MainJlet instance;

    private Game view;

    public Display display;

    public MainJlet() {
        instance = this;
        view = new Game(this);
        display = Display.getDisplay(this);
    }

    public void pauseApp() {
        view.hideNotify();
    }

    public void destroyApp(boolean bln) {
        notifyDestroyed();
    }

    protected void startApp() {
        // The view is made current before showNotify is called, and pauseApp pairs this with
        // hideNotify on the same view. On resume the view is already current: setting it again would
        // make the emulator send it a late hideNotify that stops the frame loop.
        if (display.getCurrent() != view)
            display.setCurrent(view);
        view.showNotify();
    }
}
