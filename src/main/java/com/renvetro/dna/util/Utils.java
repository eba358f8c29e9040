package com.renvetro.dna.util;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.UniqueIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Properties;
import java.util.logging.Logger;

public class Utils {

	private final static Logger logger = Logger.getLogger(Utils.class.getName());
	
	public static final int[] EMPTY_INT_ARRAY = new int[0];
	
	/**
	 * Object that stands in for a null key.
	 */
	public static final Object NULL_KEY = "_____";
	
	/**
	 * Creates a new array of type int and of the length passed. 
	 * Each element in the array will contain it's index.
	 * This method is useful when creating sets, joins, etc - when the entire result should
	 * be either returned or used based on a selected index. 
	 * @param n = requested array length
	 * @return a new array of type int and of the length passed where each element
	 * contains it's index.
	 */
	public static final int[] createIndexArray(final int n) {
		return createIndexArray(n, 0);
	}

	/**
	 * Creates a new array of type int and of the length passed. 
	 * Each element in the array will contain it's index plus the offset passed (if any).
	 * This method is useful when creating sets, joins, etc - when the entire result should
	 * be either returned or used based on a selected index. 
	 * @param n = requested array length
	 * @param offset = offset to add to the value of each element (for example - 1 would add 1 to the value 
	 * of each element in the array - rendering the values to be idx+1)   
	 * @return a new array of type int and of the length passed where each element
	 * contains it's index plus the offset value passed (if any).
	 */
	public static final int[] createIndexArray(final int n, final int offset) {
		final int[] indexes = new int[n];
		for (int i = 0; i < n; i++)
			indexes[i] = i + offset;
		return indexes;
	}

	/**
	 * Writes the contents of the array passed to string buffer passed
	 * @param buf =StringBuffer to write the string representation to
	 * @param oa = input array (or any Object - but this implementation is for arrays 
	 */
	public static void writeObjectArrayToString(final StringBuffer buf, final Object oa) {
		if (!oa.getClass().isArray()) {
			return;
		}
		
		buf.append('(');
		final int length = Array.getLength(oa);
		for (int i = 0; i < length; i++) {
			final Object o = Array.get(oa, i);
			if (o != null) {
				if (o.getClass().isArray()) {
					writeObjectArrayToString(buf, o);
				}
				else {
					buf.append(o.toString());
				}
			}
			buf.append(", ");
		}
		if (length > 0) {
			// drop the trailing ", " separator
			buf.delete(buf.length()-2, buf.length());
		}
		buf.append(')');
	}
	
	/**
	 * Copies an array from the input index to the end index. Sub-array is created (does not copy in place)
	 * @param array = input array (or any Object but this implementation is for array)
	 * @param from = from index in the input array
	 * @param to = up to index exclusive in the input array
	 * @return a new array object containing the values in the selected range. 
	 */
	public static Object copyOfRange(final Object array, final int from, final int to) {
		if (!array.getClass().isArray()) {
			throw new IllegalStateException("array is not array");
		}
		final int length = to - from;
		final Object newArr = Array.newInstance(array.getClass().getComponentType(), length);
		System.arraycopy( array, from, newArr, 0, length );
		return newArr;
	}
	
	/**
	 * Checks if input string is null or empty (includes whitespaces)
	 * @param s = string whose value to be evaluated 
	 * @return true if the input string is null or whitespace only (blank), false if not
	 */
	public static boolean isNullOrEmpty(final String s) {
		return s == null || s.trim().isEmpty();
	}
	
	/**
	 * loads properties in file which can be encrypted.
	 * @param sysPropertyForFileName = name of the system property that holds the properties file name.
	 * @return Properties instance if properties file exists. Throws illegal state exception if it does not exist.
	 */
	public static Properties loadPropertiesFile(String sysPropertyForFileName) {
		final String propsFileName = System.getProperty(sysPropertyForFileName);
		if (isNullOrEmpty(propsFileName)) {
			throw new IllegalStateException(
					"Required properties file must be defined using system property [" + sysPropertyForFileName + "]!");
		}

		final File pf = new File(propsFileName);
		if (!(pf.exists() && pf.canRead())) {
			throw new IllegalStateException(
					"Service properties file [" + propsFileName + "] does not exist or can not be read!");
		}

		final Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(pf.getAbsolutePath())) {
			logger.info("Loading properties from [" + pf.getAbsolutePath() + "]...");
			props.load(new DecryptionPropSubstInputStream(in, 1024 * 100));
		} catch (IOException e) {
			throw new IllegalStateException("Problem reading data from properties file [" + pf.getAbsolutePath() + "]");
		}
		logger.info("Loaded " + props.size() + " properties from [" + pf.getAbsolutePath() + "]");
		return props;
	}
	
	public static BaseIndexTable fromTableSchema(final Table t) throws Exception {
		final BaseIndexTable bit = new BaseIndexTable();
		for(final String c : t.getColumnNames()) {
			final Class<? extends Object> cls =  t.getColumn(t.getColumnIndex(c)).getClass();
			bit.addColumn(c, Array.newInstance(cls.isArray() ? cls.getComponentType() : cls, 0));
		}
		final Index primary = t instanceof IndexTable ? ((IndexTable) t).getPrimaryIndex() : null;
		if (primary instanceof UniqueIndex) {
			bit.setPrimaryIndex(((UniqueIndex) primary).getKeys());
		}
		return bit;
	}
	
	public static String getExtendedException(Exception e) {
		final StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] enlist(final Class<T> type, Object val) {

		if (val.getClass().isArray()) {
			return (T[]) val;
		}
		
		final Object arr = Array.newInstance(type, 1);
		Array.set(arr, 0, val);
		return (T[]) arr;
	}

	/**
	 * given an input object it will convert it to String if it's a char-array or
	 * string, or returns null in any other case
	 * @param val = input object to convert
	 * @return a string object representing the data. Null for unsupported input
	 */
	public static String toSym(final Object val) {
	
		if (val instanceof String) {
			return (String)val;
		}

		if (val instanceof char[]) {
			return new String((char[])val);
		}

		return null;
	}

	/**
	 * Converts the input object to a string list. A string or char array is converted
	 * to a string list with one element. Object arrays are converted to a string array
	 * holding each element converted by toSym (null for elements that are not strings
	 * or char arrays). 
	 * Null if input is not supported
	 * @param val = input object 
	 * @return the input object converted as a string list.
	 */
	public static String[] toSymList(final Object val) {

		if (val instanceof char[]) {
			return enlist(String.class, toSym(val));
		}

		if (val instanceof String) {
			return enlist(String.class, val);
		}

		if (val instanceof Object[]) {
			final Object[] items = (Object[])val;
			final String[] result = new String[items.length];
			for(int i=0 ; i<items.length ; i++) {
				result[i] = toSym(items[i]);
			}
			return result; 
		}
		
		return null;
	}
}
