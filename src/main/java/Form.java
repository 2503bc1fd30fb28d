/*
 * Lays out and draws a list of rows and turns key presses into events. setup allocates per-row
 * arrays and must come first. The add calls fill row slots, and layout then wraps every row into
 * the shared line and lineRow arrays, which handleKey, scrolling and paint all index, so layout
 * must run after the rows change and before those are used. Key handling queues at most one event,
 * which update hands out once and then clears. The static marks must be assigned before layout or
 * paint, because the widths and heights used there come from them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Every menu (kind 0), text page (1) and pop-up (2). Row slots are filled by index; empty slots are skipped.
public class Form
{

    /**
     * paint centres a line when alignment equals this value; setup defaults to LEFT.
     */
    public static final int ALIGN_DEFAULT = Graphics.HCENTER;

    // cursor mark beside the focused item
    public static Label cursorMark;

    // more above / more below
    public static Label moreAboveMark;

    public static Label moreBelowMark;

    // beside an option's value
    public static Label valueMark;

    // left / right end of the title bar
    public static Label titleLeftMark;

    public static Label titleRightMark;

    // the title bar picture
    public static String bannerPath = "/img/banner.png";

    // the key held on a text page, 0 = none
    public static int heldKey;

    /**
     * Index of the focused row, not of a wrapped line.
     */
    public int cursor;

    // first line shown
    public int firstLine;

    public int alignment;

    /**
     * In ms: while a key is held, update scrolls one line per interval.
     */
    public int pauseMs;

    // side margin; the more above / below marks sit in the right one
    static final int MARGIN = 10;

    private int kind;

    private int style;

    private int rows;

    // per row: 0 empty, 1 item, 2 text, 3 option (odd = can take the cursor)
    private int[] type;

    /**
     * Per row: the id carried in the {1, action} event that pick queues.
     */
    private int[] action;

    /**
     * Per row: any non-zero value keeps the cursor off the row, and 1 also draws it grey.
     */
    private int[] state;

    /**
     * Per option row: the index of the current choice in choices[row].
     */
    private int[] toggle;

    private String[] text;

    private Label[] icon;

    private Image[][] pics;

    private String[][] choices;

    private String title;

    private Label header;

    private Font font;

    /**
     * Command per soft-key side, -1 for none; show copies these to Device.
     */
    private int[] soft = new int[2];

    /**
     * The event waiting for update: {0, key} or {1, action}.
     */
    private int[] event;

    /**
     * ms accumulated since the last repeated scroll.
     */
    private int held;

    // set by layout: size, title bar and list top, list height, wrapped lines (String or a row's Image[])
    private int w;

    private int h;

    private int bar;

    private int top;

    private int view;

    Object[] line;

    /**
     * For each wrapped line, the row it belongs to; item drawing and cursor scrolling use it to
     * find a row's lines.
     */
    private int[] lineRow;

    /**
     * Clears all rows and settings. Row indexes passed to the add calls must be below rows.
     */
    public void setup(int kind, int rows, int style)
    {
        this.kind = kind;
        this.rows = rows;
        this.style = style;
        type = new int[rows];
        action = new int[rows];
        state = new int[rows];
        toggle = new int[rows];
        text = new String[rows];
        icon = new Label[rows];
        pics = new Image[rows][];
        choices = new String[rows][];
        title = null;
        header = null;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        soft[0] = soft[1] = -1;
        cursor = firstLine = 0;
        alignment = Graphics.LEFT;
        pauseMs = 200;
        event = null;
    }

    // the callers give no title image, no header caption and no choice icons: those are not drawn
    public void setTitle(String text, Image image)
    {
        title = text;
    }

    /**
     * type is kind + 1, so kind 0 makes an item (1), 1 text (2) and 2 an option (3).
     */
    public void addItem(int row, int kind, String text, Label icon, int action)
    {
        type[row] = kind + 1;
        this.text[row] = text;
        this.icon[row] = icon;
        this.action[row] = action;
        // The cursor jumps to this row only while the current cursor row cannot take focus. In
        // effect, it lands on the first focusable row added.
        if(!focusable(cursor))
            cursor = row;
    }

    /**
     * The row's pictures become one line of their own, placed before the row's text.
     */
    public void addText(int row, int kind, String text, Image[] images, int action)
    {
        type[row] = kind + 1;
        this.text[row] = text;
        pics[row] = images;
        this.action[row] = action;
    }

    /**
     * Only the label is kept; it is drawn centred below the title.
     */
    public void addImage(String caption, Label image, int anchor)
    {
        header = image;
    }

    public void addOption(int row, String text, Label icon, String[] choices, Image[] choiceIcons, int action)
    {
        addItem(row, 2, text, icon, action);
        this.choices[row] = choices;
    }

    public void setToggle(int row, int v)
    {
        toggle[row] = v;
    }

    public int getToggle(int row)
    {
        return toggle[row];
    }

    public void setItemState(int row, int s)
    {
        state[row] = s;
    }

    public void setLayout(int command, int side)
    {
        soft[side] = command;
    }

    public void setFont(Font f)
    {
        font = f;
    }

    /**
     * Example: h = 320, a title font 16 high and no banner give bar = 20 and top = 22. With a
     * small font 14 high, view = 320 - 22 - 14 - 4 = 280 px for lines.
     */
    public void layout(int w, int h)
    {
        this.w = w;
        this.h = h;
        bar = 0;
        if(title != null)
        {
            // The bar has 2 px of padding above and below the title. In style 0 it also grows to
            // the banner picture's height.
            bar = titleFont().getHeight() + 4;
            if(style == 0 && Banner.current != null)
                bar = Math.max(bar, Banner.current.image.getHeight());
        }
        top = bar + 2;
        if(header != null)
            top += header.height() + 4;
        view = h - top - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 4;
        Vector lines = new Vector();
        Vector owners = new Vector();
        for(int r = 0; r < rows; r++)
        {
            // A row can add a picture line and then text lines. The owners loop below tags them
            // all with r.
            if(pics[r] != null)
                lines.addElement(pics[r]);
            if(text[r] != null)
            {
                int vw = 0;
                // Option rows reserve room for their widest choice plus the value mark and 4 px,
                // so their text wraps before the value column.
                if(type[r] == 3)
                    for(int t = 0; t < choices[r].length; t++)
                        vw = Math.max(vw, valueWidth(r, t) + valueMark.width() + 4);
                wrap(text[r], w - 2 * MARGIN - indent(r) - vw, lines);
            }
            // Pads owners so every line added for this row maps back to r; rows that add nothing
            // add no entries.
            while(owners.size() < lines.size())
                owners.addElement(new Integer(r));
        }
        line = new Object[lines.size()];
        lines.copyInto(line);
        lineRow = new int[line.length];
        for(int i = 0; i < line.length; i++)
            lineRow[i] = ((Integer)owners.elementAt(i)).intValue();
    }

    // breaks at the two characters \n and at spaces
    private void wrap(String s, int width, Vector out)
    {
        // Each pass handles one segment up to the next literal backslash-n, and p becomes -1 after
        // the last one. A trailing backslash-n therefore adds an empty line.
        for(int p = 0; p >= 0;)
        {
            int end = s.indexOf("\\n", p);
            int next = end < 0 ? -1 : end + 2;
            if(end < 0)
                end = s.length();
            int start = p;
            int space = -1;
            // i == end acts as a final break point. When the text from start to this break is too
            // wide and an earlier space exists, the line is cut at that space. Example: if "aaa
            // bbb" fits but "aaa bbb ccc" does not, the output is "aaa bbb" then "ccc". A single
            // word wider than width stays whole on its line.
            for(int i = p; i <= end; i++)
                if(i == end || s.charAt(i) == ' ')
                {
                    if(space >= start && font.substringWidth(s, start, i - start) > width)
                    {
                        out.addElement(s.substring(start, space));
                        start = space + 1;
                    }
                    space = i;
                }
            out.addElement(s.substring(start, end));
            p = next;
        }
    }

    /**
     * Clears both sides in Device before setting this form's commands, so a side this form leaves
     * empty shows nothing.
     */
    public void show()
    {
        Device.reset();
        for(int side = 0; side < 2; side++)
            if(soft[side] >= 0)
                Device.showCommand(soft[side], side);
    }

    /**
     * Putting the cursor on the last row and moving by 1 wraps to row 0 first, so the cursor ends
     * on the first focusable row.
     */
    public void onEnter()
    {
        cursor = rows - 1;
        move(1);
        firstLine = 0;
    }

    /**
     * keyType 0 is a press and the only type that navigates. Type 1 clears the held scroll key.
     * Type 3 picks the focused row when a menu gets key 0, and otherwise queues {0, key}.
     */
    public void handleKey(int key, int keyType)
    {
        if(keyType == 1)
            heldKey = 0;
        if(keyType == 3)
        {
            if(kind == 0 && key == 0)
                pick(1);
            else
                event = new int[] {0, key};
        }
        if(keyType != 0)
            return;
        // Keys are compared as number keys after Device.getAction, so arrows and the keys 2, 4, 5,
        // 6 and 8 act alike.
        int a = Device.getAction(key);
        if(kind != 0)
        {
            if(a == Canvas.KEY_NUM2 || a == Canvas.KEY_NUM8)
            {
                heldKey = a;
                held = 0;
                scroll(a);
            }
        } else
        if(a == Canvas.KEY_NUM2 || a == Canvas.KEY_NUM8)
        {
            move(a == Canvas.KEY_NUM2 ? -1 : 1);
            // scroll so that the focused item's lines are shown
            int first = -1;
            int last = 0;
            // Finds the span of lines belonging to the focused row; first stays -1 if the row has
            // none.
            for(int i = 0; i < line.length; i++)
                if(lineRow[i] == cursor)
                {
                    if(first < 0)
                        first = i;
                    last = i + 1;
                }
            // Scrolls up when the focused item starts above the view, for example after wrapping
            // from the last item to the first.
            if(first >= 0 && first < firstLine)
                firstLine = first;
            // Scrolls down one line at a time until the lines from firstLine through the item's
            // last line fit in view, but never past the item's first line.
            while(firstLine < first && span(firstLine, last) > view)
                firstLine++;
        } else
        if(a == Canvas.KEY_NUM5)
            pick(1);
        else
        if((a == Canvas.KEY_NUM4 || a == Canvas.KEY_NUM6) && type[cursor] == 3)
            pick(a == Canvas.KEY_NUM4 ? -1 : 1);
    }

    /**
     * On a non-menu form, whole intervals are consumed. With pauseMs 200 and elapsed 450, it
     * scrolls twice and keeps 50 ms for the next call.
     */
    public int[] update(int elapsed)
    {
        // Menus only animate the focused row's icon.
        if(kind == 0)
        {
            if(icon[cursor] != null)
                icon[cursor].update(elapsed);
        } else
        if(heldKey != 0)
            for(held += elapsed; held >= pauseMs; held -= pauseMs)
                scroll(heldKey);
        // The event is returned once and then cleared, so each key produces at most one event.
        int[] e = event;
        event = null;
        return e;
    }

    // d: the step of an option's value
    private void pick(int d)
    {
        // Steps the choice with wrap-around. With 3 choices, at 0 and d = -1: (0 - 1 + 3) % 3 = 2.
        if(type[cursor] == 3)
            toggle[cursor] = (toggle[cursor] + d + choices[cursor].length) % choices[cursor].length;
        // An event is queued for every kind of row, including items and left or right on options.
        event = new int[] {1, action[cursor]};
    }

    /**
     * Only items (1) and options (3) have odd types; text rows and empty slots never take the
     * cursor.
     */
    private boolean focusable(int r)
    {
        return (type[r] & 1) == 1 && state[r] == 0;
    }

    // to the next item that can take the cursor, wrapping
    private void move(int d)
    {
        // Tries at most rows steps. If no row can take focus, the cursor comes back to where it
        // started.
        for(int i = 0; i < rows; i++)
            if(focusable(cursor = (cursor + d + rows) % rows))
                break;
        // Restarts the newly focused icon's animation from its first frame.
        if(icon[cursor] != null)
            icon[cursor].setFrame(0);
    }

    private void scroll(int a)
    {
        if(a == Canvas.KEY_NUM2 && firstLine > 0)
            firstLine--;
        // Scrolling down stops once the remaining lines fit, so the last line cannot rise above
        // the bottom of the view.
        if(a == Canvas.KEY_NUM8 && span(firstLine, line.length) > view)
            firstLine++;
    }

    private int span(int from, int to)
    {
        int s = 0;
        while(from < to)
            s += lineH(from++);
        return s;
    }

    /**
     * A picture line is as tall as its tallest picture. A text line is the font height, or the row
     * icon's height if that is taller, on every line of the row. Each line gets 2 px of spacing.
     */
    private int lineH(int i)
    {
        int lh = font.getHeight();
        if(line[i] instanceof Image[])
        {
            Image[] p = (Image[])line[i];
            lh = 0;
            for(int k = 0; k < p.length; k++)
                lh = Math.max(lh, p[k].getHeight());
        } else
        if(icon[lineRow[i]] != null)
            lh = Math.max(lh, icon[lineRow[i]].height());
        return lh + 2;
    }

    // room for the cursor mark and the icon left of an item's text
    private int indent(int r)
    {
        // Text rows and empty slots get no indent, so their lines carry no cursor mark or icon.
        if((type[r] & 1) == 0)
            return 0;
        return cursorMark.width() + 2 + (icon[r] == null ? 0 : icon[r].width() + 2);
    }

    private int valueWidth(int r, int t)
    {
        return font.stringWidth(choices[r][t]);
    }

    /**
     * Uses the Banner's font style, or bold when no Banner exists.
     */
    private static Font titleFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Banner.current == null ? Font.STYLE_BOLD : Banner.current.fontStyle, Font.SIZE_MEDIUM);
    }

    public static void paintBackground(Graphics g)
    {
        g.setColor(0x10306a);
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
    }

    public void paint(Graphics g, int x, int y)
    {
        // Style 3 draws dark text on a light box, and other styles draw light text. Only style 0
        // fills the whole screen; the others fill just the form's box, and style 1 adds a border.
        int fg = style == 3 ? 0x202020 : 0xffffff;
        if(style == 0)
            paintBackground(g);
        else
        {
            g.setColor(style == 3 ? 0xffffff : 0x182848);
            g.fillRect(x, y, w, h);
            g.setColor(fg);
            if(style == 1)
                g.drawRect(x, y, w - 1, h - 1);
        }
        if(title != null)
        {
            Font tf = titleFont();
            if(style == 0)
            {
                // the bar spans the screen: the Banner picture tiled, the marks at its ends
                int sw = Device.getWidth();
                Banner b = Banner.current;
                g.setColor(0x203050);
                g.fillRect(0, y, sw, bar);
                if(b != null)
                    for(int bx = 0; bx < sw; bx += b.image.getWidth())
                        g.drawImage(b.image, bx, y, Graphics.TOP | Graphics.LEFT);
                titleLeftMark.draw(g, titleLeftMark.width() / 2 + 2, y + bar / 2);
                titleRightMark.draw(g, sw - titleRightMark.width() / 2 - 2, y + bar / 2);
                g.setColor(b == null ? 0xffffff : b.colour);
            }
            g.setFont(tf);
            g.drawString(title, x + w / 2, y + (bar - tf.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        int fh = font.getHeight();
        // the header picture, centred (the only anchor the callers use)
        if(header != null)
            header.draw(g, x + w / 2, y + bar + 4 + header.height() / 2);
        g.setFont(font);
        int ty = y + top;
        int bottom = ty + view;
        int i = firstLine;
        // Draws only lines that fit completely above bottom. i stops at the first line not drawn,
        // and the more-below test uses that.
        for(; i < line.length && ty + lineH(i) <= bottom; i++)
        {
            int r = lineRow[i];
            int lh = lineH(i);
            int cy = ty + lh / 2;
            if(line[i] instanceof Image[])
            {
                // a row's pictures side by side, centred
                Image[] p = (Image[])line[i];
                int pw = 0;
                for(int k = 0; k < p.length; k++)
                    pw += p[k].getWidth() + 2;
                for(int k = 0, px = x + (w - pw) / 2 + 1; k < p.length; px += p[k++].getWidth() + 2)
                    g.drawImage(p[k], px, cy, Graphics.LEFT | Graphics.VCENTER);
            } else
            {
                String s = (String)line[i];
                int in = indent(r);
                // When centred, the indent is included in the width being centred, so the mark,
                // icon and text are centred together.
                int bx = alignment == ALIGN_DEFAULT ? x + (w - in - font.stringWidth(s)) / 2 : x + MARGIN;
                g.setColor(state[r] == 1 ? 0x808080 : fg);
                // A line is an item's first when the line before it belongs to another row; only
                // that line gets the cursor mark, icon and value.
                if(in > 0 && (i == 0 || lineRow[i - 1] != r))
                {
                    // an item's first line: cursor mark, icon, option value at the right
                    if(r == cursor)
                        cursorMark.draw(g, bx + cursorMark.width() / 2, cy);
                    if(icon[r] != null)
                        icon[r].draw(g, bx + in - 2 - icon[r].width() / 2, cy);
                    if(type[r] == 3)
                    {
                        int t = toggle[r];
                        int vx = x + w - MARGIN;
                        g.drawString(choices[r][t], vx, cy - fh / 2, Graphics.TOP | Graphics.RIGHT);
                        // The value mark sits just left of the right-aligned choice text.
                        valueMark.draw(g, vx - valueWidth(r, t) - 2 - valueMark.width() / 2, cy);
                    }
                }
                g.drawString(s, bx + in, cy - fh / 2, Graphics.TOP | Graphics.LEFT);
            }
            ty += lh;
        }
        // The more-above mark shows whenever the view has scrolled.
        if(firstLine > 0)
            moreAboveMark.draw(g, x + w - MARGIN / 2, y + top + moreAboveMark.height() / 2);
        // The more-below mark shows when some line did not fit.
        if(i < line.length)
            moreBelowMark.draw(g, x + w - MARGIN / 2, bottom - moreBelowMark.height() / 2);
    }
}
