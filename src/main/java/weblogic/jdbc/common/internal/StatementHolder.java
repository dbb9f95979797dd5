package weblogic.jdbc.common.internal;

/**
 * A driver statement that belongs to a connection's statement cache.
 */
public class StatementHolder {
	/**
	 * Final, so a holder always stands for the same driver statement.
	 */
	public final java.sql.Statement stmt;

	public StatementHolder(java.sql.Statement stmt) {
		this.stmt = stmt;
	}
}
