/*
 * Checks that HTTPUtils reads response and request bodies whose entities report length -1,
 * returning every byte.
 */
package com.renvetro.dna.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.junit.jupiter.api.Test;

import com.renvetro.dna.client.http.HTTPUtils;

/** Bodies of unknown length (-1, as with chunked transfer) are read whole. */
class HTTPUtilsTest {

	@Test
	void payloadOfUnknownLength() throws Exception {
		HttpResponse response = HTTPUtils.createResponse(200);
		// A length of -1 means unknown; the stream can be read once, so the payload must be
		// collected in a single pass.
		response.setEntity(new InputStreamEntity(new ByteArrayInputStream("reply".getBytes()), -1));
		assertEquals("reply", new String(HTTPUtils.getResponsePayload(response)));
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/");
		request.setEntity(new InputStreamEntity(new ByteArrayInputStream("request".getBytes()), -1));
		assertEquals("request", new String(HTTPUtils.getRequestPayload(request)));
	}
}
