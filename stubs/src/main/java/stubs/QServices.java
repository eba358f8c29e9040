/*
 * Stand-in for the kdb+ q processes that the example programs call, which this project does not hold.
 * It hosts them with the project's own server.Service; their heartbeats say Type "Q" (server.Service
 * heartbeats as "JAVA", so the Type is set through the project's HeartbeatCallback hook). Services:
 *   DA.TimeSeries.Volsurface_Parametric_CDMI2  getParams[start;end;sym;volType;tenor]: one row per day
 *       from start to end, the sym's surface parameters at that tenor, computed from the arguments
 *   REUT_TAQ_RT  table trade (time sym price size ex), fed with random trades every interval and
 *       published to subscribers with PubSub.dna_publish. The server looks subscription functions up
 *       by name, so the recovery "{select from trade where sym in x}" and the filter
 *       "{select from y where sym in x}" the examples send are registered under these texts; and
 *       .dna.updateFilter[table;`filter`param!(f;p)], .dna.addFilter[table;syms] and
 *       .dna.removeFilter[table;syms] change the calling client's filter
 *   GUI_TEST_DEMO  table child (time parent id name value), fed and published alike; recovery "0#child"
 *   TAQ  discovered only (built-in functions)
 *   localhost, instance 5000  insert[`table;row] appends the row to table perf (id payload) and returns
 *       its index
 *   SANDBOX, USRETENTION, TEST  built-in functions only: the examples send them q source text that the
 *       server's parser cannot take, so they get the error the server code gives.
 *
 * Usage: java -Ddnatransports.cfg=config/dnatransports.cfg [-Dqservices.interval=ms] stubs.QServices [env] [name,...]
 *        (defaults dev1, all services, 1000 ms); heartbeats on the env's first transport.
 */
package stubs;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.discovery.HBCallbackMgr;
import com.renvetro.dna.discovery.HeartbeatCallback;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.server.func.PubSub;
import com.renvetro.dna.util.ConfigManager;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.c;

import java.sql.Time;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

public class QServices {
	private static Logger logger = Logger.getLogger(QServices.class.getName());

	public static final String[] NAMES = { "DA.TimeSeries.Volsurface_Parametric_CDMI2", "REUT_TAQ_RT",
			"GUI_TEST_DEMO", "TAQ", "localhost", "SANDBOX", "USRETENTION", "TEST" };
	static final String[] SYMS = { "MSFT", "IBM", "GOOG", "AAPL", "BAC", "DELL" };

	/** Ports of the services hosted here: their heartbeats get Type "Q". */
	private static final Set<Integer> ports = ConcurrentHashMap.newKeySet();
	private static boolean typeQInstalled = false;
	private static final Timer feed = new Timer("QServices feed", true);
	private static final Random random = new Random();

	/** Starts the named services (all of NAMES when none are named) on the default transport. */
	public static List<Service> start(String... names) throws Exception {
		List<Service> started = new ArrayList<Service>();
		for (String name : names.length == 0 ? NAMES : names) {
			Service s = new Service(name, "localhost".equals(name) ? "5000" : "");
			if (name.startsWith("DA.TimeSeries.Volsurface")) {
				s.registerFunction(new BaseFunctionHandler("getParams", "parameters of a vol surface per day",
						"getParams[start;end;sym;volType;tenor]") {
					public Object function(Service s, String f, Object[] args, boolean r) {
						return surfaceParams(args);
					}
				});
			} else if ("REUT_TAQ_RT".equals(name)) {
				taq(s);
			} else if ("GUI_TEST_DEMO".equals(name)) {
				demo(s);
			} else if ("localhost".equals(name)) {
				feedHandler(s);
			}
			typeQ(s.getPort());
			s.start();
			logger.info("Hosting q service " + name + " on port " + s.getPort());
			started.add(s);
		}
		return started;
	}

	private static synchronized void typeQ(int port) {
		ports.add(port);
		if (!typeQInstalled) {
			typeQInstalled = true;
			final HeartbeatCallback previous = HBCallbackMgr.getInstance().getHeartbeatCallback();
			HBCallbackMgr.getInstance().setHeartbeatCallback(new HeartbeatCallback() {
				public void onHeartbeat(Message hb) {
					if (previous != null) {
						previous.onHeartbeat(hb);
					}
					if (ports.contains(hb.get("Port"))) {
						hb.add("Type", "Q");
					}
				}
			});
		}
	}

	static BaseTable surfaceParams(Object[] args) {
		LocalDate from = day(args[0]), to = day(args[1]);
		String sym = str(args[2]), volType = str(args[3]);
		int tenor = Integer.parseInt(str(args[4]).trim());
		List<Object[]> rows = new ArrayList<Object[]>();
		// A level per sym, rising with the tenor, moved a little per day.
		double level = 0.15 + (sym.hashCode() & 0xff) / 1000.0;
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
			Random r = new Random(Objects.hash(sym, volType, tenor, d));
			double atm = level * (1 + 0.2 * Math.sqrt(tenor / 365.0)) * (1 + 0.05 * r.nextGaussian());
			rows.add(new Object[] { java.sql.Date.valueOf(d), sym, volType, tenor, atm,
					-0.1 * atm * (1 + 0.2 * r.nextGaussian()), 0.05 * atm * (1 + 0.2 * r.nextGaussian()) });
		}
		BaseTable t = table(new String[] { "date", "sym", "volType", "tenor", "atmVol", "skew", "convexity" },
				new Object[] { new java.sql.Date[0], new String[0], new String[0], new int[0], new double[0],
						new double[0], new double[0] });
		for (Object[] row : rows) {
			t.append(row);
		}
		return t;
	}

	private static void taq(Service s) {
		final BaseTable trade = table(new String[] { "time", "sym", "price", "size", "ex" },
				new Object[] { new Time[0], new String[0], new double[0], new int[0], new char[0] });
		s.getContext().put("trade", trade);
		final Map<String, Double> prices = new HashMap<String, Double>();
		publishEvery(s, "trade", new Batch() {
			public Object[][] rows() {
				Object[][] rows = new Object[1 + random.nextInt(3)][];
				for (int i = 0; i < rows.length; i++) {
					String sym = SYMS[random.nextInt(SYMS.length)];
					double price = prices.getOrDefault(sym, 20.0 + 10 * sym.length()) * (1 + 0.002 * random.nextGaussian());
					prices.put(sym, price);
					rows[i] = new Object[] { new Time(System.currentTimeMillis()), sym, Math.round(price * 100) / 100.0,
							100 * (1 + random.nextInt(10)), "NQ".charAt(random.nextInt(2)) };
				}
				return rows;
			}
		});
		s.registerFunction(new BaseFunctionHandler("{select from trade where sym in x}", "trades of the syms x",
				"{select from trade where sym in x}[syms]") {
			public Object function(Service s, String f, Object[] args, boolean r) throws Exception {
				return symIn(trade, args);
			}
		});
		s.registerFunction(new BaseFunctionHandler("{select from y where sym in x}", "rows of table y with a sym in x",
				"{select from y where sym in x}[syms;table]") {
			public Object function(Service s, String f, Object[] args, boolean r) throws Exception {
				Table y = args[1] instanceof Table ? (Table) args[1] : QDataManager.getInstance().toTable(args[1]);
				return symIn(y, args[0]);
			}
		});
		s.registerFunction(new BaseFunctionHandler(".dna.updateFilter", "replaces the caller's filter",
				".dna.updateFilter[table;`filter`param!(filter;param)]") {
			public Object function(Service s, String f, Object[] args, boolean r) throws Exception {
				c.Dict d = (c.Dict) args[1];
				List<String> keys = Arrays.asList((String[]) d.x);
				final Object[] values = (Object[]) d.y;
				String filter = keys.contains("filter") ? str(values[keys.indexOf("filter")]) : null;
				if (filter != null && !filter.isEmpty() && s.getFunction(filter) == null) {
					throw new IllegalStateException("filterFunc [" + filter + "] doesn't exist");
				}
				final int param = keys.indexOf("param");
				return setFilter(s, str(args[0]), filter, old -> param < 0 ? old : values[param]);
			}
		});
		s.registerFunction(new BaseFunctionHandler(".dna.addFilter", "adds syms to the caller's filter parameter",
				".dna.addFilter[table;syms]") {
			public Object function(Service s, String f, final Object[] args, boolean r) throws Exception {
				return setFilter(s, str(args[0]), null, old -> {
					Set<String> syms = syms(old);
					syms.addAll(syms(args[1]));
					return syms.toArray(new String[0]);
				});
			}
		});
		s.registerFunction(new BaseFunctionHandler(".dna.removeFilter", "removes syms from the caller's filter parameter",
				".dna.removeFilter[table;syms]") {
			public Object function(Service s, String f, final Object[] args, boolean r) throws Exception {
				return setFilter(s, str(args[0]), null, old -> {
					Set<String> syms = syms(old);
					syms.removeAll(syms(args[1]));
					return syms.toArray(new String[0]);
				});
			}
		});
	}

	private static void demo(Service s) {
		final BaseTable child = table(new String[] { "time", "parent", "id", "name", "value" },
				new Object[] { new Time[0], new String[0], new int[0], new Object[0], new double[0] });
		s.getContext().put("child", child);
		publishEvery(s, "child", new Batch() {
			int id = 0;

			public Object[][] rows() {
				id++;
				return new Object[][] { { new Time(System.currentTimeMillis()), "p" + (1 + random.nextInt(3)), id,
						("child " + id).toCharArray(), Math.round(random.nextDouble() * 10000) / 100.0 } };
			}
		});
		s.registerFunction(new BaseFunctionHandler("0#child", "the first 0 rows of child", "0#child") {
			public Object function(Service s, String f, Object[] args, boolean r) throws Exception {
				return take(Integer.parseInt(f.substring(0, f.indexOf('#'))), child);
			}
		});
	}

	private static void feedHandler(Service s) {
		s.getContext().put("perf", table(new String[] { "id", "payload" }, new Object[] { new int[0], new Object[0] }));
		s.registerFunction(new BaseFunctionHandler("insert", "appends a row to a table, gives its index",
				"insert[`table;row]") {
			public Object function(Service s, String f, Object[] args, boolean r) {
				String name = str(args[0]);
				Table t = (Table) s.getContext().get(name);
				if (t == null) {
					throw new IllegalArgumentException(name);
				}
				Object[] row = args[1] instanceof Object[] ? (Object[]) args[1] : new Object[] { args[1] };
				if (row.length != t.getNumColumns()) {
					throw new IllegalArgumentException("length");
				}
				t.getReadWriteLock().writeLock().lock();
				try {
					long index = t.getSize();
					t.append(row);
					return new long[] { index };
				} finally {
					t.getReadWriteLock().writeLock().unlock();
				}
			}
		});
	}

	private interface Batch {
		Object[][] rows();
	}

	/** Every interval, appends a batch to the service's table and publishes the batch to its subscribers. */
	private static void publishEvery(final Service s, final String name, final Batch batch) {
		long interval = Long.getLong("qservices.interval", 1000L);
		feed.schedule(new TimerTask() {
			public void run() {
				try {
					Table t = (Table) s.getContext().get(name);
					BaseTable update = Utils.fromTableSchema(t);
					for (Object[] row : batch.rows()) {
						update.append(row);
					}
					t.getReadWriteLock().writeLock().lock();
					try {
						t.append(update);
					} finally {
						t.getReadWriteLock().writeLock().unlock();
					}
					PubSub.dna_publish(s, name, update);
				} catch (Exception e) {
					logger.warning("Feeding " + name + " failed: " + e);
				}
			}
		}, interval, interval);
	}

	/** The first n rows of t (the last -n when n is negative), as q's n#t. */
	static BaseTable take(int n, Table t) throws Exception {
		t.getReadWriteLock().readLock().lock();
		try {
			int size = t.getSize(), from = n < 0 ? Math.max(0, size + n) : 0;
			return copy(t, from, Math.min(size, from + Math.abs(n)), null);
		} finally {
			t.getReadWriteLock().readLock().unlock();
		}
	}

	/** The rows of t whose sym is one of the syms in x. */
	static BaseTable symIn(Table t, Object x) throws Exception {
		t.getReadWriteLock().readLock().lock();
		try {
			return copy(t, 0, t.getSize(), syms(x));
		} finally {
			t.getReadWriteLock().readLock().unlock();
		}
	}

	private static BaseTable copy(Table t, int from, int to, Set<String> syms) throws Exception {
		BaseTable result = Utils.fromTableSchema(t);
		int sym = t.getColumnIndex("sym");
		for (int row = from; row < to; row++) {
			if (syms == null || syms.contains(t.getString(sym, row))) {
				Object[] values = new Object[t.getNumColumns()];
				for (int col = 0; col < values.length; col++) {
					values[col] = t.get(col, row);
				}
				result.append(values);
			}
		}
		return result;
	}

	/** Changes the filter of the calling client's subscription to the topic: the function unless null, and the parameter. */
	static Object setFilter(Service s, String topic, String filter, UnaryOperator<Object> param) {
		IndexTable t = (IndexTable) s.getContext().get(PubSub.SERVICE_PUB_CLIENTS);
		if (t == null) {
			throw new IllegalStateException("no subscription to " + topic);
		}
		t.getReadWriteLock().writeLock().lock();
		try {
			int[] rows = t.findRows(new Object[] { topic, s.getThreadLocalCH().getHandle() });
			if (rows.length == 0) {
				throw new IllegalStateException("no subscription to " + topic);
			}
			int func = t.getColumnIndex("filterFunc"), par = t.getColumnIndex("filterParam");
			for (int row : rows) {
				if (filter != null) {
					t.set(func, row, filter);
				}
				t.set(par, row, param.apply(t.get(par, row)));
			}
			return t.get(par, rows[0]);
		} finally {
			t.getReadWriteLock().writeLock().unlock();
		}
	}

	/** The syms in x: a symbol, a string, or lists of them. */
	static Set<String> syms(Object x) {
		Set<String> syms = new LinkedHashSet<String>();
		if (x instanceof Object[]) {
			for (Object item : (Object[]) x) {
				syms.addAll(syms(item));
			}
		} else if (x != null) {
			syms.add(str(x));
		}
		return syms;
	}

	private static BaseTable table(String[] names, Object[] columns) {
		BaseTable t = new BaseTable();
		for (int i = 0; i < names.length; i++) {
			t.addColumn(names[i], columns[i]);
		}
		return t;
	}

	private static LocalDate day(Object x) {
		return new java.sql.Date(((java.util.Date) x).getTime()).toLocalDate();
	}

	/** A symbol arrives as a String, a q string as a char[]. */
	private static String str(Object x) {
		return x instanceof char[] ? new String((char[]) x) : String.valueOf(x);
	}

	public static void main(String[] args) throws Exception {
		String env = args.length > 0 ? args[0] : "dev1";
		ConfigManager.getInstance().loadConfig();
		ConfigManager.getInstance().initTransports(env);
		ConfigManager.getInstance().setDefaultTransportByEnv(env);
		start(args.length > 1 ? args[1].split(",") : new String[0]);
		Thread.currentThread().join();
	}
}
