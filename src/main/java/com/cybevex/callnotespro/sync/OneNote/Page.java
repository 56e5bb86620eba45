package com.cybevex.callnotespro.sync.OneNote;

/**
 * A page of a OneNote section. lastModifiedTime is ISO 8601 text; contentUrl gives the page's HTML.
 */
public class Page extends BaseVO {
    public String title;
    public String lastModifiedTime;
    public String contentUrl;
}
