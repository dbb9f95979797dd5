package weblogic.descriptor.internal;

/**
 * Types shared with the reader that builds beans from descriptor documents.
 */
public final class Munger {
	/**
	 * Only holds nested types; never instantiated.
	 */
	private Munger() {
	}

	/** The schema of the document being read; beans without one answer null. */
	public interface SchemaHelper {
	}

	/** The element the reader is at, with its xpath from the document root. */
	public static class ReaderEventInfo {
		private final String elementName;
		private final String xpath;

		public ReaderEventInfo(String elementName, String xpath) {
			this.elementName = elementName;
			this.xpath = xpath;
		}

		public String getElementName() {
			return elementName;
		}

		/**
		 * An exact string match; the paths are not normalized.
		 */
		public boolean compareXpaths(String other) {
			return xpath.equals(other);
		}
	}
}
