/*
 * Models an entry with its links, origin, enclosures, image URLs and flags, and converts it to and
 * from org.json objects, passing nested items to GoogleAlternate, GoogleOrigin and
 * GoogleEnclosure. toJson and fromJson mirror each other: flags and text background are written
 * only when set and read back with false or 0 defaults. score ranks the entry by age, shares,
 * favorite and read status, and compareTo sorts by it with the highest score first.
 */
package com.welvavia.feedly.widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleEntry implements Comparable<GoogleEntry> {
	public static final byte IMAGE_AVAILABLE = 0;
	public static final byte IMAGE_UNAVAILABLE = 1;
	public static final byte IMAGE_LOADING = 2;
	/**
	 * Stored in fShares by fromJson when the JSON has no shares key; being negative, it earns no
	 * share bonus in score.
	 */
	public static final byte SHARES_MISSING = -1;

	private String fTitle;
	private String fId;
	private List<String> fCategories;
	private Date fPublished;
	private List<GoogleAlternate> fAlternate;
	private String fAuthor;
	private GoogleOrigin fOrigin;
	private List<GoogleEnclosure> fEnclosure;
	private EEntryState fState;
	private String fImageLocation;
	private int fShares;
	private boolean fAutoTransition;
	private List<String> fImageUrls;
	private boolean fRead;
	private boolean fFavorite;
	private int fTextBackground;

	public String getTitle() {
		return fTitle;
	}

	public void setTitle(String title) {
		this.fTitle = title;
	}

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		this.fId = id;
	}

	public List<String> getCategories() {
		return fCategories;
	}

	public void setCategories(List<String> categories) {
		this.fCategories = categories;
	}

	public Date getPublished() {
		return fPublished;
	}

	public void setPublished(Date published) {
		this.fPublished = published;
	}

	public List<GoogleAlternate> getAlternate() {
		return fAlternate;
	}

	public void setAlternate(List<GoogleAlternate> alternate) {
		this.fAlternate = alternate;
	}

	public String getAuthor() {
		return fAuthor;
	}

	public void setAuthor(String author) {
		this.fAuthor = author;
	}

	public GoogleOrigin getOrigin() {
		return fOrigin;
	}

	public void setOrigin(GoogleOrigin origin) {
		this.fOrigin = origin;
	}

	public List<GoogleEnclosure> getEnclosure() {
		return fEnclosure;
	}

	public void setEnclosure(List<GoogleEnclosure> enclosure) {
		this.fEnclosure = enclosure;
	}

	public EEntryState getState() {
		return fState;
	}

	public void setState(EEntryState state) {
		this.fState = state;
	}

	public String getImageLocation() {
		return fImageLocation;
	}

	public void setImageLocation(String imageLocation) {
		this.fImageLocation = imageLocation;
	}

	public int getShares() {
		return fShares;
	}

	public void setShares(int shares) {
		this.fShares = shares;
	}

	public List<String> getImageUrls() {
		return fImageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.fImageUrls = imageUrls;
	}

	public boolean getAutoTransition() {
		return fAutoTransition;
	}

	public void setAutoTransition(boolean autoTransition) {
		this.fAutoTransition = autoTransition;
	}

	public boolean getFavorite() {
		return fFavorite;
	}

	public void setFavorite(boolean favorite) {
		this.fFavorite = favorite;
	}

	public boolean getRead() {
		return fRead;
	}

	public void setRead(boolean read) {
		this.fRead = read;
	}

	public int getTextBackground() {
		return fTextBackground;
	}

	public void setTextBackground(int textBackground) {
		this.fTextBackground = textBackground;
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(fTitle)).append("[").append(fId).append("] (")
				.append(fState).append(")").toString();
	}

	/**
	 * fPublished and fState must be non-null, since both are dereferenced here and would throw
	 * NullPointerException.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("title", fTitle);
			json.put("id", fId);
			json.put("published", fPublished.getTime());
			json.put("author", fAuthor);
			json.put("state", fState.toString());
			json.put("imageLocation", fImageLocation);
			json.put("author", fAuthor);
			json.put("shares", fShares);
			if (fRead) {
				json.put("read", fRead);
			}

			// A null list leaves its key out while an empty list writes an empty array, so
			// fromJson restores null versus empty exactly.
			if (fCategories != null) {
				JSONArray arr = new JSONArray();
				for (String cat : fCategories) {
					arr.put(cat);
				}
				json.put("categories", arr);
			}
			if (fAlternate != null) {
				JSONArray arr = new JSONArray();
				for (GoogleAlternate alt : fAlternate) {
					arr.put(alt.toJson());
				}
				json.put("alternate", arr);
			}
			if (fOrigin != null) {
				json.put("origin", fOrigin.toJson());
			}
			if (fEnclosure != null) {
				JSONArray arr = new JSONArray();
				for (GoogleEnclosure e : fEnclosure) {
					arr.put(e.toJson());
				}
				json.put("enclosure", arr);
			}
			if (fImageUrls != null) {
				JSONArray arr = new JSONArray();
				for (String url : fImageUrls) {
					arr.put(url);
				}
				json.put("imageUrls", arr);
			}
			if (fAutoTransition) {
				json.put("autoTransition", true);
			}
			if (fFavorite) {
				json.put("favorite", true);
			}
			if (fTextBackground != 0) {
				json.put("textBackground", fTextBackground);
			}
			return json;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Only published is required: a missing key makes getLong throw, surfaced as a
	 * RuntimeException; other keys fall back to null, READY, SHARES_MISSING, false or 0.
	 */
	public static GoogleEntry fromJson(JSONObject json) {
		try {
			GoogleEntry entry = new GoogleEntry();
			entry.setTitle(json.optString("title", null));
			entry.setId(json.optString("id", null));
			entry.setPublished(new Date(json.getLong("published")));
			entry.setAuthor(json.optString("author", null));
			// State is read back by enum name, the form toJson writes; an unknown name makes
			// valueOf throw IllegalArgumentException, which the JSONException catch below does not
			// wrap.
			entry.setState(EEntryState.valueOf(json.optString("state",
					EEntryState.READY.toString())));
			entry.setImageLocation(json.optString("imageLocation", null));
			entry.setShares(json.optInt("shares", SHARES_MISSING));
			entry.setAutoTransition(json.optBoolean("autoTransition"));
			entry.setTextBackground(json.optInt("textBackground"));
			entry.setFavorite(json.optBoolean("favorite"));
			entry.setRead(json.optBoolean("read"));

			JSONArray categories = json.optJSONArray("categories");
			if (categories != null) {
				entry.setCategories(new ArrayList<String>());
				for (int i = 0; i < categories.length(); i++) {
					entry.getCategories().add(categories.getString(i));
				}
			}

			JSONArray alts = json.optJSONArray("alternate");
			if (alts != null) {
				entry.setAlternate(new ArrayList<GoogleAlternate>());
				for (int i = 0; i < alts.length(); i++) {
					entry.getAlternate().add(
							GoogleAlternate.fromJson(alts.getJSONObject(i)));
				}
			}

			JSONObject origin = json.optJSONObject("origin");
			if (origin != null) {
				entry.setOrigin(GoogleOrigin.fromJson(origin));
			}

			JSONArray encs = json.optJSONArray("enclosure");
			if (encs != null) {
				entry.setEnclosure(new ArrayList<GoogleEnclosure>());
				for (int i = 0; i < encs.length(); i++) {
					entry.getEnclosure().add(
							GoogleEnclosure.fromJson(encs.getJSONObject(i)));
				}
			}

			JSONArray imageUrls = json.optJSONArray("imageUrls");
			if (imageUrls != null) {
				entry.setImageUrls(new ArrayList<String>());
				for (int i = 0; i < imageUrls.length(); i++) {
					entry.getImageUrls().add(imageUrls.getString(i));
				}
			}
			return entry;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static GoogleEntry fromJsonString(String json) {
		try {
			return fromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	// Ranking: recent, widely shared and favorite entries score higher; read entries drop far down.
	public int score() {

		// Whole hours since publication, rounded down by integer division; each call reads the
		// clock, so the same entry's score changes as time passes.
		int hours = (int) ((System.currentTimeMillis() - fPublished.getTime()) / 3600 / 1000);
		int score = 0;
		// Age tiers set the base score: 12000 up to 1 hour, 10200 up to 6, 10100 up to 12, 10000
		// under 36, 5000 under 72, 2000 under 168 and 1000 under 720.
		if (hours <= 1) {
			score = 12000;
		} else if (hours <= 6) {
			score = 10200;
		} else if (hours <= 12) {
			score = 10100;
		} else if (hours < 36) {
			score = 10000;
		} else if (hours < 72) {
			score = 5000;
		} else if (hours < 168) {
			score = 2000;
		} else if (hours < 720) {
			score = 1000;
		} else {
			// Past 720 hours the base falls by 1 per hour from 800, e.g. 800 at 720 hours, 300 at
			// 1220, and 0 from 1520 on.
			score = Math.max(800 - (hours - 720), 0);
		}

		// Share bonus: shares divided by age in days plus one, then boosted by stacked
		// multipliers, so 0 to 1 hours gets x48, 2 to 3 gets x12, 4 to 11 gets x6, 12 to 23 gets
		// x2 and older gets x1.
		if (fShares > 0) {
			// For example 50 shares at 3 hours give 50 / 1 = 50, times 12 is 600, on top of the
			// 10200 base for 10800; 30 shares at 48 hours give 30 / 3 = 10, for 5010.
			int s = fShares / (hours / 24 + 1);
			s *= hours < 2 ? 4 : 1;
			s *= hours < 24 ? 2 : 1;
			s *= hours < 12 ? 3 : 1;
			s *= hours < 4 ? 2 : 1;
			score += s;
		}

		// Favorite doubles the whole score, bonus included, so 10800 becomes 21600.
		if (fFavorite) {
			score *= 2;
		}

		// Read divides by 100 and truncates back to int, e.g. 10800 becomes 108.
		if (fRead) {
			score /= 100d;
		}

		// The floor of 1 keeps every score positive, even for old unshared entries whose base has
		// reached 0.
		return Math.max(score, 1);
	}

	/**
	 * Subtracting this score from the other's puts higher scores first; both are recomputed
	 * against the current time on every comparison.
	 */
	@Override
	public int compareTo(GoogleEntry another) {
		return another.score() - score();
	}
}
