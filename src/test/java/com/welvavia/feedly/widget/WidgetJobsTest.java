/*
 * End-to-end Robolectric tests of the widget's update path against the local ContentServer. Most
 * tests build a user and streams with userData and entry, store a login session, add and configure
 * a widget, then read the card that the launcher shows. Refreshes, next taps, card taps and the
 * periodic job are driven by broadcasts or direct service calls. Each of these is followed by
 * awaitTasks, because updates run as serial AsyncTasks. ContentServer holds the very users and
 * stream arrays of the shared data object, so a test can change them in place and the running
 * server answers with the change.
 */
package com.welvavia.feedly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.welvavia.feedly.MainActivity;
import com.welvavia.feedly.R;
import com.welvavia.feedly.widget.entry.FeedlyEntry;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest extends WidgetTestBase {

    /**
     * Two tech entries. e1 is 120 minutes old, has an engagement of 1500 and has no visual. e2 is
     * 30 minutes old and has a visual whose url is in userData's image list. So e2 is the newest
     * and the only one with a picture.
     */
    private static final String TECH = "'user/u1/category/tech': ["
            + entry("e1", "Older story", 120, "Daily Bits", ", 'engagement': 1500") + ", "
            + entry("e2", "Newest story", 30, "Tech Times",
                    ", 'visual': {'url': 'https://img.example.org/1.png', 'edgeCacheUrl': 'https://visuals.feedly.com/edge/1'}")
            + "]";

    /**
     * Starts the server, stores the default session for u1, and returns a widget configured on
     * Tech; pick has already awaited its first update.
     */
    private int techWidget() throws Exception {
        startServer(userData("standard", "", TECH));
        storeSession(SESSION);
        return addConfiguredWidget("Tech");
    }

    /** A refresh broadcast, as a message card's tap sends it. */
    private void refresh(int widgetId) {
        // The extra's key is written out literally; it equals the value of
        // AppWidgetManager.EXTRA_APPWIDGET_ID.
        broadcast(new Intent(FeedlyWidgetUtils.INTENT_TRIGGER_REFRESH).putExtra("appWidgetId", widgetId));
        awaitTasks();
    }

    /** Taps the widget's next button. */
    private void next(int widgetId) {
        broadcast(tap(widgetId, R.id.appwidget_button_next));
        awaitTasks();
    }

    private View shownView(int widgetId, int viewId) {
        return launcher.getViewFor(widgetId).findViewById(viewId);
    }

    /** The picture an image view of the shown card holds. */
    private Bitmap shownBitmap(int widgetId, int viewId) {
        // Fails with a ClassCastException when the view holds no bitmap drawable, so a call
        // doubles as a check that a picture is shown.
        return ((BitmapDrawable) ((ImageView) shownView(widgetId, viewId)).getDrawable()).getBitmap();
    }

    @Test
    public void configureListsTheCategoriesAndAPickStartsTheWidget() throws Exception {
        startServer(userData("standard", "", TECH));
        storeSession(SESSION);
        int id = addWidget();
        // Cancels the job that addWidget's onUpdate scheduled, so the job counted at the end can
        // only come from the configuration's first update.
        context.getSystemService(JobScheduler.class).cancelAll();
        Activity screen = openConfigure(id);
        // The rows are the adapter items in order: an All row ahead of the two collections from
        // userData.
        assertEquals("All, Tech, Art", rows(screen));
        pick(screen, "Tech");
        assertEquals("user/u1/category/tech", FeedlyWidgetData.getWidgetData(context, id).getCategory());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals(ECardType.ARTICLE, FeedlyWidgetData.getWidgetData(context, id).getCardType());
        // the first update's end schedules the periodic job
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void aBusinessPlanAlsoListsTeamFeedsAndBoards() throws Exception {
        // The business user also has one team collection and one board, which the server returns
        // from its enterprise collections and tags paths.
        startServer(userData("business", ", 'teamCollections': [{'id': 'enterprise/t/category/sales', 'label': 'Sales'}],"
                + " 'boards': [{'id': 'enterprise/t/tag/picks', 'label': 'Picks'}]", TECH));
        // Unlike SESSION, this session carries the plan. The expected rows show a heading and an
        // All row for each of the three groups.
        storeSession("{\"feedlyId\": \"u1\", \"feedlyRefreshToken\": \"r1\", \"feedlyToken\": \"a1\", \"plan\": \"business\"}");
        Activity screen = openConfigure(addWidget());
        assertEquals("Personal Feeds, All, Tech, Art, Team Feeds, All, Sales, Team Boards, All, Picks", rows(screen));
        assertEquals("Select a Feed or a Board", screen.getTitle());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndFinishes() throws Exception {
        startServer(userData("standard", "", TECH));
        // "revoked" is no user's refresh token and "old" is no user's access token, so
        // ContentServer answers 401 both to the collections call and to any token refresh.
        storeSession("{\"feedlyId\": \"u1\", \"feedlyRefreshToken\": \"revoked\", \"feedlyToken\": \"old\"}");
        Activity screen = openConfigure(addWidget());
        assertTrue(screen.isFinishing());
        assertEquals("Could not load your categories", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstUpdateShowsTheNewestArticleCard() throws Exception {
        int id = techWidget();
        assertEquals("Newest story", shown(id, R.id.appwidget_article_title));
        // The source line joins the origin title and the age; e2 was published 30 minutes before
        // ContentServer loaded its data.
        assertEquals("Tech Times / 30 min ago", shown(id, R.id.appwidget_article_source));
        // e2 carries no engagement, and the test expects the shares view to be hidden for it.
        assertEquals(View.GONE, shownView(id, R.id.appwidget_article_app_shares).getVisibility());
        // ContentServer draws every image 120 by 80 pixels, so the expected width ties the bitmap
        // to a server download.
        Bitmap image = shownBitmap(id, R.id.appwidget_article_image);
        assertEquals(120, image.getWidth()); // the server's image
        assertEquals(View.VISIBLE, shownView(id, R.id.appwidget_button_next).getVisibility());
        assertNotNull(shownView(id, R.id.appwidget_icon));
    }

    @Test
    public void nextShowsTheNextCardAndWrapsAround() throws Exception {
        int id = techWidget();
        // next moves from e2 to the older e1, whose engagement of 1500 is expected to read 1K.
        next(id);
        assertEquals("Older story", shown(id, R.id.appwidget_article_title));
        assertEquals("1K", shown(id, R.id.appwidget_article_app_shares));
        // a text-only entry gets a solid colour of the palette
        int colour = shownBitmap(id, R.id.appwidget_article_text_background).getPixel(0, 0);
        // The top-left pixel must match one of five opaque colours; its hex is also the failure
        // message, so a mismatch shows the colour.
        assertTrue(Integer.toHexString(colour), "ff2bb24c ff21aabd ffffa500 ffbd2a4e ff654b6b".contains(Integer.toHexString(colour)));

        // A second next from the last of the two entries wraps back to e2.
        next(id);
        assertEquals("Newest story", shown(id, R.id.appwidget_article_title));
    }

    @Test
    public void anEntryWithOnlyAVisualUrlGetsItsImage() throws Exception {
        // e7's visual has a url but no edgeCacheUrl, so ContentServer's edge lookup cannot serve
        // it. The only route left to the bytes is its resize path, which matches this url against
        // the image list.
        startServer(userData("standard", "", "'user/u1/category/tech': ["
                + entry("e7", "Soup in ten minutes", 10, "Pot", ", 'visual': {'url': 'https://img.example.org/1.png'}") + "]"));
        storeSession(SESSION);
        int id = addConfiguredWidget("Tech");
        Bitmap image = shownBitmap(id, R.id.appwidget_article_image);
        assertEquals(120, image.getWidth()); // fetched through the resize host
    }

    @Test
    public void nextGoesOnWhenTheImageFilesAreGone() throws Exception {
        int id = techWidget();
        // Deletes every downloaded file, so the widget's stored image locations now point at files
        // that no longer exist.
        for (File image : new File(context.getExternalFilesDir(null), "widget").listFiles()) {
            assertTrue(image.delete());
        }
        // The two taps go past e1 and back to e2, whose image file is now missing.
        next(id);
        next(id);
        // the image entry comes back as a text card
        assertEquals("Newest story", shown(id, R.id.appwidget_article_title));
        assertNotNull(shownView(id, R.id.appwidget_article_text_background));
    }

    @Test
    public void theCardAndTheIconOpenTheApp() throws Exception {
        int id = techWidget();
        // tap returns the broadcast the click sent, and broadcast hands it to a new provider. The
        // provider is expected to start MainActivity for entry e2 in the tech stream.
        broadcast(tap(id, R.id.appwidget_transition));
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.welvavia.feedly.SHOW", open.getAction());
        assertEquals("e2", open.getStringExtra("com.welvavia.feedly.resource_id"));
        assertEquals("user/u1/category/tech", open.getStringExtra("com.welvavia.feedly.stream_id"));
        assertEquals("widget", open.getStringExtra("com.welvavia.feedly.source"));

        // The icon opens the same stream without a resource id.
        broadcast(tap(id, R.id.appwidget_icon));
        Intent openApp = shadowOf(context).getNextStartedActivity();
        assertEquals("com.welvavia.feedly.SHOW", openApp.getAction());
        assertFalse(openApp.hasExtra("com.welvavia.feedly.resource_id"));
        assertEquals("user/u1/category/tech", openApp.getStringExtra("com.welvavia.feedly.stream_id"));
    }

    @Test
    public void anEmptyStreamSaysSoAndTappingItRefreshes() throws Exception {
        // An empty tech stream makes the first update end on the no-articles message.
        startServer(userData("standard", "", "'user/u1/category/tech': []"));
        storeSession(SESSION);
        int id = addConfiguredWidget("Tech");
        assertEquals("No new articles", shown(id, R.id.appwidget_error_message));

        // The new entry is put into the array the server itself holds. published is set directly,
        // because ageMinutes is only converted when ContentServer is built.
        data.getJSONObject("streams").getJSONArray("user/u1/category/tech").put(new JSONObject(
                "{\"id\": \"e3\", \"title\": \"Fresh story\", \"origin\": {\"title\": \"Daily Bits\"}, \"published\": " + System.currentTimeMillis() + "}"));
        // While the message card is shown, tapping the card area is expected to refresh, which
        // picks up e3.
        broadcast(tap(id, R.id.appwidget_transition));
        awaitTasks();
        assertEquals("Fresh story", shown(id, R.id.appwidget_article_title));
    }

    @Test
    public void thePeriodicJobUpdatesEveryConfiguredWidget() throws Exception {
        // The art stream gets a single entry a1, 60 minutes old, beside the two tech entries.
        startServer(userData("standard", "", TECH + ", 'user/u1/category/art': [" + entry("a1", "Old painting", 60, "Museum", "") + "]"));
        storeSession(SESSION);
        int tech = addConfiguredWidget("Tech");
        int art = addConfiguredWidget("Art");
        // Two configured widgets still share one pending job.
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        long now = System.currentTimeMillis();
        // Entries published now become the newest in each stream, so each widget showing its new
        // title proves that the job reloaded it.
        data.getJSONObject("streams").getJSONArray("user/u1/category/tech").put(
                new JSONObject("{\"id\": \"e4\", \"title\": \"Tech news\", \"origin\": {\"title\": \"News\"}, \"published\": " + now + "}"));
        data.getJSONObject("streams").getJSONArray("user/u1/category/art").put(
                new JSONObject("{\"id\": \"a2\", \"title\": \"Art news\", \"origin\": {\"title\": \"News\"}, \"published\": " + now + "}"));

        // The service is built and bound by hand. onStartJob returning true means the work goes on
        // after the call returns, and awaitTasks then waits for that work.
        FeedlyWidgetJobService job = Robolectric.buildService(FeedlyWidgetJobService.class).create().get();
        job.onBind(new Intent());
        assertTrue(job.onStartJob(jobParameters()));
        awaitTasks();
        assertEquals("Tech news", shown(tech, R.id.appwidget_article_title));
        assertEquals("Art news", shown(art, R.id.appwidget_article_title));
    }

    /** The system's JobParameters for the job (a hidden constructor; a job id, no callback). */
    private static JobParameters jobParameters() throws Exception {
        // Keeps the declared constructor with the largest parameter count. On a tie the earlier
        // one stays, since only a strictly larger count replaces it.
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (constructor == null || c.getParameterCount() > constructor.getParameterCount()) {
                constructor = c; // the system's, not the Parcel one
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Every int argument, the job id included, is 1; every boolean is false; every other
            // argument is null. A parameter of any other primitive type would get null and make
            // newInstance throw IllegalArgumentException.
            args[i] = types[i] == int.class ? 1 : types[i] == boolean.class ? false : null;
        }
        // The constructor is hidden from apps, so it must be made accessible before it is called.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    @Test
    public void withoutASessionTheWidgetAsksToLogIn() {
        int id = addWidget();
        // The category is set directly, skipping the configure screen; no session is stored and no
        // server runs.
        FeedlyWidgetData.getWidgetData(context, id).setCategory("user/-/category/global.all");
        refresh(id);
        assertEquals(EWidgetState.ACCOUNT_MISSING, FeedlyWidgetData.getWidgetData(context, id).getState());
        assertEquals("Please login in the app first", shown(id, R.id.appwidget_error_message));
    }

    @Test
    public void aRefusedRefreshTokenShowsAccountAccess() throws Exception {
        int id = techWidget();
        // The user now holds neither a1 nor r1, so the session's access token and its refresh
        // token both get 401 from ContentServer.
        JSONObject user = data.getJSONArray("users").getJSONObject(0);
        user.put("accessToken", "renewed-elsewhere").put("refreshToken", "revoked");
        refresh(id);
        assertEquals(EWidgetState.AUTH_TOKEN_FAILURE, FeedlyWidgetData.getWidgetData(context, id).getState());
        assertEquals("Could not access your account", shown(id, R.id.appwidget_error_message));
    }

    @Test
    public void anyOtherFailureKeepsTheArticlesShown() throws Exception {
        int id = techWidget();
        // Moves the card to e1 first, so seeing e2 after the refresh can only come from redrawing
        // the stored list from its start.
        next(id);
        // With the server stopped, requests fail to connect, which is neither a missing session
        // nor a refused token. Nulling the field stops the @After method from stopping the server
        // a second time.
        server.stop();
        server = null;
        refresh(id);
        // the failed refresh shows the kept articles again, from the first
        assertEquals("Newest story", shown(id, R.id.appwidget_article_title));
        assertEquals(EWidgetState.DATA_LOADED, FeedlyWidgetData.getWidgetData(context, id).getState());
    }

    @Test
    public void aStaleAccessTokenIsRenewedAndTheCardShows() throws Exception {
        startServer(userData("standard", "", TECH));
        // "expired" matches no access token, so the first call gets 401 while r1 still matches a
        // user. ContentServer's token path then issues a token of the form token-u1- followed by
        // its counter.
        storeSession("{\"feedlyId\": \"u1\", \"feedlyRefreshToken\": \"r1\", \"feedlyToken\": \"expired\"}");
        int id = addConfiguredWidget("Tech");
        assertEquals("Newest story", shown(id, R.id.appwidget_article_title));
        assertTrue(data.getJSONArray("users").getJSONObject(0).getString("accessToken").startsWith("token-u1-"));
    }

    @Test
    public void theDownloadKeepsGoodLinksAndFindsImagesInTheContent() throws Exception {
        // e5 has two text/html alternate links, of which the test expects only the second to be
        // kept, plus HTML content holding an img tag. e6's title is a single space.
        startServer(userData("standard", "", "'user/u1/category/tech': ["
                + entry("e5", "Story with links", 10, "Links",
                        ", 'alternate': [{'href': 'http://ads.pheedo.com/x', 'type': 'text/html'},"
                        + " {'href': 'https://tech.example.org/e5', 'type': 'text/html'}],"
                        + " 'content': {'content': '<p>Look <img src=\\'https://img.example.org/1.png\\'></p>'}")
                + ", " + entry("e6", " ", 5, "Blank", "") + "]"));
        storeSession(SESSION);
        int id = addConfiguredWidget("Tech");
        List<FeedlyEntry> stored = FeedlyWidgetData.getWidgetData(context, id).getFeedlyEntries();
        assertEquals(1, stored.size()); // the blank title is dropped
        assertEquals(1, stored.get(0).getAlternate().size());
        assertEquals("https://tech.example.org/e5", stored.get(0).getAlternate().get(0).getHref());
        // e5 has no visual, so its image url can only have come from the img tag in its content.
        assertEquals("https://img.example.org/1.png", stored.get(0).getImageUrls().get(0));
        assertNotNull(stored.get(0).getImageLocation()); // fetched through the resize host
        // Once the entry has a stored image, the card is expected to have no text-background view.
        assertNull(shownView(id, R.id.appwidget_article_text_background));
    }
}
