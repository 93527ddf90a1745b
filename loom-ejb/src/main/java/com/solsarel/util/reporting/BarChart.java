package com.solsarel.util.reporting;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;

/**
 * A bar chart (the default chart type of the reports) of the same data as {@link StackedBarChart}: the
 * series stand side by side.
 */
public class BarChart extends StackedBarChart {

	private static final long serialVersionUID = -3517016016386337474L;

	@Override
	protected void createChart() {
		if (is3D()) {
			this.chart = ChartFactory.createBarChart3D(this.getHeadline(), this.getXDescription(), this.getYDescription(), this.dataset,
					PlotOrientation.VERTICAL, true, true, false);
		} else {
			this.chart = ChartFactory.createBarChart(this.getHeadline(), this.getXDescription(), this.getYDescription(), this.dataset,
					PlotOrientation.VERTICAL, true, true, false);
		}
		// The cast relies on createBarChart giving a number range axis. Integer tick units keep
		// the axis from showing fractional steps.
		NumberAxis rangeAxis = (NumberAxis) this.chart.getCategoryPlot().getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// Long category labels wrap onto at most three lines.
		this.chart.getCategoryPlot().getDomainAxis().setMaximumCategoryLabelLines(3);
	}
}
