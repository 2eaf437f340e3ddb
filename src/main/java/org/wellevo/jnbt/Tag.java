package org.wellevo.jnbt;

import java.util.Objects;

/**
 * Represents a base NBT tag.
 */
public abstract class Tag {
    private final String name;

    /**
     * Creates the tag with the specified name.
     *
     * @param name The name of the tag
     **/
    public Tag(String name){
        // A null name is rejected. An empty string is the form that describe treats as unnamed.
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * Gets the name of this tag.
     *
     * @return The name of this tag.
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Gets the value of this tag.
     * <p>
     * Subclasses will implement a lightweight getValue() method that returns
     * the actual value of the tag.
     *
     * @return The value of this tag.
     **/
    public abstract Object getValue();

    /**
     * Returns a new {@link Tag} with this tag's value and type and the specified name.
     *
     * @param newName the new tag name
     * @return this will be returned if this tag's name is equal to the specified name
     */
    final Tag withName(String newName) {
        // If the name is unchanged, the same instance is returned rather than a copy. Otherwise a
        // tag of the same concrete type is built from getValue(). Any subclass not listed below
        // throws.
        if (name.equals(newName)) return this;
        return switch (this) {
            case ByteTag t -> new ByteTag(newName, t.getValue());
            case ShortTag t -> new ShortTag(newName, t.getValue());
            case IntTag t -> new IntTag(newName, t.getValue());
            case LongTag t -> new LongTag(newName, t.getValue());
            case FloatTag t -> new FloatTag(newName, t.getValue());
            case DoubleTag t -> new DoubleTag(newName, t.getValue());
            case ByteArrayTag t -> new ByteArrayTag(newName, t.getValue());
            case StringTag t -> new StringTag(newName, t.getValue());
            case ListTag t -> new ListTag(newName, t.getType(), t.getValue());
            case CompoundTag t -> new CompoundTag(newName, t.getValue());
            case IntArrayTag t -> new IntArrayTag(newName, t.getValue());
            case LongArrayTag t -> new LongArrayTag(newName, t.getValue());
            default -> throw new IllegalArgumentException("Cannot name a " + NBTUtils.getTypeName(getClass()) + ".");
        };
    }

    final String describe() {
        String typeName = NBTUtils.getTypeName(this.getClass());
        // An empty name counts as unnamed, so only the type name is shown. A tag named x is shown
        // as its type name followed by ("x").
        return name.isEmpty() ? typeName : typeName + "(\"" + name + "\")";
    }

    @Override
    public int hashCode() {
        // The hash uses only the name, which keeps it consistent with equals below.
        int hash = 1;
        hash = hash * 31 + this.name.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tag)) {
            return false;
        }
        // At this level equality compares names only. Value and concrete type are ignored, so two
        // tags with the same name are equal here.
        return name.equals(((Tag) obj).name);
    }
}
