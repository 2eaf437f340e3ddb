/*
 * Encodes NBT tags onto a stream and mirrors the reader. writeTag emits a type code and, except
 * for TAG_End, a name and a payload; writePayload recurses through lists and compounds. Numbers
 * and string lengths follow the byte order fixed at construction. Output is complete only after
 * close, which finishes any compression.
 */
package org.wellevo.jnbt;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes named NBT tags to a stream in the Java Edition layout (big-endian, modified UTF-8) or the
 * Bedrock Edition layout (little-endian, UTF-8), uncompressed or compressed.
 */
public final class NBTOutputStream implements Closeable
{
	private final DataOutputStream out;

	/**
	 * True only for the Bedrock layout; writeShort, writeInt and writeLong then reverse bytes
	 * before DataOutputStream writes them high byte first.
	 */
	private final boolean littleEndian;

	/**
	 * Creates the stream. A compressed stream writes its header here.
	 *
	 * @param out The stream written to; closed by {@link #close()}
	 * @param compression The compression around the NBT
	 * @param format The layout of the NBT
	 * @throws IOException If out cannot be written
	 */
	public NBTOutputStream(final OutputStream out, final NBTCompression compression, final NBTFormat format)
		throws IOException
	{
		// GZIPOutputStream writes its header in its constructor, so a stream that cannot be
		// written fails here.
		this.out = new DataOutputStream(switch(compression)
		{
			case NONE -> out;
			case GZIP -> new GZIPOutputStream(out);
			case DEFLATE -> new DeflaterOutputStream(out);
			case LZ4 -> new LZ4BlockOutputStream(out);
		});
		this.littleEndian = format == NBTFormat.BEDROCK;
	}

	/**
	 * Writes one named tag: its type code, then, unless it is a TAG_End, its name and its payload.
	 *
	 * @param tag The tag to write
	 * @throws IOException If the stream cannot be written, or a string is too long for NBT
	 */
	public void writeTag(final Tag tag) throws IOException
	{
		// The code comes from the tag's exact class; an EndTag writes this single byte and nothing
		// more, the form readTag expects.
		out.writeByte(NBTUtils.getTypeCode(tag.getClass()));
		if(!(tag instanceof EndTag))
		{
			writeString(tag.getName());
			writePayload(tag);
		}
	}

	private void writePayload(final Tag tag) throws IOException
	{
		switch(tag)
		{
			case ByteTag t -> out.writeByte(t.getValue());
			case ShortTag t -> writeShort(t.getValue());
			case IntTag t -> writeInt(t.getValue());
			case LongTag t -> writeLong(t.getValue());
			case FloatTag t -> writeInt(Float.floatToIntBits(t.getValue()));
			case DoubleTag t -> writeLong(Double.doubleToLongBits(t.getValue()));
			case StringTag t -> writeString(t.getValue());
			case ByteArrayTag t ->
			{
				writeInt(t.length());
				// getValue returns a copy, so each write allocates one array as long as the tag's.
				out.write(t.getValue());
			}
			case IntArrayTag t ->
			{
				writeInt(t.length());
				// get reads each element without copying the whole array.
				for(int i = 0; i < t.length(); i++)
				{
					writeInt(t.get(i));
				}
			}
			case LongArrayTag t ->
			{
				writeInt(t.length());
				for(int i = 0; i < t.length(); i++)
				{
					writeLong(t.get(i));
				}
			}
			case ListTag t ->
			{
				// List elements are payloads alone, with no type code or name of their own.
				out.writeByte(NBTUtils.getTypeCode(t.getType()));
				// An empty list typed EndTag writes code 0 and length 0, the one case the reader
				// accepts for that type.
				writeInt(t.getValue().size());
				for(final Tag element : t.getValue())
				{
					writePayload(element);
				}
			}
			case CompoundTag t ->
			{
				for(final Tag child : t.getValue().values())
				{
					// Each child is written as a full named tag. The 0 byte after the children is
					// the marker that the reader's loop stops on.
					writeTag(child);
				}

				out.writeByte(0);
			}
			// Reached by EndTag or by a class with no case above. An EndTag cannot sit inside a
			// list or compound, since both refuse it when built.
			default -> throw new IllegalArgumentException("[JNBT] " + NBTUtils.getTypeName(tag.getClass())
				+ " has no payload.");
		}
	}

	private void writeShort(final short value) throws IOException
	{
		// Reversing before the big-endian write puts the low byte first in Bedrock, so the int 1
		// comes out as 01 00 00 00.
		out.writeShort(littleEndian ? Short.reverseBytes(value) : value);
	}

	private void writeInt(final int value) throws IOException
	{
		out.writeInt(littleEndian ? Integer.reverseBytes(value) : value);
	}

	private void writeLong(final long value) throws IOException
	{
		out.writeLong(littleEndian ? Long.reverseBytes(value) : value);
	}

	private void writeString(final String value) throws IOException
	{
		if(!littleEndian)
		{
			// The 16-bit big-endian length and modified UTF-8; too long a string throws
			// UTFDataFormatException.
			out.writeUTF(value);
			return;
		}

		// Bedrock strings are plain UTF-8, so U+0000 takes a single zero byte.
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if(bytes.length > 65535)
		{
			throw new IOException("[JNBT] String of " + bytes.length + " bytes is too long for NBT.");
		}

		// The cast keeps the low 16 bits: a length of 65535 is written as the short -1, which the
		// reader's mask turns back into 65535.
		writeShort((short) bytes.length);
		out.write(bytes);
	}

	/**
	 * Finishes the compression (the GZIP trailer, the LZ4 end block) and closes the underlying stream.
	 */
	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
