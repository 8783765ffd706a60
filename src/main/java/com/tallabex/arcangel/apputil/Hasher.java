/*
 * Folds longs or Double values into one 64-bit hash: it starts from a fixed seed and, for each
 * value in order, multiplies by 31 and adds the value; long arithmetic wraps silently on overflow.
 */
package com.tallabex.arcangel.apputil;

import java.util.ArrayList;

public class Hasher {
    public static long hash3longs(long l1, long l2, long l3) {
        long retval = 1125899906842597L;
        retval = 0x1F * retval + l1;
        retval = 0x1F * retval + l2;
        retval = 0x1F * retval + l3;
        return (retval);
    }

    public static long hash(ArrayList<Double> in) {
        long retval = 1125899906842597L;
        for (Double d : in) {
            // An empty list returns the seed unchanged; a null element throws on hashCode().
            retval = 0x1F * retval + d.hashCode();
        }
        return (retval);
    }

    /**
     * Visits values in nesting order, so two structures with the same flattened sequence get the
     * same hash whatever their grouping.
     */
    public static long hashNested(ArrayList<ArrayList<ArrayList<Double>>> in) {
        long retval = 1125899906842597L;
        for (ArrayList<ArrayList<Double>> al2 : in) {
            for (ArrayList<Double> al1 : al2) {
                for (Double d : al1) {
                    retval = 0x1F * retval + d.hashCode();
                }
            }
        }
        return (retval);
    }
}
