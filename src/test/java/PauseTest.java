/*
 * Checks pausing when the phone hides the game or by the soft key, resuming with a 3-2-1 on the
 * same wall, leaving for the main menu, and that a game after the cheat keys records no high
 * score.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    // clears the wall and returns in the frame after, before the next wall is set up
    static void clearWall()
    {
        // Spins until the game starts the next wall, returning in the frame right after.
        int wall = DCWall.currentLevel;
        GameState.levelDone = true;
        while (DCWall.currentLevel == wall)
            Thread.yield();
    }

    @Test(timeout = 120000)
    public void pauseWhenHiddenOrByTheSoftKeyThenResumeOrMenuAndTheCheat() throws Exception
    {
        PlayTest.play(false);
        int[] wall = GameState.bricks;
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 4, "the pause menu after the phone hid the game");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        // The label's frame index is the digit shown, so the largest seen over a second is where
        // the count starts.
        int most = 0; // the highest digit the 3-2-1 shows
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.yield())
            most = Math.max(most, Renderer.digitImage.frame);
        assertEquals(3, most);
        Phone.release(-5);
        Phone.waitFor(() -> DCWall.screen == 3, "play again");
        assertTrue("a 3-2-1 first", (Integer) Phone.get("countdown") > 0);
        assertSame("the same wall", wall, GameState.bricks);
        // in the frame after a wall is cleared, the pause key is let go and a hide pauses once the next wall
        // is set up: no wall is skipped
        clearWall();
        // -6 straight after a clear neither skips a wall: the level is 1.
        Phone.key(-6);
        assertEquals(1, GameState.level);
        clearWall();
        // A hide right after a clear pauses only once wall 2 is set up.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 4, "the pause menu");
        assertEquals(2, GameState.level);
        Phone.key(-5);
        Phone.waitFor(() -> DCWall.screen == 3, "play again");
        Phone.pause(200);
        assertEquals(2, DCWall.currentLevel);
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 4, "the pause menu after its soft key");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");

        // Typed on the main menu, these keys open a message dialog, which -6 closes.
        for (char key : "74647664".toCharArray())
            Phone.key(key);
        Phone.waitFor(HintsTest::open, "the cheat message");
        Phone.key(-6);
        Phone.pick(2);
        Phone.waitFor(() -> DCWall.screen == 3 && (Integer) Phone.get("countdown") <= 0, "play, after the 3-2-1");
        GameState.score = 900;
        GameState.savedLives = 1;
        // One life left and no bricks; -3 is then held, never released, until the game-over page.
        PlayTest.launchUp();
        Phone.press(-3);
        Phone.waitFor(() -> DCWall.currentScreen == 23, "the game-over page");
        assertEquals("no high score while cheating", 0, DCWall.highScore);
    }
}
