/*
 * Boots the game with a stored settings record and checks that the saved language, music and hints
 * values are in effect at start. It then changes music and sound in Options and checks that the
 * record is rewritten when Options is left. The helper writes fields in the game's save order, so
 * expected and stored bytes compare exactly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SettingsTest
{
    // the settings record as DCWall.saveGame writes it: sound, music, language, hints, hints seen
    private static byte[] settings(int sound, int music, int language, int hints) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(sound);
        out.writeInt(music);
        out.writeInt(language);
        out.writeByte(hints);
        // The hints-seen part is 34 zero bytes, making the record 4+4+4+1+34 = 47 bytes long; any
        // other length fails the array compare.
        out.write(new byte[34]);
        return bytes.toByteArray();
    }

    @Test
    public void settingsAreReadBackAtStartAndSavedWhenOptionsAreLeft() throws Exception
    {
        // Sound 3, music 0, language 1 and hints on. The trial intro comes straight away because
        // the saved language skips the language menu.
        Phone.boot("s", settings(3, 0, 1, 1), "Trial-Launches: 10");
        Phone.waitFor(() -> DCWall.screen == 8, "the trial intro, with no language menu");
        assertEquals("fr", Device.getLanguage());
        assertFalse(Device.isMusicOn());
        Phone.toMainMenu();
        Phone.pick(7);
        Phone.waitFor(() -> DCWall.currentScreen == 5, "Options");
        assertEquals("hints on, as saved", 1, Phone.form().getToggle(7));
        Phone.pick(6);
        assertTrue(Device.isMusicOn());
        Phone.pick(4);
        assertEquals(0, Device.getSoundLevel());
        Phone.key(-7);
        Phone.waitFor(() -> DCWall.currentScreen == 2, "the main menu");
        // Leaving Options saves sound 0 and music 1, while language and hints stay as loaded.
        assertArrayEquals(settings(0, 1, 1, 1), Device.readRecord("s"));
    }
}
