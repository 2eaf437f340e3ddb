package org.wellevo.jnbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * A Bedrock level.dat: a {@link CompoundTag} preceded by a little-endian storage version and the byte length of the
 * NBT that follows. To handle only the compound, read or write its NBT with {@link NBTInputStream} and
 * {@link NBTOutputStream} using {@link NBTFormat#BEDROCK}.
 *
 * @param storageVersion The storage version from the file header, written back unchanged.
 * @param data The contents of the level.dat's NBT tag compound.
 */
public record BedrockLevelDat(int storageVersion, CompoundTag data)
{
	public BedrockLevelDat
	{
		// data is required, but storageVersion may be any int and is written back as given.
		Objects.requireNonNull(data, "data");
	}

	public static BedrockLevelDat read(final Path file) throws IOException
	{
		try(final InputStream in = Files.newInputStream(file))
		{
			return read(in);
		}
	}

	public static BedrockLevelDat read(final InputStream in) throws IOException
	{
		return read(in, NBTReadLimits.DEFAULT);
	}

	/**
	 * Reads the storage version, then the byte length of the NBT from there on out, before the NBT itself.
	 */
	public static BedrockLevelDat read(final InputStream in, final NBTReadLimits limits) throws IOException
	{
		final DataInputStream header = new DataInputStream(in);
		// Both header ints are little-endian, so each big-endian readInt is byte-reversed: bytes
		// 0A 00 00 00 give 10.
		final int storageVersion = Integer.reverseBytes(header.readInt());
		final int length = Integer.reverseBytes(header.readInt());
		// A negative length would make readNBytes throw IllegalArgumentException, so it is
		// reported as a format error instead.
		if(length < 0)
		{
			throw new IOException("[JNBT] Invalid Bedrock level.dat length: " + length + ".");
		}

		// Read exactly the NBT bytes the header announces
		final byte[] nbt = in.readNBytes(length);
		// readNBytes comes up short only at end of stream, so a shorter array means a truncated
		// file.
		if(nbt.length != length)
		{
			throw new EOFException("[JNBT] Bedrock level.dat header gives " + length + " bytes of NBT, but only "
				+ nbt.length + " follow.");
		}

		final ByteArrayInputStream body = new ByteArrayInputStream(nbt);
		final Tag root;
		try(final NBTInputStream reader = new NBTInputStream(body, NBTCompression.NONE, limits, NBTFormat.BEDROCK))
		{
			root = reader.readTag();
		}

		// The root tag must fill the announced length exactly, so trailing bytes inside it are
		// rejected rather than ignored.
		if(body.available() != 0)
		{
			throw new IOException("[JNBT] Bedrock level.dat has " + body.available() + " bytes left over after its root tag.");
		}

		if(root instanceof final CompoundTag compound)
		{
			return new BedrockLevelDat(storageVersion, compound);
		}

		throw new IOException("[JNBT] Bedrock level.dat root is " + NBTUtils.getTypeName(root.getClass()) + ", not TAG_Compound.");
	}

	public void write(final Path file) throws IOException
	{
		try(final OutputStream out = Files.newOutputStream(file))
		{
			write(out);
		}
	}

	public void write(final OutputStream out) throws IOException
	{
		// The body is buffered first because its byte length goes into the header ahead of it.
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try(final NBTOutputStream writer = new NBTOutputStream(body, NBTCompression.NONE, NBTFormat.BEDROCK))
		{
			writer.writeTag(data);
		}

		final DataOutputStream header = new DataOutputStream(out);
		header.writeInt(Integer.reverseBytes(storageVersion));
		header.writeInt(Integer.reverseBytes(body.size()));
		// DataOutputStream passes each writeInt straight to out, so the header is already there
		// before the body.
		body.writeTo(out);
		out.flush();
	}
}
