/*
 * Steps through ints from a start value to last by a fixed step, returning them boxed through next
 * or as primitives through nextInt. A hasMore flag, rather than a comparison against last, marks
 * the end.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator{
    public final int last;
    public boolean hasMore;
    public final int step;
    public int nextValue;

    @Override
    public final boolean hasNext(){
        return hasMore;
    }

    @Override
    public final Object next(){
        return Integer.valueOf(nextInt());
    }

    @Override
    public final void remove(){
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public IntProgressionIterator(int start, int last, int step){
        boolean hasMore = false;
        this.step = step;
        this.last = last;
        // The sign of the step sets the direction; a start already beyond last makes the sequence
        // empty.
        if(step > 0){
            if(start <= last) hasMore = true;
        }else{
            if(start >= last) hasMore = true;
        }
        this.hasMore = hasMore;
        // When empty, nextValue is set to last, so nextInt takes the end branch and throws.
        if(!hasMore)
            start = last;
        nextValue = start;
    }

    public final int nextInt(){
        int value = nextValue;
        // The sequence ends only when nextValue equals last, so last must be reachable: start 1,
        // last 7, step 3 yields 1, 4, 7 and then clears hasMore.
        if(value == last){
            if(!hasMore)
                throw new NoSuchElementException();
            hasMore = false;
        }else{
            nextValue += step;
        }
        return value;
    }
}
