/*
 * Builds every picture the game shows at run time with Graphics calls and draws the play screen
 * from them. init makes the digit labels and the menu icons, makePictures builds the wall, paddle,
 * ball and attract pictures only when missing, and clear drops them for rebuilding. drawGame
 * paints a cached backdrop (gradient, score strip and wall) that is repainted only when first made
 * or after reset, then draws items, paddle, ball and the score text over it. drawScaled draws
 * numbers from a digit label at any size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the game; every picture is drawn here with Graphics (no image files).
public class Renderer
{
    /**
     * Ten frames each, frame d showing digit d.
     */
    public static Label digitImage, darkDigitImage;
    public static Image[][] entryIcons;
    public static Label[] sprites;
    static Image[] brickImages;
    static Image paddle, ball, backdrop;
    /**
     * While false, drawGame reuses the backdrop as it is, so changes to the wall show only after
     * reset.
     */
    static boolean stale;

    public static void init(int w, int h)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Two pixels wider than a zero so neighbouring digits do not touch.
        int fw = font.stringWidth("0") + 2;
        int fh = font.getHeight();
        Image[] white = new Image[10];
        Image[] black = new Image[10];
        for(int d = 0; d < 10; d++)
        {
            // Each digit is drawn white on black, then mask turns it into a white and a black
            // picture of the same shape.
            Image m = Image.createImage(fw, fh);
            Graphics g = m.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, fw, fh);
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawChar((char)('0' + d), fw / 2, 0, Graphics.TOP | Graphics.HCENTER);
            white[d] = mask(m, 0xffffff);
            black[d] = mask(m, 0);
        }
        digitImage = new Label(white, false);
        darkDigitImage = new Label(black, false);
        // Slots 2 and 13 stay null; the 18 kinds fill 3 to 12 and 14 to 21, so kind 9 goes to 12,
        // kind 10 to 14 and kind 17 to 21.
        entryIcons = new Image[22][];
        entryIcons[0] = new Image[] {brick(32, 6, 0xe0e0e0)};
        entryIcons[1] = new Image[] {ballImage(5)};
        for(int k = 0; k < 18; k++)
            entryIcons[k < 10 ? k + 3 : k + 4] = new Image[] {brick(24, 12, GameState.KINDS[k])};
    }

    // Picture set i, if missing: 0 bricks, 1 the attract's sprites, 2 paddle, 3 ball.
    public static void makePictures(int i)
    {
        // One pixel smaller than the cell each way, leaving a gap line between neighbours.
        if(i == 0 && brickImages == null)
        {
            brickImages = new Image[18];
            for(int k = 0; k < 18; k++)
                brickImages[k] = brick(GameState.bw - 1, GameState.bh - 1, GameState.KINDS[k]);
        }
        if(i == 1 && sprites == null)
            sprites = new Label[] {
                new Label(new Image[] {brick(25, 31, 0xc04030)}, false), new Label(new Image[] {brick(25, 15, 0xd08040)}, false)
            };
        if(i == 2 && paddle == null)
            paddle = brick(GameState.pw, GameState.ph, 0xe0e0e0);
        if(i == 3 && ball == null)
            ball = ballImage(GameState.r);
    }

    public static void clear()
    {
        brickImages = null;
        sprites = null;
        // Dropping the backdrop makes drawGame build a new one at the size it is then given.
        paddle = ball = backdrop = null;
    }

    public static void reset()
    {
        stale = true;
    }

    public static void drawGame(Graphics g, int w, int h)
    {
        makePictures(0);
        makePictures(2);
        makePictures(3);
        if(backdrop == null)
        {
            backdrop = Image.createImage(w, h);
            stale = true;
        }
        if(stale)
        {
            Graphics b = backdrop.getGraphics();
            for(int y = 0; y < h; y += 4)
            {
                // Blue-only bands 4 pixels tall, from 0x10 at the top towards 0x60; with h 220 the
                // band at y 110 is 0x10 + 0x28 = 0x38.
                b.setColor(0x10 + y * 0x50 / h);
                b.fillRect(0, y, w, 4);
            }
            b.setColor(0x303050);
            b.fillRect(0, 0, w, GameState.top);
            for(int i = 0; i < GameState.bricks.length; i++)
                if(GameState.bricks[i] != 0)
                {
                    // A cell holds 0 when empty, else its kind plus one; cells run 8 to a row, so
                    // cell 10 is column 2 of row 1.
                    int k = GameState.bricks[i] - 1;
                    int x = GameState.x0 + i % 8 * GameState.bw;
                    int y = GameState.wallTop + i / 8 * GameState.bh;
                    b.drawImage(brickImages[k], x, y, Graphics.TOP | Graphics.LEFT);
                    // a crack per hit taken
                    b.setColor(0);
                    // Bits 24 to 27 of the kind give its full hit count; one line per hit taken,
                    // at quarter steps: full count 2 with 1 left draws one line at bw / 2.
                    for(int c = GameState.hitsLeft[i]; c < (GameState.KINDS[k] >> 24 & 15); c++)
                        b.drawLine(x + GameState.bw * (c + 1) / 4, y, x + GameState.bw * (c + 1) / 4 - 2, y + GameState.bh - 2);
                }
            stale = false;
        }
        g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        int r = GameState.r;
        for(int i = 0; i < 8; i++)
            if(GameState.itemKind[i] != 0)
            {
                // Item positions are 16.16 fixed point.
                int x = GameState.itemX[i] >> 16;
                int y = GameState.itemY[i] >> 16;
                if(GameState.itemKind[i] == 1)
                {
                    g.setColor(0xffd700);
                    g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
                } else
                if(GameState.itemKind[i] == 2)
                {
                    g.setColor(0xff8000);
                    g.fillRect(x - r, y - r / 2, 2 * r, r);
                } else
                {
                    g.setColor(0x40ffff);
                    g.fillTriangle(x - r, y, x + r, y, x, y + 2 * r);
                }
            }
        // px is fixed point, but py is already in pixels.
        g.drawImage(paddle, GameState.px >> 16, GameState.py, Graphics.TOP | Graphics.HCENTER);
        if(GameState.subState != 3)
            g.drawImage(ball, GameState.bx >> 16, GameState.by >> 16, Graphics.VCENTER | Graphics.HCENTER);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xffffff);
        int y = (GameState.top - font.getHeight()) / 2;
        g.drawString(String.valueOf(GameState.score), 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(GameState.level + 1), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(GameState.savedLives), w - 2, y, Graphics.TOP | Graphics.RIGHT);
        // The ball icon sits left of the lives count, one digit's width plus 6 pixels in from the
        // edge.
        g.drawImage(ball, w - 6 - font.stringWidth("9") - r, GameState.top / 2, Graphics.VCENTER | Graphics.HCENTER);
        // scale 512 draws the wall number at twice the digits' size, centred on the screen.
        if(GameState.subState == 1)
            drawScaled(g, digitImage, w / 2, h / 2, GameState.level + 1, 512, false, true);
    }

    // Draws number's digits from label's frames at scale / 256 (nearest pixel), centred on x unless fromLeft,
    // centred on y if middle (else y is the top).
    public static void drawScaled(Graphics g, Label label, int x, int y, int number, int scale, boolean fromLeft, boolean middle)
    {
        // Characters index the frames by digit value, so number must not be negative.
        String s = String.valueOf(number);
        int fw = label.frames[0].getWidth();
        int fh = label.frames[0].getHeight();
        // With fw 12 and scale 512, dw is 24.
        int dw = fw * scale >> 8;
        int dh = fh * scale >> 8;
        if(!fromLeft)
            x -= dw * s.length() / 2;
        if(middle)
            y -= dh / 2;
        int[] src = new int[fw * fh];
        int[] dst = new int[dw * dh];
        for(int n = 0; n < s.length(); n++)
        {
            Image f = label.frames[s.charAt(n) - '0'];
            if(scale == 256)
            {
                g.drawImage(f, x, y, Graphics.TOP | Graphics.LEFT);
            } else
            {
                f.getRGB(src, 0, fw, 0, 0, fw, fh);
                for(int j = 0; j < dh; j++)
                    for(int i = 0; i < dw; i++)
                        dst[j * dw + i] = src[(j << 8) / scale * fw + (i << 8) / scale];
                g.drawImage(Image.createRGBImage(dst, dw, dh, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += dw;
        }
    }

    // A bevelled brick of colour c (its low 24 bits).
    static Image brick(int w, int h, int c)
    {
        Image m = Image.createImage(w, h);
        Graphics g = m.getGraphics();
        c &= 0xffffff;
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        // Halving each channel, masked so no bit spills into the next, then adding 0x80 lightens
        // the top and left edges: 0xe0e0e0 gives 0xf0f0f0, and the plain half, 0x707070, shades
        // the other two.
        g.setColor((c >> 1 & 0x7f7f7f) + 0x808080);
        g.drawLine(0, 0, w - 1, 0);
        g.drawLine(0, 0, 0, h - 1);
        g.setColor(c >> 1 & 0x7f7f7f);
        g.drawLine(0, h - 1, w - 1, h - 1);
        g.drawLine(w - 1, 0, w - 1, h - 1);
        return m;
    }

    // A white ball of radius r on a transparent square.
    static Image ballImage(int r)
    {
        // The odd side keeps the disc centred on one pixel; r 5 gives 11 by 11.
        Image m = Image.createImage(2 * r + 1, 2 * r + 1);
        Graphics g = m.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 2 * r + 1, 2 * r + 1);
        g.setColor(0xffffff);
        g.fillArc(0, 0, 2 * r + 1, 2 * r + 1, 0, 360);
        return mask(m, 0xffffff);
    }

    // White-on-black drawing m as colour c with the white as opacity.
    static Image mask(Image m, int c)
    {
        int w = m.getWidth();
        int h = m.getHeight();
        int[] p = new int[w * h];
        m.getRGB(p, 0, w, 0, 0, w, h);
        for(int i = 0; i < p.length; i++)
            p[i] = (p[i] & 0xff) << 24 | c;
        return Image.createRGBImage(p, w, h, true);
    }
}
