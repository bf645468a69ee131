import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Three parts in one class.
 *
 * The instance part is an animation player, and the base of Entity: a sprite (tile), the
 * animation playing (tileCol, -1 for none), its aframe (tileRow), the milliseconds spent in that
 * aframe (time), the plays left (loops, -1 forever), the draw position (screenX, screenY) and the
 * flip flags (facing). An aframe lasts tile.getAFrameTime(anim, aframe) game ticks of 62 ms; an
 * aframe whose time is 0 holds until the animation is changed.
 *
 * The static part A holds the tile layers (0 to 2; the level map is layer 2). The map comes in
 * chunks 9, 10 and 11 of the level pack, shorts little-endian like the rest of the pack:
 *   chunk 11, header: s16 columns, s16 rows. Cells are 20 pixels square, so the layer is
 *            columns * 20 by rows * 20 pixels (at least 240 by 320).
 *   chunk 9, layer:   columns * rows bytes, row by row: the tile code of each cell (u8).
 *   chunk 10, tiles:  one byte per tile code (at least the highest code used + 1 bytes): the frame
 *            of the tileset sprite drawn for that code, 255 for a code that draws nothing.
 * layerInfo[layer] holds [0] columns, [1] rows, [5] width and [6] height in pixels, and the view
 * origin in pixels, [13] x and [14] y.
 *
 * The static part B plays the 38 sounds: ids 0 to 5 are music, played in a loop, 6 to 37 effects,
 * played once. Block id of pack "/3" is sound id: a whole audio file, a Standard MIDI File when it
 * starts with "MThd" (played as audio/midi), otherwise a WAV file (RIFF, PCM; audio/x-wav). A
 * sound that cannot be played is silent; it never stops the game.
 */
public class Player {

    SpriteFrame tile;
    int tileCol = -1;
    int tileRow;
    int time;
    int loops;
    int screenX;
    int screenY;
    int facing;
    int frameMode;

    static int[][] layerInfo = new int[3][15];
    private static byte[][] layerCells = new byte[3][];
    private static byte[][] layerFrames = new byte[3][];
    private static SpriteFrame[] layerTiles = new SpriteFrame[3];
    private static int mapColumns;
    private static int mapRows;
    private static byte[] mapCells;
    private static byte[] mapFrames;
    private static SpriteFrame mapTileset;
    private static int readPos;

    static int[] activeChannels = new int[4];
    private static javax.microedition.media.Player[] channelPlayers = new javax.microedition.media.Player[4];
    private static byte[][] sounds;
    private static int currentSound = -1;
    // Frees the channel of a sound that has come to its end or was stopped.
    private static javax.microedition.media.PlayerListener listener = new javax.microedition.media.PlayerListener() {
        public void playerUpdate(javax.microedition.media.Player p, String event, Object data) {
            if ((END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event) || ERROR.equals(event))
                && p.getState() != javax.microedition.media.Player.STARTED) {
                for (int c = 0; c < channelPlayers.length; c++) {
                    if (channelPlayers[c] == p) {
                        activeChannels[c] = 0;
                    }
                }
            }
        }
    };

    public Player() {
    }

    /** The second argument is the draw x, as in the (sprite, x, y) players of world B. */
    public Player(SpriteFrame sprite, int x) {
        this.tile = sprite;
        this.screenX = x;
    }

    void setSprite(SpriteFrame sprite) {
        this.tile = sprite;
    }

    /** Starts anim at its first aframe, unless anim is the one already set. */
    void setAnimation(int anim, int loops) {
        if (anim == this.tileCol) {
            return;
        }
        this.tileCol = anim;
        this.tileRow = 0;
        this.time = 0;
        this.loops = loops;
    }

    int getAnim() {
        return this.tileCol;
    }

    /** Moves on by dt milliseconds; a finite animation stops on its last aframe. */
    void update(int dt) {
        if (this.tileCol < 0 || this.loops == 0) {
            return;
        }
        this.time += dt;
        int length;
        while ((length = this.tile.getAFrameTime(this.tileCol, this.tileRow) * 62) > 0 && this.time >= length) {
            this.time -= length;
            if (this.tileRow + 1 < this.tile.getAFrameCount(this.tileCol)) {
                this.tileRow++;
            } else if (this.loops == -1 || --this.loops > 0) {
                this.tileRow = 0;
            } else {
                this.time = 0;
                return;
            }
        }
    }

    boolean isAnimationDone() {
        return this.loops == 0;
    }

    int currentFrame() {
        return this.tile.getAFrameFrame(this.tileCol, this.tileRow);
    }

    void draw() {
        if (this.tileCol >= 0) {
            this.tile.paintAFrame(Util.graphics, this.tileCol, this.tileRow, this.screenX, this.screenY, this.facing);
        }
    }

    /** Entity's draw after it has set facing. */
    void redraw() {
        draw();
    }

    // ---- tile layers ----

    /** Parses the map chunks (see the class comment) and keeps them for setupLayer. */
    static void loadMap(byte[] header, byte[] cells, byte[] frames, SpriteFrame tileset) {
        mapColumns = Util.readShortAt(header, 0);
        mapRows = Util.readShortAt(header, 2);
        mapCells = cells;
        mapFrames = frames;
        mapTileset = tileset;
    }

    /** Makes the loaded map the given layer, with its view origin at (x, y). */
    static void setupLayer(int layer, int x, int y) {
        int[] info = layerInfo[layer];
        info[0] = mapColumns;
        info[1] = mapRows;
        info[5] = mapColumns * 20;
        info[6] = mapRows * 20;
        info[13] = x;
        info[14] = y;
        layerCells[layer] = mapCells;
        layerFrames[layer] = mapFrames;
        layerTiles[layer] = mapTileset;
    }

    static void beginRead() {
        readPos = 0;
    }

    /** Copies the next cells of the loaded map, row by row, into buf. */
    static void readLayer(byte[] buf) {
        int n = Math.min(buf.length, mapCells.length - readPos);
        System.arraycopy(mapCells, readPos, buf, 0, n);
        readPos += n;
    }

    static void prepareBackground(int layer, int x, int y) {
        layerInfo[layer][13] = x;
        layerInfo[layer][14] = y;
    }

    /** View y of layer 2. */
    static int nextRandom() {
        return layerInfo[2][14];
    }

    /** Draws the cells of the layer that fall in the clip, with the layer origin at (x, y) minus the view. */
    static void drawBackground(Graphics g, int x, int y, int layer) {
        int[] info = layerInfo[layer];
        byte[] cells = layerCells[layer];
        byte[] frames = layerFrames[layer];
        SpriteFrame tileset = layerTiles[layer];
        int left = x - info[13];
        int top = y - info[14];
        int c0 = Math.max(0, (g.getClipX() - left) / 20);
        int r0 = Math.max(0, (g.getClipY() - top) / 20);
        int c1 = Math.min(info[0] - 1, (g.getClipX() + g.getClipWidth() - 1 - left) / 20);
        int r1 = Math.min(info[1] - 1, (g.getClipY() + g.getClipHeight() - 1 - top) / 20);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int frame = frames[cells[r * info[0] + c] & 255] & 255;
                if (frame != 255) {
                    tileset.paintFrame(g, frame, left + c * 20, top + r * 20, 0, 0, 0);
                }
            }
        }
    }

    /** Drops every layer and the loaded map. */
    static void reset() {
        for (int i = 0; i < 3; i++) {
            release(i);
        }
        mapCells = null;
        mapFrames = null;
        mapTileset = null;
    }

    static void release(int layer) {
        layerCells[layer] = null;
        layerFrames[layer] = null;
        layerTiles[layer] = null;
        for (int i = 0; i < layerInfo[layer].length; i++) {
            layerInfo[layer][i] = 0;
        }
    }

    // ---- sound ----

    static void init() {
        sounds = new byte[38][];
        currentSound = -1;
    }

    static boolean isLoaded(int id) {
        return sounds[id] != null;
    }

    /** Reads sound id, block id of the pack; a block that cannot be read leaves it unloaded. */
    static void loadPack(String pack, int id) {
        try {
            Util.open(pack);
            sounds[id] = Util.readBlock(id);
        } catch (Exception e) {
        }
    }

    static void unloadPack(int id) {
        sounds[id] = null;
    }

    /**
     * Plays sound id on the channel, in place of what the channel plays; activeChannels[channel]
     * holds id + 1 until the sound ends or is stopped. Util weighs the priorities before it calls.
     */
    static void playOnChannel(int channel, int id, int priority) {
        stopChannel(channel);
        currentSound = id;
        try {
            byte[] data = sounds[id];
            String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
            javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(data), type);
            p.addPlayerListener(listener);
            if (id < 6) {
                p.setLoopCount(-1);
            }
            p.prefetch();
            channelPlayers[channel] = p;
            activeChannels[channel] = id + 1;
            p.start();
        } catch (Exception e) {
            stopChannel(channel);
        }
    }

    private static void stopChannel(int channel) {
        javax.microedition.media.Player p = channelPlayers[channel];
        channelPlayers[channel] = null;
        activeChannels[channel] = 0;
        if (p != null) {
            try {
                p.stop();
                p.deallocate();
                p.close();
            } catch (Exception e) {
            }
        }
    }

    static void stopAll() {
        for (int c = 0; c < channelPlayers.length; c++) {
            stopChannel(c);
        }
    }

    /** Stops the sounds where they are; the players stay until the channel plays or stops again. */
    static void pauseAll() {
        for (int c = 0; c < channelPlayers.length; c++) {
            if (channelPlayers[c] != null) {
                activeChannels[c] = 0;
                try {
                    channelPlayers[c].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    static boolean isPlaying() {
        for (int c = 0; c < activeChannels.length; c++) {
            if (activeChannels[c] != 0) {
                return true;
            }
        }
        return false;
    }

    /** The sound played last, -1 before any. */
    static int getCurrentSound() {
        return currentSound;
    }

    /** The sound channel 0 is playing now, -1 when it is idle. */
    static int getStateId() {
        return activeChannels[0] - 1;
    }

    /** The script's fade to black ends the sound as well. */
    static void clearScreen() {
        stopAll();
    }
}
