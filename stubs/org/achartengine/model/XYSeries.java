/*
 * Stand-in for the achartengine charting library (see org.achartengine.ChartFactory): one series
 * of (x, y) points in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {

    private final String title;
    private final ArrayList<double[]> points = new ArrayList<>();
    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
        maxY = Math.max(maxY, y);
    }

    /**
     * The largest y added; -Double.MAX_VALUE while the series is empty.
     */
    public double getMaxY() {
        return maxY;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
