/*
 * Inflates DEFLATE data, with or without a zlib header, from another stream into one growing byte
 * array. The first read inflates the whole input, and later reads only copy from that array.
 * inflateAll checks the header and loops over blocks, handing each to stored, codes or dynamic.
 * Those read bits through bits and Huffman symbols through decode, and write every byte through
 * put. limit must be raised above zero before the first read, because put throws on any byte once
 * outLen reaches limit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that inflates DEFLATE data (RFC 1951, with or without the zlib header of RFC 1950)
 * read from another stream. At most {@code limit} bytes are produced.
 */
public final class DecompressStream extends InputStream {

    /**
     * Base values and extra-bit counts for DEFLATE lengths, indexed by the literal/length symbol
     * minus 257, and for distances, indexed by the distance symbol. CODE_ORDER is the order in
     * which the code-length code lengths are sent.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27,
            31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final short[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3,
            3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129,
            193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final short[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7,
            7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final byte[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13,
            2, 14, 1, 15};

    /** Most bytes this stream gives out. */
    public int limit = 0;

    private InputStream in;
    /**
     * Bits waiting to be used, lowest bit first; bitCount says how many of them are valid.
     */
    private int bitBuf = 0;
    private int bitCount = 0;

    /** Inflated data and the read position in it; filled on the first read. */
    private byte[] out = null;
    /**
     * outLen counts the valid bytes in out, and pos is the next byte a read returns.
     */
    private int outLen = 0;
    private int pos = 0;

    public DecompressStream(InputStream in) {
        this.in = in;
    }

    /**
     * Any read starts the full inflation. After close, out and in are both null, so a read
     * inflates nothing and returns -1.
     */
    public final int read() throws IOException {
        inflateAll();
        if (pos >= outLen) {
            return -1;
        }
        return out[pos++] & 0xFF;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        inflateAll();
        if (pos >= outLen) {
            return -1;
        }
        int n = outLen - pos < len ? outLen - pos : len;
        System.arraycopy(out, pos, buf, off, n);
        pos += n;
        return n;
    }

    /**
     * Does not inflate, so it gives 0 until the first read has run.
     */
    public final int available() throws IOException {
        return out == null ? 0 : outLen - pos;
    }

    public final void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
        out = null;
    }

    private void inflateAll() throws IOException {
        if (out != null) {
            return;
        }
        // Starts at 4096 bytes; put doubles the array whenever it fills.
        out = new byte[4096];
        outLen = 0;
        if (in == null) {
            return;
        }
        int cmf = in.read();
        if (cmf < 0) {
            return;
        }
        int flg = -1;
        // A low nibble of 8 is the deflate method. A zlib header is accepted when CMF*256+FLG
        // divides by 31: 0x78 0x9C is 30876, which is 31*996.
        if ((cmf & 0x0F) == 8) {
            flg = in.read();
            if (flg < 0 || ((cmf << 8) | flg) % 31 != 0) {
                // Not a zlib header: the two bytes start raw DEFLATE data.
                bitBuf = cmf | (flg < 0 ? 0 : flg << 8);
                bitCount = flg < 0 ? 8 : 16;
            } else if ((flg & 0x20) != 0) {
                throw new IOException("preset dictionary");
            }
        } else {
            // A first byte whose low nibble is not 8 cannot start a zlib header, so it is taken as
            // the first eight bits of raw DEFLATE data.
            bitBuf = cmf;
            bitCount = 8;
        }
        int last;
        // Each block starts with a final-block bit and a two-bit type: 0 stored, 1 fixed codes, 2
        // dynamic codes. Blocks are read until the final one, or until outLen reaches limit.
        do {
            last = bits(1);
            int kind = bits(2);
            if (kind == 0) {
                stored();
            } else if (kind == 1) {
                codes(fixedLit(), fixedDist());
            } else if (kind == 2) {
                dynamic();
            } else {
                throw new IOException("bad block");
            }
        } while (last == 0 && outLen < limit);
    }

    private int bits(int need) throws IOException {
        // Bytes are appended above the bits already held, and values come out lowest bit first:
        // with bitBuf 0b101101, bits(3) returns 0b101 and leaves 0b101.
        while (bitCount < need) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("unexpected end");
            }
            bitBuf |= b << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << need) - 1);
        bitBuf >>>= need;
        bitCount -= need;
        return v;
    }

    private void put(int b) throws IOException {
        // Each byte is checked against limit, so output can never grow past limit bytes.
        if (outLen >= limit) {
            throw new IOException("limit");
        }
        if (outLen == out.length) {
            byte[] grown = new byte[out.length * 2];
            System.arraycopy(out, 0, grown, 0, outLen);
            out = grown;
        }
        out[outLen++] = (byte) b;
    }

    private void stored() throws IOException {
        // Stored blocks begin on a byte boundary, so any buffered bits are dropped before LEN and
        // NLEN are read as little-endian 16-bit values.
        bitBuf = 0;
        bitCount = 0;
        int len = in.read() | (in.read() << 8);
        int nlen = in.read() | (in.read() << 8);
        // A -1 from any of the reads makes the combined value negative, so a short input fails
        // here. NLEN must also be the ones' complement of LEN.
        if (len < 0 || nlen < 0 || len != (~nlen & 0xFFFF)) {
            throw new IOException("bad stored block");
        }
        for (int i = 0; i < len; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("unexpected end");
            }
            put(b);
        }
    }

    /** A canonical Huffman table: counts per code length, then the symbols in code order. */
    private static short[][] build(byte[] lengths, int off, int n) {
        // Counts the symbols of each code length, turns the counts into start offsets, and lists
        // the symbols sorted by length and then by number. That order is what decode walks
        // through.
        short[] count = new short[16];
        short[] symbol = new short[n];
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        short[] offs = new short[16];
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = (short) (offs[len] + count[len]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbol[offs[lengths[off + i]]++] = (short) i;
            }
        }
        // Symbols of length 0 are cleared from the counts so that they take no code during decode.
        count[0] = 0;
        return new short[][] {count, symbol};
    }

    /**
     * Reads the code one bit at a time, most significant bit first, checking each length in turn.
     * With lengths 2, 1, 3, 3 for A, B, C, D, the codes are B 0, A 10, C 110 and D 111, and the
     * bits 1 1 0 reach C at length 3, where code 6 minus count 2 is below first 6.
     */
    private int decode(short[][] table) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= 15; len++) {
            code |= bits(1);
            int count = table[0][len];
            if (code - count < first) {
                return table[1][index + (code - first)];
            }
            index += count;
            first += count;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    private static short[][] fixedLit() {
        // Fixed literal/length code lengths: 8 bits for 0 to 143, 9 for 144 to 255, 7 for 256 to
        // 279 and 8 for 280 to 287.
        byte[] l = new byte[288];
        for (int i = 0; i < 288; i++) {
            l[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        return build(l, 0, 288);
    }

    private static short[][] fixedDist() {
        byte[] l = new byte[30];
        for (int i = 0; i < 30; i++) {
            l[i] = 5;
        }
        return build(l, 0, 30);
    }

    private void dynamic() throws IOException {
        // Reads the header counts: literal/length codes from 257, distance codes from 1, and
        // code-length codes from 4, each read as a 3-bit length in CODE_ORDER.
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        byte[] lengths = new byte[nlen + ndist];
        byte[] codeLengths = new byte[19];
        for (int i = 0; i < ncode; i++) {
            codeLengths[CODE_ORDER[i]] = (byte) bits(3);
        }
        short[][] lencode = build(codeLengths, 0, 19);
        int index = 0;
        while (index < nlen + ndist) {
            int sym = decode(lencode);
            // Symbols 0 to 15 are literal lengths. 16 repeats the previous length 3 to 6 times, 17
            // writes 3 to 10 zeros, and 18 writes 11 to 138 zeros, so 18 with extra bits 127 gives
            // 138 zeros.
            if (sym < 16) {
                lengths[index++] = (byte) sym;
            } else {
                int len = 0;
                int repeat;
                if (sym == 16) {
                    if (index == 0) {
                        throw new IOException("bad repeat");
                    }
                    len = lengths[index - 1];
                    repeat = 3 + bits(2);
                } else if (sym == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                // A repeat that would run past the declared number of lengths is rejected instead
                // of overflowing the array.
                if (index + repeat > nlen + ndist) {
                    throw new IOException("bad lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = (byte) len;
                }
            }
        }
        codes(build(lengths, 0, nlen), build(lengths, nlen, ndist));
    }

    private void codes(short[][] lit, short[][] dist) throws IOException {
        while (true) {
            int sym = decode(lit);
            if (sym < 256) {
                put(sym);
            } else if (sym == 256) {
                return;
            } else {
                sym -= 257;
                if (sym >= 29) {
                    throw new IOException("bad length");
                }
                // Symbol 266 is index 9: base 13 plus one extra bit gives a length of 13 or 14.
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int dsym = decode(dist);
                if (dsym >= 30) {
                    throw new IOException("bad distance");
                }
                int d = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
                // A distance may not reach back before the first byte of output.
                if (d > outLen) {
                    throw new IOException("distance too far");
                }
                // Copying one byte at a time lets a copy overlap its own output: distance 1 with
                // length 5 repeats the last byte five times.
                while (len-- > 0) {
                    put(out[outLen - d]);
                }
            }
        }
    }
}
