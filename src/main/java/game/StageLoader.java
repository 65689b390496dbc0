/*
 * load copies MatchState.stageId into Stage.current and does nothing else.
 */
package game;

final class StageLoader {
  static void load() {
    Stage.current = MatchState.stageId;
  }
}
