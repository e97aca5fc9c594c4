/*
 * Stand-in for the Android link-preview library (com.leocardz.link.preview.library): fetches a
 * page over HTTP on a background thread and reads its title, description and og:image (or
 * twitter:image / first <img>) into a SourceContent, reported to the callback on the main thread.
 */
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCrawler {

    private static final int MAX_BYTES = 512 * 1024;
    private static final int TIMEOUT_MS = 10000;

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        if (callback != null) {
            callback.onPre();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SourceContent content = new SourceContent();
                content.setUrl(url);
                boolean read;
                try {
                    read = crawl(url, content);
                } catch (Exception e) {
                    read = false;
                }
                final boolean isNull = !read;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPos(content, isNull);
                        }
                    });
                }
            }
        }, "TextCrawler").start();
    }

    static boolean crawl(String address, SourceContent content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "text/html,*/*");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            URL finalUrl = connection.getURL();
            String html = readBody(connection);
            content.setFinalUrl(finalUrl.toString());
            content.setCannonicalUrl(finalUrl.getHost());
            parse(html, finalUrl, content);
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(HttpURLConnection connection) throws Exception {
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        if (type != null) {
            Matcher m = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            if (m.find() && Charset.isSupported(m.group(1))) {
                charset = Charset.forName(m.group(1));
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    static void parse(String html, URL base, SourceContent content) {
        String title = meta(html, "og:title");
        if (title.isEmpty()) {
            Matcher m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            if (m.find()) {
                title = m.group(1);
            }
        }
        content.setTitle(clean(title));
        String description = meta(html, "og:description");
        if (description.isEmpty()) {
            description = meta(html, "description");
        }
        content.setDescription(clean(description));
        String image = meta(html, "og:image");
        if (image.isEmpty()) {
            image = meta(html, "twitter:image");
        }
        if (image.isEmpty()) {
            Matcher m = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
            if (m.find()) {
                image = m.group(1);
            }
        }
        if (!image.isEmpty()) {
            try {
                content.getImages().add(new URL(base, clean(image)).toString());
            } catch (Exception ignored) {
                // an image address that cannot be resolved is left out
            }
        }
    }

    /** The content of the first <meta> whose property or name is key, or "". */
    private static String meta(String html, String key) {
        Matcher tags = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        Pattern keyAttr = Pattern.compile("(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(key) + "[\"']", Pattern.CASE_INSENSITIVE);
        Pattern contentAttr = Pattern.compile("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        while (tags.find()) {
            String tag = tags.group();
            if (keyAttr.matcher(tag).find()) {
                Matcher c = contentAttr.matcher(tag);
                if (c.find()) {
                    return c.group(2) != null ? c.group(2) : c.group(3);
                }
            }
        }
        return "";
    }

    private static String clean(String text) {
        return text.replaceAll("\\s+", " ")
                .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").trim();
    }
}
