package org.wellevo.jnbt;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The LZ4Block stream's header constants, raw LZ4 block compression and decompression, and the
 * xxHash32-based block checksum.
 */
final class LZ4Block
{
	private LZ4Block()
	{
	}

	/**
	 * Header magic, "LZ4Block" in ASCII.
	 */
	static final byte[] MAGIC = {'L', 'Z', '4', 'B', 'l', 'o', 'c', 'k'};

	/**
	 * The magic, then the token byte and three little-endian ints: compressed length,
	 * decompressed length and checksum.
	 */
	static final int HEADER_LENGTH = MAGIC.length + 1 + 4 + 4 + 4;

	/**
	 * Compression method values in the token byte's high nybble.
	 */
	static final int METHOD_RAW = 0x10;

	static final int METHOD_LZ4 = 0x20;

	/**
	 * The token's low nybble gives the maximum block size as 2^(COMPRESSION_LEVEL_BASE + nybble).
	 */
	static final int COMPRESSION_LEVEL_BASE = 10;

	static final int DEFAULT_BLOCK_SIZE = 1 << 16;

	static final int DEFAULT_COMPRESSION_LEVEL = 6;

	/**
	 * The xxHash32 seed of the block checksum, shown here as a signed 32-bit value.
	 */
	static final int CHECKSUM_SEED = 0x9747B28C;

	/**
	 * Keeps the low 28 bits of the 32-bit checksum.
	 */
	static final int CHECKSUM_MASK = 0x0FFFFFFF;

	/**
	 * The LZ4 format's parsing rules: a match is at least MIN_MATCH bytes, a block ends with
	 * at least LAST_LITERALS literals that no match may reach into, and a match cannot start
	 * within MF_LIMIT bytes of the end because doing so would leave too few bytes for that
	 * final literal run.
	 */
	private static final int MIN_MATCH = 4;

	private static final int LAST_LITERALS = 5;

	private static final int MF_LIMIT = 12;

	/**
	 * Offsets fit in a little-endian 16-bit field, and zero is never valid.
	 */
	private static final int MAX_DISTANCE = 65535;

	/**
	 * The compressor's hash table holds 1 << HASH_LOG entries.
	 */
	static final int HASH_LOG = 12;

	/**
	 * After every 1 << SKIP_STRENGTH failed match attempts the step between attempts grows
	 * by one byte, so incompressible data is passed over faster.
	 */
	private static final int SKIP_STRENGTH = 6;

	/**
	 * These are unaligned little-endian views, and an access that runs past the array throws
	 * IndexOutOfBoundsException.
	 */
	private static final VarHandle INT_LE
	= MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
	private static final VarHandle LONG_LE
	= MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

	static int maxCompressedLength(final int length)
	{
		// This is the worst case for incompressible input: one length byte per 255 literals plus
		// slack. For 65536 it gives 65536 + 257 + 16 = 65809.
		return length + (length / 255) + 16;
	}

	/**
	 * Compresses src[0, length) into dest at destOffset as one LZ4 block. dest must have
	 * room for {@link #maxCompressedLength} bytes, and table must hold
	 * {@code 1 << HASH_LOG} entries; it is reset here.
	 *
	 * @return The compressed length.
	 */
	static int compress(final byte[] src, final int length, final byte[] dest, final int destOffset,
		final int[] table)
	{
		int dp = destOffset;
		int anchor = 0;
		// An input of MF_LIMIT bytes or fewer cannot hold a match, so it goes out as literals
		// only.
		if(length > MF_LIMIT)
		{
			// -1 marks an empty slot, since 0 is a valid position.
			Arrays.fill(table, -1);
			final int mfLimit = length - MF_LIMIT;
			final int matchLimit = length - LAST_LITERALS;

			int ip = 0;
			int misses = 1 << SKIP_STRENGTH;
			while(ip <= mfLimit)
			{
				final int sequence = readIntLE(src, ip);
				final int hash = hash(sequence);
				int ref = table[hash];
				table[hash] = ip;
				// Different sequences can share a hash, so the four bytes are compared again.
				if(ref < 0 || ip - ref > MAX_DISTANCE || readIntLE(src, ref) != sequence)
				{
					// The step grows by one every 64 misses: the first 64 advance 1 byte, the next
					// 64 advance 2.
					ip += misses++ >>> SKIP_STRENGTH;
					continue;
				}
				misses = 1 << SKIP_STRENGTH;

				// Extend the match backwards over equal preceding bytes.
				while(ip > anchor && ref > 0 && src[ip - 1] == src[ref - 1])
				{
					ip--;
					ref--;
				}
				// The first MIN_MATCH bytes are known to be equal. Counting stops at matchLimit so
				// the last LAST_LITERALS bytes stay literals.
				final int matchLength = MIN_MATCH
					+ commonLength(src, ip + MIN_MATCH, ref + MIN_MATCH, matchLimit);
				// Backward extension moves ip and ref together, so the offset stays within
				// MAX_DISTANCE.
				dp = writeSequence(src, anchor, ip - anchor, ip - ref, matchLength, dest, dp);
				ip += matchLength;
				anchor = ip;

				// Record the position two bytes before the match end so repeated data can
				// match again right away. A position past mfLimit can never start a match.
				if(ip - 2 >= 0 && ip - 2 <= mfLimit)
				{
					table[hash(readIntLE(src, ip - 2))] = ip - 2;
				}
			}
		}

		// The rest goes out as the final literal-only sequence.
		return writeSequence(src, anchor, length - anchor, 0, 0, dest, dp) - destOffset;
	}

	/**
	 * Counts equal bytes: whole words while the data allows, then the tail.
	 */
	private static int commonLength(final byte[] src, int ip, int ref, final int limit)
	{
		int length = 0;
		// Word compares stop 8 bytes before limit so that no 8-byte read passes limit.
		while(ip + length <= limit - 8)
		{
			final long diff = (long) LONG_LE.get(src, ip + length) ^ (long) LONG_LE.get(src, ref + length);
			if(diff != 0)
			{
				// In a little-endian word the lowest set bit marks the first differing byte. A
				// diff of 0xFF00 has 8 trailing zeros, meaning one more equal byte.
				return length + (Long.numberOfTrailingZeros(diff) >>> 3);
			}

			length += 8;
		}

		while(ip + length < limit && src[ip + length] == src[ref + length])
		{
			length++;
		}

		return length;
	}

	/**
	 * Writes one sequence of the block format: token, literal length extensions, the
	 * literals, then, unless this is the trailing literal-only sequence, the
	 * little-endian match offset and the match length extensions.
	 */
	private static int writeSequence(final byte[] src, final int literalStart, final int literalLength,
		final int offset, final int matchLength, final byte[] dest, int dp)
	{
		// The token nybble holds matchLength - 4, and the literal-only last sequence puts 0 there.
		final int matchCode = matchLength == 0 ? 0 : matchLength - MIN_MATCH;
		final int tokenPosition = dp++;
		// A nybble of 15 means the length continues in the extension bytes written by writeLength.
		dest[tokenPosition] = (byte) (Math.min(literalLength, 0xF) << 4 | Math.min(matchCode, 0xF));
		dp = writeLength(literalLength, dest, dp);
		System.arraycopy(src, literalStart, dest, dp, literalLength);
		dp += literalLength;

		if(matchLength != 0)
		{
			dest[dp++] = (byte) offset;
			dest[dp++] = (byte) (offset >>> 8);
			dp = writeLength(matchCode, dest, dp);
		}

		return dp;
	}

	private static int writeLength(int length, final byte[] dest, int dp)
	{
		// For example, 300 gives a token nybble of 15, then the bytes 255 and 30.
		if(length >= 0xF)
		{
			length -= 0xF;
			while(length >= 255)
			{
				dest[dp++] = (byte) 255;
				length -= 255;
			}

			dest[dp++] = (byte) length;
		}

		return dp;
	}

	/**
	 * Decompresses one LZ4 block whose decompressed length is known in advance. Every
	 * read, write and match copy is checked against the lengths, and only a block that
	 * fills dest exactly and ends on a literal-only sequence is accepted.
	 */
	static void decompress(final byte[] src, final int srcLength, final byte[] dest, final int destLength)
		throws IOException
	{
		int sp = 0;
		int dp = 0;
		while(true)
		{
			if(sp >= srcLength)
			{
				throw corrupt("block ended unexpectedly");
			}

			final int token = src[sp++] & 0xFF;

			int literalLength = token >>> 4;
			if(literalLength == 0xF)
			{
				boolean more = true;
				while(more)
				{
					if(sp >= srcLength)
					{
						throw corrupt("block ended unexpectedly");
					}

					final int b = src[sp++] & 0xFF;
					literalLength += b;
					// Stops once the length already exceeds the output, so a long run of 255 bytes
					// cannot overflow literalLength.
					more = b == 255 && literalLength <= destLength;
				}
			}

			if(literalLength > srcLength - sp || literalLength > destLength - dp)
			{
				throw corrupt("literals overrun the block");
			}

			// The word copy may write up to 7 bytes past the literals, so it is used only when
			// both arrays have margin. Any bytes it writes early are overwritten in order later.
			if(literalLength <= 32 && sp + 32 + 8 <= src.length && dp + 32 + 8 <= dest.length)
			{
				shortCopy(src, sp, dest, dp, literalLength);
			}
			else
			{
				System.arraycopy(src, sp, dest, dp, literalLength);
			}

			sp += literalLength;
			dp += literalLength;

			// A block may end only right after literals. Ending anywhere else fails below.
			if(sp == srcLength)
			{
				if(dp != destLength)
				{
					throw corrupt("decompressed " + dp + " bytes, expected " + destLength);
				}

				return;
			}

			if(srcLength - sp < 2)
			{
				throw corrupt("block ended unexpectedly");
			}

			final int offset = (src[sp] & 0xFF) | ((src[sp + 1] & 0xFF) << 8);
			sp += 2;
			// An offset greater than dp would point before the start of the output.
			if(offset == 0 || offset > dp)
			{
				throw corrupt("invalid match offset " + offset);
			}

			int matchLength = token & 0xF;
			if(matchLength == 0xF)
			{
				boolean more = true;
				while(more)
				{
					if(sp >= srcLength)
					{
						throw corrupt("block ended unexpectedly");
					}

					final int b = src[sp++] & 0xFF;
					matchLength += b;
					more = b == 255 && matchLength <= destLength;
				}
			}

			// Stored match lengths leave out the 4-byte minimum.
			matchLength += MIN_MATCH;
			if(matchLength > destLength - dp)
			{
				throw corrupt("match overruns the block");
			}

			// The match may overlap its own output, so copy forward and never wider than the offset.
			final int ref = dp - offset;
			final int end = dp + matchLength;
			if(offset >= 8 && matchLength <= 32 && dp + 32 + 8 <= dest.length)
			{
				// offset >= 8 means each 8-byte read covers only bytes already written, and the
				// margin keeps the word writes past the match end inside dest.
				shortCopy(dest, ref, dest, dp, matchLength);
				dp = end;
			}
			else
			{
				while(dp < end)
				{
					// Each pass copies at most offset bytes, so its source is already written. For
					// offset 1 and length 5 the passes copy 1, 2, then 2 bytes.
					final int count = Math.min(end - dp, dp - ref);
					System.arraycopy(dest, ref, dest, dp, count);
					dp += count;
				}
			}
		}
	}

	/**
	 * Copies 8-byte words, rounding length up to a whole word, so callers must leave a
	 * margin after both spans.
	 */
	private static void shortCopy(final byte[] src, final int sp, final byte[] dest, final int dp, final int length)
	{
		for(int i = 0; i < length; i += 8)
		{
			LONG_LE.set(dest, dp + i, (long) LONG_LE.get(src, sp + i));
		}
	}

	private static IOException corrupt(final String reason)
	{
		return new IOException("[JNBT] Corrupt LZ4 block: " + reason + ".");
	}

	/**
	 * Multiplicative hash of four bytes, shifted down to the table's index range.
	 */
	private static int hash(final int sequence)
	{
		// Keeping the top HASH_LOG bits of the product gives an index below 4096.
		return (sequence * 0x9E3779B1) >>> (32 - HASH_LOG);
	}

	static int readIntLE(final byte[] b, final int i)
	{
		return (int) INT_LE.get(b, i);
	}

	static void writeIntLE(final byte[] b, final int i, final int value)
	{
		INT_LE.set(b, i, value);
	}

	/**
	 * The block checksum: xxHash32 of the data with {@link #CHECKSUM_SEED}, keeping the low 28 bits.
	 */
	static int checksum(final byte[] b, final int length)
	{
		// Because of the mask, a header checksum with any of its top four bits set never matches.
		return xxHash32(b, 0, length, CHECKSUM_SEED) & CHECKSUM_MASK;
	}

	/**
	 * XXH32 of b[off, off + length) with the given seed.
	 */
	static int xxHash32(final byte[] b, int off, final int length, final int seed)
	{
		final int end = off + length;
		int h;

		// Inputs under 16 bytes skip the four-lane stage. int arithmetic throughout wraps, which
		// the hash relies on.
		if(length >= 16)
		{
			int v1 = seed + 0x9E3779B1 + 0x85EBCA77;
			int v2 = seed + 0x85EBCA77;
			int v3 = seed;
			int v4 = seed - 0x9E3779B1;

			final int limit = end - 16;
			do
			{
				v1 = round(v1, readIntLE(b, off));
				v2 = round(v2, readIntLE(b, off + 4));
				v3 = round(v3, readIntLE(b, off + 8));
				v4 = round(v4, readIntLE(b, off + 12));
				off += 16;
			}
			while(off <= limit);

			h = Integer.rotateLeft(v1, 1) + Integer.rotateLeft(v2, 7)
				+ Integer.rotateLeft(v3, 12) + Integer.rotateLeft(v4, 18);
		}
		else
		{
			h = seed + 0x165667B1;
		}

		h += length;

		// Whole remaining words are folded in first, then any single bytes.
		while(off <= end - 4)
		{
			h += readIntLE(b, off) * 0xC2B2AE3D;
			h = Integer.rotateLeft(h, 17) * 0x27D4EB2F;
			off += 4;
		}

		while(off < end)
		{
			h += (b[off] & 0xFF) * 0x165667B1;
			h = Integer.rotateLeft(h, 11) * 0x9E3779B1;
			off++;
		}

		// The final mixing spreads the high bits into the low bits that the 28-bit mask keeps.
		h ^= h >>> 15;
		h *= 0x85EBCA77;
		h ^= h >>> 13;
		h *= 0xC2B2AE3D;
		h ^= h >>> 16;
		return h;
	}

	private static int round(int acc, final int input)
	{
		acc += input * 0x85EBCA77;
		acc = Integer.rotateLeft(acc, 13);
		return acc * 0x9E3779B1;
	}
}
