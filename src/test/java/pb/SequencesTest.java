package pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SequencesTest {
	@Test
	public void iteratorSequenceGivesItsItemsOnceThenThrows() {
		final b_2 sequence = c_2.a(Arrays.asList("a", "b").iterator());
		assertEquals(Arrays.asList("a", "b"), c_2.e(sequence));
		assertThrows(IllegalStateException.class, () -> c_2.e(sequence));
	}

	@Test
	public void asIterableAndToListWalkTheSequence() {
		final List<String> items = Arrays.asList("x", "y", "z");
		final b_2 sequence = items::iterator;
		final StringBuilder seen = new StringBuilder();
		for (Object item : c_2.c(sequence)) seen.append(item);
		assertEquals("xyz", seen.toString());
		assertEquals(items, c_2.e(sequence));
		assertEquals(Arrays.asList(), c_2.e(() -> (Iterator) Arrays.asList().iterator()));
	}
}
