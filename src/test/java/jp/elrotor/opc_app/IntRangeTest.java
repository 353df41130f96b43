/*
 * Unit tests for ranges.IntRange covering the elements its iterator yields for ascending,
 * descending and empty ranges, plus equals, hashCode and toString.
 */
package jp.elrotor.opc_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

import ranges.IntRange;

public class IntRangeTest {
    private static List<Object> elements(IntRange range) {
        List<Object> out = new ArrayList<>();
        Iterator iterator = range.iterator();
        while (iterator.hasNext()) {
            out.add(iterator.next());
        }
        // An exhausted iterator must also refuse further next calls, not just report hasNext
        // false.
        assertThrows(NoSuchElementException.class, iterator::next);
        return out;
    }

    @Test
    public void iteratesFromFirstToLastReachableElementByStep() {
        // Stepping by 4 from 1, the next value 13 would pass 10, so 9 is the last element;
        // counting down by 3 from 10 lands exactly on 1.
        assertEquals(List.of(1, 5, 9), elements(new IntRange(1, 10, 4)));
        assertEquals(List.of(10, 7, 4, 1), elements(new IntRange(10, 1, -3)));
        assertEquals(List.of(), elements(IntRange.EMPTY));
    }

    @Test
    public void equalityHashAndText() {
        // Ranges with the same ends are expected to be equal even when their steps differ.
        assertEquals(new IntRange(1, 3, 1), new IntRange(1, 3, 2));
        assertNotEquals(new IntRange(1, 3, 1), new IntRange(1, 4, 1));
        assertEquals(IntRange.EMPTY, new IntRange(5, 1, 1));
        assertEquals(IntRange.EMPTY.hashCode(), new IntRange(5, 1, 1).hashCode());
        assertEquals("1..3", new IntRange(1, 3, 1).toString());
    }
}
