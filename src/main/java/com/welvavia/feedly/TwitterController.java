/*
 * Runs the tweet-compose screen for one document. buildView renders a draft through the chosen
 * share template, or the built-in t1 template when the registry has no match, and appends the
 * trimmed read-in suffix; setDocumentInfo must therefore be called first. The tweet button checks
 * the "twitter.tweet" lock, then either starts authorization, asks for confirmation when the text
 * is over the limit, or posts; every branch ends by unlocking that key. A style listener sets
 * fReady only after the screen is shown, and the focus listener uses it to decide when to toggle
 * the keyboard. finish unregisters both listeners.
 */
package com.welvavia.feedly;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavia.feedly.miro.templates_twitter;
import com.welvavia.feedly.streets.Bitly;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.streets.Twitter;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.utils.Locker;
import com.welvavia.feedly.view.Counter;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateRegistry;

import java.util.Map;

import org.json.JSONObject;

public class TwitterController extends Controller implements IConstants, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared by the tweet button and the counter; exceeding it does not block sending, it only
     * routes through the confirmation dialog and turns the counter red.
     */
    private static int MAX_TWEET_SIZE = 140;
    private static int COLOR_GRAY = Color.rgb(228, 228, 228);
    private static int COLOR_RED = Color.rgb(255, 224, 220);

    private Map<String, ?> fDocumentInfo;
    private Counter fTwitterCounter;
    private EditText fTwitterUpdate;
    private TextView fTwitterUser;
    private String fTwitterUserName;
    private IStyleChangedListener styleChangedListener;
    /**
     * Stays false until a SHOW style event completes, so focus changes during layout or while the
     * screen is hidden never open or close the keyboard.
     */
    private boolean fReady = false;

    public void init(String name, Main main) {
        super.init(name, main);
        // Kept in a field so finish can remove this same listener instance.
        addStyleChangeListener(styleChangedListener=new IStyleChangedListener(){
            public void onStyleChangeComplete(
                    StyleEventType type,View view) {
                // Every style event clears the flag; only SHOW sets it back and then moves focus
                // into the text box, which also opens the keyboard.
                fReady=false;
                if(type==StyleEventType.SHOW){
                    fReady=true;
                    fTwitterUpdate.requestFocus();
                    showKeyboard(fTwitterUpdate);
                }
                else if(type==StyleEventType.HIDE){
                }
            }                
        });
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("feedly_twitter_user".equals(key)) {
            fLog.i("twitter user changed: ",prefs.getString(key, null));
            wireTwitterUser();
        }
    }


    /**
     * Any extras passed in are dropped; the parent always receives null. The keyboard is hidden
     * before focus is cleared, and the guard on fPrefs lets finish run even if no preference
     * listener was registered.
     */
    public void finish(JSONObject extras) {
        hideKeyboard(fTwitterUpdate);
        fTwitterUpdate.clearFocus();
        if(fPrefs!=null){
            fPrefs.unregisterListener(this);
        }
        removeStyleListener(styleChangedListener);
        super.finish(null);
    }

    /**
     * Read only by buildView when the draft is rendered, so it must be set before the view is
     * built.
     */
    public void setDocumentInfo(Map<String, ?> value) {
        fDocumentInfo=value;	
    }
    public void buildView() {
        super.buildView();
        setContentView(R.layout.twitter);

        // fTwitterUpdate is null only on the first build, so registering for preference changes
        // and wiring the listeners happen once and are not stacked on later rebuilds.
        if (fTwitterUpdate == null) {
            fPrefs.registerListener(this);
            
            fTwitterUpdate=(EditText)findViewById(R.id.twitterText);
            fTwitterUpdate.setSingleLine(false);         
            fTwitterUpdate.setFocusable(true);
            fTwitterUpdate.setFocusableInTouchMode(true);     		
            fTwitterUser=(TextView)findViewById(R.id.twitterUser);
            fTwitterCounter=(Counter)findViewById(R.id.twitterCounter);
            wireEvents();
        }
        wireTwitterUser();
        
        // With no share tag saved, the template receives an empty string.
        String quip = fPrefs.getString("feedly_share_tag","");

        // minimal model for templates
        String template = fPrefs.getString("feedly_share_template", "templates.twitter.t1");
        // The saved template name defaults to "templates.twitter.t1"; if the registry returns null
        // for a stale or unknown name, the compiled t1 template renders the same inputs instead.
        ITemplate t = TemplateRegistry.INSTANCE.lookup(template);
        String msg;
        if (t == null) {
            msg = templates_twitter.T.t1(fDocumentInfo, quip);        		
        }
        else {
            msg = t.process(fDocumentInfo, quip);
        }
        // The draft always ends with one space and the trimmed suffix, for example "Some headline
        // #tag" becomes "Some headline #tag <suffix>".
        String suffix = templates_twitter.T.readInFeedly().trim();
        msg+= " " + suffix;
        
        // setText fires the text watcher, so the remaining-characters counter is correct as soon
        // as the draft appears.
        fTwitterUpdate.setText(msg);
    }

    /**
     * An empty or null user name clears the label and skips the credential check; otherwise the
     * label shows "@" plus the name and verification starts.
     */
    private void wireTwitterUser() {
        fTwitterUserName = fPrefs.getTwitterUser();
        if (Utils.isNotEmpty(fTwitterUserName)) {  
            fTwitterUser.setText("@" + fTwitterUserName);
            askTwitterStatus();
        }
        else{
            fTwitterUser.setText("");
        }
    }

    private void shortenURLs(String msg) {
        final String[] parts=welvavia.common.util.Utils.tokenize(msg, "\\s");
        for(int i=0;i<parts.length;i++){
            final String n=parts[i];
            if(Bitly.canShorten(n)){
                final Bitly shortener = Streets.getInstance().getBitly();
                shortener.askShortenURL(n, new Task<JSONObject>(){
                    public void finished(Reply<JSONObject> ctx) {
                        if(ctx.getStatus()==0){
                            String shortURL=shortener.lookupInCache(n);
                            if(shortURL!=null){
                                parts[((Integer) ctx.get(0)).intValue()]=shortURL;
                                fTwitterUpdate.setText(welvavia.common.util.Utils.join(parts, " "));
                                fTwitterUpdate.setSingleLine(false);
                            }
                        }	
                    }
                }, i);
            }
        }
    }

    void wireEvents() {
        View v = findViewById(R.id.twitterMain);
        if (v != null) {
            // Consumes clicks on the main panel so they do not reach whatever lies beneath this
            // screen.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // do nothing; just block propagation
                    fLog.i("Ignored click on view ",view);
                }
            });
        }
        
        Button cancel=(Button)findViewById(R.id.btn_cancel);
        if(cancel!=null){
            cancel.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    finish(null);
                }
            });
        }
        TextView twitterUserView=(TextView)findViewById(R.id.twitterUser);
        // A null user starts authorization; any other value, including an empty string, opens the
        // reset-authorization dialog.
        twitterUserView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                String twitterUser=fPrefs.getTwitterUser();
                if(twitterUser==null){
                    askTwitterAuth();
                }
                else{
                    resetAuth();
                }
            }
        });

        Button tweet=(Button)findViewById(R.id.btn_tweet);
        tweet.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // A click while the key is locked does nothing. Every path below ends with an
                // unlock of "twitter.tweet": at once when authorization is needed, from the No or
                // cancel handler of the size dialog, or from the reply of the post.
                if(!Locker.sInstance.isLocked("twitter.tweet")){

                    String twitterUser = fPrefs.getTwitterUser();
                    // Unlike the label click, this treats an empty name the same as null and asks
                    // for authorization.
                    if(!Utils.isNotEmpty(twitterUser)){
                        askTwitterAuth();
                        Locker.sInstance.unlock("twitter.tweet");
                    }
                    else{
                        String text=fTwitterUpdate.getText().toString();
                        // Length is measured in Java chars of the current text; 141 or more goes
                        // to the confirmation dialog.
                        if(text.length()>MAX_TWEET_SIZE){
                            confirmThenSendTwitterUpdate();
                        }
                        else{
                            postTwitterUpdate();
                        }
                    }
                }
            }
        });

        fTwitterUpdate.addTextChangedListener(new TextWatcher(){


            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                // Runs after every edit, including programmatic setText calls.
                updateCounter(s.length());
            }

        });

        fTwitterUpdate.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View view,boolean hasFocus) {
                // Ignored until the screen has been shown, because fReady is false before the SHOW
                // event and after any later style event.
                if(fReady){
                    if(hasFocus){
                        showKeyboard();
                    }
                    else{
                        hideKeyboard();
                    }
                }	
            }
        });
    }

    private void toggleStatusEntry() {
        if (fTwitterUpdate.isFocused()) {
            fTwitterUpdate.clearFocus();
            fTwitterUser.requestFocus();
        }
        else {
            fTwitterUpdate.requestFocus();
        }
    }

    /**
     * Shown when a post fails for a reason other than the network. A null reason is replaced by
     * fixed text in the message. Yes clears the stored credentials, schedules a new tweet command
     * after 1000 ms and closes this screen; No only dismisses the dialog and keeps the draft.
     */
    private void confirmTwitterAuthResetOnBadTweet(String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fMain);
        builder.setTitle(R.string.message_problem);
        builder.setMessage(msg(R.string.message_twitter_post,(reason==null?"Unkown reason.":reason)));
        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, msg(R.string.btn_yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Credentials are cleared before the delayed command is posted, so the new tweet
                // attempt starts without a stored user.
                resetTwitterAuth();
                // Post the original tweet for the user.
                post(new Cmd.TweetArticle(), 1000);
                finish(null);
            }
        });
        
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
                msg(R.string.btn_no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();	
    }

    private void alertNoNetwork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fMain);
        builder.setTitle(R.string.message_problem);
        builder.setMessage(msg(R.string.message_network,"Twitter"));
        AlertDialog dialog = builder.create();
        
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
        		msg(R.string.btn_ok), 
        		new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		    		}
				});
        dialog.show();        
    }

    /**
     * Posts the current text as it is. The reply unlocks the tweet key first, so the lock is
     * released whether the post succeeds or fails.
     */
    private void postTwitterUpdate() {
        final Twitter service = Streets.getInstance().getTwitter();
        String text = fTwitterUpdate.getText().toString();
        hideKeyboard();
        service.askPostUpdate(text, new Task<JSONObject>() {
            public void finished(Reply<JSONObject> r) {
                Locker.sInstance.unlock("twitter.tweet");
                if (r.getStatus() == 0) {
                    Sign.showSign("Tweeted.");
                    finish(null);
                }
                else {
                    Throwable t = r.getThrowable();
                    // Network failures get a plain alert and keep the draft; any other failure
                    // offers to reset authorization, passing along the reply's status text.
                    if (Net.isNetworkProblem(t)){
                        alertNoNetwork();
                    }
                    else{
                        confirmTwitterAuthResetOnBadTweet(r.getStatusText());
                    }
                }
            }
        });
    }

    /**
     * Yes posts the oversized text anyway. No (or cancel) releases the tweet key, dismisses the
     * dialog and leaves the draft for editing.
     */
    public void confirmThenSendTwitterUpdate() {
        Resources r=getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(fMain);
        builder.setTitle(R.string.message_message_size);
        builder.setMessage(r.getText(R.string.message_too_large_send_ok));
        AlertDialog dialog = builder.create();

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
                r.getText(R.string.btn_yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This handler does not unlock; the unlock comes from postTwitterUpdate's reply.
                postTwitterUpdate();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
                r.getText(R.string.btn_no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Locker.sInstance.unlock("twitter.tweet");
                dialog.dismiss();
            }
        });
        // declining, like No, ends the attempt and releases the tweet key
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Locker.sInstance.unlock("twitter.tweet");
            }
        });
        dialog.show();
    }

    private void updateCounter(int length) {
        // Example: a 150-char text gives -10 and a red background; exactly 140 gives 0 and stays
        // gray.
        int left = MAX_TWEET_SIZE - length;
        if(fTwitterCounter!=null) {
            fTwitterCounter.setText(String.valueOf( left));
            if(left>=0){
                fTwitterCounter.setBackgroundColor(COLOR_GRAY);
            }
            else {
                fTwitterCounter.setBackgroundColor(COLOR_RED);
            }
        }
    }

    private void hideKeyboard() {
        hideKeyboard(fTwitterUpdate);
    }

    private void showKeyboard() {
        showKeyboard(fTwitterUpdate);
    }

    /**
     * Does nothing while "twitter.auth" is locked. The reply unlocks that key, then opens the
     * returned authorization URL on success; failures other than network problems are not
     * reported.
     */
    private void askTwitterAuth() {
        if (!Locker.sInstance.isLocked("twitter.auth")) {
            Twitter service=Streets.getInstance().getTwitter();
            service.askGetAuthorizationURL(new Task<String>() {
                public void finished(Reply<String> r) {
                    Locker.sInstance.unlock("twitter.auth");
                    if (r.getStatus() == 0) {
                        openTwitterAuth(r.getData());
                    }
                    else {
                        Throwable t = r.getThrowable();
                        if (Net.isNetworkProblem(t)) {
                            alertNoNetwork();
                        }
                    }                       
                }
            });
        }
    }
    private void askTwitterStatus() {
        if (!Locker.sInstance.isLocked("twitter.status")) {
            Twitter service = Streets.getInstance().getTwitter();
            service.askVerifyCredentials(new Task<JSONObject>() {
                public void finished(Reply<JSONObject> r) {
                    Locker.sInstance.unlock("twitter.status");
                    // Only negative statuses show the warning; positive non-zero statuses are
                    // ignored without a message.
                    if (r.getStatus() != 0 && r.getStatus()<0) {
                        Sign.showWarning("Twitter status not available.");
                    }
                }
            });
        }
    }

    private void openTwitterAuth(String url) {
        Intent i = new Intent(getApplicationContext(), TwitterAuth.class);
        i.putExtra("url", url);
        // Started through fMain with request code 25, so the result is delivered to fMain's
        // activity-result handling, together with a slide-in animation.
        fMain.startActivityForResult(i, 25);
        fMain.overridePendingTransition(R.anim.from_bottom, R.anim.empty);
    }

    /**
     * Does nothing when no user is stored; otherwise clears that user's access token and then the
     * user name.
     */
    private void resetTwitterAuth(){
        String user = fPrefs.getTwitterUser();
        if (user != null) {
            fPrefs.setTwitterAccessToken(null, user);
            fPrefs.setTwitterUser(null);
        }
    }

    /**
     * Confirmation dialog: Yes clears the credentials, dismisses the dialog and closes the screen;
     * No only dismisses it.
     */
    public void resetAuth() {
    	fLog.i("resetting auth dialog ...");
        AlertDialog.Builder builder = new AlertDialog.Builder(fMain);
        builder.setTitle(R.string.message_twitter_auth);
        builder.setMessage(msg(R.string.message_twitter_auth_reset));
        AlertDialog dialog = builder.create();
        
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
                msg(R.string.btn_yes), 
                new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			resetTwitterAuth();
    	            	dialog.dismiss();
    	    			finish(null);
    	    		}
			});
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
                msg(R.string.btn_no), 
                new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
    	            	dialog.dismiss();
    	    		}
			});
        dialog.show();
    }
    
    public void action_resetAuth(Object[] args) {
    	resetAuth();
    }
    
    public void action_geoLocation(Object[] args) {
    	throw new RuntimeException("action_geoLocation() not implemented");
    }
}
