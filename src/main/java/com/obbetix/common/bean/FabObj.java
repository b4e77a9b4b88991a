/*
 * Holds one canvas part as parsed from JSON, with no logic of its own. Every field, defaults
 * included, goes into the JSON that MyObject compares, so two parts differ whenever any property
 * differs.
 */
package com.obbetix.common.bean;

/**
 * One part of an ad canvas, in design units: a "workArea", "text", "image", "video" or "web" part.
 * Scale and opacity default to 1, the text style to normal and left-aligned (fabric.js' defaults).
 * duration is in seconds, the animation times in milliseconds.
 */
public class FabObj extends MyObject {
    private String id;
    private String type;
    /**
     * Position on the canvas in design units; 0 when absent.
     */
    private float left;
    private float top;
    /**
     * Size in design units; 0 when the JSON lacks it.
     */
    private float width;
    private float height;
    /**
     * Initialised to 1 rather than the float default 0, so JSON without scaleX or scaleY leaves 1
     * here.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * Starts at 1, like the scales, when the JSON omits it.
     */
    private float opacity = 1;
    /**
     * Caption text; null when absent.
     */
    private String text;
    /**
     * 0 when absent, since no initialiser is given.
     */
    private float fontSize;
    /**
     * fontWeight, fontStyle and textAlign hold style words as strings. Their initial values
     * survive only when the JSON omits the key.
     */
    private String fontWeight = "normal";
    private String fontStyle = "normal";
    private String textAlign = "left";
    /**
     * underline and linethrough are false unless the JSON sets them.
     */
    private boolean underline;
    private boolean linethrough;
    /**
     * fill and backgroundColor are colour text kept unparsed; null when absent.
     */
    private String fill;
    private String backgroundColor;
    /**
     * src and videoSrc are kept as the given text; null when absent.
     */
    private String src;
    private String videoSrc;
    /**
     * Whole seconds as an int; 0 when absent.
     */
    private int duration;
    /**
     * Animation name as text; null when none is given.
     */
    private String animation;
    /**
     * aniDuration and aniDelay are milliseconds and aniRepeatCount is a count; all are 0 when
     * absent.
     */
    private int aniDuration;
    private int aniRepeatCount;
    private int aniDelay;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isLinethrough() {
        return linethrough;
    }

    public void setLinethrough(boolean linethrough) {
        this.linethrough = linethrough;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getVideoSrc() {
        return videoSrc;
    }

    public void setVideoSrc(String videoSrc) {
        this.videoSrc = videoSrc;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public int getAniDuration() {
        return aniDuration;
    }

    public void setAniDuration(int aniDuration) {
        this.aniDuration = aniDuration;
    }

    public int getAniRepeatCount() {
        return aniRepeatCount;
    }

    public void setAniRepeatCount(int aniRepeatCount) {
        this.aniRepeatCount = aniRepeatCount;
    }

    public int getAniDelay() {
        return aniDelay;
    }

    public void setAniDelay(int aniDelay) {
        this.aniDelay = aniDelay;
    }
}
