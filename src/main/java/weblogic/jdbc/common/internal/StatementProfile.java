/*
 * Holds the trace of one statement execution, filled in through its setters. ProfileStorage keeps
 * a clone, so the statement can reset this object with cleanup and reuse it for the next
 * execution.
 */
package weblogic.jdbc.common.internal;

/**
 * The SQL trace of one statement execution: the pool, the SQL text, the
 * thread and the start and stop times.
 */
public class StatementProfile implements Cloneable {
	private final String poolName;
	private String statementText;
	private String threadId;
	private long startTime;
	private long stopTime;

	public StatementProfile(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * Clears every field except the final pool name, readying the object for reuse.
	 */
	public void cleanup() {
		statementText = null;
		threadId = null;
		startTime = 0;
		stopTime = 0;
	}

	public void setStatementText(String statementText) {
		this.statementText = statementText;
	}

	public String getStatementText() {
		return statementText;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public void setStartTime() {
		startTime = System.currentTimeMillis();
	}

	public void setStopTime() {
		stopTime = System.currentTimeMillis();
	}

	StatementProfile copy() {
		try {
			return (StatementProfile) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// The elapsed time is stopTime minus startTime: a start of 1000 and a stop of 1250 print
		// as 250 ms.
		return poolName + " [" + threadId + "] " + statementText + " (" + (stopTime - startTime) + " ms)";
	}
}
