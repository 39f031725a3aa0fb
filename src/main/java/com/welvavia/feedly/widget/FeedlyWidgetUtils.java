/*
 * Shared static helpers for the home-screen widget: action strings that route broadcasts back to
 * FeedlyWidgetProvider, turning those broadcasts into PendingIntents, pulling widget ids back out
 * of received intents, estimating how many tiles tall a widget is, and SHA-1 hashing of strings.
 * buildPendingIntent stores the widget id under EXTRA_APPWIDGET_ID so that getAppWidgetIds can
 * recover it when the action starts with the package prefix. getTileHeight combines the two
 * per-screen-size tables with the launcher's reported maximum height, unless the widget's stored
 * data forces a tile count.
 */
package com.welvavia.feedly.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FeedlyWidgetUtils {
	private static final Logger sLog = Logger.getLogger("widget.util");

	/**
	 * Every action is the package name plus a suffix, so all of them start with
	 * "com.welvavia.feedly.widget", which is the prefix getAppWidgetIds matches.
	 */
	public static final String INTENT_TRIGGER_REFRESH = FeedlyWidgetUtils.class.getPackage().getName() + ".DO_REFRESH";
	public static final String INTENT_OPEN = FeedlyWidgetUtils.class.getPackage().getName() + ".OPEN";
	public static final String INTENT_OPEN_APP = FeedlyWidgetUtils.class.getPackage().getName() + ".OPEN_APP";
	public static final String INTENT_NEXT = FeedlyWidgetUtils.class.getPackage().getName() + ".NEXT";

	public static final int NUM_VISIBLE_CARDS = 7;

	public static final int WIDGET_MARGIN = 8;
	public static final int CELL_WIDTH = 74;
	public static final int CELL_HEIGHT = 88; 
	public static final int MAX_DEFAULT_IMAGE_TITLE_LEN = 80;
	public static final int MAX_ONE_TILE_TITLE_LEN = Integer.MAX_VALUE;
	public static final int LONG_TWO_TILE_NOIMAGE_TITLE_LEN = 60;
	public static final int MAX_TWO_TILE_NOIMAGE_TITLE_LEN = 110;
	public static final int MAX_THREE_TILE_NOIMAGE_TITLE_LEN = 80;

	// launcher height of a widget, indexed by screen layout size:
	// height = base + increment * (tiles - 1)
	public static final int[] TILE_HEIGHT_BASE = new int[5];
	static {
		// Indices are the SCREENLAYOUT_SIZE constants 0 to 4, which is why both arrays have five
		// slots; small, normal and undefined screens share one value.
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_SMALL] = 
			TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_NORMAL] = 
			TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_UNDEFINED] = 84; 
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_LARGE] = 80;
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_XLARGE] = 72;

	}
	public static final int[] TILE_HEIGHT_INCREMENT = new int[5];
	static {
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_SMALL] = 
			TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_NORMAL] = 
			TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_UNDEFINED] = 100; 
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_LARGE] = 120;
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_XLARGE] = 128;
	}

	/**
	 * The widget id is also the request code, so each widget gets its own PendingIntent, and
	 * because actions differ, one widget gets a separate one per action; FLAG_UPDATE_CURRENT
	 * replaces the extras of an existing match.
	 */
	static PendingIntent buildPendingIntent(Context ctx, int id, String action) {
		Intent intent = new Intent(ctx, FeedlyWidgetProvider.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Returns null when the action does not match or no usable id is present; a plural
	 * EXTRA_APPWIDGET_IDS array wins over the single id, which is wrapped into a one-element
	 * array.
	 */
	static int[] getAppWidgetIds(Intent intent) {
		int[] ids = null;
		if (intent.getAction().startsWith("com.welvavia.feedly.widget") || 
				intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
			ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (ids == null) {
				int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					ids = new int[] { appWidgetId };
				}
			}
		}
		return ids;
	}

	// Estimates the widget height in tiles (1 to 4) from the launcher's max height,
	// unless a tile height is forced in the widget settings.
	static int getTileHeight(Context ctx, int appWidgetId) {
		   AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		   Resources rsrc = ctx.getResources();
		   // 'density' is actually the scale factor
		   float density = rsrc.getDisplayMetrics().density;
		   int screenSize = rsrc.getConfiguration().screenLayout;
		   // The mask keeps only the size bits, so platform values land in 0 to 4 and can index
		   // the tables.
		   screenSize = screenSize & Configuration.SCREENLAYOUT_SIZE_MASK; 
		   
		   // return the forced tile height if present
		   FeedlyWidgetData settings = FeedlyWidgetData.getWidgetData(ctx, appWidgetId);
		   // A positive stored height short-circuits the estimate and skips the launcher options
		   // entirely.
		   int forcedHeight = settings.getLauncherTileHeight();
		   if (forcedHeight > 0) {
			   return forcedHeight;
		   }
				
		   Bundle options = manager.getAppWidgetOptions(appWidgetId);
		   // getInt yields 0 when the key is absent, giving (0 - 84) / 100 + 1 = 0.16 on a normal
		   // screen, which rounds to 1 tile.
		   double launcherHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		   for (String key : options.keySet()) {
			   sLog.i("bundle key ", key, ": ", options.get(key));
		   }
		   
		   double tiles;
		   try {
		   	   // Example on a normal screen with height 284: (284 - 84) / 100 + 1 = 3.0, giving 3
		   	   // tiles; on a large screen 320 gives (320 - 80) / 120 + 1 = 3.0 as well. A size
		   	   // index outside the arrays throws and is caught, falling back to 2 tiles.
		   	   tiles = (launcherHeight - TILE_HEIGHT_BASE[screenSize]) / TILE_HEIGHT_INCREMENT[screenSize] + 1.0;
		   	   sLog.i("density/size: ", density, "/", screenSize, ", height: " + launcherHeight, " -> ", tiles);
		   }
		   catch(Exception e) {
			   sLog.w("error determining height", e);
			   tiles = 2.0;
		   }
		   // Rounds to the nearest tile with .5 going down, so 1.5 gives 1 and 2.6 gives 3;
		   // anything below 1 becomes 1 and anything above 3.5 is capped at 4.
		   if (tiles <= 1.5) {
			   return 1;
		   }
		   if (tiles <= 2.5) {
			   return 2;
		   }
		   if (tiles <= 3.5) {
			   return 3;
		   }
		   return 4;
	}
	
	/**
	 * Take a string, return SHA1 hash of string.
	 * 
	 * @param input String to be hashed
	 * @return Hashed string
	 */
	public static String shaHash(String input) {
		String result;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
			md.update(inputBytes, 0, inputBytes.length);
			byte[] digest = md.digest();
			StringBuilder resultSb = new StringBuilder();
			for (byte b : digest) {
				// "%02X" formats each byte as two uppercase hex digits, treating negative bytes as
				// unsigned, so the 20-byte digest always gives 40 characters; the fallback instead
				// gives a decimal number that may be negative.
				resultSb.append(String.format("%02X", b));
			}
			result = resultSb.toString();
		} catch (NoSuchAlgorithmException ex) {
			// fall back to the plain string hash
			result = String.valueOf(input.hashCode());
		}
		return result;
	}
}
