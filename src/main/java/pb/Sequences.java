/*
 * Public face of the package-private chain SequencesBase, SequenceWrapping, SequencesJvm and
 * SequenceCollecting; its static methods hide the inherited ones that have the same signature.
 */
package pb;

import java.util.Iterator;
import java.util.List;

/**
 * Public entry points; each method forwards to the inherited implementation unchanged.
 */
public abstract class Sequences extends SequenceCollecting {
	public static Sequence asSequence(final Iterator<? extends Object> iterator) {
		return SequenceWrapping.asSequence(iterator);
	}

	public static Iterable asIterable(final Sequence sequence) {
		return SequenceCollecting.asIterable(sequence);
	}

	public static List toList(final Sequence sequence) {
		return SequenceCollecting.toList(sequence);
	}
}
