/*
 * Picks a uniformly random index in an inclusive range from one Random held per instance.
 */
package routing;

import java.util.Random;

/**
 * Spreads users over the media servers: picks one index from a range.
 */
public class ServerRouter {
    private final Random random = new Random();

    /** An index from first to last, both included. */
    public int pickIndex(int first, int last) {
        // For first 2 and last 4, nextInt(3) gives 0 to 2, so the result is 2 to 4.
        return first + random.nextInt(last - first + 1);
    }
}
