/*
 * Gives one member base stats and a single equipped item, then checks both defence values before
 * and after changing only the item's typeId. Moving typeId from 1 to 2 moves the bonus of 3:
 * physical defence falls from 30 to 27 and magic defence rises from 4 to 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The defence rules read each equipped item's category from the shipped item type table. */
public class EquipmentDefenceTest {
	@Test
	public void itemBonusAddsToTheDefenceItsCategoryNames() {
		BattleActor member = new BattleActor();
		member.baseStats = new int[30];
		member.baseStats[8] = 10;
		member.baseStats[28] = 5;
		member.equipment = new Frame[8];
		Frame item = new Frame();
		item.typeId = 1;
		item.defense = 7;
		item.magicDefense = 4;
		item.bonus = 3;
		member.equipment[0] = item;
		assertEquals(30, member.calcPhysicalDef());
		// category 2 gives no bonus to magic defence; category 1 (typeId 2) does, and no bonus to defence
		assertEquals(4, member.calcMagicDef());
		item.typeId = 2;
		assertEquals(7, member.calcMagicDef());
		assertEquals(27, member.calcPhysicalDef());
	}
}
