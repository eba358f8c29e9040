// Stand-in for Sybase jConnect 7's driver class, which Maven Central does not serve: loading it
// registers stubs.jdbc.StandInDriver, which takes jdbc:sybase:Tds:host:port/db to the H2 stand-in.
package com.sybase.jdbc4.jdbc;

import stubs.jdbc.StandInDriver;

public class SybDriver extends StandInDriver {
}
