package weblogic.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Array helpers.
 */
public final class ArrayUtils {
	private ArrayUtils() {
	}

	/** A sorted copy, ordered by each element's string form so that any element type sorts. */
	public static <T> T[] copyAndSort(T[] values) {
		// Only the copy is sorted; values keeps its order. A null element sorts as "null".
		T[] copy = values.clone();
		// Elements with equal string forms keep their input order, because this object sort is
		// stable.
		Arrays.sort(copy, Comparator.comparing(String::valueOf));
		return copy;
	}
}
