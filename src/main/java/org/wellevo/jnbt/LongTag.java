/*
 * Wraps one signed 64-bit integer with a name; getValue boxes it. Two tags are equal only when
 * both are LongTag, pass the base class's check and hold the same number.
 */
package org.wellevo.jnbt;

/**
 * A named signed 64-bit integer, NBT type code 4. It cannot be changed after construction.
 */
public final class LongTag extends Tag
{
	private final long value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag
	 */
	public LongTag(final String name, final long value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public Long getValue()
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
		return 31 * super.hashCode() + Long.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// The instanceof test means an IntTag holding the same number is unequal, as the tests
		// check.
		return obj instanceof LongTag other && super.equals(other) && value == other.value;
	}
}
