/**
 * A skill: its level and grade, the stat type it adds to and its bonuses.
 */
public final class Buff {
	/**
	 * A new Buff has every field zero, so it adds nothing until they are set.
	 */
	public byte level, grade, type;
	public short baseBonus, addedBonus, fixedBonus, extraBonus;
	public short hpBonus, maxHpBonus, mpBonus, maxMpBonus;
}
