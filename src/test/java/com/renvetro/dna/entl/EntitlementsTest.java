/*
 * Starts an entitlements service fed from a Properties table of passwords, executable functions,
 * superuser flags and per-exchange symbol lists, plus a service built with checking on. Clients
 * sign in through DiscoveryClient with registered credentials and call functions that reply with
 * their own name and the calling user. EntitlementManager is also called directly.
 */
package com.renvetro.dna.entl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.func.BaseFunctionHandler;

import stubs.EntitlementsServer;

/**
 * A secured Java service checking its callers through the entitlements stand-in: allowed and
 * refused functions, a refused sign-in, a superuser; and the EntitlementsProvider calls.
 */
class EntitlementsTest {
	static final String SVC = "ENTL_TEST_SECURED";

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		// Keys follow user.password, user.execute.<service> with a function list,
		// user.dacs.<exchange> with a symbol list, and user.superuser; alice may run hello and
		// help but not bye.
		Properties rights = new Properties();
		rights.put("alice.password", "pw");
		rights.put("alice.execute." + SVC, "hello,help");
		rights.put("alice.dacs.NYSE", "IBM,MSFT");
		rights.put("root.password", "rootpw");
		rights.put("root.superuser", "true");
		// The entitlements service starts first and is waited for at the end of setup, so no test
		// signs in before it answers.
		new EntitlementsServer(rights).register(new com.renvetro.dna.server.Service("ENTITLEMENTS_SERVICE")).start();
		com.renvetro.dna.server.Service secured = new com.renvetro.dna.server.Service(SVC, "i1", true);
		for (String f : new String[] { "hello", "bye" }) {
			secured.registerFunction(new BaseFunctionHandler(f, "", f + "[]") {
				public Object function(com.renvetro.dna.server.Service s, String name, Object[] args, boolean r) {
					// The reply names the caller, e.g. hello alice, showing which user the server
					// tied to the call.
					return (name + " " + s.getThreadLocalCH().getUser()).toCharArray();
				}
			});
		}
		secured.start();
		new DiscoveryClient().getServiceWithWait("ENTITLEMENTS_SERVICE", 5000, 100);
	}

	/**
	 * Credentials are registered for SVC on a fresh DiscoveryClient before lookup, so each call
	 * returns a separately signed-in service.
	 */
	static Service connect(String user, String pwd) throws Exception {
		DiscoveryClient dc = new DiscoveryClient();
		dc.getAuthenticationManager().registerCredentials(SVC, user, pwd);
		return dc.getServiceWithWait(SVC, 5000, 100);
	}

	@Test
	void allowedAndRefusedFunctions() throws Exception {
		Service s = connect("alice", "pw");
		assertEquals("hello alice", new String((char[]) s.exec("hello")));
		Exception e = assertThrows(Exception.class, () -> s.exec("bye"));
		assertTrue(e.getMessage().contains("bye no permissions to execute"), e.getMessage());
		// A refused call leaves the connection usable for permitted functions.
		assertEquals("hello alice", new String((char[]) s.exec("hello")));
	}

	@Test
	void rightsOutliveAnotherConnectionOfTheUser() throws Exception {
		Service first = connect("alice", "pw"), second = connect("alice", "pw");
		first.exec("hello");
		second.exec("hello");
		// Closing one of alice's connections must not drop the rights her other connection still
		// uses; the pause gives the server time to handle the close.
		first.getConnection().close();
		Thread.sleep(300);
		assertEquals("hello alice", new String((char[]) second.exec("hello")));
	}

	@Test
	void wrongPasswordRefused() throws Exception {
		Service s = connect("alice", "wrong");
		// The bad password surfaces when connecting, not during discovery.
		Exception e = assertThrows(RuntimeException.class, s::connect);
		assertTrue(e.getMessage().contains("Denied connection"), e.getMessage());
	}

	@Test
	void superuserMayCallAll() throws Exception {
		assertEquals("bye root", new String((char[]) connect("root", "rootpw").exec("bye")));
	}

	@Test
	void providerCalls() {
		EntitlementsProvider p = new EntitlementManager(SVC);
		assertTrue(p.authenticate("alice", "pw"));
		assertFalse(p.authenticate("alice", "pw2"));
		assertFalse(p.authenticate("nobody", ""));
		p.loadEntl("alice");
		p.loadEntl("root");
		assertFalse(p.isSuperUser("alice"));
		assertTrue(p.isSuperUser("root"));
		assertTrue(p.isEntitledFor("alice", "hello"));
		assertFalse(p.isEntitledFor("alice", "bye"));
		assertTrue(p.isEntitledFor("root", "bye"));
		String[] fs = p.getUserEntitledFunctions("alice").toArray(new String[0]);
		Arrays.sort(fs);
		assertEquals(Arrays.asList("hello", "help"), Arrays.asList(fs));
		// Every requested symbol must be listed: IBM and MSFT pass, adding ORCL fails, and root,
		// having no dacs entry, is refused despite being superuser.
		assertTrue(p.isDACSEntitled("alice", "NYSE", new String[] { "IBM", "MSFT" }));
		assertFalse(p.isDACSEntitled("alice", "NYSE", new String[] { "IBM", "ORCL" }));
		assertFalse(p.isDACSEntitled("root", "NYSE", new String[] { "IBM" }));
		// Unloading alice's rights empties her function list and refuses hello.
		p.removeEntl("alice");
		assertFalse(p.isEntitledFor("alice", "hello"));
		assertTrue(p.getUserEntitledFunctions("alice").isEmpty());
	}
}
