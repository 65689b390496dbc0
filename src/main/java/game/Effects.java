package game;

final class Effects {
}
