/*
 * Plots report entries around a circle: setDataContainer divides 360 degrees by the number of
 * entries, picks a series builder by the element class GenericHelper reports for the set, places
 * entry i (counting from 1) at i times that step, and labels the same angles with the entries'
 * names. createChart then attaches the stored dataset to the plot with an integer radial axis and
 * a polar renderer, so setDataContainer has to run first or the plot gets a null dataset.
 */
package com.solsarel.util.reporting;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.pmon.StringLongMap;
import com.solsarel.pmon.TasksPerEditorHelper;
import com.solsarel.util.miscs.GenericHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class PolarChart extends Chart {

	/**
	 * data source, wrapper for dataset
	 */
	private XYDataset xydataset = null;

	private static final long serialVersionUID = 3037890427446044766L;

	/**
	 * Created once and reused; each createChart call replaces its dataset, axis and renderer.
	 */
	private LoomPolarPlot plot = null;

	/**
	 * Degrees between neighbouring entries, e.g. 90.0 for four entries.
	 */
	private double dGradientParts = 0;

	public PolarChart() {

		// Chart's constructor has already called the size setters, but chart was still null then,
		// so createChart is not reached before this plot exists.
		plot = new LoomPolarPlot();
	}

	private List<XYSeries> createXYSeriesForLoomNodeInstance(
			SortedSet<NodeInstance> sLoomNodeInstancesGot) {
		
		List<XYSeries> list = new ArrayList<XYSeries>();
		int i = 1;
		XYSeries seriesUncritical = new XYSeries("Unkritisch");
		XYSeries seriesRatherCritical = new XYSeries("Teilkritisch");
		XYSeries seriesCritical = new XYSeries("Kritisch");

		double dActualGradientPart = 0;
		for (NodeInstance lnInstance : sLoomNodeInstancesGot) {

			dActualGradientPart = i * getGradientParts();
			i++;
		}
		// The list order becomes the series index once setDataContainer adds them to the
		// collection.
		list.add(seriesUncritical);
		list.add(seriesRatherCritical);
		list.add(seriesCritical);

		return list;
	}

	private List<XYSeries> createXYSeriesForTasksPerEditorHelper(SortedSet<TasksPerEditorHelper> sTasksPerEditorHelper) {
		
		
		double dCount = sTasksPerEditorHelper.size();
		// Recomputes the step from this set's size, giving the same value setDataContainer already
		// set.
		setGradientParts(dCount);		
		XYSeries closed = new XYSeries("Geschlossen");
		XYSeries open = new XYSeries("Offen");

		double dActualGradientPart = 0;
		
		int i = 1;
		for (TasksPerEditorHelper lnInstance : sTasksPerEditorHelper) {
			
			Set<String> sNames = new HashSet<String>();
			sNames.add(lnInstance.getName());
			// With three editors the step is 120, so they land at 120, 240 and 360 degrees; the
			// last one shares its direction with 0.
			dActualGradientPart = i * getGradientParts();
			// X: angle in degrees, Y: number of tasks
			closed.add(dActualGradientPart, lnInstance.getCountClosed());
			open.add(dActualGradientPart, lnInstance.getCountOpen());
			i++;
		}
		List<XYSeries> lReturn = new ArrayList<XYSeries>();
		// Open is added first, so it is series 0 in the collection and closed is series 1.
		lReturn.add(open);
		lReturn.add(closed);
		
		return lReturn;
	}
	
	private List<XYSeries> createXYSeriesForStringLongMap(SortedSet<StringLongMap> sTasksPerEditorHelper) {
		
		
		double dCount = sTasksPerEditorHelper.size();
		setGradientParts(dCount);		
		XYSeries ges = new XYSeries("Gesamt");

		double dActualGradientPart = 0;
		
		int i = 1;
		for (StringLongMap lnInstance : sTasksPerEditorHelper) {
			
			Set<String> sNames = new HashSet<String>();
			sNames.add(lnInstance.getName());
			dActualGradientPart = i * getGradientParts();
			ges.add(dActualGradientPart, lnInstance.getNumber());
			i++;
		}
		List<XYSeries> lReturn = new ArrayList<XYSeries>();
		lReturn.add(ges);
		
		return lReturn;
	}

	@Override
	protected void createChart() {

		// data-source
		plot.setDataset(xydataset);

		// axis
		NumberAxis rangeAxis = new NumberAxis();
		rangeAxis.setAxisLineVisible(false);
		rangeAxis.setTickMarksVisible(false);
		// Integer tick units keep the radial labels at whole counts.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelInsets(new RectangleInsets(0, 0, 0, 0));
		plot.setAxis(rangeAxis);

		// renderer
		plot.setRenderer(new DefaultPolarItemRenderer());

		// create chart...
		chart = new JFreeChart(getHeadline(), JFreeChart.DEFAULT_TITLE_FONT,
				plot, true);
	}

	/**
	 * Determine the angle-ticks
	 * 
	 * @param sLoomNodeInstancesGot
	 *            ReportData for knows the names of each angle-tick
	 */
	private void setAngleTicks(
			SortedSet<ReportingDataContainer> sLoomNodeInstancesGot) {
		// angle-ticks
		List<NumberTick> liAngleTicks = new ArrayList<NumberTick>();
		// Uses the same i times step formula as the series builders, starting at 1, so each label
		// sits at the angle of its entry's points.
		int i = 1;
		for (ReportingDataContainer lnInstance : sLoomNodeInstancesGot) {

				// Angle to display ticks
				Double dGradientPart = getGradientParts(); 
				liAngleTicks.add(new NumberTick(dGradientPart * i, lnInstance.getName(),
					TextAnchor.CENTER, TextAnchor.CENTER, 0.0));
			i++;
		}
		plot.setAngleTicks(liAngleTicks);
	}

	public double getGradientParts() {
		return dGradientParts;
	}

	private void setGradientParts(double countGradientParts) {
		
		// The divisor is a double, so an empty set gives positive infinity here instead of an
		// exception.
		dGradientParts = 360 / countGradientParts;
	}

	@Override
	public void setDataContainer(
			SortedSet<ReportingDataContainer> reportingDataContainerGot) {

		XYSeriesCollection data = new XYSeriesCollection();
		double dCount = reportingDataContainerGot.size();
		
		setGradientParts(dCount);

		List<XYSeries> listXYSeries = null;

		Class classGot = GenericHelper.getGenericClass(reportingDataContainerGot);
		// Compares exact classes, so a subclass of a listed type matches no branch; then no series
		// are added and the dataset stays empty.
		if (NodeInstance.class.equals(classGot)) {
			SortedSet<NodeInstance> col = new GenericHelper()
					.castSortedSet(reportingDataContainerGot);
			listXYSeries = createXYSeriesForLoomNodeInstance(col);
		} else if (TasksPerEditorHelper.class.equals(classGot)) {
			SortedSet<TasksPerEditorHelper> col = new GenericHelper()
			.castSortedSet(reportingDataContainerGot);
			listXYSeries = createXYSeriesForTasksPerEditorHelper(col);
		} else if (StringLongMap.class.equals(classGot)) {
			SortedSet<StringLongMap> col = new GenericHelper()
			.castSortedSet(reportingDataContainerGot);
			listXYSeries = createXYSeriesForStringLongMap(col);
		}

		if(listXYSeries != null){
			for (XYSeries serie : listXYSeries) { 
				data.addSeries(serie);
			}
		}
		setAngleTicks(reportingDataContainerGot);
		// Only stored here; createChart is what hands it to the plot.
		xydataset = data;

	}
}
