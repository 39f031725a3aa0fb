/*
 * Turns YouTube links into VideoMeta records and, on request, fetches playable stream details for
 * a video id. getVideoMeta works synchronously on the URL text alone. It recognizes the
 * vnd.youtube scheme, watch links with v=, youtu.be short links, /v/ and /embed/ paths, and reader
 * links that wrap one of these in src. askVideoMeta answers from mCache when it can; otherwise it
 * queues performAskVideoStreamURL0. That method calls get_video_info and picks one stream with
 * getMostReasonableVideoStreamUrl, using the itag from getPrefrerredQuality. It then fills the
 * remaining fields from the same response and caches the result by video id.
 */
package com.welvavia.feedly.streets;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.welvavia.feedly.Utils;
import com.welvavia.feedly.model.VideoMeta;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Responsible for retrieving information on the YouTube video.
 *
 */
public class YouTube extends Service implements IVideoStreamResolver {

	static String PFX = "http://www.youtube.com/v/";
	static String URL_KEY = "url=";
	static String VIDEO_MP4 = "type=video/mp4";
	static String VIDEO_WEBM = "type=video/webm";

	/**
	 * Stream chunks are cut at the last occurrence of this marker; because the field is not final,
	 * assigning VIDEO_WEBM switches selection to webm entries.
	 */
	static String VIDEO_TYPE = VIDEO_MP4;

	/**
	 * Keyed by video id. Hashtable synchronizes each get and put and rejects null keys and values,
	 * which is why videoId is checked for null before each put.
	 */
	final Map<String, VideoMeta> mCache 
		= new Hashtable<String, VideoMeta>();
	
	@Override
	public boolean canFindVideoMeta() {
		return true;
	}

	@Override
	public String getName() {
		return "youtube";
	}

	void updateVideoMeta(VideoMeta meta, String videoId) {
		meta.setVideoId(videoId);
		meta.setVideoURL(PFX+videoId);
		meta.setSource(getName());
	}
	
	VideoMeta cannonicalVideoData(Uri uri) {
		String host = uri.getHost();
		// check for youtube domain
		if (uri.getScheme().indexOf("http") < 0 || 
			((host.indexOf(".youtube.") <= 0 && !host.startsWith("youtube."))) && 
				(host.indexOf("youtu.be") < 0)
				) {
			return null;
		}
		// look for the v=id
		VideoMeta meta = new VideoMeta();
		// On every accepted host a v parameter wins over the path, and width and height are read
		// from the same query.
		String vid = uri.getQueryParameter("v");
		if (vid != null) {
			updateVideoMeta(meta, vid);
			meta.setWidth( Utils.parseInt(
					uri.getQueryParameter("width"), 10, -1));
			meta.setHeight( Utils.parseInt(
					uri.getQueryParameter("height"), 10, -1));
			return meta;
		}
		if (host.equalsIgnoreCase("youtu.be")) {
			{ // Don't want sub fragment to be polluted.
				String p = uri.getPath();
				// For youtu.be/abc the path is /abc; only the leading slash is removed, so
				// anything after a further slash stays in the id.
				if (p.length() > 0 && p.charAt(0) == '/') {	
					p = p.substring(1);
					updateVideoMeta(meta, p);
					meta.setWidth( Utils.parseInt(
							uri.getQueryParameter("width"), 10, -1));
					meta.setHeight( Utils.parseInt(
							uri.getQueryParameter("height"), 10, -1));
					return meta;
				}
			}
		}
		String path = uri.getPath();
		if (path.startsWith("/v/")) {
			// The id ends at the first &, so /v/abc&fs=1 gives abc. Width and height are not read
			// on this path.
			String[] parts = path.substring(3).split("&");
			String p = parts[0];
			updateVideoMeta(meta, p);
			return meta;
		}
		if (path.startsWith("/embed/")) {
			// The prefix /embed/ is seven characters, so /embed/abc gives abc.
			String[] parts = path.substring(7).split("&");
			String p = parts[0];
			updateVideoMeta(meta, p);
			return meta;
		}
		return null;
	}
	
	@Override
	public VideoMeta getVideoMeta(String url) {
		VideoMeta meta;
		// For vnd.youtube:abc?x=1 the id is abc. The +1 skips the single character after the
		// scheme name, and with no ? the id runs to the end.
		if (url.startsWith("vnd.youtube")) {
			meta = new VideoMeta();
			int end = url.indexOf("?");
			if (end < 0)
				end = url.length();
			String videoId = url.substring( "vnd.youtube".length()+1, end);
			updateVideoMeta(meta, videoId);
			return meta;
		}
		try {
			Uri uri = Uri.parse(url);
			// look for a canned uri
			meta = cannonicalVideoData(uri);
			if (meta != null) {
				return meta;
			}
			// Another host can still wrap a YouTube link. The wrapped src is parsed, but its size
			// comes from the outer URL's query, not the wrapped one.
			if (uri.getScheme().indexOf("http") >= 0) {
				// may be google reader hosted yt link
				String host = uri.getHost();
				if (host.equalsIgnoreCase("reader.googleusercontent.com")) {
					String src = uri.getQueryParameter("src");
					if (src != null) {
						// try the source, sized by the hosting link
						meta = cannonicalVideoData(Uri.parse(src));
						if (meta != null) {
							meta.setWidth( Utils.parseInt(
									uri.getQueryParameter("width"), 10, -1));
							meta.setHeight( Utils.parseInt(
									uri.getQueryParameter("height"), 10, -1));
							return meta;
						}
					}
				}
			}
		}
		catch (Throwable er) {
			// Catch all to prevent crashing.  Might be invalid
			// url string format or such.
			;
		}
		meta = null;
		return meta;
	}

	
	@Override
	public void askVideoMeta(final String id, 
			Task<VideoMeta> onFetchVideoMetaComplete, Object... options) {
		final Reply<VideoMeta> res = new Reply<VideoMeta>(options);
		// set the completion task
		onFetchVideoMetaComplete.set(res);
		
		// A hit completes the task synchronously, before this method returns. A miss records
		// nothing until a fetch succeeds, so concurrent misses each queue a request.
		VideoMeta meta = mCache.get(id);
		if (meta != null) {
			// simulate the event coming in!
			res.setStatus(0);
			res.setData(meta);
			onFetchVideoMetaComplete.finished(res);
			return;
		}
		
		queue(new AsyncRequest(onFetchVideoMetaComplete, 
				this, "performAskVideoStreamURL0",
         		id,
         		res));
	}
	
	void updateMetaFromInfo(final VideoMeta meta, final Map<String, String> info) {
		meta.setVideoId( info.get("video_id"));
		meta.setPosterURL( info.get("iurlsd"));
		meta.setTitle( info.get("title"));
		meta.setLength( Utils.parseInt( info.get("length_seconds"), 10, -1));
		meta.setAuthor( info.get("author"));
		if (meta.getPosterURL() == null) {
			meta.setPosterURL( info.get("thumbnail_url"));
		}
		meta.setThumbnailURL( info.get("thumbnail_url"));
		meta.setKeywords( info.get("keywords"));
		meta.setViewCount( Utils.parseInt( info.get("view_count"), 10, -1));
	}
	
	/**
	 *  Fetches get_video_info for the video and fills the reply with
	 *  the stream metadata.
	 *
	 * @throws Exception 
	 */
	public final void performAskVideoStreamURL0(
			String id,
			final Reply<VideoMeta> res) throws Exception {
			
		// fail by default
		res.setData(null);
		// Status 1 with null data is the result unless a branch below overwrites it.
		res.setStatus(1);
		final String host = "www.youtube.com";
		List <NameValuePair> qparams = new ArrayList<NameValuePair>(4);
		qparams.add(new BasicNameValuePair("video_id", id));
		
		String qstring = URLEncodedUtils.format(qparams, "UTF-8");
		final URI uri = URIUtils.createURI("http", host, -1, 
				"/get_video_info",
				qstring, null);
	    final HttpGet req = new HttpGet(uri);
	    final AndroidHttpClient client = Streets.getInstance().newHttpClient();
	    HttpResponse hr;
		try {
			hr = client.execute(req);
		} catch (final IOException e) {
			// do not allow to bleed
			res.setStatus(-1);
			res.setStatusText(e.getLocalizedMessage());
			// The client is closed before rethrowing, since the close at the end is not reached on
			// this path.
			client.close();
	        throw e;
		}
		int code = hr.getStatusLine().getStatusCode();
		if (code == 200) {
			String data = EntityUtils.toString(hr.getEntity());
			
			// The body is a form-encoded key/value list, and url_encoded_fmt_stream_map within it
			// is encoded once more, hence the extra decode below.
			Map <String, String> info = Utils.parseWebForm(data);
							
			// need to be thread safe, dont trash the res yet
			
			String urlStrings = info.get("url_encoded_fmt_stream_map");
			if (urlStrings != null) {
				String decoded = URLDecoder.decode(urlStrings);
				// The chosen meta starts with only source and video URL. updateMetaFromInfo then
				// supplies the id, title and other fields, and only a non-null video_id admits it
				// to the cache.
				VideoMeta meta = getMostReasonableVideoStreamUrl(decoded);
				// a map with no usable stream leaves the failed reply set at the start
				if (meta != null && meta.getVideoURL() != null) {
					// update metadata
					updateMetaFromInfo(meta, info);
					meta.setComplete(true); // be sure to mark it as a good one.
					res.setData(meta);
					res.setStatus(0);
					if (meta.getVideoId() != null) {
						// success, store in the cache
						mCache.put(meta.getVideoId(), meta);
					}
				}
				
			}
			else {
				// update metadata and report back an incomplete response
				hr.getEntity().consumeContent();
				// Without a stream map the reply still reports status 0, holding only the id, the
				// /v/ URL and the source, and is not marked complete. This partial record is
				// cached too, so later asks for the id skip the network.
				VideoMeta meta = new VideoMeta();
				updateVideoMeta(meta, id);
				res.setStatus(0);
				res.setData(meta);
				if (meta.getVideoId() != null) {
					mCache.put(meta.getVideoId(), meta);
				}
			}
		}
		else {
			// release the connection
			hr.getEntity().consumeContent();
			// Any non-200 answer gives status -1 with the null data set at the start.
			res.setStatus(-1);
		}
		client.close();
	}

	private VideoMeta getMostReasonableVideoStreamUrl(String urls) {
		if (urls != null) {
			String iTag = getPrefrerredQuality();
			String candidateURL = null;
			// Chunks lacking url= or the type marker are skipped. For each usable chunk, the text
			// after url= is cut just after its last type marker and parsed for itag. A matching
			// itag ends the loop; otherwise each usable chunk replaces the candidate. With itags
			// 22 then 17 and preference 18, the 17 chunk, seen last, is used.
			final String[] chunks = urls.split(",");
			for (String chunk : chunks) {
				final int urlIndex = chunk.indexOf(URL_KEY);
				if (urlIndex >= 0) {
					sLog.i("Candidate : ",chunk);
					chunk = chunk.substring(urlIndex+URL_KEY.length());
					final int typeIndex = chunk.lastIndexOf(VIDEO_TYPE);
					if (typeIndex >= 0) {
						chunk = chunk.substring(0, typeIndex + VIDEO_TYPE.length());
						Uri uri = Uri.parse(chunk);
						String iTagA = uri.getQueryParameter("itag");
						if (iTagA != null && iTag.equals(iTagA)) {
							// we have the preferred itag
							candidateURL = chunk;
							break;
						}
						candidateURL = chunk;
						continue;
					}
				}
			} 
			// A meta is returned even when no chunk qualified, with a null video URL; only a null
			// input gives null.
			VideoMeta meta = new VideoMeta();
			meta.setSource(getName());
			meta.setVideoURL(candidateURL);
			return meta;
		}
		return null; // didn't find
	}
	
	String getPrefrerredQuality() {
		
		// Switched to 18 when Wi-Fi is enabled and holds a nonzero IP address, or when a UMTS data
		// link is connected; every other network type keeps 17.
		String iTag = "17";
		
		//choose high *Quality* for wifi connections
        WifiManager lWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TelephonyManager lTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if((lWifiManager.isWifiEnabled() && (lWifiManager.getConnectionInfo() != null) && 
           lWifiManager.getConnectionInfo().getIpAddress() != 0) ||
          (lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS && 
           lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED )){
            iTag = "18";
            
        }
        sLog.i("Preferred quality is: ", iTag);
        return iTag;
	}
}
