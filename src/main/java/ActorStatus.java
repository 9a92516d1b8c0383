/**
 * Status of a BattleActor; it holds nothing yet.
 */
public final class ActorStatus {
}
