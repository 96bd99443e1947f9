/*
 * Passes single pixels through Filter.applyFilterBlocking and compares them with hex values worked
 * out by hand. The test pixel has alpha 0x80, which every filter keeps. One table covers each enum
 * value, and further cases check clamping at 255 and the black-and-white threshold. The last test
 * checks that only the index range given is written, both into a separate array and in place.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brareren.okselfie.processing.Filter;
import com.brareren.okselfie.processing.Filter.filterType;

import org.junit.Test;

/** The native filter kernels' rules, on pixels whose results are worked out by hand. */
public class FilterTest extends AppTestBase {

    /** Alpha 0x80, red 200, green 100, blue 50. */
    private static final int PIXEL = 0x80C86432;

    /**
     * Wraps one pixel in an array and returns the single result.
     */
    private static int filtered(filterType aFilter, int aPixel) {
        int[] result = new int[1];
        Filter.applyFilterBlocking(aFilter, new int[] {aPixel}, result);
        return result[0];
    }

    @Test
    public void eachFilterKeepsAlphaAndWorksEachChannel() {
        // Worked values: invert gives 255-200=0x37, 255-100=0x9B and 255-50=0xCD; ROUND_32 turns
        // 200 into 192, 100 into 96 and 50 into 64, each to the nearest multiple of 32.
        Object[][] expected = {
            {filterType.FILTER_NONE, 0x80C86432},
            {filterType.FILTER_GRAY_SCALE, 0x807C7C7C},
            {filterType.FILTER_SEPIA, 0x80A49272},
            {filterType.FILTER_POLARIZE, 0x80FF0000},
            {filterType.FILTER_BLACK_AND_WHITE, 0x80000000},
            {filterType.FILTER_INVERT, 0x80379BCD},
            {filterType.FILTER_ROUND_16, 0x80D06030},
            {filterType.FILTER_ROUND_32, 0x80C06040},
            {filterType.FILTER_ROUND_64, 0x80C08040},
            {filterType.FILTER_NO_RED, 0x80006432},
            {filterType.FILTER_NO_GREEN, 0x80C80032},
            {filterType.FILTER_NO_BLUE, 0x80C86400},
        };
        // The table must cover every enum value, so a new filter fails here until it gets a row.
        assertEquals(filterType.values().length, expected.length);
        for (Object[] row : expected) {
            assertEquals(row[0].toString(), Integer.toHexString((Integer) row[1]),
                    Integer.toHexString(filtered((filterType) row[0], PIXEL)));
        }
    }

    @Test
    public void brightChannelsClampAndCrossTheMiddle() {
        // Gray 0x80 gives white and 0x7F gives black, so the threshold lies between 127 and 128.
        assertEquals(0xFFFFFFFF, filtered(filterType.FILTER_BLACK_AND_WHITE, 0xFF808080));
        assertEquals(0xFF000000, filtered(filterType.FILTER_BLACK_AND_WHITE, 0xFF7F7F7F));
        // 250 rounds up to 256 in steps of 64 and is clamped to 255.
        assertEquals(0xFFFFFFFF, filtered(filterType.FILTER_ROUND_64, 0xFFFAFAFA));
        assertEquals(0xFFFFFFEE, filtered(filterType.FILTER_SEPIA, 0xFFFFFFFF));
    }

    @Test
    public void onlyTheGivenRangeIsWrittenEvenInPlace() {
        int[] original = {PIXEL, PIXEL, PIXEL, PIXEL};
        int[] result = {1, 2, 3, 4};
        // The end index 3 is exclusive, so only indices 1 and 2 change, and the source array is
        // left as it was.
        Filter.applyFilterBlocking(filterType.FILTER_INVERT, original, result, 1, 3);
        assertArrayEquals(new int[] {1, 0x80379BCD, 0x80379BCD, 4}, result);
        assertArrayEquals(new int[] {PIXEL, PIXEL, PIXEL, PIXEL}, original);

        // With source and result the same array, indices 2 and 3 are replaced and 0 and 1 stay.
        Filter.applyFilterBlocking(filterType.FILTER_NO_RED, original, original, 2, 4);
        assertArrayEquals(new int[] {PIXEL, PIXEL, 0x80006432, 0x80006432}, original);
    }
}
