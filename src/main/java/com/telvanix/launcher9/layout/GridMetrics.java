/*
 * Holds a grid's layout dimensions as plain integer fields that other code sets and reads back;
 * nothing here computes them or checks their range, and each field reads 0 until its setter runs.
 * A few getters derive a value instead of returning their own field: the cell size is the icon
 * width, the grid offset equals the padding, the drop-zone width is a quarter of the cell width,
 * and the cell padding is the horizontal gap. Of the getters that take a flag, only
 * getBottomMargin looks at it, so the others give the same answer whatever is passed.
 */
package com.telvanix.launcher9.layout;

public class GridMetrics
{
    private int cellWidth;
    private int cellHeight;
    private int iconWidth;
    private int iconHeight;
    private int labelHeight;
    /**
     * Horizontal gap; it has no getter of its own and is read back only through getCellPadding.
     */
    private int gapX;
    private int gapY;
    private int marginTop;
    private int bottomMargin;
    private int pageWidth;
    private int pageHeight;
    private int padding;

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
     * Returns 0 when noMargin is true, otherwise the stored bottom margin.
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
     * Always 25, whatever largeScreen holds; no field backs the text size.
     */
    public int getTextSize(boolean largeScreen) {
        return 25;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * The side of an icon's square, without its label.
     */
    public int getCellSize() {
        return iconWidth;
    }

    /**
     * The page's inner margin; the flag is not consulted.
     */
    public int getPadding(boolean folderMode) {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Where the first cell starts: the padding. The flag is not consulted.
     */
    public int getGridOffset(boolean folderMode) {
        return padding;
    }

    /**
     * The edge strips that scroll a page while an icon is dragged over them: a quarter cell.
     */
    public int getDropZoneWidth(boolean folderMode) {
        // Integer division truncates: a cell width of 90 gives 22, and any width below 4 gives 0.
        return cellWidth / 4;
    }

    public int getCellPadding() {
        return gapX;
    }
}
