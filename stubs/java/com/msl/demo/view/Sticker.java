// Replaces the unserved com.msl sticker library's data class: one sticker component (a COMPONENT_INFO row).
package com.msl.demo.view;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker {

    private int compId;
    private int templateId;
    private float posX;
    private float posY;
    private int width;
    private int height;
    private float rotation;
    private float yRotation;
    private String resId;
    private String type;
    private int order;
    private int stcColor;
    private int stcOpacity;
    private int xRotateProg;
    private int yRotateProg;
    private int zRotateProg;
    private int stcScale;
    private String stickerPath;
    private String colorType;
    private int stcHue;
    private int fieldOne;
    private String fieldTwo;
    private String fieldThree;
    private String fieldFour;

    public Sticker() {
    }

    /**
     * Reads a downloaded sticker; the keys are the COMPONENT_INFO column names.
     */
    public Sticker(JSONObject json) throws JSONException {
        posX = (float) json.getDouble("POS_X");
        posY = (float) json.getDouble("POS_Y");
        width = json.getInt("WIDHT");
        height = json.getInt("HEIGHT");
        rotation = (float) json.getDouble("ROTATION");
        yRotation = (float) json.getDouble("Y_ROTATION");
        resId = json.getString("RES_ID");
        type = json.getString("TYPE");
        order = json.getInt("ORDER_");
        stcColor = json.getInt("STC_COLOR");
        stcOpacity = json.getInt("STC_OPACITY");
        xRotateProg = json.getInt("XROTATEPROG");
        yRotateProg = json.getInt("YROTATEPROG");
        zRotateProg = json.getInt("ZROTATEPROG");
        stcScale = json.getInt("STC_SCALE");
        stickerPath = json.getString("STKR_PATH");
        colorType = json.getString("COLORTYPE");
        stcHue = json.getInt("STC_HUE");
        fieldOne = json.getInt("FIELD_ONE");
        fieldTwo = json.getString("FIELD_TWO");
        fieldThree = json.getString("FIELD_THREE");
        fieldFour = json.getString("FIELD_FOUR");
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public float getY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getYRotation() {
        return yRotation;
    }

    public void setYRotation(float yRotation) {
        this.yRotation = yRotation;
    }

    /** Non-zero mirrors the sticker. */
    public float getFlip() {
        return yRotation;
    }

    /** Name of a bundled (hidden) sticker asset. */
    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getAssetName() {
        return resId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Drawing order; it is also the component's key among a template's layers. */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getId() {
        return order;
    }

    public int getStcColor() {
        return stcColor;
    }

    public void setStcColor(int stcColor) {
        this.stcColor = stcColor;
    }

    public int getTint() {
        return stcColor;
    }

    /** 0..100. */
    public int getStcOpacity() {
        return stcOpacity;
    }

    public void setStcOpacity(int stcOpacity) {
        this.stcOpacity = stcOpacity;
    }

    public int getOpacity() {
        return stcOpacity;
    }

    public int getXRotateProg() {
        return xRotateProg;
    }

    public void setXRotateProg(int xRotateProg) {
        this.xRotateProg = xRotateProg;
    }

    public int getYRotateProg() {
        return yRotateProg;
    }

    public void setYRotateProg(int yRotateProg) {
        this.yRotateProg = yRotateProg;
    }

    public int getZRotateProg() {
        return zRotateProg;
    }

    public void setZRotateProg(int zRotateProg) {
        this.zRotateProg = zRotateProg;
    }

    public int getStcScale() {
        return stcScale;
    }

    public void setStcScale(int stcScale) {
        this.stcScale = stcScale;
    }

    /** Image file of a user's sticker; "" for a bundled asset. */
    public String getStickerPath() {
        return stickerPath;
    }

    public void setStickerPath(String stickerPath) {
        this.stickerPath = stickerPath;
    }

    public String getFilePath() {
        return stickerPath;
    }

    /** "white" lets the tint recolour the sticker; otherwise the hue filter applies. */
    public String getColorType() {
        return colorType;
    }

    public void setColorType(String colorType) {
        this.colorType = colorType;
    }

    public String getColorMode() {
        return colorType;
    }

    public int getStcHue() {
        return stcHue;
    }

    public void setStcHue(int stcHue) {
        this.stcHue = stcHue;
    }

    public int getFilterType() {
        return stcHue;
    }

    public int getFieldOne() {
        return fieldOne;
    }

    public void setFieldOne(int fieldOne) {
        this.fieldOne = fieldOne;
    }

    /** "x,y". */
    public String getFieldTwo() {
        return fieldTwo;
    }

    public void setFieldTwo(String fieldTwo) {
        this.fieldTwo = fieldTwo;
    }

    public String getBoundsData() {
        return fieldTwo;
    }

    public void setBoundsData(String boundsData) {
        this.fieldTwo = boundsData;
    }

    public String getFieldThree() {
        return fieldThree;
    }

    public void setFieldThree(String fieldThree) {
        this.fieldThree = fieldThree;
    }

    public String getFieldFour() {
        return fieldFour;
    }

    public void setFieldFour(String fieldFour) {
        this.fieldFour = fieldFour;
    }
}
