/*
 * When a 6-second trial runs out on the main menu, the trial-over page takes its place with no buy
 * key, and the remaining key exits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTimeTest
{
    @Test
    public void whenTheTrialTimeRunsOutTheTrialOverPageComes() throws Exception
    {
        Phone.boot("Trial-Seconds: 6", "Buy-URL: nolink", "Language: en");
        Phone.toMainMenu();
        // A first soft key of 0 is the main menu's, so waiting for a nonzero value skips it.
        Phone.waitFor(() -> DCWall.screen == 8 && Device.softKeys[0] != 0, "the trial-over page, in place of the menu");
        assertEquals("no buy link", -1, Device.softKeys[0]);
        assertEquals(6, Device.softKeys[1]);
        Phone.key(-7);
        Phone.waitFor(() -> App.getInstance().exitRequested, "the game to exit");
    }
}
