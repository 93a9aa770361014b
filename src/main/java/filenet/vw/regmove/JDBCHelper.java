package filenet.vw.regmove;

/**
 * <p>Title: JDBCHelper  </p>
 * <p>Description: helper methods for releasing JDBC objects</p>
 */
class JDBCHelper
{
	/**
	 * Closes a Statement or a ResultSet. Null is ignored. A failure while closing is logged and
	 * not thrown, so it never hides the exception of the try block whose finally calls this.
	 * @param dbObject object to close, or null
	 */
	static void closeDBObject( AutoCloseable dbObject )
	{
		if ( dbObject == null )
		{
			return;
		}
		try
		{
			dbObject.close();
		}
		catch ( Exception e )
		{
			LogData.logError( "Could not close " + dbObject + ": " + e );
		}
	}
}
