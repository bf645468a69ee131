/*
 * Loads packed data from bundled resources and wraps a few MIDP drawing calls. A resource starts
 * with a header that gives the total block count and the first block number of each part file.
 * open reads that header, seekBlock finds a block's part and byte offset and reads a flag byte
 * that says whether the payload is LZMA-compressed, and decodeBlock or readObject then return raw
 * bytes or a parsed nested array. All position tracking lives in static fields (dataStream,
 * streamPos, blockIndex), so open must run before any block read, and every read moves one shared
 * stream. The drawing helpers trim regions and RGB data to the screen or clip area before calling
 * Graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the stream, decoder and drawing state is global, and two threads
 * decoding or seeking at once would corrupt each other's state.
 */
public final class Util extends Canvas implements StageTable, Runnable {
    public static int frameTick;
    private static int[] colorTable;
    private static int[] backSeq;
    private static int[] activeMenu;
    private static int actionCode;
    private static int loadIndex;
    public static short[] palette;
    static SpriteFrame[] sprites;
    static boolean paused2;
    static boolean dirty2;
    public static int frameCounter;
    /**
     * Target of drawImageRegion, and drawRgbClipped reads its clip area.
     */
    public static Graphics graphics = null;
    private static Graphics currentGraphics = null;
    /**
     * When drawing to currentGraphics, drawRgb clips against these bounds; they default to
     * 240x320.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Util instance;
    private static String resourceName;
    private static InputStream dataStream;
    /**
     * Chooses how openStream obtains data; open always sets it to 1.
     */
    private static int loadMode;
    /**
     * Byte offset of dataStream from the start of the current part resource; seekBlock compares it
     * with a block's start to decide whether to skip forward or reopen.
     */
    private static int streamPos;
    private static short totalSize;
    /**
     * Absolute byte offsets of the current part's blocks, with one more entry than there are
     * blocks so that block i spans entries i to i+1.
     */
    private static int[] blockOffsets;
    private static short blockCount;
    /**
     * First global block number of each part, in ascending order; part 0 is the base resource and
     * part N is resourceName + "." + N.
     */
    private static short[] blockStarts;
    private static int blockIndex;
    /**
     * Flag byte of the block last positioned by seekBlock, reduced by 127 when the block is
     * compressed.
     */
    static int extraBits;
    private static boolean compressed;
    private static byte[] skipBuffer;
    /**
     * Entries filled by loadStringTable and returned as UTF-8 text by getString2.
     */
    private static byte[][] soundData;
    private static byte[] inputBuf;
    private static int inputLen;
    /**
     * Range coder state shared with decodeBit: range is renormalized to at least 2^24 after every
     * bit, and code is the position inside it.
     */
    private static long range;
    private static long code;
    private static byte[] outBuf;
    private static int inputPos;
    private static short[] probs;
    /**
     * Bytes consumed by readValue and readInto; readObject adds this count to streamPos because
     * those reads bypass readByte.
     */
    private static int bytesRead = 0;
    static boolean dirty;
    static int tempValue;
    static int tempIndex;
    static int tempCount;
    static int tempOffset;

    // Reads a block; compressed blocks are unpacked with an LZMA range decoder.
    private static byte[] decodeBlock(int blockId) {
        // seekBlock leaves the stream just after the flag byte and sets compressed; len counts
        // only the payload that remains.
        int len = seekBlock(blockId);
        byte[] buf = null;
        if (compressed) {
            try {
                InputStream is = dataStream;
                // One spare byte is allocated past the payload and set to 0xFF below, so a final
                // renormalization read one past the data stays inside the array.
                byte[] in = new byte[len + 1];
                readInto(is, in, len);

                // Bytes 5..8 of the 13-byte LZMA header hold the low 32 bits of the unpacked size,
                // little-endian; the dictionary size in bytes 1..4 is never read.
                int outSize = 0;
                for (int i = 0; i < 4; i++)
                    outSize += ((in[i + 5] & 0xFF) << (i << 3));

                // properties byte: (posBits * 5 + lp) * 9 + lc
                int props = in[0] & 0xff;
                // For the common props value 93: posBits = 2, rest = 3, lp = 0, lc = 3.
                int posBits = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;

                // 1846 fixed slots hold the match, rep, length and distance models, then each
                // literal context gets 768 more; with lc=3 and lp=0 that is 1846 + 6144 = 7990
                // entries.
                int n = 1846 + (768 << (lc + lp));

                outBuf = new byte[outSize];
                probs = new short[n];
                int last = outSize;
                int total = 1846 + (768 << (lc + lp));
                short[] probTable = probs;

                // LZMA state machine value 0..11; values below 7 mean the last packet was a
                // literal, and the value selects which model slots are used.
                int state = 0;
                // Set after any match so that the next literal is decoded against the byte rep0
                // back.
                boolean prev_byte = false;
                int prev = 0;
                // The four most recent match distances, most recent first, stored as real
                // distances (1 = the previous byte).
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;

                // With posBits 2 the mask is 3, giving four position contexts for outPos &
                // posStateMask.
                int posStateMask = (1 << posBits) - 1;
                int lpMask = (1 << lp) - 1;

                // Every probability starts at 1024, half of the 11-bit scale 2048, so 0 and 1
                // begin equally likely.
                for (int j = 0; j < total; j++)
                    probTable[j] = 2048 >> 1;

                inputBuf = in;
                inputLen = in.length;
                // Compressed data starts after the 13-byte header; the coder is primed with 5
                // bytes into code and a full 32-bit range.
                inputPos = 13;
                code = 0L;
                range = 0xFFFFFFFFL;
                inputBuf[inputLen - 1] = (byte) 0xFF;
                for (int j = 0; j < 5; j++)
                    code = (code << 8) | (long) (inputBuf[inputPos++] & 0xff);

                // Each pass emits one literal or one match, and the loop stops at the declared
                // size, ignoring any input left over.
                while (outPos < last) {
                    int posState = outPos & posStateMask;
                    // Slot state*16 + posState is the is-match bit; 0 means a literal follows.
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // Chooses a 768-entry literal table from the low lp bits of the position
                        // and the high lc bits of the previous byte; with lc=3, lp=0 and prev=0xA0
                        // the context is 5, so litBase = 1846 + 3840.
                        int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prev & 255) >> (8 - lc)));
                        // State after a literal: 0..3 go to 0, 4..9 drop by 3, and 10..11 drop by
                        // 6.
                        if (state < 4)
                            state = 0;
                        else if (state < 10)
                            state -= 3;
                        else
                            state -= 6;
                        int sym = 1;
                        // Matched literal: the bits of the byte rep0 back steer decoding into the
                        // sub-tables at +256 or +512 until a decoded bit differs, then the plain
                        // tree finishes the byte.
                        if (prev_byte) {
                            byte b = outBuf[outPos - rep0];
                            do {
                                int matchBit = (b >> 7) & 1;
                                b <<= 1;
                                int bit = decodeBit(litBase + ((1 + matchBit) << 8) + sym);
                                sym = (sym << 1) | bit;
                                if (matchBit != bit) {
                                    while (sym < 256) {
                                        sym = (sym << 1) | decodeBit(litBase + sym);
                                    }
                                    break;
                                }
                            } while (sym < 256);
                            prev = sym & 255;
                            prev_byte = false;
                        } else {
                            // Plain 8-bit tree: sym starts at 1 and ends in 256..511, so its low 8
                            // bits are the byte.
                            do {
                                sym = (sym << 1) | decodeBit(litBase + sym);
                            } while (sym < 256);
                            prev = sym & 255;
                        }
                        outBuf[outPos++] = (byte) prev;
                    } else {
                        prev_byte = true;
                        int k;
                        // The is-rep bit at 192+state: 1 reuses a recent distance, 0 reads a new
                        // distance.
                        if (decodeBit(192 + state) == 1) {
                            // The rep-G0 bit at 204 selects rep0 when it is 0, and the rep0-long
                            // bit at 240 then chooses between a one-byte short rep and a full rep
                            // match.
                            if (decodeBit(204 + state) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    // A short rep copies one byte from rep0 and decodes no length;
                                    // state becomes 9 after a literal and 11 after a match.
                                    state = state < 7 ? 9 : 11;
                                    prev = outBuf[outPos - rep0] & 255;
                                    outBuf[outPos++] = (byte) prev;
                                    continue;
                                }
                            } else {
                                // The rep-G1 (216) and rep-G2 (228) bits choose rep1, rep2 or
                                // rep3; the chosen distance moves to rep0 and the ones above it
                                // shift down, keeping the list most-recent-first.
                                int dist;
                                if (decodeBit(216 + state) == 0) {
                                    dist = rep1;
                                } else {
                                    if (decodeBit(228 + state) == 0) {
                                        dist = rep2;
                                    } else {
                                        dist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = dist;
                            }
                            // Rep matches take their length from the rep-length model at 1332;
                            // state becomes 8 after a literal and 11 after a match.
                            k = decodeDistance(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // For a new match, rep3 drops out of the history and the length is
                            // read from the match-length model at 818 before the distance.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            k = decodeDistance(818, posState);
                            // The distance slot is a 6-bit tree at 432; one of four trees is
                            // chosen by the length index clamped to 3.
                            int slot = decodeBits(432 + ((k < 4 ? k : 3) << 6), 6);
                            // Slots 0..3 are the distance itself; a higher slot supplies a top
                            // pair of bits (10 or 11) followed by numBits more bits. For slot 9,
                            // numBits = 3 and base = 24, so the stored distance lies in 24..31.
                            if (slot >= 4) {
                                int numBits = (slot >> 1) - 1;
                                int base = (2 | (slot & 1)) << numBits;
                                // Slots 4..13 read their low bits in reverse order with adaptive
                                // probabilities near 688, offset by base - slot - 1 so that each
                                // slot has its own tree.
                                if (slot < 14) {
                                    rep0 = base + decodeBitsReverse(base + 688 - slot - 1, numBits);
                                } else {
                                    // From slot 14 up, all but the low 4 bits are direct bits at a
                                    // fixed one-half probability, decoded inline by halving the
                                    // range; slot 14 has numBits 6, giving 2 direct bits and then
                                    // 4 aligned bits.
                                    numBits -= 4;
                                    // Local copies avoid a static field access per bit; they are
                                    // written back before decodeBitsReverse reads range and code.
                                    long r = range;
                                    long code = Util.code;
                                    int pos = 0;
                                    for (; numBits > 0; numBits--) {
                                        r >>= 1;
                                        pos <<= 1;
                                        if (code >= r) {
                                            code -= r;
                                            pos |= 1;
                                        }
                                        if (r < 0x1000000L) {
                                            r <<= 8;
                                            code = (code << 8) | (long) (inputBuf[inputPos++] & 255);
                                        }
                                    }
                                    range = r;
                                    Util.code = code;
                                    // The low 4 bits come from the reverse-order align tree at
                                    // 802.
                                    rep0 = base + (pos << 4) + decodeBitsReverse(802, 4);
                                }
                            } else {
                                rep0 = slot;
                            }
                            // Distances are stored one less than their real value, so stored 0
                            // becomes 1, the previous byte.
                            rep0++;
                        }
                        // A length index of 0..271 maps to match lengths 2..273.
                        k += 2;
                        // Bytes are copied one at a time so an overlapping match (rep0 smaller
                        // than the length) repeats fresh output; copying also stops at outSize, so
                        // outBuf is never overrun.
                        do {
                            prev = outBuf[outPos - rep0] & 0xff;
                            outBuf[outPos++] = (byte) prev;
                        } while (--k > 0 && outPos < last);
                    }
                }

                // The large decoder tables are dropped before returning, leaving only the output
                // array referenced.
                probs = null;
                inputBuf = null;
                System.gc();

                // readInto counts into bytesRead rather than streamPos, so the stream position is
                // advanced here by the packed length.
                streamPos += len;
                buf = outBuf;
                outBuf = null;
            } catch (Exception e) {
            }
        } else {
            byte[] raw = new byte[len];
            buf = raw;
            readBytes(raw, raw.length);
        }
        return buf;
    }

    /**
     * Reads count+1 little-endian offsets for the current part through readByte, which keeps
     * streamPos in step. The count is the gap to the next part's first block number, or to
     * totalSize for the last part; blockStarts {0,40} with totalSize 100 gives part 1 60 blocks
     * and 61 offsets.
     */
    private static void loadBlockTable() {
        int count;
        if (blockIndex == blockCount - 1) {
            count = totalSize - blockStarts[blockIndex];
        } else {
            count = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
        }
        blockOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            blockOffsets[i] = (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
        }
    }

    /**
     * Always sets loadMode to 1, and reloads the header only for a new name; the same name keeps
     * the open stream and tables. Header layout: totalSize, blockCount, blockCount first-block
     * numbers (all 16-bit), then part 0's offset table.
     */
    static final void open(String name) {
        loadMode = 1;
        if (resourceName == null || name == null || name.compareTo(resourceName) != 0) {
            releaseStream();
            resourceName = name;
            dataStream = openStream(name);
            totalSize = (short) readShort();
            // Counts and block numbers are held in shorts, so values above 32767 become negative.
            blockStarts = new short[blockCount = (short) readShort()];
            for (int i = 0; i < blockCount; i++) {
                blockStarts[i] = (short) readShort();
            }
            blockIndex = 0;
            loadBlockTable();
        }
    }

    /**
     * In mode 1 the path is looked up through Class.getResourceAsStream; mode 2 and any unlisted
     * mode return null.
     */
    private static InputStream openStream(String path) {
        InputStream resourceAsStream = null;
        if (loadMode == 3) {
            resourceAsStream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (loadMode != 2 && loadMode == 1) {
            Util util = instance;
            resourceAsStream = "".getClass().getResourceAsStream(path);
        }
        return resourceAsStream;
    }

    private static void releaseStream() {
        closeStream();
        if (loadMode != 3) {
            int mode = loadMode;
        }
        System.gc();
    }

    /**
     * streamPos is reset because the next stream opened starts at byte 0.
     */
    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
        streamPos = 0;
    }

    // Positions the stream at the given block and returns its payload length.
    private static int seekBlock(int offset) {
        // Scans down for the last part whose first block number is not above offset, so
        // blockStarts must be ascending; with {0,40,90} and offset 55 the part is 1, read from
        // resourceName + ".1".
        int part = blockCount - 1;
        while (part >= 0 && blockStarts[part] > offset) {
            part--;
        }
        // On a change of part, part 0 is reopened through open (clearing resourceName forces the
        // header and table to be read again), while other parts start directly with their own
        // offset table.
        if (blockIndex != part) {
            blockIndex = part;
            releaseStream();
            if (blockIndex == 0) {
                String s = resourceName;
                resourceName = null;
                open(s);
            } else {
                dataStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
                loadBlockTable();
            }
        } else if (dataStream == null) {
            if (blockIndex == 0) {
                String s = resourceName;
                resourceName = null;
                open(s);
            } else {
                dataStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
            }
        }
        // Index of the block within its part; the offsets are absolute positions in the part's
        // resource, header and table included.
        int i = offset - blockStarts[blockIndex];
        int start = blockOffsets[i];
        int skip = blockOffsets[i + 1] - blockOffsets[i];
        // The stream only moves forward: if it is already past start it is reopened and skipped
        // from 0, otherwise only the gap is skipped (streamPos 100, start 250 skips 150).
        if (streamPos != start) {
            if (streamPos > start) {
                closeStream();
                if (blockIndex == 0) {
                    dataStream = openStream(resourceName);
                } else {
                    dataStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
                }
            } else {
                start -= streamPos;
            }
            skipBytes(start);
        }
        // The first payload byte is a flag; 127 or more marks LZMA data with extraBits = value -
        // 127 (130 gives compressed and 3), and a lower value is stored in extraBits unchanged.
        compressed = false;
        if (skip > 0) {
            extraBits = readByte() & 255;
            if (extraBits >= 127) {
                extraBits -= 127;
                compressed = true;
            }
            // The returned length excludes the flag byte; a zero-length block has no flag byte and
            // counts as uncompressed.
            skip--;
        }
        return skip;
    }

    static final byte[] readBlock(int blockId) {
        return decodeBlock(blockId);
    }

    /**
     * Mode 3 uses InputStream.skip and counts streamPos itself; other modes read into a 256-byte
     * scratch buffer, where readBytes advances streamPos.
     */
    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        if (loadMode == 3) {
            streamPos += n;
            try {
                while (n > 0) {
                    n = (int) (((long) n) - dataStream.skip((long) n));
                }
            } catch (Exception e) {
            }
        } else {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (n > 256) {
                readBytes(skipBuffer, 256);
                n -= 256;
            }
            if (n > 0) {
                readBytes(skipBuffer, n);
            }
        }
    }

    /**
     * Returns 0 if read throws and passes -1 through at end of stream; streamPos counts every call
     * either way.
     */
    private static int readByte() {
        int b = 0;
        try {
            b = dataStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return b;
    }

    private static int readShort() {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    /**
     * Loops because read may return fewer bytes than asked; streamPos grows by the requested
     * length.
     */
    private static int readBytes(byte[] buf, int len) {
        int off = 0;
        int nLen = len;
        try {
            int n = 0;
            while (nLen > 0) {
                n = dataStream.read(buf, off, nLen);
                nLen -= n;
                off += n;
            }
        } catch (Exception e) {
        }
        streamPos += len;
        return len;
    }

    /**
     * An uncompressed value is parsed straight from dataStream, and its byte count, reset here and
     * gathered by readValue, is added to streamPos afterwards; a compressed one is unpacked by
     * decodeBlock, which seeks again, and parsed from memory.
     */
    private static Object readObject(int blockId) {
        int pos = blockId;
        seekBlock(blockId);
        bytesRead = 0;
        Object value;
        if (compressed) {
            byte[] data = decodeBlock(pos);
            value = readValue(new ByteArrayInputStream(data));
        } else {
            value = readValue(dataStream);
            streamPos += bytesRead;
        }
        return value;
    }

    /**
     * Runs only while soundData is null. It swaps in a stream for name and restores the previous
     * dataStream afterwards. The format is a count byte, then for each entry a length byte and
     * that many bytes, so there are at most 255 entries of up to 255 bytes each.
     */
    private static void loadStringTable(String name) {
        if (soundData == null) {
            InputStream s = dataStream;
            dataStream = openStream(name);
            int count = readByte();
            soundData = new byte[count][];
            for (int i = 0; i < count; i++) {
                int len = readByte();
                soundData[i] = new byte[len];
                readBytes(soundData[i], len);
            }
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = s;
        }
    }

    /**
     * Decodes the entry as UTF-8; an index past the end or a decoding failure yields "".
     */
    static String getString2(int index) {
        if (index >= soundData.length) {
            return "";
        }
        try {
            return new String(soundData[index], "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Splits range in proportion to the 11-bit probability of a 0 bit, then moves that probability
     * 1/32 of the way toward the decoded bit. At range 0xFFFFFFFF and prob 1024, bound is
     * 0x7FFFFC00, about half. A byte is shifted in whenever range falls below 2^24.
     */
    private static int decodeBit(int prob_idx) {
        long bound = (range >> 11) * probs[prob_idx];
        if (code < bound) {
            range = bound;
            probs[prob_idx] = (short) (probs[prob_idx] + (((2048 - probs[prob_idx]) >> 5) & 0xffff));
            if (range < 0x1000000) {
                code = (code << 8) | (long) (inputBuf[inputPos++] & 255);
                range <<= 8;
            }
            return 0;
        } else {
            range -= bound;
            code -= bound;
            probs[prob_idx] = (short) (probs[prob_idx] - (((probs[prob_idx]) >> 5) & 0xffff));
            if (range < 0x1000000) {
                code = (code << 8) | (long) (inputBuf[inputPos++] & 255);
                range <<= 8;
            }
            return 1;
        }
    }

    /**
     * Bit tree read most significant bit first: j walks from 1 to the range 2^n..2^(n+1)-1, and
     * subtracting 2^n leaves the value, so 3 bits give 0..7.
     */
    private static int decodeBits(int base, int numBits) {
        int j = 1;
        for (int i = numBits; i > 0; i--) {
            j = ((j << 1) + decodeBit(base + j));
        }
        return j - (1 << numBits);
    }

    /**
     * Decodes a length index. The choice bit at base picks a 3-bit tree per posState at base+2
     * (0..7); the choice bit at base+1 picks a 3-bit tree at base+130 (8..15); otherwise an 8-bit
     * tree at base+258 gives 16..271.
     */
    private static int decodeDistance(int base, int posMask) {
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posMask << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posMask << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    /**
     * Reads least significant bit first: bit i goes to bit i of the result while j walks the tree,
     * so bits 1,0,1,1 give 13.
     */
    private static int decodeBitsReverse(int base, int numBits) {
        int j = 1;
        int c = 0;
        for (int i = 0; i < numBits; i++) {
            int b = decodeBit(base + j);
            j = (j << 1) + b;
            c |= b << i;
        }
        return c;
    }

    /**
     * Each component must be in 0..255, or it spills into its neighbour's bits.
     */
    private static void setColor(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    static final int clipLeft(Graphics g) {
        return g.getClipX();
    }

    static final int clipTop(Graphics g) {
        return g.getClipY();
    }

    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Only replaces the clip rectangle; nothing is drawn.
     */
    static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean isValid(Graphics g) {
        return g != null;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    static final void drawRoundRect(Graphics g, int x, int y, int width, int height) {
        g.drawRoundRect(x, y, width, height, 13, 13);
    }

    static final void fillRoundRect(Graphics g, int x, int y, int width, int height) {
        g.fillRoundRect(x, y, width, height, 13, 13);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Clamps the source rectangle to the image, then draws on the shared static graphics with
     * anchor 20 (TOP|LEFT); srcX -5 with width 20 becomes srcX 0 with width 15.
     */
    static final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        // If the region reaches or passes the right edge, width is cut so that srcX + width equals
        // the image width.
        if (srcX + width >= image.getWidth()) {
            width += image.getWidth() - (width + srcX);
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcY + height >= image.getHeight()) {
            height += image.getHeight() - (height + srcY);
        }
        // A region left empty by clamping is skipped, and drawing exceptions are ignored.
        if (height > 0 && width > 0) {
            try {
                graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Outlines the edges and then fills the triangle in the current color.
     */
    static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgb(Graphics g, int[] rgb, int scan, int x, int y, int width, int height, boolean processAlpha, int transform) {
        // A nonzero transform passes the pixels through SpriteFrame.transformRgb; bit 4 changes
        // which dimensions it receives and which are used for drawing afterwards.
        if (transform != 0) {
            int tmp = 0;
            if ((transform & 4) != 0) {
                tmp = width;
                width = height;
                height = scan;
                scan = width;
            }
            rgb = SpriteFrame.transformRgb(rgb, width, height, transform);
            if ((transform & 4) != 0) {
                height = tmp;
            }
        }
        // Drawing to currentGraphics is bounded by the screen size, any other target by the
        // bottom-right corner of its clip area.
        if (g == currentGraphics) {
            drawRgbClipped(g, screenWidth, screenHeight, rgb, scan, 0 % scan, 0 / scan, x, y, width, height, processAlpha);
        } else {
            drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgb, scan, 0 % scan, 0 / scan, x, y, width, height, processAlpha);
        }
    }

    /**
     * Removes g's translation so the bounds checks work in device coordinates, and restores it on
     * every exit.
     */
    private static void drawRgbClipped(Graphics g, int maxX, int maxY, int[] rgbData, int scanlength, int rgbOffset, int toffset, int x, int y, int width, int height, boolean processAlpha) {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int x2 = x + translateX;
        int y2 = y + translateY;
        int offset = rgbOffset + (toffset * scanlength);
        Graphics graphics2 = currentGraphics;
        // A rectangle lying entirely outside 0..maxX or 0..maxY draws nothing.
        if (x2 >= maxX || x2 + width <= 0 || y2 >= maxY || y2 + height <= 0) {
            g.translate(translateX, translateY);
            return;
        }
        // Uses the clip of the static graphics, not g, and draws nothing when that clip lies fully
        // outside the bounds.
        int clipX = Util.graphics.getClipX();
        int clipY = Util.graphics.getClipY();
        int clipWidth = Util.graphics.getClipWidth();
        int clipHeight = Util.graphics.getClipHeight();
        if (clipX >= maxX || clipX + clipWidth <= 0 || clipY >= maxY || clipY + clipHeight <= 0) {
            g.translate(translateX, translateY);
            return;
        }
        // Left and top overhang is trimmed by advancing offset into rgbData: x2 = -10 with width
        // 50 gives offset +10, width 40 and x2 0; the top trims whole rows of scanlength.
        if (x2 <= 0) {
            offset -= x2;
            width += x2;
            x2 = 0;
        }
        if (x2 + width >= maxX) {
            width = maxX - x2;
        }
        if (y2 + height >= maxY) {
            height = maxY - y2;
        }
        if (y2 <= 0) {
            offset -= y2 * scanlength;
            height += y2;
            y2 = 0;
        }
        g.drawRGB(rgbData, offset, scanlength, x2, y2, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    private static void getImageRgb(Image image, int[] rgb, int scan, int width, int height) {
        image.getRGB(rgb, 0, scan, 0, 0, width, height);
    }

    /**
     * Write helpers store little-endian values and return the next free index so that calls can be
     * chained.
     */
    private static int writeByte(byte[] buf, int pos, byte val) {
        int next = pos + 1;
        buf[pos] = val;
        return next;
    }

    private static int writeShort(byte[] buf, int pos, short val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int i) {
        buf[pos++] = (byte) i;
        buf[pos++] = (byte) (i >>> 8);
        buf[pos++] = (byte) (i >>> 16);
        buf[pos++] = (byte) (i >> 24);
        return pos;
    }

    /**
     * Little-endian signed 16-bit: bytes FF 7F give 32767 and 00 80 give -32768.
     */
    static short readShortAt(byte[] buf, int pos) {
        int pos2 = pos + 1;
        int result = (buf[pos] & 255) | ((buf[pos2] & 255) << 8);
        return (short) result;
    }

    static int readIntAt(byte[] buf, int pos) {
        return (((buf[pos] & 255) | ((buf[pos + 1] & 255) << 8)) | ((buf[pos + 2] & 255) << 16)) | ((buf[pos + 3] & 255) << 24);
    }

    // Header byte: high nibble selects element width or nesting, bit 3 a 16-bit count, low bits the array type.
    private static Object readValue(InputStream in) {
        // Any exception while parsing returns null, since result is set only once a case has
        // finished.
        Object result = null;
        try {
            int header = readUnsignedByte(in);
            int width = header >> 4;
            int type = header & 7;
            // Header 0x12 gives width 1 and type 2 with a one-byte count, so an int[] filled from
            // signed 16-bit values; header 0x2B sets bit 3, so the count is 16-bit and type 3
            // builds int[count][].
            int count = (header & 8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);
            switch (type) {
                case 0: {
                    byte[] bArr = new byte[count];
                    for (int i3 = 0; i3 < count; i3++) {
                        bArr[i3] = (byte) readUnsignedByte(in);
                    }
                    result = bArr;
                    break;
                }
                case 1: {
                    short[] sArr = new short[count];
                    if (width == 0) {
                        for (int i4 = 0; i4 < count; i4++) {
                            // Width-0 values are sign-extended bytes, so 0xFF is stored as -1.
                            sArr[i4] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (int i4 = 0; i4 < count; i4++) {
                            sArr[i4] = (short) readUnsignedShort(in);
                        }
                    }
                    result = sArr;
                    break;
                }
                case 2: {
                    int[] iArr = new int[count];
                    if (width == 0) {
                        for (int i5 = 0; i5 < count; i5++) {
                            iArr[i5] = (byte) readUnsignedByte(in);
                        }
                    } else if (width == 1) {
                        for (int i5 = 0; i5 < count; i5++) {
                            iArr[i5] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i5 = 0; i5 < count; i5++) {
                            iArr[i5] = readInt(in);
                        }
                    }
                    result = iArr;
                    break;
                }
                // Types 3..7 build nested arrays: type & 3 picks byte (0), short (1) or int (2,
                // 3), and width 2 gives 2-D while other widths give 3-D. Each element is parsed
                // recursively with its own header, so an element of the wrong array type throws
                // ArrayStoreException and the whole value becomes null.
                default: {
                    Object[] objArr;
                    switch (type & 3) {
                        case 0:
                            if (width == 2) {
                                objArr = new byte[count][];
                                break;
                            }
                            objArr = new byte[count][][];
                            break;
                        case 1:
                            if (width == 2) {
                                objArr = new short[count][];
                                break;
                            }
                            objArr = new short[count][][];
                            break;
                        default:
                            if (width == 2) {
                                objArr = new int[count][];
                                break;
                            }
                            objArr = new int[count][][];
                            break;
                    }
                    for (int i6 = 0; i6 < count; i6++) {
                        objArr[i6] = readValue(in);
                    }
                    result = objArr;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only successful reads are counted; end of stream returns -1 without counting.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int read = in.read();
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        return (((readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8)) | ((readUnsignedByte(in) & 255) << 16)) | ((readUnsignedByte(in) & 255) << 24);
    }

    /**
     * Works like readBytes on any stream, but advances bytesRead instead of streamPos.
     */
    private static int readInto(InputStream in, byte[] buf, int len) {
        int off = 0;
        int nLen = len;
        try {
            int n = 0;
            while (nLen > 0) {
                n = in.read(buf, off, nLen);
                nLen -= n;
                off += n;
            }
        } catch (Exception e) {
        }
        bytesRead = bytesRead + len;
        return len;
    }
}
