package com.renvetro.dna.util;

/**
 * Properties that are used when Dna Java API is configured and bootstrapped
 */
public interface DnaProperties {

	// Services

	// Heartbeat interval

	/**
	 * Heartbeat interval system property string. This property serves to set heartbeat interval in seconds, decimal
	 * values are accepted (e.g. 10.5 seconds)
	 */
	String HEARTBEAT_INTERVAL_PROPERTY = "dna.service.heartbeat.interval";

	/**
	 * Default heartbeat interval: 5 seconds
	 */
	String HEARTBEAT_INTERVAL_DEFAULT = "5.000";

	/**
	 * Heartbeat interval [in seconds]. Decimal values are accepted (e.g. 10.5 seconds)
	 */
	double HEARTBEAT_INTERVAL_VALUE = Double.parseDouble(System.getProperty(HEARTBEAT_INTERVAL_PROPERTY, HEARTBEAT_INTERVAL_DEFAULT));

	// Service port range

	/**
	 * Service port range minimum system property string
	 */
	String SERVICE_PORT_RANGE_MIN_PROPERTY = "dna.service.port_range.min";

	/**
	 * Default Service port range minimum value
	 */
	String SERVICE_PORT_RANGE_MIN_DEFAULT = "4444";

	/**
	 * Service port range minimum value
	 */
	int SERVICE_PORT_RANGE_MIN_VALUE = Integer.parseInt(System.getProperty(SERVICE_PORT_RANGE_MIN_PROPERTY, SERVICE_PORT_RANGE_MIN_DEFAULT));

	/**
	 * Service port range maximum system property string
	 */
	String SERVICE_PORT_RANGE_MAX_PROPERTY = "dna.service.port_range.max";

	/**
	 * Default Service port range maximum value
	 */
	String SERVICE_PORT_RANGE_MAX_DEFAULT = "5555";

	/**
	 * Service port range maximum value
	 */
	int SERVICE_PORT_RANGE_MAX_VALUE = Integer.parseInt(System.getProperty(SERVICE_PORT_RANGE_MAX_PROPERTY, SERVICE_PORT_RANGE_MAX_DEFAULT));

	// Data

	// Table serialization format

	/**
	 * System property string for table data encoding format
	 */
	String TABLE_ENCODING_FORMAT_PROPERTY = "dna.data.table.encoding.format";

	/**
	 * Default encoding format for service tables: "table"
	 */
	String TABLE_ENCODING_FORMAT_DEFAULT = "table";

	/**
	 * Serialization format for service tables
	 */
	String TABLE_ENCODING_FORMAT_VALUE = System.getProperty(TABLE_ENCODING_FORMAT_PROPERTY, TABLE_ENCODING_FORMAT_DEFAULT);

	// Connection attempts

	/**
	 * Max connection attempts system property string. Specifies number of attempts when connection to DNA server is
	 * tried.
	 */
	String DNA_MAX_CONNECTION_ATTEMPTS_PROPERTY = "dna.connection.maxAttempts";

	/**
	 * Default number of maximum connection attempts: "2"
	 */
	String DNA_MAX_CONNECTION_ATTEMPTS_DEFAULT = "2";

	/**
	 * Number of maximum connection attempts
	 */
	int DNA_MAX_CONNECTION_ATTEMPTS_VALUE = Integer.parseInt(System.getProperty(DNA_MAX_CONNECTION_ATTEMPTS_PROPERTY, DNA_MAX_CONNECTION_ATTEMPTS_DEFAULT));

	// Minimal interval between two consecutive connection attempts [in milliseconds]

	/**
	 * Minimal interval between two consecutive connection attempts [in milliseconds]; system property string
	 */
	String DNA_CONNECTION_THROTTLE_INTERVAL_PROPERTY = "dna.connection.throttleInterval";

	/**
	 * Minimal interval between two consecutive connection attempts [in milliseconds] default value: 3000
	 */
	String DNA_CONNECTION_THROTTLE_INTERVAL_DEFAULT = "3000";

	/**
	 * Minimal interval between two consecutive connection attempts [in milliseconds]
	 */
	long DNA_CONNECTION_THROTTLE_INTERVAL_VALUE = Long.parseLong(System.getProperty(DNA_CONNECTION_THROTTLE_INTERVAL_PROPERTY,
			DNA_CONNECTION_THROTTLE_INTERVAL_DEFAULT));

	// String interning parameters

	/**
	 * Should intern strings flag system property string
	 */
	String DNA_INTERN_STRING_PROPERTY = "dna.intern_strings";

	/**
	 * If Java API performs interning of strings received from server by default
	 */
	String DNA_INTERN_STRING_DEFAULT = "true";

	/**
	 * Should intern strings flag for the Dna API
	 */
	boolean DNA_INTERN_STRING_VALUE = Boolean.parseBoolean(System.getProperty(DNA_INTERN_STRING_PROPERTY, DNA_INTERN_STRING_DEFAULT));

	// Should this client support server to look up client names

	/**
	 * System property string for "Reverse look-up client" flag
	 */
	String REVERSE_LOOKUP_CLIENT_PROPERTY = "dna.service.reverseLookupClient";

	/**
	 * "Reverse look-up client" flag, false by default
	 */
	boolean REVERSE_LOOKUP_CLIENT_VALUE = Boolean.parseBoolean(System.getProperty(REVERSE_LOOKUP_CLIENT_PROPERTY, Boolean.toString(false)));

	// Discovery timeout

	/**
	 * Discovery timeout system property string. Specifies maximum timeout in seconds for discovery
	 */
	String DISCOVERY_TIMEOUT_PROPERTY = "dna.discovery.timeout";

	/**
	 * Default discovery timeout in seconds: 1 second
	 */
	String DISCOVERY_TIMEOUT_DEFAULT = "1";

	/**
	 * Discovery timeout in seconds
	 */
	int DISCOVERY_TIMEOUT_VALUE = Integer.parseInt(System.getProperty(DISCOVERY_TIMEOUT_PROPERTY, DISCOVERY_TIMEOUT_DEFAULT));

	// Connection keep-alive for server

	/**
	 * System property string for server connection keep-alive flag
	 */
	String DNA_SERVICE_CONNECTION_KEEPALIVE_PROPERTY = "dna.service.connection.keepalive";

	/**
	 * "Keep-alive" flag default value for connecting to service, as string: "false"
	 */
	String DNA_SERVICE_CONNECTION_KEEPALIVE_DEFAULT = "false";

	/**
	 * "Keep-alive" flag value for connecting to service
	 */
	boolean DNA_SERVICE_CONNECTION_KEEPALIVE_VALUE = Boolean.parseBoolean(System.getProperty(DNA_SERVICE_CONNECTION_KEEPALIVE_PROPERTY, DNA_SERVICE_CONNECTION_KEEPALIVE_DEFAULT));

	// Connection keep-alive for clients

	/**
	 * System property string for client connection keep-alive flag
	 */
	String DNA_CLIENT_CONNECTION_KEEPALIVE_PROPERTY = "dna.client.connection.keepalive";

	/**
	 * "Keep-alive" flag default value for connecting to clients, as string: "false"
	 */
	String DNA_CLIENT_CONNECTION_KEEPALIVE_DEFAULT = "false";

	/**
	 * "Keep-alive" flag value for connecting to clients
	 */
	boolean DNA_CLIENT_CONNECTION_KEEPALIVE_VALUE = Boolean.parseBoolean(System.getProperty(DNA_CLIENT_CONNECTION_KEEPALIVE_PROPERTY, DNA_CLIENT_CONNECTION_KEEPALIVE_DEFAULT));

	/*
	 * Heart beat cache refresh interval (in seconds)
	 */
	String DNA_HB_CACHE_REFRESH_INTERVAL = "dna.hb.cache.refresh.interval";

	/**
	 * Whole seconds only. Unlike HEARTBEAT_INTERVAL_VALUE, which is parsed with
	 * Double.parseDouble, none of the heartbeat cache values accepts decimals.
	 */
	String DNA_HB_CACHE_REFRESH_INTERVAL_DEFAULT = "300"; // 5 minutes

	/**
	 * Like every *_VALUE constant here, this is read once, when the interface is first
	 * initialized, so setting the property afterwards has no effect. A value Long.parseLong
	 * rejects, such as "300.0" or "5m", throws during initialization. That failure shows up as
	 * ExceptionInInitializerError on first use of any field that is not a compile-time constant.
	 * The plain String constants stay readable because they are not read through initialization.
	 */
	long DNA_HB_CACHE_REFRESH_INTERVAL_VALUE = Long.parseLong(System.getProperty(DNA_HB_CACHE_REFRESH_INTERVAL, DNA_HB_CACHE_REFRESH_INTERVAL_DEFAULT));

	/*
	 * Heart beat cache refresh intra-delay (in seconds)
	 */
	String DNA_HB_CACHE_REFRESH_INTRA_DELAY = "dna.hb.cache.refresh.intra.delay";

	String DNA_HB_CACHE_REFRESH_INTRA_DELAY_DEFAULT = "2"; // 2 seconds

	/**
	 * No range check is made, so zero or a negative number is passed on as given.
	 */
	long DNA_HB_CACHE_REFRESH_INTRA_DELAY_VALUE = Long
			.parseLong(System.getProperty(DNA_HB_CACHE_REFRESH_INTRA_DELAY, DNA_HB_CACHE_REFRESH_INTRA_DELAY_DEFAULT));

	/*
	 * Heart beat cache refresh maximum total discovery time (in seconds)
	 */
	String DNA_HB_CACHE_REFRESH_DISCO_MAXTIME = "dna.hb.cache.refresh.discovery.maxtime";

	/**
	 * Has the same default as the intra-delay but is read from its own property, so the two can be
	 * set independently.
	 */
	String DNA_HB_CACHE_REFRESH_DISCO_MAXTIME_DEFAULT = "2"; // 2 seconds

	/**
	 * Follows the same read-once, whole-number parsing as the refresh interval above.
	 */
	long DNA_HB_CACHE_REFRESH_DISCO_MAXTIME_VALUE = Long
			.parseLong(System.getProperty(DNA_HB_CACHE_REFRESH_DISCO_MAXTIME, DNA_HB_CACHE_REFRESH_DISCO_MAXTIME_DEFAULT));

}
