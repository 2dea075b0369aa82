package pb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

abstract class h_2 extends g_2 {
	public static Iterable c(final b_2 asIterable) {
		Intrinsics.checkNotNullParameter(asIterable, "<this>");
		// Each iterator() call asks the sequence again, so this Iterable is only as reusable as
		// the sequence.
		return new Iterable() {
			@Override
			public Iterator iterator() {
				return asIterable.iterator();
			}
		};
	}

	public static final Collection d(final b_2 toCollection, final Collection collection) {
		Intrinsics.checkNotNullParameter(toCollection, "<this>");
		Intrinsics.checkNotNullParameter(collection, "destination");
		final Iterator iterator = toCollection.iterator();
		while (iterator.hasNext()) collection.add(iterator.next());
		return collection;
	}

	public static List e(final b_2 sequence) {
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		// A mutable ArrayList is built first and then passed on.
		return CollectionsKt.optimizeReadOnlyList(f(sequence));
	}

	public static final List f(final b_2 toMutableList) {
		Intrinsics.checkNotNullParameter(toMutableList, "<this>");
		return (List)d(toMutableList, new ArrayList());
	}
}
