package filenet.vw.regmove;

/**
 * <p>Title: LogData  </p>
 * <p>Description: writes the log of the region move tool, one line a message, tagged with its
 * level. Errors go to standard error, every other level to standard output.</p>
 */
class LogData
{
	/**
	 * Logs an error.
	 * @param msg message
	 */
	static void logError( String msg )
	{
		System.err.println( "ERROR: " + msg );
	}

	/**
	 * Logs a summary message.
	 * @param msg message
	 */
	static void logSummary( String msg )
	{
		System.out.println( "SUMMARY: " + msg );
	}

	/**
	 * Logs a verbose message.
	 * @param msg message
	 */
	static void logVerbose( String msg )
	{
		System.out.println( "VERBOSE: " + msg );
	}

	/**
	 * Logs a debug message.
	 * @param msg message
	 */
	static void logDebug( String msg )
	{
		System.out.println( "DEBUG: " + msg );
	}
}
