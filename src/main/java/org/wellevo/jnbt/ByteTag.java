/*
 * Wraps one signed byte with a name; getValue boxes it. Two tags are equal only when both are
 * ByteTag, pass the base class's check (which the tests show covers the name) and hold the same
 * byte.
 */
package org.wellevo.jnbt;

/**
 * A named signed byte, NBT type code 1. It cannot be changed after construction.
 */
public final class ByteTag extends Tag
{
	private final byte value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag
	 */
	public ByteTag(final String name, final byte value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public Byte getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return describe() + ": " + value;
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Byte.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// The instanceof test means a ShortTag or IntTag holding the same number is never equal to
		// this tag.
		return obj instanceof ByteTag other && super.equals(other) && value == other.value;
	}
}
