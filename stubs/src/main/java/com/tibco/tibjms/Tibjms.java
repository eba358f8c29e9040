// Stand-in for TIBCO EMS com.tibco.tibjms.Tibjms: the process-wide client settings that callers set.
// exceptionOnFTSwitch is honoured by TibjmsConnectionFactory's connections (ActiveMQ failover).
package com.tibco.tibjms;

public class Tibjms {
	private static volatile boolean exceptionOnFTSwitch;

	/** When true, a connection that fails over to another server reports it to its ExceptionListener. */
	public static void setExceptionOnFTSwitch(boolean value) {
		exceptionOnFTSwitch = value;
	}

	static boolean isExceptionOnFTSwitch() {
		return exceptionOnFTSwitch;
	}

	/**
	 * EMS refuses to close a connection or session from its own message callback unless this is set.
	 * ActiveMQ always allows it, so there is nothing to switch here.
	 */
	public static void setAllowCloseInCallback(boolean value) {
	}
}
