/*
 * Turns a Sequence into an Iterable, a given collection or a List, each time by pulling the
 * sequence's own iterator; Kotlin's parameter checks reject null arguments.
 */
package pb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

abstract class SequenceCollecting extends SequencesJvm {
	public static Iterable asIterable(final Sequence sequence) {
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		// Each iterator() call asks the sequence again, so this Iterable is only as reusable as
		// the sequence.
		return new Iterable() {
			@Override
			public Iterator iterator() {
				return sequence.iterator();
			}
		};
	}

	public static final Collection toCollection(final Sequence sequence, final Collection collection) {
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		Intrinsics.checkNotNullParameter(collection, "destination");
		final Iterator iterator = sequence.iterator();
		while (iterator.hasNext()) collection.add(iterator.next());
		return collection;
	}

	/**
	 * Kotlin's optimizeReadOnlyList swaps an empty result for the shared empty list and a
	 * one-element result for a single-element list; larger results come back as the ArrayList
	 * itself.
	 */
	public static List toList(final Sequence sequence) {
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		// A mutable ArrayList is built first and then passed on.
		return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
	}

	public static final List toMutableList(final Sequence sequence) {
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		return (List)toCollection(sequence, new ArrayList());
	}
}
