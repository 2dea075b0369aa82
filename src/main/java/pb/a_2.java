package pb;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a sequence so that it can be iterated only once; a second pass throws IllegalStateException.
 */
final class a_2 implements b_2 {
	private final AtomicReference<b_2> sequence;

	a_2(final b_2 sequence) {
		this.sequence = new AtomicReference<>(sequence);
	}

	@Override
	public Iterator iterator() {
		final b_2 once = sequence.getAndSet(null);
		if (once == null) throw new IllegalStateException("This sequence can be consumed only once.");
		return once.iterator();
	}
}
