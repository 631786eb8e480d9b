import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: boots the 240x320 phone with MainJlet (the JAD points the
 * billing proxy at this machine), stops its frame threads, and loads the test class through the
 * MIDlet's class loader, so the game reads its resources as on the phone. Tests drive the frames.
 */
public class Emu extends BlockJUnit4ClassRunner {

    public Emu(Class<?> c) throws InitializationError {
        super(load(c));
    }

    static Class<?> load(Class<?> c) throws InitializationError {
        try {
            Headless.main(new String[] {"--quiet", "--device", "device240/device.xml", "--propertiesjad", "stubs/local.jad",
                    "--appclasspath", "target/classes", "MainJlet"});
            MIDletClassLoader cl = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            cl.addURL(new File("target/test-classes").toURI().toURL());
            // These classes are left to the parent loader, so each is one class on both sides and
            // the runner still finds @Test.
            cl.disableClassPreporcessing("org.junit.Test");
            cl.disableClassPreporcessing("org.junit.Before");
            cl.disableClassPreporcessing("org.junit.After");
            cl.disableClassPreporcessing("org.junit.runner.RunWith");
            cl.disableClassPreporcessing("BillingGateway");
            cl.disableClassPreporcessing("com.sun.net.httpserver.HttpServer");
            // Calling stop through the MIDlet loader stops the game held by that loader's statics,
            // not a second copy.
            cl.loadClass("Emu").getMethod("stop").invoke(null);
            return cl.loadClass(c.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Waits (bounded) until the game is the display's current view, which the emulator sets after its
     * queued showNotify has run, then stops the frame loop and waits for every frame thread to end.
     */
    public static void stop() throws InterruptedException {
        // At most 250 x 20 ms, which is 5 seconds. Hiding before the emulator's showNotify runs
        // would let that call start a new thread.
        for (int i = 0; i < 250 && MainJlet.instance.display.getCurrent() != EventScript.game; i++) {
            Thread.sleep(20);
        }
        EventScript.game.hideNotify();
        join("Game");
    }

    /** Waits (bounded) for the threads that are in the run() of the named class to end. */
    public static void join(String cls) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(cls) && e.getMethodName().equals("run")) {
                    // Up to 5 seconds per thread.
                    t.join(5000);
                }
            }
        }
    }

    /** Runs n frames, the first with the given keys. */
    public static void frames(int n, int... codes) {
        // Keys go in before the first update, which takes and clears them, so later frames see no
        // keys.
        for (int code : codes) {
            EventScript.game.keyPressed(code);
        }
        for (int i = 0; i < n; i++) {
            EventScript.game.update();
        }
    }

    /** Paints a frame into an image and returns its pixels. */
    public static int[] screen() {
        Image img = Image.createImage(240, 320);
        EventScript.game.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }
}
