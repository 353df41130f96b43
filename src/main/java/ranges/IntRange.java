/*
 * Represents the closed integer range first..last, with the step passed to IntProgression. A range
 * is empty when first exceeds last, and all empty ranges are equal and hash to -1.
 */
package ranges;

public final class IntRange extends IntProgression {
    /**
     * 1..0 is empty, since first exceeds last.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public boolean equals(Object other){
        if (other instanceof IntRange) {
            if (isEmpty() && ((IntRange)other).isEmpty()) return true;
            IntProgression otherProgression = (IntProgression)other;
            if ((this.first != otherProgression.first) || (this.last != otherProgression.last)) return false;
            return true;
        }
        return false;
    }

    public int hashCode(){
        if(isEmpty()) return -1;
        // For example, 1..5 hashes to 1 * 31 + 5 = 36.
        return first * 31 + last;
    }

    public boolean isEmpty()
    {
        return first > last;
    }

    public String toString(){
        return first + ".." + last;
    }

    public IntRange(int start, int end, int step){
        super(start, end, step);
    }
}
