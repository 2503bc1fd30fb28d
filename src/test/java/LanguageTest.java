/*
 * Checks Device's formatting, strings, records and key actions, then the language chosen at first
 * start and chosen again from Options.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_ before b_, which leaves the language menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.boot();
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 0, "the language menu");
    }

    @Test
    public void a_deviceServices()
    {
        // %n takes argument n; %2 with no such argument and a lone % stay as written.
        assertEquals("b of a, %2 %", Device.format("%1 of %0, %2 %", new String[] {"a", "b"}));
        assertNull(Device.getString(-2));
        assertNull(Device.getString(9999));
        Device.setEnabled(false);
        Device.writeRecord("t", new byte[] {1});
        assertNull("nothing is saved while saving is off", Device.readRecord("t"));
        Device.setEnabled(true);
        Device.writeRecord("t", new byte[] {1});
        Device.writeRecord("t", new byte[] {2});
        assertArrayEquals("one record, replaced", new byte[] {2}, Device.readRecord("t"));
        // Codes -1 to -5 give the actions 2, 8, 4, 6, 5; digit and # keys map to themselves.
        int[] keys = {-1, -2, -3, -4, -5, '2', '4', '7', '#'};
        int[] actions = {'2', '8', '4', '6', '5', '2', '4', '7', '#'};
        for (int i = 0; i < keys.length; i++)
            assertEquals("key " + keys[i], actions[i], Device.getAction(keys[i]));
    }

    @Test
    public void b_languageChosenAtFirstStartAndAgainInOptions() throws Exception
    {
        assertEquals("English", Device.getLanguages()[0][0]);
        // Down focuses the second language, whose Select text already shows in French before -6
        // picks it.
        Phone.key(-2);
        assertEquals("the focused language's Select", "Choisir", Device.softTexts[0]);
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 8, "the trial intro");
        assertEquals("fr", Device.getLanguage());
        Phone.toMainMenu();
        assertEquals("Choisir", Device.keyTexts[0]);
        Phone.pick(7);
        Phone.waitFor(() -> DCWall.currentScreen == 5, "Options");
        Phone.pick(9);
        Phone.waitFor(() -> DCWall.currentScreen == 6, "Language");
        // -6 with no move picks English again.
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 5, "Options again");
        assertEquals("en", Device.getLanguage());
        assertEquals("Select", Device.keyTexts[0]);
    }
}
