/*
 * Tests Form's cursor, options, text wrapping and scrolling, and Label's frame timing, on forms
 * built directly once the phone has booted. update hands back a pick or command once, as {1, item
 * id} or {0, command}, and null otherwise.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Forms built here (the booted phone gives fonts, key actions and the marks), and Label's frames.
public class FormTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.boot();
        // Forms rely on the booted phone's fonts and key actions.
        Phone.waitFor(() -> DCWall.screen == 1, "the first menu");
    }

    static Form menu()
    {
        Form f = new Form();
        // Four rows, row 1 empty and row 3 greyed by state 1, so the cursor has two rows to skip.
        f.setup(0, 4, 0);
        f.addItem(0, 0, "a", null, 11);
        f.addItem(2, 0, "b", null, 12);
        f.addItem(3, 0, "c", null, 13);
        f.setItemState(3, 1);
        f.layout(176, 220);
        f.onEnter();
        return f;
    }

    @Test
    public void menuCursorSkipsAndWrapsAndPicks()
    {
        Form f = menu();
        // Type 0 is a press, type 1 a release; -2 steps down, -1 up, -5 fires.
        f.handleKey(-2, 0);
        assertEquals("empty row 1 skipped", 2, f.cursor);
        f.handleKey(-2, 0);
        assertEquals("greyed row 3 skipped, wraps", 0, f.cursor);
        // From row 0, -1 wraps up past greyed row 3 and empty row 1 to row 2, which -5 picks as
        // item 12.
        f.handleKey(-1, 0);
        f.handleKey(-5, 0);
        assertArrayEquals(new int[] {1, 12}, f.update(40));
        assertNull("the event comes once", f.update(40));
        // Type 3 delivers a command code: 0 acts as Select on the focused row, 5 comes back as {0,
        // 5}.
        f.handleKey(0, 3);
        assertArrayEquals("Select picks", new int[] {1, 12}, f.update(40));
        f.handleKey(5, 3);
        assertArrayEquals("other commands come back", new int[] {0, 5}, f.update(40));
    }

    @Test
    public void leftRightAndFireChangeAnOption()
    {
        Form f = menu();
        f.addOption(0, "Sound", null, new String[] {"Off", "On", "Loud"}, null, 106);
        // Starting on the last value, right wraps to 0, two lefts go 0, 2, 1, and fire steps on to
        // 2.
        f.setToggle(0, 2);
        f.layout(176, 220);
        f.handleKey(-4, 0);
        assertEquals("right wraps", 0, f.getToggle(0));
        assertArrayEquals(new int[] {1, 106}, f.update(40));
        f.handleKey(-3, 0);
        f.handleKey(-3, 0);
        assertEquals(1, f.getToggle(0));
        f.handleKey(-5, 0);
        assertEquals(2, f.getToggle(0));
        assertArrayEquals(new int[] {1, 106}, f.update(40));
        f.handleKey(-2, 0);
        f.handleKey(-4, 0);
        assertNull("left/right leave items alone", f.update(40));
    }

    @Test
    public void textWrapsAtBackslashNAndWidth()
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Form f = new Form();
        f.setup(1, 1, 0);
        f.setFont(font);
        f.addText(0, 1, "one two three\\nfour", (Image[])null, -1);
        // Room for "one two" only, so "three" wraps, and the backslash-n pair forces the break
        // before "four".
        f.layout(2 * Form.MARGIN + font.stringWidth("one two"), 220);
        assertArrayEquals(new Object[] {"one two", "three", "four"}, f.line);
    }

    @Test
    public void aHeldKeyScrollsATextPageEveryPauseMs()
    {
        Form f = new Form();
        f.setup(1, 1, 0);
        f.addText(0, 1, "1\\n2\\n3\\n4\\n5\\n6\\n7\\n8", (Image[])null, -1);
        // Too short for eight lines, so the page can scroll.
        f.layout(176, 80);
        f.handleKey(-2, 0);
        assertEquals(1, f.firstLine);
        f.update(f.pauseMs);
        assertEquals(2, f.firstLine);
        f.handleKey(-2, 1);
        f.update(1000);
        assertEquals("released", 2, f.firstLine);
        for(int i = 0; i < 9; i++)
            f.handleKey(-2, 0);
        assertTrue("stops at the end", f.firstLine < 7);
    }

    @Test
    public void labelStepsEvery100msLoopingOrStopping()
    {
        Label loop = new Label(new Image[3], true);
        Label stop = new Label(new Image[3], false);
        // Frames step every 100 ms: 99 ms stays on 0, one more ms gives 1, 200 more reach 3, which
        // loops to 0; 500 ms stops the other on frame 2.
        loop.update(99);
        assertEquals(0, loop.frame);
        loop.update(1);
        assertEquals(1, loop.frame);
        loop.update(200);
        assertEquals("loops", 0, loop.frame);
        stop.update(500);
        assertEquals("stops on the last", 2, stop.frame);
    }
}
