/*
 * Composes and posts a tweet for one article. onCreate sets up the views, parses the article from
 * the launching intent's "json" extra, fills the text field from a template plus the stored quip,
 * then asks a shortening service for each shortenable token and swaps the results into the text.
 * The user label shows the stored Twitter user, and tapping it starts sign-in when none is stored.
 * The tweet button posts at once, or after a confirm dialog when the text is over the size limit.
 * Each request returns early when its Locker key reports locked, and its callback unlocks that
 * key.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavia.feedly.bridge.Bridge;
import com.welvavia.feedly.miro.templates_twitter;
import com.welvavia.feedly.model.JsonEntry;
import com.welvavia.feedly.streets.Bitly;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Locker;
import com.welvavia.feedly.utils.Log;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter specific activity for handling the sharing experience.
 */
public class Twitter extends Activity implements IConstants {

	/**
	 * Shows account-status HTML built by the templates; loadTwitterStatus gives it the bundled
	 * asset folder as base URL.
	 */
	WebView fTwitterStatus;
	/**
	 * Holds the tweet text; shortenURLs rewrites it, and postTwitterUpdate sends whatever it holds
	 * at the moment of sending.
	 */
	EditText fTwitterText;
	TextView fTwitterUser;

	final Logger log = Log.getLogger("twitter", this);

	FeedlyPreferences prefs;
	WebViewClient fWebViewClient;
	Bridge bridge;
	JsonEntry article;
	/**
	 * Copy of the stored user name, refreshed each time wireTwitterUser runs.
	 */
	String fTwitterUserName;

	/**
	 * Longer text is not blocked, only confirmed: a 150-character text opens the confirm dialog,
	 * while a 140-character one posts directly.
	 */
	static int MAX_TWEET_SIZE = 140;


	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		log.info("onActivityResult ... " + resultCode + " requestCode=" + requestCode);
		// Any successful return re-reads the user, whatever the request code; sign-in uses request
		// code 25.
		if (resultCode == RESULT_OK) {
			wireTwitterUser();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Slides the screen out to the bottom; onBackPressed applies the same exit animation.
		overridePendingTransition(0, R.anim.to_bottom);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		log.info("onStop callled");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		log.warning("onLowMemory ....");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		log.info("onRestart(...)   ");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.info("onCreate (...)");
		// Preferences wrapper over the app's default shared preferences, read for the user name
		// and the sharing quip.
		prefs = new FeedlyPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		setContentView(R.layout.twitter);

		fTwitterStatus = (WebView) findViewById(R.id.twitterStatus);
		fTwitterStatus.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		fTwitterText = (EditText) findViewById(R.id.twitterText);
		fTwitterUser = (TextView) findViewById(R.id.twitterUser);

		fTwitterStatus.getSettings().setJavaScriptEnabled(true);
		fTwitterStatus.getSettings().setDatabaseEnabled(true);
		fTwitterStatus.getSettings().setAppCacheEnabled(true);

		fTwitterStatus.getSettings().setDomStorageEnabled(true);


		fWebViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both overrides defer to the default WebViewClient behaviour.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};


		wireEvents();
		// Needs prefs and fTwitterUser, so it must run after they are assigned above.
		wireTwitterUser();

		bridge = new Bridge(this, fTwitterStatus);

		// The extras must carry a "json" string holding an object with "json" (the entry), "html"
		// and "metadata" keys.
		Bundle b = this.getIntent().getExtras();
		article = new JsonEntry();

		JSONObject data;
		try {
			data = new JSONObject(b.getString("json"));
		} catch (JSONException ex) {
			log.log(Level.SEVERE, "failed to parse JSON ... ?", ex);
			// On a parse failure the text field stays empty and no URL shortening is started.
			return;
		}
		JSONObject entry = (JSONObject) Json.jsonGet(data, "json");
		article.initWithJson(entry, null);
		article.setFormattedHTML((String)Json.jsonGet(data, "html"));
		article.setMetaData((JSONObject)Json.jsonGet(data, "metadata"));

		String tweet = null;
		// With no stored quip, an empty string is passed to the template.
		String quip = prefs.getString("feedly_sharing_quip", "");
		String msg = templates_twitter.T.messageUsingArticle(this.article, tweet, quip);
		this.fTwitterText.setText(msg);
		
		// Runs after the text is set, because each shortening reply rebuilds the whole field from
		// the token array.
		shortenURLs(msg);
	}


	private void wireTwitterUser() {
		this.fTwitterUserName = prefs.getTwitterUser();
		// With a user, the label shows "@name" and a credential check starts, whose reply can
		// replace the initial status page; without one, the label is cleared.
		if (Utils.isNotEmpty(fTwitterUserName)) {
			loadTwitterStatus(templates_twitter.T.noTwitter());
			fTwitterUser.setText("@" + fTwitterUserName);
			askTwitterStatus();
		} else {
			fTwitterUser.setText("");
			loadTwitterStatus(templates_twitter.T.noTwitter());
		}
	}


	void loadTwitterStatus(final String html) {
		fTwitterStatus.loadDataWithBaseURL(
				"file:///android_asset/www/",
				html, "text/html", "UTF-8", null);
	}
	
	void shortenURLs(String msg) {
		// find adn replace the URLs with their shortenened versions ...
	
		final String[] parts = welvavia.common.util.Utils.tokenize(msg, "\\s");
		for (int i=0;i < parts.length; i++) {
			final String n = parts[i];
			if (Bitly.canShorten(n)) {
				Bitly shortener = Streets.getInstance().getBitly();
				// The token index i is passed as request context, so each reply, in whatever order
				// it arrives, writes back to its own slot.
				shortener.askShortenURL(n, new Task<JSONObject>() {
					@Override
					public void finished(Reply<JSONObject> ctx) {
						// Only status 0 replaces a token; on any other status the long URL stays
						// in the text.
						if (ctx.getStatus() == 0) {
							String shortURL = (String) Json.jsonGet(ctx.getData(), "data", "url");
							if (shortURL != null) {

								URI url = URI.create(shortURL);
								shortURL = "http://feedly.com/k" + url.getPath();
							}

							if (shortURL != null) {
								parts[(Integer)ctx.get(0)] = shortURL;
								// Replaces the entire field with the rejoined tokens, so each
								// reply overwrites the text as it stands at that moment.
								fTwitterText.setText(welvavia.common.util.Utils.join(parts, " "));
							}
						}
					}
				}, i);
			}
		}
	}

	void wireEvents() {
		// -------------------------------------------------------------------------
		// Setup Event Handlers for Buttons
		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});


		// The same view as fTwitterUser, looked up again here.
		TextView twitterUserView = (TextView) findViewById(R.id.twitterUser);
		twitterUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final String twitterUser = prefs.getTwitterUser();
				// A missing or empty user starts sign-in, but the keyboard toggle below still runs.
				if (!Utils.isNotEmpty(twitterUser)) {
					askTwitterAuth();
				}

				// Treats the text field not being the active input target as a hidden keyboard;
				// when it is shown, the tap refreshes the status and hides it instead.
				if (isKeyboardHidden()) {
					showKeyboard();
				} else {
					askTwitterStatus();
					hideKeyboard();
				}
			}
		});

		Button tweet = (Button) findViewById(R.id.btn_tweet);
		tweet.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			@Override
			public void onClick(final View v) {
				// A second tap while the tweet key is locked does nothing.
				if (Locker.INSTANCE.isLocked("twitter.tweet")) { return; }
				final String twitterUser = prefs.getTwitterUser();
				if (!Utils.isNotEmpty(twitterUser)) {
					askTwitterAuth();
					// No post follows here, so the key is released now rather than in a reply
					// callback.
					Locker.INSTANCE.unlock("twitter.tweet");
				} else {
					final String text = fTwitterText.getText().toString();
					if (text.length() > MAX_TWEET_SIZE) {
						confirmThenSendTwitterUpdate();
					} else {
						postTwitterUpdate();
					}
				}
			}
		});
	}
	
	/**
	 * The key is released and the activity finishes whatever the reply status; only status 0 shows
	 * the confirmation sign.
	 */
	private void postTwitterUpdate() {
		com.welvavia.feedly.streets.Twitter service = Streets.getInstance().getTwitter();
		final String text = fTwitterText.getText().toString();
		service.askPostUpdate(text, new Task<JSONObject>() {
			@Override
			public void finished(Reply<JSONObject> r) {
				Locker.INSTANCE.unlock("twitter.tweet");
				if (r.getStatus() == 0) {
					new Sign(Twitter.this, "Updated posted.").show();
				}
				Twitter.this.finish();
			}
		});
	}

	/** Show an alert, then send the Twitter update ... */
	public void confirmThenSendTwitterUpdate() {
		Resources r = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_message_size);
		builder.setMessage(r.getText(R.string.message_too_large_send_ok));

		// The buttons are set on the created dialog rather than on the builder.
		final AlertDialog dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getText(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						postTwitterUpdate();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getText(R.string.btn_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// No ends the attempt without posting, so the key must be released here.
						Locker.INSTANCE.unlock("twitter.tweet");
						dialog.dismiss();
					}
				});
		// declining, like No, ends the attempt and releases the tweet key
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Locker.INSTANCE.unlock("twitter.tweet");
			}
		});
		dialog.show();
	}
	
	/**
	 * InputMethodManager.isActive(view) reports whether the view is the current input target,
	 * which stands in here for keyboard visibility.
	 */
	private boolean isKeyboardHidden() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		return !mgr.isActive(fTwitterText);
	}

	/**
	 * Asks for the soft keyboard twice, first with SHOW_IMPLICIT and then with no flags.
	 */
	public void showKeyboard(View view) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
	}

	public void hideKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hiding uses the view's window token, so the view must be attached to a window.
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void hideKeyboard() {
		hideKeyboard(fTwitterText);
	}

	private void showKeyboard() {
		showKeyboard(fTwitterText);
	}
	
	/**
	 * The callback unlocks the auth key first; on status 0 the reply data is the authorization URL
	 * handed to the sign-in screen.
	 */
	private void askTwitterAuth() {
		if (Locker.INSTANCE.isLocked("twitter.auth"))
			return;

		com.welvavia.feedly.streets.Twitter service = Streets.getInstance().getTwitter();

		service.askGetAuthorizationURL(new Task<String>() {
			@Override
			public void finished(Reply<String> r) {
				Locker.INSTANCE.unlock("twitter.auth");
				if (r.getStatus() == 0) {
					openTwitterAuth(r.getData());
				}
			}
		});
	}

	/** Verify the stored credentials and show the account status. */
	private void askTwitterStatus() {
		// On status 0 the returned account JSON is rendered into the status view; a negative
		// status shows the error text in a sign; positive non-zero statuses change nothing.
		if (Locker.INSTANCE.isLocked("twitter.status"))
			return;

		com.welvavia.feedly.streets.Twitter service = Streets.getInstance().getTwitter();

		service.askVerifyCredentials(new Task<JSONObject>() {

			@Override
			public void finished(Reply<JSONObject> r) {
				Locker.INSTANCE.unlock("twitter.status");
				if (r.getStatus() == 0) {
					loadTwitterStatus(templates_twitter.T.viewInfo(r.getData()));
				} else if (r.getStatus() < 0) {
					Throwable t = r.getThrowable();
					new Sign(Twitter.this, t.toString()).show();
				}
			}

		});
	}

	/**
	 * Started for a result so that onActivityResult can re-read the user after sign-in; the screen
	 * slides in from the bottom.
	 */
	private void openTwitterAuth(final String url) {
		Intent i = new Intent(getApplicationContext(), TwitterAuth.class);
		i.putExtra("url", url);
		startActivityForResult(i, 25);
		overridePendingTransition(R.anim.from_bottom, R.anim.empty);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.to_bottom);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Confirmed reset stores an empty user, then wireTwitterUser clears the label and loads the
	 * no-account page.
	 */
	public void resetAuth() {
		Resources r = getResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_twitter_auth);
		builder.setMessage(r.getText(R.string.message_twitter_auth_reset));

		final AlertDialog dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getText(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			            prefs.setTwitterUser("");
			    		wireTwitterUser();
						dialog.dismiss();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getText(R.string.btn_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}


	/**
	 * The arguments are ignored; this only opens the reset dialog.
	 */
	public void action_resetAuth(Object[] args) {
		this.resetAuth();
	}

	public void action_geoLocation(Object[] args) {
		throw new RuntimeException("action_geoLocation() not implemented");
	}

}
