/*
 * Base for per-column readers: setParams binds the target table, result set and zero-based column,
 * then read stores one row's cell.
 */
package com.renvetro.dna.data.jdbc;

import com.renvetro.dna.data.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class FieldReader  {
	
	protected Table table;
	protected ResultSet rs;
	protected int col;
	
	public void setParams(Table table, ResultSet rs, int col) {
		this.table = table;
		this.rs = rs;
		this.col = col;
	}
	
	public abstract void read(int row)throws SQLException;
}
