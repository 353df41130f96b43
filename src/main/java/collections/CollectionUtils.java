package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A copy, so that the source can change while the copy is iterated. */
    public static <T> List<T> toList(Collection<T> source) {
        return new ArrayList<>(source);
    }
}
