/*
 * Stand-in for the Play Store's in-app billing service (the binder the Play Store serves for
 * com.android.vending.billing.IInAppBillingService.BIND; the store is not rebuilt). It answers
 * unpaid: nothing is owned and nothing is for sale, so there is no buy intent and no product
 * details, until a test's own setBuyIntent call gives it a buy intent to hand out.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_NOT_OWNED = 8;

    private PendingIntent buyIntent;

    /** Makes getBuyIntent hand out this intent (null: no buy intent, the unpaid answer). */
    public void setBuyIntent(PendingIntent intent) {
        buyIntent = intent;
    }

    /**
     * Every API version and item type gets RESULT_OK here, whereas the Play Store reports billing
     * as unavailable for API versions it does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        if (skusBundle == null || skusBundle.getStringArrayList("ITEM_ID_LIST") == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        // Nothing is for sale, so none of the asked ids has details.
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // Every sku, package and type gets the same buy intent, or none, whereas the Play Store's
        // answer depends on the sku asked for.
        answer.putInt("RESPONSE_CODE", buyIntent != null ? RESULT_OK : ITEM_UNAVAILABLE);
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Nothing is owned.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }
}
