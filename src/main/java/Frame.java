/**
 * An equipment item: its type (typeId counts from 1 in typeTable) and what it adds.
 */
public final class Frame {
	/** One row per item type; column 0 is the category (1 adds the bonus to magic defence, 2 to defence). */
	public static byte[][] typeTable;

	public byte typeId;
	public short bonus, defense, magicDefense, hit, evade, hp, mp;

	/**
	 * Reads /battle/itemtype.dat: a short row count, then one byte per item type (typeId 1 first),
	 * its category.
	 */
	public static void loadTypeTable() {
		ByteReader reader = new ByteReader("/battle/itemtype.dat");
		// Bytes 00 02 01 02 give two types: typeId 1 of category 1 and typeId 2 of category 2.
		byte[][] table = new byte[reader.readShort()][];
		for (int i = 0; i < table.length; i++) table[i] = new byte[] { reader.readByte() };
		reader.close();
		// Assigned only once complete, so typeTable never holds a partly read table.
		typeTable = table;
	}
}
