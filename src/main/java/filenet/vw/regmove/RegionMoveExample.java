package filenet.vw.regmove;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Title: RegionMoveExample  </p>
 * <p>Description: one short example of SQLHelper. It copies the definitions of the source tables
 * whose names start with one of the prefixes, with their indexes, into the destination.</p>
 * <p>Arguments: srcUrl srcType srcSchema destUrl destType destSchema prefix...</p>
 */
public class RegionMoveExample
{
	/**
	 * Runs the example.
	 * @param args srcUrl srcType srcSchema destUrl destType destSchema prefix...
	 * @throws Exception
	 */
	public static void main( String[] args ) throws Exception
	{
		if ( args.length < 7 )
		{
			System.err.println( "Arguments: srcUrl srcType srcSchema destUrl destType destSchema prefix..." );
			System.exit( 2 );
		}
		try ( Connection srcConn = DriverManager.getConnection( args[0] );
				Connection destConn = DriverManager.getConnection( args[3] ) )
		{
			IsolatedRegion.DatabaseData src = new IsolatedRegion.DatabaseData( args[0], Integer.parseInt( args[1] ), args[2], srcConn, "", "", "" );
			IsolatedRegion.DatabaseData dest = new IsolatedRegion.DatabaseData( args[3], Integer.parseInt( args[4] ), args[5], destConn, "", "", "" );
			for ( IsolatedRegion.DatabaseData db : new IsolatedRegion.DatabaseData[] { src, dest } )
			{
				System.out.println( "Database " + SQLHelper.getDbName( db ) + ", version " + SQLHelper.getPEDBVersion( db ) );
			}
			for ( String table : SQLHelper.listTableNames( src, Arrays.copyOfRange( args, 6, args.length ) ) )
			{
				System.out.println( "Table " + table + ": " + SQLHelper.rowCount( src, table ) + " rows, identity column: "
						+ SQLHelper.hasIdentityColumn( src, table ) );
				if ( SQLHelper.tableExists( dest, table ) )
				{
					SQLHelper.dropTable( dest, table );
				}
				List<String> statements = new ArrayList<>();
				statements.add( SQLHelper.makeCreateTableStatement( src, dest, table, table, null, false ) );
				statements.addAll( SQLHelper.makeCreateIndexStatements( src, dest, table, table, null, false ) );
				for ( String sql : statements )
				{
					SQLHelper.execSQLStmt( destConn, sql );
					System.out.println( sql );
				}
			}
		}
	}
}
