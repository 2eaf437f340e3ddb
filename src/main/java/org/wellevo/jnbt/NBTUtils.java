package org.wellevo.jnbt;

import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Utility class for working with NBT.
 */
public final class NBTUtils {

    /**
     * A class's index is its NBT type code, from 0 for TAG_End to 12 for TAG_Long_Array.
     * Reordering changes every code read or written.
     */
    private static final List<Class<? extends Tag>> TYPE_CLASSES =
            List.of(EndTag.class, ByteTag.class, ShortTag.class, IntTag.class, LongTag.class,
                    FloatTag.class, DoubleTag.class, ByteArrayTag.class, StringTag.class,
                    ListTag.class, CompoundTag.class, IntArrayTag.class, LongArrayTag.class);

    /**
     * Must stay parallel to TYPE_CLASSES, one name per type code.
     */
    private static final List<String> TYPE_NAMES = List.of("TAG_End", "TAG_Byte", "TAG_Short",
            "TAG_Int", "TAG_Long", "TAG_Float", "TAG_Double", "TAG_Byte_Array", "TAG_String",
            "TAG_List", "TAG_Compound", "TAG_Int_Array", "TAG_Long_Array");

    /**
     * Gets the type name of a tag.
     *
     * @param clazz The tag class.
     * @return The type name.
     */
    public static String getTypeName(final Class<? extends Tag> clazz) {
        return TYPE_NAMES.get(getTypeCode(clazz));
    }

    /**
     * Gets the type code of a tag.
     *
     * @param clazz The tag class.
     * @return The type code.
     */
    public static int getTypeCode(final Class<? extends Tag> clazz) {
        // Matches only the exact class, so a subclass or null gets -1 and throws.
        int type = clazz == null ? -1 : TYPE_CLASSES.indexOf(clazz);
        if (type < 0) {
            throw new IllegalArgumentException(
                    "[JNBT] Invalid tag class (" + (clazz == null ? "null" : clazz.getName()) + ").");
        }

        return type;
    }

    /**
     * Gets the class of a tag from a given type.
     *
     * @param type The type.
     * @return The class of the tag.
     */
    public static Class<? extends Tag> getTypeClass(final int type) {
        if (type < 0 || type >= TYPE_CLASSES.size()) {
            throw new IllegalArgumentException("[JNBT] Invalid tag type : " + type + ".");
        }

        return TYPE_CLASSES.get(type);
    }

    /**
     * Maximum number of elements shown by {@link #joinElements(int, IntFunction)}.
     */
    static final int TO_STRING_MAX_ELEMENTS = 64;

    /**
     * Space-separated, with at most 64 elements shown. For example, length 100 shows 64 elements
     * and then " ... (36 more)". A length of zero or less gives an empty string.
     */
    static String joinElements(final int length, final IntFunction<String> element) {
        StringBuilder bldr = new StringBuilder();
        int shown = Math.min(length, TO_STRING_MAX_ELEMENTS);
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                bldr.append(' ');
            }

            bldr.append(element.apply(i));
        }

        if (length > shown) {
            bldr.append(" ... (").append(length - shown).append(" more)");
        }

        return bldr.toString();
    }

    /**
     * The header, then the entries one per line between braces. Each entry is indented three
     * spaces, and so are the lines nested inside it, so each level of nesting indents three more.
     */
    static String joinBlock(final String header, final Collection<? extends Tag> entries) {
        StringBuilder bldr = new StringBuilder(header).append("\n{\n");
        for (Tag tag : entries) {
            bldr.append("   ").append(tag.toString().replace("\n", "\n   ")).append('\n');
        }

        return bldr.append('}').toString();
    }

    /**
     * Static helpers only; this class is never instantiated.
     */
    private NBTUtils() {}
}
