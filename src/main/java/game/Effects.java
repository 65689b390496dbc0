package game;

final class Effects {
  static void trigger(int id) {
    GameState.playSound(id);
  }
}
