/*
 * Stand-in for the achartengine charting library (see ChartFactory): the chart view. It draws each
 * series as a line through its points, the area below it in the series' fill colour, the points as
 * circles and, when asked, the axes. Margins are painted in the margins colour.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Only drawing is overridden: unlike the library's view, touches neither pan nor zoom, and no
     * grid, legend or labels appear.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        // The whole view, plot area included, gets the margins colour; the library paints only the
        // margins with it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        // An unset y minimum means 0 here, not the library's smallest series y.
        double minY = renderer.getYAxisMin();
        if (!Double.isNaN(renderer.getYAxisMax())) maxY = renderer.getYAxisMax();
        if (maxY <= minY) maxY = minY + 1;
        if (maxX <= minX) maxX = minX + 1;

        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            if (series.getItemCount() == 0) continue;
            Path line = new Path();
            float[] points = new float[series.getItemCount() * 2];
            for (int i = 0; i < series.getItemCount(); i++) {
                points[2 * i] = (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
                points[2 * i + 1] = (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
                if (i == 0) line.moveTo(points[0], points[1]);
                else line.lineTo(points[2 * i], points[2 * i + 1]);
            }
            for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLine()) {
                Path area = new Path(line);
                area.lineTo(points[points.length - 2], bottom);
                area.lineTo(points[0], bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            paint.setColor(seriesRenderer.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(line, paint);
            if (seriesRenderer.getPointStyle() != null) {
                paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
                paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                for (int i = 0; i < points.length; i += 2) {
                    // Radius is the line width, not the library's point size.
                    canvas.drawCircle(points[i], points[i + 1], seriesRenderer.getLineWidth(), paint);
                }
            }
        }
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            paint.setStrokeWidth(1);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
    }
}
