/*
 * Represents the bare end marker: it has the empty name and no value, it prints only its
 * description, and any two instances are equal.
 */
package org.wellevo.jnbt;

/**
 * The marker that ends a compound, NBT type code 0. It has no name (the empty name) and no value.
 */
public final class EndTag extends Tag
{
	/**
	 * Creates the marker.
	 */
	public EndTag()
	{
		super("");
	}

	/**
	 * A TAG_End has no value.
	 *
	 * @return null
	 */
	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return describe();
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj instanceof EndTag;
	}
}
