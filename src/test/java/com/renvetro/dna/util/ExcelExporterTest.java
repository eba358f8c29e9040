/*
 * Builds a small table with a primary index and exports it twice with one exporter, once to each
 * of two files. The files must be identical, the index column's header bold, body rows alternating
 * class e and o, a null cell empty and a char array printed as text. A second test builds a sheet
 * by calling start, addRow, the cell calls and finish in order, and checks that markup in cells is
 * escaped.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.dna.data.BaseIndexTable;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelExporterTest {

	@Test
	void exportsTheSameSheetTwice(@TempDir Path dir) throws Exception {
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("sym", new String[0]);
		t.addColumn("name", new Object[0]);
		t.addColumn("px", new double[0]);
		// Only the indexed column's header cell is wrapped in STRONG.
		t.setPrimaryIndex("sym");
		t.append(new Object[] {"IBM", "Intl".toCharArray(), 1.5});
		// A char array prints as its text and null as an empty cell.
		t.append(new Object[] {"GE", null, 2.5});
		ExcelExporter exporter = new ExcelExporter();
		// Reusing the exporter must not carry the first export into the second, which the equality
		// check below proves.
		for (String name : new String[] {"a.xls", "b.xls"}) {
			exporter.processTable(t);
			exporter.saveAs(dir.resolve(name).toString());
		}
		String sheet = Files.readString(dir.resolve("a.xls"));
		assertEquals(sheet, Files.readString(dir.resolve("b.xls")));
		assertTrue(sheet.contains("<TR CLASS=header><TD><STRONG>sym</STRONG></TD><TD>name</TD><TD>px</TD></TR></THEAD>"), sheet);
		assertTrue(sheet.contains("<TR CLASS=e><TD>IBM</TD><TD>Intl</TD><TD>1.5</TD></TR><TR CLASS=o><TD>GE</TD><TD></TD><TD>2.5</TD></TR></TBODY>"), sheet);
		assertTrue(sheet.endsWith("</TABLE>"));
	}

	@Test
	void markupInCellsIsEscaped() {
		ExcelExporter exporter = new ExcelExporter();
		exporter.start();
		// addRow(true) opens the header row inside THEAD and addRow(false) opens a body row;
		// addCell with true wraps the cell in STRONG.
		exporter.addRow(true);
		exporter.addHeaderCell("a<b", false);
		exporter.addRow(false);
		exporter.addCell("x & <y>", true);
		exporter.finish();
		assertTrue(exporter.getContent().contains("<TD>a&lt;b</TD></TR></THEAD>"), exporter.getContent());
		assertTrue(exporter.getContent().contains("<TD><STRONG>x &amp; &lt;y&gt;</STRONG></TD></TR></TBODY>"), exporter.getContent());
	}
}
