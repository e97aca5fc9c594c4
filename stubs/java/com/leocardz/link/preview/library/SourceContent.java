/*
 * Stand-in for the Android link-preview library (com.leocardz.link.preview.library): what
 * TextCrawler read from one page (title, description, addresses and image addresses).
 */
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {

    private String title = "";
    private String description = "";
    private String url = "";
    private String finalUrl = "";
    private String cannonicalUrl = "";
    private final List<String> images = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /** The address the preview was asked for. */
    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    /** The address the page was read from after redirects; empty when nothing was read. */
    public String getFinalUrl() {
        return finalUrl;
    }

    void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    /** The host name of the page, shown as its domain. */
    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    public List<String> getImages() {
        return images;
    }
}
