/*
 * Single-use wrapper around a Sequence, returned by constrainOnce.
 */
package pb;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a sequence so that it can be iterated only once; a second pass throws IllegalStateException.
 */
final class ConstrainedOnceSequence implements Sequence {
	private final AtomicReference<Sequence> sequence;

	ConstrainedOnceSequence(final Sequence sequence) {
		this.sequence = new AtomicReference<>(sequence);
	}

	@Override
	public Iterator iterator() {
		// getAndSet hands the wrapped sequence to exactly one iterator() call, even across
		// threads, and leaves null behind so every later call fails.
		final Sequence once = sequence.getAndSet(null);
		if (once == null) throw new IllegalStateException("This sequence can be consumed only once.");
		return once.iterator();
	}
}
