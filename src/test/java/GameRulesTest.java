/*
 * Drives GameState's rules directly on a 176 by 220 screen while the booted phone waits in the
 * main menu. Each test starts from wall 0 swapped for 32 empty cells, places its own bricks, then
 * moves the ball with fly, which sets fixed-point position and speed and runs one 5 ms tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules, driven straight through GameState while the phone waits in the main menu.
public class GameRulesTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.boot();
        Phone.toMainMenu();
        GameState.setSize(176, 220);
    }

    @Before
    public void emptyWall()
    {
        // Four empty rows replace the wall after setLevel, so each test chooses every brick.
        GameState.init();
        GameState.setLevel(0);
        GameState.bricks = new int[32];
        GameState.hitsLeft = new int[32];
    }

    // the ball at x, y moving vx, vy pixels a ms, for 5 ms
    static void fly(int x, int y, int vx, int vy)
    {
        GameState.bx = x << 16;
        GameState.by = y << 16;
        GameState.vx = vx << 16;
        GameState.vy = vy << 16;
        // The state PlayTest.launchUp waits for after a launch.
        GameState.subState = 4;
        GameState.tickTimer(5);
    }

    // the ball from below into brick i of the first row
    static void hit(int i)
    {
        // x is the middle of column i; y sits one radius below the first row, so an upward tick
        // reaches it.
        fly(GameState.x0 + i * GameState.bw + GameState.bw / 2, GameState.wallTop + GameState.bh + GameState.r, 0, -1);
    }

    static void brick(int i, int kind)
    {
        GameState.bricks[i] = kind + 1;
        GameState.hitsLeft[i] = GameState.KINDS[kind] >> 24 & 15;
    }

    @Test
    public void bouncesOffEachSide()
    {
        fly(1, 100, -1, 0);
        assertTrue(GameState.vx > 0);
        fly(175, 100, 1, 0);
        assertTrue(GameState.vx < 0);
        fly(100, GameState.top + 1, 0, -1);
        assertTrue(GameState.vy > 0);
        // Hitting the paddle 10 pixels right of the screen's middle, then left of it, sets the
        // sign of vx.
        fly(88 + 10, GameState.py - GameState.r, 0, 1);
        assertTrue(GameState.vy < 0 && GameState.vx > 0);
        fly(88 - 10, GameState.py - GameState.r, 0, 1);
        assertTrue(GameState.vy < 0 && GameState.vx < 0);
    }

    @Test
    public void bricksTakeTheirHitsAndSteelStays()
    {
        brick(0, 3); // stone, 2 hits
        brick(1, 6); // steel
        hit(0);
        assertEquals(3 + 1, GameState.bricks[0]);
        assertTrue(GameState.vy > 0);
        hit(1);
        assertEquals(6 + 1, GameState.bricks[1]);
        assertTrue(GameState.entriesMet[9]);
        // Steel does not count toward clearing, so the remaining stone keeps levelDone false.
        assertFalse(GameState.levelDone);
        hit(0);
        assertEquals(0, GameState.bricks[0]);
        assertEquals(1, GameState.hits);
        assertEquals(20, GameState.score);
        assertTrue(GameState.levelDone);
    }

    @Test
    public void theBallDoesNotCircleAmongSteelForEver()
    {
        for (int i : new int[] {2, 5, 9, 14, 18, 21})
            brick(i, 6);
        // a path that, with steel bounces unchanged, comes down to row 1 only onto its steel
        GameState.bx = 8235593;
        GameState.by = 2324836;
        GameState.vx = -13290;
        GameState.vy = -5462;
        GameState.subState = 4;
        // At most 60000 ms of 40 ms ticks, stopping once the ball is below the four rows.
        for (int t = 0; t < 60000 && GameState.by >> 16 < GameState.wallTop + 4 * GameState.bh; t += 40)
            GameState.tickTimer(40);
        assertTrue("it comes down past the wall", GameState.by >> 16 >= GameState.wallTop + 4 * GameState.bh);
    }

    @Test
    public void caughtItems()
    {
        int[] kinds = {1, 3, 2, 2}; // coin, gem, key at 8 lives, key at 9
        GameState.savedLives = 8;
        for (int i = 0; i < kinds.length; i++) {
            GameState.itemKind[0] = kinds[i];
            GameState.itemX[0] = GameState.px;
            // py is in pixels, shifted here to fixed point.
            GameState.itemY[0] = GameState.py << 16;
            GameState.tickTimer(5);
        }
        assertEquals(600, GameState.score);
        // From 8 lives two keys leave 9: the second key is counted but adds no life.
        assertEquals(9, GameState.savedLives);
        assertEquals(1, GameState.coins);
        assertEquals(1, GameState.gems);
        assertEquals(2, GameState.keys);
    }

    @Test
    public void threeBricksWithoutThePaddleMakeACombo()
    {
        for (int i = 0; i < 6; i++)
            brick(i, 0);
        hit(0);
        hit(1);
        // The paddle bounce ends the run, so only the next three bricks make the combo.
        fly(88, GameState.py - GameState.r, 0, 1);
        hit(2);
        hit(3);
        assertEquals(0, GameState.combos);
        hit(4);
        assertEquals(1, GameState.combos);
        // Five kind-0 bricks at 10 each plus 100 for the combo.
        assertEquals(5 * 10 + 100, GameState.score);
    }

    @Test
    public void wallsAndSpeedFollowTheWallNumber()
    {
        int slow = 0;
        for (int n = 0; n <= 60; n++) {
            GameState.setLevel(n);
            // Rows go 4 to 8 and start again every five walls: wall 7 has 8 * 6 = 48 cells.
            assertEquals(8 * (4 + n % 5), GameState.bricks.length);
            for (int i = 0; i < GameState.bricks.length; i++)
                assertTrue(GameState.bricks[i] <= 1 + n / 3);
            assertTrue(GameState.breakableLeft());
            // The 5 key launches; the upward speed must rise strictly from each wall to the next.
            GameState.onInput(0, Canvas.KEY_NUM5);
            assertTrue(-GameState.vy > slow);
            slow = -GameState.vy;
        }
    }
}
