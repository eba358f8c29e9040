// Stand-in for the Sybase ASE, SQL Server, Netezza and Oracle database servers: an H2 TCP server on
// loopback serving in-memory H2 databases, each made from an SQL script whose file name without ".sql"
// names the database (the script creates the users that log in, its tables, stored procedures as H2
// aliases and any catalog views). StandInDriver connects the vendor URLs to it.
// Run: java stubs.jdbc.DatabaseServer port script.sql...  (runs until killed)
package stubs.jdbc;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class DatabaseServer {
	private static final Logger logger = Logger.getLogger(DatabaseServer.class.getName());

	static {
		// listen on loopback only (read by H2 when its classes load; remote clients are refused anyway)
		if (System.getProperty("h2.bindAddress") == null)
			System.setProperty("h2.bindAddress", "127.0.0.1");
	}

	private final Server server;

	private DatabaseServer(Server server) {
		this.server = server;
	}

	/** Starts serving on 127.0.0.1:port (0 picks a free port); remote clients cannot create databases. */
	public static DatabaseServer start(int port) throws SQLException {
		Server server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
		logger.info("Database stand-in listening on port " + server.getPort());
		return new DatabaseServer(server);
	}

	public int getPort() {
		return server.getPort();
	}

	/**
	 * Creates database name from script. Unquoted names keep the case they are written in and match
	 * any case; the owner gets a random password, so only the users the script creates log in.
	 */
	public void create(String name, Reader script) throws SQLException {
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		Properties owner = new Properties();
		owner.setProperty("user", "owner");
		owner.setProperty("password", UUID.randomUUID().toString());
		try (Connection c = org.h2.Driver.load().connect(url, owner)) {
			RunScript.execute(c, script);
		}
		logger.info("Database " + name + " created");
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws SQLException, IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs.jdbc.DatabaseServer port script.sql...");
			System.exit(1);
		}
		DatabaseServer db = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String name = new File(args[i]).getName().replaceFirst("\\.sql$", "");
			try (Reader r = new FileReader(args[i])) {
				db.create(name, r);
			}
		}
	}
}
