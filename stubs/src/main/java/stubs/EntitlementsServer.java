/*
 * Stand-in for the sign-in/entitlements service (ENTITLEMENTS_SERVICE), which this project does not
 * hold. It is hosted with the project's own server.Service and answers, from a users/rights
 * properties file (stubs/entitlements.properties):
 *   authenticate[user;password]           true when <user>.password matches
 *   getUserEntl[appId;`user;`service]     table subservice/entitlement/entlValue (strings): the row
 *                                         ("*";"superuser";"true") when <user>.superuser=true, and
 *                                         (f;"EXECUTE";"true") for each f in <user>.execute.<service>
 *   isDACSEntitled[`user;`exch;`codes]    true when every code is in <user>.dacs.<exch>
 * The application id is not used.
 *
 * Usage: java -Ddnatransports.cfg=config/dnatransports.cfg [-DEntlServiceName=NAME] stubs.EntitlementsServer [env] [file]
 *        (defaults dev1 and stubs/entitlements.properties); heartbeats on the env's first transport.
 */
package stubs;

import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.util.ConfigManager;
import com.renvetro.dna.util.c;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EntitlementsServer {
	private final Properties rights;

	public EntitlementsServer(Properties rights) {
		this.rights = rights;
	}

	/** Registers authenticate, getUserEntl and isDACSEntitled on the service. */
	public Service register(Service service) {
		service.registerFunction(new BaseFunctionHandler("authenticate", "checks a password", "authenticate[user;password]") {
			public Object function(Service s, String f, Object[] args, boolean r) {
				String pwd = rights.getProperty(str(args[0]) + ".password");
				return pwd != null && pwd.equals(str(args[1]));
			}
		});
		service.registerFunction(new BaseFunctionHandler("getUserEntl", "rights of a user on a service",
				"getUserEntl[appId;`user;`service]") {
			public Object function(Service s, String f, Object[] args, boolean r) {
				return userEntl(str(args[1]), str(args[2]));
			}
		});
		service.registerFunction(new BaseFunctionHandler("isDACSEntitled", "market data rights of a user",
				"isDACSEntitled[`user;`exch;`codes]") {
			public Object function(Service s, String f, Object[] args, boolean r) {
				List<String> allowed = list(str(args[0]) + ".dacs." + str(args[1]));
				Object codes = args[2];
				for (String code : codes instanceof String[] ? (String[]) codes : new String[] { str(codes) }) {
					if (!allowed.contains(code)) {
						return false;
					}
				}
				return true;
			}
		});
		return service;
	}

	c.Flip userEntl(String user, String service) {
		List<Object> sub = new ArrayList<Object>(), entl = new ArrayList<Object>(), value = new ArrayList<Object>();
		if (Boolean.parseBoolean(rights.getProperty(user + ".superuser"))) {
			sub.add("*".toCharArray());
			entl.add("superuser".toCharArray());
			value.add("true".toCharArray());
		}
		for (String function : list(user + ".execute." + service)) {
			sub.add(function.toCharArray());
			entl.add("EXECUTE".toCharArray());
			value.add("true".toCharArray());
		}
		return new c.Flip(new c.Dict(new String[] { "subservice", "entitlement", "entlValue" },
				new Object[] { sub.toArray(), entl.toArray(), value.toArray() }));
	}

	private List<String> list(String key) {
		List<String> items = new ArrayList<String>();
		for (String item : rights.getProperty(key, "").split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/** A symbol arrives as a String, a q string as a char[]. */
	private static String str(Object x) {
		return x instanceof char[] ? new String((char[]) x) : String.valueOf(x);
	}

	public static void main(String[] args) throws Exception {
		String env = args.length > 0 ? args[0] : "dev1";
		Properties rights = new Properties();
		try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/entitlements.properties")) {
			rights.load(in);
		}
		ConfigManager.getInstance().loadConfig();
		ConfigManager.getInstance().initTransports(env);
		ConfigManager.getInstance().setDefaultTransportByEnv(env);
		new EntitlementsServer(rights).register(new Service(System.getProperty("EntlServiceName", "ENTITLEMENTS_SERVICE"))).start();
		Thread.currentThread().join();
	}
}
