/*
 * Builds the Retrofit client for the verification server and signs request fields with
 * HMAC-SHA256.
 */
package com.ey.google.pay.net;

import com.ey.google.pay.service.itf.ApiServices;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetWorkUtils {

	public static String baseUrl; // 校验服务器地址, from the base_url param

	/**
	 * baseUrl must be set first. Each call builds a new Retrofit instance with a Gson converter,
	 * and Retrofit rejects a base URL whose path does not end in a slash.
	 */
	public static ApiServices createApiService() {
		return new Retrofit.Builder()
			.baseUrl(baseUrl)
			.addConverterFactory(GsonConverterFactory.create())
			.build()
			.create(ApiServices.class);
	}

	/**
	 * HMAC-SHA256, in lower-case hex, of the fields sorted by name and joined as k1=v1&k2=v2.
	 */
	public static String signature(Map<String, String> fields, String key) throws Exception {
		StringBuilder text = new StringBuilder();
		// A TreeMap sorts the keys in String order, so {b=2, a=1} becomes a=1&b=2. Values are not
		// encoded, and a null value is appended as the text null.
		for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(field.getKey()).append('=').append(field.getValue());
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
			// Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
