-- Sample Sybase database QPS for stubs.jdbc.DatabaseServer (service QPSDB, example RequestReplyWithAuthTest0).
SET MODE MSSQLServer;
CREATE USER prodsvc PASSWORD '<password>' ADMIN;

CREATE TABLE AlternateId (
    PsId int NOT NULL,
    Fii int NOT NULL,
    Type varchar(4) NOT NULL,
    Id varchar(12) NOT NULL,
    LastActivityDate datetime NULL,
    PRIMARY KEY (PsId, Fii, Type)
);
INSERT INTO AlternateId VALUES
    (1, 100101, 'CUSP', '000001AA1', '2011-03-01 09:30:00'),
    (1, 100101, 'ISIN', 'XS000001AA17', '2011-03-01 09:30:00'),
    (7, 100184, 'CUSP', '000007BB2', '2011-04-12 16:05:00'),
    (7, 100184, 'ISIN', 'XS000007BB29', '2011-04-12 16:05:00'),
    (7, 100185, 'CUSP', '000007BC0', NULL),
    (12, 100230, 'SEDL', '0000012', '2010-12-31 17:00:00'),
    (49, 100999, 'TICK', 'QPSX', '2011-01-20 08:00:00'),
    (50, 101000, 'CUSP', '000050CC3', '2011-05-02 10:15:00'),
    (63, 101200, 'ISIN', 'XS000063DD41', '2011-05-03 11:45:00');

-- Sybase's catalog of user tables (U), views (V) and procedures (P), which JDBCService.getTables,
-- getViews and getFunctions read.
CREATE VIEW sysobjects AS
    SELECT TABLE_NAME AS name, CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'U' END AS type
        FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME <> 'sysobjects'
    UNION ALL
    SELECT ROUTINE_NAME, 'P' FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = 'PUBLIC';
