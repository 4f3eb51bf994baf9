/*
 * Decides which list items sit behind the veil, records whether the current module is paid, and
 * runs the in-app purchase for it. A single shared instance is bound to an activity and module id
 * by init2, which opens a billing connection. Once setup succeeds, it loads SKU details into a map
 * and checks the purchases already owned. A completed or already-owned purchase is stored as a
 * boolean preference named "paid_" plus the SKU id, which isPaid2 and needsVeil later read. pay
 * uses the billing flow unless the last response reported billing unavailable, in which case it
 * opens the store listing for the module's app; init2 must run before the instance methods, which
 * rely on activity, moduleId and preferences.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import common.ui.activity.util.ActivityStarter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Управляет оплатой модулей и показом вуали.
 */
class PaymentManager {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same module,
     * billing client and SKU map.
     */
    private static final PaymentManager instance = new PaymentManager();

    private Activity activity;
    private String moduleId;
    private BillingClient billingClient;
    /**
     * Last response code from either billing setup or a purchase update; pay compares it with
     * BILLING_UNAVAILABLE to pick the payment route.
     */
    private int billingResponse;
    private SharedPreferences preferences;
    /**
     * Filled asynchronously by querySkuDetails and keyed by SKU id; entries are only added, never
     * removed, so SKUs of earlier modules stay in it.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    private PaymentManager() {
    }


    /**
     * Returns the first item index that is veiled in a long module: a quarter of the full rows
     * seen plus the number of viewed ads, at least 12 rows, times the row size. With 3 columns the
     * row size is 7; count 700 gives 100 rows, 25 seen, and 2 ads gives 27 times 7, which is 189.
     * Count 70 gives 10 rows and 2 seen, and with no ads the minimum of 12 times 7 gives 84.
     */
    static int firstVeilItem2(int count) {
        AppSettings appSettings = AppSettings.getInstance();
        int sizeWithBlank = appSettings.computeColumnCount() * 2 + 1;

        Timber.d("firstVeilItem() sizeWithBlank %d", sizeWithBlank);
        int countNotBlankItem = count / sizeWithBlank;

        Timber.d("firstVeilItem() countNotBlankItem %d", countNotBlankItem);
        int lastSeeNotBlank = countNotBlankItem / 4;

        Timber.d("firstVeilItem() lastSeeNotBlank %d", lastSeeNotBlank);
        int mVi = appSettings.loadViewedAdsCount();

        Timber.d("firstVeilItem() viewedAdsCount %d", mVi);

        if ((lastSeeNotBlank + mVi) < 12) {
            return 12 * sizeWithBlank;
        } else {
            return (lastSeeNotBlank + mVi) * sizeWithBlank;
        }
    }


    static String getMajorVersion(Context context) {
        return context.getResources().getString(R.string.app_version_major);
    }


    /**
     * Builds the preference key that marks a module as paid, or returns null when the module has
     * no SKU id; isPaid2 and onPaymentComplete both use this key.
     */
    private static String getSkuField(String module) {
        AppSettings appSettings = AppSettings.getInstance();

        String skuid = appSettings.getSkuId(module);

        Timber.d("getSKUIDField() SKU ID '%s'", skuid);

        if (skuid != null) {
            return "paid_" + skuid;
        } else {
            Timber.e("getSKUIDField() SKU ID for %s not found.", module);
            return null;
        }
    }


    static String getMinorVersion(Context context) {
        return context.getResources().getString(R.string.app_version_minor);
    }


    /**
     * Выбираем кому прийти при ошибке при оплате.
     */
    private void showBillingErrorDialog(int resultCode) {
        Timber.d("showErrorBillingDialog() rc %d", resultCode);
        int whichId;

        // OK shows nothing; an unavailable service shows the network message; disconnect, billing
        // unavailable, unsupported feature and user cancel are only logged; every other code shows
        // the generic payment error.
        if (resultCode == BillingClient.BillingResponse.OK) {
            return;
        } else if (resultCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
            whichId = R.string.network_connection_is_down;
        } else if (resultCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            Timber.w("showErrorBillingDialog() rc is BillingClient.BillingResponse.SERVICE_DISCONNECTED, skip dialog");
            return;
        } else if (resultCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            Timber.w("showErrorBillingDialog() rc is BillingClient.BillingResponse.BILLING_UNAVAILABLE, skip dialog");
            return;
        } else if (resultCode == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
            Timber.w("showErrorBillingDialog() rc is BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED, skip dialog");
            return;
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            Timber.d("showErrorBillingDialog() rc is BillingClient.BillingResponse.USER_CANCELED, skip dialog");
            return;
        } else {
            whichId = R.string.payment_something_wrong;
        }
        ImageUtils.showOkDialog(activity, whichId);
    }


    static PaymentManager getInstance() {
        return instance;
    }


    /**
     * Вызываем при удачной покупке, получаем идентификатор потока из внутренней переменной.
     */
    private void onPaymentComplete() {
        Timber.d("payComplete() uid %s", moduleId);

        // The paid flag is written before the activity is refreshed, so a create2 that checks
        // isPaid2 already sees the module as paid.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getSkuField(moduleId), true);
        editor.apply();

        // When the bound activity is not an ExcerptActivity, the purchase is still recorded and
        // only the refresh is skipped.
        try {
            ((ExcerptActivity) activity).create2();
        } catch (ClassCastException e) {
            Timber.e("payComplete() Can't detect an activity %s", activity);
        }
    }


    /**
     * Реализация оплаты через платежнкю систему Google.
     */
    private void payThroughBillingClient() {
        AppSettings appSettings = AppSettings.getInstance();
        String skuID = appSettings.getSkuId(moduleId);

        Timber.d("paymentThroughBillingClient() skuID '%s'", skuID);

        if (skuID != null) {
            Timber.d("paymentThroughBillingClient() Start a billing client for '%s'", moduleId);

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            // The details come from the map that querySkuDetails filled after billing setup, so
            // this lookup relies on that asynchronous query having finished for this SKU.
            SkuDetails skuDetails = skuDetailsMap.get(skuID);
            builder.setSkuDetails(skuDetails);
            BillingFlowParams flowParams = builder.build();
            billingClient.launchBillingFlow(activity, flowParams);
        } else {
            Timber.e("paymentThroughBillingClient() SKU for '%s' not found.", moduleId);
        }
    }


    /**
     * Реализация оплаты через мобильный рынок.
     */
    private void payThroughMarket() {
        // The store app id comes from a string resource named after the module id, so each paid
        // module needs a matching market_app_id_ resource; without one the method logs and
        // returns.
        String resourceName = "market_app_id_" + moduleId;

        int resourceId;
        try {
            resourceId = ImageUtils.getResourceIdOrThrow(activity, "string", resourceName);
        } catch (Resources.NotFoundException nf) {
            Timber.e("paymentThroughMarket() Resource with name %s not found.", resourceName);
            return;
        }

        String appId = activity.getResources().getString(resourceId);
        // The market scheme is tried first; any exception, such as no app handling that scheme,
        // falls back to the same listing on the store's web page.
        try {
            Uri uri = Uri.parse("market://details?id=" + appId);
            Timber.d("paymentThroughMarket() URI for MARKET is %s", uri);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            ActivityStarter.afterStart(activity);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appId);
            Timber.d("paymentThroughMarket() URI for HTTPS is %s", uri);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            ActivityStarter.afterStart(activity);
        }
    }


    /**
     * Reads the cached list of one-time purchases from the billing client; it is called only after
     * setup has reported OK.
     */
    private List<Purchase> queryPurchases2() {
        Timber.d("queryPurchases()");
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return result.getPurchasesList();
    }


    /**
     * Requests details for the one SKU of the current module; a module without a SKU id makes no
     * request.
     */
    private void querySkuDetails() {
        Timber.d("querySKUDetails()");

        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        final String skuid = appSettings.getSkuId(moduleId);
        if (skuid != null) {
            skuList.add(skuid);
        } else {
            Timber.e("querySKUDetails() SKU ID for %s not found.", moduleId);
            return;
        }
        p.setSkusList(skuList);
        p.setType(BillingClient.SkuType.INAPP);

        // The callback runs asynchronously and stores each returned entry only on OK, so a failed
        // query leaves the map unchanged.
        billingClient.querySkuDetailsAsync(p.build(), (responseCode, skuDetailsList) -> {
            Timber.d("querySKUDetails() rc %d", responseCode);

            if (responseCode == BillingClient.BillingResponse.OK) {
                Timber.d("querySKUDetails() skuDetailsList %s", skuDetailsList);
                for (SkuDetails skuDetails : skuDetailsList) {
                    Timber.d("querySKUDetails() details %s", skuDetails);
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        });
    }


    /**
     * Rebuilds billing only when the activity or module id changes, so repeated calls with the
     * same pair keep the current connection; uid must not be null because equals is called on it.
     */
    void init2(Activity activity, String uid) {
        if (activity != this.activity || !uid.equals(moduleId)) {
            this.activity = activity;

            moduleId = uid;

            // The previous connection is closed before replacing the client so that only one
            // client is left delivering purchase updates.
            if (billingClient != null) {
                billingClient.endConnection();
            }

            BillingClient.Builder p = BillingClient.newBuilder(activity);
            p.setListener((responseCode, purchases) -> {
                Timber.d("init() onPurchasesUpdated() rc %d", responseCode);

                if (purchases == null) {
                    Timber.d("init() onPurchasesUpdated() purchases == null");
                }

                billingResponse = responseCode;

                // Both a new purchase and an item already owned are treated as paid, so buying
                // again after a lost flag restores it; every other code goes to the error dialog
                // and stops.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Timber.d("init() onPurchasesUpdated() BillingClient.BillingResponse.OK");
                } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    Timber.d("init() onPurchasesUpdated() BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                } else {
                    showBillingErrorDialog(responseCode);
                    return;
                }

                onPaymentComplete();
            });
            billingClient = p.build();

            // Setup finishes in a callback, so SKU details and owned purchases are fetched only
            // after the connection is ready.
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(int responseCode) {
                    Timber.d("init() onBillingSetupFinished() rc %d", responseCode);

                    billingResponse = responseCode;

                    if (responseCode == BillingClient.BillingResponse.OK) {
                        Timber.d("init() onBillingSetupFinished() BillingClient.BillingResponse.OK");
                        // Обновляем данные о наших товарах.
                        querySkuDetails();

                        /* Проверяем наличие покупок. */
                        List<Purchase> purchases = queryPurchases2();
                        {
                            AppSettings appSettings = AppSettings.getInstance();

                            // Получаем SKU ID для модуля и проверяем наличие его в списке покупок.
                            String skuID = appSettings.getSkuId(uid);

                            if (skuID != null) {
                                Timber.d("init() onBillingSetupFinished() purchases %s", purchases);
                                // Any owned purchase whose SKU matches this module marks it paid,
                                // which restores the flag after reinstall or on another device.
                                for (Purchase purchase : purchases) {
                                    if (TextUtils.equals(skuID, purchase.getSku())) {
                                        // Если заплатили, завершаем оплату.
                                        onPaymentComplete();
                                    }
                                }
                            } else {
                                Timber.e("querySKUDetails() SKU for %s not found.", uid);
                            }
                        }
                    } else {
                        showBillingErrorDialog(responseCode);
                    }
                }


                @Override
                public void onBillingServiceDisconnected() {
                    Timber.w("init() onBillingServiceDisconnected()");
                }
            });

            // Preferences are bound to the new activity here, after the connection is started;
            // both the paid check and the paid flag write read this field.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }
    }


    /**
     * Не оплачено, возвращает true.
     */
    boolean isUnpaid() {
        return !isPaid2();
    }


    /**
     * Нужно ли показывать вуаль?
     */
    boolean needsVeil(int current, int count) {
        Timber.d("needVeil() currentItem %d", current);

        AppSettings appSettings = AppSettings.getInstance();
        // The row size is two rows of columns with no blank item; with 3 columns it is 6.
        int sizeStandard = appSettings.computeColumnCount() * 2;

        Timber.d("needVeil() sizeWithBlank %d", sizeStandard);
        // Непереведённый модуль.
        if (!AppSettings.isManyItems((count / sizeStandard) - 1)) {
            // With row size 6 the edges are 15, 18 and 21, so items 16 to 20 are always veiled and
            // items from 21 on are veiled unless an ad was viewed or the module is paid.
            int leftLandEdge = sizeStandard / 2 + sizeStandard * 2;
            int middleLand = sizeStandard * 3;
            int rightLandEdge = sizeStandard * 4 - sizeStandard / 2;

            Timber.d("needVeil() notTranslatedModule secondItem %d  thirdItem %d  fourItem %d",
                    leftLandEdge,
                    middleLand,
                    rightLandEdge
            );

            boolean beforeVeil = (current > leftLandEdge) && (current < rightLandEdge);
            if (beforeVeil) {
                return true;
            }

            int viewedAdsCount = appSettings.loadViewedAdsCount();

            Timber.d("needVeil() viewedAdsCount %d", viewedAdsCount);

            // Дальше вуаль показываем, если не было ни просмотра рекламы, ни оплаты.
            boolean afterVeil = current > middleLand;
            // Only the short-module branch lets a viewed ad remove the veil; the long-module
            // branch below looks at payment alone.
            if (afterVeil) {
                boolean wasThanks = viewedAdsCount > 0 || isPaid2();
                Timber.d("needVeil() wasThanks %b", wasThanks);
                if (!wasThanks) {
                    return true;
                }
            }

            return false;
        } else {
            // Long modules veil every item after the index from firstVeilItem2, and only while the
            // module is unpaid.
            int i = firstVeilItem2(count);

            Timber.d("needVeil() uid '%s'  current %d  count %d  i %d", moduleId, current, count, i);
            return (current > i) && isUnpaid();
        }
    }


    /**
     * Reads the paid flag for the current module, defaulting to false, and also returns false when
     * the module has no SKU id.
     */
    boolean isPaid2() {
        Timber.d("isPaid() uid '%s'", moduleId);
        String field = getSkuField(moduleId);
        Timber.d("isPaid() SKU field is '%s'", field);
        if (field != null) {
            boolean paid = preferences.getBoolean(field, false);
            Timber.d("isPaid() paid for module '%s' is %b", moduleId, paid);
            return paid;
        } else {
            Timber.e("isPaid() SKU for '%s' not found.", moduleId);
            return false;
        }
    }


    public void pay() {
        Timber.d("payment() uid '%s'", moduleId);

        // The route depends only on the last stored response; the default value of the field is
        // not BILLING_UNAVAILABLE, so before any callback the billing flow is tried first.
        if (billingResponse != BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            Timber.d("payment() Direct billing, start");
            payThroughBillingClient();
        } else {
            Timber.w("payment() Billing unavailable, direct switch to market");
            payThroughMarket();
        }
    }

}
