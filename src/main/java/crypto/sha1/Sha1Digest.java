/*
 * Computes a 160-bit SHA-1 digest one piece at a time. Bytes come in through updateByte or update,
 * and loadWord packs them four at a time into big-endian words. Every sixteenth word triggers
 * processBlock, which expands the schedule, runs eighty steps and folds the result into h0 to h4.
 * digest appends the padding and the bit length, processes the last block, writes the five state
 * words out and calls reset, so the instance can take a new message as soon as digest returns.
 */
package crypto.sha1;

import app.util.text.Strings;

public class Sha1Digest {
    /**
     * Chaining state carried from block to block; reset loads the starting values and digest
     * writes them out in order h0 to h4.
     */
    private int h0, h1, h2, h3, h4; // IV's
    /**
     * Holds up to four bytes of a partly filled word; bufferOffset is how many of them are
     * pending.
     */
    private byte[] buffer;
    private int bufferOffset;
    /**
     * Eighty-entry message schedule: slots 0 to 15 take the block's words and processBlock fills
     * 16 to 79; wordOffset counts the words loaded into the current block.
     */
    private int[] words;
    private int wordOffset;
    /**
     * Total bytes taken in, turned into the bit length that digest appends.
     */
    private long byteCount;

    /**
     * Takes each bit from y where x has a 1 and from z where x has a 0; used for steps 0 to 19.
     */
    private int ch(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    /**
     * Sets each bit that is set in at least two of the three inputs; used for steps 40 to 59.
     */
    private int maj(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    public byte[] digest() {
        byte[] out = new byte[20];
        // add length
        long bitLength = byteCount << 3;
        // The bit length is captured before padding because the padding bytes also pass through
        // updateByte and raise byteCount.
        updateByte((byte) 0x80);
        while (bufferOffset != 0)
            updateByte((byte) 0);
        // The zero bytes only finish the current word, because the later words are already zero
        // once processBlock or reset has cleared slots 0 to 15. With more than fourteen words
        // filled, the length no longer fits in slots 14 and 15, so this block is hashed first.
        // Example: a 56-byte message fills fourteen words and the 0x80 word makes fifteen, so two
        // blocks are hashed. With 60 bytes the 0x80 word is the sixteenth, so loadWord processes
        // it and wordOffset is already 0.
        if (wordOffset > 14)
            processBlock();
        // The high and low halves of the 64-bit bit count fill the last two words, most
        // significant half first.
        words[14] = (int) (bitLength >>> 32);
        words[15] = (int) (bitLength & 0xffffffffL);
        processBlock();
        // Each state word is written most significant byte first, giving 20 bytes.
        writeInt(h0, out, 0);
        writeInt(h1, out, 4);
        writeInt(h2, out, 8);
        writeInt(h3, out, 12);
        writeInt(h4, out, 16);
        reset();
        return out;
    }

    /*
     * processes one 16 word block.
     */
    protected void processBlock() {
        // expand 16 word block into 80 word block.
        for (int i = 16; i < 80; i++) {
            // Each new schedule word is the XOR of four earlier words, rotated left by one bit.
            int t = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = t << 1 | t >>> 31;
        }
        // set up working variables.
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        // idx walks the schedule from 0 to 79 across the four loops below.
        int idx = 0;
        // Each pass does five steps. Instead of shifting a to e along, the variables swap roles
        // from line to line, so after five steps each one is back in its first role. A step hands
        // Strings.sum the variable rotated left by five plus the round function, the schedule
        // word, the round constant and the target variable, then rotates one variable left by
        // thirty.
        for (int j = 0; j < 4; j++) {
            e = Strings.sum(((a << 5 | a >>> 27) + ch(b, c, d)), words[idx++], 0x5a827999, e);// 1,
            b = b << 30 | b >>> 2;
            d = Strings.sum(((e << 5 | e >>> 27) + ch(a, b, c)), words[idx++], 0x5a827999, d);// 2,
            a = a << 30 | a >>> 2;
            c = Strings.sum(((d << 5 | d >>> 27) + ch(e, a, b)), words[idx++], 0x5a827999, c);// 3,
            e = e << 30 | e >>> 2;
            b = Strings.sum(((c << 5 | c >>> 27) + ch(d, e, a)), words[idx++], 0x5a827999, b);// 4,
            d = d << 30 | d >>> 2;
            a = Strings.sum(((b << 5 | b >>> 27) + ch(c, d, e)), words[idx++], 0x5a827999, a);// 5,
            c = c << 30 | c >>> 2;
        }
        // Steps 20 to 39 use the parity function b ^ c ^ d.
        for (int j = 0; j < 4; j++) {
            e = Strings.sum(((a << 5 | a >>> 27) + (b ^ c ^ d)), words[idx++], 0x6ed9eba1, e);// 1,
            b = b << 30 | b >>> 2;
            d = Strings.sum(((e << 5 | e >>> 27) + (a ^ b ^ c)), words[idx++], 0x6ed9eba1, d);// 2,
            a = a << 30 | a >>> 2;
            c = Strings.sum(((d << 5 | d >>> 27) + (e ^ a ^ b)), words[idx++], 0x6ed9eba1, c);// 3,
            e = e << 30 | e >>> 2;
            b = Strings.sum(((c << 5 | c >>> 27) + (d ^ e ^ a)), words[idx++], 0x6ed9eba1, b);// 4,
            d = d << 30 | d >>> 2;
            a = Strings.sum(((b << 5 | b >>> 27) + (c ^ d ^ e)), words[idx++], 0x6ed9eba1, a);// 5,
            c = c << 30 | c >>> 2;
        }
        // Steps 40 to 59 use maj.
        for (int j = 0; j < 4; j++) {
            e = Strings.sum(((a << 5 | a >>> 27) + maj(b, c, d)), words[idx++], 0x8f1bbcdc, e);// 1,
            b = b << 30 | b >>> 2;
            d = Strings.sum(((e << 5 | e >>> 27) + maj(a, b, c)), words[idx++], 0x8f1bbcdc, d);// 2,
            a = a << 30 | a >>> 2;
            c = Strings.sum(((d << 5 | d >>> 27) + maj(e, a, b)), words[idx++], 0x8f1bbcdc, c);// 3,
            e = e << 30 | e >>> 2;
            b = Strings.sum(((c << 5 | c >>> 27) + maj(d, e, a)), words[idx++], 0x8f1bbcdc, b);// 4,
            d = d << 30 | d >>> 2;
            a = Strings.sum(((b << 5 | b >>> 27) + maj(c, d, e)), words[idx++], 0x8f1bbcdc, a);// 5,
            c = c << 30 | c >>> 2;
        }
        // Steps 60 to 79 reuse parity with the last constant; j <= 3 gives the same four passes as
        // the other loops.
        for (int j = 0; j <= 3; j++) {
            e = Strings.sum(((a << 5 | a >>> 27) + (b ^ c ^ d)), words[idx++], 0xca62c1d6, e);// 1,
            b = b << 30 | b >>> 2;
            d = Strings.sum(((e << 5 | e >>> 27) + (a ^ b ^ c)), words[idx++], 0xca62c1d6, d);// 2,
            a = a << 30 | a >>> 2;
            c = Strings.sum(((d << 5 | d >>> 27) + (e ^ a ^ b)), words[idx++], 0xca62c1d6, c);// 3,
            e = e << 30 | e >>> 2;
            b = Strings.sum(((c << 5 | c >>> 27) + (d ^ e ^ a)), words[idx++], 0xca62c1d6, b);// 4,
            d = d << 30 | d >>> 2;
            a = Strings.sum(((b << 5 | b >>> 27) + (c ^ d ^ e)), words[idx++], 0xca62c1d6, a);// 5,
            c = c << 30 | c >>> 2;
        }
        // update hashes
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // reset word offset.
        wordOffset = 0;
        // Clearing slots 0 to 15 lets digest pad with zeros by filling only the words it needs;
        // slots 16 to 79 are rewritten every block.
        for (int i = 0; i < 16; i++)
            words[i] = 0;
    }

    /*
     * reset the digest to its initial state.
     */
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        // these are from the FIPS paper.
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        wordOffset = 0;
        // A byte index is enough here because words has eighty entries, which is within byte
        // range.
        for (byte i = 0; i != words.length; i++)
            words[i] = 0;
    }

    public Sha1Digest() {
        // The buffer holds exactly one word, so updateByte hands it to loadWord every four bytes;
        // reset must run to load the starting state.
        buffer = new byte[4];
        words = new int[80];
        reset();
    }

    /*
     * adds a byte to the message represented by the block. The block will be processed when 64 bytes are accumulated.
     */
    public void updateByte(byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            loadWord(buffer, 0);
            bufferOffset = 0;
        }
        // byteCount counts every byte here, including the padding that digest feeds in.
        byteCount++;
    }

    /*
     * add a complete chunk of bytes into message block. This will block for any remaining bytes until the next update.
     */
    public void update(byte[] in) {
        int length = in.length;
        // First finishes any partly filled word byte by byte, so the fast path below starts on a
        // word boundary.
        int i = 0;
        // fill the current word
        while ((bufferOffset != 0) && (length > 0)) {
            updateByte(in[i]);
            i++;
            length--;
        }
        // copy the remainder chunks
        while (length > buffer.length) {
            // Whole words go straight to loadWord and skip buffer, so byteCount is raised here by
            // hand. The test is strict, so a tail of exactly four bytes goes through updateByte
            // instead. Example: with bufferOffset 2 and eleven input bytes, two bytes go one at a
            // time, then two loadWord calls run, and one byte is left in buffer.
            loadWord(in, i);
            i += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }
        // load in the remainder.
        while (length > 0) {
            updateByte(in[i]);
            i++;
            length--;
        }
    }

    /*
     * loads a buffer worth of bytes into the correct word index.
     */
    protected void loadWord(byte[] in, int inOff) {
        // Big-endian packing; the first byte needs no mask because shifting left by twenty-four
        // drops its sign-extended bits.
        int n = (in[inOff] << 24);
        n |= ((in[++inOff] & 0xff) << 16);
        n |= ((in[++inOff] & 0xff) << 8);
        n |= (in[++inOff] & 0xff);
        words[wordOffset] = n;
        wordOffset++;
        // A full sixteen-word block is processed at once, and processBlock also sets wordOffset
        // back to 0.
        if (wordOffset == 16) {
            processBlock();
        }
    }

    protected static void writeInt(int a, byte[] out, int outOff) {
        out[outOff] = (byte) (a >>> 24);
        out[++outOff] = (byte) (a >>> 16);
        out[++outOff] = (byte) (a >>> 8);
        out[++outOff] = (byte) a;
    }

}
