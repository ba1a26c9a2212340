/*
 * Fixed-capacity table of rectangular hit regions. Each region is one int[6] row of id, x1, x2,
 * y1, y2 and hot key. addRegion appends rows in order. findRegion stores the matching index in
 * lastHit, which getRegionId and getRegionKey then read, so those getters describe a point only
 * after findRegion has been called for it.
 */
package unnamed;

public final class RegionTable {
    /**
     * Row index from the latest findRegion, or HitRegions.NO_VALUE. It starts at 0, so before any
     * lookup the getters read row 0.
     */
    private int lastHit;
    private int[][] regions;
    protected boolean locked;
    private boolean hasKeyRegion;
    private int regionCount;
  
    public RegionTable(int capacity, boolean locked) {
            regions = new int[capacity][6];
            regionCount = 0;

            hasKeyRegion = false;

            lastHit = 0;
            this.locked = locked;
    }
  
    /**
     * Returns false once full. A hot key of LEFT_SOFT_KEY or RIGHT_SOFT_KEY sets hasKeyRegion.
     */
    public final boolean addRegion(int id, int x1, int x2, int y1, int y2, int hotKey) {
            if (regionCount >= regions.length)
                    return false;
            regions[regionCount][0] = id;

            regions[regionCount][1] = x1;
            regions[regionCount][2] = x2;
            regions[regionCount][3] = y1;
            regions[regionCount][4] = y2;

            regions[regionCount][5] = hotKey;
            if ((hotKey == HitRegions.RIGHT_SOFT_KEY) || (hotKey == HitRegions.LEFT_SOFT_KEY)) {
                    hasKeyRegion = true;
            }
            regionCount += 1;
            return true;
    }

    public final int findRegion(int x, int y) {
            int i = 0;
            int ret = HitRegions.NO_VALUE;
            while (i < regionCount) {
                    // Bounds are exclusive on every side: a region from 0 to 10 matches x values 1
                    // to 9 only. Overlaps go to the region added last, because later matches
                    // overwrite ret.
                    if ((x < regions[i][2]) && (x > regions[i][1]) && (y < regions[i][4]) && (y > regions[i][3]))
                            ret = i;
                    i += 1;
            }
            lastHit = ret;
            return ret;
    }

    public final int getRegionId() {
            int i = lastHit;
            if (i != HitRegions.NO_VALUE) {
                    return regions[i][0];
            }
            // With no hit, NO_VALUE itself is returned.
            return i;
    }
  
    public final int getRegionKey() {
            int i = lastHit;
            if (i != HitRegions.NO_VALUE) {
                    return regions[i][5];
            }
            return i;
    }
  
    public final boolean hasKeyRegions() {
            return hasKeyRegion;
    }
  
    public final int getCapacity() {
            // Returns the row capacity, not the number of regions added.
            return regions.length;
    }
}
