package filenet.vw.regmove;

import java.sql.Connection;

/**
 * <p>Title: IsolatedRegion  </p>
 * <p>Description: holds what the region move tool knows of a database and of a region</p>
 */
class IsolatedRegion
{
	/**
	 * A database: its name, its type (1 = MS SQL Server, 2 = DB2, 4 = Oracle), its schema, the
	 * open connection and its default data, index and long (blob) storage. A default that the
	 * database does not have is "".
	 */
	static class DatabaseData
	{
		private final String name;
		private final int type;
		private final String schema;
		private final Connection connection;
		private final String pe_default_data;
		private final String pe_default_index;
		private final String pe_default_blob;

		/**
		 * @param name database name
		 * @param type database type code
		 * @param schema schema of the tables
		 * @param connection open connection, handed in by the caller
		 * @param pe_default_data default data storage, or ""
		 * @param pe_default_index default index storage, or ""
		 * @param pe_default_blob default long storage, or ""
		 */
		DatabaseData( String name, int type, String schema, Connection connection, String pe_default_data, String pe_default_index, String pe_default_blob )
		{
			this.name = name;
			this.type = type;
			this.schema = schema;
			this.connection = connection;
			this.pe_default_data = pe_default_data;
			this.pe_default_index = pe_default_index;
			this.pe_default_blob = pe_default_blob;
		}

		/** @return database name */
		String getName()
		{
			return name;
		}

		/** @return database type code */
		int getType()
		{
			return type;
		}

		/** @return schema */
		String getSchema()
		{
			return schema;
		}

		/** @return open connection */
		Connection getConnection()
		{
			return connection;
		}

		/** @return default data storage, or "" */
		String getPe_default_data()
		{
			return pe_default_data;
		}

		/** @return default index storage, or "" */
		String getPe_default_index()
		{
			return pe_default_index;
		}

		/** @return default long storage, or "" */
		String getPe_default_blob()
		{
			return pe_default_blob;
		}
	}

	/**
	 * A region's own data, index and long (blob) storage; "" where it has none.
	 */
	static class RegionData
	{
		private final String peRegionData;
		private final String peRegionIndex;
		private final String peRegionBlob;

		/**
		 * @param peRegionData region data storage, or ""
		 * @param peRegionIndex region index storage, or ""
		 * @param peRegionBlob region long storage, or ""
		 */
		RegionData( String peRegionData, String peRegionIndex, String peRegionBlob )
		{
			this.peRegionData = peRegionData;
			this.peRegionIndex = peRegionIndex;
			this.peRegionBlob = peRegionBlob;
		}

		/** @return region data storage */
		String getPeRegionData()
		{
			return peRegionData;
		}

		/** @return region index storage */
		String getPeRegionIndex()
		{
			return peRegionIndex;
		}

		/** @return region long storage */
		String getPeRegionBlob()
		{
			return peRegionBlob;
		}
	}
}
