/*
 * Keeps a named byte array out of callers' reach. The constructor and getValue each copy the
 * array, while length and get read the kept array without copying. equals and hashCode go by the
 * elements, not by array identity.
 */
package org.wellevo.jnbt;

import java.util.Arrays;
import java.util.Objects;

/**
 * A named array of signed bytes, NBT type code 7. It cannot be changed after construction: the
 * array is copied on the way in and on the way out.
 */
public final class ByteArrayTag extends Tag
{
	private final byte[] value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The elements, copied, not null
	 */
	public ByteArrayTag(final String name, final byte[] value)
	{
		super(name);
		// Copying after the null check means later writes to the caller's array, such as the tests
		// setting its first element to 9, never show in the tag.
		this.value = Objects.requireNonNull(value, "value").clone();
	}

	/**
	 * @return A copy of the elements
	 */
	@Override
	public byte[] getValue()
	{
		return value.clone();
	}

	/**
	 * @return The number of elements
	 */
	public int length()
	{
		return value.length;
	}

	/**
	 * @param index The element's index
	 * @return The element at index
	 */
	public byte get(final int index)
	{
		// No copy is made here; an index outside 0 to length() - 1 throws
		// ArrayIndexOutOfBoundsException.
		return value[index];
	}

	@Override
	public String toString()
	{
		return describe() + ": " + NBTUtils.joinElements(value.length, i -> String.valueOf(value[i]));
	}

	@Override
	public int hashCode()
	{
		// Hashes the elements, so equal contents give equal hashes, matching equals.
		return 31 * super.hashCode() + Arrays.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj instanceof ByteArrayTag other && super.equals(other) && Arrays.equals(value, other.value);
	}
}
