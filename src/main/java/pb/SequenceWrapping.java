/*
 * Adapts a bare Iterator to a Sequence and limits sequences to one pass, so reuse fails loudly
 * instead of quietly yielding nothing.
 */
package pb;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

abstract class SequenceWrapping extends SequencesBase {
	public static Sequence asSequence(final Iterator<? extends Object> iterator) {
		Intrinsics.checkNotNullParameter(iterator, "<this>");
		// Wrapping makes a second pass throw IllegalStateException instead of finding the shared
		// iterator empty.
		return constrainOnce(new Sequence() {
			@Override
			public Iterator iterator() {
				// Every call returns the same iterator, so a second pass finds it already used up.
				return iterator;
			}
		});
	}

	// Wraps the sequence so that it can be iterated only once
	public static final Sequence constrainOnce(final Sequence source) {
		Intrinsics.checkNotNullParameter(source, "<this>");
		// An already wrapped sequence is returned as is, not wrapped again.
		if (source instanceof ConstrainedOnceSequence) return source;
		return new ConstrainedOnceSequence(source);
	}
}
