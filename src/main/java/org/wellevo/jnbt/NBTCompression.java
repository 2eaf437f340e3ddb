package org.wellevo.jnbt;

import java.util.Arrays;
import java.util.Optional;

/**
 * Compression codecs that may cover an NBT data stream.
 */
public enum NBTCompression {
    /** The data stream is uncompressed. */
    NONE,

    /** The data stream is compressed with the GZIP file format. */
    GZIP,

    /** The data stream is compressed with the Zlib stream (DEFLATE) format. */
    DEFLATE,
    /** The data stream is compressed as LZ4 blocks. */
    LZ4;

    /** Number of initial bytes inspected by {@link #detect(byte[])}. */
    public static final int DETECT_BYTES = 8;

    /**
     * Detects the compression codec from the first bytes of an NBT data stream.
     *
     * @param start A copy of the first {@link #DETECT_BYTES} bytes of the stream.
     * @return The detected compression codec, if it can be identified.
     */
    public static Optional<NBTCompression> detect(final byte[] start) {
        // An empty prefix cannot be classified.
        if (start.length == 0) {
            return Optional.empty();
        }

        /*
         * Uncompressed NBT starts with a tag type, which is at most TAG_Long_Array (0x0c).
         */
        int first = start[0] & 0xff;
        // Checked first, so any first byte up to 0x0c means uncompressed before any header test.
        if (first <= 0x0c) {
            return Optional.of(NONE);
        }

        if (start.length >= 2) {
            int second = start[1] & 0xff;

            /* GZIP header */
            if (first == 0x1f && second == 0x8b) {
                return Optional.of(GZIP);
            }

            /* Deflate header */
            if ((first & 0x0f) == 0x08 && (first >> 4) <= 7 && ((first << 8) | second) % 31 == 0) {
                return Optional.of(DEFLATE);
            }
        }

        // Needs the whole magic inside the prefix; a shorter prefix yields empty.
        if (start.length >= LZ4Block.MAGIC.length
                && Arrays.equals(start, 0, LZ4Block.MAGIC.length, LZ4Block.MAGIC, 0,
                        LZ4Block.MAGIC.length)) {
            return Optional.of(LZ4);
        }

        return Optional.empty();
    }
}
