// Stand-in for the Sybase jConnect and Netezza JDBC drivers (Maven Central serves neither), and for
// the SQL Server and Oracle servers the real drivers would reach: accepts the URL forms the
// client.jdbc services build and connects to the H2 database served by stubs.jdbc.DatabaseServer at
// that host and port. Loading the class registers it with DriverManager; the SQL Server and Oracle
// kinds get it with -Djdbc.drivers=stubs.jdbc.StandInDriver (DriverManager tries the real driver
// first, which fails on the H2 port, then this one).
// Oracle: prepareCall gives an oracle.jdbc.OracleCallableStatement. H2 has no cursor parameters, so a
// parameter registered as OracleTypes.CURSOR is passed to the H2 alias as null, and getCursor returns
// the result set the alias returns.
package stubs.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

public class StandInDriver implements Driver {
	/** host, port and database of each vendor form; the last one is Oracle's */
	private static final Pattern[] URLS = {
		Pattern.compile("jdbc:sybase:Tds:([^:/]+):(\\d+)/(\\w+)"),
		Pattern.compile("jdbc:sqlserver://([^:;]+):(\\d+);databaseName=(\\w+)"),
		Pattern.compile("jdbc:netezza://([^:/]+):(\\d+)/(\\w+)"),
		Pattern.compile("jdbc:oracle:thin:@//([^:/]+):(\\d+)/(\\w+)"),
	};

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Matcher match(String url) {
		for (Pattern p : URLS) {
			Matcher m = p.matcher(url == null ? "" : url);
			if (m.matches())
				return m;
		}
		return null;
	}

	@Override
	public boolean acceptsURL(String url) {
		return match(url) != null;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = match(url);
		if (m == null)
			return null;
		String h2 = "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:" + m.group(3);
		// null user and password come as absent properties; H2 then logs in as "" with no password
		Connection c = org.h2.Driver.load().connect(h2, info == null ? new Properties() : info);
		return m.pattern() == URLS[URLS.length - 1] ? oracle(c) : c;
	}

	private static Connection oracle(Connection h2) {
		return (Connection) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object r = call(h2, method, args);
					return "prepareCall".equals(method.getName()) ? cursorCall((CallableStatement) r) : r;
				});
	}

	private static OracleCallableStatement cursorCall(CallableStatement h2) {
		InvocationHandler handler = (proxy, method, args) -> {
			if ("registerOutParameter".equals(method.getName()) && args.length >= 2 && Integer.valueOf(OracleTypes.CURSOR).equals(args[1])) {
				h2.setNull((Integer) args[0], Types.NULL);
				return null;
			}
			if ("getCursor".equals(method.getName()))
				return h2.getResultSet();
			if (!method.getDeclaringClass().isInstance(h2))
				throw new SQLFeatureNotSupportedException(method.getName() + " is not supported by the Oracle stand-in");
			return call(h2, method, args);
		};
		return (OracleCallableStatement) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(),
				new Class<?>[] { OracleCallableStatement.class }, handler);
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
