/*
 * Holds the shared constants and tables for touch hit-testing, all filled once by the static
 * initializer when the class loads. ScreenMap copies regionData row by row into one RegionTable
 * per screen and copies the two exit rectangles. It compares hit results against the target,
 * soft-key and sentinel codes defined here.
 */
package unnamed;

public final class HitRegions {
    /**
     * The target codes are referenced only inside the static initializer, as the last column of
     * regionData rows.
     */
    private static int TARGET_LEFT;
    private static int TARGET_RIGHT;
    private static int TARGET_TOP;
    private static int TARGET_BOTTOM;
    private static int TARGET_MAIN;
    /**
     * ScreenMap.resolveHit returns these when a touch falls in the boundsA or boundsB exit zone
     * respectively.
     */
    static int LEFT_SOFT_KEY;
    static int RIGHT_SOFT_KEY;
    /**
     * Sentinel for no hit or no match, returned by resolveHit, getHitResult and findValueById.
     */
    static int NO_VALUE;
    /**
     * findValueById's result for a screen index is compared with this to choose the boolean passed
     * to each RegionTable.
     */
    static int FLAG_ON;
    /**
     * Stored in ScreenMap.currentIndex when no screen is selected; ScreenMap checks for it before
     * indexing regions.
     */
    static int NO_STATE;
    /**
     * Each rectangle is {xMin, xMax, yMin, yMax}, tested with strict comparisons, so (20, 230)
     * lies in boundsA but any point with x of 1 or 37 does not.
     */
    static int[] boundsA;
    static int[] boundsB;
    /**
     * Rows are read as {id, screen index, value}: setStateFromId matches column 0 and
     * findValueById matches column 1, returning column 2.
     */
    static int[][] lookupTable;
    // One table per screen; each row is {type, xMin, xMax, yMin, yMax, target}.
    static int[][][] regionData;

    static {
        // Target and zone codes are negative so they never equal NO_VALUE (99999). The two
        // soft-key codes must also differ from the five target codes, because getHitResult tells
        // them apart by value.
        LEFT_SOFT_KEY = -6;
        RIGHT_SOFT_KEY = -7;
        TARGET_MAIN = -5;
        TARGET_LEFT = -3;
        TARGET_RIGHT = -4;
        TARGET_TOP = -1;
        TARGET_BOTTOM = -2;
        NO_VALUE = 99999;
        FLAG_ON = 1;
        NO_STATE = -1;
        boundsA = new int[]{1, 37, 213, 250};
        boundsB = new int[]{290, 313, 213, 250};
        lookupTable = new int[0][];
        // Fifteen screens, indexed by the same value ScreenMap keeps in currentIndex. Two screens
        // have a single row spanning 0 to 320 by 0 to 250, covering the whole area. Column 0 is 0
        // or 1 and is passed unchanged to addRegion.
        regionData = new int[][][]{new int[][]{{0, 155, 165, 128, 138, TARGET_TOP}, {0, 110, 190, 155, 175, TARGET_MAIN}, {0, 155, 165, 192, 202, TARGET_BOTTOM}}, new int[][]{{0, 130, 140, 47, 56, TARGET_LEFT}, {0, 180, 190, 47, 56, TARGET_RIGHT}, {0, 140, 180, 30, 45, TARGET_BOTTOM}, {0, 130, 140, 88, 97, TARGET_LEFT}, {0, 180, 190, 88, 97, TARGET_RIGHT}, {0, 140, 180, 70, 85, TARGET_TOP}}, new int[][]{{0, 120, 190, 57, 67, TARGET_MAIN}, {0, 120, 190, 70, 80, TARGET_MAIN}}, new int[][]{{1, 136, 184, 70, 85, TARGET_MAIN}, {1, 133, 187, 90, 105, TARGET_MAIN}, {1, 133, 187, 110, 125, TARGET_MAIN}, {1, 146, 176, 130, 145, TARGET_MAIN}, {1, 130, 190, 150, 165, TARGET_MAIN}, {1, 256, 303, 170, 185, TARGET_MAIN}}, new int[][]{{0, 140, 145, 80, 87, TARGET_LEFT}, {0, 165, 170, 80, 87, TARGET_RIGHT}, {0, 150, 160, 100, 110, TARGET_BOTTOM}, {0, 140, 145, 100, 110, TARGET_LEFT}, {0, 165, 170, 100, 110, TARGET_RIGHT}, {0, 150, 160, 80, 87, TARGET_TOP}}, new int[][]{{0, 114, 206, 56, 66, TARGET_MAIN}, {0, 114, 206, 67, 77, TARGET_MAIN}, {0, 100, 208, 78, 86, TARGET_MAIN}, {0, 115, 204, 87, 95, TARGET_MAIN}, {0, 125, 196, 103, 111, TARGET_MAIN}, {0, 125, 196, 112, 125, TARGET_MAIN}, {0, 125, 196, 126, 135, TARGET_MAIN}, {0, 125, 196, 136, 145, TARGET_MAIN}, {0, 125, 196, 146, 154, TARGET_MAIN}}, new int[][]{{0, 0, 320, 0, 250, TARGET_MAIN}}, new int[][]{{0, 140, 160, 50, 62, TARGET_MAIN}, {0, 140, 160, 65, 77, TARGET_MAIN}}, new int[][]{{0, 0, 320, 0, 250, TARGET_MAIN}}, new int[][]{{1, 136, 184, 70, 85, TARGET_MAIN}, {1, 133, 187, 90, 105, TARGET_MAIN}, {1, 133, 187, 110, 125, TARGET_MAIN}, {1, 146, 176, 130, 145, TARGET_MAIN}, {1, 130, 190, 150, 165, TARGET_MAIN}, {1, 256, 303, 170, 185, TARGET_MAIN}}, new int[][]{{0, 120, 140, 69, 77, TARGET_TOP}, {0, 120, 140, 82, 90, TARGET_TOP}}, new int[][]{{0, 125, 193, 30, 38, TARGET_RIGHT}, {0, 155, 165, 40, 50, TARGET_TOP}, {0, 155, 165, 165, 175, TARGET_BOTTOM}}, new int[][]{{0, 130, 140, 205, 210, TARGET_LEFT}, {0, 180, 190, 205, 210, TARGET_RIGHT}}, new int[][]{{0, 150, 170, 115, 124, TARGET_MAIN}, {0, 150, 170, 127, 136, TARGET_MAIN}}, new int[][]{{0, 145, 175, 125, 133, TARGET_MAIN}, {0, 145, 175, 138, 147, TARGET_MAIN}}};
    }
}
