package com.zalnoren.util.ref;

/**
 * Writes the messages at or under its level to System.err. Levels: 1 error, 2 warning, 3 info, 4 debug.
 */
public class Log {

	private final int logLevel;

	/**
	 * @param logLevel
	 *            the highest level written: 1 error, 2 warning, 3 info, 4 debug
	 */
	public Log(int logLevel) {
		this.logLevel = logLevel;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public boolean getDebug() {
		return logLevel >= 4;
	}

	public void error(String msg, Throwable t) {
		write(1, "ERROR", msg, t);
	}

	public void warning(String msg, Throwable t) {
		write(2, "WARNING", msg, t);
	}

	public void info(String msg) {
		write(3, "INFO", msg, null);
	}

	public void debug(String msg, Throwable t) {
		write(4, "DEBUG", msg, t);
	}

	/** Marks the start of a traced operation at debug level. */
	public void begin(String name) {
		write(4, "DEBUG", "begin " + name, null);
	}

	/** Marks the end of a traced operation at debug level. */
	public void end(String name) {
		write(4, "DEBUG", "end " + name, null);
	}

	private void write(int level, String label, String msg, Throwable t) {
		if (level <= logLevel) {
			System.err.println('[' + label + "] " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}
}
