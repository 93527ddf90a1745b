package com.solsarel.util.reporting;

import java.util.List;

import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.plot.PolarPlot;

/**
 * A polar plot whose angle ticks are given (one labelled tick per entry, see PolarChart) instead of the
 * evenly spaced degrees of JFreeChart.
 */
public class LoomPolarPlot extends PolarPlot {

	private static final long serialVersionUID = -1874389062315093316L;

	private List<NumberTick> angleTicks = null;

	public void setAngleTicks(List<NumberTick> angleTicks) {
		this.angleTicks = angleTicks;
		// fireChangeEvent lets a chart that uses this plot redraw with the new ticks.
		fireChangeEvent();
	}

	@Override
	protected List refreshAngleTicks() {
		// Setting null restores the evenly spaced ticks of JFreeChart.
		return angleTicks == null ? super.refreshAngleTicks() : angleTicks;
	}
}
