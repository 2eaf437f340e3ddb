/*
 * An immutable NBT compound that maps names to child tags in insertion order. The constructor
 * checks that each key equals its child's name and that no TAG_End appears. The nested Builder
 * gathers entries in a mutable LinkedHashMap and build sends them through those same constructor
 * checks; toBuilder hands the current entries back for editing. Typed getters all go through find,
 * which gives empty for a missing key but throws for a wrong type, and get turns that empty result
 * into NoSuchElementException.
 */
package org.wellevo.jnbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;

public final class CompoundTag extends Tag
{
	private final Map<String, Tag> value;

	public CompoundTag(final String name, final Map<String, Tag> value)
	{
		super(name);

		if(value == null)
		{
			throw new NullPointerException("Compound value is required.");
		}

		// Copying into a fresh LinkedHashMap keeps the caller's iteration order, and later puts or
		// removes on the caller's map do not reach this tag.
		final Map<String, Tag> copy = new LinkedHashMap<>();
		for(final Map.Entry<String, Tag> entry : value.entrySet())
		{
			// For example, key "hp" holding a tag named "health" is rejected, so a lookup by key
			// and the child's own name always agree.
			if(entry.getKey() == null || entry.getValue() == null || !entry.getKey().equals(entry.getValue().getName()))
			{
				throw new IllegalArgumentException("Compound keys must match non-null child tag names.");
			}

			if(entry.getValue() instanceof EndTag)
			{
				throw new IllegalArgumentException("TAG_End cannot be an entry in a compound.");
			}

			copy.put(entry.getKey(), entry.getValue());
		}

		// Wrapping the private copy lets getValue return it without callers being able to add or
		// remove entries.
		this.value = Collections.unmodifiableMap(copy);
	}

	public static Builder builder()
	{
		return builder("");
	}

	public static Builder builder(final String name)
	{
		return new Builder(name);
	}

	public Builder toBuilder()
	{
		final Builder builder = new Builder(getName());
		// The entries are copied without re-checking because they already passed this compound's
		// constructor.
		builder.entries.putAll(value);
		return builder;
	}

	public static final class Builder
	{
		private final String name;

		/**
		 * A repeated put under an existing name replaces the tag but keeps the entry's first
		 * position in the order.
		 */
		private final Map<String, Tag> entries = new LinkedHashMap<>();

		private Builder(final String name)
		{
			if(name == null)
			{
				throw new NullPointerException("Compound name is required.");
			}

			this.name = name;
		}

		public Builder put(final Tag tag)
		{
			if(tag instanceof EndTag)
			{
				throw new IllegalArgumentException("TAG_End cannot be an entry in a compound.");
			}

			// Keying by the tag's own name keeps build's key-and-name check satisfied; a null tag
			// fails here with NullPointerException from getName.
			entries.put(tag.getName(), tag);
			return this;
		}

		public Builder put(final String name, final Tag tag)
		{
			if(name == null)
			{
				throw new NullPointerException("Entry name is required.");
			}

			if(tag instanceof EndTag)
			{
				throw new IllegalArgumentException("TAG_End cannot be an entry in a compound.");
			}

			// The tag is stored under the name it reports after withName, so build requires that
			// to equal the given name.
			return put(tag.withName(name));
		}

		public Builder putByte(final String name, final byte value)
		{
			return put(new ByteTag(name, value));
		}

		public Builder putBoolean(final String name, final boolean value)
		{
			// True is stored as byte 1 and false as 0, and getByte reads them back.
			return putByte(name, value ? (byte) 1 : (byte) 0);
		}

		public Builder putShort(final String name, final short value)
		{
			return put(new ShortTag(name, value));
		}

		public Builder putInt(final String name, final int value)
		{
			return put(new IntTag(name, value));
		}

		public Builder putLong(final String name, final long value)
		{
			return put(new LongTag(name, value));
		}

		public Builder putFloat(final String name, final float value)
		{
			return put(new FloatTag(name, value));
		}

		public Builder putDouble(final String name, final double value)
		{
			return put(new DoubleTag(name, value));
		}

		public Builder putString(final String name, final String value)
		{
			return put(new StringTag(name, value));
		}

		public Builder putByteArray(final String name, final byte[] value)
		{
			return put(new ByteArrayTag(name, value));
		}

		public Builder putIntArray(final String name, final int[] value)
		{
			return put(new IntArrayTag(name, value));
		}

		public Builder putLongArray(final String name, final long[] value)
		{
			return put(new LongArrayTag(name, value));
		}

		public Builder putCompound(final String name, final Consumer<Builder> contents)
		{
			// The nested compound takes its name from the entry name, and contents must fill it
			// before it is built and added here.
			final Builder nested = new Builder(name);
			contents.accept(nested);
			return put(nested.build());
		}

		public Builder remove(final String name)
		{
			entries.remove(name);
			return this;
		}

		public CompoundTag build()
		{
			return new CompoundTag(name, entries);
		}
	}

	@Override
	public Map<String, Tag> getValue()
	{
		return this.value;
	}

	public boolean contains(final String name)
	{
		return value.containsKey(name);
	}

	public boolean contains(final String name, final Class<? extends Tag> type)
	{
		// isInstance is false for null, so a missing key and a wrong type both give false.
		return type.isInstance(value.get(name));
	}

	public <T extends Tag> Optional<T> find(final String name, final Class<T> type) 
	{
		final Tag tag = value.get(name);
		if(tag == null)
		{
			return Optional.empty();
		}

		// A present entry of the wrong type is an error, not an empty result; check with
		// contains(name, type) to avoid the exception.
		if(!type.isInstance(tag))
		{
			throw new ClassCastException("[JNBT] " + describeEntry(name) + " is " + NBTUtils.getTypeName(tag.getClass())
				+ ", not " + NBTUtils.getTypeName(type) + ".");
		}

		return Optional.of(type.cast(tag));
	}

	public <T extends Tag> T get(final String name, final Class<T> type)
	{
		return find(name, type).orElseThrow(() ->
			new NoSuchElementException("[JNBT] " + describeEntry(name) + " does not exist."));
	}

	public byte getByte(final String name)
	{
		return get(name, ByteTag.class).getValue();
	}

	public short getShort(final String name)
	{
		return get(name, ShortTag.class).getValue();
	}

	public int getInt(final String name)
	{
		return get(name, IntTag.class).getValue();
	}

	public long getLong(final String name)
	{
		return get(name, LongTag.class).getValue();
	}

	public float getFloat(final String name)
	{
		return get(name, FloatTag.class).getValue();
	}

	public double getDouble(final String name)
	{
		return get(name, DoubleTag.class).getValue();
	}

	public String getString(final String name)
	{
		return get(name, StringTag.class).getValue();
	}

	public byte[] getByteArray(final String name)
	{
		return get(name, ByteArrayTag.class).getValue();
	}

	public int[] getIntArray(final String name)
	{
		return get(name, IntArrayTag.class).getValue();
	}

	public long[] getLongArray(final String name)
	{
		return get(name, LongArrayTag.class).getValue();
	}

	public CompoundTag getCompound(final String name)
	{
		return get(name, CompoundTag.class);
	}

	public ListTag getList(final String name)
	{
		return get(name, ListTag.class);
	}

	/**
	 * Checks the list's runtime element type against the requested one before handing out a typed view. An empty
	 * list matches any element type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Tag> List<T> getList(final String name, final Class<T> elementType)
	{
		final ListTag list = getList(name);
		if(list.getValue().isEmpty())
		{
			return Collections.emptyList();
		}

		// This is an exact class match, not isInstance, so asking for Tag.class from a list of
		// IntTag throws.
		if(list.getType() != elementType)
		{
			throw new ClassCastException("[JNBT] " + describeEntry(name) + " is a list of "
				+ NBTUtils.getTypeName(list.getType()) + ", not " + NBTUtils.getTypeName(elementType) + ".");
		}

		// The unchecked cast rests on the exact-type check above and returns the ListTag's own
		// value list, not a copy.
		return (List<T>) list.getValue();
	}

	private String describeEntry(final String name)
	{
		return "\"" + name + "\" in " + describe();
	}

	@Override
	public String toString()
	{
		// The header line gives the entry count, followed by each child in insertion order.
		return NBTUtils.joinBlock(describe() + ": " + value.size() + " entries", value.values());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Map.hashCode ignores order, so compounds with the same entries in a different order hash
		// alike, matching Map.equals.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(this == obj)
		{
			return true;
		}

		// Tag's own equality must hold first; only then are the entry maps compared.
		if(!super.equals(obj))
		{
			return false;
		}

		if(!(obj instanceof CompoundTag other))
		{
			return false;
		}

		if(value == null)
		{
			if(other.value != null)
			{
				return false;
			}
		}
		else if(!value.equals(other.value))
		{
			return false;
		}

		return true;
	}
}
