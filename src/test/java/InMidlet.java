import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each test in a new MicroEmulator (large device, RMS in memory) that has started GameMidlet,
 * on a copy of the test class that the MIDlet's own class loader defines, so that the test sees
 * the game's classes and statics as the emulator loaded them.
 */
public class InMidlet extends BlockJUnit4ClassRunner {

    public InMidlet(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "GameMidlet"});
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                for (int i = 0; i < 200 && !midlet.getClass().getName().equals("GameMidlet"); i++) {
                    Thread.sleep(50);
                    midlet = MIDletBridge.getCurrentMIDlet();
                }
                MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
                loader.addURL(getTestClass().getJavaClass().getProtectionDomain().getCodeSource().getLocation());
                Class<?> copy = loader.loadClass(getTestClass().getName());
                try {
                    copy.getMethod(method.getName()).invoke(copy.getConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    loader.loadClass("GameCanvas").getField("state").setByte(null, (byte) -1);
                    if (MIDletBridge.getCurrentMIDlet() == midlet) {
                        midlet.notifyDestroyed();
                    }
                    // The host shows its launcher once the MIDlet is destroyed, through the
                    // launcher's own event queue. The next MIDlet starts only after that, or the
                    // launcher could take the screen from its splash.
                    CountDownLatch shown = new CountDownLatch(1);
                    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(shown::countDown);
                    shown.await(10, TimeUnit.SECONDS);
                }
            }
        };
    }
}
