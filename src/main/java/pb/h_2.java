package pb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kb.i_2;

import za.k_2;

abstract class h_2 extends g_2 {
	public static Iterable c(final b_2 asIterable) {
		i_2.e(asIterable, "<this>");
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
		i_2.e(toCollection, "<this>");
		i_2.e(collection, "destination");
		final Iterator iterator = toCollection.iterator();
		while (iterator.hasNext()) collection.add(iterator.next());
		return collection;
	}

	public static List e(final b_2 sequence) {
		i_2.e(sequence, "<this>");
		// A mutable ArrayList is built first and then passed on.
		return k_2.e(f(sequence));
	}

	public static final List f(final b_2 toMutableList) {
		i_2.e(toMutableList, "<this>");
		return (List)d(toMutableList, new ArrayList());
	}
}
