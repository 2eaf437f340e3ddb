/*
 * Wraps one signed 16-bit integer with a name; getValue boxes it. Two tags are equal only when
 * both are ShortTag, pass the base class's check and hold the same number.
 */
package org.wellevo.jnbt;

/**
 * A named signed 16-bit integer, NBT type code 2. It cannot be changed after construction.
 */
public final class ShortTag extends Tag
{
	private final short value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag
	 */
	public ShortTag(final String name, final short value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public Short getValue()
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
		return 31 * super.hashCode() + Short.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// A ByteTag or IntTag holding the same number never matches, since the instanceof test
		// requires ShortTag.
		return obj instanceof ShortTag other && super.equals(other) && value == other.value;
	}
}
