/**
 * Mutable record for one event: id, text, options, placement, target and status flags.
 */
public final class EventData {
	public String text;
	public String[][] options;
	public short eventId;
	public short x, y;
	public short width, height;
	public BattleActor target;
	public boolean visible;
	public boolean active;
	public boolean done;
}
