/*
 * Wraps a non-null string with a name. Equality and hashing use String.equals and String.hashCode,
 * so they go by the characters and are case-sensitive.
 */
package org.wellevo.jnbt;

import java.util.Objects;

/**
 * A named string, NBT type code 8. It cannot be changed after construction.
 */
public final class StringTag extends Tag
{
	private final String value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param value The value of the tag, not null
	 */
	public StringTag(final String name, final String value)
	{
		super(name);
		// Refusing null here keeps hashCode, equals, toString and writing from meeting a null
		// value later.
		this.value = Objects.requireNonNull(value, "value");
	}

	@Override
	public String getValue()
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
		return 31 * super.hashCode() + value.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj instanceof StringTag other && super.equals(other) && value.equals(other.value);
	}
}
