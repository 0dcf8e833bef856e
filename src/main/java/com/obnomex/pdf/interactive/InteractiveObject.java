/*
 * Base for rectangles located on a PDF page. Bounds are kept in page units against pageWidth x
 * pageHeight, and scale() turns them into pixel coordinates for hit tests and centres. The JSON
 * shape is type, page {w, h} and b [left, top, right, bottom]; toJson writes it back with the hash
 * and any subclass specData. Subclasses supply computeHash, whose first result getHash caches, and
 * getSpecData.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractiveObject {
    protected TYPE type;

    protected String cachedHash;

    protected int pageWidth, pageHeight, left, top, right, bottom;
    protected int scaledPageWidth, scaledLeft, scaledTop, scaledRight, scaledBottom;

    protected double scaleX = 1, scaleY = 1;

    protected Object userData;

    protected boolean selected = false;

    public InteractiveObject(TYPE type) {
        this.type = type;
    }

    /**
     * Throws IllegalArgumentException when left > right, top > bottom, or either page size is
     * below 1. The fields are already assigned when it throws.
     */
    protected void setBounds(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        if ((this.left > this.right) || (this.top > this.bottom) || (this.pageHeight < 1) || (this.pageWidth < 1))
            throw new IllegalArgumentException();
    }

    public InteractiveObject(JSONObject data) throws JSONException {
        JSONObject page = data.getJSONObject("page");
        // Any type other than "CROSSWORD" becomes BOX; a missing key or a short b array throws
        // JSONException.
        type = (data.getString("type").equals("CROSSWORD") ? TYPE.CROSSWORD : TYPE.BOX);
        pageWidth = page.getInt("w");
        pageHeight = page.getInt("h");

        JSONArray b = data.getJSONArray("b");
        left = b.getInt(0);
        top = b.getInt(1);
        right = b.getInt(2);
        bottom = b.getInt(3);
    }

    public boolean isValid(JSONObject data) {
        return true;
    }

    public JSONObject getExtraData() throws JSONException {
        return null;
    }

    /**
     * Uses scaled bounds, so scale() must be called first, and edges count as inside. When the
     * flag is set, x is first shifted left by one scaled page width.
     */
    public boolean containsPoint(float x, float y, boolean includeLeftPage) {
        if (includeLeftPage) {
            x -= this.scaledPageWidth;
        }

        return (y >= scaledTop) && (y <= scaledBottom) && (x >= scaledLeft) && (x <= scaledRight);
    }

    /**
     * The shift halves with floor rounding, so scaledTop 10 and scaledBottom 15 give 12.
     */
    public int getCenterY() {
        return (this.scaledTop + this.scaledBottom) >> 1;
    }

    public int getCenterX() {
        return (this.scaledLeft + this.scaledRight) >> 1;
    }

    /**
     * Every type other than CROSSWORD maps to "BOX".
     */
    public static String typeName(TYPE type) {
        switch (type) {
            case CROSSWORD:
                return "CROSSWORD";
        }

        return "BOX";
    }

    /**
     * Returns null if building the JSON fails, including failures inside computeHash or
     * getSpecData.
     */
    public final JSONObject toJson() {
        try {
            JSONObject j = new JSONObject();
            j.put("type", typeName(this.type));

            JSONObject page = new JSONObject();
            page.put("w", this.pageWidth);
            page.put("h", this.pageHeight);
            j.put("page", page);

            JSONArray b = new JSONArray();
            b.put(left);
            b.put(top);
            b.put(right);
            b.put(bottom);
            j.put("b", b);

            j.put("hash", computeHash());

            JSONObject specData = getSpecData();
            if (specData != null) j.put("specData", specData);

            return j;
        } catch (Throwable e) {
        }

        return null;
    }

    protected abstract JSONObject getSpecData() throws JSONException;

    public abstract String computeHash();

    /**
     * Computed once and cached, so bound changes after the first call are not reflected.
     */
    public String getHash() {
        if (cachedHash == null) cachedHash = computeHash();
        return cachedHash;
    }

    public void setUserData(Object o) {
        this.userData = o;
    }

    public Object getUserData() {
        return userData;
    }

    public TYPE getType() {
        return type;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getScaledPageWidth() {
        return scaledPageWidth;
    }

    public int getBottom() {
        return bottom;
    }

    public int getTop() {
        return top;
    }

    /**
     * Divides by the page size, so it must be non-zero. A 1000-wide page scaled to 500 gives
     * scaleX 0.5, and left 301 becomes round(150.5), which is 151.
     */
    public void scale(int width, int height) {
        scaleX = (double) width / pageWidth;
        scaleY = (double) height / pageHeight;

        this.scaledLeft = (int) Math.round(scaleX * left);
        this.scaledTop = (int) Math.round(scaleY * top);
        this.scaledRight = (int) Math.round(scaleX * right);
        this.scaledBottom = (int) Math.round(scaleY * bottom);

        this.scaledPageWidth = (int) Math.round(scaleX * pageWidth);
        Math.round(scaleY * (double) pageHeight);
    }

    public static enum TYPE {
        BOX,
        CROSSWORD
    }
}
