/*
 * Wraps one signed 32-bit integer with a name; getValue boxes it. Two tags are equal only when
 * both are IntTag, pass the base class's check and hold the same number.
 */
package org.wellevo.jnbt;

/**
 * A named signed 32-bit integer, NBT type code 3. It cannot be changed after construction.
 */
public final class IntTag extends Tag
{
	private final int value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag
	 */
	public IntTag(final String name, final int value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public Integer getValue()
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
		return 31 * super.hashCode() + Integer.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// The instanceof test means a LongTag holding the same number is unequal, as the tests
		// check.
		return obj instanceof IntTag other && super.equals(other) && value == other.value;
	}
}
