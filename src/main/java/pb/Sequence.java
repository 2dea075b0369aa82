/*
 * Minimal lazy sequence type whose contents are read only through iterator().
 */
package pb;

import java.util.Iterator;

/**
 * A sequence of values that is walked through its iterator.
 */
public interface Sequence {
	Iterator iterator();
}
