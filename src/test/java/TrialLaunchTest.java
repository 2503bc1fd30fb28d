/*
 * Stores a launch count of 3 against a limit of 3 and checks that this launch raises it to 4 and
 * shows the trial-over page. Standard output is captured to see the buy address passed to the
 * phone before the game exits.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TrialLaunchTest
{
    // the 4th launch of a 3-launch trial: the trial-over page, whose Buy opens the link and exits
    @Test
    public void pastTheLaunchLimitTheTrialOverPageComesInsteadOfTheGame() throws Exception
    {
        Phone.boot("pc", new byte[] {3}, "Trial-Launches: 3", "Buy-URL: http://localhost/dcwall/buy", "Language: en");
        Phone.waitFor(() -> DCWall.screen == 8 && Device.softKeys[1] == 6, "the trial page");
        assertArrayEquals(new byte[] {4}, Device.readRecord("pc"));
        assertEquals("Buy", Device.keyTexts[Device.softKeys[0]]);
        Phone.key(-5);
        // The key that left the attract screen earlier has no effect here.
        assertEquals("no way into the game", 8, DCWall.screen);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Redirected before the key press so the printed address handling is caught; waitFor polls
        // the buffer.
        System.setOut(new PrintStream(printed, true));
        Phone.key(-6);
        Phone.waitFor(() -> printed.toString().contains("handle the following URL: http://localhost/dcwall/buy"),
                "the phone to open the buy address");
        Phone.waitFor(() -> App.getInstance().exitRequested, "the game to exit after Buy");
    }
}
