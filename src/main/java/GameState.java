/*
 * A single-player brick game held entirely in static state. setSize derives pixel geometry from
 * the screen, setLevel builds a mirrored wall from a seed taken from the level number, and
 * tickTimer is called with elapsed ms to move the paddle, falling items and ball. subState drives
 * the flow: 1 waits out hold, 2 keeps the ball on the paddle until fire, 3 pauses after a lost
 * ball, and 4 is flight. prepare must run before any launch, because aim reads the sine table it
 * fills.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

// The brick-wall game: wall, paddle, ball, items, score. Positions and speeds are 16.16 fixed point.
public class GameState
{
    /**
     * Public counters read and reset elsewhere: hits counts destroyed bricks, misses lost balls,
     * shots launches, and combos triples.
     */
    public static int score, savedLives, subState, subPhase;
    public static boolean levelDone, gameOver, audioOn, resultPending;
    public static int hits, misses, shots, deaths, combos, coins, keys, gems, furthestWall, wallsCleared, games;
    public static boolean[] entriesMet = new boolean[22];
    public static int music = 65552;
    public static int[] preloadIds = {65552, 65553, 65554, 65555};

    // Brick kinds (encyclopedia entries 3..12, 14..21): 0xDHRRGGBB, D drop (1 coin, 2 key, 3 gem), H hits (0 steel).
    static final int[] KINDS =
    {
        0x01C0704A, 0x11E02020, 0x01B0E0F0, 0x02808080, 0x11FFD020, 0x035A6A7A, 0x00A8B0B8, 0x228040C0, 0x3330C060,
        0x01D8F4FF, 0x12C87533, 0x3200A86B, 0x13E8E4DC, 0x33C0103A, 0x036E6460, 0x22C8C8D0, 0x019A6B3A, 0x32E0B0FF
    };
    // Hint slot of each encyclopedia entry (DCWall's hintTextIds index whose text is the entry's).
    static final int[] HINTS = {8, 9, -1, 14, 3, 7, 4, 6, 10, 17, 5, 11, 18, -1, 20, 21, 22, 23, 24, 26, 27, 28};

    /**
     * Pixel geometry set by setSize: 8 brick columns of width bw starting at x0, rows of height bh
     * from wallTop, and a paddle of size pw by ph at height py. r is the ball radius.
     */
    static int w, h, top, wallTop, bw, bh, x0, pw, ph, py, r;
    static int level, rows, speed, hold, held, chain;
    static int[] bricks, hitsLeft;  // bricks: kind + 1, 0 empty
    static int px, bx, by, vx, vy;
    static int[] itemKind = new int[8], itemX = new int[8], itemY = new int[8];
    static int[] sinTable = new int[256];
    static Random rnd;

    /**
     * Must run before setLevel, because setLevel places the paddle and sets speed from these
     * sizes.
     */
    public static void setSize(int width, int height)
    {
        w = width;
        h = height;
        top = h / 10;
        bw = w / 8;
        // x0 centres the 8 columns. For w = 250, bw = 31 and x0 = (250 - 248) / 2 = 1.
        x0 = (w - 8 * bw) / 2;
        bh = h / 24;
        wallTop = top + 2 * bh;
        pw = w / 5;
        ph = Math.max(4, h / 40);
        py = h - h / 8;
        r = Math.max(2, w / 60);
    }

    public static void init()
    {
        score = 0;
        hold = 0;
        levelDone = gameOver = false;
        savedLives = 5;
    }

    /**
     * The wall depends only on n, so a given level always has the same layout.
     */
    public static void setLevel(int n)
    {
        level = n;
        levelDone = gameOver = false;
        furthestWall = Math.max(furthestWall, n + 1);
        // The row count cycles 4 to 8 as the level rises.
        rows = 4 + n % 5;
        bricks = new int[rows * 8];
        hitsLeft = new int[rows * 8];
        // One more brick kind every three levels, capped at the table's size.
        int kinds = Math.min(KINDS.length, 1 + n / 3);
        // Plain int arithmetic in a linear congruential step; overflow wraps, and >>> 16 keeps v
        // non-negative, so the index below is never negative.
        int s = n * 7919 + 1;
        for(int i = 0; i < rows * 4; i++)
        {
            s = s * 1103515245 + 12345;
            int v = s >>> 16;
            // Level 0 has no gaps; from level 1 about one draw in eight leaves a gap.
            if(n > 0 && (v & 7) == 0)
                continue;
            int row = i / 4 * 8;
            int k = (v >> 3) % kinds;
            // Each draw fills column i % 4 and its mirror 7 - i % 4, so the wall is symmetric. On
            // level 0 every brick is kind 0 (0x01C0704A: D 0, no drop; H 1, one hit).
            bricks[row + i % 4] = bricks[row + 7 - i % 4] = k + 1;
            hitsLeft[row + i % 4] = hitsLeft[row + 7 - i % 4] = KINDS[k] >> 24 & 15;
        }
        // If only steel or no bricks were drawn, the top-left cell becomes kind 0 so the level can
        // still be cleared.
        if(!breakableLeft())
        {
            bricks[0] = 1;
            hitsLeft[0] = 1;
        }
        // Ball speed in 16.16 px per ms. For h = 320 on level 0, (320 << 16) / 1000 = 20971, times
        // 50 / 100 gives 10485, about 0.16 px/ms. Each level adds 1% of h per second.
        speed = (h << 16) / 1000 * (50 + n) / 100;
        for(int i = 0; i < 8; i++)
            itemKind[i] = 0;
        // Centres the paddle: w << 15 is w / 2 in 16.16.
        px = w << 15;
        // Waits in state 1 only when time was added with addTime; otherwise the ball is ready to
        // launch at once.
        setSub(hold > 0 ? 1 : 2);
        Renderer.reset();
        Device.playSound(music, -1);
    }

    public static void addTime(int ms)
    {
        hold += ms;
    }

    public static void reset()
    {
        held = 0;
    }

    public static void onInput(int type, int action)
    {
        // Bit 1 is left (4) and bit 2 is right (6). Type 0 sets the bit and any other type clears
        // it.
        int bit = action == Canvas.KEY_NUM4 ? 1 : action == Canvas.KEY_NUM6 ? 2 : 0;
        if(type == 0)
        {
            held |= bit;
            // A launch goes 16 steps (of 256 per turn) left of vertical when left is held,
            // otherwise right.
            if(action == Canvas.KEY_NUM5 && subState == 2)
            {
                shots++;
                chain = 0;
                aim((held & 1) != 0 ? -16 : 16);
                setSub(4);
            }
        } else
        {
            held &= ~bit;
        }
    }

    /**
     * step is elapsed ms, added to subPhase.
     */
    public static void tickTimer(int step)
    {
        subPhase += step;
        if(subState == 1)
        {
            // State 1 returns early, so the paddle and items stay still until hold runs out.
            if(subPhase >= hold)
            {
                hold = 0;
                setSub(2);
            }
            return;
        }
        // A lost ball pauses 1000 ms. With no lives left the game ends; otherwise the ball goes
        // back to the paddle. Before the 1000 ms are up, the paddle and items keep moving.
        if(subState == 3 && subPhase >= 1000)
        {
            if(savedLives <= 0)
            {
                gameOver = true;
                deaths++;
                return;
            }
            setSub(2);
        }
        // (held >> 1) - (held & 1) is +1 for right, -1 for left and 0 for both or neither. The
        // paddle covers the screen width per second.
        px += ((held >> 1) - (held & 1)) * ((w << 16) / 1000) * step;
        // Clamps the paddle centre so the whole paddle stays on screen.
        px = Math.max(pw << 15, Math.min((w << 16) - (pw << 15), px));
        for(int i = 0; i < 8; i++)
            if(itemKind[i] != 0)
            {
                // Items fall the screen height every 3 seconds.
                itemY[i] += (h << 16) / 3000 * step;
                int y = itemY[i] >> 16;
                // Caught when the item's edge overlaps the paddle's height and its centre is
                // within half the paddle plus r horizontally; an item falling below the screen is
                // dropped.
                if(y + r >= py && y - r <= py + ph && Math.abs(itemX[i] - px) <= (pw / 2 + r) << 16)
                {
                    if(itemKind[i] == 1)
                    {
                        coins++;
                        score += 100;
                    } else
                    if(itemKind[i] == 2)
                    {
                        keys++;
                        savedLives = Math.min(9, savedLives + 1);
                    } else
                    {
                        gems++;
                        score += 500;
                    }
                    Device.playSound(65554, 1);
                    itemKind[i] = 0;
                } else
                if(y > h)
                    itemKind[i] = 0;
            }
        // While waiting to launch, the ball rides on the paddle.
        if(subState == 2)
        {
            bx = px;
            by = py - r << 16;
            DCWall.showHint(0);
            DCWall.showHint(1);
        }
        if(subState == 4)
            DCWall.showHint(HINTS[1]);
        // Flight runs in steps of at most 5 ms, so a single move never jumps far. A 17 ms tick
        // becomes 5, 5, 5 and 2.
        for(int t = step; subState == 4 && t > 0; t -= 5)
            move(Math.min(t, 5));
    }

    // Moves the ball dt ms, one axis at a time, bouncing off walls, bricks and the paddle.
    static void move(int dt)
    {
        // Each axis moves and is tested on its own, so a collision reverses only that axis and the
        // failed move is undone.
        int rr = r << 16;
        bx += vx * dt;
        // The probe point is the ball's leading edge in x. Side walls and bricks both reverse vx.
        if(bx < rr && vx < 0 || bx > (w << 16) - rr && vx > 0 || hit(bx + (vx > 0 ? rr : -rr), by))
        {
            bx -= vx * dt;
            vx = -vx;
        }
        by += vy * dt;
        // The top wall and bricks reverse vy. Otherwise a falling ball that overlaps the paddle is
        // relaunched, and one past the bottom is lost.
        if(by < (top << 16) + rr && vy < 0 || hit(bx, by + (vy > 0 ? rr : -rr)))
        {
            by -= vy * dt;
            vy = -vy;
        } else
        if(vy > 0 && by + rr >= py << 16 && by < py + ph << 16 && Math.abs(bx - px) <= (pw / 2 + r) << 16)
        {
            chain = 0;
            // The angle follows where the ball meets the paddle, from -48 at one end to +48 at the
            // other. With pw = 48, an offset of 12 px gives 12 * 48 / 24 = 24.
            aim(Math.max(-48, Math.min(48, ((bx - px) >> 16) * 48 / (pw / 2))));
            DCWall.showHint(HINTS[0]);
        } else
        if(by > h + r << 16)
        {
            misses++;
            savedLives--;
            Device.playSound(65555, 1);
            setSub(3);
        }
    }

    // The ball leaves upwards at angle a (256 a turn, 0 straight up).
    static void aim(int a)
    {
        // sin gives 16.16. Shifting it down to 8 bits before multiplying by speed keeps the
        // product in range. a = 0 gives vx = 0 and vy = -speed.
        vx = (sin(a) >> 8) * speed >> 8;
        vy = -((sin(a + 64) >> 8) * speed >> 8);
    }

    // Hits the brick under point x, y (if any); true when there is one.
    static boolean hit(int x, int y)
    {
        // Converts the 16.16 point to a brick cell; anything outside the wall misses.
        int c = (x >> 16) - x0;
        int row = (y >> 16) - wallTop;
        if(c < 0 || row < 0 || c >= 8 * bw || row >= rows * bh)
            return false;
        int i = row / bh * 8 + c / bw;
        if(bricks[i] == 0)
            return false;
        int k = bricks[i] - 1;
        // Kinds 0 to 9 map to entries 3 to 12 and kinds 10 to 17 to entries 14 to 21, so k = 10
        // gives entry 14.
        int e = k < 10 ? k + 3 : k + 4;
        entriesMet[e] = true;
        DCWall.showHint(HINTS[e]);
        // steel bends the path a little, so the ball can't circle among steel for ever
        if((KINDS[k] >> 24 & 15) == 0)
        {
            // Adds speed / 64 to vx in the direction it already has, before move reverses vx.
            vx += vx < 0 ? -(speed >> 6) : speed >> 6;
            return true;
        }
        // The brick goes only when its hit count reaches zero, and scores 10 per hit it needed.
        if(--hitsLeft[i] == 0)
        {
            bricks[i] = 0;
            hits++;
            score += 10 * (KINDS[k] >> 24 & 15);
            Device.playSound(65553, 1);
            // Takes the first free item slot; if all 8 are busy nothing drops. Kind D = 0 leaves
            // the slot free.
            for(int j = 0; j < 8; j++)
                if(itemKind[j] == 0)
                {
                    itemKind[j] = KINDS[k] >>> 28;
                    itemX[j] = x0 + i % 8 * bw + bw / 2 << 16;
                    itemY[j] = wallTop + i / 8 * bh + bh / 2 << 16;
                    break;
                }
            // Every third brick destroyed since the last launch or paddle touch is a combo worth
            // 100.
            if(++chain == 3)
            {
                chain = 0;
                combos++;
                score += 100;
            }
            levelDone = !breakableLeft();
        }
        // Runs for every non-steel hit, including hits that leave the brick standing.
        Renderer.reset();
        return true;
    }

    /**
     * Steel bricks do not count, so a wall left with only steel is complete.
     */
    static boolean breakableLeft()
    {
        for(int i = 0; i < bricks.length; i++)
            if(bricks[i] != 0 && (KINDS[bricks[i] - 1] >> 24 & 15) != 0)
                return true;
        return false;
    }

    // Also puts the ball back on the paddle (it is not drawn while lost, and leaves from there).
    static void setSub(int s)
    {
        subState = s;
        subPhase = 0;
        bx = px;
        by = py - r << 16;
    }

    public static void prepare()
    {
        // 256 steps per turn, in 16.16: sinTable[64] is 65536 for straight up.
        for(int i = 0; i < 256; i++)
            sinTable[i] = (int)(Math.sin(i * Math.PI / 128) * 65536);
        // Entries 0 and 1 are marked as met from the start.
        entriesMet[0] = entriesMet[1] = true;
    }

    public static int sin(int a)
    {
        // & 255 wraps any angle, including negatives: -16 becomes 240.
        return sinTable[a & 255];
    }

    public static void seedRandom()
    {
        rnd = new Random(System.currentTimeMillis());
    }

    public static int random()
    {
        return rnd.nextInt();
    }

    public static void resetStats()
    {
        // Clears the lifetime counters; entriesMet, score and lives are untouched.
        hits = misses = shots = deaths = combos = coins = keys = gems = furthestWall = wallsCleared = games = 0;
    }
}
