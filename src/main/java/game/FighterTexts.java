package game;

final class FighterTexts {
}
