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

import f.a.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Управляет оплатой модулей и показом вуали.
 */
class PaymentManager {

    private static final PaymentManager instance = new PaymentManager();

    private Activity activity;
    private String moduleId;
    private BillingClient billingClient;
    private int billingResponse;
    private SharedPreferences preferences;
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    private PaymentManager() {
    }


    static int firstVeilItem2(int count) {
        AppSettings appSettings = AppSettings.getInstance();
        int sizeWithBlank = appSettings.computeColumnCount() * 2 + 1;

        a_2.b("firstVeilItem() sizeWithBlank %d", sizeWithBlank);
        int countNotBlankItem = count / sizeWithBlank;

        a_2.b("firstVeilItem() countNotBlankItem %d", countNotBlankItem);
        int lastSeeNotBlank = countNotBlankItem / 4;

        a_2.b("firstVeilItem() lastSeeNotBlank %d", lastSeeNotBlank);
        int mVi = appSettings.loadViewedAdsCount();

        a_2.b("firstVeilItem() viewedAdsCount %d", mVi);

        if ((lastSeeNotBlank + mVi) < 12) {
            return 12 * sizeWithBlank;
        } else {
            return (lastSeeNotBlank + mVi) * sizeWithBlank;
        }
    }


    static String getMajorVersion(Context context) {
        return context.getResources().getString(R.string.app_version_major);
    }


    private static String getSkuField(String module) {
        AppSettings appSettings = AppSettings.getInstance();

        String skuid = appSettings.getSkuId(module);

        a_2.b("getSKUIDField() SKU ID '%s'", skuid);

        if (skuid != null) {
            return "paid_" + skuid;
        } else {
            a_2.a("getSKUIDField() SKU ID for %s not found.", module);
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
        a_2.b("showErrorBillingDialog() rc %d", resultCode);
        int whichId;

        if (resultCode == BillingClient.BillingResponse.OK) {
            return;
        } else if (resultCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
            whichId = R.string.network_connection_is_down;
        } else if (resultCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            a_2.c("showErrorBillingDialog() rc is BillingClient.BillingResponse.SERVICE_DISCONNECTED, skip dialog");
            return;
        } else if (resultCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            a_2.c("showErrorBillingDialog() rc is BillingClient.BillingResponse.BILLING_UNAVAILABLE, skip dialog");
            return;
        } else if (resultCode == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
            a_2.c("showErrorBillingDialog() rc is BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED, skip dialog");
            return;
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            a_2.b("showErrorBillingDialog() rc is BillingClient.BillingResponse.USER_CANCELED, skip dialog");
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
        a_2.b("payComplete() uid %s", moduleId);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getSkuField(moduleId), true);
        editor.apply();

        try {
            ((ExcerptActivity) activity).create2();
        } catch (ClassCastException e) {
            a_2.a("payComplete() Can't detect an activity %s", activity);
        }
    }


    /**
     * Реализация оплаты через платежнкю систему Google.
     */
    private void payThroughBillingClient() {
        AppSettings appSettings = AppSettings.getInstance();
        String skuID = appSettings.getSkuId(moduleId);

        a_2.b("paymentThroughBillingClient() skuID '%s'", skuID);

        if (skuID != null) {
            a_2.b("paymentThroughBillingClient() Start a billing client for '%s'", moduleId);

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            SkuDetails skuDetails = skuDetailsMap.get(skuID);
            builder.setSkuDetails(skuDetails);
            BillingFlowParams flowParams = builder.build();
            billingClient.launchBillingFlow(activity, flowParams);
        } else {
            a_2.a("paymentThroughBillingClient() SKU for '%s' not found.", moduleId);
        }
    }


    /**
     * Реализация оплаты через мобильный рынок.
     */
    private void payThroughMarket() {
        String resourceName = "market_app_id_" + moduleId;

        int resourceId;
        try {
            resourceId = ImageUtils.getResourceIdOrThrow(activity, "string", resourceName);
        } catch (Resources.NotFoundException nf) {
            a_2.a("paymentThroughMarket() Resource with name %s not found.", resourceName);
            return;
        }

        String appId = activity.getResources().getString(resourceId);
        try {
            Uri uri = Uri.parse("market://details?id=" + appId);
            a_2.b("paymentThroughMarket() URI for MARKET is %s", uri);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            ActivityStarter.afterStart(activity);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appId);
            a_2.b("paymentThroughMarket() URI for HTTPS is %s", uri);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            ActivityStarter.afterStart(activity);
        }
    }


    private List<Purchase> queryPurchases2() {
        a_2.b("queryPurchases()");
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return result.getPurchasesList();
    }


    private void querySkuDetails() {
        a_2.b("querySKUDetails()");

        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        final String skuid = appSettings.getSkuId(moduleId);
        if (skuid != null) {
            skuList.add(skuid);
        } else {
            a_2.a("querySKUDetails() SKU ID for %s not found.", moduleId);
            return;
        }
        p.setSkusList(skuList);
        p.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(p.build(), (responseCode, skuDetailsList) -> {
            a_2.b("querySKUDetails() rc %d", responseCode);

            if (responseCode == BillingClient.BillingResponse.OK) {
                a_2.b("querySKUDetails() skuDetailsList %s", skuDetailsList);
                for (SkuDetails skuDetails : skuDetailsList) {
                    a_2.b("querySKUDetails() details %s", skuDetails);
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        });
    }


    void init2(Activity activity, String uid) {
        if (activity != this.activity || !uid.equals(moduleId)) {
            this.activity = activity;

            moduleId = uid;

            if (billingClient != null) {
                billingClient.endConnection();
            }

            BillingClient.Builder p = BillingClient.newBuilder(activity);
            p.setListener((responseCode, purchases) -> {
                a_2.b("init() onPurchasesUpdated() rc %d", responseCode);

                if (purchases == null) {
                    a_2.b("init() onPurchasesUpdated() purchases == null");
                }

                billingResponse = responseCode;

                if (responseCode == BillingClient.BillingResponse.OK) {
                    a_2.b("init() onPurchasesUpdated() BillingClient.BillingResponse.OK");
                } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    a_2.b("init() onPurchasesUpdated() BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                } else {
                    showBillingErrorDialog(responseCode);
                    return;
                }

                onPaymentComplete();
            });
            billingClient = p.build();

            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(int responseCode) {
                    a_2.b("init() onBillingSetupFinished() rc %d", responseCode);

                    billingResponse = responseCode;

                    if (responseCode == BillingClient.BillingResponse.OK) {
                        a_2.b("init() onBillingSetupFinished() BillingClient.BillingResponse.OK");
                        // Обновляем данные о наших товарах.
                        querySkuDetails();

                        /* Проверяем наличие покупок. */
                        List<Purchase> purchases = queryPurchases2();
                        {
                            AppSettings appSettings = AppSettings.getInstance();

                            // Получаем SKU ID для модуля и проверяем наличие его в списке покупок.
                            String skuID = appSettings.getSkuId(uid);

                            if (skuID != null) {
                                a_2.b("init() onBillingSetupFinished() purchases %s", purchases);
                                for (Purchase purchase : purchases) {
                                    if (TextUtils.equals(skuID, purchase.getSku())) {
                                        // Если заплатили, завершаем оплату.
                                        onPaymentComplete();
                                    }
                                }
                            } else {
                                a_2.a("querySKUDetails() SKU for %s not found.", uid);
                            }
                        }
                    } else {
                        showBillingErrorDialog(responseCode);
                    }
                }


                @Override
                public void onBillingServiceDisconnected() {
                    a_2.c("init() onBillingServiceDisconnected()");
                }
            });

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
        a_2.b("needVeil() currentItem %d", current);

        AppSettings appSettings = AppSettings.getInstance();
        int sizeStandard = appSettings.computeColumnCount() * 2;

        a_2.b("needVeil() sizeWithBlank %d", sizeStandard);
        // Непереведённый модуль.
        if (!AppSettings.isManyItems((count / sizeStandard) - 1)) {
            int leftLandEdge = sizeStandard / 2 + sizeStandard * 2;
            int middleLand = sizeStandard * 3;
            int rightLandEdge = sizeStandard * 4 - sizeStandard / 2;

            a_2.b("needVeil() notTranslatedModule secondItem %d  thirdItem %d  fourItem %d",
                    leftLandEdge,
                    middleLand,
                    rightLandEdge
            );

            boolean beforeVeil = (current > leftLandEdge) && (current < rightLandEdge);
            if (beforeVeil) {
                return true;
            }

            int viewedAdsCount = appSettings.loadViewedAdsCount();

            a_2.b("needVeil() viewedAdsCount %d", viewedAdsCount);

            // Дальше вуаль показываем, если не было ни просмотра рекламы, ни оплаты.
            boolean afterVeil = current > middleLand;
            if (afterVeil) {
                boolean wasThanks = viewedAdsCount > 0 || isPaid2();
                a_2.b("needVeil() wasThanks %b", wasThanks);
                if (!wasThanks) {
                    return true;
                }
            }

            return false;
        } else {
            int i = firstVeilItem2(count);

            a_2.b("needVeil() uid '%s'  current %d  count %d  i %d", moduleId, current, count, i);
            return (current > i) && isUnpaid();
        }
    }


    boolean isPaid2() {
        a_2.b("isPaid() uid '%s'", moduleId);
        String field = getSkuField(moduleId);
        a_2.b("isPaid() SKU field is '%s'", field);
        if (field != null) {
            boolean paid = preferences.getBoolean(field, false);
            a_2.b("isPaid() paid for module '%s' is %b", moduleId, paid);
            return paid;
        } else {
            a_2.a("isPaid() SKU for '%s' not found.", moduleId);
            return false;
        }
    }


    public void pay() {
        a_2.b("payment() uid '%s'", moduleId);

        if (billingResponse != BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            a_2.b("payment() Direct billing, start");
            payThroughBillingClient();
        } else {
            a_2.c("payment() Billing unavailable, direct switch to market");
            payThroughMarket();
        }
    }

}
