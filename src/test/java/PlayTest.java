/*
 * Plays wall 1 down to one brick and checks the next wall starts; play and launchUp also set up
 * the other game tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    // main menu, Play, the hints question answered, until the ball waits on the paddle of wall 1
    static void play(boolean hints) throws Exception
    {
        Phone.boot();
        Phone.toMainMenu();
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor(() -> DCWall.currentScreen == 19, "the hints question");
        // -6 answers the hints question yes, -7 no.
        Phone.key(hints ? -6 : -7);
        Phone.waitFor(() -> DCWall.screen == 3 && GameState.subState == 2, "the ball on the paddle");
    }

    // launches the ball straight up (hint dialogs off) with no brick on the wall
    static void launchUp()
    {
        // A new empty array of the same length empties the wall.
        GameState.bricks = new int[GameState.bricks.length];
        Phone.press(-5);
        Phone.waitFor(() -> GameState.subState == 4, "the launch");
        GameState.vx = 0;
        Phone.release(-5);
    }

    @Test
    public void clearedWallStartsTheNext() throws Exception
    {
        play(false);
        launchUp();
        int[] wall = new int[GameState.bricks.length];
        int[] left = new int[wall.length];
        // The ball's column, so the one-hit brick placed in row 0 of it is met on the way up.
        int column = ((GameState.bx >> 16) - GameState.x0) / GameState.bw;
        wall[column] = left[column] = 1;
        // hitsLeft goes in before bricks, so a tick that sees the new brick also finds its hit
        // count.
        GameState.hitsLeft = left;
        GameState.bricks = wall;
        Phone.waitFor(() -> GameState.level == 1, "the next wall");
        assertEquals(1, DCWall.currentLevel);
        assertEquals(1, GameState.wallsCleared);
        assertEquals(1, GameState.subState);
        assertEquals(2, GameState.furthestWall);
        assertEquals(10, GameState.score);
        // Wall 1 has 5 rows of 8.
        assertEquals(5 * 8, GameState.bricks.length);
        assertTrue(GameState.breakableLeft());
        Phone.waitFor(() -> GameState.subState == 2, "the ball on the paddle after the hold");
    }
}
