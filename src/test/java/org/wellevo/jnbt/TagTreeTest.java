/*
 * Checks the tag tree: building compounds with the builder, refusing entries that break the tree's
 * rules, keeping tags unchangeable, and typed lookups. It also checks equality and hashing, the
 * text forms from toString and SNBT, and the mapping between type codes, classes and names. sample
 * builds one tree holding every tag type, which NBTStreamTest also writes and reads.
 */
package org.wellevo.jnbt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class TagTreeTest
{
	/**
	 * A tree holding every tag type: TAG_End as the type of an empty list.
	 */
	static CompoundTag sample()
	{
		// The builder keeps insertion order, which the key list and the printed forms below depend
		// on. The string holds a quote, an accented letter, U+0000 and a surrogate pair, to
		// exercise escaping and both UTF-8 forms. putBoolean stores a byte tag holding 1, as the
		// printed tree shows.
		return CompoundTag.builder("root")
			.putByte("byte", (byte) -1)
			.putShort("short", (short) 300)
			.putInt("int", 70000)
			.putLong("long", 1L << 40)
			.putFloat("float", 1.5f)
			.putDouble("double", -0.25)
			.putString("string", "a\"b \u00e9\0\ud83d\ude00")
			.putByteArray("bytes", new byte[] {1, -2})
			.putIntArray("ints", new int[] {3, 4})
			.putLongArray("longs", new long[] {5L})
			.put(new ListTag("list", IntTag.class, List.of(new IntTag("", 7), new IntTag("", 8))))
			.put(new ListTag("empty", EndTag.class, List.of()))
			.put(new ListTag("compounds", CompoundTag.class,
				List.of(CompoundTag.builder().putBoolean("flag", true).build())))
			.putCompound("nested", n -> n.putCompound("deeper", d -> d.putString("leaf", "x")))
			.build();
	}

	@Test
	void buildsTreesAndRefusesBadEntries()
	{
		final CompoundTag root = sample();
		assertEquals("root", root.getName());
		// The keys come back in the order they were put.
		assertEquals(List.of("byte", "short", "int", "long", "float", "double", "string", "bytes", "ints", "longs",
			"list", "empty", "compounds", "nested"), List.copyOf(root.getValue().keySet()));
		// put(name, tag) renames the tag so that the key and the child's name agree.
		assertEquals(new IntTag("b", 1), CompoundTag.builder().put("b", new IntTag("a", 1)).build().getValue().get("b"));

		// putInt on the key short replaces a ShortTag with an IntTag, so a key may change type.
		// Afterwards root still equals a fresh sample, so toBuilder leaves the original untouched.
		final CompoundTag changed = root.toBuilder().remove("int").putInt("short", 2).build();
		assertFalse(changed.contains("int"));
		assertEquals(2, changed.getInt("short"));
		assertEquals(sample(), root);

		// A key that differs from its child's name is refused.
		assertThrows(IllegalArgumentException.class, () -> new CompoundTag("", Map.of("a", new IntTag("b", 1))));
		// TAG_End can never be a compound entry, whether given through the constructor or through
		// either put.
		assertThrows(IllegalArgumentException.class, () -> new CompoundTag("", Map.of("", new EndTag())));
		assertThrows(IllegalArgumentException.class, () -> CompoundTag.builder().put(new EndTag()));
		assertThrows(IllegalArgumentException.class, () -> CompoundTag.builder().put("e", new EndTag()));
		// A null name is refused with NullPointerException, in the builder and in tags alike.
		assertThrows(NullPointerException.class, () -> CompoundTag.builder(null));
		assertThrows(NullPointerException.class, () -> CompoundTag.builder().put(null, new IntTag("a", 1)));
		assertThrows(NullPointerException.class, () -> new StringTag(null, "v"));
		assertThrows(NullPointerException.class, () -> new StringTag("s", null));
		// A list element must match the list's class exactly, and TAG_End is refused even in a
		// list typed EndTag.
		assertThrows(IllegalArgumentException.class, () -> new ListTag("l", IntTag.class, List.of(new ShortTag("", (short) 1))));
		assertThrows(IllegalArgumentException.class, () -> new ListTag("l", EndTag.class, List.of(new EndTag())));
	}

	@Test
	void tagsCannotBeChangedAfterConstruction()
	{
		final byte[] bytes = {1, 2};
		final ByteArrayTag array = new ByteArrayTag("a", bytes);
		// Changes to the source array and to a returned copy both leave the tag's own array as it
		// was.
		bytes[0] = 9;
		array.getValue()[1] = 9;
		assertArrayEquals(new byte[] {1, 2}, array.getValue());

		final List<Tag> elements = new java.util.ArrayList<>(List.of(new IntTag("", 1)));
		final ListTag list = new ListTag("l", IntTag.class, elements);
		// Clearing the source list does not reach the tag, and the tag's own list refuses changes.
		elements.clear();
		assertEquals(1, list.getValue().size());
		assertThrows(UnsupportedOperationException.class, () -> list.getValue().clear());
	}

	@Test
	void readsTypedValues()
	{
		final CompoundTag root = sample();
		// getByte gives -1, so bytes stay signed through the typed getters.
		assertEquals(-1, root.getByte("byte"));
		assertEquals(300, root.getShort("short"));
		assertEquals(70000, root.getInt("int"));
		assertEquals(1L << 40, root.getLong("long"));
		assertEquals(1.5f, root.getFloat("float"));
		assertEquals(-0.25, root.getDouble("double"));
		assertEquals("x", root.getCompound("nested").getCompound("deeper").getString("leaf"));
		assertArrayEquals(new byte[] {1, -2}, root.getByteArray("bytes"));
		assertArrayEquals(new int[] {3, 4}, root.getIntArray("ints"));
		assertArrayEquals(new long[] {5L}, root.getLongArray("longs"));
		assertEquals(List.of(new IntTag("", 7), new IntTag("", 8)), root.getList("list", IntTag.class));
		assertEquals(IntTag.class, root.getList("list").getType());
		// An empty list typed EndTag can be read as a list of any type, while a list with elements
		// must be asked for with its own class, as the last check below shows.
		assertEquals(List.of(), root.getList("empty", StringTag.class));
		// find returns the tag itself, name included, or an empty Optional when the key is absent.
		assertEquals(new IntTag("int", 70000), root.find("int", IntTag.class).orElseThrow());
		assertTrue(root.find("absent", IntTag.class).isEmpty());
		assertTrue(root.contains("int", IntTag.class));
		assertFalse(root.contains("int", LongTag.class));
		assertFalse(root.contains("absent"));

		// A missing key throws NoSuchElementException. A present key holding another type throws
		// ClassCastException, even through find, which is empty only when the key is absent.
		assertThrows(NoSuchElementException.class, () -> root.getInt("absent"));
		assertThrows(ClassCastException.class, () -> root.getInt("long"));
		assertThrows(ClassCastException.class, () -> root.find("long", IntTag.class));
		assertThrows(ClassCastException.class, () -> root.getList("list", ShortTag.class));
	}

	@Test
	void comparesNameValueAndType()
	{
		// sample builds a fresh tree on each call, so these compare distinct but equal objects and
		// their hashes.
		assertEquals(sample(), sample());
		assertEquals(sample().hashCode(), sample().hashCode());
		assertEquals(new LongArrayTag("a", new long[] {1}), new LongArrayTag("a", new long[] {1}));
		assertEquals(new LongArrayTag("a", new long[] {1}).hashCode(), new LongArrayTag("a", new long[] {1}).hashCode());
		// NaN equals NaN here, while 0.0f and -0.0f differ below; both follow from equality built
		// on compare.
		assertEquals(new DoubleTag("d", Double.NaN), new DoubleTag("d", Double.NaN));
		assertEquals(new EndTag(), new EndTag());

		assertNotEquals(new IntTag("a", 1), new IntTag("a", 2));
		assertNotEquals(new IntTag("a", 1), new IntTag("b", 1));
		// The same name and number in different classes are unequal.
		assertNotEquals(new IntTag("a", 1), new LongTag("a", 1));
		assertNotEquals(new EndTag(), new StringTag("", ""));
		assertNotEquals(new FloatTag("f", 0.0f), new FloatTag("f", -0.0f));
		assertNotEquals(new LongArrayTag("a", new long[] {1}), new LongArrayTag("a", new long[] {2}));
		// Empty lists differ by their element type alone.
		assertNotEquals(new ListTag("l", IntTag.class, List.of()), new ListTag("l", ByteTag.class, List.of()));
		assertNotEquals(sample(), sample().toBuilder().putString("string", "y").build());
	}

	@Test
	void printsTrees()
	{
		// Each level indents by three spaces, and lists and compounds open a braced block. List
		// elements print with no name, and counts read "1 entries" without changing the word.
		assertEquals("""
			TAG_Compound("root"): 14 entries
			{
			   TAG_Byte("byte"): -1
			   TAG_Short("short"): 300
			   TAG_Int("int"): 70000
			   TAG_Long("long"): 1099511627776
			   TAG_Float("float"): 1.5
			   TAG_Double("double"): -0.25
			   TAG_String("string"): a"b \u00e9\0\ud83d\ude00
			   TAG_Byte_Array("bytes"): 1 -2
			   TAG_Int_Array("ints"): 3 4
			   TAG_Long_Array("longs"): 5
			   TAG_List("list"): 2 entries of type TAG_Int
			   {
			      TAG_Int: 7
			      TAG_Int: 8
			   }
			   TAG_List("empty"): 0 entries of type TAG_End
			   {
			   }
			   TAG_List("compounds"): 1 entries of type TAG_Compound
			   {
			      TAG_Compound: 1 entries
			      {
			         TAG_Byte("flag"): 1
			      }
			   }
			   TAG_Compound("nested"): 1 entries
			   {
			      TAG_Compound("deeper"): 1 entries
			      {
			         TAG_String("leaf"): x
			      }
			   }
			}""", sample().toString());
		// Arrays print at most 64 elements and then count the rest, so 100 elements give 100 - 64
		// = 36 more.
		assertEquals("TAG_Byte_Array(\"a\"): " + "0 ".repeat(64) + "... (36 more)", new ByteArrayTag("a", new byte[100]).toString());
		assertTrue(new IntArrayTag("a", new int[100]).toString().endsWith(" 0 ... (36 more)"));
		assertTrue(new LongArrayTag("a", new long[100]).toString().endsWith(" 0 ... (36 more)"));

		// Compact SNBT marks number types with suffixes: b, s, L, f and d, and none for int.
		// Arrays open with B;, I; or L;. Strings are quoted with the inner quote escaped.
		assertEquals("{byte:-1b,short:300s,int:70000,long:1099511627776L,float:1.5f,double:-0.25d,"
			+ "string:\"a\\\"b \u00e9\0\ud83d\ude00\",bytes:[B;1b,-2b],ints:[I;3,4],longs:[L;5L],list:[7,8],empty:[],"
			+ "compounds:[{flag:1b}],nested:{deeper:{leaf:\"x\"}}}", SNBT.toString(sample()));
		// The pretty form puts each compound entry and each compound inside a list on its own
		// line, indented four spaces per level. It adds a space after each colon and after commas
		// inside arrays and short lists.
		assertEquals("""
			{
			    byte: -1b,
			    short: 300s,
			    int: 70000,
			    long: 1099511627776L,
			    float: 1.5f,
			    double: -0.25d,
			    string: "a\\"b \u00e9\0\ud83d\ude00",
			    bytes: [B;1b, -2b],
			    ints: [I;3, 4],
			    longs: [L;5L],
			    list: [7, 8],
			    empty: [],
			    compounds: [
			        {
			            flag: 1b
			        }
			    ],
			    nested: {
			        deeper: {
			            leaf: "x"
			        }
			    }
			}""", SNBT.toPrettyString(sample()));
		// TAG_End has no SNBT form and is refused.
		assertThrows(IllegalArgumentException.class, () -> SNBT.toString(new EndTag()));
	}

	@Test
	void looksUpTypes()
	{
		// Every code from 0 to 12 maps to a class and back to the same code.
		for(int code = 0; code <= 12; code++)
		{
			assertEquals(code, NBTUtils.getTypeCode(NBTUtils.getTypeClass(code)));
		}

		assertEquals("TAG_End", NBTUtils.getTypeName(EndTag.class));
		assertEquals(7, NBTUtils.getTypeCode(ByteArrayTag.class));
		assertEquals(StringTag.class, NBTUtils.getTypeClass(8));
		assertEquals("TAG_Long_Array", NBTUtils.getTypeName(LongArrayTag.class));
		// Codes outside 0 to 12, the base Tag class and null are all refused.
		assertThrows(IllegalArgumentException.class, () -> NBTUtils.getTypeClass(13));
		assertThrows(IllegalArgumentException.class, () -> NBTUtils.getTypeClass(-1));
		assertThrows(IllegalArgumentException.class, () -> NBTUtils.getTypeCode(Tag.class));
		assertThrows(IllegalArgumentException.class, () -> NBTUtils.getTypeName(null));
	}
}
