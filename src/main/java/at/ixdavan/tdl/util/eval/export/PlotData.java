/*
 * Carries one plot's title, axis labels, integer axis ranges, tick intervals and data points to an
 * exporter. It only stores and returns what the constructor receives, and it keeps the results
 * list as given rather than copying it.
 */
package at.ixdavan.tdl.util.eval.export;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One plot for PlotExporter: its title, axis labels, axis ranges, tick intervals and (x, y) points.
 */
public class PlotData {
    private String title;
    private String xLabel;
    private String yLabel;
    private int xMin;
    private int yMin;
    private int xMax;
    private int yMax;
    private int xInterval;
    private int yInterval;
    /**
     * Each pair holds one point, with x on the left and y on the right.
     */
    private List<Pair<Double, Double>> results;

    /**
     * The bounds come in the order xMin, yMin, xMax, yMax, so both minima come before both maxima.
     * For a plot from 0 to 100 on x and 0 to 1 on y, the call passes 0, 0, 100, 1.
     */
    public PlotData(String title, String xLabel, String yLabel, int xMin, int yMin, int xMax, int yMax,
            int xInterval, int yInterval, List<Pair<Double, Double>> results) {
        this.title = title;
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
        this.xInterval = xInterval;
        this.yInterval = yInterval;
        this.results = results;
    }

    public String getTitle() {
        return title;
    }

    public String getxLabel() {
        return xLabel;
    }

    public String getyLabel() {
        return yLabel;
    }

    public int getxMin() {
        return xMin;
    }

    public int getyMin() {
        return yMin;
    }

    public int getxMax() {
        return xMax;
    }

    public int getyMax() {
        return yMax;
    }

    public int getxInterval() {
        return xInterval;
    }

    public int getyInterval() {
        return yInterval;
    }

    public List<Pair<Double, Double>> getResults() {
        return results;
    }
}
