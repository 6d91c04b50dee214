/*
 * Stand-in for the achartengine charting library (see org.achartengine.ChartFactory): how one
 * series is drawn (line colour and width, points, fill below the line).
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the drawing settings of one series as plain fields.
 */
public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private PointStyle pointStyle;
    private boolean fillPoints;
    private float lineWidth = 1;
    private float pointStrokeWidth = 1;
    private final ArrayList<FillOutsideLine> fills = new ArrayList<>();

    /**
     * The area between the line and the bottom of the chart, painted in one colour.
     */
    public static class FillOutsideLine {
        /**
         * Only BOUNDS_ALL exists in this stub; the library also defines BELOW, ABOVE, BOUNDS_BELOW
         * and BOUNDS_ABOVE.
         */
        public enum Type {
            BOUNDS_ALL
        }

        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    /**
     * Returns the live list, while the library returns a FillOutsideLine array.
     */
    public List<FillOutsideLine> getFillOutsideLine() {
        return fills;
    }
}
