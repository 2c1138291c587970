/*
 * Implements a store channel on Play Billing, together with Play Games sign-in, saved games,
 * review prompts and store links. init turns comma-separated IDs into productIdList and queues a
 * product query and a subscription query behind checkBillingClient. checkBillingClient either runs
 * a listener on a ready BillingClient at once, or parks it in pendingConnectListeners until one
 * connection attempt succeeds or fails for the third time. Purchases from onPurchasesUpdated go to
 * handlePurchase, which sends signed requests to the server; the enqueued callbacks report the
 * results to the channel listener. productDetailsList and productInfoCache act as caches, and an
 * empty list makes pay and queryProducts fetch details first.
 */
package com.ey.google.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ey.google.pay.core.internal.GamesSignInHelper;
import com.ey.google.pay.core.internal.ProductEntry;
import com.ey.google.pay.core.internal.SubscriptionRecord;
import com.ey.google.pay.helper.GoogleClient;
import com.ey.google.pay.net.NetWorkUtils;
import com.ey.google.pay.service.itf.ApiServices;
import com.ey.google.pay.tools.GoogleSaveGame;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.plugin.itf.base.IBChannel;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Play Billing channel. The billing connection is shared: callers queue work through
 * checkBillingClient, and each purchase is checked by the server through QuerySubscription (subscriptions) or
 * QueryInapp (one-time products) before success is reported.
 */
public class GooglePay extends IBChannel implements PurchasesUpdatedListener {

	/**
	 * Set by init and again by onCreate; it is the Context for the BillingClient,
	 * SharedPreferences, intents and sign-in.
	 */
	public Activity activity; // 当前上下文
	public IChannelListener listener; // 插件调用服务的 Callback
	public BillingClient billingClient; // BillingClient的实例
	/**
	 * One entry per configured ID, in-app IDs first and then subscription IDs, in the order given;
	 * handlePurchase scans it to find a purchased product's type.
	 */
	public final ArrayList<ProductEntry> productIdList = new ArrayList<>();
	/**
	 * Null or empty means details are not loaded yet; pay and fetchProductsInfo then queue a
	 * QueryProductDetails fetch.
	 */
	public List<ProductDetails> productDetailsList; // List that contains product details of each queried product
	/**
	 * Read from the save_game param; in login it decides whether Play Games sign-in runs or an
	 * empty UserInfo is reported at once.
	 */
	public boolean saveGameEnabled = false;
	public boolean autoDataEnabled = false;
	public boolean hasSubscriptions = false; // 是否有订阅

	/**
	 * Counts consecutive failed connection attempts; it is reset to zero on success and after the
	 * third failure.
	 */
	public int connectRetryCount = 0;
	public GamesSignInHelper gamesHelper;

	/**
	 * Holds only a result with at least one product, because getProductInfo caches only JSON
	 * longer than three characters.
	 */
	public String productInfoCache; // 缓存产品信息

	public static final int defaultCode = 0;

	/**
	 * Keyed by product ID; getAllSubInfo returns the values as JSON and treats an empty map as not
	 * loaded yet.
	 */
	public final HashMap<String, SubscriptionRecord> subscriptionInfoMap = new HashMap<>(); // map订阅记录
	/**
	 * A HashSet, so the same listener object queued twice runs once, and listeners are not called
	 * back in the order they were queued.
	 */
	public final HashSet<GoogleClient.GoogleClientListener> pendingConnectListeners = new HashSet<>(); // 连接Google商店中

	/**
	 * With an empty map, the first configured subscription starts one GetSubInfoRunnable and the
	 * call returns an empty string at once, so callers must ask again later. With at least one
	 * record, the records are returned as a JSON array.
	 */
	@Override
	public String getAllSubInfo() {
		Log.i("start getAllSubInfo");
		if (subscriptionInfoMap.isEmpty()) {//如果本地没有订阅信息，再次查询订阅商品详细信息
			for (ProductEntry en : productIdList) {
				if (en.productType.equals(BillingClient.ProductType.SUBS)) {
					if (!subscriptionInfoMap.containsKey(en.productId)) {
						checkBillingClient(new GetSubInfoRunnable(this));
						break;//只要有一个没有就过
					}
				}
			}
			return "";
		}
		Gson gson = new Gson();
		// SubscriptionListType supplies the generic type that Gson uses to serialize the values
		// collection.
		Type mapType = new SubscriptionListType().getType();
		return gson.toJson(subscriptionInfoMap.values(), mapType);
	}

	/**
	 * Must run before pay or any query, since it sets the activity and base URL and fills
	 * productIdList. An exception inside the try block is logged, and the setup steps after it are
	 * skipped.
	 */
	@Override
	public void init(Context context, EasyParams params) {
		activity = (Activity) context;
		Log.i("google pay start init... " + this);
		try {
			NetWorkUtils.baseUrl = params.getString("base_url");

			if (params.contains("productInapp") && !TextUtils.isEmpty(params.getString("productInapp"))) {
				// trim only removes spaces at the ends of the whole string, so "a, b" gives the
				// IDs "a" and " b"; each piece is stored as it is.
				String[] inappIds = params.getString("productInapp").trim().split(",");
				for (String productInappId : inappIds) {
					ProductEntry en = new ProductEntry();
					en.productId = productInappId;
					en.productType = BillingClient.ProductType.INAPP;
					productIdList.add(en);
				}
				Log.i("init inappIdList=" + Arrays.toString(inappIds));
			}

			if (params.contains("productSub") && !TextUtils.isEmpty(params.getString("productSub"))) {
				String[] subIds = params.getString("productSub").trim().split(",");
				// hasSubscriptions decides whether queryProducts also reports a result under the
				// type "sub".
				if (subIds.length > 0) {
					hasSubscriptions = true;
				}
				for (String productSubId : subIds) {
					ProductEntry en = new ProductEntry();
					en.productId = productSubId;
					en.productType = BillingClient.ProductType.SUBS;
					productIdList.add(en);
				}
				Log.i("init subsIdList=" + Arrays.toString(subIds));
			}

			if (params.contains("save_game")) {
				saveGameEnabled = params.getBoolean("save_game");
			}

			if (params.contains("auto_data")) {
				autoDataEnabled = params.getBoolean("auto_data");
			}

			// 连接成功后拉取商品信息和订阅信息
			checkBillingClient(new GoogleClient.GoogleClientListener() {
				@Override
				public void onConnectSuccess(BillingClient client) {
					// At this point the client is ready, so the nested checkBillingClient call
					// runs GetSubInfoRunnable straight away instead of queueing it.
					Log.i("启动拉取商品信息和订阅信息 onConnectSuccess");
					queryProducts();
					checkBillingClient(new GetSubInfoRunnable(GooglePay.this));
				}

				@Override
				public void onConnectFailed() {
					Log.e("启动拉取商品信息和订阅信息失败 onConnectFailed");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Google Init except!!!");
		}
	}


	// Callback after fetching product details
	public interface IFetchProductsInfoResultListener {
		void onFetchProductsInfoResult(boolean success);
	}

	@Override
	public void login() {
		// The save-game helper is always initialized. With saveGameEnabled, Play Games sign-in
		// starts and gamesHelper is given the channel listener; otherwise an empty UserInfo is
		// reported at once.
		Log.d("login =========================== begin");
		GoogleSaveGame.getInstance().init(activity, autoDataEnabled);
		if (saveGameEnabled) { //初始化PlayGSS并尝试登录
			// The helper is created once and reused; its activity and listener are set again on
			// every login.
			if (gamesHelper == null) {
				gamesHelper = new GamesSignInHelper();
			}
			gamesHelper.activity = activity;
			gamesHelper.channelListener = listener;
			Log.d("begin to init google play game service sdk...");
			PlayGamesSdk.initialize(activity.getApplicationContext());
			gamesHelper.signInClient = PlayGames.getGamesSignInClient(activity);
			gamesHelper.signIn();
		} else {
			if (listener != null) {
				listener.onLoginResult(new UserInfo());
			}
		}
	}

	/**
	 * 提供onActivityResult回调响应帮助类和回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleSaveGame.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onResume() {
		// Repeats Play Games sign-in when login has created the helper, then queues QueryPurchases
		// on the billing connection on every resume.
		if (gamesHelper != null) {
			gamesHelper.signIn();
		}
		Log.i("start queryPurchasesForINAPP");
		checkBillingClient(new QueryPurchases(this));
	}

	// 这里的responseCode必须是BillingClient.BillingResponseCode
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Each purchase in an OK result goes to server verification. A cancel or any other code
		// produces a single notifyPayFailed call with a blank order, because the failed order is
		// not known here.
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			Log.i("onPurchasesUpdated: 支付响应成功");
			for (Purchase purchase : purchases) {
				// 处理Google Pay返回的支付成功回调
				handlePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			Log.e("onPurchasesUpdated: 用户取消购买");
			notifyPayFailed("Cancel payment");
		} else {
			//用户因任何其他原因无法成功完成购买，请检查debugMessage
			Log.e("onPurchasesUpdated: responseCode=" + responseCode + " ,debugMessage=" + debugMessage);
			notifyPayFailed(debugMessage);
		}
	}

	@Override
	public void pay(final EasyOrder easyOrder) {
		// Product details must be loaded before billing starts. A non-empty productDetailsList
		// queues LaunchBillingRunnable directly; otherwise details are fetched first, and a failed
		// fetch is reported as a pay failure.
		Log.i(this + " 开始谷歌内购 " + easyOrder.toString());
		if (null != productDetailsList && !productDetailsList.isEmpty()) {
			checkBillingClient(new LaunchBillingRunnable(this, easyOrder));
		} else {
			fetchProductsInfo(new IFetchProductsInfoResultListener() {
				@Override
				public void onFetchProductsInfoResult(boolean success) {
					if (success) {
						checkBillingClient(new LaunchBillingRunnable(GooglePay.this, easyOrder));
					} else {
						notifyPayFailed("Failed to obtain product information");
					}
				}
			});
		}
	}


	@Override
	public void queryProducts() {
		// The same success flag is reported for one-time products and, when subscriptions are
		// configured, a second time under the type "sub".
		Log.i("start queryProducts");
		fetchProductsInfo(new IFetchProductsInfoResultListener() {
			@Override
			public void onFetchProductsInfoResult(boolean success) {
				if (listener != null) {
					listener.onQueryResult(BillingClient.ProductType.INAPP, success);
					if (hasSubscriptions) {
						listener.onQueryResult("sub", success);
					}
				}
			}
		});
	}

	private void fetchProductsInfo(final IFetchProductsInfoResultListener listener) {
		// There are three outcomes. With no configured IDs, false is reported at once. With cached
		// details, true is reported at once. Otherwise QueryProductDetails takes over the
		// callback, so the method returns before the shared report line.
		boolean success = true;
		if (productIdList == null || productIdList.isEmpty()) {
			success = false;
			Log.e("fetchProductsInfo 没有商品信息");
		} else if (null == productDetailsList || productDetailsList.isEmpty()) {
			// 查询结果由QueryProductDetails回调
			checkBillingClient(new QueryProductDetails(this, listener));
			return;
		} else {
			Log.d("fetchProductsInfo 存在缓存的商品详情信息");
		}
		listener.onFetchProductsInfoResult(success);
	}

	//验证并消费（获取 点击购买后 处理买到的东西）
	public final void handlePurchase(final Purchase purchase) {
		// Only PURCHASED purchases are verified, and any other state is ignored here. Each product
		// in a purchase gets its own server request, so one purchase can lead to several success
		// or failure callbacks.
		Log.i("handlePurchase: PurchaseState=" + purchase.getPurchaseState() + " ,getProducts=" + purchase.getProducts());
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {//此次购买的
			for (String productId : purchase.getProducts()) {
				String productType = null;
				// An ID not found in productIdList leaves productType null, and that product is
				// handled by the one-time branch below.
				for (ProductEntry en : productIdList) {
					if (productId.equals(en.productId)) {
						productType = en.productType;
						break;
					}
				}
				if (BillingClient.ProductType.SUBS.equals(productType)) {
					final ApiServices inAppPurchasesApi = NetWorkUtils.createApiService();
					HashMap<String, String> bodyMap = new HashMap<>();
					bodyMap.put("packageName", activity.getPackageName());
					bodyMap.put("subscriptionId", productId);
					bodyMap.put("token", purchase.getPurchaseToken());
					// The body holds package, product ID, token and a timestamp in milliseconds;
					// the signature is computed from the map with these four entries and added as
					// a fifth.
					bodyMap.put("timestamp", System.currentTimeMillis() + "");

					try {
						String sign = NetWorkUtils.signature(bodyMap, "YOUR_SIGNATURE_KEY");
						bodyMap.put("signature", sign);
						Log.d("订阅 校验数据: " + bodyMap);
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					//校验数据。 调用校验接口
					Call<Map<String, Object>> call = inAppPurchasesApi.getSubscription(new HashMap<>(bodyMap));
					//执行网络请求, 不用考虑线程切换的事情(异步)
					call.enqueue(new QuerySubscription(purchase, this, productId));
				} else {
					// Same request shape as the subscription branch, but with productId in place
					// of subscriptionId; it goes to getInAppPurchases and its reply is handled by
					// QueryInapp.
					final ApiServices inAppPurchasesApi = NetWorkUtils.createApiService();
					HashMap<String, String> bodyMap = new HashMap<>();
					bodyMap.put("packageName", activity.getPackageName());
					bodyMap.put("productId", productId);
					bodyMap.put("token", purchase.getPurchaseToken());
					bodyMap.put("timestamp", System.currentTimeMillis() + "");

					try {
						String sign = NetWorkUtils.signature(bodyMap, "YOUR_SIGNATURE_KEY");
						bodyMap.put("signature", sign);
						Log.d("校验的数据: " + bodyMap);
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					//校验数据。 调用校验接口
					Call<Map<String, Object>> call = inAppPurchasesApi.getInAppPurchases(new HashMap<>(bodyMap));
					//执行网络请求, 不用考虑线程切换的事情(异步)
					call.enqueue(new QueryInapp(purchase, this, productId));
				}
			}
		}
	}

	public final void notifyPayFailed(String msg) {
		// Failures carry an order with empty product and CP order IDs, so the order alone does not
		// tell the listener which purchase failed.
		EasyOrder easyOrder = new EasyOrder();
		easyOrder.setProductID("");
		easyOrder.setCpOrderID("");
		Log.i(this + " onInternalPayFailed " + listener);
		if (null != listener) {
			listener.onPayFailed(easyOrder, msg);
		}
	}

	/**
	 * 检查BillingClient是否处于就绪状态、未连接或使用中
	 */
	public void checkBillingClient(GoogleClient.GoogleClientListener googleClientListener) {
		// A ready client runs the listener at once. Otherwise the listener is queued, and a new
		// connection starts only if none is in CONNECTING state, so callers that arrive together
		// share one attempt. A null listener only triggers a connect.
		if (billingClient != null) {
			Log.i("billingClient isReady=" + billingClient.isReady());
			if (billingClient.isReady()) {
				if (null != googleClientListener) {
					googleClientListener.onConnectSuccess(billingClient);
				}
				return;
			}
		}
		if (null != googleClientListener) {
			pendingConnectListeners.add(googleClientListener);
		}
		if (billingClient != null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
			Log.i("正在链接Google商店中。");
			return;
		}
		checkInternalBillingClient();
	}

	/**
	 * 检查BillingClient是否准备好并尝试初始化
	 */
	public void checkInternalBillingClient() {
		// The client is built once, with this object as its purchase listener, and reused across
		// reconnects until the third failure ends and drops it.
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder(activity)
				.setListener(this) //回调
				.enablePendingPurchases()
				.build();
		}
		// Passes one connection result to every queued listener and then clears the queue.
		// Example: three failures in a row give counts 1 and 2, which retry with a new
		// startConnection, then 3, which ends the connection, nulls the client and fails every
		// waiter.
		final GoogleClient.GoogleClientListener connectListener = new GoogleClient.GoogleClientListener() {
			@Override
			public void onConnectFailed() {
				connectRetryCount++;
				if (connectRetryCount < 3) {
					checkInternalBillingClient();
				} else {
					connectRetryCount = 0;
					if (null != billingClient) {
						billingClient.endConnection();
						billingClient = null;
					}
					for (GoogleClient.GoogleClientListener googleClientListener : pendingConnectListeners) {
						googleClientListener.onConnectFailed();
					}
					pendingConnectListeners.clear();
				}
			}

			@Override
			public void onConnectSuccess(BillingClient client) {
				connectRetryCount = 0;
				for (GoogleClient.GoogleClientListener googleClientListener : pendingConnectListeners) {
					googleClientListener.onConnectSuccess(client);
				}
				pendingConnectListeners.clear();
			}
		};
		// A client that is already ready completes the queue without reconnecting.
		if (billingClient.isReady()) {
			connectListener.onConnectSuccess(billingClient);
			return;
		}
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.i("checkBillingClient onBillingSetupFinished: responseCode=OK");
					connectListener.onConnectSuccess(billingClient);
				} else {
					Log.e("checkBillingClient onBillingSetupFinished: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
					connectListener.onConnectFailed();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.e("checkBillingClient onBillingServiceDisconnected");
				connectListener.onConnectFailed();
			}
		});
	}

	/**
	 * 构建商品详细信息json数据
	 */
	@Override
	public String getProductInfo() {
		// Returns the cached JSON when there is one; otherwise it builds one object per loaded
		// ProductDetails with id, price, des, name, type and priceCurrencyCode.
		Log.i("start getProductInfo");
		if (null != productInfoCache && !productInfoCache.isEmpty()) {
			Log.d("cache getProductInfo: " + productInfoCache);
			return productInfoCache;
		}
		Gson gson = new Gson();
		JsonArray array = new JsonArray();
		if (null != productDetailsList && !productDetailsList.isEmpty()) {
			Log.d("查询内购商品数量：" + productDetailsList.size());
			for (ProductDetails details : productDetailsList) {
				//从产品详细信息中获取价格格式信息
				String id = details.getProductId();
				String des = details.getDescription();
				String name = details.getName();
				String type = details.getProductType();
				String priceCurrencyCode = "";
				String price = "";
				// One-time products use the formatted price of their offer. Subscriptions use the
				// first pricing phase of the first offer, so if that phase is introductory, its
				// price is the one shown. Missing offer data leaves both price fields as empty
				// strings.
				if (type.equals(BillingClient.ProductType.INAPP)) {
					ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
					if (oneTimePurchaseOfferDetails != null) {
						price = oneTimePurchaseOfferDetails.getFormattedPrice();
						priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
					}
				} else if (type.equals(BillingClient.ProductType.SUBS)) {
					List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = details.getSubscriptionOfferDetails();
					if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
						List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetailsList.get(0).getPricingPhases().getPricingPhaseList();
						if (!pricingPhaseList.isEmpty()) {
							ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
							price = pricingPhase.getFormattedPrice();
							priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
						}
					}
				}
				JsonObject obj = new JsonObject();
				obj.addProperty("id", id);
				obj.addProperty("price", price);
				obj.addProperty("des", des);
				obj.addProperty("name", name);
				obj.addProperty("type", type);
				obj.addProperty("priceCurrencyCode", priceCurrencyCode);
				array.add(obj);
			}
		}

		String json = gson.toJson(array);
		// An empty array serializes to two characters, so only a result with at least one product
		// is cached; once cached, later changes to productDetailsList do not show up here.
		if(json!=null && json.length() > 3) {
			//只缓存非空结果
			productInfoCache = json;
		}
		Log.d("getProductInfo: " + json);
		return json;
	}


	@Override
	public void loadSnapshot() {
		// When not signed in, a Play Games helper lets the save-game class show its own sign-in
		// prompt, and without one a plain tip string is shown; nothing is loaded in either case.
		if (!GoogleSaveGame.getInstance().isSignedIn()) {
			if (null != gamesHelper) {
				GoogleSaveGame.getInstance().showSigninMsg(gamesHelper);
			} else {
				ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
			}
		} else {
			GoogleSaveGame.getInstance().loadSnapshotData();
		}
	}

	@Override
	public void saveSnapshot(String snapshot) {
		// Same sign-in check as loadSnapshot; the snapshot string is passed on only when signed
		// in.
		if (!GoogleSaveGame.getInstance().isSignedIn()) {
			if (null != gamesHelper) {
				GoogleSaveGame.getInstance().showSigninMsg(gamesHelper);
			} else {
				ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
			}
		} else {
			GoogleSaveGame.getInstance().saveSnapshotData(snapshot);
		}
	}

	@Override
	public void setChannelListener(IChannelListener channelListener) {
		// The listener is read when each callback fires, so a verification still in progress
		// reports to whichever listener is set when it finishes.
		Log.i(this + " GooglePay setChannelListener " + channelListener);
		this.listener = channelListener;
	}

	@Override
	public void showReviewAlert() {
		// Requests review info and launches the review flow only if that request succeeds;
		// completion is just logged, since the flow's result does not say whether a review was
		// shown.
		Log.d("showReviewAlert: try");
		ReviewManager manager = ReviewManagerFactory.create(activity);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				if (reviewInfo != null) {
					Log.d("showReviewAlertReady");
					Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
					flow.addOnCompleteListener(task1 -> {
						Log.d("showReviewAlert success");
					});
				}
			} else {
				Log.e("showReviewAlertFail");
			}
		});
	}

	@Override
	public void showSnapshot() {
		// Same sign-in check as loadSnapshot.
		if (!GoogleSaveGame.getInstance().isSignedIn()) {
			if (null != gamesHelper) {
				GoogleSaveGame.getInstance().showSigninMsg(gamesHelper);
			} else {
				ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
			}
		} else {
			GoogleSaveGame.getInstance().showSnapshot();
		}
	}

	@Override
	public void skipSub() {
		// Opens the Play subscriptions page with an implicit VIEW intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
		activity.startActivity(intent);
	}

	@Override
	public void startAppStore(String packageName) {
		// Uses this app's package when packageName is empty; the intent is tied to the Play Store
		// package, and a failed launch is only logged.
		String toDown = activity.getPackageName();
		if (!TextUtils.isEmpty(packageName)) {
			toDown = packageName;
		}
		try {
			Log.d("startAppStore:" + toDown);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + toDown));
			intent.setPackage("com.android.vending");
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.e("startAppStore: false" + e);
		}
	}

	@Override
	public void shareText(String shareMsg) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if (TextUtils.isEmpty(shareMsg)) {
			return;
		}
		shareMsg = "Google Play:\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		activity.startActivityForResult(Intent.createChooser(shareIntent, "Share to"), 1);
	}

	@Override
	public void querySubStatus() {
		// Only runs the product query again, and only when subscriptions are configured; results
		// come back through onQueryResult.
		if (hasSubscriptions) {
			queryProducts();
		}
	}

	/**
	 * 本地存储已核实的商品验证码，用于验证商品是否已签收
	 *
	 * @param purchaseToken 商品验证码
	 */
	public static void saveVerifiedToken(GooglePay pay, final String purchaseToken) {
		// Stores the token as a key in private preferences with the value "1"; QueryInapp only
		// checks that the key exists and then reports the purchase as a failure.
		pay.activity.getSharedPreferences("EasyGooglePurchasedTokenTable", Context.MODE_PRIVATE).edit().putString(purchaseToken, "1").apply();
	}
}
