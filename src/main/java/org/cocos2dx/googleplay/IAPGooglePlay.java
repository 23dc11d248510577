/*
 * Bridges native game code to Google Play in-app billing through an IabHelper. Static entry points
 * forward to one shared instance, which runs billing calls on the activity's UI thread and reports
 * results back by queuing native callbacks on the GL view's thread. Initialization creates the
 * helper once, starts setup, then queries the inventory for a JSON array of SKUs. The Inventory
 * from that query is cached in localInventory and later read by purchase and consume. Purchase
 * results come back through onActivityResult, so the instance registers itself as an activity
 * event listener.
 */
package org.cocos2dx.googleplay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CocosActivityEventListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPGooglePlay implements CocosActivityEventListener {

	/**
	 * googleplay_payForProduct and googleplay_consumeForProduct use this field without calling
	 * getInstance, so googleplay_init must have run first.
	 */
	private static IAPGooglePlay s_instance = null;
	IabHelper mHelper = null;
	private WeakReference<Cocos2dxActivity> mainActivity = null;
	private Inventory localInventory = null;
	/**
	 * Passed to each purchase flow and incremented after each launch, so successive flows get
	 * 1000, 1001, and so on.
	 */
	private int requestCode = 1000;
	/**
	 * Set just before queryInventoryAsync and cleared at the start of the inventory callback, so a
	 * repeated init call during a running query is ignored.
	 */
	private boolean isQueryInProgress = false;
	/**
	 * These codes go into the "errorCode" field of the JSON that onException sends to native code.
	 */
	private static final int ERROR_NO_NETWORK = 101;
	private static final int ERROR_INIT_INVENTORY_FAIL = 102;
	private static final int ERROR_CONSUME_FAIL = 103;
	private static final int ERROR_INIT_START_FAIL = 104;
	private static final int ERROR_PURCHASE_FAIL = 105;

	public IAPGooglePlay(WeakReference<Cocos2dxActivity> _mainActivity) {
		this.mainActivity = _mainActivity;
	}

	public static IAPGooglePlay getInstance() {
		if (s_instance == null) {
			s_instance = new IAPGooglePlay(Cocos2dxActivity.getActivity());
		}
		return s_instance;
	}

	/**
	 * internal_initWithKey creates mHelper on the calling thread before posting anything, so
	 * mHelper already exists when the debug-mode runnable later runs on the UI thread.
	 */
	private static void googleplay_init(String publicKey, String arrayOfSku,
			boolean debug) {
		getInstance();
		s_instance.internal_initWithKey(publicKey, arrayOfSku);
		s_instance.internal_setDebugMode(debug);
	}

	/**
	 * 支付购买商品
	 */
	public static void googleplay_payForProduct(String productID,
			String extraData) {
		s_instance.internal_payForProduct(productID, extraData);
	}

	public static void googleplay_consumeForProduct(String productID) {
		s_instance.internal_consumeForProduct(productID);
	}

	/**
	 * Reads the cached Purchase for productID, so it depends on a finished inventory query or an
	 * earlier purchase of that SKU; the result goes to mConsumeFinishedListener.
	 */
	public void internal_consumeForProduct(final String productID) {
		if (!this.networkReachable()) {
			onException(ERROR_NO_NETWORK, "Network Unreachable");
			return;
		}

		mainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Purchase purchaseInfo = s_instance.localInventory
						.getPurchase(productID);
				mHelper.consumeAsync(purchaseInfo, mConsumeFinishedListener);
			}
		});
	}

	/**
	 * Merges the SKU's logging details into the caller's JSON and passes the result as the
	 * purchase payload string; for example, {"uid":"7"} becomes {"uid":"7","skuDetails":{...}}.
	 */
	public void internal_payForProduct(final String productID,
			final String extraDataJson) {
		if (!this.networkReachable()) {
			onException(ERROR_NO_NETWORK, "Network Unreachable");
			return;
		}

		mainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject obj = new JSONObject(extraDataJson);
					JSONObject skuDetailLog = localInventory
							.getSkuDetails(productID).getLoggingDetail();
					if (skuDetailLog != null) {
						obj.put("skuDetails", skuDetailLog);
					}

					mHelper.launchPurchaseFlow(mainActivity.get(),
							productID, requestCode, mPurchaseFinishedListener,
							obj.toString());
					requestCode++;
				} catch (JSONException e) {
					// Malformed extraDataJson ends here: no flow is launched and no exception
					// callback reaches native code.
					e.printStackTrace();
				}
			}
		});

	}

	public void internal_setDebugMode(final boolean debug) {
		mainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.enableDebugLogging(debug);
			}
		});
	}

	/**
	 * If the helper already exists, the key is ignored and only the inventory is queried again
	 * with the new SKU list.
	 */
	public void internal_initWithKey(final String base64EncodedPublicKey,
			final String arrayOfSku) {

		if (mHelper != null) {
			mainActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					queryInventoryAsyncWithSkus(arrayOfSku);
				}
			});
		} else {
			mHelper = new IabHelper(mainActivity.get(), base64EncodedPublicKey);
			// Registering here lets onActivityResult forward purchase results to mHelper.
			mainActivity.get().addEventListener(this);
			// Initializes in-app billing.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						onException(ERROR_INIT_START_FAIL, result.getMessage());
						return;
					} else {
						queryInventoryAsyncWithSkus(arrayOfSku);
					}
				}
			});
		}
	}

	/**
	 * Turns a JSON array string such as ["coin_100","coin_500"] into a two-element list. Invalid
	 * JSON is only printed, and the in-progress flag stays false.
	 */
	public void queryInventoryAsyncWithSkus(String arraySkus) {

		if (isQueryInProgress) {
			return;
		}

		try {
			JSONArray array = new JSONArray(arraySkus);
			ArrayList<String> skus = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				skus.add(array.getString(i));
			}

			isQueryInProgress = true;
			mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*******************************************************
	 * IAP Callback @Start
	 *******************************************************/
	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Clearing the flag before any early return lets a failed query be retried by a later
			// init.
			isQueryInProgress = false;
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				onException(ERROR_INIT_INVENTORY_FAIL,
						"Failed to query inventory: " + result);
				return;
			}

			// Product details are sent one per SKU, then each owned purchase as a cache result,
			// then the init signal. All of them pass through the same GL queue, so native code
			// receives init success last.
			s_instance.localInventory = inventory;
			Map<String, SkuDetails> allProduct = inventory.getSkuMap();
			for (Map.Entry<String, SkuDetails> e : allProduct.entrySet()) {
				SkuDetails skuDetails = e.getValue();
				onStoreProduct(skuDetails.getOriginalJson());
			}

			List<String> ownedSkus = inventory.getAllOwnedSkus();
			for (int i = 0; i < ownedSkus.size(); i++) {

				Purchase purchaseInfo = inventory.getPurchase(ownedSkus.get(i));
				if (purchaseInfo != null) {
					onCacheResult(purchaseInfo.getOriginalJson(),
							purchaseInfo.getSignature());
				}
			}
			onInitSuccess();
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				onException(ERROR_PURCHASE_FAIL, result.getMessage());
				return;
			}

			// Storing the purchase lets a later consume of this SKU find it without a new
			// inventory query.
			s_instance.localInventory.addPurchase(purchase);
			onPaymentSuccess(purchase.getOriginalJson(),
					purchase.getSignature());
		}
	};

	// Called when consumption is complete; on failure the consumption is retried
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				onConsumeSuccess(purchase.getOriginalJson(),
						purchase.getSignature());
				// Removing the SKU from the cache means a second consume for it finds no cached
				// purchase.
				s_instance.localInventory.erasePurchase(purchase.getSku());
			} else {
				onException(ERROR_CONSUME_FAIL, result.getMessage());
				// Each failed attempt sends its own ERROR_CONSUME_FAIL callback before the retry.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	public void onInitSuccess() {
		// Queuing on the GL view runs the native callback on the renderer thread, not the UI
		// thread that billing callbacks use.
		final GLSurfaceView view = mainActivity.get().getGLView();
		view.queueEvent(new Runnable() {

			@Override
			public void run() {
				nativeOnInitSuccess();
			}
		});
	}

	public void onPaymentSuccess(final String receipt, final String signature) {
		final GLSurfaceView view = mainActivity.get().getGLView();
		view.queueEvent(new Runnable() {

			@Override
			public void run() {
				// Produces {"receipt":...,"signature":...} from the purchase's original JSON and
				// signature.
				JSONObject obj = new JSONObject();

				try {
					obj.put("receipt", receipt);
					obj.put("signature", signature);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				nativeOnPurchaseSuccess(obj.toString());
			}
		});
	}

	/**
	 * Uses the same payload shape as onPaymentSuccess, but for purchases already owned when the
	 * inventory is queried.
	 */
	public void onCacheResult(final String receipt, final String signature) {
		final GLSurfaceView view = mainActivity.get().getGLView();
		view.queueEvent(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();

				try {
					obj.put("receipt", receipt);
					obj.put("signature", signature);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				nativeOnCacheResult(obj.toString());
			}
		});
	}

	public void onException(final int errorCode, final String message) {
		final GLSurfaceView view = mainActivity.get().getGLView();
		view.queueEvent(new Runnable() {

			@Override
			public void run() {
				// Produces {"errorCode":101,"message":"Network Unreachable"} for the network check
				// failure, for example.
				JSONObject obj = new JSONObject();

				try {
					obj.put("errorCode", errorCode);
					obj.put("message", message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				nativeOnPurchaseException(obj.toString());
			}
		});
	}

	public void onConsumeSuccess(final String receipt, final String signature) {
		final GLSurfaceView view = mainActivity.get().getGLView();
		view.queueEvent(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = new JSONObject();

				try {
					obj.put("receipt", receipt);
					obj.put("signature", signature);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				nativeOnConsumeSuccess(obj.toString());
			}
		});
	}

	public void onStoreProduct(final String skuDetailJson) {
		final GLSurfaceView view = mainActivity.get().getGLView();
		view.queueEvent(new Runnable() {

			@Override
			public void run() {
				nativeOnStoreProduct(skuDetailJson);
			}
		});
	}

	/*******************************************************
	 * IAP Callback @End
	 *******************************************************/

	/*******************************************************
	 * Other Functions @Start
	 *******************************************************/

	private boolean networkReachable() {
		// Stays false when there is no active network or when looking up the connectivity service
		// throws. It is true only if the active network reports itself available.
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) mainActivity.get()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = conn.getActiveNetworkInfo();

			if (netInfo == null) {
				bRet = false;
			} else {
				bRet = netInfo.isAvailable();
			}
		} catch (Exception e) {
		}
		return bRet;
	}
	
	/**
	 * Implemented in native code. Each method except nativeOnInitSuccess receives a single JSON
	 * string.
	 */
	private static native void nativeOnInitSuccess();

	private static native void nativeOnStoreProduct(String skuDetails);

	private static native void nativeOnPurchaseSuccess(String purchaseData);

	private static native void nativeOnCacheResult(String purchaseData);

	private static native void nativeOnConsumeSuccess(String purchaseData);

	private static native void nativeOnPurchaseException(String message);

	/*******************************************************
	 * Other Functions @End
	 *******************************************************/

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands every activity result to the helper, which matches it against the request code of
		// the pending purchase flow.
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
