-- The example's source: a SQL Server stand-in with the version table and two region tables.
CREATE SCHEMA dbo;
CREATE TABLE dbo.VWSysNums ( F_PEDbVersion INT NOT NULL );
INSERT INTO dbo.VWSysNums VALUES ( 12 );
CREATE TABLE dbo.VWQueue_1 ( F_Id NUMERIC(10,0) IDENTITY(1,1), F_RegionNum INT NOT NULL, F_Name NVARCHAR(40) NOT NULL, F_Note NVARCHAR(80) );
CREATE UNIQUE INDEX VWQueue_1_IX ON dbo.VWQueue_1 ( F_RegionNum, F_Name );
INSERT INTO dbo.VWQueue_1 ( F_RegionNum, F_Name, F_Note ) VALUES ( 1, 'Inbox', 'new work' ), ( 1, 'Review', NULL ), ( 2, 'Inbox', NULL );
CREATE TABLE dbo.VWRoster_1 ( F_RegionNum INT NOT NULL, F_Name NVARCHAR(40) NOT NULL, F_Count INT );
CREATE INDEX VWRoster_1_IX ON dbo.VWRoster_1 ( F_Name );
INSERT INTO dbo.VWRoster_1 VALUES ( 1, 'Claims', 3 ), ( 1, 'Orders', 0 );
