/*
 * Plain holder for one template row, filled either through setters or from a downloaded JSON
 * object. Many getters are second names for the same field, so a value set under one name reads
 * back under the other. Examples are getThumbnailUrl and getThumbUri, and getTextureSize and
 * getSeekValue. screenWidth and screenHeight record the screen size the template was saved for.
 */
package com.torrolin.invitationcardmaker.create;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One TEMPLATES row. TYPE is the list the template belongs to ("USER", "FREESTYLE", "TEMPLATE",
 * "SAMPLE"); PROFILE_TYPE is the kind of background ("Background", "Texture", "Color", "Gradient",
 * "Temp_Path").
 */
public class Template {

    /**
     * Absent from the JSON, so it stays 0 until a setter fills it.
     */
    private int templateId;
    /**
     * Also left null by the JSON constructor.
     */
    private String thumbUri;
    private String frameName;
    private String ratio;
    private String profileType;
    private String seekValue;
    private String type;
    private String tempPath;
    private String tempColor;
    private String overlayName;
    private int overlayOpacity;
    private int overlayBlur;
    private int displaySeq;
    private int screenWidth;
    private int screenHeight;

    public Template() {
    }

    /**
     * Reads a downloaded template; the keys are the TEMPLATES column names.
     */
    public Template(JSONObject json) throws JSONException {
        // getString and getInt throw JSONException for a missing key, so every listed key must be
        // present. getString also turns a number into its text.
        frameName = json.getString("FRAME_NAME");
        ratio = json.getString("RATIO");
        profileType = json.getString("PROFILE_TYPE");
        seekValue = json.getString("SEEK_VALUE");
        type = json.getString("TYPE");
        tempPath = json.getString("TEMP_PATH");
        tempColor = json.getString("TEMP_COLOR");
        overlayName = json.getString("OVERLAY_NAME");
        // getInt accepts either a number or a numeric string.
        overlayOpacity = json.getInt("OVERLAY_OPACITY");
        overlayBlur = json.getInt("OVERLAY_BLUR");
        displaySeq = json.getInt("DISPLAY_SEQ");
        screenWidth = json.getInt("SCREEN_WIDTH");
        screenHeight = json.getInt("SCREEN_HEIGHT");
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    /**
     * Returns the same field as getTemplateId.
     */
    public int getId() {
        return templateId;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    /**
     * Returns the same field as getThumbUri.
     */
    public String getThumbnailUrl() {
        return thumbUri;
    }

    /** Drawable or asset name of a "Background" or "Texture" background. */
    public String getFrameName() {
        return frameName;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    /**
     * Returns the same field as getFrameName.
     */
    public String getResourceName() {
        return frameName;
    }

    /** "w:h". */
    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    /**
     * Returns the same field as getRatio.
     */
    public String getSizeRatio() {
        return ratio;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    /**
     * Returns the same field as getProfileType.
     */
    public String getBackgroundType() {
        return profileType;
    }

    /** Texture size in percent, a whole number. */
    public String getSeekValue() {
        return seekValue;
    }

    public void setSeekValue(String seekValue) {
        this.seekValue = seekValue;
    }

    /**
     * Returns the same field as getSeekValue.
     */
    public String getTextureSize() {
        return seekValue;
    }

    /**
     * Writes seekValue, exactly as setSeekValue does.
     */
    public void setTextureSize(String textureSize) {
        this.seekValue = textureSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Image file of a "Temp_Path" background. */
    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    /**
     * Returns the same field as getTempPath, as getImagePath does too.
     */
    public String getFilePath() {
        return tempPath;
    }

    public String getImagePath() {
        return tempPath;
    }

    /** Hex colour without '#' for "Color", the gradient's JSON for "Gradient". */
    public String getTempColor() {
        return tempColor;
    }

    public void setTempColor(String tempColor) {
        this.tempColor = tempColor;
    }

    /**
     * Returns the same field as getTempColor.
     */
    public String getColorValue() {
        return tempColor;
    }

    public String getOverlayName() {
        return overlayName;
    }

    public void setOverlayName(String overlayName) {
        this.overlayName = overlayName;
    }

    public int getOverlayOpacity() {
        return overlayOpacity;
    }

    public void setOverlayOpacity(int overlayOpacity) {
        this.overlayOpacity = overlayOpacity;
    }

    /**
     * Returns the same field as getOverlayOpacity.
     */
    public int getOverlayAlpha() {
        return overlayOpacity;
    }

    /** Alpha of the filtered copy drawn over the background; 0 means none. */
    public int getOverlayBlur() {
        return overlayBlur;
    }

    public void setOverlayBlur(int overlayBlur) {
        this.overlayBlur = overlayBlur;
    }

    /**
     * Returns overlayBlur, not overlayOpacity: the alpha described at getOverlayBlur.
     */
    public int getAlpha() {
        return overlayBlur;
    }

    public int getDisplaySeq() {
        return displaySeq;
    }

    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
