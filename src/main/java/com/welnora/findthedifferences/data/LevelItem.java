/*
 * Holds one level picture's five credit strings. The constructor sets them once and the getters
 * read them back. Nothing here checks or formats them, so whatever the caller passes, null
 * included, reaches the dialog as given.
 */
package com.welnora.findthedifferences.data;

/**
 * A level picture's credits as the picture-info dialog shows them: author, source, licence text,
 * the picture's address and the licence (a Creative Commons version such as "4.0", or "unsplash",
 * which AdGate.openLicense turns into an address).
 */
public class LevelItem {

    private final String author;
    private final String sourceText;
    private final String licenseText;
    private final String pictureUrl;
    /**
     * Holds a licence key, which is not always a full address, as described above; it is stored
     * and returned unchanged.
     */
    private final String licenseUrl;

    public LevelItem(String author, String sourceText, String licenseText, String pictureUrl, String licenseUrl) {
        this.author = author;
        this.sourceText = sourceText;
        this.licenseText = licenseText;
        this.pictureUrl = pictureUrl;
        this.licenseUrl = licenseUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getSourceText() {
        return sourceText;
    }

    public String getLicenseText() {
        return licenseText;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}
