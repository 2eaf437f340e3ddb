/*
 * Serializes a Tag tree into SNBT text, either compact on one line or indented across lines. Both
 * public entry points pass the tag and one shared StringBuilder to write. write dispatches on the
 * concrete tag type and appends scalars with their type suffix. Lists and compounds go to helpers
 * that call back into write with the nesting level raised by one. A null indent selects compact
 * output everywhere, while a non-null indent adds spaces after separators and line breaks before
 * nested entries. Tag names are never written, only values and compound keys.
 */
package org.wellevo.jnbt;

import java.util.List;
import java.util.Map;

/**
 * The Stringified Named Binary Tag (SNBT) format.
 *
 * <p>A textual tree format based on the JSON syntax, where data types are represented
 * by intrinsic values.</p>
 */
public final class SNBT {
    /**
     * One indentation unit, repeated once per nesting level by newline.
     */
    private static final String INDENT = "    ";

    private SNBT() {
    }

    /**
     * Writes an SNBT string on one line.
     *
     * @param tag The tag to write
     * @return An SNBT string
     */
    public static String toString(Tag tag) {
        StringBuilder out = new StringBuilder();
        // A null indent makes every helper emit bare commas and no line breaks, and level 0 gives
        // the root no leading indentation.
        SNBT.write(tag, out, null, 0);
        return out.toString();
    }

    /**
     * Writes an SNBT string on multiple lines.
     *
     * @param tag The tag to write
     * @return An SNBT string
     */
    public static String toPrettyString(Tag tag) {
        StringBuilder out = new StringBuilder();
        SNBT.write(tag, out, INDENT, 0);
        return out.toString();
    }

    private static void write(Tag tag, StringBuilder out, String indent, int level) {
        switch (tag) {
            // IntTag is the only numeric type written without a suffix, while a short holding 5,
            // for example, becomes 5s.
            case ByteTag t -> out.append(t.getValue()).append('b');
            case ShortTag t -> out.append(t.getValue()).append('s');
            case IntTag t -> out.append(t.getValue());
            case LongTag t -> out.append(t.getValue()).append('L');
            case FloatTag t -> out.append(t.getValue()).append('f');
            case DoubleTag t -> out.append(t.getValue()).append('d');
            case StringTag t -> SNBT.quote(t.getValue(), out);
            case ByteArrayTag t -> {
                // The typed prefix is followed directly by the elements, so an empty byte array
                // prints as "[B;]".
                out.append("[B;");
                for (int i = 0; i < t.length(); i++) {
                    SNBT.separate(i, out, indent);
                    out.append(t.get(i)).append('b');
                }
                out.append(']');
            }
            case IntArrayTag t -> {
                out.append("[I;");
                for (int i = 0; i < t.length(); i++) {
                    SNBT.separate(i, out, indent);
                    out.append(t.get(i));
                }
                out.append(']');
            }
            case LongArrayTag t -> {
                out.append("[L;");
                for (int i = 0; i < t.length(); i++) {
                    SNBT.separate(i, out, indent);
                    out.append(t.get(i)).append('L');
                }
                out.append(']');
            }
            case ListTag t -> SNBT.writeList(t, out, indent, level);
            case CompoundTag t -> SNBT.writeCompound(t, out, indent, level);
            // Any Tag subclass not matched above fails here, and the message names its type.
            default -> throw new IllegalArgumentException("[JNBT] " + NBTUtils.getTypeName(tag.getClass())
                + " cannot be written as SNBT.");
        }
    }

    private static void writeList(ListTag list, StringBuilder out, String indent, int level) {
        List<Tag> elements = list.getValue();
        // In pretty mode only non-empty lists of compounds or lists are broken across lines, so a
        // list of ints stays inline as "[1, 2, 3]".
        boolean multiline = indent != null && !elements.isEmpty() &&
            (list.getType() == CompoundTag.class || list.getType() == ListTag.class);
        out.append('[');
        for (int i = 0; i < elements.size(); i++) {
            if (multiline) {
                // The comma is placed before the line break, so each element starts its own line
                // one level deeper, and the closing bracket then returns to the list's own level.
                out.append(i == 0 ? "" : ",");
                SNBT.newline(out, indent, level + 1);
            } else {
                SNBT.separate(i, out, indent);
            }
            SNBT.write(elements.get(i), out, indent, level + 1);
        }
        if (multiline) {
            SNBT.newline(out, indent, level);
        }
        out.append(']');
    }

    private static void writeCompound(CompoundTag compound, StringBuilder out, String indent, int level) {
        Map<String, Tag> entries = compound.getValue();
        out.append('{');
        // The counter only marks the first entry, so that no leading comma is written before it.
        int i = 0;
        for (Map.Entry<String, Tag> entry : entries.entrySet()) {
            out.append(i == 0 ? "" : ",");
            if (indent != null) {
                SNBT.newline(out, indent, level + 1);
            }
            SNBT.writeKey(entry.getKey(), out);
            // In pretty output a space follows the colon, giving key: value.
            out.append(indent == null ? ":" : ": ");
            SNBT.write(entry.getValue(), out, indent, level + 1);
            i++;
        }
        // This check keeps an empty compound as "{}" with no line break, even in pretty mode.
        if (indent != null && !entries.isEmpty()) {
            SNBT.newline(out, indent, level);
        }
        out.append('}');
    }

    private static void separate(int index, StringBuilder out, String indent) {
        if (index > 0) {
            // Index 0 appends nothing, and any later index appends "," in compact mode or ", " in
            // pretty mode.
            out.append(indent == null ? "," : ", ");
        }
    }

    private static void newline(StringBuilder out, String indent, int level) {
        out.append('\n');
        for (int i = 0; i < level; i++) {
            out.append(indent);
        }
    }

    private static void writeKey(String key, StringBuilder out) {
        // An empty key starts out as not simple and is therefore quoted. Keys made only of ASCII
        // letters, digits, and the characters _ - . + are written bare, so my key is quoted
        // because it contains a space.
        boolean simple = !key.isEmpty();
        for (int i = 0; simple && i < key.length(); i++) {
            char c = key.charAt(i);
            simple = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                c == '_' || c == '-' || c == '.' || c == '+';
        }
        if (simple) {
            out.append(key);
        } else {
            SNBT.quote(key, out);
        }
    }

    private static void quote(String value, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only backslash and double quote are escaped, and every other character, including a
            // line break, is copied unchanged.
            if (c == '\\' || c == '"') {
                out.append('\\');
            }
            out.append(c);
        }
        out.append('"');
    }
}
