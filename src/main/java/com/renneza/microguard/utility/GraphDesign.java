/*
 * Builds the two AChartEngine renderer setups for drawing one line series: a console-style graph
 * and a sidebar graph. Both public methods start from a shared bare renderer with grid, legend,
 * axes, labels, zoom and pan switched off. They then apply theme colors to the margins and axes
 * and attach one series renderer. The two series renderers share the accent-colored circle-point
 * style and differ only in point stroke width and in the color filled around the line.
 */
package com.renneza.microguard.utility;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.renneza.microguard.R;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphDesign {


    /**
     * Returns a new renderer on each call. The margins and the fill around the line use the same
     * backgroundGraph attribute, so the area outside the line blends into the graph background.
     */
    public static XYMultipleSeriesRenderer Console(Context mContext) {
        XYMultipleSeriesRenderer renderer = getBasicMultipleRenderer(mContext);
        renderer.setMarginsColor(Utility.getColorAttribute(mContext, R.attr.backgroundGraph));
        renderer.setAxesColor(Utility.getColorAttribute(mContext, R.attr.backgroundCardView));
        renderer.addSeriesRenderer(getConsoleXYRenderer(mContext));
        // Sets the selectable radius around clickable points to 30, so touches near a point still
        // register on it.
        renderer.setSelectableBuffer(30);

        return renderer;
    }

    /**
     * Margins and axes both take the activity background color, so the chart frame merges into the
     * surrounding screen.
     */
    public static XYMultipleSeriesRenderer Sidebar(Context mContext) {
        XYMultipleSeriesRenderer renderer = getBasicMultipleRenderer(mContext);
        renderer.setMarginsColor(Utility.getColorAttribute(mContext, R.attr.backgroundActivity));
        renderer.setAxesColor(Utility.getColorAttribute(mContext, R.attr.backgroundActivity));
        renderer.addSeriesRenderer(getSidebarXYRenderer(mContext));

        return renderer;
    }

    private static XYMultipleSeriesRenderer getBasicMultipleRenderer(Context mContext) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setApplyBackgroundColor(false);
        renderer.setShowGrid(false);
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setShowAxes(false);
        renderer.setMargins(new int[]{-1, -1, -1, -1});
        renderer.setYLabels(0);
        renderer.setXLabels(0);
        // The Y axis starts at zero whatever the data, so the series is drawn from a fixed
        // baseline rather than from its own minimum.
        renderer.setYAxisMin(0);

        return renderer;
    }

    private static XYSeriesRenderer getBasicXYRenderer(Context mContext) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(false);
        renderer.setLineWidth(5);
        renderer.setPointStrokeWidth(1);

        return renderer;
    }

    private static XYSeriesRenderer getSidebarXYRenderer(Context mContext) {
        XYSeriesRenderer renderer = getBasicXYRenderer(mContext);

        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        renderer.addFillOutsideLine(fill);

        return renderer;
    }

    private static XYSeriesRenderer getConsoleXYRenderer(Context mContext) {
        XYSeriesRenderer renderer = getBasicXYRenderer(mContext);
        renderer.setPointStrokeWidth(10);

        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(Utility.getColorAttribute(mContext, R.attr.backgroundGraph));
        renderer.addFillOutsideLine(fill);

        return renderer;
    }

}
