import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Exit from the main menu: the closing screen, then the MIDlet ends. */
@RunWith(InGame.class)
public class ExitTest {

    @Test
    public void exitShowsTheClosingScreenAndEndsTheMidlet() throws Exception {
        GameHarness.boot();
        GameHarness.choose(50);
        GameHarness.waitFor("closing screen", 2000, () -> Game.screen == 7);
        GameHarness.waitFor("closing screen to end", 8000, () -> !Game.running);
        GameHarness.waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != GameCanvas2.midlet);
    }
}
