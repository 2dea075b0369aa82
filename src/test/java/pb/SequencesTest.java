/*
 * Checks Sequences' adapters: a sequence built from one iterator gives its items a single time,
 * while a list-backed sequence can be walked by both asIterable and toList, even when empty.
 */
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
		final Sequence sequence = Sequences.asSequence(Arrays.asList("a", "b").iterator());
		assertEquals(Arrays.asList("a", "b"), Sequences.toList(sequence));
		// A second walk must throw IllegalStateException, not return an empty list.
		assertThrows(IllegalStateException.class, () -> Sequences.toList(sequence));
	}

	@Test
	public void asIterableAndToListWalkTheSequence() {
		final List<String> items = Arrays.asList("x", "y", "z");
		final Sequence sequence = items::iterator;
		final StringBuilder seen = new StringBuilder();
		for (Object item : Sequences.asIterable(sequence)) seen.append(item);
		assertEquals("xyz", seen.toString());
		assertEquals(items, Sequences.toList(sequence));
		assertEquals(Arrays.asList(), Sequences.toList(() -> (Iterator) Arrays.asList().iterator()));
	}
}
