package unnamed;

import java.util.Map;

/**
 * Turns an archive or folder into one folder of classes to scan.
 */
public interface MergeStrategy {

    /**
     * @return a Pair of the folder to scan and whether an archive was unpacked into it
     */
    Pair merge(Map scannable) throws ResolveException;

    /**
     * Takes the same map as merge, but gives no result back.
     */
    void mergeDiscard(Map scannable) throws ResolveException;
}
