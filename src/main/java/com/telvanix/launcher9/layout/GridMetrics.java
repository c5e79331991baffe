package com.telvanix.launcher9.layout;

/**
 * Plain holder for grid sizes. Nothing is validated and every field starts at zero until set.
 */
public class GridMetrics
{
    private int cellWidth;
    private int cellHeight;
    private int iconWidth;
    private int iconHeight;
    private int labelHeight;
    private int gapX;
    private int gapY;
    private int marginTop;
    private int bottomMargin;

    public int getIconWidth() {
        return iconWidth;
    }

    public void setIconWidth(int width) {
        this.iconWidth = width;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    public void setGapX(int gapX) {
        this.gapX = gapX;
    }

    public int getGapY() {
        return gapY;
    }

    public void setGapY(int gapY) {
        this.gapY = gapY;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }


    /**
     * With noMargin true this returns 0 whatever margin is stored.
     */
    public int getBottomMargin(boolean noMargin) {
        if (noMargin) {
            return 0;
        } else {
            return this.bottomMargin;
        }
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * Returns 25 for both screen sizes; the flag is not consulted.
     */
    public int getTextSize(boolean largeScreen) {
        return 25;
    }
}
