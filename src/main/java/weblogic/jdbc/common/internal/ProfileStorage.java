package weblogic.jdbc.common.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SQL traces of statement executions.
 */
public class ProfileStorage {
	/**
	 * Static: one list for every pool in this class loader, guarded by its own lock.
	 */
	private static final List<StatementProfile> TRACES = new ArrayList<StatementProfile>();

	/**
	 * Keeps a copy, as the statement reuses its profile for the next
	 * execution.
	 */
	public static void storeStatementTrace(StatementProfile profile) {
		StatementProfile copy = profile.copy();
		synchronized (TRACES) {
			TRACES.add(copy);
		}
	}

	/**
	 * A copy of the traces stored so far, oldest first.
	 */
	public static List<StatementProfile> getStatementTraces() {
		synchronized (TRACES) {
			return new ArrayList<StatementProfile>(TRACES);
		}
	}
}
