// The Play Store's in-app billing service (API version 3), with the calls BuyCoinActivity makes.
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
