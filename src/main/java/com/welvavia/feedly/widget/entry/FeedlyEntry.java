/*
 * Holds one feed entry's fields, converts it to and from a JSONObject, and ranks entries by a
 * score that decays with age. toJson writes nested parts through their own toJson methods, and
 * fromJson reads them back through their matching fromJson methods. Fields left at false, zero or
 * null are mostly omitted on write and restored as those defaults on read. score combines the
 * entry's age in hours with engagement and with the favorite and read flags, and compareTo sorts
 * by descending score. The published date must be set before toJson, score or compareTo is called,
 * and it must be present in the JSON given to fromJson.
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntry implements Comparable<FeedlyEntry>,
    Serializable {
  private String fTitle;
  private String fId;
  private String fImageLocation;
  private List<String> fImageUrls;
  private Date fPublished;
  private String fAuthor;
  private List<FeedlyEntryAlternate> fAlternate;
  private List<LabeledItem> fCategories;
  private List<FeedlyEntryEnclosure> fEnclosure;
  private int fEngagement;
  private FeedlyEntryContent fContent;
  private FeedlyEntryContent fSummary;
  private FeedlyEntryOrigin fOrigin;
  private FeedlyEntryVisual fVisual;
  /**
   * May be null; toJson then leaves out "state", and fromJson turns a missing state into READY.
   */
  private EFeedlyEntryState fState;
  private boolean fAutoTransition;
  private boolean fFavorite;
  private boolean fRead;
  /**
   * A value of 0 is not written by toJson, and fromJson's optInt falls back to 0, so a zero
   * survives a round trip.
   */
  private int fTextBackground;

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  public String getId() {
    return fId;
  }

  public void setId(String pId) {
    fId = pId;
  }

  public List<LabeledItem> getCategories() {
    return fCategories;
  }

  public void setCategories(List<LabeledItem> pCategories) {
    fCategories = pCategories;
  }

  public Date getPublished() {
    return fPublished;
  }

  public void setPublished(Date pPublished) {
    fPublished = pPublished;
  }

  public List<FeedlyEntryAlternate> getAlternate() {
    return fAlternate;
  }

  public void setAlternate(List<FeedlyEntryAlternate> alternate) {
    fAlternate = alternate;
  }

  public String getAuthor() {
    return fAuthor;
  }

  public void setAuthor(String pAuthor) {
    fAuthor = pAuthor;
  }

  public FeedlyEntryOrigin getOrigin() {
    return fOrigin;
  }

  public void setOrigin(FeedlyEntryOrigin pOrigin) {
    fOrigin = pOrigin;
  }

  public List<FeedlyEntryEnclosure> getEnclosure() {
    return fEnclosure;
  }

  public void setEnclosure(List<FeedlyEntryEnclosure> enclosure) {
    fEnclosure = enclosure;
  }

  public EFeedlyEntryState getState() {
    return fState;
  }

  public void setState(EFeedlyEntryState pState) {
    fState = pState;
  }

  public String getImageLocation() {
    return fImageLocation;
  }

  public void setImageLocation(String pImageLocation) {
    fImageLocation = pImageLocation;
  }

  public int getEngagement() {
    return fEngagement;
  }

  public void setEngagement(int pEngagement) {
    fEngagement = pEngagement;
  }

  public FeedlyEntryContent getContent() {
    return fContent;
  }

  public void setContent(FeedlyEntryContent pContent) {
    fContent = pContent;
  }

  public FeedlyEntryContent getSummary() {
    return fSummary;
  }

  public void setSummary(FeedlyEntryContent pSummary) {
    fSummary = pSummary;
  }

  public List<String> getImageUrls() {
    return fImageUrls;
  }

  public void setImageUrls(List<String> pImageUrls) {
    fImageUrls = pImageUrls;
  }

  public boolean getAutoTransition() {
    return fAutoTransition;
  }

  public void setAutoTransition(boolean pAutoTransition) {
    fAutoTransition = pAutoTransition;
  }

  public boolean getFavorite() {
    return fFavorite;
  }

  public void setFavorite(boolean pFavorite) {
    fFavorite = pFavorite;
  }

  public boolean getRead() {
    return fRead;
  }

  public void setRead(boolean pRead) {
    fRead = pRead;
  }

  public int getTextBackground() {
    return fTextBackground;
  }

  public void setTextBackground(int pTextBackground) {
    fTextBackground = pTextBackground;
  }

  @Override
  public String toString() {
    // Null fields are printed as the text "null" by string concatenation.
    return fTitle + "[" + fId + "]" + " (" + fState + ")";
  }

  public JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      // org.json drops a key whose value is null, so null strings such as title are simply absent,
      // and fromJson reads them back as null.
      result.put("title", fTitle);
      result.put("id", fId);
      // Stored as epoch milliseconds; a null published date throws NullPointerException here.
      result.put("published", fPublished.getTime());
      result.put("author", fAuthor);
      // Written by enum name so that fromJson can rebuild it with valueOf.
      if (fState != null) {
        result.put("state", fState.toString());
      }
      result.put("imageLocation", fImageLocation);
      result.put("engagement", fEngagement);

      // Written only when true; a missing key reads back as false through optBoolean.
      if (fRead) {
        result.put("read", fRead);
      }

      // A null list is left out, but an empty list is written as an empty array, so fromJson
      // restores null and empty lists as they were.
      if (fCategories != null) {
        JSONArray cats = new JSONArray();
        for (LabeledItem cat : fCategories) {
          cats.put(cat.toJson());
        }
        result.put("categories", cats);
      }
      if (fAlternate != null) {
        JSONArray references = new JSONArray();
        for (FeedlyEntryAlternate reference : fAlternate) {
          references.put(reference.toJson());
        }
        result.put("alternate", references);
      }
      if (fOrigin != null) {
        result.put("origin", fOrigin.toJson());
      }
      if (fContent != null) {
        result.put("content", fContent.toJson());
      }
      if (fSummary != null) {
        result.put("summary", fSummary.toJson());
      }
      if (fVisual != null) {
        result.put("visual", fVisual.toJson());
      }
      if (fEnclosure != null) {
        JSONArray enclosures = new JSONArray();
        for (FeedlyEntryEnclosure enclosure : fEnclosure) {
          enclosures.put(enclosure.toJson());
        }
        result.put("enclosure", enclosures);
      }
      if (fImageUrls != null) {
        JSONArray urls = new JSONArray();
        for (String url : fImageUrls) {
          urls.put(url);
        }
        result.put("imageUrls", urls);
      }
      if (fAutoTransition) {
        result.put("autoTransition", true);
      }
      if (fFavorite) {
        result.put("favorite", true);
      }
      if (fTextBackground != 0) {
        result.put("textBackground", fTextBackground);
      }
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static FeedlyEntry fromJson(final JSONObject json) {
    try {
      FeedlyEntry result = new FeedlyEntry();
      result.setTitle(json.optString("title", null));
      result.setId(json.optString("id", null));
      // The only required key: getLong throws when "published" is missing, and that surfaces as a
      // RuntimeException.
      result.setPublished(new Date(json.getLong("published")));
      result.setAuthor(json.optString("author", null));
      // A missing state becomes READY; an unknown name makes valueOf throw
      // IllegalArgumentException, which this catch does not handle.
      result.setState(EFeedlyEntryState.valueOf(json.optString("state",
          EFeedlyEntryState.READY.toString())));
      result.setImageLocation(json.optString("imageLocation", null));
      result.setEngagement(json.optInt("engagement", 0));
      result.setAutoTransition(json.optBoolean("autoTransition"));
      result.setTextBackground(json.optInt("textBackground"));
      result.setFavorite(json.optBoolean("favorite"));
      result.setRead(json.optBoolean("read"));

      JSONArray cats = json.optJSONArray("categories");
      if (cats != null) {
        result.setCategories(new ArrayList<LabeledItem>());
        for (int i = 0; i < cats.length(); i++) {
          final Object cat = cats.get(i);
          // Elements that are not objects are skipped silently here, whereas the alternate and
          // enclosure loops below use getJSONObject and fail on such elements.
          if (cat instanceof JSONObject) {
            result.getCategories().add(LabeledItem.fromJson((JSONObject) cat));
          }
        }
      }

      JSONArray references = json.optJSONArray("alternate");
      if (references != null) {
        result.setAlternate(new ArrayList<FeedlyEntryAlternate>());
        for (int i = 0; i < references.length(); i++) {
          result.getAlternate().add(
              FeedlyEntryAlternate.fromJson(references.getJSONObject(i)));
        }
      }

      JSONObject origin = json.optJSONObject("origin");
      if (origin != null) {
        result.setOrigin(FeedlyEntryOrigin.fromJson(origin));
      }

      JSONObject content = json.optJSONObject("content");
      if (content != null) {
        result.setContent(FeedlyEntryContent.fromJson(content));
      }

      JSONObject summary = json.optJSONObject("summary");
      if (summary != null) {
        result.setSummary(FeedlyEntryContent.fromJson(summary));
      }

      JSONObject visual = json.optJSONObject("visual");
      if (visual != null) {
        result.setVisual(FeedlyEntryVisual.fromJson(visual));
      }

      JSONArray enclosures = json.optJSONArray("enclosure");
      if (enclosures != null) {
        result.setEnclosure(new ArrayList<FeedlyEntryEnclosure>());
        for (int i = 0; i < enclosures.length(); i++) {
          result.getEnclosure().add(
              FeedlyEntryEnclosure.fromJson(enclosures.getJSONObject(i)));
        }
      }

      JSONArray urls = json.optJSONArray("imageUrls");
      if (urls != null) {
        result.setImageUrls(new ArrayList<String>());
        for (int i = 0; i < urls.length(); i++) {
          result.getImageUrls().add(urls.getString(i));
        }
      }
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Wraps parse failures of the raw string, as well as failures inside fromJson, in a
   * RuntimeException.
   */
  public static FeedlyEntry fromJsonString(final String json) {
    try {
      JSONObject jsonObj = new JSONObject(json);
      return fromJson(jsonObj);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Recomputed from the current clock on every call, so the same entry scores lower as time
   * passes.
   */
  public int score() {
    final long now = System.currentTimeMillis();
    final long dt = now - fPublished.getTime();
    // Whole hours since publishing, rounded down; a published date in the future clamps to 0.
    int hours = Math.max(0, (int) ((dt / 3600) / 1000));
    int result;
    if (hours <= 1) {
      result = 12000;
    } else if (hours <= 6) {
      result = 10200;
    } else if (hours <= 12) {
      result = 10100;
    } else if (hours < 36) {
      result = 10000;
    } else if (hours < 72) {
      result = 5000;
    } else if (hours < 168) {
      result = 2000;
    } else if (hours < 720) {
      result = 1000;
    } else {
      // After 720 hours the score drops by one per hour from 800, so 800 hours gives 720, and it
      // reaches 0 at 1520 hours.
      result = 800 - (hours - 720);
      result = Math.max(result, 0);
    }

    if (fEngagement > 0) {
      // The division happens first, then the factors multiply left to right; for example, 3 hours
      // old with engagement 60 gives 60/1 × 1 × 2 × 3 × 2 = 720, on top of the 10200 base, for
      // 10920.
      result +=
          fEngagement / (hours / 24 + 1) * (hours < 2 ? 4 : 1)
              * (hours < 24 ? 2 : 1) * (hours < 12 ? 3 : 1)
              * (hours >= 4 ? 1 : 2);
    }
    
    // Doubles the whole score, including the engagement bonus.
    if (fFavorite) {
      result *= 2;
    }
    
    if (fRead) {
      // Divides by 100 and truncates, so 10920 becomes 109.
      result = (int) (result / 100.0);
    }

    // Never return a score below 1
    return Math.max(result, 1);
  }

  /**
   * Higher scores sort first; each comparison recomputes both scores from the current time.
   */
  @Override
  public int compareTo(FeedlyEntry another) {
    return another.score() - score();
  }

  public FeedlyEntryVisual getVisual() {
    return fVisual;
  }

  public void setVisual(FeedlyEntryVisual pVisual) {
    fVisual = pVisual;
  }
}
