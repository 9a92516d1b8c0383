/**
 * An equipment item: its type (typeId counts from 1 in typeTable) and what it adds.
 */
public final class Frame {
	/** One row per item type; column 0 is the category (1 adds the bonus to magic defence, 2 to defence). */
	public static byte[][] typeTable;

	public byte typeId;
	public short bonus, defense, magicDefense, hit, evade, hp, mp;

	/** No item type data ships yet, so the table is empty. */
	public static void loadTypeTable() {
		typeTable = new byte[0][];
	}
}
