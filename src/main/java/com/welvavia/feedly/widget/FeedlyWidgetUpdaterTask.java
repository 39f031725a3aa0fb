package com.welvavia.feedly.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.welvavia.feedly.R;
import com.welvavia.feedly.widget.entry.EFeedlyEntryState;
import com.welvavia.feedly.widget.entry.FeedlyEntry;
import com.welvavia.feedly.widget.entry.FeedlyEntryAlternate;
import com.welvavia.feedly.widget.entry.FeedlyEntryEnclosure;
import com.welvavia.feedly.widget.entry.LabeledItem;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohtml.HTMLParser;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main workhorse of feedly-widget. This has the following responsibilities:
 * 
 * 1. Download FeedlyWidgetData when necessary
 * 
 * 2. Downloading the image for the FeedlyEntry
 * 
 * 3. Deciding what to show (next showable entry or error message)
 * 
 * 4. Rendering of the widget remote views
 * 
 */
public class FeedlyWidgetUpdaterTask extends AsyncTask<Void, Void, Boolean> {
    private final static Logger sLog = Logger.getLogger("FeedlyWidget");
    /**
     * Alternate links pointing to any of these sites are ignored
     */
    private static final Set<String> IGNORED_URLS = new HashSet<String>(Arrays.asList("ads.pheedo", "cnn.com/video"));

    private final Random fRandom = new Random(System.currentTimeMillis());

    /**
     * ARGB palette. Every value is nonzero, so assignTextBackground can use 0 to mean "no color".
     */
    private static final int[] ALL_BACKGROUND_COLORS = { 0xff2bb24c, 0xff21aabd, 0xffffa500, 0xffbd2a4e, 0xff654b6b };
    private int[] fBackgroundColors;
    private int fBackgroundColorCnt;
    private SparseArray<Bitmap> fBackgroundBitmaps = new SparseArray<Bitmap>();

    /**
     * Substrings that exclude an image url from the resize request.
     * This hides various proprietary images and ads
     */
    private static final List<String> IMAGE_EXCLUSIONS = Arrays.asList("feedproxy", "feedburner", "/~",
            "feeds.wordpress.com", "stats.wordpress.com", "googleadservices.com", "feedads", "tweet-this", "fmpub",
            "-ads", "_ads", "pheedo", "zemanta", "u.npr.org/iserver", "openx.org", "slashdot-it", "smilies", "/ico-",
            "commindo-media.de", "creatives.commindo-media", "doubleclick.net", "i.techcrunch", "adview", "/feed.gif",
            ".ads.", "/avw.php", "wp-digg-this", "feed-injector", "/plugins/", "tweetmeme.com", "_icon_", "/ad-",
            "share-buttons", "feedsportal.com", "buysellads", "holstee", "musictapp", "/ad_", "/button/", "donate.png",
            "/sponsors/", "googlesyndication.com", "/pagead", "/adx", "feedburner.com/~ff"

    );

    private Context mContext;
    private int mWidgetId;
    /**
     * True when only the card changes, with no download.
     */
    private boolean mTransition;

    public FeedlyWidgetUpdaterTask(Context context, int widgetId, boolean transition) {
        mContext = context;
        mWidgetId = widgetId;
        mTransition = transition;
    }

    /**
     * Colors are set up first. The transition path then only re-renders from stored data;
     * otherwise articles are downloaded and the first card is shown. Any exception yields FALSE.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        sLog.w(">>> widget:FeedlyWidgetUpdaterTask:doInBackground -- ", mWidgetId);
        try {
            initializeBackgroundColors();
            if (mTransition) {
                showNext(true);
            } else {
                downloadWidgetArticles(mContext, mWidgetId);
                showNext(false);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the palette once per task. Slots past fBackgroundColorCnt are left 0 and must not be
     * read.
     */
    private void initializeBackgroundColors() {
        if (fBackgroundColors == null) {

            // check to see if some are supposed to be hidden
            String hides = mContext.getString(R.string.appwidget_bg_hide_colors);
            if (hides != null && hides.length() > 0) {
                SparseArray<String> hideColors = new SparseArray<String>();
                // The resource is a comma list with optional spaces around the commas.
                // Color.parseColor throws on a token it cannot parse, which fails the whole task
                // before anything is downloaded.
                String[] colors = hides.split("\\s*,\\s*");
                for (String color : colors) {
                    hideColors.put(Color.parseColor(color), color);
                }

                fBackgroundColors = new int[ALL_BACKGROUND_COLORS.length];
                fBackgroundColorCnt = ALL_BACKGROUND_COLORS.length;

                int tmpColorCnt = 0;
                for (int i = 0; i < ALL_BACKGROUND_COLORS.length; i++) {
                    String hide = hideColors.get(ALL_BACKGROUND_COLORS[i]);
                    if (hide == null) {
                        fBackgroundColors[tmpColorCnt++] = ALL_BACKGROUND_COLORS[i];
                    } else {
                        sLog.d("suppressing color ", hide);
                        // Hiding stops once three colors remain. The color being hidden at that
                        // point is still dropped, and clearing the map keeps every later color.
                        // Hiding 4 of 5 colors therefore leaves 3.
                        if (--fBackgroundColorCnt == 3) {
                            sLog.w("must have at least 3 colors, stopping hide");
                            hideColors.clear();
                        }
                    }
                }
                return;
            }

            // the default
            fBackgroundColors = ALL_BACKGROUND_COLORS;
            fBackgroundColorCnt = fBackgroundColors.length;
        }
    }

    private void downloadWidgetArticles(Context context, int appWidgetId) throws Exception {

        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(context, appWidgetId);
        SessionInfo session = RemoteViewUtils.getSession(context);
        try {

            if (widgetData == null) {
                sLog.e("widget not found:", appWidgetId);
                return;
            } else if (session == null) {
                sLog.e("auth required but not provided");
                widgetData.setState(EWidgetState.ACCOUNT_MISSING);
                return;
            }

            sLog.w(">>> widget:FeedlyWidgetUpdaterTask:downloadWidgetArticles -- ", appWidgetId, " -- session:",
                    session.getFeedlyId());
            // Reset before the request. The card counts as a splash at position -1 until showNext
            // moves to article 0.
            widgetData.setCardType(ECardType.SPLASH);
            widgetData.setCurrentArticlePos(-1);
            widgetData.setLastRefreshed(new Date());
            widgetData.setState(EWidgetState.ENTRIES_DOWNLOADING);

            String id = widgetData.getCategory();
            // substring(6) keeps the slash after "-", so "user/-/category/x" becomes
            // "user/<feedlyId>/category/x".
            if (id.startsWith("user/-/")) {
                id = "user/" + session.getFeedlyId() + id.substring(6);
            }

            Date now = new Date();
            int localHours = GregorianCalendar.getInstance().get(GregorianCalendar.HOUR_OF_DAY);
            // newerThan is 18 hours before now, in epoch milliseconds. The hours parameter carries
            // the local hour of day (0-23), and ck carries the current time.
            long datePivot = now.getTime() - 18 * 3600 * 1000l;
            String url = String.format(
                    "https://cloud.feedly.com/v3/mixes/%s/contents?count=%d&"
                            + "hours=%d&newerThan=%d&unreadOnly=true&backfill=true&boostMustRead=true&ck=%d&ct=feedly.android.widget",
                    URLEncoder.encode(id, "UTF-8"), FeedlyWidgetUtils.NUM_VISIBLE_CARDS, localHours, datePivot,
                    now.getTime());

            // RemoteRequest & load articles

            RemoteRequest request = new RemoteRequest();
            request.setMethod(RemoteRequest.EMethod.GET);
            request.setSession(session);
            request.setUrl(url);
            request.setAuthRequired(true);
            request.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
            List<FeedlyEntry> fresh = processResponse(HttpUtil.doRequest(request).getString());
            HashMap<String, FeedlyEntry> freshMap = new HashMap<String, FeedlyEntry>();
            List<String> freshIds = new ArrayList<String>();

            // step 1: load data in
            LinkedList<FeedlyEntry> updated = new LinkedList<FeedlyEntry>();
            // Every fresh entry starts as LOADING so step 2 fetches an image for it, unless the
            // loop below reuses a stored one.
            if (fresh != null) {
                for (FeedlyEntry articleData : fresh) {
                    freshMap.put(articleData.getId(), articleData);
                    freshIds.add(articleData.getId());
                    articleData.setState(EFeedlyEntryState.LOADING);
                    updated.add(articleData);
                }
            }

            List<FeedlyEntry> existing = widgetData.getFeedlyEntries();
            if (existing != null) {
                // An entry still present from the last download keeps its stored image and becomes
                // READY, so step 2 skips it and it is not downloaded twice. Old entries missing
                // from the response are not carried over.
                for (FeedlyEntry staleArticle : existing) {
                    FeedlyEntry freshArticle = freshMap.get(staleArticle.getId());
                    if (freshArticle != null) {
                        if (staleArticle.getImageLocation() != null) {
                            freshArticle.setImageLocation(staleArticle.getImageLocation());
                            freshArticle.setState(EFeedlyEntryState.READY);
                        }
                    }
                }
            }

            // step 2: iterate over it so resources can be populated
            float deviceDensity = mContext.getResources().getDisplayMetrics().density;
            // Sizes are in pixels. At density 2 and tile height 2: width = 304*2-5 = 603, height =
            // 2*(8+2*88)-11 = 357. Tile height is raised to at least 2 here, so single-row widgets
            // still request the taller image.
            int appWidgetWidth = 304;
            int imageWidth = (int) (appWidgetWidth * deviceDensity - 5);
            int tileHeight = Math.max(2, FeedlyWidgetUtils.getTileHeight(mContext, mWidgetId));
            int imageHeight = (int) (deviceDensity * (FeedlyWidgetUtils.WIDGET_MARGIN + tileHeight * FeedlyWidgetUtils.CELL_HEIGHT) - 11);

            for (FeedlyEntry entry : updated) {

                if (entry.getState() != EFeedlyEntryState.LOADING) {
                    continue;
                }

                String entryUrl = null;
                if (entry.getAlternate() != null) {
                    for (FeedlyEntryAlternate alternate : entry.getAlternate()) {
                        if (alternate.getType().contains("html")) {
                            entryUrl = alternate.getHref();
                            break;
                        }
                    }
                }

                ImageDownloadExtra extra = new ImageDownloadExtra();
                extra.setEntryId(entry.getId());
                extra.setWidgetId(mWidgetId);

                ImageDownloadOptions imageDownloadOptions = new ImageDownloadOptions();
                imageDownloadOptions.setDownloadCategory("homescreen_widget");
                imageDownloadOptions.setEntryId(entry.getId());
                imageDownloadOptions.setEntryUrl(entryUrl);
                imageDownloadOptions.setImageUrls(entry.getImageUrls());
                imageDownloadOptions.setExtra(extra);

                // Applies only on screens with density above 1. downloadImage appends "!0.5" to
                // the size when flex is not 1.
                if (deviceDensity > 1) {
                    imageDownloadOptions.setFlex(.5f);
                }

                imageDownloadOptions.setHeight(imageHeight);

                List<String> imageUrlsFromVisual = new ArrayList<String>();
                if (entry.getVisual() != null) {
                    if (entry.getVisual().getEdgeCacheUrl() != null) {
                        imageDownloadOptions.setEdgeCacheUrl(entry.getVisual().getEdgeCacheUrl());
                    } else {
                        imageUrlsFromVisual.add(entry.getVisual().getUrl());
                    }
                } else if (entry.getImageUrls() != null) {
                    imageUrlsFromVisual.addAll(entry.getImageUrls());
                }
                imageDownloadOptions.setImageUrls(imageUrlsFromVisual);

                imageDownloadOptions.setSession(session);
                imageDownloadOptions.setWidth(imageWidth);

                // A null location (failed or too-small download) still marks the entry READY. Step
                // 3 then gives it a text color.
                entry.setImageLocation(downloadImage(imageDownloadOptions));
                entry.setState(EFeedlyEntryState.READY);
            }

            // step 3: assign colors to all the text-only articles
            for (FeedlyEntry article : updated) {
                if (article.getImageLocation() == null) {
                    assignTextBackground(article, updated);
                }
            }

            widgetData.setFeedlyEntries(updated);
            widgetData.removeStaleImages(mContext, freshIds);
            widgetData.setState(EWidgetState.DATA_LOADED);

        } catch (Exception e) {
            sLog.e(">>> widget: downloadArticles error", e);
            boolean unauthorized = e instanceof HttpException && ((HttpException) e).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
            widgetData.setState(unauthorized ? EWidgetState.AUTH_TOKEN_FAILURE : EWidgetState.DOWNLOAD_FAILURE);
            // The card for the failure state is shown before the error ends the task.
            showNext(false);
            throw e;
        }
    }

    /**
     * Builds the image URL, fetches it without auth and writes it to the widget's image store.
     * Returns the local path, or null on any error or on a body of 1000 bytes or less.
     */
    private String downloadImage(ImageDownloadOptions imageDownloadOptions) {

        String imageLocalPath = null;
        try {

            final StringBuilder sb;

            if (imageDownloadOptions.getEdgeCacheUrl() != null) {
                sb = new StringBuilder(imageDownloadOptions.getEdgeCacheUrl());
                // The edge-cache URL takes a single size, the larger of width and height: 603x357
                // gives "=s603".
                sb.append("=s").append(Math.max(imageDownloadOptions.getWidth(), imageDownloadOptions.getHeight()));
            } else {
                sb = new StringBuilder("http://visuals.feedly.com/v1/resize");
                // The resize request carries the entry key, the target size and the optional page
                // URL. Each remaining candidate image is then added as its own repeated url
                // parameter.
                sb.append("?widget=true&key=").append(URLEncoder.encode(imageDownloadOptions.getEntryId(), "UTF-8"));
                sb.append("&sizes=").append(imageDownloadOptions.getWidth()).append("x").append(imageDownloadOptions.getHeight());
                if (imageDownloadOptions.getFlex() != 1) {
                    sb.append("!").append(imageDownloadOptions.getFlex());
                }

                if (imageDownloadOptions.getEntryUrl() != null) {
                    sb.append("&pageUrl=").append(URLEncoder.encode(imageDownloadOptions.getEntryUrl(), "UTF-8"));
                }

                List<String> imageUrls = imageDownloadOptions.getImageUrls();
                if (imageUrls != null && !imageUrls.isEmpty()) {
                    for (String imageUrl : imageUrls) {
                        boolean skip = false;
                        for (Iterator<String> i = IMAGE_EXCLUSIONS.iterator(); i.hasNext();) {
                            // This is a substring match anywhere in the URL, so short entries such
                            // as "-ads" also exclude URLs that merely contain them.
                            skip = imageUrl.contains(i.next());
                            if (skip) {
                                break;
                            }
                        }

                        if (!skip) {
                            sb.append("&url=").append(URLEncoder.encode(processUrl(imageUrl), "UTF-8"));
                        } else {
                            sLog.d("excluding image url ", imageUrl);
                        }
                    }
                }
            }

            sLog.w(">>> widget:downloadingImage: ", sb);

            RemoteRequest getImageRequest = new RemoteRequest();
            getImageRequest.setAuthRequired(false);
            getImageRequest.setMethod(RemoteRequest.EMethod.GET);
            getImageRequest.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
            getImageRequest.setUrl(sb.toString());

            byte[] imageBytes = HttpUtil.doRequest(getImageRequest).getBytes();

            if (imageBytes.length > 1000) {
                sLog.i(">>> widget: downloadImage: ", mWidgetId, ": received image ", imageDownloadOptions.getEntryId());
                FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(mContext, mWidgetId);
                imageLocalPath = widgetData.writeImageFile(mContext, imageDownloadOptions.getEntryId(), imageBytes);
            }

        } catch (Exception ignored) {
        }

        return imageLocalPath;
    }

    /**
     * Picks the card for the stored state, advances the article position and publishes the result.
     * transition is true on the transition path and enables animation. States not handled below
     * leave cardType null, and nothing is published.
     */
    private void showNext(boolean transition) {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(mContext, mWidgetId);
        List<FeedlyEntry> dataEntries = widgetData.getFeedlyEntries();

        ECardType cardType = null;
        String errorMsg = null;
        boolean showRefresh = false;

        EWidgetState state = widgetData.getState();
        if (state == EWidgetState.DATA_LOADED) {

            if (dataEntries == null || dataEntries.isEmpty()) {
                cardType = ECardType.MESSAGE;
                errorMsg = mContext.getString(R.string.appwidget_err_no_articles);
                showRefresh = true;
            } else {
                cardType = ECardType.ARTICLE;
            }

        } else if (state == EWidgetState.DOWNLOAD_FAILURE) {
            // After a failed download, cards from the last good data keep being shown while any
            // entry is still visible. The state goes back to DATA_LOADED so the next transition
            // skips this check.
            boolean articleVisible = false;
            sLog.i(">>> widget:refresh[", mWidgetId, "] download failure");
            if (dataEntries != null) {
                for (Iterator<FeedlyEntry> i = dataEntries.iterator(); i.hasNext();) {
                    if (i.next().getState().visible()) {
                        articleVisible = true;
                        break;
                    }
                }
            }

            if (articleVisible) {
                cardType = ECardType.ARTICLE;
                widgetData.setState(EWidgetState.DATA_LOADED);
            } else {
                cardType = ECardType.MESSAGE;
                errorMsg = mContext.getString(R.string.appwidget_err_download);
                showRefresh = true;
            }

        } else if (state == EWidgetState.ACCOUNT_MISSING) {
            cardType = ECardType.MESSAGE;
            errorMsg = mContext.getString(R.string.appwidget_err_bad_account);

        } else if (state == EWidgetState.AUTH_TOKEN_FAILURE) {
            cardType = ECardType.MESSAGE;
            errorMsg = mContext.getString(R.string.appwidget_err_account_access);
            showRefresh = true;
        }

        if (cardType != null) {
            // Animates only on transitions, and not when the same error message is shown again.
            boolean animate = transition && (errorMsg == null || !errorMsg.equals(widgetData.getErrorMessage()));
            RemoteViews outgoingCard = null;

            // let's get the last card
            if (animate) {
                // Built before the position and card type change below, so the outgoing card
                // renders the article that was on screen.
                outgoingCard = buildCard(widgetData.getCardType(), EAnimation.DEFAULT_OUT);
            }

            if (widgetData.getCardType() == ECardType.SPLASH && cardType == ECardType.ARTICLE) {
                widgetData.setCurrentArticlePos(0);
            } else if (widgetData.getCardType() == ECardType.ARTICLE && cardType == ECardType.ARTICLE) {
                // The rotation wraps: with 3 entries, position 2 goes back to 0.
                int currPos = widgetData.getCurrentArticlePos() + 1;
                if (currPos > dataEntries.size() - 1) {
                    currPos = 0;
                }
                widgetData.setCurrentArticlePos(currPos);

            }

            widgetData.setCardType(cardType);
            widgetData.setErrorMessage(errorMsg);

            sLog.i(">>> widget:refresh 2[", mWidgetId, "] new card type: " + cardType);
            RemoteViews card = buildCard(cardType, animate ? EAnimation.DEFAULT_IN : EAnimation.NONE);
            RemoteViews mainRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_transition);

            mainRemoteViews.removeAllViews(R.id.appwidget_transition);
            mainRemoteViews.addView(R.id.appwidget_transition, card);
            if (animate && outgoingCard != null) {
                // Added after the incoming card, so the outgoing card sits on top while its exit
                // animation runs.
                mainRemoteViews.addView(R.id.appwidget_transition, outgoingCard);
            }

            // Hidden here; updateWidgetView shows it again for article cards.
            mainRemoteViews.setViewVisibility(R.id.appwidget_button_next, View.INVISIBLE);

            if (showRefresh) {
                PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(mContext, mWidgetId,
                        FeedlyWidgetUtils.INTENT_TRIGGER_REFRESH);
                mainRemoteViews.setOnClickPendingIntent(R.id.appwidget_transition, pendingIntent);
            }

            final String action;
            if (cardType == ECardType.ARTICLE) {
                action = FeedlyWidgetUtils.INTENT_OPEN;
            } else {
                action = null;
            }

            // showRefresh is only set together with MESSAGE cards, so this never replaces the
            // refresh click.
            if (action != null) {
                PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(mContext, mWidgetId, action);
                mainRemoteViews.setOnClickPendingIntent(R.id.appwidget_transition, pendingIntent);
            }

            updateWidgetView(mainRemoteViews);
            sLog.i(">>> widget:refresh[", mWidgetId, "] card type: " + cardType);
        }
    }

    /**
     * Reads the card type just saved by showNext to set up the next button and the icon intent.
     * The splash card gets no icon intent.
     */
    private void updateWidgetView(RemoteViews remoteViews) {
        // Add the next button to the remote view
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(mContext, mWidgetId);
        if (widgetData.getCardType() == ECardType.ARTICLE) {
            remoteViews.setViewVisibility(R.id.appwidget_button_next, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.appwidget_button_next,
                    FeedlyWidgetUtils.buildPendingIntent(mContext, mWidgetId, FeedlyWidgetUtils.INTENT_NEXT));
        } else {
            remoteViews.setViewVisibility(R.id.appwidget_button_next, View.INVISIBLE);
        }

        // Add intent for the icon

        if (widgetData.getCardType() != ECardType.SPLASH) {
            remoteViews.setOnClickPendingIntent(R.id.appwidget_icon,
                    FeedlyWidgetUtils.buildPendingIntent(mContext, mWidgetId, FeedlyWidgetUtils.INTENT_OPEN_APP));
        }

        publish(remoteViews);
    }

    private void publish(RemoteViews remoteViews) {
        AppWidgetManager.getInstance(mContext).updateAppWidget(mWidgetId, remoteViews);
    }

    private enum EAnimation {
        DEFAULT_IN, DEFAULT_OUT, NONE
    };

    private RemoteViews buildCard(ECardType cardType, EAnimation animation) {
        sLog.i(">>> widget:buildCard[", mWidgetId, "] type: ", cardType);
        final RemoteViews rv;
        switch (cardType) {
            case SPLASH:
                rv = buildSplashCard(animation);
                break;
            case ARTICLE:
                rv = buildArticleCard(animation);
                break;
            case MESSAGE:
                rv = buildErrorCard(animation);
                break;
            case REFRESH:
                rv = buildRefreshCard(animation);
                break;
            default:
                rv = buildSplashCard(animation);
                break;
        }
        return rv;
    }

    private RemoteViews buildRefreshCard(EAnimation animation) {
        sLog.i("widget:buildRefreshCard[", mWidgetId, "]");
        int layoutId;
        if (animation == EAnimation.DEFAULT_IN) {
            layoutId = R.layout.appwidget_refresh_enter;
        } else if (animation == EAnimation.DEFAULT_OUT) {
            layoutId = R.layout.appwidget_refresh_exit;
        } else {
            layoutId = R.layout.appwidget_refresh;
        }

        return new RemoteViews(mContext.getPackageName(), layoutId);
    }

    private RemoteViews buildSplashCard(EAnimation animation) {
        sLog.i("widget:buildSplashCard[", mWidgetId, "]");
        int layoutId;
        if (animation == EAnimation.DEFAULT_OUT) {
            layoutId = R.layout.appwidget_splash_exit;
        } else {
            layoutId = R.layout.appwidget_splash;
        }

        return new RemoteViews(mContext.getPackageName(), layoutId);
    }

    private RemoteViews buildErrorCard(EAnimation animation) {
        sLog.i("widget:buildErrorCard[", mWidgetId, "]");
        int layoutId;
        if (animation == EAnimation.DEFAULT_IN) {
            layoutId = R.layout.appwidget_error_enter;
        } else if (animation == EAnimation.DEFAULT_OUT) {
            layoutId = R.layout.appwidget_error_exit;
        } else {
            layoutId = R.layout.appwidget_error;
        }

        RemoteViews errorRemoteViews = new RemoteViews(mContext.getPackageName(), layoutId);
        errorRemoteViews.setTextViewText(R.id.appwidget_error_message,
                FeedlyWidgetData.getWidgetData(mContext, mWidgetId).getErrorMessage());
        return errorRemoteViews;
    }

    /**
     * Renders the article at the stored position. A missing, unreadable or undecodable image file
     * turns the entry into a text card and saves that change.
     */
    private RemoteViews buildArticleCard(EAnimation animation) {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(mContext, mWidgetId);

        LinkedList<FeedlyEntry> articleList = widgetData.getFeedlyEntries();
        FeedlyEntry article = articleList.get(widgetData.getCurrentArticlePos());

        boolean hasImage = article.getImageLocation() != null;
        Bitmap image = hasImage ? BitmapFactory.decodeFile(article.getImageLocation()) : null;
        if (hasImage) {
            File imageFile = new File(article.getImageLocation());
            if (image == null || !imageFile.exists() || !imageFile.isFile() || !imageFile.canRead()) {
                sLog.e(">>> widget:buildArticleCard[", mWidgetId, "]: image file is missing or undecodable");
                hasImage = false;
                article.setImageLocation(null);
                assignTextBackground(article, articleList);
                widgetData.setFeedlyEntries(articleList);
            }
        }

        final int layoutId;
        int tileHeight = FeedlyWidgetUtils.getTileHeight(mContext, mWidgetId);
        final String summary = article.getTitle();
        final int MAX_TITLE_LENGTH;
        if (hasImage) {
            // Single-row layouts never truncate the title.
            MAX_TITLE_LENGTH = tileHeight == 1 ? FeedlyWidgetUtils.MAX_ONE_TILE_TITLE_LEN : FeedlyWidgetUtils.MAX_DEFAULT_IMAGE_TITLE_LEN;
            if (animation == EAnimation.DEFAULT_IN) {
                layoutId = tileHeight == 1 ? R.layout.appwidget_article_image_4_1_enter : R.layout.appwidget_article_image_enter;
            } else if (animation == EAnimation.DEFAULT_OUT) {
                layoutId = tileHeight == 1 ? R.layout.appwidget_article_image_4_1_exit : R.layout.appwidget_article_image_exit;
            } else {
                layoutId = tileHeight == 1 ? R.layout.appwidget_article_image_4_1 : R.layout.appwidget_article_image;
            }
        } else {
            // Titles over 60 characters use the long layout, and only at tile height 2.
            boolean longText = summary.length() > FeedlyWidgetUtils.LONG_TWO_TILE_NOIMAGE_TITLE_LEN;

            boolean enter = animation == EAnimation.DEFAULT_IN;
            boolean exit = animation == EAnimation.DEFAULT_OUT;

            switch (tileHeight) {
                case 1:
                    MAX_TITLE_LENGTH = FeedlyWidgetUtils.MAX_ONE_TILE_TITLE_LEN;
                    layoutId = enter ? R.layout.appwidget_article_noimage_4_1_enter
                            : exit ? R.layout.appwidget_article_noimage_4_1_exit : R.layout.appwidget_article_noimage_4_1;
                    break;
                case 2:
                    MAX_TITLE_LENGTH = FeedlyWidgetUtils.MAX_TWO_TILE_NOIMAGE_TITLE_LEN;
                    layoutId = longText ?
                            enter ? R.layout.appwidget_article_noimage_long_enter
                                    : exit ? R.layout.appwidget_article_noimage_long_exit : R.layout.appwidget_article_noimage_long
                            : enter ? R.layout.appwidget_article_noimage_enter
                                    : exit ? R.layout.appwidget_article_noimage_exit : R.layout.appwidget_article_noimage;
                    break;
                default:
                    MAX_TITLE_LENGTH = FeedlyWidgetUtils.MAX_THREE_TILE_NOIMAGE_TITLE_LEN;
                    layoutId = enter ? R.layout.appwidget_article_noimage_4_3_enter
                            : exit ? R.layout.appwidget_article_noimage_4_3_exit : R.layout.appwidget_article_noimage_4_3;
                    break;
            }
            sLog.w("building text card, height = ", tileHeight, "max title len = ", MAX_TITLE_LENGTH);
        }

        RemoteViews rv;
        String title = summary;
        // Cuts a long title at the highest whitespace index from MAX_TITLE_LENGTH down to 75% of
        // it, then appends an ellipsis. With 80, this scans indexes 80 down to 60; if no
        // whitespace is found, it cuts at 80. charAt(MAX_TITLE_LENGTH) is in range because the
        // title is longer than that.
        if (summary.length() > MAX_TITLE_LENGTH) {
            int min = (int) (MAX_TITLE_LENGTH * 0.75);
            int nextPhrasePos = -1;
            for (int i = MAX_TITLE_LENGTH; i >= min; i--) {
                if ((nextPhrasePos == -1) && Character.isWhitespace(summary.charAt(i))) {
                    nextPhrasePos = i;
                }
            }
            title = summary.substring(0, nextPhrasePos == -1 ? MAX_TITLE_LENGTH : nextPhrasePos) + '\u2026';
        }
        rv = new RemoteViews(mContext.getPackageName(), layoutId);
        rv.setTextViewText(R.id.appwidget_article_title, title);
        rv.setViewVisibility(R.id.appwidget_separator, View.VISIBLE);

        final Date metaInfoDate;
        // The outgoing card reuses the time stored when it came in, so its age text stays the same
        // while it animates out. Incoming cards store the current time.
        if (animation == EAnimation.DEFAULT_OUT) {
            metaInfoDate = widgetData.getArticleLastUpdated();
        } else {
            metaInfoDate = new Date();
            widgetData.setArticleLastUpdated(metaInfoDate);

        }

        CharSequence articleMeta = articleMetaText(article, metaInfoDate);

        rv.setTextViewText(R.id.appwidget_article_source, articleMeta);
        if (article.getEngagement() > 0) {
            rv.setViewVisibility(R.id.appwidget_article_source_spacer, View.GONE);
            rv.setViewVisibility(R.id.appwidget_article_app_shares, View.VISIBLE);
            rv.setTextViewText(R.id.appwidget_article_app_shares, engagementText(article.getEngagement()));
        } else {
            rv.setViewVisibility(R.id.appwidget_article_source_spacer, View.VISIBLE);
            rv.setTextViewText(R.id.appwidget_article_app_shares, "");
            rv.setViewVisibility(R.id.appwidget_article_app_shares, View.GONE);
        }

        // If setting the image throws, the card falls through to the solid text background below.
        if (hasImage) {
            try {
                rv.setImageViewBitmap(R.id.appwidget_article_image, image);
                return rv;
            } catch (Exception ignored) {
            }
        }
        final int bgColor = article.getTextBackground();
        // Solid 1x1 bitmaps are cached per color for the lifetime of this task.
        Bitmap bitmap = fBackgroundBitmaps.get(bgColor);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(bgColor);
            fBackgroundBitmaps.put(bgColor, bitmap);
        }

        rv.setImageViewBitmap(R.id.appwidget_article_text_background, bitmap);
        return rv;
    }

    private CharSequence articleMetaText(FeedlyEntry article, Date now) {
        StringBuilder meta = new StringBuilder();

        // The source title is cut to maxChars-3 characters plus an ellipsis. Without engagement, a
        // 30-character source becomes 22 characters and "…".
        final int maxChars = article.getEngagement() > 0 ? 20 : 25;
        String source = article.getOrigin().getTitle();

        String shortSource;
        if (source == null) {
            source = "";
        }
        if (source.length() > maxChars) {
            shortSource = source.substring(0, maxChars - 3);
            meta.append(shortSource).append('\u2026');
        } else {
            shortSource = source;
            meta.append(source);
        }

        if (article.getPublished() != null) {
            meta.append(" / ");
            long millisDelta = now.getTime() - article.getPublished().getTime();

            // The age buckets use 30-day months and 365-day years. A publish time in the future
            // also reads "moments ago".
            if (millisDelta < 5 * 60 * 1000) {
                meta.append("moments ago");
            } else if (millisDelta < 60 * 60 * 1000) {
                int minuteAge = (int) (millisDelta / (60 * 1000));
                meta.append(mContext.getResources().getQuantityString(R.plurals.appwidget_minutes_ago, minuteAge, minuteAge));
            } else if (millisDelta < 24 * 60 * 60 * 1000) {
                int hourAge = (int) (millisDelta / (60 * 60 * 1000));
                meta.append(mContext.getResources().getQuantityString(R.plurals.appwidget_hours_ago, hourAge, hourAge));
            } else if (millisDelta < 30l * 24 * 60 * 60 * 1000) {
                int dayAge = (int) (millisDelta / (24 * 60 * 60 * 1000));
                meta.append(mContext.getResources().getQuantityString(R.plurals.appwidget_days_ago, dayAge, dayAge));
            } else if (millisDelta < 365l * 24 * 60 * 60 * 1000) {
                int monthAge = (int) (millisDelta / (30l * 24 * 60 * 60 * 1000));
                meta.append(mContext.getResources().getQuantityString(R.plurals.appwidget_months_ago, monthAge, monthAge));
            } else {
                int yearAge = (int) (millisDelta / (365l * 24 * 60 * 60 * 1000));
                meta.append(mContext.getResources().getQuantityString(R.plurals.appwidget_years_ago, yearAge, yearAge));
            }
        }

        return meta;
    }

    /**
     * A non-empty override resource wins over the feed value. Otherwise a leading "by ", "BY " or
     * "By " is removed. When the lowercase flag reads "true", each word is capitalised: "by STAFF
     * WRITER" becomes "Staff Writer".
     */
    private String authorText(String author) {
        String authorOverride = mContext.getResources().getString(R.string.appwidget_author_override);
        if (authorOverride != null && authorOverride.length() > 0) {
            author = authorOverride;
        } else if (author == null) {
            author = null;
        } else {
            if (author.startsWith("by ") || author.startsWith("BY ") || author.startsWith("By ")) {
                author = author.substring(3);
            }

            boolean lowerCase = Boolean.valueOf(mContext.getResources().getString(R.string.appwidget_author_lowercase));
            if (lowerCase) {
                StringBuilder capitalized = new StringBuilder();
                boolean uc = true;
                for (int i = 0, len = author.length(); i < len; i++) {
                    char c = author.charAt(i);
                    if (uc && Character.isLetter(c)) {
                        capitalized.append(Character.toUpperCase(c));
                        uc = false;
                    } else {
                        capitalized.append(Character.toLowerCase(c));
                        // A new word starts after any character that is neither a letter nor a
                        // digit.
                        uc = !Character.isLetterOrDigit(c);
                    }
                }
                author = capitalized.toString();
            }
        }
        return author;
    }

    /**
     * Values over 1000 show whole thousands (2500 gives 2). Values from 101 to 1000 show "100+",
     * and smaller values are shown as they are.
     */
    private String engagementText(int engagement) {
        String text;
        if (engagement > 1000) {
            text = mContext.getResources().getString(R.string.appwidget_thousand_shares, engagement / 1000);
        } else if (engagement > 100) {
            text = "100+";
        } else {
            text = String.valueOf(engagement);
        }

        return text;
    }

    /**
     * For URLs containing this substring that have a query, drops the w, h and crop parameters and
     * keeps the rest. On any error the URL is returned unchanged.
     */
    private String processUrl(String url) {
        String ret = url;
        try {

            if (url.contains("tctechcrunch")) {
                String[] parts = url.split("\\?");
                if (parts.length > 1) {
                    Uri uri = Uri.parse(url);
                    final Uri.Builder newUriBuilder = new Uri.Builder();
                    newUriBuilder.scheme(uri.getScheme());
                    newUriBuilder.authority(uri.getAuthority());
                    newUriBuilder.path(uri.getPath());

                    Set<String> params = uri.getQueryParameterNames();
                    for (String param : params) {
                        if (!param.equals("w") && !param.equals("h") && !param.equals("crop")) {
                            for (String value : uri.getQueryParameters(param)) {
                                newUriBuilder.appendQueryParameter(param, value);
                            }
                        }
                    }

                    ret = newUriBuilder.build().toString();
                }
            }
        } catch (Exception ignore) {
        }
        return ret;
    }

    /**
     * Parses the stream response; a missing "items" array throws to the caller. Items that fail to
     * parse are skipped, and they are logged unless the failure is a JSONException.
     */
    private List<FeedlyEntry> processResponse(String response) throws JSONException {

        sLog.v(response);
        JSONObject responseObj = new JSONObject(response);
        JSONArray streamElementsJsons = responseObj.getJSONArray("items");
        List<FeedlyEntry> ret = new ArrayList<FeedlyEntry>();

        for (int itemIdx = 0; itemIdx < streamElementsJsons.length(); itemIdx++) {
            JSONObject streamElementJson = null;
            try {
                streamElementJson = streamElementsJsons.getJSONObject(itemIdx);

                String feedlyId = streamElementJson.getString("id");

                int idx = feedlyId.lastIndexOf('/');
                String googleId;
                if (idx > 0) {
                    googleId = feedlyId.substring(idx + 1);
                } else {
                    googleId = feedlyId;
                }

                FeedlyEntry feedlyEntry = FeedlyEntry.fromJson(streamElementJson);

                // Titles are HTML-decoded before the blank check, and entries with blank titles
                // are dropped.
                feedlyEntry.setTitle(Html.fromHtml(feedlyEntry.getTitle()).toString());

                if (feedlyEntry.getTitle().trim().equals("")) {
                    continue;
                }

                List<FeedlyEntryAlternate> alternates = feedlyEntry.getAlternate();
                List<FeedlyEntryAlternate> keptAlternates = new ArrayList<FeedlyEntryAlternate>();
                int alternateCnt = alternates != null ? alternates.size() : 0;
                for (int i = 0; i < alternateCnt; i++) {
                    FeedlyEntryAlternate currAlternate = alternates.get(i);

                    String currUrl = currAlternate.getHref();
                    boolean ignoreAlternate = false;
                    if (currUrl != null) {
                        for (String ignored : IGNORED_URLS) {
                            if (ignoreAlternate = currUrl.contains(ignored)) {
                                sLog.d("ignoring alternate - bad url ", currUrl, " ", metaInfo(streamElementJson));
                                break;
                            }
                        }

                        if (!ignoreAlternate) {
                            keptAlternates.add(currAlternate);
                        }
                    }
                }
                if (alternates != null) {
                    feedlyEntry.setAlternate(keptAlternates);
                }

                List<LabeledItem> tags = feedlyEntry.getCategories();
                int tagsCnt = tags != null ? tags.size() : 0;
                for (int tagsIter = 0; tagsIter < tagsCnt; tagsIter++) {
                    LabeledItem tag = tags.get(tagsIter);
                    // A tag id ending in "/global.must" marks the entry as a favorite.
                    if (tag.getId().endsWith("/global.must")) {
                        feedlyEntry.setFavorite(true);
                    }
                }

                // Candidate images come from image-type enclosures first, then from img sources in
                // "content" (or "summary" when there is no content), skipping two ad hosts. The
                // scan stops when an added img makes the list at least five long.
                List<String> imageUrls = new ArrayList<String>();
                if (feedlyEntry.getEnclosure() != null) {
                    for (FeedlyEntryEnclosure enclosure : feedlyEntry.getEnclosure()) {
                        if (enclosure.getHref() != null && enclosure.getType() != null && enclosure.getType().toLowerCase().startsWith("image")) {
                            imageUrls.add(enclosure.getHref());
                        }
                    }
                }

                String content = null;
                if (streamElementJson.has("content")) {
                    content = streamElementJson.getJSONObject("content").getString("content");
                } else if (streamElementJson.has("summary")) {
                    content = streamElementJson.getJSONObject("summary").getString("content");
                }

                if (content != null) {
                    HTMLNode tree = new HTMLParser().parse(content);
                    for (HTMLNode image : tree.getElementsByTag("img")) {
                        String imageSrc = image.getAttr("src");
                        if (imageSrc != null) {
                            if (imageSrc.contains("pheedo") || imageSrc.contains("adsrvr")) {
                                // ignore
                            } else {
                                imageUrls.add(imageSrc);
                                if (imageUrls.size() >= 5) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Image URLs are left unset when no candidate is found.
                if (!imageUrls.isEmpty()) {
                    feedlyEntry.setImageUrls(imageUrls);
                }
                ret.add(feedlyEntry);
            } catch (Exception e) {
                if (!(e instanceof JSONException)) {
                    sLog.w("error processing element ", itemIdx, e);
                }
            }
        }
        return ret;
    }

    /**
     * Compact age text for logs, using the same buckets as articleMetaText.
     */
    private String ageInfo(Date dt) {
        String ret;
        if (dt == null) {
            ret = "null";
        } else {
            long millisDelta = System.currentTimeMillis() - dt.getTime();
            if (millisDelta < 5 * 60 * 1000) {
                ret = "moments ago";
            } else if (millisDelta < 60 * 60 * 1000) {
                ret = (int) (millisDelta / (60 * 1000)) + "min";
            } else if (millisDelta < 24 * 60 * 60 * 1000) {
                ret = (int) (millisDelta / (60 * 60 * 1000)) + "h";
            } else if (millisDelta < 30l * 24 * 60 * 60 * 1000) {
                ret = (int) (millisDelta / (24 * 60 * 60 * 1000)) + "d";
            } else if (millisDelta < 365l * 24 * 60 * 60 * 1000) {
                ret = (int) (millisDelta / (30l * 24 * 60 * 60 * 1000)) + "mon";
            } else {
                ret = (int) (millisDelta / (365l * 24 * 60 * 60 * 1000)) + "y";
            }
        }

        return ret;
    }

    /**
     * Logging helper that treats "published" as seconds. On an error it stops appending and
     * returns what it has built so far.
     */
    private String metaInfo(JSONObject jsonEntry) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(jsonEntry.getString("title"));
            sb.append(" ");
            sb.append(ageInfo(new Date(jsonEntry.getLong("published") * 1000l)));
            sb.append(" ");
            sb.append(jsonEntry.getString("id"));
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /**
     * Gives a text-only entry a random palette color that differs from both neighbours' colors, so
     * adjacent text cards look different. Entries with an image, or not found in articles, are
     * left unchanged.
     */
    private void assignTextBackground(FeedlyEntry currEntry, List<FeedlyEntry> articles) {
        if (currEntry.getImageLocation() != null) {
            sLog.i("entry[", currEntry.getId(), "]: not assigning color (image)");
            return;
        }
        
        int currIdx = articles.indexOf(currEntry);
        if (currIdx<0) {
            sLog.i("entry[", currEntry.getId(), "]: not assigning color (stale)");
            return ;
        }
        
        // find the prev/next colors 
        ListIterator<FeedlyEntry> iterator = articles.listIterator(currIdx);
        int prev = 0;
        if (iterator.hasPrevious()) {
            FeedlyEntry prevArticle = iterator.previous();
            if (prevArticle.getTextBackground() != 0) {
                prev = prevArticle.getTextBackground();
                sLog.w("entry[", currEntry.getId(), "]: directly prev color ", Integer.toHexString(prev));
            }
            // Steps forward over the previous entry again, so the iterator sits just before the
            // current entry.
            iterator.next();
        } else {
            FeedlyEntry prevArticle = articles.get(articles.size()-1);
            if (prevArticle.getTextBackground() != 0) {
                prev = prevArticle.getTextBackground();
                sLog.w("entry[", currEntry.getId(), "]: directly prev color (wrapped) ", Integer.toHexString(prev));
            }
            
        }
        // Moves past the current entry so that hasNext() below looks at the entry after it.
        iterator.next();
        int next = 0;
        if (iterator.hasNext()) {
            FeedlyEntry nextArticle = iterator.next();
            if (nextArticle.getTextBackground() != 0) {
                next = nextArticle.getTextBackground();
                sLog.w("entry[", currEntry.getId(), "]: directly next color ", Integer.toHexString(next));
            }
        } else {
            FeedlyEntry nextArticle = articles.get(0);
            if (nextArticle.getTextBackground() != 0) {
                next = nextArticle.getTextBackground();
                sLog.w("entry[", currEntry.getId(), "]: directly next color (wrapped) ", Integer.toHexString(next));
            }
        }
        
        int color = 0;
        // Neither neighbour is colored, so any of the first fBackgroundColorCnt palette slots may
        // be used.
        if (prev == 0 && next == 0) {
            color = fBackgroundColors[fRandom.nextInt(fBackgroundColorCnt)];
            sLog.w("entry[", currEntry.getId(), "]: color (rand) ", Integer.toHexString(color));
        } else {
            int possibleColors = fBackgroundColorCnt;
            if (prev == next) {
                // Counts the palette colors still allowed. Each distinct nonzero neighbour color
                // removes one, and a zero neighbour removes none. With 5 colors: prev A and next B
                // gives 3, prev A and next A gives 4, and prev A with next 0 gives 5-2+1 = 4.
                possibleColors--;
            }else {
                possibleColors-=2;
            }
            
            if (prev == 0 || next==0) {
                possibleColors++;
            }

            int randomColor = fRandom.nextInt(possibleColors);

            // Walks the palette from the end, skipping prev and next, and stops at the
            // randomColor-th color left over. When prev and next are palette colors, randomColor
            // is below that count, so the loop breaks on an allowed color.
            for (int i=fBackgroundColorCnt-1; i>=0; i--) {
                color = fBackgroundColors[i];
                if (color != prev && color != next) {
                    if (randomColor-- == 0) {
                        break;
                    }
                }
                sLog.w("entry[", currEntry.getId(), "]: skipping color ", Integer.toHexString(color));
            }
        }
            

        sLog.w("entry[", currEntry.getId(), "]: assigned color: ", Integer.toHexString(color), " prev: ", Integer.toHexString(prev), " next:", Integer.toHexString(next));
        currEntry.setTextBackground(color);

    }
}
