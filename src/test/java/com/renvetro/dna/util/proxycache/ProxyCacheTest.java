/*
 * Exercises ProxyCache, the InvocationHandler behind a dynamic proxy that caches interface method
 * results. The tests cover a hit, a background refresh, the cache table kept in the service
 * context, the registered listing function, exceptions passed through, dispose stopping the timer,
 * and a hit whose row is evicted before it is read. The wrapped lambdas count or encode their
 * calls, so each returned value shows whether the target ran.
 */
package com.renvetro.dna.util.proxycache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ProxyCacheTest {

	public interface Quotes {
		int price(String sym);
	}

	@Test
	void hitThenRefreshAndListing() throws Exception {
		Properties props = new Properties();
		props.put("id", "proxycache-http");
		props.put("className", "com.renvetro.dna.comm.http.HTTPTransport");
		props.put("provider", "http://127.0.0.1:1");
		props.put("ENV", "test");
		TransportFactory.getInstance().getTransport(props);
		Service service = new Service("PROXY_CACHE_TEST");
		AtomicInteger calls = new AtomicInteger();
		ProxyCacheConfig cfg = ProxyCache.newConfig();
		cfg.minAllowedRefreshInterval = 0;
		// As the tests below use it, the second argument of add is the refresh interval in ms and
		// the third is the retention.
		cfg.add("price", 200, 0);
		// The target returns 100 times its call count, so 100 means the first load and 200 shows
		// that a reload ran.
		Quotes quotes = ProxyCache.createProxy(Quotes.class, sym -> 100 * calls.incrementAndGet(), "quotes", service, cfg);

		assertEquals(100, quotes.price("IBM"));
		assertEquals(100, quotes.price("IBM"));
		assertEquals(1, calls.get());
		// The cache is a table in the service context under the proxy's id, holding one row for
		// IBM.
		Table cache = (Table) service.getContext().get("quotes");
		assertEquals(1, cache.getSize());
		// the timer reloads the entry in the background
		long until = System.currentTimeMillis() + 5000;
		// Polls every 50 ms for up to 5 s until the 200 ms refresh has run.
		int price;
		do {
			Thread.sleep(50);
			price = quotes.price("IBM");
		} while (price == 100 && System.currentTimeMillis() < until);
		assertEquals(200, price);

		ProxyCache.registerServiceFunctions(service);
		Table listed = (Table) service.getFunction(".cache.list_caches").function(service, ".cache.list_caches", new Object[0], true);
		assertEquals(1, listed.getSize());
		assertEquals("quotes", listed.get("id", 0));
		assertEquals("price", listed.get("name", 0));
		assertNotNull(listed.get("upd_time", 0));
	}

	/**
	 * The proxy's InvocationHandler is the ProxyCache itself, which gives access to dispose and
	 * invalidate.
	 */
	private static ProxyCache handler(Object proxy) {
		return (ProxyCache) Proxy.getInvocationHandler(proxy);
	}

	@Test
	void wrappedExceptionReachesCaller() throws Exception {
		Quotes failing = sym -> {
			throw new IllegalArgumentException(sym);
		};
		Quotes cached = ProxyCache.createProxy(Quotes.class, failing, "failing", null, ProxyCache.newConfig().add("price", 60000, 0));
		Quotes uncached = ProxyCache.createProxy(Quotes.class, failing, "uncached", null, ProxyCache.newConfig().add("volume", 60000, 0));
		handler(cached).dispose();
		handler(uncached).dispose();
		// Both the cached price method and the uncached one (only volume is configured) must
		// surface the target's own exception, not a reflection wrapper.
		assertThrows(IllegalArgumentException.class, () -> cached.price("IBM"));
		assertThrows(IllegalArgumentException.class, () -> uncached.price("IBM"));
	}

	@Test
	void timerOnlyWhenNeededAndStoppedByDispose() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Quotes wrapped = sym -> 100 * calls.incrementAndGet();
		// no refresh or retention at all, and a retention below zero (no eviction)
		handler(ProxyCache.createProxy(Quotes.class, wrapped, "none", null, ProxyCache.newConfig())).dispose();
		handler(ProxyCache.createProxy(Quotes.class, wrapped, "keep", null, ProxyCache.newConfig().add("price", 60000, -1))).dispose();

		ProxyCacheConfig cfg = ProxyCache.newConfig();
		cfg.minAllowedRefreshInterval = 0;
		Quotes quotes = ProxyCache.createProxy(Quotes.class, wrapped, "disposed", null, cfg.add("price", 100, 0));
		assertEquals(100, quotes.price("IBM"));
		handler(quotes).dispose();
		// Four refresh intervals pass after dispose, yet both the value and the call count stay at
		// their first load.
		Thread.sleep(400);
		assertEquals(100, quotes.price("IBM"));
		assertEquals(1, calls.get());
	}

	@Test
	void hitAfterEvictionReadsItsOwnEntry() throws Exception {
		ProxyCacheConfig cfg = ProxyCache.newConfig();
		cfg.minAllowedRefreshInterval = 0;
		// The target returns the symbol's first character, so each key has a known value;
		// retention is 200 ms and the refresh interval is one minute.
		Quotes quotes = ProxyCache.createProxy(Quotes.class, sym -> sym.charAt(0), "evicting", null, cfg.add("price", 60000, 200));
		ProxyCache cache = handler(quotes);
		cache.dispose();
		assertEquals('A', quotes.price("A"));
		// This sleep is longer than the retention, so A can be evicted while B is still fresh.
		Thread.sleep(300);
		assertEquals('B', quotes.price("B"));
		// evict A between the lookup of a hit and its read, so B moves to A's row
		AtomicBoolean armed = new AtomicBoolean(true);
		Handler evict = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// The hit path logs this message at FINE; getAndSet makes the eviction happen
				// once, during A's lookup, and B's call runs untouched.
				if ("found  key in cache".equals(record.getMessage()) && armed.getAndSet(false)) {
					try {
						cache.invalidate();
					} catch (Throwable ex) {
						throw new RuntimeException(ex);
					}
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(ProxyCache.class.getName());
		// FINE is needed for the hit message to be logged; setting the level back to null
		// afterwards makes the logger inherit its level again.
		logger.setLevel(Level.FINE);
		logger.addHandler(evict);
		try {
			assertEquals('A', quotes.price("A"));
			assertEquals('B', quotes.price("B"));
		} finally {
			logger.removeHandler(evict);
			logger.setLevel(null);
		}
	}
}
