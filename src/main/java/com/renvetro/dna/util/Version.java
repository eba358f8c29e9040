package com.renvetro.dna.util;

import java.util.logging.Logger;

/**
 * Class responsible for holding version information and comparing against other versions
 */
public class Version {
	
	/**
	 * The version components.
	 */
	public final static String VERSION_MAJOR = "3";
	public final static String VERSION_MINOR = "2";
	public final static String VERSION_BUGFIX = "C0";
	private static Logger logger = Logger.getLogger(Version.class.getName());
	private static Version instance = null;
	private boolean versionPrinted = false;	
	
	public final static String VERSION = VERSION_MAJOR 
				+ '.' + VERSION_MINOR 
				+ '_' + VERSION_BUGFIX;
	
  /**
   * Display version information.
   * The version is printed only once.
   */
	public synchronized void DisplayVersion(){
		if (!versionPrinted) {
			logger.info("DNA version - " + VERSION);
			versionPrinted = true;
		}
	}
	
	public synchronized static Version getInstance() {
		if (instance == null) {
			instance = new Version();
		}
		return instance;
	}
	
	private Version() {
	}
	
	public static boolean isExactMatch(final String major, final String minor, final String bugfix) {
		
    final int m = VERSION_MAJOR.compareToIgnoreCase(major);
  	final int n = VERSION_MINOR.compareToIgnoreCase(minor);
  	final int b = VERSION_BUGFIX.compareToIgnoreCase(bugfix);
  	
  	return m == 0 && n == 0 && b == 0;
	}
	
	public static boolean isBackwardsCompatibleWith(final String major, final String minor, final String bugfix) {
		
    final int m = VERSION_MAJOR.compareToIgnoreCase(major);
  	final int n = VERSION_MINOR.compareToIgnoreCase(minor);
  	final int b = VERSION_BUGFIX.compareToIgnoreCase(bugfix);

  	// check major
  	if (m < 0) // behind...
  		return false;
  	if (m > 0) // ahead...
  		return true;

  	// check minor
  	if (n < 0) // behind...
  		return false;
  	if (n > 0) // ahead...
  		return true;

  	// check bugfix
  	if (b < 0) // behind...
  		return false;

  	return true; // exact match or ahead...
	}
}
