/*
 * Stand-in for the achartengine charting library (see org.achartengine.ChartFactory): the point
 * styles; the stand-in draws every style as a circle.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
