package org.wellevo.jnbt;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Reads a stream of LZ4Block blocks. Each block has a header of magic, a token giving the
 * compression method and maximum block size, the compressed and decompressed lengths, and
 * a checksum of the decompressed data. A block with no data ends the stream.
 */
final class LZ4BlockInputStream extends FilterInputStream
{
	private static final byte[] EMPTY = new byte[0];

	private final byte[] header = new byte[LZ4Block.HEADER_LENGTH];
	/**
	 * These buffers only grow and are reused for later blocks.
	 */
	private byte[] buffer = EMPTY;
	private byte[] compressed = EMPTY;
	private int position;
	private int limit;
	private boolean finished;

	LZ4BlockInputStream(final InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		if(!fill())
		{
			return -1;
		}

		return buffer[position++] & 0xFF;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		Objects.checkFromIndexSize(off, len, b.length);
		if(len == 0)
		{
			return 0;
		}

		if(!fill())
		{
			return -1;
		}

		// Returns at most the rest of the current block, so reads can be short even before end of
		// stream.
		final int count = Math.min(len, limit - position);
		System.arraycopy(buffer, position, b, off, count);
		position += count;
		return count;
	}

	@Override
	public long skip(final long n) throws IOException
	{
		// Skips only within the current block, loading the next block first if this one is spent.
		if(n <= 0 || !fill())
		{
			return 0;
		}

		final int count = (int) Math.min(n, limit - position);
		position += count;
		return count;
	}

	/**
	 * Only the bytes left in the current decompressed block.
	 */
	@Override
	public int available()
	{
		return limit - position;
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public void mark(final int readlimit)
	{
	}

	@Override
	public void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}

	/**
	 * @return Whether data is available, making a block current if the current one is spent.
	 */
	private boolean fill() throws IOException
	{
		// readBlock either sets finished or makes a non-empty block current, so this loop ends.
		while(position == limit)
		{
			if(finished)
			{
				return false;
			}

			readBlock();
		}

		return true;
	}

	private void readBlock() throws IOException
	{
		readFully(header, LZ4Block.HEADER_LENGTH);

		for(int i = 0; i < LZ4Block.MAGIC.length; i++)
		{
			if(header[i] != LZ4Block.MAGIC[i])
			{
				throw new IOException("[JNBT] Not an LZ4 block stream: bad magic.");
			}
		}

		final int token = header[LZ4Block.MAGIC.length] & 0xFF;
		final int method = token & 0xF0;

		// 2^(10 + nybble) is the most this block can have decompressed to.
		final int maxLength = 1 << (LZ4Block.COMPRESSION_LEVEL_BASE + (token & 0xF));
		final int compressedLength = LZ4Block.readIntLE(header, LZ4Block.MAGIC.length + 1);
		final int originalLength = LZ4Block.readIntLE(header, LZ4Block.MAGIC.length + 5);
		final int check = LZ4Block.readIntLE(header, LZ4Block.MAGIC.length + 9);

		if(method != LZ4Block.METHOD_RAW && method != LZ4Block.METHOD_LZ4)
		{
			throw new IOException("[JNBT] Unknown LZ4 block compression method: " + method + ".");
		}

		// Refusing inconsistent lengths keeps a hostile header from allocating buffers
		// whose size it alone chose.
		if(originalLength < 0 || originalLength > maxLength
			|| compressedLength < 0 || compressedLength > LZ4Block.maxCompressedLength(originalLength)
			|| ((originalLength == 0) != (compressedLength == 0))
			|| (method == LZ4Block.METHOD_RAW && originalLength != compressedLength))
		{
			throw new IOException("[JNBT] Corrupt LZ4 block header:"
				+ " compressed length " + compressedLength + ", decompressed length " + originalLength + ".");
		}

		// A zero-length block marks the end, and anything after it in the underlying stream is
		// left unread.
		if(originalLength == 0)
		{
			if(check != 0)
			{
				throw new IOException("[JNBT] Corrupt LZ4 end block: non-zero checksum.");
			}

			finished = true;
			return;
		}

		// originalLength is capped at maxLength above, at most 2^25 bytes for a nybble of 15.
		if(buffer.length < originalLength)
		{
			buffer = new byte[originalLength];
		}

		if(method == LZ4Block.METHOD_RAW)
		{
			readFully(buffer, originalLength);
		}
		else
		{
			if(compressed.length < compressedLength)
			{
				compressed = new byte[compressedLength];
			}

			readFully(compressed, compressedLength);

			LZ4Block.decompress(compressed, compressedLength, buffer, originalLength);
		}

		// The checksum covers the decompressed bytes, so raw blocks are checked too.
		if(LZ4Block.checksum(buffer, originalLength) != check)
		{
			throw new IOException("[JNBT] LZ4 block checksum mismatch.");
		}

		// position and limit change only after every check passes, so a failed block makes no
		// bytes readable.
		position = 0;
		limit = originalLength;
	}

	private void readFully(final byte[] b, final int length) throws IOException
	{
		int read = 0;
		while(read < length)
		{
			// The underlying stream may return fewer bytes, so this loops until length is filled
			// or the stream ends.
			final int count = in.read(b, read, length - read);
			if(count < 0)
			{
				throw new EOFException("[JNBT] LZ4 stream ended unexpectedly.");
			}

			read += count;
		}
	}
}
