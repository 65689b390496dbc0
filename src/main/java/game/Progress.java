/*
 * Keeps the match score in MatchState.matchScore: reset sets it to zero, and both add methods add
 * the given points to it.
 */
package game;

// the journey's progress in a match (the experience a win brings) and the fighters' home stages
final class Progress {
  static int[] homeStages = new int[10];

  static void reset() {
    MatchState.matchScore = 0.0F;
  }

  static void addExperience(float points) {
    MatchState.matchScore += points;
  }

  static void addHeroExperience(Hero hero, float points) {
    MatchState.matchScore += points;
  }
}
