/*
 * Checks that losing the last life ends the game, records a new high score and offers three
 * continues, each restoring five lives, before the lost page leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest
{
    // the last life: the ball launched, then put below the paddle on its way down
    static void loseLastLife()
    {
        GameState.savedLives = 1;
        PlayTest.launchUp();
        // At the screen's bottom edge and moving down, the ball is past the paddle.
        GameState.by = GameState.h << 16;
        GameState.vy = Math.abs(GameState.vy);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 23, "the game-over page");
    }

    @Test
    public void lastLifeLostEndsTheGameThenContinueOrTheLostPage() throws Exception
    {
        PlayTest.play(false);
        GameState.score = 500;
        loseLastLife();
        assertEquals(0, GameState.savedLives);
        assertEquals(1, GameState.misses);
        assertEquals(1, GameState.deaths);
        assertEquals(500, DCWall.highScore);
        assertTrue("a new high score", (Boolean) Phone.get("highScoreAchieved"));
        // -6 on the game-over page asks Continue?, where continuesLeft counts 3, 2, 1 and -5
        // accepts.
        for (int left = 3; left > 0; left--) {
            Phone.key(-6);
            Phone.waitFor(() -> DCWall.currentScreen == 25, "Continue?");
            assertEquals(left, Phone.get("continuesLeft"));
            Phone.key(-5);
            Phone.waitFor(() -> DCWall.screen == 3 && GameState.subState == 2, "the wall again");
            assertEquals(5, GameState.savedLives);
            loseLastLife();
        }
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.currentScreen == 26, "the lost page, no continue left");
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");
    }
}
