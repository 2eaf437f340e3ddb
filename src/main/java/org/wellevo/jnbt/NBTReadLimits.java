package org.wellevo.jnbt;

/**
 * Limits used while reading NBT data.
 */
public final class NBTReadLimits {

	/**
	 * The default NBT read limits.
	 */
	public static final NBTReadLimits DEFAULT = new NBTReadLimits(512, 65535, 1 << 24, 1 << 24);

	/**
	 * All limits are fixed at construction, and zero is accepted for each. The default array and
	 * list limits are 1 << 24 = 16,777,216.
	 */
	private final int maxDepth;
	private final int maxStringBytes;
	private final int maxArrayLength;
	private final int maxListLength;

	/**
	 * Creates NBT read limits.
	 *
	 * @param maxDepth       The maximum nested tag depth.
	 * @param maxStringBytes The maximum string size, in bytes.
	 * @param maxArrayLength The maximum primitive array length.
	 * @param maxListLength  The maximum tag list length.
	 */
	public NBTReadLimits(final int maxDepth, final int maxStringBytes, final int maxArrayLength,
			final int maxListLength) {
		// The string limit cannot exceed 65535, the largest value of the unsigned 16-bit length
		// that prefixes NBT strings.
		if (maxDepth < 0 || maxStringBytes < 0 || maxStringBytes > 65535 || maxArrayLength < 0
				|| maxListLength < 0) {
			throw new IllegalArgumentException("NBT read limits must be non-negative; string limit cannot exceed 65535.");
		}

		this.maxDepth = maxDepth;
		this.maxStringBytes = maxStringBytes;
		this.maxArrayLength = maxArrayLength;
		this.maxListLength = maxListLength;
	}

	/**
	 * Gets the maximum nested tag depth.
	 *
	 * @return The maximum depth.
	 */
	public int getMaxDepth() {
		return this.maxDepth;
	}

	/**
	 * Gets the maximum string size, in bytes.
	 *
	 * @return The maximum string size.
	 */
	public int getMaxStringBytes() {
		return this.maxStringBytes;
	}

	/**
	 * Gets the maximum primitive array length.
	 *
	 * @return The maximum array length.
	 */
	public int getMaxArrayLength() {
		return this.maxArrayLength;
	}

	/**
	 * Gets the maximum tag list length.
	 *
	 * @return The maximum list length.
	 */
	public int getMaxListLength() {
		return this.maxListLength;
	}
}
