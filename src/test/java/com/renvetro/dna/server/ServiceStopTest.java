package com.renvetro.dna.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.renvetro.dna.TestEnv;

/** A stopped service lets go of its port while its acceptor waits for a client. */
class ServiceStopTest {
	@Test
	void stopReleasesThePort() throws Exception {
		TestEnv.start();
		Service s = new Service("STOP_SVC", "s1");
		s.start();
		new Socket("127.0.0.1", s.getPort()).close();
		Thread.sleep(200); // the acceptor is back in accept
		s.stop();
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", s.getPort()).close());
	}
}
