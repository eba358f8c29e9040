package com.renvetro.dna.util;

/**
 * Works on positions rather than elements; implementations look up the elements themselves.
 */
public interface DelegatedComparator {

	/**
	 * Compares indexes in underlying list of objects which support comparison and sort, such as Lists and Arrays
	 * 
	 * @return negative number, if object at index1 is less at index2; 0, if two objects are equal, or positive number
	 *         if object at index1 is greater than that at index2
	 */
	int compare(int i1, int i2);

}
