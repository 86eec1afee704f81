/*
 * Holds one template category's fixed details and four mutable flags. Category, product id,
 * status, count and title have getters but no setters, so after the no-argument constructor they
 * stay null or 0. Only purchased, downloaded, downloadComplete and dataChanged can change, through
 * their setters.
 */
package com.torrolin.invitationcardmaker.main;

/**
 * A paid, downloadable template category (MyTemplateFragment's page). No table stores it.
 */
public class TemplateItem {

    private String category;
    private String productId;
    private String status;
    private int templateCount;
    private String title;
    private boolean purchased;
    private boolean downloaded;
    private boolean downloadComplete;
    /**
     * Tells the owner the item has changed since it was last drawn. The owner sets and clears it.
     */
    private boolean dataChanged;

    public TemplateItem() {
    }

    public String getCategory() {
        return category;
    }

    public String getProductId() {
        return productId;
    }

    public String getStatus() {
        return status;
    }

    public int getTemplateCount() {
        return templateCount;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
