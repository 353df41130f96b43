package ranges;

/**
 * first, first+step, ... up to last; last is stored as the last element reachable from first in
 * whole steps, so that IntProgressionIterator stops on it.
 */
public class IntProgression implements Iterable{
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int end, int step){
        this.first = start;
        this.step = step;
        if(step > 0){
            this.last = start >= end ? end : end - mod(mod(end, step) - mod(start, step), step);
        }else{
            this.last = start <= end ? end : end + mod(mod(start, -step) - mod(end, -step), -step);
        }
    }

    private static int mod(int a, int b){
        int m = a % b;
        return m >= 0 ? m : m + b;
    }

    @Override
    public IntProgressionIterator iterator(){
        return new IntProgressionIterator(first, last, step);
    }
}
