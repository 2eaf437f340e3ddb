/*
 * Buffers written bytes and, when the buffer reaches the default block size or the stream closes,
 * compresses them into a block with a header and passes it to the wrapped stream. Writes fill the
 * buffer through makeRoom, which first grows it and then flushes full blocks. flushBlock builds
 * each header and payload in one reusable array that writeHeader also fills. Closing flushes what
 * remains, writes a header with zero lengths and checksum as the end marker, then closes the
 * wrapped stream, after which writes and flushes fail.
 */
package org.wellevo.jnbt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * Writes data as a sequence of LZ4 blocks, each preceded by a header holding the method, the
 * compressed and original lengths and a checksum, and ends the stream with an empty block.
 */
final class LZ4BlockOutputStream extends FilterOutputStream {

    private static final int INITIAL_BUFFER = 4096;

    /**
     * Grows from 4096 bytes by doubling up to the default block size, so small streams never
     * allocate a full block; position counts the bytes it holds.
     */
    private byte[] buffer = new byte[INITIAL_BUFFER];
    /**
     * Holds one header plus payload; it starts header-sized so the end marker fits, and flushBlock
     * enlarges it to the worst-case compressed size.
     */
    private byte[] compressed = new byte[LZ4Block.HEADER_LENGTH];
    /**
     * Hash table handed to every compress call and reused across blocks.
     */
    private final int[] table = new int[1 << LZ4Block.HASH_LOG];
    private int position;
    private boolean closed;

    LZ4BlockOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final int b) throws IOException {
        ensureOpen();
        makeRoom();
        this.buffer[this.position++] = (byte) b;
    }

    @Override
    public void write(final byte[] b, int off, int len) throws IOException {
        // Bounds are checked before the closed check, so bad indexes fail even on a closed stream.
        Objects.checkFromIndexSize(off, len, b.length);
        ensureOpen();
        // Copies in chunks as large as the free space, growing or flushing a full buffer before
        // each chunk.
        while (len > 0) {
            makeRoom();
            final int count = Math.min(len, this.buffer.length - this.position);
            System.arraycopy(b, off, this.buffer, this.position, count);
            this.position += count;
            off += count;
            len -= count;
        }
    }

    @Override
    public void flush() throws IOException {
        ensureOpen();
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing a second time does nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            flushBlock();
            writeHeader(LZ4Block.METHOD_RAW, 0, 0, 0);
            this.out.write(this.compressed, 0, LZ4Block.HEADER_LENGTH);
            this.out.flush();
        } catch (final IOException | RuntimeException e) {
            try {
                this.out.close();
            } catch (final IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        this.out.close();
    }

    private void makeRoom() throws IOException {
        if (this.position == this.buffer.length) {
            if (this.buffer.length < LZ4Block.DEFAULT_BLOCK_SIZE) {
                this.buffer =
                        Arrays.copyOf(this.buffer, Math.min(this.buffer.length * 2, LZ4Block.DEFAULT_BLOCK_SIZE));
            } else {
                flushBlock();
            }
        }
    }

    private void flushBlock() throws IOException {
        // An empty buffer writes no block, so closing an empty stream emits only the end marker.
        if (this.position == 0) {
            return;
        }
        final int needed =
                LZ4Block.HEADER_LENGTH + LZ4Block.maxCompressedLength(this.position);
        if (this.compressed.length < needed) {
            this.compressed = new byte[needed];
        }
        // The checksum covers the uncompressed bytes.
        final int check = LZ4Block.checksum(this.buffer, this.position);
        int compressedLength =
                LZ4Block.compress(this.buffer, this.position, this.compressed, LZ4Block.HEADER_LENGTH,
                        this.table);
        int method = LZ4Block.METHOD_LZ4;
        // For example, 100 bytes that compress to 104 are written as a raw block with both lengths
        // set to 100.
        if (compressedLength >= this.position) {
            // Store the block raw when compression does not shrink it
            method = LZ4Block.METHOD_RAW;
            compressedLength = this.position;
            System.arraycopy(this.buffer, 0, this.compressed, LZ4Block.HEADER_LENGTH, this.position);
        }
        writeHeader(method, compressedLength, this.position, check);
        this.out.write(this.compressed, 0, LZ4Block.HEADER_LENGTH + compressedLength);
        // Resetting position empties the buffer but keeps its grown capacity.
        this.position = 0;
    }

    private void writeHeader(final int method, final int compressedLength, final int originalLength,
            final int check) {
        System.arraycopy(LZ4Block.MAGIC, 0, this.compressed, 0, LZ4Block.MAGIC.length);
        // The method bits do not overlap the compression level 6, so the byte is 0x16 for raw and
        // 0x26 for compressed.
        this.compressed[LZ4Block.MAGIC.length] = (byte) (method | LZ4Block.DEFAULT_COMPRESSION_LEVEL);
        // Three little-endian ints follow the method byte: compressed length, original length,
        // then checksum.
        LZ4Block.writeIntLE(this.compressed, LZ4Block.MAGIC.length + 1, compressedLength);
        LZ4Block.writeIntLE(this.compressed, LZ4Block.MAGIC.length + 5, originalLength);
        LZ4Block.writeIntLE(this.compressed, LZ4Block.MAGIC.length + 9, check);
    }

    private void ensureOpen() throws IOException {
        if (this.closed) {
            throw new IOException("[JNBT] Stream closed.");
        }
    }
}
