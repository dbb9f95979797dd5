/*
 * Chains a list's iterators into one. hasNext advances past exhausted iterators, and next relies
 * on that call to select the current one.
 */
package weblogic.utils.collections;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One iterator over the elements of the iterators in a list, in turn.
 */
public class CombinedIterator implements Iterator {
	private final Iterator<Iterator> iterators;
	private Iterator current = Collections.emptyIterator();

	public CombinedIterator(List<Iterator> iterators) {
		this.iterators = iterators.iterator();
	}

	@Override
	public boolean hasNext() {
		// A loop, so that empty iterators are skipped: with iterators yielding nothing, nothing,
		// then x, one hasNext call advances three times.
		while (!current.hasNext() && iterators.hasNext()) {
			current = iterators.next();
		}
		return current.hasNext();
	}

	@Override
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return current.next();
	}
}
