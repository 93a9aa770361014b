package filenet.vw.regmove;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>Title: SQLHelper  </p>
 * <p>Description: class that wraps up helper methods for performing common SQL
 * functions</p>
 * <p>Database type codes: 1 = MS SQL Server, 2 = DB2, 4 = Oracle.</p>
 */

class SQLHelper
{
	/** Used to specify table types when retrieving a list of table names */
   private static final String[] DB_TABLE = {"TABLE"};

   /** Column name used when looking at column meta data  */
   private static final String COLNAME_COLUMN_NAME = "COLUMN_NAME";
   private static final String COLNAME_COLUMN_SIZE = "COLUMN_SIZE";
   private static final String COLNAME_INDEX_NAME = "INDEX_NAME";
   private static final String COLNAME_IS_NULLABLE = "IS_NULLABLE";
   private static final String COLNAME_NON_UNIQUE = "NON_UNIQUE";
   private static final String COLNAME_ORDINAL_POSITION = "ORDINAL_POSITION";
   private static final String COLNAME_TYPE = "TYPE";
   private static final String COLNAME_TYPE_NAME = "TYPE_NAME";
   private static final String COLNAME_TABLE_NAME = "TABLE_NAME";
   private static final String COLNAME_CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";

   /**
    * Retrieves the number of rows in a table if the table exists, otherwise 0
    * @param db db for query
    * @param tableName table name
    * @return rows
    * @throws Exception
    */
	static int rowCount( IsolatedRegion.DatabaseData db, String tableName) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		int rowCount = 0;
		//do we even have a table?
		if ( tableExists ( db, tableName))
		{
			try
			{
				stmt = db.getConnection().createStatement();
				// The count query always returns exactly one row, so the first row is read without
				// checking next(). A missing table is screened out above and yields 0 rather than
				// an SQL error.
				rs = stmt.executeQuery( "select count(*) from " 
							+ db.getSchema() + "." + tableName);
				rs.next();
				rowCount = rs.getInt(1);
			}
			finally
			{
				JDBCHelper.closeDBObject( stmt );
				JDBCHelper.closeDBObject( rs );
			}
		}
		return rowCount;
		
	}
	
	static int getPEDBVersion( IsolatedRegion.DatabaseData db) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;

		//do we even have a table?	
		String sysNumsTableName = "VWSysNums";

      // Stays -1 when VWSysNums is absent or has no rows, so callers can tell "no version" from
      // any real value.
      int peDBVersion = -1;

		if ( tableExists ( db, sysNumsTableName ) )
		{
			try
			{
				stmt = db.getConnection().createStatement();
				rs = stmt.executeQuery( "select F_PEDbVersion from " 
							+ db.getSchema() + "." + sysNumsTableName);

				if ( rs.next())
				{
					peDBVersion = rs.getInt(1);
				}
			}
			finally
			{
				JDBCHelper.closeDBObject( stmt );
				JDBCHelper.closeDBObject( rs );
			}
		}

		return peDBVersion;   	
	}
	/**
	 * Retrieves the number of rows in a table if the table exists, otherwise 0
	 * @param db db to check
	 * @param tableName table name
	 * @param regNum region number
	 * @return rows
	 * @throws Exception
	 */
	static int rowCountByRegionId( IsolatedRegion.DatabaseData db, String tableName, int regNum) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		int rowCount = 0;
		//do we even have a table?
		if ( tableExists ( db, tableName ) )
		{
			try
			{
				stmt = db.getConnection().createStatement();
				// regNum is an int, so it is concatenated unquoted. The table and schema names are
				// inserted exactly as given.
				rs = stmt.executeQuery( "select count(*) from " 
							+ db.getSchema() + "." + tableName 
							+ " where F_RegionNum =" + regNum);
				rs.next();
				rowCount = rs.getInt(1);
			}
			finally
			{
				JDBCHelper.closeDBObject( stmt);
				JDBCHelper.closeDBObject( rs );
			}
		}
		return rowCount;
		
	}

	/**
    * If the identity column is being used, we need to tell the database that we intend to pass in specific values.
    */
	static void allowIdentityInsert( IsolatedRegion.DatabaseData db, boolean allow, String tableName) throws Exception
	{
		// SQL Server syntax. It must be ON before inserting explicit values into an identity
		// column and switched OFF afterwards, since only one table per session may have it ON at a
		// time.
		execSQLStmt( db.getConnection(), "SET IDENTITY_INSERT " + db.getSchema() + "." + tableName 
					+ (allow?" ON ":" OFF ") );
	}

   /**
    * Truncates all the data in a table.
    * @param db db to check
    * @param tableName table name
    * @throws Exception
    */
    static void truncateTable( IsolatedRegion.DatabaseData db, String tableName) throws Exception
    {
        if ( tableExists ( db, tableName ) )
        {
            String sqlStmt = "TRUNCATE TABLE " + db.getSchema() + "." + tableName; 
            // Type 2 is DB2, whose TRUNCATE needs the IMMEDIATE keyword. Nothing is executed when
            // the table does not exist.
            if ( db.getType()  == 2 )
            {
                sqlStmt = sqlStmt + " IMMEDIATE";
            }
         	execSQLStmt( db.getConnection(), sqlStmt );   
        }
    }
	/**
    * Drops a table.
    * @param db db to check
    * @param tableName table name

    * @throws Exception
    */
    static void dropTable( IsolatedRegion.DatabaseData db, String tableName) throws Exception
    {
        execSQLStmt( db.getConnection(), "DROP TABLE " + db.getSchema() + "." + tableName );   
    }

	/**
	 * Executes a sql statement on this connection
	 * @param stmtStr sql
	 * @throws Exception
	 */
	static void execSQLStmt( Connection dbConn, String stmtStr) throws Exception
	{
		// The statement is logged before it runs, so a failing statement still appears in the log.
		// No commit is issued here.
		LogData.logDebug("Executing SQL statement " + stmtStr);
		Statement stmt = null;
		try
		{
			stmt = dbConn.createStatement();
			stmt.execute( stmtStr );
		}
		finally
		{
			JDBCHelper.closeDBObject( stmt );
		}

	}

	
	
	/** Gives you a list of table names in the schema which start with any of the specified patterns
	  * (compared case-insensitively).
      */
	static List<String> listTableNames( IsolatedRegion.DatabaseData db, String[] tableNamePatterns) throws Exception
	{
		ArrayList<String> retVal = new ArrayList<>();
		DatabaseMetaData dbMetaData = db.getConnection().getMetaData();
		ResultSet rs = null;
		try
		{
			for ( int i=0; i < tableNamePatterns.length; i++ )
			{
				String testString = tableNamePatterns[i];
				LogData.logVerbose( "Looking for tables matching: " + testString );
				//release the result set of the previous pattern before fetching a new one
				JDBCHelper.closeDBObject( rs );
				if ( db.getType() == 1 )
				{
					// A null table-name pattern lists every table in the schema, so the full list
					// is re-read once per pattern. A table matching several patterns is added once
					// per match, and an empty pattern matches every table.
					rs = dbMetaData.getTables( null, db.getSchema(), null, DB_TABLE );
				}
				else
				{
					// Every type except 1 is queried with an upper-cased schema, matching how
					// those catalogs store unquoted identifiers.
					rs = dbMetaData.getTables( null, db.getSchema().toUpperCase(), null, DB_TABLE );
				}
				while ( rs.next() )
				{
					String tableName = (String)rs.getObject( COLNAME_TABLE_NAME );
					if ( tableName.length() >= tableNamePatterns[i].length() 
							&& tableName.substring( 0, tableNamePatterns[i].length() ).equalsIgnoreCase( tableNamePatterns[i] ))
					{
						retVal.add( tableName );
						LogData.logVerbose( " Found table: " + tableName );
					}
				}
			}
		}
		finally
		{
			JDBCHelper.closeDBObject( rs );
		}
		return retVal;
	}

   /**
    * Lazily loaded the first time a NUMBER column reports size 0, then kept for the life of the
    * class. When no file is configured it stays null, so the lookup and its warning repeat for
    * each such column.
    */
   private static Properties oldDDLProps = null;

	/**
	 * makes a create table statement based on the definition of the table in a different 
	 * database.
	 * @param srcDb database where table exists
	 * @param destDb database where to create table
    * @param srcTableName name of source table
	 * @param destTableName name of destination table
	 * @return sql statement
	 * @throws Exception
	 */
	static String makeCreateTableStatement( IsolatedRegion.DatabaseData srcDb, IsolatedRegion.DatabaseData destDb, String srcTableName, String destTableName, IsolatedRegion.RegionData region, boolean regionTable) throws Exception
	{
		StringBuilder retStr = new StringBuilder( "CREATE TABLE " + destDb.getSchema() + "." + destTableName + " ( "); 
		
		ResultSet rsCols = null;
		try
		{
			LogData.logVerbose("Gathering information about table " + srcTableName);
			//grab some meta data about a table
			DatabaseMetaData meta = srcDb.getConnection().getMetaData();			

			if ( srcDb.getType() == 1 )
			{
				// Type 1 names are passed as given. Other types are upper-cased below, as in
				// tableExists.
				rsCols = meta.getColumns( 
									null, 
									srcDb.getSchema(),
									srcTableName
									,null);
			}
			else
			{
				rsCols = meta.getColumns( 
									null, 
									srcDb.getSchema().toUpperCase(),
									srcTableName.toUpperCase()
									,null);
			}
			
			//iterate through the columns
			boolean addComma = false;
			// The comma goes before every column except the first, so a table with no columns
			// yields "CREATE TABLE s.t (  ) ".
			while ( rsCols.next())
			{
				//if we've already gotten a column, then add a comma
				if ( !addComma)
					addComma = true;
				else
					retStr.append(", ");
					
				//get the column data from the db
            String columnType = rsCols.getString(COLNAME_TYPE_NAME).toUpperCase();
            String columnName = rsCols.getString(COLNAME_COLUMN_NAME);
            String columnNull = rsCols.getString(COLNAME_IS_NULLABLE);
            String columnSize = rsCols.getString(COLNAME_COLUMN_SIZE);
            int columnOctetLength = rsCols.getInt(COLNAME_CHAR_OCTET_LENGTH);
		
            
            LogData.logVerbose( "Column type = "+columnType+", name = "+columnName+", null = "+
                                columnNull+", size = "+columnSize+", octet length = "+columnOctetLength
               );
                                
            //build up the column string for the create table statement.
            
            //the column name will be with this type no matter what.
            retStr.append( columnName  + " " );
            
            if ( columnType.equals( "NVARCHAR" ) )
            {
               retStr.append( columnType + "(" + columnSize + ")" );
            }
            else if ( columnType.equals( "VARCHAR" ) )
            {
               retStr.append( columnType + "(" + columnSize + ")" );
            }
            else if ( columnType.equals( "VARGRAPHIC" ) )
            {
               // VARGRAPHIC length is in double-byte characters, so a CHAR_OCTET_LENGTH of 200
               // becomes VARGRAPHIC(100).
               retStr.append( columnType + "(" + columnOctetLength/2 + ")" );
            }
            else if ( columnType.equals( "VARCHAR2" ) )
            {
               // CHAR length semantics keep the size counted in characters, not bytes.
               retStr.append( columnType + "(" + columnSize + " CHAR)" );
            }
            else if ( columnType.equals( "NUMBER" ) && columnSize.equals("0") )
            {
               // This branch must stay ahead of the general NUMBER branch. A reported size of "0"
               // cannot be reproduced, so the size is looked up in the DDL properties instead.
               String originalSize = null;

               if (oldDDLProps == null)
               {
                  InputStreamReader pFile = null;
                  try {
                     String propFileName = System.getProperty("DDLPROPFILE");
                     if (propFileName != null && propFileName.length()!=0 )
                     {
                        LogData.logSummary("Loading old DDL information from properties file - " + propFileName );
                        pFile = new InputStreamReader(new FileInputStream(propFileName), "UTF-8");
                        oldDDLProps = new Properties();
                        oldDDLProps.load(pFile);
                     }
                     else
                     {
                        //print warning
                        LogData.logSummary(  "Did not find a properties file containing column sizes, specify one using -DDDLPROPFILE" );   
                     }
                  }
                  finally
                  {
                     if ( pFile != null )
                        pFile.close();
                  }
               }
               if ( oldDDLProps != null )
               {
                  LogData.logDebug("Looking for column size property \"" + srcTableName.toLowerCase() + "." + columnName.toLowerCase() + "." + columnType.toLowerCase() + ".size\"" );
                  // Keys are lower-cased. Table MyTab, column Amt and type NUMBER give
                  // "mytab.amt.number.size", with "default.amt.number.size" as the fallback.
                  originalSize = oldDDLProps.getProperty( srcTableName.toLowerCase() + "." + columnName.toLowerCase() + "." + columnType.toLowerCase() + ".size");
                  if ( originalSize == null || originalSize.length()==0 )
                  {
                     LogData.logDebug("Not Found - column size property \"" + srcTableName.toLowerCase() + "." + columnName.toLowerCase() + "." + columnType.toLowerCase() + ".size\"" );
                     // try to see if you can find a default column size for every table
                     LogData.logDebug("Looking for default column size property \"default." + columnName.toLowerCase() + "." + columnType.toLowerCase() + ".size\"" );
                     originalSize = oldDDLProps.getProperty( "default." + columnName.toLowerCase() + "." + columnType.toLowerCase() + ".size");                  
                  }
               }
               //correct for size of zero and print error message to log.
               if ( originalSize != null && originalSize.length()!=0 )
               {
                  LogData.logVerbose(  " Original Column size restored : " + srcTableName+"."+columnName+"   "+columnType+"   (" + originalSize + ")" );
                  retStr.append( columnType + "(" + originalSize + ")" );
               }
               else
               {
                  LogData.logError(  "INVALID COLUMN SIZE IN SOURCE DATABASE : " + srcTableName+"."+columnName+"   "+columnType+"   (" + columnSize + ")" );
                  LogData.logError(  "   Region move will continue, and will enumerate all invalid column sizes, but the resulting database will not be valid" );
                  LogData.logError(  "   because the size(s) will be set to an incorrect value, \"21\". Collect the log and contact tech support." );
                  LogData.logError(  " !!!  DO NOT use the destination database produced by this run of the region move tool !!!" );
                  // Without a stored size, 21 is written so the run can go on and report every bad
                  // column. The resulting DDL is knowingly wrong.
                  retStr.append( columnType + "(" + 21 + ")" );

               }

            }
            else if ( columnType.equals( "BINARY" )
                  || columnType.equals( "RAW" )
                  || columnType.equals( "DECIMAL" )
                  || columnType.equals( "NUMBER" )
                  || columnType.equals( "NUMERIC" ))
            {
               retStr.append( columnType + "(" + columnSize + ")" );
            }
            else if (columnType.startsWith("CHAR") && columnType.endsWith("FOR BIT DATA"))
            {
               retStr.append( "CHAR (" + columnSize + ") FOR BIT DATA" );
            }
            else if (columnType.startsWith("NUMERIC") && columnType.endsWith("IDENTITY"))
            {
               // The fixed NUMERIC(10,0) IDENTITY(1, 1) is only valid on type 1, so any other
               // destination stops the build. The source seed and increment are not carried over.
               if ( destDb.getType() != 1  )
               {
                  throw new Exception("ERROR: Unexpected column type, Not MS SQL database : " + columnType );
               }
               //make an MS SQL Server identity column
               retStr.append( " NUMERIC(10,0) IDENTITY(1, 1) ");
            }
            else
            {
               retStr.append( columnType );
            }


				// Anything but "YES", including an empty "unknown" value, is created as NOT NULL.
				if ( !columnNull.equals( "YES" ))
				{
					//make it not null
					retStr.append( " NOT NULL" );
				}
				else
				{
            // DB2 gets no explicit NULL keyword. The column keeps the default nullability there.
            if ( destDb.getType() != 2 )
					retStr.append( " NULL" );
				}	
			}
	
			//append the storage clauses for the destination database
			retStr.append(" ) ");
			// region is only dereferenced when regionTable is true. Region storage takes
			// precedence over the database default. The clause keyword is ON for type 1, IN for
			// type 2 and TABLESPACE for type 4.
			if ( regionTable && region.getPeRegionData().length() > 0  )
            {
                if ( destDb.getType() == 1 )
				    retStr.append( " ON " + region.getPeRegionData() );
                else if ( destDb.getType() == 2 )
                    retStr.append( " IN " + region.getPeRegionData() );
				else if ( destDb.getType() == 4 )
					retStr.append( " TABLESPACE " + region.getPeRegionData() );
				else
				{
					// An unknown destination type only fails when a storage clause actually has to
					// be written.
					throw new Exception("ERROR: Unexpected database type : " + destDb.getType() );
				}
            }
            else
            {
                if(! destDb.getPe_default_data().equals("") )
                {
                    if ( destDb.getType() == 1 )
				            retStr.append( " ON " + destDb.getPe_default_data() );
                    else if ( destDb.getType() == 2 )
                        retStr.append( " IN " + destDb.getPe_default_data() );
					else if ( destDb.getType() == 4 )
						retStr.append( " TABLESPACE " + destDb.getPe_default_data() );
					else
					{
						throw new Exception("ERROR: Unexpected database type : " + destDb.getType() );
					}
                }
            }            
            // Index and LONG storage clauses exist only for DB2. Other types get nothing from
            // these two blocks.
            if (regionTable && region.getPeRegionIndex().length() > 0 )
            {
                if ( destDb.getType() == 2  )
				    retStr.append( " INDEX IN " + region.getPeRegionIndex() );
		    }
            else
		    {
                if ( destDb.getType() == 2 && !destDb.getPe_default_index().equals(""))
				    retStr.append( " INDEX IN " + destDb.getPe_default_index() );
            }
			if (regionTable && region.getPeRegionBlob().length() > 0 )
            {
                if ( destDb.getType() == 2 )
                    retStr.append( " LONG IN " + region.getPeRegionBlob() );
            }
            else
            {
                if (destDb.getType() == 2 && !destDb.getPe_default_blob().equals("") )
                    retStr.append( " LONG IN " + destDb.getPe_default_blob() );
            }
		}
	
		finally
		{
			JDBCHelper.closeDBObject( rsCols );
		}
		return retStr.toString();
	}

	static List<String> makeCreateIndexStatements( IsolatedRegion.DatabaseData srcDb, IsolatedRegion.DatabaseData destDb, String srcTableName, String destTableName, IsolatedRegion.RegionData region, boolean regionTable) 
                    throws Exception
	{	
		ArrayList<String> retVal = new ArrayList<>();
		StringBuilder sqlStr = new StringBuilder();
		DatabaseMetaData srcMeta = srcDb.getConnection().getMetaData();	
		ResultSet idxRs = null;
		try
		{
         if ( srcDb.getType() == 1 )
			{
				// getIndexInfo rows are ordered by NON_UNIQUE, TYPE, INDEX_NAME and
				// ORDINAL_POSITION. That keeps each index's columns contiguous, which the
				// name-change grouping below relies on.
				idxRs = srcMeta.getIndexInfo( null, srcDb.getSchema(), srcTableName, false, false);
			}
			else
			{
				idxRs = srcMeta.getIndexInfo( null, srcDb.getSchema().toUpperCase(), srcTableName.toUpperCase(), false, false);
			}
			String idxName = "";
			String prevIdxName = "";
			while (idxRs.next())
			{
				//type 0 is a table statistics row, not an index
				short type = idxRs.getShort(COLNAME_TYPE);
				if ( type == DatabaseMetaData.tableIndexStatistic )
				{
					//ignore this one
					continue;
				}
				//this is used to determine if we're looking at a new column
				prevIdxName = idxName;
				idxName = idxRs.getString(COLNAME_INDEX_NAME);
				//Are we looking at a table with multiple indices?
				//get the next index
				if ( !idxName.equals(prevIdxName) && !prevIdxName.equals(""))
				{
					sqlStr.append( " ) ");
                                    // The region index tablespace is applied for every destination
                                    // type. The default index tablespace is applied only for type
                                    // 4.
                                    if ( regionTable && region.getPeRegionIndex().length() > 0)
                                    {
					sqlStr.append( " TABLESPACE " + region.getPeRegionIndex() );
				}
                                else if ( destDb.getType() == 4
					&& ( !destDb.getPe_default_index().equals("")) )
				{
					sqlStr.append( " TABLESPACE " + destDb.getPe_default_index() );
				}
					retVal.add( sqlStr.toString());
					sqlStr = new StringBuilder();
				}
				else if ( idxName.equals(prevIdxName) )
				{
					sqlStr.append(", ");
				}
				
				boolean nonUnique = idxRs.getBoolean(COLNAME_NON_UNIQUE);
				String colName = idxRs.getString(COLNAME_COLUMN_NAME);
				short ordinal = idxRs.getShort(COLNAME_ORDINAL_POSITION);
				//is this the first column of an index?
				if ( ordinal == 1 )
				{
					sqlStr.append("CREATE ");
					if ( !nonUnique )
						sqlStr.append(" UNIQUE ");
					// SQL Server index names are not schema-qualified, so the schema prefix is
					// left off for type 1.
					sqlStr.append(" INDEX " + (destDb.getType() == 1?"":(destDb.getSchema() + "." )) + idxName + " ON " + destDb.getSchema()+"." +destTableName + " ( ");
				}
				sqlStr.append( colName );
			}
			// The last index is never flushed inside the loop, so it is closed here. A table
			// without indexes returns an empty list.
			if ( sqlStr.length() > 0 )
			{
				sqlStr.append( " ) ");
	                        if (regionTable && region.getPeRegionIndex() != null && region.getPeRegionIndex().length() >0 )
				{
					sqlStr.append( " TABLESPACE " + region.getPeRegionIndex() );
				}
                                else if ( destDb.getType() == 4
					&& ( !destDb.getPe_default_index().equals(""))	)
				{
					sqlStr.append( " TABLESPACE " + destDb.getPe_default_index() );
				}
				retVal.add( sqlStr.toString());
			}
		}
		finally
		{
			JDBCHelper.closeDBObject( idxRs );
		}
		return retVal;
	}
	
	/**
	 * Determines if a table exists
	 * @param db database to check
	 * @param tableNamePattern table name to lookup
	 * @return true if a matching table exists
	 * @throws Exception
	 */
	static boolean tableExists( IsolatedRegion.DatabaseData db, String tableNamePattern) throws Exception
	{
		ResultSet rsTables = null;
		try
		{
			DatabaseMetaData meta = db.getConnection().getMetaData();
			if ( db.getType() == 1 )
			{
				// The name is a LIKE-style pattern, so "_" or "%" in it can match other tables.
				// Null types match every table type the driver reports.
				rsTables = meta.getTables( null, db.getSchema(), tableNamePattern, null); 
			}
			else
			{
				rsTables = meta.getTables( null, db.getSchema().toUpperCase(), tableNamePattern.toUpperCase(), null); 
			}
			if (rsTables.next())
			{
				// The result set is still closed by the finally block before this value is
				// returned.
				return true;
			}
		}
		finally
		{
			JDBCHelper.closeDBObject( rsTables );
		}
		if ( db.getType() == 1 )
		{
			LogData.logVerbose("Table matching pattern " + db.getSchema() + "." + tableNamePattern + " not found in database " + db.getName() + ".");
		}
		else
		{
			LogData.logVerbose("Table matching pattern " + db.getSchema().toUpperCase() + "." + tableNamePattern + " not found in database " + db.getName() + ".");
		}
		return false;
	}

    /**
     * Retrieves the name of the database behind the connection.
     * @param db database to query
     * @return database name
     * @throws Exception
     */	
	static String getDbName( IsolatedRegion.DatabaseData db ) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		String dbName = "";
		try
		{
			stmt = db.getConnection().createStatement();
			if ( db.getType() == 2 )
			{
				// Each database type has its own query for the current database name. An empty
				// result or an unknown type throws rather than returning "".
				rs = stmt.executeQuery("SELECT CURRENT SERVER FROM SYSIBM.SYSDUMMY1");
				if ( rs.next())
				{
					dbName = rs.getString(1);
				}
				else
				{
					throw new Exception( "Database name not found in SYSIBM.SYSDUMMY");
				}
			}
			else if ( db.getType() == 1 )
			{
				rs = stmt.executeQuery("SELECT DB_NAME()");
				if ( rs.next() )
				{
					dbName = rs.getString(1);
				}
				else
				{
					throw new Exception("Could not get database name.");
				}
			}
			else if ( db.getType() == 4 )
			{
				rs = stmt.executeQuery("SELECT ORA_DATABASE_NAME FROM DUAL");
				if ( rs.next() )
				{
					dbName = rs.getString(1);
				}
				else
				{
					throw new Exception("ORA_DATABASE_NAME not found in DUAL");
				}
			}
			else
			{
				throw new Exception( "Unknown database type = " + db.getType());
			}
		}
		finally
		{
			JDBCHelper.closeDBObject( stmt );
			JDBCHelper.closeDBObject( rs );
		}
		return dbName;
	}

	
	/**
	 * Drops a view from a database
	 * @param db
	 * @param viewName
	 * @throws Exception
	 */
	static void dropView( IsolatedRegion.DatabaseData db, String viewName ) throws Exception
	{
		try
		{
			LogData.logVerbose ( "DROP VIEW " + viewName );
			// Only SQLException is swallowed, so dropping an absent view does not abort the
			// caller. The view name is used as given, without the schema.
			execSQLStmt( db.getConnection(), "DROP VIEW "+ viewName );
		}
		catch ( SQLException e) {} //SQL errors while dropping the view are ignored

	}
	
	/**
	 * Determines if a table has an identity column.  Only MS SQL Server tables are checked.
	 * @param srcDb source database
	 * @param srcTableName table name
	 * @return true if there is an identity column.
	 */
   static boolean hasIdentityColumn( IsolatedRegion.DatabaseData srcDb, String srcTableName) throws Exception
	{
      //we need to do something different depending on whether it an MS SQL server.
      if ( srcDb.getType() != 1 )
      {
         //if it's not a MS SQL server, there's no special case here.
         return false;
      }

	  ResultSet rsCols = null;
      try
      {
         //grab some meta data about a table
         DatabaseMetaData meta = srcDb.getConnection().getMetaData();			

			// Only type 1 reaches this point, so the names are not upper-cased.
			rsCols = meta.getColumns( 
								null, 
								srcDb.getSchema(),
								srcTableName
								,null);
			
			//iterate through the columns
			while ( rsCols.next())
			{
				//get the column data from the db
				String columnType = rsCols.getString(COLNAME_TYPE_NAME).toUpperCase();
         
				// SQL Server reports identity columns with TYPE_NAME values such as "numeric
				// identity", so the suffix check finds them.
				if(  columnType.endsWith( "IDENTITY" ))
				{
               return true;
				}
			}
      }
      finally
      {
         JDBCHelper.closeDBObject(rsCols);
      }
      return false;
	}


}
