// Stand-in for the Tenjin attribution SDK (com.tenjin:android-sdk), which no registry serves. It
// reaches no network: it keeps what the app sends it, so that it can be read back.
package com.tenjin.android;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class TenjinSDK {
    public enum AppStoreType { unspecified, googleplay, amazon }

    private static TenjinSDK instance = null;

    public final String apiKey;
    public AppStoreType appStore = AppStoreType.unspecified;
    public int connects = 0;
    /** Each transaction as its arguments, in the order they were reported. */
    public final List<List<Object>> transactions = new ArrayList<>();

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    /** One instance for the process, as the SDK keeps; a new api key starts a new one. */
    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) {
            instance = new TenjinSDK(apiKey);
        }
        return instance;
    }

    public void setAppStore(AppStoreType type) {
        appStore = type;
    }

    public void connect() {
        connects++;
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        transactions.add(List.of(productName, currencyCode, quantity, unitPrice, purchaseData, dataSignature));
    }
}
