/*
 * Runs literal text through the three substituting streams and compares what comes out:
 * environment lookups with escaped keys and long values, text that only looks like a token, a
 * refused decryption, a dna token with no command, and bytes at or above 0x80.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** ${env.X}, ${decrypt.X} and ${dna...} tokens; anything not a complete token of the stream's kind stays as written. */
class PropSubstTest {

	/**
	 * ISO-8859-1 maps each byte to one char and back, so these helpers never change a byte.
	 */
	static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void envTakesSystemPropertyThenEnvironment() throws Exception {
		String path = System.getenv("PATH"), big = "x".repeat(5000);
		System.setProperty("dnatest.p", "${env.PATH}");
		System.setProperty("dnatest.a}b", big);
		try {
			// replacements are not scanned again; "\}" keeps a brace in the key; long values fit
			assertEquals("p=${env.PATH} path=" + path + " ab=" + big + "\n",
					read(new EnvPropSubstInputStream(in("p=${env.dnatest.p} path=${env.PATH} ab=${env.dnatest.a\\}b}\n"))));
			// A system property named PATH now takes priority over the environment variable of the
			// same name.
			System.setProperty("PATH", "fromProperty");
			assertEquals("fromProperty", read(new EnvPropSubstInputStream(in("${env.PATH}"))));
		} finally {
			System.clearProperty("dnatest.p");
			System.clearProperty("dnatest.a}b");
			// Cleared in finally so that later tests see only the real environment.
			System.clearProperty("PATH");
		}
	}

	@Test
	void unknownUnterminatedAndCutTokensStayAsWritten() throws Exception {
		for (String s : new String[] { "${env.dnatest.none} ${other.x} $x $", "${env.PATH", "a${en", "a${" }) {
			assertEquals(s, read(new EnvPropSubstInputStream(in(s))));
		}
	}

	@Test
	void refusedDecryptionPassesTheValueThrough() throws Exception {
		assertEquals("pw=c1pher", read(new DecryptionPropSubstInputStream(in("pw=${decrypt.c1pher}"))));
	}

	@Test
	void dnaTokenWithoutCommandStaysAsWritten() throws Exception {
		String s = "x=${dna.SERVICE_ONLY}";
		assertEquals(s, read(new DNAPropSubstInputStream(in(s))));
	}

	@Test
	void bytesFrom0x80To0xFFPassThrough() throws Exception {
		// As a signed byte 0xFF is -1, which is the end-of-stream value of read(), so a stream
		// that stopped there would fail this comparison; one copy also follows a lone $.
		byte[] b = { 'a', (byte) 0xFF, (byte) 0xE9, '$', (byte) 0xFF, 'b' };
		assertArrayEquals(b, new EnvPropSubstInputStream(new ByteArrayInputStream(b)).readAllBytes());
		// read() has to give 233 here, not the sign-extended -23.
		assertEquals(0xE9, new EnvPropSubstInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xE9 })).read());
	}
}
