package weblogic.descriptor.beangen;

/**
 * Checks that bean setters run on their values before storing them.
 */
public final class LegalChecks {
	private LegalChecks() {
	}

	/** A null value passes; checkNonNull is the check for that. */
	public static void checkNonEmptyString(String property, String value) {
		// Only length 0 fails, so a string of spaces passes.
		if (value != null && value.length() == 0) {
			throw new IllegalArgumentException(property + " must not be empty");
		}
	}

	public static void checkNonNull(String property, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(property + " must not be null");
		}
	}
}
