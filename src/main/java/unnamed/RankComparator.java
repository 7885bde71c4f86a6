package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders element names by rank, highest first: the number of call graph nodes calling the element
 * (cgEntryPoints), or -1 for a name that elementsMap does not hold. Equal ranks go by name.
 */
public class RankComparator implements Comparator<String> {
    private final Map elementsMap;
    private final Map cgEntryPoints;

    public RankComparator(Map elementsMap, Map cgEntryPoints) {
        this.elementsMap = elementsMap;
        this.cgEntryPoints = cgEntryPoints;
    }

    @Override
    public int compare(String a, String b) {
        // b is ranked against a, so higher ranks sort first.
        int byRank = Integer.compare(rank(b), rank(a));
        // Equal ranks fall back to the name, so two distinct names never compare as equal.
        return byRank != 0 ? byRank : a.compareTo(b);
    }

    private int rank(String name) {
        if (!elementsMap.containsKey(name)) {
            return -1;
        }
        // A held name that no node calls ranks 0, above the -1 of an unknown name.
        return (Integer) cgEntryPoints.getOrDefault(name, 0);
    }
}
