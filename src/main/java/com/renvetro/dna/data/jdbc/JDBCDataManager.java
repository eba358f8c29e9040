package com.renvetro.dna.data.jdbc;

import com.renvetro.dna.data.DataManager;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.Table;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JDBCDataManager implements DataManager {

	/**
	 * The logger is named after the DataManager interface, not after this class.
	 */
	private static Logger logger = Logger.getLogger(DataManager.class.getName());
	
	private static DataManager instance = new JDBCDataManager();
	private JDBCDataManager() {}
	
	public static DataManager getInstance() {
		return instance;
	}
	@Override
	public IndexTable toIndexTable(Object data) {
		// OracleConnection hands back the cursor's ResultSet itself rather than a statement.
		if (! (data instanceof Statement || data instanceof ResultSet)) {
			throw new IllegalStateException("data is not a statement");
		}
		ResultSet rs = null;
		Statement stmt = data instanceof Statement ? (Statement)data : null;
		// Both rs and stmt are closed in finally, on success as well as failure, so JDBCTable has
		// to copy every row while it is being built. The caller's statement is closed afterwards.
		try {
			rs = stmt != null ? stmt.getResultSet() : (ResultSet)data;
			return new JDBCTable(rs);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			if (rs != null) try { rs.close(); } catch (SQLException ex) {;}
			if (stmt != null) try { stmt.close(); } catch (SQLException ex) {;}
		}
	}


	@Override
	public IndexTable[] toIndexTables(Object data) {
		if (! (data instanceof Statement)) {
			throw new IllegalStateException("data is not a statement");
		}
		ResultSet rs = null;
		Statement stmt = (Statement)data;
		ArrayList<IndexTable> tableList = new ArrayList<IndexTable>();
		// getMoreResults returns false at an update count as well as at the end; the end is where
		// getUpdateCount is -1 too. An SQLException there ends the loop and keeps the tables
		// gathered so far.
		try {
			do {
				try {
					// A result set that fails, including a null one for an update count, is logged
					// and skipped. The array can therefore hold fewer tables than the statement
					// produced.
					rs = stmt.getResultSet();
					tableList.add(new JDBCTable(rs));
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Failed to process result set", ex);
					//ignore and keep going
				}
			} while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
		} catch (SQLException ex) {
			//getMoreresults
			logger.log(Level.WARNING, "Failed to process result set", ex);
		} finally {
			// Closing the statement also closes any result set still open, and getMoreResults
			// closed the earlier ones.
			if (stmt != null) try { stmt.close(); } catch(SQLException ex) {;}
		}
		return tableList.toArray(new IndexTable[tableList.size()]);
	}
    @Override
    public Table toTable(Object data) {
            // This takes the same path as toIndexTable, so the statement is closed here too.
            return toIndexTable(data);
    }

	@Override
	public byte toByte(Object data) {
		//TODO: this is not supported, should never be here
		return 0;
	}
	@Override
	public char toChar(Object data) {
		//TODO: this is not supported, should never be here
		return 0;
	}
	@Override
	public Date toDate(Object data) {
		//TODO: this is not supported, should never be here
		return null;
	}
	@Override
	public double toDouble(Object data) {
		//TODO: this is not supported, should never be here
		return 0;
	}
	@Override
	public float toFloat(Object data) {
		//TODO: this is not supported, should never be here
		return 0;
	}
	@Override
	public int toInt(Object data) {
		// Reads column 1 of the current row without moving the cursor. An argument that is not a
		// ResultSet throws ClassCastException.
		ResultSet result = (ResultSet)data;
		try {
			// JDBC column indexes start at 1
			return result.getInt(1);
		} catch (SQLException ex) {
			// Integer.MIN_VALUE comes back on any SQLException, so callers can't tell it from a
			// stored value equal to it.
			return Integer.MIN_VALUE;
		}
	}
	@Override
	public long toLong(Object data) {
		//TODO: this is not supported, should never be here
		return 0;
	}
	@Override
	public Object toObject(Object data) {
		//TODO: this is not supported, should never be here
		return null;
	}
	@Override
	public short toShort(Object data) {
		//TODO: this is not supported, should never be here
		return 0;
	}
	@Override
	public String toString(Object data) {
		//TODO: this is not supported, should never be here
		return null;
	}
	@Override
	public Time toTime(Object data) {
		//TODO: this is not supported, should never be here
		return null;
	}
	@Override
	public Timestamp toTimestamp(Object data) {
		//TODO: this is not supported, should never be here
		return null;
	}

}
