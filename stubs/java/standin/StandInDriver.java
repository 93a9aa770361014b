/*
 * Stand-in for the three database servers that SQLHelper speaks to: SQL Server, DB2 and Oracle.
 * None of them can be had here, so this JDBC driver opens H2 in memory in the matching mode and
 * hands every call on to it, changing only what H2 would not answer as that server does.
 * URLs: jdbc:standin:sqlserver:REST, jdbc:standin:db2:REST, jdbc:standin:oracle:REST, which open
 * jdbc:h2:REST.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JDBC driver for jdbc:standin: URLs, handing the work to H2.
 */
public class StandInDriver implements Driver
{
	private static final String PREFIX = "jdbc:standin:";

	/** H2's settings for each server. */
	private static final Map<String, String> MODES = Map.of(
		"sqlserver", "MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE",
		"db2", "MODE=DB2",
		"oracle", "MODE=Oracle" );

	/** H2's type names, as each server names them in getColumns. */
	private static final Map<String, Map<String, String>> TYPE_NAMES = Map.of(
		"sqlserver", Map.of( "CHARACTER VARYING", "nvarchar" ),
		"db2", Map.of( "CHARACTER VARYING", "VARCHAR", "BINARY", "CHAR () FOR BIT DATA" ),
		"oracle", Map.of( "CHARACTER VARYING", "VARCHAR2", "NUMERIC", "NUMBER", "BINARY VARYING", "RAW", "DECFLOAT", "NUMBER" ) );

	/** The storage clause after the closing parenthesis of a CREATE statement, which H2 lacks. */
	private static final Map<String, String> STORAGE_CLAUSES = Map.of(
		"sqlserver", "(?is)^(\\s*CREATE\\s.*\\))\\s*ON\\s+\\w+\\s*$",
		"db2", "(?is)^(\\s*CREATE\\s.*\\))(\\s*(INDEX\\s+|LONG\\s+)?IN\\s+\\w+)+\\s*$",
		"oracle", "(?is)^(\\s*CREATE\\s.*\\))\\s*TABLESPACE\\s+\\w+\\s*$" );

	/** The SQL of each server for the database's name. */
	private static final Map<String, String> DB_NAME_QUERIES = Map.of(
		"sqlserver", "(?i)\\bDB_NAME\\(\\)",
		"db2", "(?i)\\bCURRENT SERVER\\b",
		"oracle", "(?i)\\bORA_DATABASE_NAME\\b" );

	private static final Pattern IDENTITY_INSERT = Pattern.compile( "(?i)\\s*SET\\s+IDENTITY_INSERT\\s+(\\w+)\\.(\\w+)\\s+(ON|OFF)\\s*" );

	private static final Pattern TRUNCATE_IMMEDIATE = Pattern.compile( "(?is)^(\\s*TRUNCATE\\s+TABLE\\s+\\S+)(\\s+IMMEDIATE)?\\s*$" );

	static
	{
		try
		{
			DriverManager.registerDriver( new StandInDriver() );
		}
		catch ( SQLException e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	/**
	 * Opens H2 in the mode of the server that the URL names.
	 * @param url jdbc:standin:server:REST
	 * @param info connection properties, handed on to H2
	 * @return the connection, or null when the URL is not for this driver
	 */
	@Override
	public Connection connect( String url, Properties info ) throws SQLException
	{
		if ( !acceptsURL( url ) )
		{
			return null;
		}
		String rest = url.substring( PREFIX.length() );
		int colon = rest.indexOf( ':' );
		String server = rest.substring( 0, Math.max( colon, 0 ) );
		if ( !MODES.containsKey( server ) )
		{
			throw new SQLException( "Unknown server in " + url + ", expected sqlserver, db2 or oracle" );
		}
		Connection h2 = new org.h2.Driver().connect( "jdbc:h2:" + rest.substring( colon + 1 ) + ";" + MODES.get( server ), info );
		return wrap( Connection.class, h2, server, h2 );
	}

	/** @return true for jdbc:standin: URLs */
	@Override
	public boolean acceptsURL( String url )
	{
		return url != null && url.startsWith( PREFIX );
	}

	/** @return no properties of its own */
	@Override
	public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
	{
		return new DriverPropertyInfo[0];
	}

	/** @return 1 */
	@Override
	public int getMajorVersion()
	{
		return 1;
	}

	/** @return 0 */
	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	/** @return false: a stand-in */
	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	/** @throws SQLFeatureNotSupportedException always: it logs nothing */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Puts a proxy of the given interface over one of H2's objects.
	 */
	private static <T> T wrap( Class<T> type, Object target, String server, Connection h2 )
	{
		return type.cast( Proxy.newProxyInstance( StandInDriver.class.getClassLoader(), new Class<?>[] { type }, new Answer( target, server, h2 ) ) );
	}

	/**
	 * Hands each call on to H2's object, changing what the server would answer otherwise: the
	 * statements of a connection, its metadata, and the result set of getColumns.
	 */
	private static final class Answer implements InvocationHandler
	{
		private final Object target;
		private final String server;
		private final Connection h2;

		/**
		 * @param target H2's object
		 * @param server sqlserver, db2 or oracle
		 * @param h2 H2's connection
		 */
		Answer( Object target, String server, Connection h2 )
		{
			this.target = target;
			this.server = server;
			this.h2 = h2;
		}

		/** Answers one call, as the server would. */
		@Override
		public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
		{
			String name = method.getName();
			if ( target instanceof Statement && ( name.equals( "execute" ) || name.equals( "executeQuery" ) ) && args.length == 1 )
			{
				args = new Object[] { translate( (String) args[0] ) };
				if ( args[0] == null )
				{
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}
			}
			else if ( target instanceof ResultSet && name.equals( "getString" ) && args[0] instanceof String )
			{
				return columnValue( (String) args[0] );
			}
			Object result;
			try
			{
				result = method.invoke( target, args );
			}
			catch ( InvocationTargetException e )
			{
				throw e.getCause();
			}
			if ( target instanceof Connection && name.equals( "createStatement" ) )
			{
				return wrap( Statement.class, result, server, h2 );
			}
			if ( name.equals( "getMetaData" ) && target instanceof Connection )
			{
				return wrap( DatabaseMetaData.class, result, server, h2 );
			}
			if ( name.equals( "getColumns" ) )
			{
				return wrap( ResultSet.class, result, server, h2 );
			}
			return result;
		}

		/**
		 * Rewrites the server's own SQL into H2's, or runs SET IDENTITY_INSERT itself.
		 * @return H2's SQL, or null when the statement is done
		 */
		private String translate( String sql ) throws SQLException
		{
			Matcher identityInsert = IDENTITY_INSERT.matcher( sql );
			if ( server.equals( "sqlserver" ) && identityInsert.matches() )
			{
				setIdentityInsert( identityInsert.group( 1 ), identityInsert.group( 2 ), identityInsert.group( 3 ).equalsIgnoreCase( "ON" ) );
				return null;
			}
			Matcher truncate = TRUNCATE_IMMEDIATE.matcher( sql );
			if ( server.equals( "db2" ) && truncate.matches() )
			{
				if ( truncate.group( 2 ) == null )
				{
					throw new SQLException( "DB2 needs IMMEDIATE after TRUNCATE TABLE: " + sql );
				}
				sql = truncate.group( 1 );
			}
			return sql.replaceAll( DB_NAME_QUERIES.get( server ), "CURRENT_CATALOG" ).replaceFirst( STORAGE_CLAUSES.get( server ), "$1" );
		}

		/**
		 * Lets the table's identity column take explicit values (ON) or refuses them (OFF).
		 */
		private void setIdentityInsert( String schema, String table, boolean on ) throws SQLException
		{
			try ( PreparedStatement find = h2.prepareStatement( "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
					+ "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND IS_IDENTITY = 'YES'" ) )
			{
				find.setString( 1, schema );
				find.setString( 2, table );
				try ( ResultSet rs = find.executeQuery(); Statement alter = h2.createStatement() )
				{
					if ( !rs.next() )
					{
						throw new SQLException( "Table '" + table + "' does not have the identity property. Cannot perform SET operation." );
					}
					alter.execute( "ALTER TABLE \"" + schema + "\".\"" + table + "\" ALTER COLUMN \"" + rs.getString( 1 )
							+ "\" SET GENERATED " + ( on ? "BY DEFAULT" : "ALWAYS" ) );
				}
			}
		}

		/**
		 * A value of getColumns, with TYPE_NAME and COLUMN_SIZE in the server's own words.
		 */
		private String columnValue( String label ) throws SQLException
		{
			ResultSet rs = (ResultSet) target;
			String h2Type = rs.getString( "TYPE_NAME" );
			if ( label.equalsIgnoreCase( "COLUMN_SIZE" ) && server.equals( "oracle" ) && h2Type.equals( "DECFLOAT" ) )
			{
				return "0";
			}
			if ( !label.equalsIgnoreCase( "TYPE_NAME" ) )
			{
				return rs.getString( label );
			}
			String type = TYPE_NAMES.get( server ).getOrDefault( h2Type, h2Type );
			if ( server.equals( "sqlserver" ) && "YES".equals( rs.getString( "IS_AUTOINCREMENT" ) ) )
			{
				return type.toLowerCase() + " identity";
			}
			return type;
		}
	}
}
