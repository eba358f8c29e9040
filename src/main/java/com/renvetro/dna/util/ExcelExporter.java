/*
 * Builds an HTML table in a StringBuilder, with CSS classes that carry row colours and
 * mso-number-format cell formats, for saving as an .xls file. Calls must follow start, then header
 * rows with addRow(true) and addHeaderCell, then body rows with addRow(false) and the add*Cell
 * methods, then finish. The shared flags make the builder throw when this order is broken.
 * processTable runs the whole sequence for a Table. The result is read back with getContent, or
 * written out by saveAs, openExportedFile or saveToFile.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.data.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ExcelExporter {
	public static final String STRONG_HEADER = "<STRONG>";
	public static final String STRONG_TRAILER = "</STRONG>";
	public static final String TD_HEADER = "<TD>";
	public static final String TD_DATE_HEADER = "<TD CLASS=d>";
	public static final String TD_DATETIME_HEADER = "<TD CLASS=z>";
	public static final String TD_TIME_HEADER = "<TD CLASS=t>";
	public static final String TD_TRAILER = "</TD>";
	public static final String TR_CLASS_HEADER = "<TR CLASS=header>";
	public static final String TR_CLASS_ODD = "<TR CLASS=o>";
	public static final String TR_CLASS_EVEN = "<TR CLASS=e>";
	public static final String TR_TRAILER = "</TR>";
	public static final String EOL = System.getProperty("line.separator");
	/**
	 * Defines background colours for the o (odd), e (even) and header row classes. Also defines
	 * number formats for classes t, d and z, which the time, date and timestamp cell tags use.
	 */
	public static final String STYLES = "<STYLE TYPE=\"text/css\">" + EOL + "<!--" + EOL + ".o, .o TD, .o TH" + EOL
			+ "{" + EOL + "background-color:#DDDDDD;" + EOL + "}" + EOL + ".e, .e TD, .e TH" + EOL + "{" + EOL
			+ "background-color:white;" + EOL + "}" + EOL + ".header, .header TD, .header TH" + EOL + "{" + EOL
			+ "background-color:gray;" + EOL + "color:black;" + EOL + "}" + EOL + ".t" + EOL
			+ "{mso-number-format:\"hh\\:mm\\:ss\\.000\";}"
			+ EOL + ".d" + EOL + "{mso-number-format:\"yyyy\\\\\\.mm\\\\\\.dd\";}" + EOL + ".z" + EOL
			+ "{mso-number-format:\"yyyy\\\\\\.mm\\\\\\.dd\\\\Thh\\:mm\\:ss\\.000\";}" + EOL + "-->" + EOL
			+ "</STYLE>" + EOL;
	public static final String TABLE_HEADER = "<TABLE RULES=GROUPS> " + EOL;
	public static final String TABLE_TRAILER = "</TABLE>";
	public static final String THEAD_HEADER = "<THEAD>" + EOL;
	public static final String THEAD_TRAILER = "</THEAD>" + EOL;
	public static final String TBODY_HEADER = "<TBODY>" + EOL;
	public static final String TBODY_TRAILER = "</TBODY>" + EOL;
	/**
	 * headerStarted and bodyStarted record which table sections have been opened. The cell methods
	 * and endRow rely on them. even picks the class of the next body row.
	 */
	private StringBuilder content = new StringBuilder();
	private boolean headerStarted = false;
	private boolean bodyStarted = false;
	private boolean even = true;

	/**
	 * Resets every field, so one exporter can build several tables in turn. Without this call the
	 * table tag and styles are never written.
	 */
	public void start() {
		content.setLength(0);
		headerStarted = bodyStarted = false;
		even = true;
		content.append(STYLES).append(TABLE_HEADER);
	}

	/**
	 * The endRow call closes the previous row once any section has started. The first body row
	 * closes an open THEAD and opens TBODY. Because even starts true, body rows alternate e, o, e,
	 * and so on.
	 */
	public void addRow(boolean header) {
		if (bodyStarted && header) {
			throw new IllegalArgumentException("Cannot add row when body is already started");
		}
		endRow();
		if (header) {
			if (!headerStarted) {
				content.append(THEAD_HEADER);
				headerStarted = true;
			}
			content.append(TR_CLASS_HEADER);
		} else {
			if (!bodyStarted) {
				if (headerStarted) {
					content.append(THEAD_TRAILER);
				}
				content.append(TBODY_HEADER);
				bodyStarted = true;
			}
			if (even) {
				content.append(TR_CLASS_EVEN);
			} else {
				content.append(TR_CLASS_ODD);
			}
			even = !even;
		}
	}

	/**
	 * Needs the header section opened by addRow(true), and no body rows yet.
	 */
	public void addHeaderCell(String value, boolean key) {
		if (bodyStarted) {
			throw new IllegalArgumentException("Can't add header cells when body is already started");
		} else if (!headerStarted) {
			throw new IllegalArgumentException("Must add a row before adding header cells");
		}
		content.append(TD_HEADER);
		if (key) {
			content.append(STRONG_HEADER);
		}
		content.append(escape(value));
		if (key) {
			content.append(STRONG_TRAILER);
		}
		content.append(TD_TRAILER);
	}

	/**
	 * Cell text is HTML: '&', '<' and '>' are written as entities so that the text shows as given.
	 */
	private static String escape(String value) {
		// '&' is replaced first, so the '&' inside the "&lt;" and "&gt;" produced next is not
		// escaped again.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Only checks that a body row was added at some point. It is shared by the plain, time, date
	 * and timestamp cells, which differ only in the opening tag.
	 */
	private final void addRawCell(String tdHeader, String value, boolean key) {
		if (!bodyStarted) {
			throw new IllegalArgumentException("Must add a row before adding body cells");
		}
		content.append(tdHeader);
		if (key) {
			content.append(STRONG_HEADER);
		}
		content.append(escape(value));
		if (key) {
			content.append(STRONG_TRAILER);
		}
		content.append(TD_TRAILER);
	}

	public void addCell(String value, boolean key) {
		addRawCell(TD_HEADER, value, key);
	}

	public void addTime(String time, boolean key) {
		addRawCell(TD_TIME_HEADER, time, key);
	}

	public void addDate(String date, boolean key) {
		addRawCell(TD_DATE_HEADER, date, key);
	}

	public void addTimestamp(String datetime, boolean key) {
		addRawCell(TD_DATETIME_HEADER, datetime, key);
	}

	/**
	 * Closes the last row, then closes whichever section is open. If no rows were added, only the
	 * styles and an empty table remain.
	 */
	public void finish() {
		endRow();
		if (bodyStarted) {
			content.append(TBODY_TRAILER);
		} else if (headerStarted) {
			content.append(THEAD_TRAILER);
		}
		content.append(TABLE_TRAILER);
	}

	private void endRow() {
		if (headerStarted || bodyStarted) {
			content.append(TR_TRAILER);
		}
	}

	/**
	 * The first nKeys columns are written in bold as keys. For example, with 3 columns and 1 key,
	 * only the first header cell is bold.
	 */
	public void processTable(Table table) {
		start();
		String[] columns = table.getColumnNames();
		int nKeys = table.getKeys().length;
		addRow(true);
		for (int i = 0; i < columns.length; i++) {
			addHeaderCell(columns[i], i < nKeys);
		}

		int nRows = table.getSize();
		for (int i = 0; i < nRows; i++) {
			addRow(false);
			for (int j = 0; j < columns.length; j++) {
				// Cells are read with the column index first and the row index second. A char[]
				// cell (a q string) is written as its text, a null cell as an empty one.
				Object value = table.get(j, i);
				addCell(value instanceof char[] ? new String((char[]) value) : value == null ? "" : value.toString(), false);
			}
		}
		finish();
	}

	public String getContent() {
		return content.toString();
	}

	public void saveAs(String filename) throws IOException {
		saveContent(new File(filename));
	}

	public String openExportedFile(String namePrefix, String extension) throws IOException {
		// The temp file goes to java.io.tmpdir and is deleted when the JVM exits. The Windows "cmd
		// /c start" command then opens it in the program associated with its extension.
		File temp = File.createTempFile(namePrefix, "." + extension, new File(System.getProperty("java.io.tmpdir")));
		temp.deleteOnExit();
		String filename = saveContent(temp);
		Runtime.getRuntime().exec("cmd /c start \"excel exporter\" /B \"" + filename + "\"");
		return filename;
	}

	/**
	 * The dialog has no parent window. Cancelling writes nothing. ".xls" is appended when the
	 * chosen name lacks it.
	 */
	public void saveToFile() throws IOException {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileFilter(new FileNameExtensionFilter("xls", "xls"));
		int result = chooser.showDialog(null, "Save");

		if (result == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getAbsolutePath();
			if (!fileName.endsWith(".xls")) {
				fileName = fileName.concat(".xls");
			}
			saveAs(fileName);
		}
	}

	/**
	 * Writes the content one character at a time through a buffered FileWriter, which uses the
	 * platform's default charset. Returns the absolute path for the caller to open or report.
	 */
	private String saveContent(File file) throws IOException {
		String filename = file.getAbsolutePath();

		FileWriter writer = new FileWriter(file);
		BufferedWriter bw = new BufferedWriter(writer);

		for (int i = 0; i < content.length(); i++) {
			bw.append(content.charAt(i));
		}

		bw.close();
		writer.close();

		return filename;
	}
}
