/*
 * Declares the two verification calls. Each posts its fields form-encoded to a path relative to
 * NetWorkUtils.baseUrl and decodes the reply as a map.
 */
package com.ey.google.pay.service.itf;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The purchase-verification server. It answers {"code":"200","data":{...}} with the fields of
 * Google Play's purchase resource for the token.
 */
public interface ApiServices {

	@FormUrlEncoded
	@POST("verify/subscription")
	Call<Map<String, Object>> getSubscription(@FieldMap Map<String, String> fields);

	@FormUrlEncoded
	@POST("verify/inapp")
	Call<Map<String, Object>> getInAppPurchases(@FieldMap Map<String, String> fields);
}
