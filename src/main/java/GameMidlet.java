/*
 * Starts the application: the first startApp shows the splash screen and runs its thread, and
 * later calls show the game canvas again. The static fields are filled by initDisplay, which
 * showGameScreen and exitApp rely on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Midlet class
public class GameMidlet extends MIDlet {
    
    // Screens
    public static GameCanvas gameScreen;
    
    // Display
    public static Display display;
    
    // Init
    public static GameMidlet instance;
    public static int startCount = 0;
    
    public void startApp() {
        
        // startCount becomes 1 after the first start, so the splash runs only once.
        if (startCount == 0) {
            new SplashCanvas(this).start2();
            startCount++;
        } else {
            showGameScreen();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void initDisplay() {
        /* Init display */
        instance = this;
        gameScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void showGameScreen() {
        display.setCurrent(gameScreen);
    }

    public void startSetup() {
        initDisplay();
    }

    public void launchMenu() {
        showGameScreen();
    }
}
