/*
 * Checks SQLHelper against in-memory H2 databases opened through the jdbc:standin driver in the
 * mode of SQL Server (type 1), DB2 (type 2) or Oracle (type 4). Each test builds tables with plain
 * JDBC through run, calls one SQLHelper method, and checks its result or the database's state
 * afterwards. Tests of statement building compare the exact SQL text, doubled spaces included, and
 * some then run that text on a second database to show it is accepted there. dest gives a
 * destination with no connection, for calls where only the written SQL matters. open records every
 * connection in connections, and closeAll closes them after each test.
 */
package filenet.vw.regmove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of SQLHelper's jobs, and of the rules they rest on, on the database stand-in in stubs/.
 */
class SQLHelperTest
{
	/**
	 * Static, so the count runs across all tests of a run: each open call gets a new name (t1, t2,
	 * …) and no test sees tables left by another.
	 */
	private static int dbNumber = 0;

	/**
	 * JUnit Jupiter makes a new instance per test method by default, so this list holds only the
	 * current test's connections.
	 */
	private final List<Connection> connections = new ArrayList<>();

	/**
	 * Opens an empty stand-in database of the type, with schema dbo on SQL Server and rm elsewhere.
	 */
	private IsolatedRegion.DatabaseData open( int type ) throws SQLException
	{
		// Any type other than 1 or 2 maps to oracle; open(3) would open an Oracle-mode database.
		String server = type == 1 ? "sqlserver" : type == 2 ? "db2" : "oracle";
		String schema = type == 1 ? "dbo" : "rm";
		String name = "t" + ( ++dbNumber );
		// INIT runs on connect, so the schema exists before a test creates tables in it. For
		// example, open(4) as the third database gives jdbc:standin:oracle:mem:t3;INIT=CREATE
		// SCHEMA rm, which the driver opens as jdbc:h2:mem:t3;INIT=CREATE SCHEMA rm;MODE=Oracle.
		Connection conn = DriverManager.getConnection( "jdbc:standin:" + server + ":mem:" + name + ";INIT=CREATE SCHEMA " + schema );
		connections.add( conn );
		// All three defaults are "", so SQLHelper adds no default storage clause for this
		// database.
		return new IsolatedRegion.DatabaseData( name, type, schema, conn, "", "", "" );
	}

	/**
	 * A destination for the statements that SQLHelper writes, which it does not connect to.
	 */
	private static IsolatedRegion.DatabaseData dest( int type, String data, String index, String blob )
	{
		// The connection is null, so this is passed only where SQLHelper reads the source and
		// writes text. The schema is rm even for type 1.
		return new IsolatedRegion.DatabaseData( "dest", type, "rm", null, data, index, blob );
	}

	/** Runs statements with plain JDBC. */
	private static void run( IsolatedRegion.DatabaseData db, String... sql ) throws SQLException
	{
		// The driver wraps this statement, so server-specific SQL such as SET IDENTITY_INSERT or
		// TRUNCATE … IMMEDIATE is translated before H2 sees it.
		try ( Statement stmt = db.getConnection().createStatement() )
		{
			for ( String s : sql )
			{
				stmt.execute( s );
			}
		}
	}

	/** Closes the databases of a test. */
	@AfterEach
	void closeAll() throws SQLException
	{
		for ( Connection conn : connections )
		{
			conn.close();
		}
	}

	/** Counts a table's rows. */
	@Test
	void rowCountCountsTheRows() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		run( db, "CREATE TABLE rm.T ( A INT )", "INSERT INTO rm.T VALUES ( 1 ), ( 2 )" );
		assertEquals( 2, SQLHelper.rowCount( db, "T" ) );
	}

	/** Reads the version from VWSysNums. */
	@Test
	void getPEDBVersionReadsVWSysNums() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 1 );
		run( db, "CREATE TABLE dbo.VWSysNums ( F_PEDbVersion INT )", "INSERT INTO dbo.VWSysNums VALUES ( 42 )" );
		assertEquals( 42, SQLHelper.getPEDBVersion( db ) );
	}

	/** Counts the rows of one region. */
	@Test
	void rowCountByRegionIdCountsTheRegionsRows() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 2 );
		run( db, "CREATE TABLE rm.T ( F_RegionNum INT )", "INSERT INTO rm.T VALUES ( 1 ), ( 1 ), ( 2 )" );
		// Only the rows whose F_RegionNum is 1 count: two of the three.
		assertEquals( 2, SQLHelper.rowCountByRegionId( db, "T", 1 ) );
	}

	/** An explicit identity value is refused while OFF and accepted while ON. */
	@Test
	void allowIdentityInsertSwitchesExplicitIdentityValues() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 1 );
		run( db, "CREATE TABLE dbo.T ( ID NUMERIC(10,0) IDENTITY(1,1), A INT )" );
		// OFF comes first. The driver makes the column GENERATED ALWAYS, so the explicit ID 5 is
		// refused. ON then sets it BY DEFAULT, and the same insert succeeds.
		SQLHelper.allowIdentityInsert( db, false, "T" );
		assertThrows( SQLException.class, () -> run( db, "INSERT INTO dbo.T ( ID, A ) VALUES ( 5, 1 )" ) );
		SQLHelper.allowIdentityInsert( db, true, "T" );
		run( db, "INSERT INTO dbo.T ( ID, A ) VALUES ( 5, 1 )" );
		assertEquals( 1, SQLHelper.rowCount( db, "T" ) );
	}

	/** Empties a table, with and without DB2's IMMEDIATE. */
	@Test
	void truncateTableEmptiesTheTable() throws Exception
	{
		// For type 2 the driver throws unless IMMEDIATE follows TRUNCATE TABLE. A pass on DB2
		// therefore shows that truncateTable adds IMMEDIATE there, while the Oracle run shows the
		// plain form.
		for ( int type : new int[] { 2, 4 } )
		{
			IsolatedRegion.DatabaseData db = open( type );
			run( db, "CREATE TABLE rm.T ( A INT )", "INSERT INTO rm.T VALUES ( 1 )" );
			SQLHelper.truncateTable( db, "T" );
			assertEquals( 0, SQLHelper.rowCount( db, "T" ) );
		}
	}

	/** Drops a table. */
	@Test
	void dropTableDropsIt() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		run( db, "CREATE TABLE rm.T ( A INT )" );
		SQLHelper.dropTable( db, "T" );
		assertFalse( SQLHelper.tableExists( db, "T" ) );
	}

	/** Runs a statement. */
	@Test
	void execSQLStmtRunsTheStatement() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		run( db, "CREATE TABLE rm.T ( A INT )" );
		SQLHelper.execSQLStmt( db.getConnection(), "INSERT INTO rm.T VALUES ( 7 )" );
		try ( Statement stmt = db.getConnection().createStatement(); ResultSet rs = stmt.executeQuery( "SELECT A FROM rm.T" ) )
		{
			assertTrue( rs.next() );
			assertEquals( 7, rs.getInt( 1 ) );
		}
	}

	/** Case-insensitive prefixes, a table once per matching prefix, the schema upper-cased. */
	@Test
	void listTableNamesMatchesPrefixes() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		run( db, "CREATE TABLE rm.VWQueue ( A INT )", "CREATE TABLE rm.VWRoster ( A INT )", "CREATE TABLE rm.Other ( A INT )" );
		// VWQUEUE is listed twice because it matches both "vwq" and "VW". Names come back
		// upper-case because Oracle mode stores unquoted names that way, even though the schema
		// was given as lower-case rm.
		assertEquals( List.of( "VWQUEUE", "VWQUEUE", "VWROSTER" ), SQLHelper.listTableNames( db, new String[] { "vwq", "VW" } ) );
	}

	/** The CREATE TABLE statement, written for and run on another SQL Server database. */
	@Test
	void makeCreateTableStatementCopiesTheTable() throws Exception
	{
		IsolatedRegion.DatabaseData src = open( 1 );
		IsolatedRegion.DatabaseData dst = open( 1 );
		// DatabaseData is immutable, so the destination is rebuilt to carry the default data
		// storage fg1. The driver strips the resulting " ON fg1" before H2 runs the statement.
		dst = new IsolatedRegion.DatabaseData( dst.getName(), 1, "dbo", dst.getConnection(), "fg1", "", "" );
		run( src, "CREATE TABLE dbo.VWQueue ( ID NUMERIC(10,0) IDENTITY(1,1), F_Name NVARCHAR(40) NOT NULL, F_Note NVARCHAR(20) )" );
		String sql = SQLHelper.makeCreateTableStatement( src, dst, "VWQueue", "VWQueue2", null, false );
		// The driver reports the identity column's type as "numeric identity", and SQLHelper is
		// expected to turn it into NUMERIC(10,0) IDENTITY(1, 1). Nullable columns get an explicit
		// NULL.
		assertEquals( "CREATE TABLE dbo.VWQueue2 ( ID  NUMERIC(10,0) IDENTITY(1, 1)  NOT NULL, F_Name NVARCHAR(40) NOT NULL, "
				+ "F_Note NVARCHAR(20) NULL )  ON fg1", sql );
		SQLHelper.execSQLStmt( dst.getConnection(), sql );
		assertTrue( SQLHelper.hasIdentityColumn( dst, "VWQueue2" ) );
	}

	/** Several indexes, one of them unique and multi-column, with the default index tablespace. */
	@Test
	void makeCreateIndexStatementsCopiesTheIndexes() throws Exception
	{
		IsolatedRegion.DatabaseData src = open( 4 );
		IsolatedRegion.DatabaseData dst = open( 4 );
		dst = new IsolatedRegion.DatabaseData( dst.getName(), 4, "rm", dst.getConnection(), "", "dix", "" );
		run( src, "CREATE TABLE rm.T ( A INT, B INT, C INT )", "CREATE UNIQUE INDEX rm.IX_AB ON rm.T ( A, B )", "CREATE INDEX rm.IX_C ON rm.T ( C )" );
		run( dst, "CREATE TABLE rm.T2 ( A INT, B INT, C INT )" );
		// The lower-case source name "t" still has to find the indexes of table T.
		List<String> sql = SQLHelper.makeCreateIndexStatements( src, dst, "t", "T2", null, false );
		// An Oracle destination with default index storage dix gets TABLESPACE dix on each index.
		// The unique index keeps its column order A, B.
		assertEquals( List.of( "CREATE  UNIQUE  INDEX rm.IX_AB ON rm.T2 ( A, B )  TABLESPACE dix",
				"CREATE  INDEX rm.IX_C ON rm.T2 ( C )  TABLESPACE dix" ), sql );
		for ( String s : sql )
		{
			SQLHelper.execSQLStmt( dst.getConnection(), s );
		}
	}

	/** Finds a table whatever the case of its name. */
	@Test
	void tableExistsFindsTheTable() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 2 );
		run( db, "CREATE TABLE rm.T ( A INT )" );
		assertTrue( SQLHelper.tableExists( db, "t" ) );
	}

	/** Each type's own query for the database name, and an unknown type throwing. */
	@Test
	void getDbNameAsksEachType() throws Exception
	{
		for ( int type : new int[] { 1, 2, 4 } )
		{
			IsolatedRegion.DatabaseData db = open( type );
			// The comparison ignores case because Oracle and DB2 modes upper-case the catalog
			// name, while SQL Server mode keeps t1. The driver rewrites each server's name query
			// to CURRENT_CATALOG.
			assertTrue( db.getName().equalsIgnoreCase( SQLHelper.getDbName( db ) ), "type " + type );
		}
		IsolatedRegion.DatabaseData db = open( 4 );
		// Type 3 is none of 1, 2 or 4, so getDbName is expected to throw.
		IsolatedRegion.DatabaseData unknown = new IsolatedRegion.DatabaseData( db.getName(), 3, "rm", db.getConnection(), "", "", "" );
		assertThrows( Exception.class, () -> SQLHelper.getDbName( unknown ) );
	}

	/** Drops a view. */
	@Test
	void dropViewDropsIt() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		run( db, "CREATE TABLE rm.T ( A INT )", "CREATE VIEW rm.V AS SELECT A FROM rm.T" );
		// dropView takes a schema-qualified name, whereas dropTable is given the bare table name.
		SQLHelper.dropView( db, "rm.V" );
		assertFalse( SQLHelper.tableExists( db, "V" ) );
	}

	/** Identity columns are looked for on SQL Server only. */
	@Test
	void hasIdentityColumnOnSQLServerOnly() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 1 );
		run( db, "CREATE TABLE dbo.T ( ID NUMERIC(10,0) IDENTITY(1,1), A INT )", "CREATE TABLE dbo.U ( A INT )" );
		assertTrue( SQLHelper.hasIdentityColumn( db, "T" ) );
		assertFalse( SQLHelper.hasIdentityColumn( db, "U" ) );
		IsolatedRegion.DatabaseData oracle = open( 4 );
		run( oracle, "CREATE TABLE rm.T ( ID NUMBER(10) GENERATED BY DEFAULT AS IDENTITY )" );
		// An Oracle identity column still gives false, because only type 1 is examined.
		assertFalse( SQLHelper.hasIdentityColumn( oracle, "T" ) );
	}

	/** Absent tables and views give 0, false or -1, and nothing is done to them. */
	@Test
	void absentTablesAreScreenedOut() throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		// None of these calls may throw on a missing table. The version is -1 both when VWSysNums
		// is missing and when it has no rows.
		assertEquals( 0, SQLHelper.rowCount( db, "NOPE" ) );
		assertEquals( 0, SQLHelper.rowCountByRegionId( db, "NOPE", 1 ) );
		assertFalse( SQLHelper.tableExists( db, "NOPE" ) );
		SQLHelper.truncateTable( db, "NOPE" );
		SQLHelper.dropView( db, "rm.NOPE" );
		assertEquals( -1, SQLHelper.getPEDBVersion( db ) );
		run( db, "CREATE TABLE rm.VWSysNums ( F_PEDbVersion INT )" );
		assertEquals( -1, SQLHelper.getPEDBVersion( db ) );
	}

	/** The column types that each source reports, NULL and NOT NULL, and the identity column. */
	@Test
	void makeCreateTableStatementWritesEachColumnType() throws Exception
	{
		IsolatedRegion.DatabaseData oracle = open( 4 );
		// The DB2 expectation further down writes no NULL after V, while this Oracle one writes
		// NULL after N.
		run( oracle, "CREATE TABLE rm.T ( V VARCHAR2(20 CHAR) NOT NULL, N NUMBER(10) )" );
		assertEquals( "CREATE TABLE rm.T ( V VARCHAR2(20 CHAR) NOT NULL, N NUMBER(10) NULL ) ",
				SQLHelper.makeCreateTableStatement( oracle, oracle, "T", "T", null, false ) );
		IsolatedRegion.DatabaseData db2 = open( 2 );
		run( db2, "CREATE TABLE rm.T ( V VARCHAR(20), B BINARY(8) NOT NULL )" );
		// The driver reports BINARY as "CHAR () FOR BIT DATA", and the expected text puts the size
		// 8 inside the parentheses.
		assertEquals( "CREATE TABLE rm.T ( V VARCHAR(20), B CHAR (8) FOR BIT DATA NOT NULL ) ",
				SQLHelper.makeCreateTableStatement( db2, db2, "T", "T", null, false ) );
		IsolatedRegion.DatabaseData sqlServer = open( 1 );
		run( sqlServer, "CREATE TABLE dbo.T ( ID NUMERIC(10,0) IDENTITY(1,1) )" );
		// An SQL Server source with an identity column and an Oracle destination must throw with
		// "Not MS SQL database" in the message.
		Exception e = assertThrows( Exception.class, () -> SQLHelper.makeCreateTableStatement( sqlServer, oracle, "T", "T", null, false ) );
		assertTrue( e.getMessage().contains( "Not MS SQL database" ) );
	}

	/** NUMBER of size 0: 21 and an error without DDLPROPFILE, then the table's key, then the default key. */
	@Test
	void makeCreateTableStatementLooksUpNumberSizeZero( @TempDir Path dir ) throws Exception
	{
		IsolatedRegion.DatabaseData db = open( 4 );
		// A NUMBER without precision is reported by the Oracle-mode driver with COLUMN_SIZE "0",
		// which triggers the size lookup.
		run( db, "CREATE TABLE rm.T ( N NUMBER, M NUMBER )" );
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Standard error is captured because LogData.logError writes there. The original stream is
		// restored in finally.
		System.setErr( new PrintStream( errors, true ) );
		try
		{
			System.clearProperty( "DDLPROPFILE" );
			assertEquals( "CREATE TABLE rm.T ( N NUMBER(21) NULL, M NUMBER(21) NULL ) ",
					SQLHelper.makeCreateTableStatement( db, db, "T", "T", null, false ) );
			assertTrue( errors.toString().contains( "INVALID COLUMN SIZE IN SOURCE DATABASE : T.N" ) );
			// For N, the table key t.n (12) wins over default.n (9). M has no table key, so
			// default.m gives 7. Keys are lower-case table.column.number.size.
			Path props = Files.writeString( dir.resolve( "ddl.properties" ), "t.n.number.size=12\ndefault.m.number.size=7\ndefault.n.number.size=9\n" );
			System.setProperty( "DDLPROPFILE", props.toString() );
			assertEquals( "CREATE TABLE rm.T ( N NUMBER(12) NULL, M NUMBER(7) NULL ) ",
					SQLHelper.makeCreateTableStatement( db, db, "T", "T", null, false ) );
		}
		finally
		{
			System.setErr( err );
			System.clearProperty( "DDLPROPFILE" );
		}
	}

	/** The storage clauses of each destination type; the region's come before the defaults. */
	@Test
	void makeCreateTableStatementWritesStorageClauses() throws Exception
	{
		IsolatedRegion.DatabaseData src = open( 4 );
		run( src, "CREATE TABLE rm.T ( A INT NOT NULL )" );
		IsolatedRegion.RegionData region = new IsolatedRegion.RegionData( "rd", "ri", "rl" );
		String columns = "CREATE TABLE rm.T ( A INTEGER NOT NULL ) ";
		// With no region, the SQL Server destination's default data storage dd is written as ON
		// dd.
		assertEquals( columns + " ON dd", SQLHelper.makeCreateTableStatement( src, dest( 1, "dd", "di", "dl" ), "T", "T", null, false ) );
		// With the region flag true, the region's data storage rd is used in place of dd.
		assertEquals( columns + " TABLESPACE rd", SQLHelper.makeCreateTableStatement( src, dest( 4, "dd", "di", "dl" ), "T", "T", region, true ) );
		// A region passed with the flag false is ignored, and DB2 gets all three defaults.
		assertEquals( columns + " IN dd INDEX IN di LONG IN dl", SQLHelper.makeCreateTableStatement( src, dest( 2, "dd", "di", "dl" ), "T", "T", region, false ) );
		assertEquals( columns + " IN rd INDEX IN ri LONG IN rl", SQLHelper.makeCreateTableStatement( src, dest( 2, "dd", "di", "dl" ), "T", "T", region, true ) );
		// An unrecognised type with empty defaults gets no clause. With a data default set (next
		// line), the call throws.
		assertEquals( columns, SQLHelper.makeCreateTableStatement( src, dest( 3, "", "", "" ), "T", "T", null, false ) );
		assertThrows( Exception.class, () -> SQLHelper.makeCreateTableStatement( src, dest( 3, "dd", "", "" ), "T", "T", null, false ) );
	}

	/** No schema on type 1 index names; the default index tablespace is Oracle's only, the region's every type's. */
	@Test
	void makeCreateIndexStatementsFollowsTheDestination() throws Exception
	{
		IsolatedRegion.DatabaseData src = open( 4 );
		run( src, "CREATE TABLE rm.T ( A INT, B INT )", "CREATE INDEX rm.IX_A ON rm.T ( A )", "CREATE TABLE rm.U ( A INT )" );
		IsolatedRegion.RegionData region = new IsolatedRegion.RegionData( "", "ri", "" );
		// A type 1 index name carries no schema. Neither type 1 nor type 2 uses the default index
		// storage di, but a region with the flag true adds TABLESPACE ri. A table without indexes
		// (U) gives an empty list.
		assertEquals( List.of( "CREATE  INDEX IX_A ON rm.T ( A ) " ),
				SQLHelper.makeCreateIndexStatements( src, dest( 1, "", "di", "" ), "T", "T", null, false ) );
		assertEquals( List.of( "CREATE  INDEX rm.IX_A ON rm.T ( A ) " ),
				SQLHelper.makeCreateIndexStatements( src, dest( 2, "", "di", "" ), "T", "T", null, false ) );
		assertEquals( List.of( "CREATE  INDEX rm.IX_A ON rm.T ( A )  TABLESPACE ri" ),
				SQLHelper.makeCreateIndexStatements( src, dest( 2, "", "di", "" ), "T", "T", region, true ) );
		assertEquals( List.of(), SQLHelper.makeCreateIndexStatements( src, dest( 4, "", "di", "" ), "U", "U", null, false ) );
	}
}
