/*
 * Binds to the Play billing service, then runs inventory queries, purchases and consumes of in-app
 * products against it, and turns each outcome into an IabResult handed to a listener. startSetup
 * must connect first, because the query, purchase and consume calls all go through mService, which
 * is set only once the binding comes up. Queries and consumes each run on a new thread and post
 * their listener call through a handler on the main looper. A purchase is split in two:
 * launchPurchaseFlow stores its request code and listener, and handleActivityResult later matches
 * the activity result against them, reports once and clears the listener.
 */
package org.cocos2dx.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's In-app Billing v3 service. Inventory queries and consumes run on a thread
 * of their own, and their results are delivered on the UI thread. Signatures are not checked here:
 * receipt and signature are handed on to native code.
 */
public class IabHelper {
    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Codes of this helper's own failures
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * The only product type this helper asks the service about; subscriptions are never queried.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle key that getResponseCode reads; a bundle without it counts as OK.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Key of the paging token in a getPurchases reply; an empty or missing value ends the paging
     * loop in queryInventory.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_PACKAGE = "com.android.vending";

    /**
     * Passed as the version argument to every service call below.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, not the one passed in; it is used to bind the service and to supply
     * the package name on each call.
     */
    Context mContext;
    boolean mDebugLog = false;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so calls made
     * outside that window reach a null service.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper at construction, so listener calls posted from the worker threads
     * run on the UI thread whichever thread built the helper.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    // The purchase flow awaiting its activity result
    int mRequestCode;
    /**
     * Non-null only while a launched purchase is waiting; handleActivityResult takes it and sets
     * it back to null.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key is not used here: purchases are handed on with their signatures unchecked.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and reports the outcome to the listener once: synchronously if
     * binding is refused, or from the connection callback after the billing-support check.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // Wraps the binder in the generated AIDL proxy; from here on the other methods can
                // reach the service.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A non-zero response, such as 3 for billing unavailable, is passed through
                    // unchanged as the result's code.
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Leaves the helper connected to nothing; a later call needs a fresh startSetup to
                // rebind.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // Pins the intent to the Play store package, so the bind action is resolved by that
        // package only.
        serviceIntent.setPackage(BILLING_PACKAGE);
        // A false return means no connection callback will come, so the listener is told here
        // instead, with code 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Runs queryInventory on a thread named IabHelper-query and posts the result and the inventory
     * to the listener on the UI thread; remote and JSON failures become codes -1001 and -1002.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Made before the query so the listener receives it even on failure, holding
                // whatever pages were read before the error.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inv, querySkuDetails, moreSkus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    /**
     * Fills inv with every owned purchase, page by page, then optionally with product details, and
     * returns OK only if every call answered OK; an error returns at once and leaves inv partly
     * filled.
     */
    IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        logDebug("Querying owned items.");
        String continueToken = null;
        // Each reply may carry a continuation token; for example, a first page with a token and a
        // second without one means two getPurchases calls, the second passing the first's token.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are paired by index, so entry i of each makes one
            // Purchase; a SKU seen twice keeps only the later one in the inventory.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // Details are asked for only when the caller wants them and named at least one SKU;
        // otherwise only owned items are returned.
        if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
            logDebug("Querying SKU details for " + moreSkus);
            Bundle querySkus = new Bundle();
            // Copied into an ArrayList because the Bundle stores string lists only in that type.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, querySkus);
            int response = getResponseCode(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            // Each entry is one product's JSON, added to the inventory keyed by its productId.
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the service for a buy intent and starts it for a result; the outcome comes back later
     * through handleActivityResult with the same requestCode, or at once to the listener if the
     * intent cannot be obtained or sent.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku);
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only after the buy intent came back OK, so a refused buy leaves no pending
            // flow for handleActivityResult to match.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result goes to the activity, which has to hand it to handleActivityResult for
            // the listener to be told.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never opened, so the pending flow is cleared before reporting -1004; a
            // stray result with this code is then ignored.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a result that is not the pending purchase's; else tells its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A mismatched code or no pending listener means the result belongs to someone else, and
        // the caller should handle it itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a second result with the same code returns false
        // rather than reporting twice.
        mPurchaseListener = null;

        // A cancel is reported as -1005 whatever the intent carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // Without data the code is -1006; with data but no RESPONSE_CODE extra it is 0. For
        // example, RESULT_OK plus a reply holding 7 is reported as 7, item already owned.
        int response = data == null ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : getResponseCode(data.getExtras());
        // Both the activity result and the service code must be OK before the purchase JSON is
        // read.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        try {
            // Parses the returned purchase JSON and keeps its signature unchecked; malformed JSON
            // is reported as -1002.
            Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                    data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            logDebug("Purchase successful: " + purchase.getSku());
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Consumes the purchase on a thread named IabHelper-consume and posts the purchase and its
     * result to the listener on the UI thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                try {
                    // An empty token would leave nothing to consume, so -1007 is reported without
                    // calling the service.
                    if (TextUtils.isEmpty(token)) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN,
                                "Purchase is missing its token: " + purchase.getSku());
                    } else {
                        logDebug("Consuming " + purchase.getSku());
                        // The service's code becomes the result code; any non-zero code, such as 8
                        // for item not owned, is reported as an error consuming the SKU.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of " + purchase.getSku()
                                : "Error consuming " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Returns a human-readable description of a response code.
     */
    public static String getResponseDesc(int code) {
        // Codes are shown with their number first, so 4 gives "4:Item unavailable" and a code not
        // listed, such as 9, gives "9:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            // Code 2 has no constant of its own but is still given a description.
            case 2: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            default: return code + ":Unknown";
        }
    }

    /** The response code in a bundle from the service; the service leaves it out when it is OK. */
    static int getResponseCode(Bundle b) {
        // A null bundle, such as an intent without extras, is treated like a missing code and
        // gives OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // Read as a Number so that an Integer or a Long stored under the key both work; for
        // example 7L gives 7.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * Writes to the log only after enableDebugLogging(true).
     */
    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
