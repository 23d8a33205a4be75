package com.pririvel.healthtree.model;

/**
 * One entry of the blog's Atom feed: its title, summary (HTML), updated date (as the feed gives
 * it) and author name.
 */
public class BlogItem {

    private String mTitle;
    private String mSummary;
    private String mUpdated;
    private String mAuthorName;

    /**
     * Leaves every field null, unlike parseFeed's entries, whose missing fields are empty strings.
     */
    public BlogItem() {
    }

    public BlogItem(String title, String summary, String updated, String authorName) {
        this.mTitle = title;
        this.mSummary = summary;
        this.mUpdated = updated;
        this.mAuthorName = authorName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    /**
     * Kept as text; no date parsing is done.
     */
    public String getUpdated() {
        return mUpdated;
    }

    public String getAuthorName() {
        return mAuthorName;
    }
}
