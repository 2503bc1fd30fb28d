/*
 * Runs the first start of the shipped trial set-up through the language, trial, sound, splash and
 * attract screens to the main menu. It then opens each main-menu page and backs out again, and
 * finally checks the quit question. One game is booted for the whole class, so each test starts on
 * the screen the previous one left, which is the main menu. Running in name order is what keeps
 * that chain intact. Progress is read from the game's screen fields by polling rather than from
 * return values.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The shipped set-up: trial on, More games and the tutorial offered. The tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    /**
     * Boots once for all tests. A test that fails midway can leave later tests starting on the
     * wrong screen.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.boot("Trial-Launches: 10", "Trial-Seconds: 600", "Buy-URL: http://localhost/dcwall/buy",
                "More-Games: yes", "Tutorial: yes");
    }

    @Test
    public void a_firstStartGoesThroughLanguageTrialSoundSplashAndAttractToTheMainMenu()
    {
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 0, "the language menu");
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 8, "the trial intro");
        // The launch counter record goes from absent to 1 when the trial intro shows. The limit of
        // 10 is not reached, so the game continues.
        assertArrayEquals("the launch is counted", new byte[] {1}, Device.readRecord("pc"));
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 1, "Enable sound?");
        Phone.key(-6);
        Phone.waitFor(() -> DCWall.screen == 2, "the splash");
        // No key is pressed here: the splash is left only by its own timer.
        Phone.waitFor(() -> DCWall.screen == 9, "the attract, after the splash's 3 seconds");
        Phone.key(-5);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 2, "the main menu");
        // The main menu's soft keys are read as label indices; TrialTimeTest relies on the first
        // being 0 to tell this menu apart.
        assertEquals(0, Device.softKeys[0]);
        assertEquals(6, Device.softKeys[1]);
    }

    @Test
    public void b_pagesOfTheMainMenuOpenAndBackReturns() throws Exception
    {
        Phone.pick(10);
        Phone.waitFor(() -> DCWall.currentScreen == 8, "Help");
        Phone.pick(0);
        Phone.waitFor(() -> DCWall.currentScreen == 9, "help page 1");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 8, "Help again");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");
        Phone.pick(11);
        Phone.waitFor(() -> DCWall.currentScreen == 13, "About");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");
        Phone.pick(9);
        // The tutorial and More games are separate screens rather than menu pages, so back has to
        // restore both screen and page.
        Phone.waitFor(() -> DCWall.screen == 4, "the tutorial");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 2, "the main menu");
        Phone.pick(8);
        Phone.waitFor(() -> DCWall.screen == 6, "More games");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 2, "the main menu");
    }

    @Test
    public void c_encyclopediaStepsOverTheEntriesMetOnly() throws Exception
    {
        Phone.pick(10);
        Phone.waitFor(() -> DCWall.currentScreen == 8, "Help");
        Phone.pick(2);
        Phone.waitFor(() -> DCWall.currentScreen == 11, "the encyclopedia");
        // Entry 4 is marked met only after the encyclopedia opens. The expected steps 0, 1, 4, 0
        // show that entries 2 and 3 are skipped and the index wraps.
        GameState.entriesMet[4] = true;
        assertEquals(0, Phone.get("selectedIndex"));
        Phone.key(-4);
        assertEquals(1, Phone.get("selectedIndex"));
        Phone.key(-4);
        assertEquals("entries not met are passed over", 4, Phone.get("selectedIndex"));
        Phone.key(-4);
        assertEquals("it wraps round", 0, Phone.get("selectedIndex"));
        // Stepping the other way from 0 wraps back to 4, the same skip rule in reverse.
        Phone.key(-3);
        assertEquals(4, Phone.get("selectedIndex"));
        // Two backs are needed: one returns to Help, and one returns to the main menu.
        Phone.key(-7);
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");
    }

    @Test
    public void d_buyItemOpensTheBuyPageWhoseBackReturns() throws Exception
    {
        Phone.pick(0);
        Phone.waitFor(() -> DCWall.screen == 8, "the buy page");
        // The buy page reuses the trial screen number, so its soft-key labels are what set it
        // apart.
        assertEquals(24, Device.softKeys[0]);
        assertEquals(5, Device.softKeys[1]);
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.screen == 1 && DCWall.currentScreen == 2, "the main menu");
    }

    @Test
    public void e_exitAsksYesOrNo()
    {
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 3, "the quit question");
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu after No");
        // Answering No returns to the menu without setting the exit flag, and the question is then
        // asked again to test Yes.
        assertFalse(App.getInstance().exitRequested);
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 3, "the quit question");
        Phone.key(-6);
        Phone.waitFor(() -> App.getInstance().exitRequested, "the game to exit after Yes");
    }
}
