package pb;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

abstract class f_2 extends e_2 {
	public static b_2 a(final Iterator<? extends Object> asSequence) {
		Intrinsics.checkNotNullParameter(asSequence, "<this>");
		return b(new b_2() {
			@Override
			public Iterator iterator() {
				// Every call returns the same iterator, so a second pass finds it already used up.
				return asSequence;
			}
		});
	}

	// Wraps the sequence so that it can be iterated only once
	public static final b_2 b(final b_2 constrainOnce) {
		Intrinsics.checkNotNullParameter(constrainOnce, "<this>");
		b_2 sequence;
		// An already wrapped sequence is returned as is, not wrapped again.
		if (constrainOnce instanceof a_2) sequence = constrainOnce;
		else sequence = new a_2(constrainOnce);
		return sequence;
	}
}
