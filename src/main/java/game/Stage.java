/*
 * The static initialiser fills the tables: each of the 8 stages gets a layer 0 named after its
 * number from 1, and every cache slot gets an empty layer with textureId -1.
 */
package game;

/** The fight stages: 8 stages of up to 8 layers each. */
class Stage {
    /** The stage of the match; ScriptLoader.loadMatchAssets loads its layers. */
    static int current;
    /** layers[stage][layer], null where a stage has no such layer. */
    static StageLayer[][] layers = new StageLayer[8][8];
    /** The layers of the current stage, back to front, as loaded. */
    static StageLayer[] layerCache = new StageLayer[8];

    static {
        // Layers 1 to 7 of every stage stay null.
        for (int i = 0; i < 8; i++) {
            layerCache[i] = new StageLayer();
            // One picture per stage: stage1 .. stage8
            layers[i][0] = new StageLayer();
            layers[i][0].path = "stage" + (i + 1);
        }
    }
}
