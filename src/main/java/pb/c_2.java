package pb;

import java.util.Iterator;
import java.util.List;

/**
 * Public entry points; each method forwards to the inherited implementation unchanged.
 */
public abstract class c_2 extends h_2 {
	public static b_2 a(final Iterator<? extends Object> toSequence) {
		return f_2.a(toSequence);
	}

	public static Iterable c(final b_2 asIterable) {
		return h_2.c(asIterable);
	}

	public static List e(final b_2 toList) {
		return h_2.e(toList);
	}
}
