/*
 * Holds the display data for one feed entry, parsed from its JSON object. The title and feed title
 * are turned from HTML into plain text, the link comes from the first "alternate" entry, and the
 * publish time is converted from seconds to milliseconds. The HTML body is parsed to collect the
 * src of every img tag. The only mutable field is the image, which ImageLoaderTask sets later. The
 * constructor throws JSONException when title, id, origin.title or published is missing.
 */
package com.welvavia.feedly.homewidget;

import android.graphics.Bitmap;
import android.text.Html;

import com.welvavia.nanohtml.HTMLDoc;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohtml.HTMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo
{
    private final String _title;
    private final String _url;
    private final String _feedTitle;
    private final long _publishedTime;
    private final String _appAddress;
    private final List<String> _imageUrls;
    private final String _entryId;
    /**
     * Null until ImageLoaderTask stores a decoded thumbnail.
     */
    private Bitmap _image;

    public ItemInfo(JSONObject entry, String appAddress) throws JSONException
    {
        _title = Html.fromHtml(entry.getString("title")).toString();
        _entryId = entry.getString("id");

        String body = null;
        if (entry.has("content"))
        {
            body = entry.getJSONObject("content").getString("content");
        }

        // Read after content, so when an entry has both, the summary is the body used.
        if (entry.has("summary"))
        {
            body = entry.getJSONObject("summary").getString("content");
        }

        if (entry.has("alternate"))
        {
            JSONArray alternate = entry.getJSONArray("alternate");
            if (alternate.length() > 0)
            {
                _url = alternate.getJSONObject(0).getString("href");
            }
            else
            {
                _url = null;
            }
        }
        else
        {
            _url = null;
        }

        _feedTitle = Html.fromHtml(
                entry.getJSONObject("origin").getString("title")).toString();
        // Converts seconds to milliseconds, for example 1300000000 becomes 1300000000000.
        _publishedTime = entry.getLong("published") * 1000;

        if (body != null)
        {
            HTMLParser parser = new HTMLParser();
            HTMLDoc htmlDoc = parser.parse(body);
            body = htmlDoc.getValue();
            // Cuts text longer than 30 characters at the last space at or before index 30, or at
            // 30 if there is none, then appends "...". For example, "The quick brown fox jumps
            // over the lazy dog" has a space at index 30 and becomes "The quick brown fox jumps
            // over...".
            body = body.length() > 30 ? (body.substring(0,
                    body.lastIndexOf(' ', 30) > 0 ? body.lastIndexOf(' ', 30)
                            : 30) + "...") : body;

            _imageUrls = new ArrayList<String>();
            for (HTMLNode imgNode : htmlDoc.getElementsByTag("img"))
            {
                // Sources are kept in document order, which decides which four ImageLoaderTask
                // sends.
                _imageUrls.add(imgNode.getAttr("src"));
            }
        }
        else
        {
            // Without a body the list is empty and immutable, so ImageLoaderTask skips the
            // request.
            _imageUrls = Collections.emptyList();
        }

        _appAddress = appAddress;
    }

    public String getTitle()
    {
        return _title;
    }

    public long getPublishTime()
    {
        return _publishedTime;
    }

    public String getFeedTitle()
    {
        return _feedTitle;
    }

    public String getEntryId()
    {
        return _entryId;
    }
    
    public List<String> getImageUrls()
    {
        return _imageUrls;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getAppAddress()
    {
        return _appAddress;
    }

    public Bitmap getImage()
    {
        return _image;
    }

    /**
     * Called from ImageLoaderTask.onPostExecute on the UI thread.
     */
    public void setImage(Bitmap image)
    {
        this._image = image;
    }
}
