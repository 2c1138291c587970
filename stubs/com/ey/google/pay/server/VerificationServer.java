// Stand-in for the purchase-verification server behind base_url: a loopback HTTP server that checks
// the request's signature, looks the token up among the billing stand-in's purchases, and answers
// their state in the fields of Google Play's purchase resources.
package com.ey.google.pay.server;

import com.android.billingclient.api.StubBillingClient;
import com.ey.google.pay.net.NetWorkUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VerificationServer {

	private final StubBillingClient billing;
	private final String key;
	private final HttpServer server;

	public VerificationServer(StubBillingClient billing, String key) throws IOException {
		this.billing = billing;
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/verify/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = readForm(exchange.getRequestBody());
		String signature = fields.remove("signature");
		StubBillingClient.Record r = billing.find(String.valueOf(fields.get("token")));
		Map<String, Object> answer = new HashMap<>();
		int status = 200;
		try {
			if (!NetWorkUtils.signature(fields, key).equals(signature)) {
				status = 401;
				answer.put("message", "bad signature");
			} else if (r == null) {
				status = 404;
				answer.put("message", "unknown token");
			}
		} catch (Exception e) {
			status = 500;
			answer.put("message", e.toString());
		}
		if (status == 200) {
			Map<String, Object> data = new HashMap<>();
			data.put("obfuscatedExternalProfileId", r.profileId);
			data.put("acknowledgementState", r.acknowledged ? 1 : 0);
			if (exchange.getRequestURI().getPath().endsWith("/subscription")) {
				data.put("paymentState", 1);
				data.put("expiryTimeMillis", String.valueOf(r.expiryTimeMillis));
			} else {
				data.put("purchaseState", 0);
				data.put("consumptionState", r.consumed ? 1 : 0);
			}
			answer.put("data", data);
		}
		answer.put("code", String.valueOf(status));
		byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
