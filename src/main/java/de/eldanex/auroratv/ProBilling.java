package de.eldanex.auroratv;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Google Play subscription purchase and restore. Each active purchase's token goes to reference
 * (the server verifies it); every other outcome goes to messageKey as an AppText key. The
 * library calls back on the main thread.
 */
final class ProBilling {
    private final Activity activity;
    private final Consumer<String> reference, messageKey;
    private final BillingClient client;
    private String productId = "";

    ProBilling(Activity activity, Consumer<String> reference, Consumer<String> messageKey) {
        this.activity = activity; this.reference = reference; this.messageKey = messageKey;
        client = BillingClient.newBuilder(activity).setListener(this::updated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    /** Main thread. Purchase launches the Play dialog for the base plan; restore queries owned subscriptions. */
    void open(String productId, String basePlanId, String accountId, boolean restore) {
        this.productId = productId;
        connected(() -> { if (restore) restore(); else purchase(basePlanId, accountId); },
                restore ? "billing.could_not_restore_purchases" : "billing.could_not_open_the_purchase_dialog");
    }

    void close() { client.endConnection(); }

    private void connected(Runnable action, String fallback) {
        if (client.isReady()) { action.run(); return; }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingResponseCode.OK) action.run(); else failed(result, fallback); }
            @Override public void onBillingServiceDisconnected() { messageKey.accept("ui.disconnected_from_google_play_please_try_again"); }
        });
    }

    private void purchase(String basePlanId, String accountId) {
        QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build())).build();
        client.queryProductDetailsAsync(query, (result, products) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) { failed(result, "billing.could_not_open_the_purchase_dialog"); return; }
            // The base plan's own offer has no offerId.
            for (ProductDetails product : products) if (product.getSubscriptionOfferDetails() != null)
                for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails())
                    if (basePlanId.equals(offer.getBasePlanId()) && offer.getOfferId() == null) {
                        BillingFlowParams flow = BillingFlowParams.newBuilder().setObfuscatedAccountId(accountId)
                                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(product).setOfferToken(offer.getOfferToken()).build())).build();
                        BillingResult launched = client.launchBillingFlow(activity, flow);
                        if (launched.getResponseCode() != BillingResponseCode.OK) failed(launched, "billing.could_not_open_the_purchase_dialog");
                        return;
                    }
            messageKey.accept("billing.the_android_annual_subscription_has_not_been_set_up");
        });
    }

    private void restore() {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) { failed(result, "billing.could_not_restore_purchases"); return; }
            if (!handle(purchases)) messageKey.accept("billing.no_android_pro_annual_subscription_was_found_for_this");
        });
    }

    /** Purchase dialog result. */
    private void updated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingResponseCode.OK && purchases != null) { if (!handle(purchases)) messageKey.accept("billing.could_not_confirm_purchase_please_restore_purchases"); }
        else if (code == BillingResponseCode.ITEM_ALREADY_OWNED) restore();
        else failed(result, "billing.could_not_confirm_purchase_please_restore_purchases");
    }

    /**
     * Reports this product's purchases: pending ones by message, paid ones by token after
     * acknowledging (Play refunds unacknowledged purchases). Returns whether any was found.
     */
    private boolean handle(List<Purchase> purchases) {
        boolean found = false;
        for (Purchase purchase : purchases) { if (!purchase.getProducts().contains(productId)) continue;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { found = true; messageKey.accept("billing.payment_is_pending_pro_access_is_activated_only_after"); }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { found = true; String token = purchase.getPurchaseToken();
                if (purchase.isAcknowledged()) reference.accept(token);
                else client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), acknowledged -> {
                    if (acknowledged.getResponseCode() == BillingResponseCode.OK) reference.accept(token);
                    else failed(acknowledged, "billing.could_not_confirm_purchase_please_restore_purchases"); }); } }
        return found;
    }

    private void failed(BillingResult result, String fallback) {
        int code = result.getResponseCode();
        messageKey.accept(code == BillingResponseCode.USER_CANCELED ? "billing.purchase_cancelled_pro_access_was_not_activated"
                : code == BillingResponseCode.BILLING_UNAVAILABLE || code == BillingResponseCode.FEATURE_NOT_SUPPORTED ? "billing.the_android_annual_subscription_is_currently_unavailable_in_google"
                : code == BillingResponseCode.ITEM_UNAVAILABLE ? "billing.the_android_annual_subscription_has_not_been_set_up"
                : code == BillingResponseCode.SERVICE_DISCONNECTED || code == BillingResponseCode.SERVICE_UNAVAILABLE ? "ui.disconnected_from_google_play_please_try_again"
                : fallback);
    }
}
