/*
 * Stand-in for the achartengine charting library (see org.achartengine.ChartFactory): how the
 * whole chart is drawn. Grid, legend, labels, zoom, pan and touch selection are kept as set but
 * the stand-in's plain chart shows none of them.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;

public class XYMultipleSeriesRenderer {

    private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int[] margins = {20, 30, 10, 20};
    private boolean applyBackgroundColor, showGrid, showLegend = true, showAxes = true;
    private boolean zoomX = true, zoomY = true, panX = true, panY = true;
    private int selectableBuffer = 15, xLabels = 5, yLabels = 5;
    private double yAxisMin = Double.NaN, yAxisMax = Double.NaN;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    /**
     * top, left, bottom, right in pixels.
     */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    /**
     * NaN (not set) counts as 0.
     */
    public double getYAxisMin() {
        return Double.isNaN(yAxisMin) ? 0 : yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    /**
     * NaN while not set: the chart then uses the largest y of its series.
     */
    public double getYAxisMax() {
        return yAxisMax;
    }
}
