import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void pauseWhenHiddenOrByTheSoftKeyThenResumeOrMenuAndTheCheat() throws Exception
    {
        PlayTest.play(false);
        int[] wall = GameState.bricks;
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 4, "the pause menu after the phone hid the game");
        Phone.key(-5);
        Phone.waitFor(() -> DCWall.screen == 3, "play again");
        assertTrue("a 3-2-1 first", (Integer) Phone.get("countdown") > 0);
        assertSame("the same wall", wall, GameState.bricks);
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 4, "the pause menu after its soft key");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");

        for (char key : "74647664".toCharArray())
            Phone.key(key);
        Phone.waitFor(HintsTest::open, "the cheat message");
        Phone.key(-6);
        Phone.pick(2);
        Phone.waitFor(() -> DCWall.screen == 3 && (Integer) Phone.get("countdown") <= 0, "play, after the 3-2-1");
        GameState.score = 900;
        GameState.savedLives = 1;
        PlayTest.launchUp();
        Phone.press(-3);
        Phone.waitFor(() -> DCWall.currentScreen == 23, "the game-over page");
        assertEquals("no high score while cheating", 0, DCWall.highScore);
    }
}
