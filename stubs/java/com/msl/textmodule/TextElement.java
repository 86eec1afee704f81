// Replaces the unserved com.msl text-module library's data class: one text element (a TEXT_INFO row).
package com.msl.textmodule;

import org.json.JSONException;
import org.json.JSONObject;

public class TextElement {

    private int textId;
    private int templateId;
    private String text;
    private String fontName;
    private int textColor;
    private int textAlpha;
    private int shadowColor;
    private int shadowProg;
    private String bgDrawable;
    private int bgColor;
    private int bgAlpha;
    private float posX;
    private float posY;
    private int width;
    private int height;
    private float rotation;
    private String type;
    private int order;
    private int xRotateProg;
    private int yRotateProg;
    private int zRotateProg;
    private int curveProg;
    private int fieldOne;
    private String fieldTwo;
    private String fieldThree;
    private String fieldFour;
    private int textSize;

    public TextElement() {
    }

    /**
     * Reads a downloaded text element; the keys are the TEXT_INFO column names.
     */
    public TextElement(JSONObject json) throws JSONException {
        text = json.getString("TEXT");
        fontName = json.getString("FONT_NAME");
        textColor = json.getInt("TEXT_COLOR");
        textAlpha = json.getInt("TEXT_ALPHA");
        shadowColor = json.getInt("SHADOW_COLOR");
        shadowProg = json.getInt("SHADOW_PROG");
        bgDrawable = json.getString("BG_DRAWABLE");
        bgColor = json.getInt("BG_COLOR");
        bgAlpha = json.getInt("BG_ALPHA");
        posX = (float) json.getDouble("POS_X");
        posY = (float) json.getDouble("POS_Y");
        width = json.getInt("WIDHT");
        height = json.getInt("HEIGHT");
        rotation = (float) json.getDouble("ROTATION");
        type = json.getString("TYPE");
        order = json.getInt("ORDER_");
        xRotateProg = json.getInt("XROTATEPROG");
        yRotateProg = json.getInt("YROTATEPROG");
        zRotateProg = json.getInt("ZROTATEPROG");
        curveProg = json.getInt("CURVEPROG");
        fieldOne = json.getInt("FIELD_ONE");
        fieldTwo = json.getString("FIELD_TWO");
        fieldThree = json.getString("FIELD_THREE");
        fieldFour = json.getString("FIELD_FOUR");
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /** Asset path of the font; "default" or "" means the default typeface. */
    public String getFontPath() {
        return fontName;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** 0..100. */
    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    public int getTextOpacity() {
        return textAlpha;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getShadowProg() {
        return shadowProg;
    }

    public void setShadowProg(int shadowProg) {
        this.shadowProg = shadowProg;
    }

    public float getShadowRadius() {
        return shadowProg;
    }

    public int getShadowSize() {
        return shadowProg;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowProg = shadowSize;
    }

    /** Drawable name of the text box background; "0" means none. */
    public String getBgDrawable() {
        return bgDrawable;
    }

    public void setBgDrawable(String bgDrawable) {
        this.bgDrawable = bgDrawable;
    }

    public String getDrawableName() {
        return bgDrawable;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBackgroundColor() {
        return bgColor;
    }

    /** 0..255. */
    public int getBgAlpha() {
        return bgAlpha;
    }

    public void setBgAlpha(int bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    public int getAlpha() {
        return bgAlpha;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Drawing order; it is also the element's key among a template's layers. */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getId() {
        return order;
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

    public int getCurveProg() {
        return curveProg;
    }

    public void setCurveProg(int curveProg) {
        this.curveProg = curveProg;
    }

    /** Padding of the text box. */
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

    /** No column stores an alignment; null draws the text centred. */
    public String getAlignment() {
        return null;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
