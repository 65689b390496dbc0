package game;

final class FighterTexts {
  String[] defaultQuotes = BattleEngine.defaultTaunts;
}
