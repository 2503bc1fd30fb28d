import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintsTest
{
    static boolean open()
    {
        return (Boolean) Phone.get("dialogOpen");
    }

    @Test
    public void hintsShowOnce() throws Exception
    {
        PlayTest.play(true);
        // Two hints, each closed with fire.
        for (int i = 0; i < 2; i++) { // move the paddle, then launch
            Phone.waitFor(HintsTest::open, "hint " + i);
            Phone.key(-5);
        }
        // Enough time for the 3-2-1 to end and the ball to wait on the paddle again.
        Phone.pause(4000); // the 3-2-1, then the ball waits again
        assertFalse(open());
        Phone.key(-5);
        assertTrue("the ball's hint at the first launch", open());
        // While a dialog is open, -6 closes it instead of pausing.
        Phone.key(-6); // its OK, not the pause key
        assertFalse(open());
        assertTrue("still playing", DCWall.screen == 3);
    }
}
