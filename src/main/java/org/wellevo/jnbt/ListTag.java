/*
 * Holds a named, fixed list of unnamed tags that share one exact class. The constructor copies the
 * list and checks every element, so getValue can hand out the kept list itself, which refuses
 * changes. The element type is stored apart from the elements, so an empty list still has one, and
 * both take part in equality and hashing.
 */
package org.wellevo.jnbt;

import java.util.List;
import java.util.Objects;

/**
 * A named list of unnamed tags of one type, NBT type code 9. It cannot be changed after
 * construction. Every element is of exactly the list's type, and no element is a TAG_End.
 */
public final class ListTag extends Tag
{
	private final Class<? extends Tag> type;

	private final List<Tag> value;

	/**
	 * Creates the tag.
	 *
	 * @param name The name of the tag
	 * @param type The class of every element; an empty list may give EndTag
	 * @param value The elements, copied, not null
	 */
	public ListTag(final String name, final Class<? extends Tag> type, final List<? extends Tag> value)
	{
		super(name);
		this.type = Objects.requireNonNull(type, "type");
		// List.copyOf refuses a null list or element, and its copy cannot be changed.
		this.value = List.copyOf(value);
		// Checking the copy rather than the argument means the caller cannot change the list
		// between the check and its use; an empty list passes with any type.
		for(final Tag element : this.value)
		{
			// Tested first so that a TAG_End in a list typed EndTag is refused; such an element
			// would pass the class test below.
			if(element instanceof EndTag)
			{
				throw new IllegalArgumentException("TAG_End cannot be an element of a list.");
			}

			if(element.getClass() != type)
			{
				throw new IllegalArgumentException("List elements must all be " + NBTUtils.getTypeName(type) + ", not "
					+ NBTUtils.getTypeName(element.getClass()) + ".");
			}
		}
	}

	/**
	 * @return The class of every element
	 */
	public Class<? extends Tag> getType()
	{
		return type;
	}

	@Override
	public List<Tag> getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return NBTUtils.joinBlock(describe() + ": " + value.size() + " entries of type " + NBTUtils.getTypeName(type), value);
	}

	@Override
	public int hashCode()
	{
		return 31 * (31 * super.hashCode() + type.hashCode()) + value.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		// The classes compare by identity, so two empty lists of different types are unequal, as
		// the tests check.
		return obj instanceof ListTag other && super.equals(other) && type == other.type && value.equals(other.value);
	}
}
