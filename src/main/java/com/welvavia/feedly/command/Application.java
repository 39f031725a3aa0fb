/*
 * Gives a controller a set of commands, each taking an Object[] of arguments, that reach device
 * and platform services: vibration, haptics, the soft keyboard, URLs in custom tabs or the
 * browser, store pages, the clipboard, mail, settings and theme. It also runs sign-in through the
 * Facebook SDK, Google sign-in and the AccountManager, and subscription purchases through the Play
 * Billing client. Each of these flows ends by building a JSON object with a "type" key and passing
 * it to a root controller's onappevent. setSelf has to run before askPayment and the Facebook
 * login, because it builds the billing client and registers the Facebook callback they rely on.
 * CONTEXT is a static concurrent map shared by every instance and filled through setContext.
 */
package com.welvavia.feedly.command;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvavia.feedly.Controller;
import com.welvavia.feedly.CustomTabsHelper;
import com.welvavia.feedly.MailSender;
import com.welvavia.feedly.Prefs;
import com.welvavia.feedly.R;
import com.welvavia.feedly.ShareBroadcastReceiver;
import com.welvavia.feedly.Utils;
import com.welvavia.feedly.bridge.Execution;
import com.welvavia.feedly.streets.INotify;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.style.Theme;
import com.welvavia.feedly.utils.IObserver;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.NotificationCenter;
import com.welvavia.feedly.widget.FeedlyWidgetProvider;
import com.welvavia.feedly.widget.SessionInfo;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IObserver so it can receive "onResume" notifications, and PurchasesUpdatedListener so
 * the billing client built in setSelf reports purchase results to onPurchasesUpdated.
 */
public class Application extends Command implements IObserver, PurchasesUpdatedListener {

    /**
     * Static and concurrent, so one map is shared by every instance and thread; a
     * ConcurrentHashMap rejects null keys, so setContext with a missing key throws
     * NullPointerException on both put and remove.
     */
    public static Map<String, Object> CONTEXT = new ConcurrentHashMap<String, Object>();

    /**
     * Account type used for every AccountManager lookup and invalidation in askLogin,
     * askRenewLogin and askInvalidateSession.
     */
    private static final String ACCT_TYPE_GOOGLE = "com.google";

    public static final String FEEDLY_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * One static callback manager for all instances; the Facebook SDK routes login results into
     * the callback registered in setSelf only when activity results are passed to this manager's
     * onActivityResult.
     */
    public static CallbackManager sCallbackManager = CallbackManager.Factory.create();
    
    String TAG = "twitter.auth";

    /**
     * Built in setSelf with this object as the purchase listener; askPayment connects through it
     * and onPurchasesUpdated queries it, so both need setSelf to have run.
     */
    BillingClient mBillingClient;

    @Override
    public void setSelf(Controller self) {
        super.setSelf(self);
        // A new billing client is built on every setSelf call and replaces the previous one.
        mBillingClient = BillingClient.newBuilder(fMain)
                .setListener(this).enablePendingPurchases().build();
        // Only a non-null controller whose isMain is true subscribes this object to "onResume"
        // notifications.
        if (self != null && self.isMain()) {
            NotificationCenter.INSTANCE.registerObserver(this, "onResume");
        }
        // Registers on the shared static manager each time setSelf runs; all three outcomes send
        // an event of type "facebook.login.full" to WM.getMain(), told apart by the
        // auth/facebookId, cancelled or error keys.
        LoginManager.getInstance().registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is read from the SDK's current-token holder, not from loginResult;
                // when it is null the event carries only the type key.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                JSONObject json = new JSONObject();
                Json.put(json, "type", "facebook.login.full");
                if (accessToken != null) {
                    Json.put(json, "auth", accessToken.getToken());
                    Json.put(json, "facebookId", accessToken.getUserId());
                }

                Controller root = WM.getMain();
                root.onappevent(json);
            }

            @Override
            public void onCancel() {
                JSONObject json = new JSONObject();
                Json.put(json, "type", "facebook.login.full");
                Json.put(json, "cancelled", true);

                Controller root = WM.getMain();
                root.onappevent(json);
            }

            @Override
            public void onError(FacebookException error) {
                JSONObject json = new JSONObject();
                Json.put(json, "type", "facebook.login.full");
                Json.put(json, "error", error.getMessage());

                Controller root = WM.getMain();
                root.onappevent(json);
            }
        });
    }

    /**
     * vibrate the device
     */
    public void vibrate(Object[] input) {
        // When no first argument is given the vibration lasts 300 ms.
        Integer duration = argAt(input, 0, 300);  // milliseconds
        Vibrator v = (Vibrator) fMain.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration.intValue());
    }

    public void hapticFeedback(Object[] input) {
        // Effect names are compared without regard to case and default to a keyboard tap; an
        // unknown name performs no feedback at all.
        String effect = argAt(input, 0, "keyboard_tap");
        if ("keyboard_tap".equalsIgnoreCase(effect)) {
            fSelf.getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } else if ("long_press".equalsIgnoreCase(effect)) {
            fSelf.getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } else if ("virtual_key".equalsIgnoreCase(effect)) {
            fSelf.getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void finish(Object[] input) {
        // Starting the home screen in a new task before finishing leaves the user on the launcher
        // instead of on another activity in the back stack.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fMain.startActivity(startMain);
        fMain.finish();
    }

    public void keyboard(Object[] input) {
        String what = argAt(input, 0, "hide");
        // Only the exact, case-sensitive value "show" shows the keyboard; a missing argument or
        // any other value hides it.
        boolean show = "show".equals(what);
        
        InputMethodManager imm = (InputMethodManager) fMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // With no focused view there is no view to target, so showing toggles the keyboard's
            // current state instead.
            if (fMain.getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(fMain.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
            
        } else {
            if (fMain.getCurrentFocus() == null) {
                // a toggle would show a hidden keyboard, so the window's own token is hidden from
                imm.hideSoftInputFromWindow(fMain.getWindow().getDecorView().getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(fMain.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
    
    public void presentView(Object[] input) {
        // Only removes the splash screen; the arguments are ignored.
        fMain.removeSplash();
    }
    
    /**
     * display the settings view
     */
    public void showPreferences(Object[] input) {
        Intent intent = new Intent(fMain.getApplicationContext(), Prefs.class);
        fMain.startActivity(intent);
    }

    public void setBadgeNumber(Object[] input) throws Exception {
        Integer badge = argAt(input, 0, 0);
        // The badge number (0 when absent) is only logged; nothing else changes.
        fLog.d(getCommandName(), ".setBadgeNumber: ", badge);
    }

    public void openURL(Object[] input)  {
        String url = argAt(input, 0, null);
        // A missing or null URL makes the command do nothing.
        if (url == null) {
            return;
        }
        fLog.d(getCommandName(), ".openURL: ", url);
        String option = argAt(input, 1, null);
        // Only the exact option "browser" forces a plain ACTION_VIEW intent; any other value, or
        // none, goes through openURL0, which may pick the store, a custom tab or the browser.
        if ("browser".equals(option)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            fMain.startActivity(intent);
        } else {
            openURL0(url);
        }
    }

    /**
     * Tries three routes in order: a Play Store intent when Utils.toPlayStoreIntent returns one,
     * then a custom tab when preferences enable them, then a plain ACTION_VIEW intent.
     */
    private void openURL0(String url) {
        Intent intent = null;
        intent = Utils.toPlayStoreIntent(url);
        if (intent != null) {
            // display play store
            fMain.startActivity(intent);
            // The same animation resource is used for both the enter and the exit transition.
            fMain.overridePendingTransition(R.anim.hyper, R.anim.hyper);
            return;
        }
        if (fPrefs.useChromeCustomTabs() && (url != null && url.indexOf("youtube.com") == -1)) {
            openCustomTab(url);
        } else {
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            fMain.startActivity(intent);
        }
    }

    /**
     * Builds a custom tab with a title, a share action button, URL-bar hiding, a back-arrow close
     * icon and slide animations, with icons chosen by the device theme; any exception while
     * building or launching falls back to ACTION_VIEW on the same URL.
     */
    private void openCustomTab(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            Bitmap shareIcon = BitmapFactory.decodeResource(fMain.getResources(), R.drawable.share_android_black);
            Bitmap backIcon = BitmapFactory.decodeResource(fMain.getResources(), R.drawable.ic_arrow_back);
            // 32: dark device theme
            if (fPrefs.getDeviceTheme() == 32) {
                shareIcon = BitmapFactory.decodeResource(fMain.getResources(), R.drawable.share_android_white);
                backIcon = BitmapFactory.decodeResource(fMain.getResources(), R.drawable.ic_arrow_back_white);
            } else {
                // The toolbar colour is set only in the light case; in the dark case the tab keeps
                // its default toolbar colour and gets the white icons.
                builder.setToolbarColor(Color.parseColor("#FCFCFC"));    
            }
            // Pressing the share button fires the broadcast built by createPendingIntent.
            builder.setActionButton(shareIcon, "Share", createPendingIntent());
            builder.enableUrlBarHiding();
            builder.setCloseButtonIcon(backIcon);

            builder.setStartAnimations(fMain, R.anim.from_right, R.anim.still);
            builder.setExitAnimations(fMain, R.anim.still, R.anim.slide_out_right);
            
            // When the helper finds no package, the fixed package below is forced; if that package
            // is not installed, launchUrl throws ActivityNotFoundException and the catch opens the
            // URL in a plain browser intent.
            String packageName = CustomTabsHelper.getPackageNameToUse(fMain);
            // use chrome
            if (packageName == null) {
                packageName = "com.android.chrome"; 
            }
            // note: packageName can't be null 
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(fMain, Uri.parse(url));
        } catch (Exception ex) {
            // means web browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            fMain.startActivity(intent);
        }
    }
    
    /**
     * Sends a broadcast to ShareBroadcastReceiver with request code 0 and no flags, so every
     * custom tab shares one PendingIntent; the custom tab adds the current page URL as the intent
     * data when it sends it.
     */
    private PendingIntent createPendingIntent() {
        Intent actionIntent = new Intent(fMain.getApplicationContext(), ShareBroadcastReceiver.class);
        return PendingIntent.getBroadcast(fMain.getApplicationContext(), 0, actionIntent, 0);
    }

    public void setUserSetting(Object[] input) {
        // Both arguments are cast directly, so both must be present as Strings; a shorter array
        // throws ArrayIndexOutOfBoundsException and another type throws ClassCastException.
        String settingId = (String) input[0];
        String value = (String) input[1];
        fPrefs.setUserSetting(settingId, value);
    }

    public void updateUserSettings(Object[] input) {
        JSONObject settings = argAt(input, 0, null);
        Boolean silent = argAt(input, 1, false);
        // A missing settings object returns before the silent flag is touched.
        if (settings == null) {
            return;
        }
        // setSilentUpdates returns the previous flag, which is restored afterwards so silence
        // applies only to this batch: with the stored flag false and silent true, the flag becomes
        // true, the update runs, and the flag goes back to false.
        boolean prevSilent = fPrefs.setSilentUpdates(silent);
        fPrefs.updateSettings(settings);
        fPrefs.setSilentUpdates(prevSilent);
    }

    public void setContext(Object[] input) {
        String key = argAt(input, 0, null);
        Object extra = argAt(input, 1, null);
        // A null or missing value removes the key, so setContext with only a key clears that
        // entry; otherwise the value replaces any existing one.
        if (extra == null) {
            CONTEXT.remove(key);
        } else {
            CONTEXT.put(key, extra);
        }
    }

    public void setTheme(Object[] input) {
        try {
            JSONObject data = argAt(input, 0, null);
            // Null data leaves the theme unchanged, and any exception from Theme is logged and
            // swallowed rather than passed to the caller.
            if (data != null) {
                Theme.INSTANCE.setData(data);
            }
        } catch (Exception ex) {
            fLog.e(">>> APPLICATION.setTheme failed", ex);
        }
    }

    public void clearCaches(Object[] input) {
        // Always clears the WebView caches through WM.getMain(), whichever controller sent the
        // command.
        WM.getMain().clearAllWebViewCaches();
    }

    public void openAppStore(Object[] input) {
        String productId = argAt(input, 0, null);
        String category = argAt(input, 1, null);
        String name = argAt(input, 2, null);
        String appStoreUrl = null;
        try {
            fMain.getPackageManager().getPackageInfo("com.android.vending", 0);
            appStoreUrl = "market://details?id=" + productId;
        } catch (Exception ex) {
            appStoreUrl = "https://play.google.com/store/apps/details?id=" + productId;
        }
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
        // NEW_TASK together with NEW_DOCUMENT opens the store page as its own task, so it shows up
        // separately in recents.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        storeIntent.addFlags(flags);
        fMain.startActivity(storeIntent);
    }

    /**
     * Removes the first "AppStore" and lowercases the rest, so "FeedlyProMonthlyAppStore" becomes
     * "feedlypromonthly"; a null id throws NullPointerException.
     */
    private String convertToGooglePlayProductId(String appStoreId) {
        return appStoreId.replaceFirst("AppStore", "").toLowerCase();
    }

    /**
     * Capitalises the first occurrence of each known word, so "feedlypromonthly" becomes
     * "FeedlyProMonthly"; the "AppStore" text that convertToGooglePlayProductId removed is not
     * added back, and words not in the list stay lowercase.
     */
    private String convertFromGooglePlayProductId(String googleId) {
        String appStoreId = googleId.replaceFirst("feedly", "Feedly");
        appStoreId = appStoreId.replaceFirst("pro", "Pro");
        appStoreId = appStoreId.replaceFirst("standard", "Standard");
        appStoreId = appStoreId.replaceFirst("plus", "Plus");
        appStoreId = appStoreId.replaceFirst("monthly", "Monthly");
        appStoreId = appStoreId.replaceFirst("yearly", "Yearly");
        return appStoreId;
    }

    public void askPayment(Object[] input) {
        String appStoreProductId = argAt(input, 0, null);
        // The id has to be given, because a null id throws in the conversion before any connection
        // is started.
        final String googleProductId = convertToGooglePlayProductId(appStoreProductId);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The SKU query and the purchase launch happen only inside a successful setup
                // callback; a failed setup or a disconnect is just logged and no event reaches the
                // app.
                fLog.i(">>> onBillingSetupFinished", billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    fLog.i(">>> onBillingSetupFinished", googleProductId);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Asks for exactly one subscription-type SKU, the converted id.
                    params.setSkusList(Collections.singletonList(googleProductId)).setType(BillingClient.SkuType.SUBS);
                    // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    fLog.i(">>> onSkuDetailsResponse", billingResult.getResponseCode());
                                    // A null or empty details list, for example for an unknown id,
                                    // ends the request silently; otherwise only the first detail
                                    // is used.
                                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                                        return;
                                    }
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    // The result of the purchase screen arrives later, at
                                    // onPurchasesUpdated, through the listener set in setSelf.
                                    mBillingClient.launchBillingFlow(fMain, flowParams);
                                }
                            });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                fLog.i(">>> onBillingServiceDisconnected");

            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        JSONObject payment = new JSONObject();
        fLog.i(">>> onPurchasesUpdated", billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            fLog.i(">>> onPurchasesUpdated::PURCHASE!", purchases.size());
            // Only the first purchase and its first SKU are reported, even when the list holds
            // more.
            Purchase purchase = purchases.get(0);
            List<String> skus = purchase.getSkus();
            String googleProductId = skus.get(0);
            // The event's productId is the converted name, while subscriptionId keeps the raw
            // store SKU.
            String productId = convertFromGooglePlayProductId(googleProductId);
            Json.put(payment, "type", "appStore.onPaymentAccepted");
            Json.put(payment, "productId", productId);
            Json.put(payment, "packageName", purchase.getPackageName());
            Json.put(payment, "subscriptionId", googleProductId);
            Json.put(payment, "purchaseToken", purchase.getPurchaseToken());
            Json.put(payment, "purchaseTime", purchase.getPurchaseTime());
            Json.put(payment, "orderId", purchase.getOrderId());
            Json.put(payment, "signature", purchase.getSignature());
            fMain.getRootController().onappevent(payment);
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            fLog.i(">>> onPurchasesUpdated::CANCELLED");
            Json.put(payment, "type", "appStore.onPaymentCanceled");
            fMain.getRootController().onappevent(payment);
        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Queries the client's owned subscriptions and treats the first one as the purchase
            // just attempted; with an empty list, get(0) throws IndexOutOfBoundsException.
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> list = result.getPurchasesList();
            Purchase purchase = list.get(0);
            List<String> skus = purchase.getSkus();
            String googleProductId = skus.get(0);
            String productId = convertFromGooglePlayProductId(googleProductId);
            Json.put(payment, "type", "appStore.onPaymentAccepted");
            Json.put(payment, "productId", productId);
            Json.put(payment, "packageName", purchase.getPackageName());
            Json.put(payment, "subscriptionId", googleProductId);
            Json.put(payment, "purchaseToken", purchase.getPurchaseToken());
            Json.put(payment, "purchaseTime", purchase.getPurchaseTime());
            Json.put(payment, "orderId", purchase.getOrderId());
            Json.put(payment, "signature", purchase.getSignature());
            fMain.getRootController().onappevent(payment);
        } else {
            fLog. i(">>> onPurchasesUpdated::ERROR", billingResult.getResponseCode());
            Json.put(payment, "type", "appStore.onPaymentFailed");
            Json.put(payment, "error", "Error id:" + billingResult.getResponseCode());
            fMain.getRootController().onappevent(payment);
        }
    }

    public void composeMail(Object[] input) {
        // input[0] must be a JSONObject; any other type throws ClassCastException.
        JSONObject composeDetails = (JSONObject) input[0];
        MailSender mailer = new MailSender(fMain);
        // HTML mail is the default when "ishtml" is absent.
        mailer.setIsHTML(composeDetails.optBoolean("ishtml", true));
        JSONArray to = composeDetails.optJSONArray("to");
        // Recipient lists are set only when present as JSON arrays, so an absent "to", "cc" or
        // "bcc" leaves that field unset.
        if (to != null) {
            mailer.setTo(Json.toJavaArray(to));
        }
        JSONArray cc = composeDetails.optJSONArray("cc");
        if (cc != null) {
            mailer.setCC(Json.toJavaArray(cc));
        }
        JSONArray bcc = composeDetails.optJSONArray("bcc");
        if (bcc != null) {
            mailer.setBCC(Json.toJavaArray(bcc));
        }
        // optString returns an empty string for a missing subject or body, so these setters never
        // receive null.
        mailer.setSubject(composeDetails.optString("subject"));
        mailer.setBody(composeDetails.optString("body"));
        mailer.presentComposeActivity();
    }

    public void copyToClipboard(Object[] input) {
        String text = argAt(input, 0, null);
        ClipboardManager clipboard = (ClipboardManager) fMain.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is always labelled "app", and the text is the first argument.
        ClipData clip = ClipData.newPlainText("app", text);
        clipboard.setPrimaryClip(clip);
    }

    public void onUserIdentified(Object[] input) {
        // input[0] is cast directly and must be a String or null.
        Streets.getInstance().onUserIdentified((String)input[0]);
    }

    public void askGoogleLogin(Object[] input) {
        // The scope defaults to "full" and becomes the suffix of the event type, for example
        // "google.login.full".
        final String scopeType = argAt(input, 0, "full");
        Streets.getInstance().getGoogleLogin().askConnect(new INotify<GoogleSignInAccount>() {

            @Override
            public void notify(Reply<GoogleSignInAccount> reply) {
                notifyGooglePlusLogin(reply, scopeType);
            }
        });
    }

    /**
     * Builds a "google.login.<scope>" event carrying the reply status as "rc"; auth (the ID
     * token), userEmail, tokenType "idToken" and, when present, googleId are added only when both
     * the token and the email exist, and both branches send the event, differing only in content
     * and log text.
     */
    private void notifyGooglePlusLogin(Reply<GoogleSignInAccount> reply, String scopeType) {
        JSONObject info = new JSONObject();
        GoogleSignInAccount signInAccount = reply.getData();
        Json.put(info, "type", "google.login." + scopeType);
        Json.put(info, "rc", reply.getStatus());
        String auth = null;
        String userEmail = null;
        String googleId = null;

        if (signInAccount != null) {
            auth = signInAccount.getIdToken();
            userEmail = signInAccount.getEmail();
            googleId = signInAccount.getId();
        }

        if (auth != null && userEmail != null) {
            Json.put(info, "auth", auth);
            Json.put(info, "userEmail", userEmail);
            Json.put(info, "tokenType", "idToken");
            if (googleId != null) {
                Json.put(info, "googleId", googleId);
            }
            fLog.i("google-plus session-[good]: ", info);
            fMain.getRootController().onappevent(info);
        } else {
            fLog.i("google-plus  session-[no auth]: ", info);
            fMain.getRootController().onappevent(info);
        }

    }

    public void askGoogleLogout(Object[] input) {
        // Signs out of Google first, then clears the stored session, then logs out of Streets.
        Streets.getInstance().getGoogleLogin().logout();
        fPrefs.clearSession();
        Streets.getInstance().logout();
    }

    public void askLogin(Object[] input) {       
        String client = (String) input[0];
        AccountManager am = AccountManager.get(fMain);
        AccountManagerCallback<Bundle> c = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                notifyGoogleAccountLogin(future, false);
            }
        };
        // input[0] is passed as the auth token type; passing fMain as the activity lets
        // AccountManager show its own account chooser or add-account screen, and the null handler
        // makes the callback run on the main thread.
        am.getAuthTokenByFeatures(ACCT_TYPE_GOOGLE, client, null, fMain, null, null, c, null);
    }

    /**
     * refresh google auth token
     */
    public void askRenewLogin(Object[] input) {
        // for google
        AccountManager am = AccountManager.get(fMain);
        // input[0] must be a JSONObject with "auth" and "userEmail", and input[1] supplies the
        // scope.
        JSONObject data = (JSONObject) input[0];
        String auth = Json.get(data, "auth");
        String email = Json.get(data, "userEmail");
        // The old token is invalidated before it is requested again, so the request below fetches
        // a fresh token instead of returning the cached one.
        fLog.w("invalidating token ", auth);
        // invalidate stale token
        am.invalidateAuthToken(ACCT_TYPE_GOOGLE, auth);
        Account account = null;
        // re-authentication
        // get account
        Account[] accounts = am.getAccountsByType(ACCT_TYPE_GOOGLE);
        for (Account acct: accounts) {
            // Account names are matched to the email exactly and case-sensitively; with no match,
            // the feature lookup below runs and may ask the user to pick an account.
            if (acct.name.equals(email)) {
                account = acct;
                break;
            }
        }
        AccountManagerCallback<Bundle> c = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                // true marks the resulting event as "login.renew" instead of "login".
                notifyGoogleAccountLogin(future, true);
            }
        };

        String scope = (String) input[1];
        if (account != null) {
            am.getAuthToken(account, scope, null, fMain, c, null);
        } else {
            am.getAuthTokenByFeatures(ACCT_TYPE_GOOGLE, scope, null, fMain, null, null, c, null);
        }
    }

    @Override
    public void update(Object subject, String name, Object ... data) {
        // Reacts only to "onResume" and only logs it; data[0] must be an Intent.
        if ("onResume".equals(name)) {
            Intent intent = (Intent) data[0];
            fLog.i("onResume intent --> ", intent);
        }
    }

    @Execution(thread="background")
    public void askFacebookLogin(Object[] input) {
        fLog.i(">>>> FbLogin.logInWithReadPermissions");
        List<String> permissions = Arrays.asList("email");
        // Asks for the "email" read permission only; the result reaches the Facebook callback
        // registered in setSelf.
        LoginManager.getInstance().logInWithReadPermissions(fMain, permissions);
    }

    public void clearSession(Object[] input) {
        // Clears the stored session, every WebView cookie and the Streets session, in that order.
        fPrefs.clearSession();
        CookieManager.getInstance().removeAllCookie();
        Streets.getInstance().clearSession();
    }

    public void setSession(Object[] input) {
        JSONObject session = argAt(input, 0, null);
        // A missing session clears the stored one and skips the widget scheduling below.
        if (session == null) {
            fPrefs.clearSession();
        } else {
            String feedlyUserId = Json.get(session, "feedlyId");
            String refreshToken = Json.get(session, "feedlyRefreshToken");
            String feedlyToken = Json.get(session, "feedlyToken");
            // optLong yields 0 when "feedlyExpirationTime" is absent.
            long feedlyTokenExpireAt = session.optLong("feedlyExpirationTime");
            String provider = Json.get(session, "provider");
            String plan = Json.get(session, "plan");
            // A feedlyId and a refresh token are both required; if either is missing the stored
            // session is cleared instead of saving a partial one.
            if (feedlyUserId == null || refreshToken == null) {
                fPrefs.clearSession();
            } else {
                fPrefs.setSession(new SessionInfo(feedlyUserId, refreshToken, feedlyToken, feedlyTokenExpireAt, provider, plan));
            }
            // The widget job scheduler starts for any non-null session object, even one that was
            // just cleared because a field was missing.
            FeedlyWidgetProvider.startJobScheduler(fMain);
        }
    }

    public void askInvalidateSession(Object[] input) {
        JSONObject session = (JSONObject) input[0];
        String auth = Json.get(session, "auth");
        AccountManager accountManager = AccountManager.get(fMain);
        // Invalidating the token in AccountManager stops the cached value from being returned by
        // later token requests, before the stored and Streets sessions are cleared.
        accountManager.invalidateAuthToken(ACCT_TYPE_GOOGLE, auth);
        fPrefs.clearSession();
        Streets.getInstance().logout();
    }

    /**
     * Sends a "login" or "login.renew" event; a cancelled, authenticator or I/O failure adds a
     * "message" and leaves the bundle null, which sends the event with no credentials, and a
     * bundle holding both the "authtoken" and "authAccount" entries adds auth and userEmail.
     */
    private void notifyGoogleAccountLogin(AccountManagerFuture<Bundle> future, boolean isRenew) {
        JSONObject info = new JSONObject();
        Bundle bundle = null;

        Json.put(info, "type", isRenew ? "login.renew" : "login");

        if (future != null){
            try {
                bundle = future.getResult();
            } catch (OperationCanceledException e) {
                Json.put(info, "message", "Operation Cancelled");
            } catch (AuthenticatorException e) {
                Json.put(info, "message", "Authenticator Exception");
            } catch (IOException e) {
                Json.put(info, "message", "I/O Network");
            }
        }

        if (bundle == null) {
            fLog.i("session-[no-bundle]: ", info);
            fMain.getRootController().onappevent(info);
            return;
        }

        Object auth = bundle.get("authtoken");
        Object userEmail = bundle.get("authAccount");

        if (auth != null && userEmail != null) {
            Json.put(info, "auth", auth);
            Json.put(info, "userEmail", userEmail);
            fLog.i("session-[good]: ", info);
            fMain.getRootController().onappevent(info);
        } else {
            fLog.i("session-[no auth]: ", info);
            fMain.getRootController().onappevent(info);
        }
    }
}
