/*
 * Hit-tests touch coordinates against the region table of the selected screen, falling back to two
 * fixed exit zones. The constructor builds one RegionTable per regionData entry and copies the
 * exit rectangles. setStateFromId then selects a screen, and onTouch or getHitResult run
 * resolveHit and store its outcome in lastResult for getLastResult. While currentIndex is NO_STATE
 * no screen is consulted, so a touch resolves to NO_VALUE or an exit-zone code.
 */
package unnamed;

public final class ScreenMap {
    /**
     * Indexed by screen, parallel to HitRegions.regionData.
     */
    private RegionTable[] regions = new RegionTable[HitRegions.regionData.length];
    /**
     * Overwritten by every onTouch and getHitResult call; holds a region key, a soft-key code or
     * NO_VALUE.
     */
    private int lastResult;
    private int currentIndex;
    private int[] exitBoundsA = new int[4];
    private int[] exitBoundsB = new int[4];

    public ScreenMap() {
        currentIndex = 0;
        // initRegions moves currentIndex through every screen and leaves it at the last index, 14,
        // so the 0 set above does not remain after construction.
        initRegions();
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void onTouch(int x, int y) {
        lastResult = resolveHit(x, y);
    }

    private int resolveHit(int x, int y) {
        int result;
        boolean keyRegions;
        if (currentIndex == HitRegions.NO_STATE) {
            result = HitRegions.NO_VALUE;
            keyRegions = false;
        } else {
            // findRegion is called before getRegionKey and hasKeyRegions are read, so both are
            // read after this touch's lookup.
            this.regions[currentIndex].findRegion(x, y);
            result = this.regions[currentIndex].getRegionKey();
            keyRegions = this.regions[currentIndex].hasKeyRegions();
        }
        // Nothing hit on the current screen: check the two exit zones.
        if (result == HitRegions.NO_VALUE && !keyRegions) {
            // Reached only when nothing was hit and the screen reports no key regions. For
            // example, (20, 230) returns LEFT_SOFT_KEY, while (37, 230) falls through because of
            // the strict comparison.
            if (x > exitBoundsA[0] && x < exitBoundsA[1] && y > exitBoundsA[2] && y < exitBoundsA[3]) {
                return HitRegions.LEFT_SOFT_KEY;
            }
            if (x > exitBoundsB[0] && x < exitBoundsB[1] && y > exitBoundsB[2] && y < exitBoundsB[3]) {
                return HitRegions.RIGHT_SOFT_KEY;
            }
        }
        return result;
    }

    private static int findValueById(int id) {
        int result = HitRegions.NO_VALUE;
        // The first matching row wins; later rows with the same id are ignored.
        for (int row = 0; row < HitRegions.lookupTable.length; row++) {
            if (id == HitRegions.lookupTable[row][1]) {
                result = HitRegions.lookupTable[row][2];
                break;
            }
        }
        return result;
    }

    public final void setStateFromId(int id) {
        int result = HitRegions.NO_STATE;
        // Matches column 0 and takes column 1 as the screen index. With no match, no screen is
        // selected (NO_STATE).
        for (int row = 0; row < HitRegions.lookupTable.length; row++) {
            if (id == HitRegions.lookupTable[row][0]) {
                result = HitRegions.lookupTable[row][1];
                break;
            }
        }
        currentIndex = result;
    }

    public final int getHitResult(int x, int y) {
        lastResult = resolveHit(x, y);
        // Exit-zone hits, and any touch with no screen selected, report NO_VALUE here;
        // getLastResult tells which zone was hit.
        if (lastResult == HitRegions.LEFT_SOFT_KEY || lastResult == HitRegions.RIGHT_SOFT_KEY
                || currentIndex == HitRegions.NO_STATE) {
            return HitRegions.NO_VALUE;
        }
        // Reads the id from the RegionTable that resolveHit just queried with these coordinates.
        return regions[currentIndex].getRegionId();
    }

    private void initRegions() {
        for (int index = 0; index < HitRegions.regionData.length; index++) {
            // currentIndex doubles as the loop index here.
            currentIndex = index;
            int[][] cells = HitRegions.regionData[index];
            if (currentIndex != HitRegions.NO_STATE) {
                // The boolean is true only when the lookup row for this screen holds FLAG_ON (1).
                // With no matching row, findValueById returns NO_VALUE and it is false.
                regions[currentIndex] = new RegionTable(cells.length, findValueById(currentIndex) == HitRegions.FLAG_ON);
                for (int j = 0; j < regions[currentIndex].getCapacity(); j++) {
                    regions[currentIndex].addRegion(cells[j][0], cells[j][1], cells[j][2], cells[j][3], cells[j][4], cells[j][5]);
                }
            }
        }
        // Copied by position: [0] and [1] are the x limits and [2] and [3] the y limits, as
        // resolveHit reads them.
        exitBoundsA[0] = HitRegions.boundsA[0];
        exitBoundsA[1] = HitRegions.boundsA[1];
        exitBoundsA[2] = HitRegions.boundsA[2];
        exitBoundsA[3] = HitRegions.boundsA[3];
        exitBoundsB[0] = HitRegions.boundsB[0];
        exitBoundsB[1] = HitRegions.boundsB[1];
        exitBoundsB[2] = HitRegions.boundsB[2];
        exitBoundsB[3] = HitRegions.boundsB[3];
    }

    public final int getLastResult() {
        return lastResult;
    }

    public final boolean isCurrentLocked() {
        // The NO_STATE check keeps regions from being indexed with -1.
        return currentIndex != HitRegions.NO_STATE && regions[currentIndex].locked;
    }
}
