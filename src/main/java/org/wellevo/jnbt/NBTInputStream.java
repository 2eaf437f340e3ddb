/*
 * Decodes one named NBT tag at a time from a stream. It first undoes the chosen compression, then
 * reads numbers and string lengths in the byte order of the chosen layout. readTag reads the type
 * code and name, and readPayload recurses through lists and compounds while counting depth.
 * readType, readLength and readString refuse bad codes and over-limit sizes before anything is
 * allocated. The limits and the byte order are fixed at construction and shared by every read.
 */
package org.wellevo.jnbt;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads named NBT tags from a stream in the Java Edition layout (big-endian, modified UTF-8) or
 * the Bedrock Edition layout (little-endian, UTF-8), uncompressed or compressed, within the given
 * {@link NBTReadLimits}.
 */
public final class NBTInputStream implements Closeable
{
	private final DataInputStream in;

	private final NBTReadLimits limits;

	/**
	 * True only for the Bedrock layout, where readShort, readInt and readLong reverse the bytes
	 * that DataInputStream reads high byte first; every other format stays big-endian.
	 */
	private final boolean littleEndian;

	/**
	 * Creates the stream. A compressed stream reads its header here. Uncompressed, the stream
	 * reads exactly the bytes of each tag and no more.
	 *
	 * @param in The stream read from; closed by {@link #close()}
	 * @param compression The compression around the NBT, as {@link NBTCompression#detect} may tell
	 * @param limits The limits that a read keeps to
	 * @param format The layout of the NBT
	 * @throws IOException If in cannot be read, or its compression header is wrong
	 */
	public NBTInputStream(final InputStream in, final NBTCompression compression, final NBTReadLimits limits,
		final NBTFormat format) throws IOException
	{
		// The switch expression has to cover every compression constant. GZIPInputStream reads and
		// checks its header in its constructor, so a stream that is not GZIP fails here rather
		// than on the first read.
		this.in = new DataInputStream(switch(compression)
		{
			case NONE -> in;
			case GZIP -> new GZIPInputStream(in);
			case DEFLATE -> new InflaterInputStream(in);
			case LZ4 -> new LZ4BlockInputStream(in);
		});
		this.limits = limits;
		this.littleEndian = format == NBTFormat.BEDROCK;
	}

	/**
	 * Reads one named tag: a TAG_End alone, or a tag with its name and payload.
	 *
	 * @return The tag
	 * @throws java.io.EOFException If the stream ends inside the tag
	 * @throws IOException If the stream cannot be read, is not valid NBT or passes a limit
	 */
	public Tag readTag() throws IOException
	{
		final int type = readType();
		// A TAG_End stands alone with no name after it, which is also how writeTag emits it.
		if(type == 0)
		{
			return new EndTag();
		}

		// Every other tag carries its name right after the type code, and its payload starts at
		// depth 0.
		final String name = readString();
		return readPayload(type, name, 0);
	}

	private Tag readPayload(final int type, final String name, final int depth) throws IOException
	{
		// Depth counts levels below the root, since list elements and compound children are read
		// one deeper than their parent. With a limit of 2, a leaf at depth 3 is refused before any
		// of its bytes are read.
		if(depth > limits.getMaxDepth())
		{
			throw new IOException("[JNBT] NBT is nested deeper than " + limits.getMaxDepth() + ".");
		}

		return switch(type)
		{
			case 1 -> new ByteTag(name, in.readByte());
			case 2 -> new ShortTag(name, readShort());
			case 3 -> new IntTag(name, readInt());
			case 4 -> new LongTag(name, readLong());
			// Floats and doubles travel as their raw bits, in the same byte order as integers.
			case 5 -> new FloatTag(name, Float.intBitsToFloat(readInt()));
			case 6 -> new DoubleTag(name, Double.longBitsToDouble(readLong()));
			case 7 ->
			{
				// The length is checked before the array is made, so the allocation never passes
				// the limit. A stream that then ends early throws EOFException from readFully.
				final byte[] value = new byte[readLength(limits.getMaxArrayLength(), "An array")];
				in.readFully(value);
				yield new ByteArrayTag(name, value);
			}
			case 8 -> new StringTag(name, readString());
			case 9 ->
			{
				// A list gives its element type before its length, and each element is a bare
				// payload with no code or name.
				final int elementType = readType();
				final int length = readLength(limits.getMaxListLength(), "A list");
				// A TAG_End element has no payload to read, so only an empty list may have that
				// type; the tests check that a length of 1 is refused.
				if(elementType == 0 && length != 0)
				{
					throw new IOException("[JNBT] A list of TAG_End must be empty, not " + length + " long.");
				}

				// The list grows as elements arrive, so a false length allocates nothing up front.
				final List<Tag> value = new ArrayList<>();
				for(int i = 0; i < length; i++)
				{
					// Elements get the empty name, since the stream carries none for them.
					value.add(readPayload(elementType, "", depth + 1));
				}

				// For type 0 this gives EndTag, so an empty list of TAG_End reads back with the
				// type it was written with, and the round-trip test sees it equal.
				yield new ListTag(name, NBTUtils.getTypeClass(elementType), value);
			}
			case 10 ->
			{
				// A LinkedHashMap keeps children in stream order, so writing the tree back keeps
				// that order. A repeated name replaces the earlier child's value but keeps its
				// first position.
				final Map<String, Tag> value = new LinkedHashMap<>();
				// Children follow one another until a type code of 0, which ends the compound and
				// is consumed here.
				for(int childType = readType(); childType != 0; childType = readType())
				{
					final String childName = readString();
					// The child's name serves as both the map key and the tag's name, keeping them
					// equal as CompoundTag requires.
					value.put(childName, readPayload(childType, childName, depth + 1));
				}

				yield new CompoundTag(name, value);
			}
			case 11 ->
			{
				// As with byte arrays, the length is checked before allocation, and each element
				// is read in the layout's byte order.
				final int[] value = new int[readLength(limits.getMaxArrayLength(), "An array")];
				for(int i = 0; i < value.length; i++)
				{
					value[i] = readInt();
				}

				yield new IntArrayTag(name, value);
			}
			// readType lets through only codes up to 12, and TAG_End never reaches here.
			default ->
			{
				final long[] value = new long[readLength(limits.getMaxArrayLength(), "An array")];
				for(int i = 0; i < value.length; i++)
				{
					value[i] = readLong();
				}

				yield new LongArrayTag(name, value);
			}
		};
	}

	private int readType() throws IOException
	{
		// An unsigned byte gives 0 to 255, so only the upper bound needs checking; the tests check
		// that code 13 is refused.
		final int type = in.readUnsignedByte();
		if(type > 12)
		{
			throw new IOException("[JNBT] Unknown tag type: " + type + ".");
		}

		return type;
	}

	/**
	 * Reads a 32-bit length and refuses it, before anything is allocated, when it is negative or
	 * greater than max.
	 */
	private int readLength(final int max, final String what) throws IOException
	{
		// Four bytes of 0xFF read as -1 in either byte order and are refused as negative.
		final int length = readInt();
		if(length < 0 || length > max)
		{
			throw new IOException("[JNBT] " + what + " length of " + length + " is negative or over the limit of " + max + ".");
		}

		return length;
	}

	private short readShort() throws IOException
	{
		final short value = in.readShort();
		return littleEndian ? Short.reverseBytes(value) : value;
	}

	private int readInt() throws IOException
	{
		final int value = in.readInt();
		return littleEndian ? Integer.reverseBytes(value) : value;
	}

	private long readLong() throws IOException
	{
		final long value = in.readLong();
		return littleEndian ? Long.reverseBytes(value) : value;
	}

	private String readString() throws IOException
	{
		// The mask reads the 16-bit length as unsigned, so the bytes FF FF give 65535 rather than
		// -1.
		final int length = readShort() & 0xFFFF;
		if(length > limits.getMaxStringBytes())
		{
			throw new IOException("[JNBT] A string of " + length + " bytes is over the limit of "
				+ limits.getMaxStringBytes() + ".");
		}

		// Two bytes are kept ahead of the string so that the Java layout can hand its length and
		// modified UTF-8 to DataInputStream.readUTF.
		final byte[] bytes = new byte[length + 2];
		in.readFully(bytes, 2, length);
		// Bedrock strings decode as plain UTF-8, and this String constructor replaces malformed
		// bytes instead of throwing.
		if(littleEndian)
		{
			return new String(bytes, 2, length, StandardCharsets.UTF_8);
		}

		// readUTF expects the length high byte first, whatever the layout. It decodes modified
		// UTF-8 and throws UTFDataFormatException, an IOException, on bytes that do not form it.
		bytes[0] = (byte) (length >>> 8);
		bytes[1] = (byte) length;
		return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	/**
	 * Closes the underlying stream.
	 */
	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
