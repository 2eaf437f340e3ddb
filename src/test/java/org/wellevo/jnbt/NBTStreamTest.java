/*
 * Checks the NBT streams end to end. Trees written with each compression and layout must read back
 * equal, and the two layouts must give the expected bytes. Detection must name the compression of
 * its own output. The Bedrock level.dat wrapper must round-trip and refuse a bad header. Reads
 * must refuse input that passes a limit or is not NBT. Every refusal must carry the [JNBT] message
 * prefix.
 */
package org.wellevo.jnbt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class NBTStreamTest
{
	static byte[] write(final Tag tag, final NBTCompression compression, final NBTFormat format) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer must be closed before toByteArray, or a compressed stream would lack its
		// final bytes.
		try(NBTOutputStream writer = new NBTOutputStream(out, compression, format))
		{
			writer.writeTag(tag);
		}

		return out.toByteArray();
	}

	static Tag read(final byte[] bytes, final NBTCompression compression, final NBTReadLimits limits,
		final NBTFormat format) throws IOException
	{
		try(NBTInputStream reader = new NBTInputStream(new ByteArrayInputStream(bytes), compression, limits, format))
		{
			return reader.readTag();
		}
	}

	/**
	 * The sample tree with arrays large enough for several LZ4 blocks, some stored raw and some
	 * compressed.
	 */
	static CompoundTag large()
	{
		// A fixed seed gives the same random bytes every run, and those compress poorly. counts
		// repeats each value seven times (0, 0, 0, 0, 0, 0, 0, 1, ...) and so compresses well.
		final byte[] noise = new byte[150_000];
		new Random(1).nextBytes(noise);
		final long[] counts = new long[40_000];
		Arrays.setAll(counts, i -> i / 7);
		return TagTreeTest.sample().toBuilder().putByteArray("noise", noise).putLongArray("counts", counts).build();
	}

	@ParameterizedTest
	@EnumSource(NBTCompression.class)
	void roundTripsInBothLayoutsAndDetectsCompression(final NBTCompression compression) throws IOException
	{
		final CompoundTag tree = large();
		for(final NBTFormat format : NBTFormat.values())
		{
			final byte[] bytes = write(tree, compression, format);
			// The layout name labels a failure with the layout that broke.
			assertEquals(tree, read(bytes, compression, NBTReadLimits.DEFAULT, format), format.name());
			// Detection sees only the first DETECT_BYTES bytes and must name the compression that
			// wrote them, NONE included.
			assertEquals(Optional.of(compression), NBTCompression.detect(Arrays.copyOf(bytes, NBTCompression.DETECT_BYTES)));
		}
	}

	@Test
	void bedrockNumbersAndStringLengthsAreLittleEndian() throws IOException
	{
		// Type code 3, then the name length 2 and the int 1, with the two numbers low byte first
		// in Bedrock and high byte first in Java.
		assertArrayEquals(new byte[] {3, 2, 0, 'a', 'b', 1, 0, 0, 0},
			write(new IntTag("ab", 1), NBTCompression.NONE, NBTFormat.BEDROCK));
		assertArrayEquals(new byte[] {3, 0, 2, 'a', 'b', 0, 0, 0, 1},
			write(new IntTag("ab", 1), NBTCompression.NONE, NBTFormat.JAVA));
		// Bedrock strings are plain UTF-8, where the Java layout writes U+0000 as C0 80.
		assertArrayEquals(new byte[] {8, 0, 0, 1, 0, 0}, write(new StringTag("", "\0"), NBTCompression.NONE, NBTFormat.BEDROCK));
		assertArrayEquals(new byte[] {8, 0, 0, 0, 2, (byte) 0xC0, (byte) 0x80},
			write(new StringTag("", "\0"), NBTCompression.NONE, NBTFormat.JAVA));
	}

	@Test
	void detectsNoCompressionFromEmptyOrUnknownBytes()
	{
		// An empty array, or bytes that match no header the detector knows, give no compression at
		// all.
		assertEquals(Optional.empty(), NBTCompression.detect(new byte[0]));
		assertEquals(Optional.empty(), NBTCompression.detect("PK\3\4abcd".getBytes()));
		assertEquals(Optional.empty(), NBTCompression.detect("LZ4Bl".getBytes()));
	}

	@Test
	void writesAndReadsBedrockLevelDat(@TempDir final Path dir) throws IOException
	{
		// The 10 passed here must come back as the header's first four bytes, as checked below.
		final BedrockLevelDat level = new BedrockLevelDat(10, TagTreeTest.sample());
		final Path file = dir.resolve("level.dat");
		level.write(file);
		assertEquals(level, BedrockLevelDat.read(file));

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		level.write(out);
		final byte[] bytes = out.toByteArray();
		// The header holds the constructor's number and then the length of what follows, each as a
		// little-endian int. Only the two low bytes of the length are built here, so the sample
		// must stay under 65536 bytes.
		assertArrayEquals(new byte[] {10, 0, 0, 0, (byte) (bytes.length - 8), (byte) ((bytes.length - 8) >> 8), 0, 0},
			Arrays.copyOf(bytes, 8));
		assertEquals(level, BedrockLevelDat.read(new ByteArrayInputStream(bytes)));

		final byte[] negative = bytes.clone();
		// Setting the top bit of the last length byte makes the little-endian length negative.
		negative[7] = (byte) 0x80;
		assertRefused(IOException.class, () -> BedrockLevelDat.read(new ByteArrayInputStream(negative)));
		// Dropping the last byte leaves the NBT short of its stated length, so the read ends with
		// EOFException.
		assertRefused(EOFException.class, () -> BedrockLevelDat.read(new ByteArrayInputStream(bytes, 0, bytes.length - 1)));

		final byte[] longer = Arrays.copyOf(bytes, bytes.length + 1);
		// A spare byte is added and the length grows to count it, so the NBT ends before the
		// length says; the read must be refused.
		longer[4]++;
		assertRefused(IOException.class, () -> BedrockLevelDat.read(new ByteArrayInputStream(longer)));

		final byte[] root = write(new IntTag("", 1), NBTCompression.NONE, NBTFormat.BEDROCK);
		final ByteArrayOutputStream notCompound = new ByteArrayOutputStream();
		// A well-formed header around a root that is not a compound must still be refused.
		notCompound.writeBytes(new byte[] {10, 0, 0, 0, (byte) root.length, 0, 0, 0});
		notCompound.writeBytes(root);
		assertRefused(IOException.class, () -> BedrockLevelDat.read(new ByteArrayInputStream(notCompound.toByteArray())));
	}

	@Test
	void refusesWhatPassesALimitOrIsNotNBT() throws IOException
	{
		final CompoundTag tree = TagTreeTest.sample();
		final byte[] bytes = write(tree, NBTCompression.NONE, NBTFormat.JAVA);
		// At the limits the sample passes: its leaves lie three levels below the root, its longest
		// string is 14 bytes of modified UTF-8, and its longest array and list hold two elements.
		assertEquals(tree, read(bytes, NBTCompression.NONE, new NBTReadLimits(3, 14, 2, 2), NBTFormat.JAVA));
		// Each of these four reads lowers one of the limits by one below what the sample needs,
		// and each must be refused.
		assertRefusedRead(bytes, new NBTReadLimits(2, 14, 2, 2));
		assertRefusedRead(bytes, new NBTReadLimits(3, 13, 2, 2));
		assertRefusedRead(bytes, new NBTReadLimits(3, 14, 1, 2));
		assertRefusedRead(bytes, new NBTReadLimits(3, 14, 2, 1));

		// Type 7 with the empty name and a length of -1, refused as a negative array length.
		assertRefusedRead(new byte[] {7, 0, 0, -1, -1, -1, -1}, NBTReadLimits.DEFAULT);
		// A list of type 3 with a length of -1, refused the same way.
		assertRefusedRead(new byte[] {9, 0, 0, 3, -1, -1, -1, -1}, NBTReadLimits.DEFAULT);
		// Type code 13 is past the last code readType allows.
		assertRefusedRead(new byte[] {13, 0, 0}, NBTReadLimits.DEFAULT);
		// A compound whose first child has code 13, refused when the child's type is read.
		assertRefusedRead(new byte[] {10, 0, 0, 13, 0, 0}, NBTReadLimits.DEFAULT);
		// A list of TAG_End that claims one element.
		assertRefusedRead(new byte[] {9, 0, 0, 0, 0, 0, 0, 1}, NBTReadLimits.DEFAULT);
		// A stream cut one byte short ends inside the tree, so the read gives EOFException rather
		// than a [JNBT] refusal.
		assertThrows(EOFException.class,
			() -> read(Arrays.copyOf(bytes, bytes.length - 1), NBTCompression.NONE, NBTReadLimits.DEFAULT, NBTFormat.JAVA));
		final byte[] gzip = write(tree, NBTCompression.GZIP, NBTFormat.JAVA);
		// Half a GZIP stream likewise surfaces as EOFException through the decompressor.
		assertThrows(EOFException.class,
			() -> read(Arrays.copyOf(gzip, gzip.length / 2), NBTCompression.GZIP, NBTReadLimits.DEFAULT, NBTFormat.JAVA));

		final byte[] lz4 = write(tree, NBTCompression.LZ4, NBTFormat.JAVA);
		final byte[] badMagic = lz4.clone();
		// Changing the first byte spoils the LZ4 header, and the read must be refused with a
		// [JNBT] message.
		badMagic[0] = 'X';
		assertRefused(IOException.class, () -> read(badMagic, NBTCompression.LZ4, NBTReadLimits.DEFAULT, NBTFormat.JAVA));
		final byte[] badChecksum = lz4.clone();
		// One byte a fixed distance past the magic is changed, and the read must again be refused
		// with a [JNBT] message.
		badChecksum[LZ4Block.MAGIC.length + 9]++;
		assertRefused(IOException.class, () -> read(badChecksum, NBTCompression.LZ4, NBTReadLimits.DEFAULT, NBTFormat.JAVA));
	}

	private static void assertRefusedRead(final byte[] bytes, final NBTReadLimits limits)
	{
		assertRefused(IOException.class, () -> read(bytes, NBTCompression.NONE, limits, NBTFormat.JAVA));
	}

	private static void assertRefused(final Class<? extends IOException> type, final org.junit.jupiter.api.function.Executable read)
	{
		final IOException refusal = assertThrows(type, read);
		// The prefix separates the library's own refusals from exceptions raised elsewhere, such
		// as the EOFException cases above.
		assertTrue(refusal.getMessage().startsWith("[JNBT]"), refusal.getMessage());
	}
}
