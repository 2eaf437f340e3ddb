/*
 * Wraps one 32-bit floating point number with a name. Equality and hashing go through
 * Float.compare and Float.hashCode, so the two agree on every value, NaN included.
 */
package org.wellevo.jnbt;

/**
 * A named 32-bit floating point number, NBT type code 5. It cannot be changed after construction.
 */
public final class FloatTag extends Tag
{
	private final float value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag
	 */
	public FloatTag(final String name, final float value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public Float getValue()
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
		return 31 * super.hashCode() + Float.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, and the
		// tests check the second case.
		return obj instanceof FloatTag other && super.equals(other) && Float.compare(value, other.value) == 0;
	}
}
