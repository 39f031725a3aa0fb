/*
 * Rewrites a feed entry's HTML so embedded media become clickable placeholders. reformatArticle
 * parses the markup, and reformat2div0 hands each video, iframe and embed element to
 * reformatVideoTag and each audio element to reformatAudioTag. Those methods pick a media URL and
 * ask the Streets registry for a resolver. When the resolver gives metadata with a URL and a
 * template exists under its name, they turn the element into a div with data attributes and the
 * template's markup. Helpers also fit an element's size to the screen, add a poster background and
 * strip font sizing from inline styles.
 */
package com.welvavia.feedly.model;

import com.welvavia.feedly.Utils;
import com.welvavia.feedly.streets.IVideoStreamResolver;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.ILog;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.nanohtml.HTMLDoc;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohtml.HTMLParser;
import com.welvavia.nanohtml.NodeType;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateRegistry;

import java.util.List;

/**
 * Reformat raw RSS descriptions; this operates on the source feed entries
 *
 */
public class HtmlFormatter {
    /**
     * Suffix for generated "ref" ids. It is static and post-incremented on every rewrite, so ids
     * keep growing across articles and formatter instances.
     */
    static int REFORMAT_ID = 1;
    ILog log = Logger.getILog("html.formatter");

    /**
     * Fits an element to the screen width minus 20 px, keeps its aspect ratio, and writes the
     * result to the width and height attributes and to the inline style. Values that are not
     * positive, including the -1 fallback, count as absent. Example with a 500 px screen: width
     * 640 and height 360 give aspect 0.5625, so width becomes 480 and height 270.
     */
    void updateWidthHeight(HTMLNode n) {
        int w = Utils.parseInt(n.getAttr("width"), 10, -1);
        int h = Utils.parseInt(n.getAttr("height"), 10, -1);
        double aspect = 9.0 / 16.0; // web default aspect

        int adjWidth = Utils.getScreenWidth() - 20;
        if (w > 0 && h > 0) {
            aspect = h * 1.0 / (w * 1.0);
            w = Math.min(w, adjWidth);
            h = (int) (w * aspect);
        } else if (w > 0) {
            w = Math.min(w, adjWidth);
            h = (int) (w * aspect);
        } else if (h > 0) {
            // With only a height, width is derived from it: height 180 gives 180 / 0.5625 = 320,
            // capped at the adjusted width. Height is then recomputed from the capped width so the
            // ratio holds.
            w = Math.min((int) (h / aspect), adjWidth);
            h = (int) (w * aspect);
        } else {
            w = adjWidth;
            h = (int) (w * aspect);
        }

        n.setAttr("height", Integer.toString(h));
        n.setAttr("width", Integer.toString(w));
        n.appendAttr("style", "width: "+w+"px; height: "+h+"px", ';');
    }

    /**
     * Adds a two-layer background: a play button drawn at 78x78 over a poster scaled to the media
     * size. Sizes from the resolver metadata win over the element's own width and height
     * attributes. The poster falls back to a bundled tv image.
     */
    void updateBackgroundImageDimensions(HTMLNode n, VideoMeta meta) {
        String width = null;
        String height = null;

        if (meta.getWidth() > 0) {
            width = Integer.toString(meta.getWidth());
        } else {
            width = n.getAttr("width");
        }

        if (meta.getHeight() > 0) {
            height = Integer.toString(meta.getHeight());
        } else {
            height = n.getAttr("height");
        }


        String poster = meta.getPosterURL();
        if (poster == null) {
            poster = "images/tv.png";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("-webkit-background-size: ");
        // Sizes and images are listed in the same order, so the first size applies to the play
        // button and the second to the poster.
        sb.append("78px 78px,"); // play button
        sb.append(width).append("px ").append(height).append("px");
        sb.append("; background-image: ");
        sb.append("url(images/mobile_play.png),");
        sb.append("url(").append(poster).append(");");

        n.appendAttr("style", sb.toString(),';');
        log.warn("style = %s", n.getAttr("style"));
    }

    /**
     * Turns an audio element into a div placeholder when a resolver recognises its URL. The
     * element is left alone if no resolver matches, if the metadata or its URL is null, or if no
     * template is registered for the resolver's name.
     */
    void reformatAudioTag(HTMLNode n) {
        String src = n.getAttr("src");
        boolean isAudio = "audio".equals(n.getTag());
        if (src == null && isAudio) {
            // If no src tag look at the source element
            int count = n.length();
            // Reached only for audio tags without src. Example: source children typed audio/ogg
            // then audio/mp3 give the mp3 URL. Without an mp3 source, the first source's src is
            // kept.
            for (int i = 0; i < count; ++i) {
                HTMLNode child = n.getNChild(i);
                if (child.getType() != NodeType.element) continue;
                if ("source".equals(child.getTag())) {
                    // first source wins unless an mp3 source is found
                    String type = child.getAttr("type");
                    if (src == null) src = child.getAttr("src");
                    if ("audio/mp3".equals(type)) {
                        src = child.getAttr("src");
                        break;
                    }
                }
            }
        }

        IVideoStreamResolver videoResolver = Streets.getInstance().findVideoStreamResolver(src);
        if (videoResolver != null) {
            log.info("resolver=%s url=%s", videoResolver.getName(), src);


            VideoMeta meta = videoResolver.getVideoMeta(src);
            if (meta != null) {
                if ("audio".equals(n.getTag())) {
                    String poster = n.getAttr("poster");
                    // A poster given on the element overrides any poster the resolver found.
                    if (poster != null) {
                        meta.setPosterURL(poster);
                    }
                }

                // audio --> div
                String audioURL = meta.getVideoURL();
                if (audioURL != null) {
                    // The template key is built from the resolver's name, e.g.
                    // "templates.video.audio" for the audio resolver.
                    ITemplate template = TemplateRegistry.INSTANCE.lookup("templates.video."+videoResolver.getName());
                    if (template != null) {
                        // tweak the attributes so that the template has the data needed

                        log.info("audio-cannonical-url=%s", audioURL);
                        log.info("audio-poster-url=%s", meta.getPosterURL());
                        n.setTag("div");
                        n.setAttr("data-uri", audioURL);
                        // The videoClicked handler and the template work from these attributes.
                        // data-uri carries the resolved URL in place of the src that is removed
                        // below.
                        n.setAttr("onclick", "videoClicked( this )");
                        n.setAttr("class", "audioFrame");
                        n.setAttr("data-type", "audio");

                        if (meta.getPosterURL() != null) {
                            n.setAttr("data-poster", meta.getPosterURL());
                        }

                        // need to have an id for web to be able to get the element
                        n.setAttr("id", "ref"+REFORMAT_ID++);

                        n.removeAttr("src");

                        // Only resolvers that report canFindVideoMeta supply a video id. The
                        // URL-only resolvers return false here.
                        if (videoResolver.canFindVideoMeta()) {
                            n.setAttr("data-video-id", meta.getVideoId());
                        }

                        // clear the subnodes
                        n.removeAll();

                        // insert the new video node template - call with null to use the default values
                        n.innerHTML(template.process(new Object[] {null}));
                        log.info("audio-reformat: %s", n.html());
                    }
                }
            }
        }
    }

    void reformatVideoTag(HTMLNode n) {
        String src = n.getAttr("src");
        boolean isVideo = "video".equals(n.getTag());
        // The source scan runs only for video tags, so iframe and embed elements are resolved from
        // their src attribute alone. For video, a source typed video/mp4 is preferred over the
        // first one.
        if (src == null && isVideo) {
            // If no src tag look at the source element
            int count = n.length();
            for (int i = 0; i < count; ++i) {
                HTMLNode child = n.getNChild(i);
                if (child.getType() != NodeType.element) continue;
                if ("source".equals(child.getTag())) {
                    // first source wins unless an mp4 source is found
                    String type = child.getAttr("type");
                    if (src == null) src = child.getAttr("src");
                    if ("video/mp4".equals(type)) {
                        src = child.getAttr("src");
                        break;
                    }
                }
            }
        }

        IVideoStreamResolver videoResolver = Streets.getInstance().findVideoStreamResolver(src);
        if (videoResolver != null) {
            log.info("resolver=%s url=%s", videoResolver.getName(), src);


            VideoMeta meta = videoResolver.getVideoMeta(src);
            if (meta != null) {
                if ("video".equals(n.getTag())) {
                    String poster = n.getAttr("poster");
                    if (poster != null) {
                        meta.setPosterURL(poster);
                    }
                }

                // video --> div
                String videoURL = meta.getVideoURL();
                if (videoURL != null) {
                    ITemplate template = TemplateRegistry.INSTANCE.lookup("templates.video."+videoResolver.getName());
                    if (template != null) {
                        // tweak the attributes so that the template has the data needed

                        log.info("video-cannonical-url=%s", videoURL);
                        log.info("video-poster-url=%s", meta.getPosterURL());
                        n.setTag("div");
                        n.setAttr("data-uri", videoURL);
                        n.setAttr("onclick", "videoClicked( this )");
                        n.setAttr("class", "videoFrame");
                        n.setAttr("data-type", "video");

                        if (meta.getPosterURL() != null) {
                            n.setAttr("data-poster", meta.getPosterURL());
                        }

                        // need to have an id for web to be able to get the element
                        n.setAttr("id", "ref"+REFORMAT_ID++);

                        n.removeAttr("src");

                        if (videoResolver.canFindVideoMeta()) {
                            n.setAttr("data-video-id", meta.getVideoId());
                        }

                        // clear the subnodes
                        n.removeAll();

                        // insert the new video node template - call with null to use the default values
                        n.innerHTML(template.process(new Object[] {null}));
                        log.info("video-reformat: %s", n.html());
                    }
                }
            }
        }
    }

    // drop font sizes and font shorthand declarations from the inline style
    void reformatFonts(HTMLNode n) {
        // Drops font-size and font declarations from the inline style and keeps everything else,
        // including font-family.
        String v = n.getAttr("style");
        if (v == null) return;

        boolean changed = false;
        StringBuilder sb = new StringBuilder(v.length());
        // Declarations are split on ';', and a declaration's name is the trimmed text before its
        // first ':'. Example: "font-size: 12px; color: red" becomes "color: red;".
        String[] attrs = v.split(";");
        for (String s_ : attrs) {
            String s = s_.trim();
            String[] tok = s.split(":");
            String name = tok[0].trim();
            if ("font-size".equals(name)) {
                s = null;
            } else if ("font-family".equals(name)) {
                // font families are kept
            } else if ("font".equals(name)) {
                s = null;
            }

            if (s != null) {
                sb.append(s).append(";");
            } else {
                changed = true;
            }
        }

        // The attribute is rewritten only when a declaration was dropped, so unchanged styles keep
        // their original text.
        if (changed) {
            log.info("changed style: %s", v);
            v = sb.toString();
            log.info("to: %s", v);
            n.setAttr("style", v);
        }

    }

    /**
     * Returns the rewritten HTML. If parsing or any rewrite throws, it returns the input
     * unchanged, so callers get the raw markup rather than an exception.
     */
    public String reformatArticle(String html) {
        long start = System.currentTimeMillis();
        String result_html = null;
        try {
            result_html = reformat2div0(html);
            log.info("reformatted in: %d ms", System.currentTimeMillis()-start);
        } catch(Throwable ex) {
            log.err("failed to reformat the article entry: %s", ex.getLocalizedMessage());
            result_html = html; // just use raw html
        }
        return result_html;
    }

    /**
     * Each tag query runs after the previous pass, so elements already renamed to div are not
     * found again.
     */
    String reformat2div0(String html) {
        HTMLDoc doc = new HTMLParser().parse(html);
        List<HTMLNode> videos = doc.getElementsByTag("video");
        for (HTMLNode n : videos)
            reformatVideoTag(n);
        List<HTMLNode> audios = doc.getElementsByTag("audio");
        for (HTMLNode n : audios)
            reformatAudioTag(n);
        List<HTMLNode> iframes = doc.getElementsByTag("iframe");
        for (HTMLNode n : iframes)
            reformatVideoTag(n);

        List<HTMLNode> embeds = doc.getElementsByTag("embed");
        for (HTMLNode n : embeds)
            reformatVideoTag(n);

        return doc.html();
    }

}
