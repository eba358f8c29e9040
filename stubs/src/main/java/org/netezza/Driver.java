// Stand-in for the Netezza JDBC driver class, which Maven Central does not serve: loading it
// registers stubs.jdbc.StandInDriver, which takes jdbc:netezza://host:port/db to the H2 stand-in.
package org.netezza;

import stubs.jdbc.StandInDriver;

public class Driver extends StandInDriver {
}
