package game;

final class Effects {
  static void trigger(int id) {
    ScriptLoader.playSound(id);
  }
}
