import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite read from one pack block: palettes, modules (rectangles of palette indices), frames made
 * of modules, animations made of frames, and for the two fonts a glyph map. Module images are
 * built per palette, either ahead of time (buildCache) or on first paint, and kept in images; a
 * sprite given a pool (setPool) keeps its images in that pool's bounded, least recently used set.
 *
 * Byte layout of the block given to load (little-endian; u = unsigned, s = signed):
 * <pre>
 * u8  paletteCount P
 * u16 colourCount C
 * P * C * u32      palette p, colour k, as 0xAARRGGBB; a colour with alpha 0 or RGB 0xFF00FF
 *                  is transparent (colour 0 is normally 0x00000000)
 * u16 moduleCount M
 * M * { u16 width W, u16 height H, W*H * u8 palette index, row by row from the top left }
 * u16 frameCount F
 * F * { u8 partCount N,
 *       N * { u16 module, s16 x, s16 y, u8 flags },  x, y: top left of the module as drawn
 *                                                     with its flags, relative to the frame origin
 *       u8 rectCount R,
 *       R * { s16 x, s16 y, s16 w, s16 h } }          collision rectangles (rect 2 is the body)
 * u16 animCount A
 * A * { u16 aframeCount K,
 *       K * { u16 frame, u8 time, s16 x, s16 y, u8 flags } }  time in game ticks, x, y the
 *                                                     offset of the frame origin
 * </pre>
 * Flags everywhere: 1 flip X, 2 flip Y, 4 rotate 90 degrees clockwise, applied in that order
 * (the flips first). A part's flags apply before its frame's, an aframe's before the caller's.
 *
 * Glyph map of a font (the short[] of pack "/2" blocks 2 and 3, given to setCharMap):
 * [0] line height, [1] line spacing (added between lines), [2] char spacing (added after each
 * glyph), [3] width of a space or of a character that has no glyph, then pairs {char code, frame}
 * sorted by char code. A glyph frame is drawn with its origin at the top left of its cell and
 * advances the pen by its right edge (left + width) plus the char spacing. The current palette is
 * the text colour.
 *
 * Extra data (pack "/22", setExtraData): n * u32 ARGB, the colours that replace palette slot.
 *
 * A wrapped text layout (wrapText) is a short[]: [0] line count, then per line i
 * [3i+1] first char, [3i+2] width in pixels, [3i+3] end char (exclusive). '\n' ends a line.
 */
public class SpriteFrame {

    /** lcdui transforms for our flags 0..7 (flip X, flip Y, rotate 90, flips first). */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270};
    /** COMPOSE[a * 8 + b]: the flags of doing b first, then a. */
    private static final int[] COMPOSE = new int[64];

    static {
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                int[] ma = matrix(a);
                int[] mb = matrix(b);
                int[] m = {ma[0] * mb[0] + ma[1] * mb[2], ma[0] * mb[1] + ma[1] * mb[3],
                    ma[2] * mb[0] + ma[3] * mb[2], ma[2] * mb[1] + ma[3] * mb[3]};
                for (int c = 0; c < 8; c++) {
                    int[] mc = matrix(c);
                    if (mc[0] == m[0] && mc[1] == m[1] && mc[2] == m[2] && mc[3] == m[3]) {
                        COMPOSE[a * 8 + b] = c;
                    }
                }
            }
        }
    }

    /** The 2x2 matrix (row by row) of flags f: flips, then (x, y) to (-y, x) when rotated. */
    private static int[] matrix(int f) {
        int dx = (f & 1) != 0 ? -1 : 1;
        int dy = (f & 2) != 0 ? -1 : 1;
        return (f & 4) != 0 ? new int[]{0, -dy, dx, 0} : new int[]{dx, 0, 0, dy};
    }

    /** Paint skips a module lying wholly outside 0..viewWidth, 0..viewHeight (device pixels). */
    static int viewWidth = 240;
    static int viewHeight = 320;
    /** Set by Util's turned-frame renderer when the frame held key-colour pixels. */
    static boolean hasKeyColour;
    /** Width and height of the text last measured by measure. */
    static int textWidth;
    static int textHeight;
    /** The shared scratch buffer of tempBuffer. */
    static int[] scratch;
    private static int[] rgbOut;
    private static byte[] indexOut;

    /** Pools: capacity, and per entry the owning sprite and its key palette << 16 | module. */
    private static int[] poolSize;
    private static SpriteFrame[][] poolOwner;
    private static int[][] poolKey;
    private static int clock;

    int paletteCount;
    /** pixels[0][p] is palette p, ARGB. */
    int[][][] pixels;
    int moduleCount;
    private int[] moduleWidth;
    private int[] moduleHeight;
    /** Palette indices per module; null once freeRawData has run. */
    private byte[][] moduleData;
    /** Per frame 4 shorts per part: module, x, y, flags. */
    private short[][] frameParts;
    /** Per frame 4 shorts per rectangle: x, y, w, h. */
    private short[][] frameRects;
    private int[] frameLeft;
    private int[] frameTop;
    private int[] frameWidth;
    private int[] frameHeight;
    /** Per animation 5 shorts per aframe: frame, time, x, y, flags. */
    private short[][] aframes;
    /** images[p][m]: module m built with palette p; images[p] is null until p is used. */
    Image[][] images;
    private int[][] lastUse;
    /** Flip (1, 2) in which the images of each palette are stored; see mirrorX. */
    private int[] storedFlip;
    /** Palette built along with each palette, or -1; see setPivot. */
    private int[] pivot;
    private int pool = -1;
    private int palette;
    private short[] charMap;
    /** Free for the caller (Entity keeps bit 0x4000 here). */
    int flags;
    private int at;

    public SpriteFrame() {
    }

    // ---------------------------------------------------------------- loading

    private int u8(byte[] d) {
        return d[at++] & 0xff;
    }

    private int u16(byte[] d) {
        at += 2;
        return (d[at - 2] & 0xff) | (d[at - 1] & 0xff) << 8;
    }

    private short s16(byte[] d) {
        return (short) u16(d);
    }

    private static int s32(byte[] d, int i) {
        return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8 | (d[i + 2] & 0xff) << 16 | (d[i + 3] & 0xff) << 24;
    }

    /** Reads the sprite from one pack block laid out as the class comment says. */
    void load(byte[] d) {
        at = 0;
        paletteCount = u8(d);
        int colours = u16(d);
        pixels = new int[1][paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int k = 0; k < colours; k++) {
                pixels[0][p][k] = s32(d, at);
                at += 4;
            }
        }
        moduleCount = u16(d);
        moduleWidth = new int[moduleCount];
        moduleHeight = new int[moduleCount];
        moduleData = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidth[m] = u16(d);
            moduleHeight[m] = u16(d);
            moduleData[m] = new byte[moduleWidth[m] * moduleHeight[m]];
            System.arraycopy(d, at, moduleData[m], 0, moduleData[m].length);
            at += moduleData[m].length;
        }
        int frames = u16(d);
        frameParts = new short[frames][];
        frameRects = new short[frames][];
        frameLeft = new int[frames];
        frameTop = new int[frames];
        frameWidth = new int[frames];
        frameHeight = new int[frames];
        for (int f = 0; f < frames; f++) {
            short[] parts = frameParts[f] = new short[u8(d) * 4];
            int left = 0, top = 0, right = 0, bottom = 0;
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] = (short) u16(d);
                parts[i + 1] = s16(d);
                parts[i + 2] = s16(d);
                parts[i + 3] = (short) u8(d);
                boolean turned = (parts[i + 3] & 4) != 0;
                int w = turned ? moduleHeight[parts[i]] : moduleWidth[parts[i]];
                int h = turned ? moduleWidth[parts[i]] : moduleHeight[parts[i]];
                if (i == 0 || parts[i + 1] < left) left = parts[i + 1];
                if (i == 0 || parts[i + 2] < top) top = parts[i + 2];
                if (i == 0 || parts[i + 1] + w > right) right = parts[i + 1] + w;
                if (i == 0 || parts[i + 2] + h > bottom) bottom = parts[i + 2] + h;
            }
            frameLeft[f] = left;
            frameTop[f] = top;
            frameWidth[f] = right - left;
            frameHeight[f] = bottom - top;
            short[] rects = frameRects[f] = new short[u8(d) * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = s16(d);
            }
        }
        aframes = new short[u16(d)][];
        for (int a = 0; a < aframes.length; a++) {
            short[] af = aframes[a] = new short[u16(d) * 5];
            for (int i = 0; i < af.length; i += 5) {
                af[i] = (short) u16(d);
                af[i + 1] = (short) u8(d);
                af[i + 2] = s16(d);
                af[i + 3] = s16(d);
                af[i + 4] = (short) u8(d);
            }
        }
        images = new Image[paletteCount][];
        lastUse = new int[paletteCount][];
        storedFlip = new int[paletteCount];
        pivot = new int[paletteCount];
        for (int p = 0; p < paletteCount; p++) {
            pivot[p] = -1;
        }
    }

    /** Back to the state after load: palette 0, no flags, palettes stored unflipped, no pivots. */
    void reset() {
        palette = 0;
        flags = 0;
        for (int p = 0; p < paletteCount; p++) {
            if (storedFlip[p] != 0) {
                freePaletteCache(p, -1);
                storedFlip[p] = 0;
            }
            pivot[p] = -1;
        }
    }

    /** Replaces the colours of palette slot with the ARGB values of a "/22" block. */
    void setExtraData(int slot, byte[] d) {
        int[] colours = new int[d.length / 4];
        for (int k = 0; k < colours.length; k++) {
            colours[k] = s32(d, k * 4);
        }
        freePaletteCache(slot, -1);
        pixels[0][slot] = colours;
    }

    // ---------------------------------------------------------------- palettes

    void setCurrentPalette(int p) {
        palette = p;
    }

    int getCurrentPalette() {
        return palette;
    }

    /** The ARGB colours of palette p (changes show in images built afterwards). */
    int[] getPalette(int p) {
        return pixels[0][p];
    }

    /** Stores the images of palette p flipped in X; paint undoes it, so the picture is the same. */
    void mirrorX(int p) {
        freePaletteCache(p, -1);
        storedFlip[p] ^= 1;
    }

    /** Stores the images of palette p flipped in Y; paint undoes it. */
    void mirrorY(int p) {
        freePaletteCache(p, -1);
        storedFlip[p] ^= 2;
    }

    /** Makes palette q the partner of p: building p's images builds q's too. */
    void setPivot(int p, int q) {
        pivot[p] = q;
    }

    // ---------------------------------------------------------------- image cache and pools

    int getModuleCount() {
        return moduleCount;
    }

    /** Builds the images of palette p (and of its pivot) for modules from..to; to -1 is the last. */
    void buildCache(int p, int from, int to) {
        if (p >= paletteCount) {
            return;
        }
        if (to < 0 || to >= moduleCount) {
            to = moduleCount - 1;
        }
        for (int m = from; m <= to; m++) {
            moduleImage(p, m);
        }
        if (pivot[p] >= 0 && pivot[p] != p) {
            buildCache(pivot[p], from, to);
        }
    }

    /** Builds the images of module m under every palette. */
    void buildCache(int m) {
        for (int p = 0; p < paletteCount; p++) {
            moduleImage(p, m);
        }
    }

    /** Drops the palette indices; only modules already built can be drawn afterwards. */
    void freeRawData() {
        moduleData = null;
    }

    /** The image of module m under palette p, built if it is not cached. */
    Image getModuleImage(int p, int m) {
        return moduleImage(p, m);
    }

    /** True when images of palette p have been built. */
    boolean isPaletteCached(int p) {
        return images != null && p < images.length && images[p] != null;
    }

    /** True when palette p exists and its images can still be built from the palette indices. */
    boolean isPaletteLocked(int p) {
        return p < paletteCount && moduleData != null;
    }

    /** Frees the image of module m under palette p, or all its modules when m is -1. */
    void freePaletteCache(int p, int m) {
        if (images == null || p >= images.length || images[p] == null) {
            return;
        }
        if (m >= 0) {
            drop(p, m);
            return;
        }
        for (m = 0; m < moduleCount; m++) {
            drop(p, m);
        }
        images[p] = null;
        lastUse[p] = null;
    }

    /** Frees the images of module m under every palette. */
    void freeCache(int m) {
        for (int p = 0; images != null && p < images.length; p++) {
            if (images[p] != null) {
                drop(p, m);
            }
        }
    }

    /** Frees every image and the palette indices; the sprite draws nothing afterwards. */
    void release() {
        for (int p = 0; images != null && p < images.length; p++) {
            freePaletteCache(p, -1);
        }
        images = null;
        moduleData = null;
    }

    private void drop(int p, int m) {
        if (images[p][m] == null) {
            return;
        }
        images[p][m] = null;
        if (pool >= 0 && poolOwner != null) {
            for (int i = 0; i < poolKey[pool].length; i++) {
                if (poolOwner[pool][i] == this && poolKey[pool][i] == (p << 16 | m)) {
                    poolOwner[pool][i] = null;
                }
            }
        }
    }

    private Image moduleImage(int p, int m) {
        if (images == null) {
            return null;
        }
        if (images[p] == null) {
            images[p] = new Image[moduleCount];
            lastUse[p] = new int[moduleCount];
        }
        Image img = images[p][m];
        lastUse[p][m] = ++clock;
        if (img != null || moduleData == null) {
            return img;
        }
        int w = moduleWidth[m];
        int h = moduleHeight[m];
        byte[] data = moduleData[m];
        int[] colours = pixels[0][p];
        int[] rgb = buffer(w * h);
        for (int i = w * h; --i >= 0;) {
            int c = colours[data[i] & 0xff];
            rgb[i] = (c >>> 24) == 0 || (c & 0xffffff) == 0xff00ff ? 0 : c;
        }
        if (storedFlip[p] != 0) {
            rgb = transformRgb(rgb, w, h, storedFlip[p]);
        }
        img = Image.createRGBImage(rgb, w, h, true);
        if (pool >= 0) {
            if (poolSize[pool] <= 0) {
                return img;
            }
            keep(p, m);
        }
        images[p][m] = img;
        return img;
    }

    /** Enters (p, m) in this sprite's pool, evicting the least recently used image when full. */
    private void keep(int p, int m) {
        SpriteFrame[] owners = poolOwner[pool];
        int slot = 0;
        int oldest = Integer.MAX_VALUE;
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == null) {
                slot = i;
                break;
            }
            SpriteFrame o = owners[i];
            int k = poolKey[pool][i];
            int used = o.lastUse == null || o.lastUse[k >> 16] == null ? 0 : o.lastUse[k >> 16][k & 0xffff];
            if (used < oldest) {
                oldest = used;
                slot = i;
            }
        }
        if (owners[slot] != null) {
            SpriteFrame o = owners[slot];
            int k = poolKey[pool][slot];
            if (o.images != null && o.images[k >> 16] != null) {
                o.images[k >> 16][k & 0xffff] = null;
            }
        }
        owners[slot] = this;
        poolKey[pool][slot] = p << 16 | m;
    }

    /** Makes room for n pools, numbered by the global pool ids of Util. */
    static void allocatePools(int n) {
        poolSize = new int[n];
        poolOwner = new SpriteFrame[n][0];
        poolKey = new int[n][0];
    }

    /** Sets how many images pool may hold; a new size empties it. */
    static void setPoolSize(int pool, int size) {
        if (poolOwner[pool].length == size) {
            return;
        }
        freePool(pool);
        poolSize[pool] = size;
        poolOwner[pool] = new SpriteFrame[size > 0 ? size : 0];
        poolKey[pool] = new int[size > 0 ? size : 0];
    }

    /** From now on this sprite keeps the images it builds in pool. */
    void setPool(int pool) {
        this.pool = pool;
    }

    /** Frees every image held in pool. */
    static void freePool(int pool) {
        SpriteFrame[] owners = poolOwner[pool];
        for (int i = 0; i < owners.length; i++) {
            SpriteFrame o = owners[i];
            if (o == null) {
                continue;
            }
            int k = poolKey[pool][i];
            if (o.images != null && o.images[k >> 16] != null) {
                o.images[k >> 16][k & 0xffff] = null;
            }
            owners[i] = null;
        }
    }

    /** Drops the shared pixel buffers; they are made again when next needed. */
    static void clearTempCache() {
        scratch = null;
        rgbOut = null;
        indexOut = null;
    }

    // ---------------------------------------------------------------- geometry

    int getFrameWidth(int f) {
        return frameWidth[f];
    }

    int getFrameHeight(int f) {
        return frameHeight[f];
    }

    int getFrameLeft(int f) {
        return frameLeft[f];
    }

    int getFrameTop(int f) {
        return frameTop[f];
    }

    int getRectCount(int f) {
        return frameRects[f].length / 4;
    }

    int getAFrameCount(int anim) {
        return aframes[anim].length / 5;
    }

    int getAFrameFrame(int anim, int i) {
        return aframes[anim][i * 5];
    }

    int getAFrameTime(int anim, int i) {
        return aframes[anim][i * 5 + 1];
    }

    int getAFrameOffsetX(int anim, int i) {
        return aframes[anim][i * 5 + 2];
    }

    int getAFrameOffsetY(int anim, int i) {
        return aframes[anim][i * 5 + 3];
    }

    /** Writes x, y, w, h of rectangle rect of the aframe's frame, turned by the aframe and flags. */
    void getAFrameRect(int anim, int i, int rect, int[] out, int flags) {
        short[] r = frameRects[getAFrameFrame(anim, i)];
        turnBox(r[rect * 4], r[rect * 4 + 1], r[rect * 4 + 2], r[rect * 4 + 3],
            COMPOSE[(flags & 7) * 8 + (aframes[anim][i * 5 + 4] & 7)], out);
    }

    /** Writes left, top, right, bottom of the aframe as paintAFrame draws it at the origin. */
    void getAFrameBox(int[] out, int anim, int i, int flags) {
        int f = getAFrameFrame(anim, i);
        int[] point = new int[4];
        turnBox(getAFrameOffsetX(anim, i), getAFrameOffsetY(anim, i), 0, 0, flags, point);
        turnBox(frameLeft[f], frameTop[f], frameWidth[f], frameHeight[f],
            COMPOSE[(flags & 7) * 8 + (aframes[anim][i * 5 + 4] & 7)], out);
        out[0] += point[0];
        out[1] += point[1];
        out[2] += out[0];
        out[3] += out[1];
    }

    /** Writes x, y, w, h of the box x, y, w, h turned by flags to out (w = h = 0 turns a point). */
    private static void turnBox(int x, int y, int w, int h, int flags, int[] out) {
        if ((flags & 1) != 0) x = -x - w;
        if ((flags & 2) != 0) y = -y - h;
        if ((flags & 4) != 0) {
            int t = x;
            x = -y - h;
            y = t;
            t = w;
            w = h;
            h = t;
        }
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws frame f with its point (hx, hy) at (x, y), turned by flags, in the current palette
     * (a palette the sprite lacks draws as palette 0).
     */
    void paintFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        short[] parts = frameParts[f];
        int p = palette < paletteCount ? palette : 0;
        int[] box = new int[4];
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            int pf = parts[i + 3];
            int w = (pf & 4) != 0 ? moduleHeight[m] : moduleWidth[m];
            int h = (pf & 4) != 0 ? moduleWidth[m] : moduleHeight[m];
            turnBox(parts[i + 1] - hx, parts[i + 2] - hy, w, h, flags, box);
            int bx = x + box[0];
            int by = y + box[1];
            int dx = bx + g.getTranslateX();
            int dy = by + g.getTranslateY();
            if (dx >= viewWidth || dy >= viewHeight || dx + box[2] <= 0 || dy + box[3] <= 0) {
                continue;
            }
            Image img = moduleImage(p, m);
            if (img == null) {
                continue;
            }
            int t = COMPOSE[COMPOSE[(flags & 7) * 8 + (pf & 7)] * 8 + storedFlip[p]];
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[t], bx, by, 20);
        }
    }

    /** Draws aframe i of anim: its frame at (x, y) plus its offset, both turned by flags. */
    void paintAFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        short[] af = aframes[anim];
        int[] point = new int[4];
        turnBox(af[i * 5 + 2], af[i * 5 + 3], 0, 0, flags, point);
        paintFrame(g, af[i * 5], x + point[0], y + point[1], COMPOSE[(flags & 7) * 8 + (af[i * 5 + 4] & 7)], 0, 0);
    }

    // ---------------------------------------------------------------- text

    /** Sets the glyph map (layout in the class comment). */
    void setCharMap(short[] map) {
        charMap = map;
    }

    int getLineHeight() {
        return charMap[0];
    }

    int getLineSpacing() {
        return charMap[1];
    }

    /** The frame of c, or -1 when the font has no glyph for it. */
    private int glyph(char c) {
        int lo = 0;
        int hi = (charMap.length - 4) / 2 - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            int code = charMap[4 + mid * 2] & 0xffff;
            if (code == c) {
                return charMap[5 + mid * 2];
            }
            if (code < c) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        return f < 0 ? charMap[3] : frameLeft[f] + frameWidth[f] + charMap[2];
    }

    /** Breaks s into lines no wider than width, at spaces where it can, and at every '\n'. */
    short[] wrapText(String s, int width) {
        short[] out = new short[1 + 3 * 8];
        int lines = 0;
        int len = s.length();
        int start = 0;
        while (true) {
            int w = 0;
            int i = start;
            int space = -1;
            int spaceWidth = 0;
            while (i < len && s.charAt(i) != '\n') {
                char c = s.charAt(i);
                int a = advance(c);
                if (c == ' ') {
                    space = i;
                    spaceWidth = w;
                }
                if (w + a > width && i > start) {
                    break;
                }
                w += a;
                i++;
            }
            int end = i;
            int next = i + 1;
            if (i < len && s.charAt(i) != '\n') {
                if (space > start) {
                    end = space;
                    w = spaceWidth;
                    next = space + 1;
                } else {
                    next = i;
                }
            }
            if (1 + 3 * (lines + 1) > out.length) {
                short[] grown = new short[out.length * 2];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            out[1 + 3 * lines] = (short) start;
            out[2 + 3 * lines] = (short) w;
            out[3 + 3 * lines] = (short) end;
            lines++;
            if (i >= len) {
                break;
            }
            start = next;
        }
        out[0] = (short) lines;
        short[] result = new short[1 + 3 * lines];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    /** Turns each '#', the texts' line-break mark, into '\n'. */
    String prepareText(String s) {
        return s.replace('#', '\n');
    }

    /** Sets textWidth and textHeight to the size of s laid out by wrap (or by its '\n' alone). */
    void measure(String s, short[] wrap) {
        if (wrap == null) {
            wrap = wrapText(s, Short.MAX_VALUE);
        }
        textWidth = 0;
        for (int i = 0; i < wrap[0]; i++) {
            if (wrap[2 + 3 * i] > textWidth) {
                textWidth = wrap[2 + 3 * i];
            }
        }
        textHeight = wrap[0] * (getLineHeight() + getLineSpacing()) - getLineSpacing();
    }

    /**
     * Draws lineCount lines of s from firstLine (all when lineCount is negative or too large), as
     * laid out by wrap; anchor places each line (LEFT, HCENTER, RIGHT) and the block (TOP,
     * VCENTER, BOTTOM) at (x, y).
     */
    void drawPage(Graphics g, String s, short[] wrap, int x, int y, int firstLine, int lineCount, int anchor) {
        int n = wrap[0] - firstLine;
        if (lineCount >= 0 && lineCount < n) {
            n = lineCount;
        }
        if (n <= 0) {
            return;
        }
        int pitch = getLineHeight() + getLineSpacing();
        int height = n * pitch - getLineSpacing();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        for (int k = 0; k < n; k++) {
            int line = 1 + 3 * (firstLine + k);
            int lx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                lx -= wrap[line + 1];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lx -= wrap[line + 1] / 2;
            }
            // A layout made for an earlier, longer text may run past the end of s.
            int end = Math.min(wrap[line + 2], s.length());
            for (int i = wrap[line]; i < end; i++) {
                char c = s.charAt(i);
                int f = glyph(c);
                if (f >= 0) {
                    paintFrame(g, f, lx, y + k * pitch, 0, 0, 0);
                }
                lx += advance(c);
            }
        }
    }

    /** Draws s, broken only at '\n', at (x, y) by anchor. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawPage(g, s, wrapText(s, Short.MAX_VALUE), x, y, 0, -1, anchor);
    }

    /** Draws s with its top left at (x, y). */
    void drawString(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws value in decimal with its top left at (x, y). */
    void drawNumber(Graphics g, int value, int x, int y) {
        drawString(g, String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- pixel helpers

    private static int[] buffer(int n) {
        if (scratch == null || scratch.length < n) {
            scratch = new int[Math.max(n, 240 * 320)];
        }
        return scratch;
    }

    /** The shared scratch buffer, at least screen sized and at least as long as hint. */
    static int[] tempBuffer(int[] hint) {
        return buffer(hint == null ? 0 : hint.length);
    }

    /**
     * Returns the w by h result of turning src by flags (1 flip X, 2 flip Y, 4 rotate 90 clockwise,
     * flips first); with rotation src is h wide and w high. The result is a shared buffer.
     */
    static int[] transformRgb(int[] src, int w, int h, int flags) {
        if (rgbOut == null || rgbOut.length < w * h) {
            rgbOut = new int[w * h];
        }
        for (int i = w * h - 1; i >= 0; i--) {
            rgbOut[i] = src[sourceIndex(i, w, h, flags)];
        }
        return rgbOut;
    }

    /** transformRgb for one palette index per pixel. */
    static byte[] transformPixels(byte[] src, int w, int h, int flags) {
        if (indexOut == null || indexOut.length < w * h) {
            indexOut = new byte[w * h];
        }
        for (int i = w * h - 1; i >= 0; i--) {
            indexOut[i] = src[sourceIndex(i, w, h, flags)];
        }
        return indexOut;
    }

    /** The source pixel of output pixel i (w x h output) under flags 1, 2 and 4. */
    private static int sourceIndex(int i, int w, int h, int flags) {
        int ox = i % w;
        int oy = i / w;
        boolean turned = (flags & 4) != 0;
        int sw = turned ? h : w;
        int sh = turned ? w : h;
        int fx = turned ? oy : ox;
        int fy = turned ? sh - 1 - ox : oy;
        int sx = (flags & 1) != 0 ? sw - 1 - fx : fx;
        int sy = (flags & 2) != 0 ? sh - 1 - fy : fy;
        return sy * sw + sx;
    }
}
