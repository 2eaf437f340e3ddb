/*
 * Wraps one 64-bit floating point number with a name. Equality and hashing go through
 * Double.compare and Double.hashCode, so the two agree on every value, NaN included.
 */
package org.wellevo.jnbt;

/**
 * A named 64-bit floating point number, NBT type code 6. It cannot be changed after construction.
 */
public final class DoubleTag extends Tag
{
	private final double value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag
	 */
	public DoubleTag(final String name, final double value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public Double getValue()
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
		return 31 * super.hashCode() + Double.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Unlike ==, Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0; the tests
		// rely on two NaN tags being equal.
		return obj instanceof DoubleTag other && super.equals(other) && Double.compare(value, other.value) == 0;
	}
}
