package org.wellevo.jnbt;

/**
 * The container layout of an NBT document.
 */
public enum NBTFormat {
    /** Java Edition NBT. */
    JAVA,
    /** Bedrock Edition NBT. */
    BEDROCK
}
