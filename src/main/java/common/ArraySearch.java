package common;

public final class ArraySearch {
    private ArraySearch() {}

    /**
     * In an ascending array, returns the index of the first element not below the value when
     * inclusive, or above it otherwise. Where there is none, returns the array's length, or its
     * last index when stayInBounds.
     */
    public static int ceilingIndex(long[] array, long value, boolean inclusive, boolean stayInBounds) {
        int low = 0;
        int high = array.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (array[middle] < value || (!inclusive && array[middle] == value)) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return stayInBounds ? Math.min(low, array.length - 1) : low;
    }
}
