/*
 * Configures one home-screen widget by letting the user pick a category from their subscriptions.
 * onCreate reads the widget id and requests a "reader" auth token from AccountManager. It asks for
 * the stored preferred Google account if one matches, otherwise for any account of that type. The
 * token callback stores the account name and starts SubscriptionLoader, which fetches the
 * subscription list through HttpUtil and returns the distinct category labels sorted. Picking a
 * label stores it for this widget id and calls finishAndRefreshWidget, which returns RESULT_OK. If
 * no categories arrive, the activity either cancels when no Google account exists or shows a toast
 * and finishes the widget without a category.
 */
package com.welvavia.feedly.homewidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedlyWidgetConfigure extends ListActivity
{
    private static final String TAG = ".feedly.FeedlyWidgetConfigure";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent supplies an id, and onCreate finishes
     * immediately in that case.
     */
    int fAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText fAppWidgetPrefix;
    /**
     * Created in onCreate only after the widget id check passes; the click listener, the token
     * callback and finishAndRefreshWidget all rely on it being set by then.
     */
    private FeedlyPreferences fPrefs;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Replaced by widget_pick_category once categories have loaded and the list is shown.
        setTitle(R.string.widget_loading_categories);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            fAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (fAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        fPrefs = new FeedlyPreferences(PreferenceManager
                .getDefaultSharedPreferences(FeedlyWidgetConfigure.this));
        
        setContentView(R.layout.home_widget_configure);
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id)
            {
                // The cast holds because ArrayAdapter inflates each row from
                // home_widget_configure_li, whose root it requires to be a TextView.
                String category = ((TextView) view).getText().toString();
                // The category is stored per widget id, so several widgets can each show a
                // different category.
                fPrefs.setWidgetCategory(category, fAppWidgetId);
                finishAndRefreshWidget();
            }
        });

        AccountManager mgr = AccountManager.get(this);
        
        // make sure we have the user's preferred account if one is set
        Account selectedAccount = null;
        // The callback below writes this name after a successful token request, so later
        // configurations reuse the same account.
        String accountName = fPrefs.getWidgetAccount();
        if (accountName != null)
        {
            // Accounts are matched by exact name; if none matches, selectedAccount stays null and
            // the feature-based request below is used instead.
            for (Account acct : mgr.getAccountsByType("com.google"))
            {
                if (acct.name.equals(accountName))
                {
                    selectedAccount = acct;
                    break;
                }
            }
        }
        
        // Runs when the token request completes. getResult throws if the request was cancelled or
        // failed; the exception is only logged and no category load starts.
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>()
        {
            @Override
            public void run(AccountManagerFuture<Bundle> future)
            {
                try
                {
                    String name = (String) future.getResult().get(
                            AccountManager.KEY_ACCOUNT_NAME);

                    fPrefs.setWidgetAccount(name);

					// The token is the loader's only parameter; a null token makes the loader
					// return an empty list without any network call.
					new SubscriptionLoader().execute((String) future.getResult()
						.get(AccountManager.KEY_AUTHTOKEN));

                    Log.i(TAG, "acct: " + name);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "err", ex);
                }
            }
        };
        if (selectedAccount != null)
        {
            // Passing the activity lets AccountManager show any login or permission prompt itself.
            mgr.getAuthToken(selectedAccount, "reader", null, this,
                callback, null);
        }
        else
        {
            // With null features, any "com.google" account qualifies, and AccountManager may ask
            // the user to choose or add one.
            mgr.getAuthTokenByFeatures("com.google", "reader", null, this, null,
                null, callback, null);
        }
    }

    private void finishAndRefreshWidget()
    {
        // The widget is marked configured before the refresh is sent, so whatever handles the
        // refresh already finds it configured.
        fPrefs.setWidgetConfigured(fAppWidgetId);
        try
        {
            FeedlyWidget.buildRefresh(FeedlyWidgetConfigure.this,
                    fAppWidgetId).send();
        }
        catch (PendingIntent.CanceledException ce)
        {
            // A failed refresh is only logged; the activity still returns RESULT_OK.
            Log.e(TAG, "error sending pending intent", ce);
        }
        
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, fAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
    
    /**
     * Fetches category labels off the UI thread. It returns a sorted list, an empty list when the
     * token is null or no labels exist, or null when any step throws; onPostExecute picks its
     * message from that difference.
     */
    private class SubscriptionLoader extends AsyncTask<String, Void, List<String>>
    {
        @Override
        protected List<String> doInBackground(String... params)
        {
            List<String> categoryList = null;
            try
            {
                // Creates the shared HTTP client on first use; getUrlContent needs it.
                HttpUtil.init(FeedlyWidgetConfigure.this);

                // A set removes duplicates, so two subscriptions both labelled "Tech" yield a
                // single "Tech" entry.
                Set<String> categories = new HashSet<String>();
                String token = params[0];
                if (token != null)
                {
                    // The ck parameter carries the current time in milliseconds, so each request
                    // URL differs from the previous one.
                    String url = String.format(
                        "https://www.google.com/reader/api/0/subscription/list?output=json&client=feedly&ck=%s", System.currentTimeMillis());

                    Map<String, String> headers = Collections
                        .singletonMap("Authorization",
                        "GoogleLogin auth=" + token);
                    Log.i(TAG, "fetching " + url);
                    // log only the header names, the values carry the auth token
                    Log.i(TAG, headers.keySet().toString());

                    String page = new String(HttpUtil.getUrlContent(url,
                        headers));
                    JSONObject subsPage = new JSONObject(page);
                    JSONArray subs = subsPage.getJSONArray("subscriptions");
                    Log.i(TAG, "fetched " + subs.length());
                    // Walking the arrays backwards has no effect on the result, because labels go
                    // into a set that is sorted afterwards.
                    for (int i = subs.length() - 1; i >= 0; i--)
                    {
                        JSONObject subDesc = subs.getJSONObject(i);
                        JSONArray subCats = subDesc
                            .optJSONArray("categories");
                        if (subCats != null)
                        {
                            for (int j = subCats.length() - 1; j >= 0; j--)
                            {
                                JSONObject catDesc = subCats.getJSONObject(j);
                                // Category objects without a "label" key are skipped.
                                if (catDesc.has("label"))
                                {
                                    String label = catDesc.getString("label");
                                    categories.add(label);
                                }
                            }
                        }
                    }
                }

                categoryList = new ArrayList<String>(categories);
                // Case-insensitive order gives "apple", "Banana", "cherry" instead of the plain
                // order "Banana", "apple", "cherry".
                Collections.sort(categoryList, new Comparator<String>()
                {
                    @Override
                    public int compare(String object1, String object2)
                    {
                        return object1.compareToIgnoreCase(object2);
                    }
                });
            }
            catch (Exception ex)
            {
                Log.e(TAG, "error configuring widget", ex);
            }

            // Stays null if anything above threw, including JSON parse errors and ApiException
            // from the fetch.
            return categoryList;
        }

        @Override
        protected void onPostExecute(List<String> result)
        {
            // The list replaces the progress bar only when at least one category exists.
            if (result != null && !result.isEmpty())
            {
                final ListAdapter adapter = new ArrayAdapter<String>(
                        FeedlyWidgetConfigure.this,
                        R.layout.home_widget_configure_li,
                        result.toArray(new String[result.size()]));
                setListAdapter(adapter);
                getListView().setVisibility(View.VISIBLE);
                FeedlyWidgetConfigure.this.findViewById(R.id.progressBar)
                    .setVisibility(View.GONE);
                FeedlyWidgetConfigure.this.setTitle(R.string.widget_pick_category);
            }
            else
            {
                // The account check decides between asking the user to log in and reporting a load
                // failure.
                AccountManager mgr = AccountManager.get(FeedlyWidgetConfigure.this);
                if (mgr == null)
                {
                    Log.i(TAG, "acct mgr is null!!");
                    mgr = AccountManager.get(getApplicationContext());
                    if (mgr == null)
                    {
                        Log.i(TAG, "acct mgr is still null!!");
                    }
                }

                Account[] accounts;
                if (mgr != null)
                {
                    accounts = mgr.getAccountsByType("com.google");
                }
                else
                {
                    accounts = new Account[0];
                }

                // Finishing here leaves the RESULT_CANCELED set in onCreate, so the host drops the
                // widget placement.
                if (accounts.length == 0)
                {
                    Toast.makeText(FeedlyWidgetConfigure.this,
                            R.string.widget_login_first, Toast.LENGTH_LONG)
                            .show();
                    finish();
                }
                else if (result == null || result.isEmpty())
                {
                    // A null result means loading failed, while an empty list means the
                    // subscriptions have no labels; either way the widget is still completed
                    // without a category.
                    Toast.makeText(
                            FeedlyWidgetConfigure.this,
                            result == null ? R.string.widget_category_load_fail
                                    : R.string.widget_no_categories,
                            Toast.LENGTH_LONG).show();
                    finishAndRefreshWidget();
                }
            }
        }
    }
}
