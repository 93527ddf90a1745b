package com.solsarel.util.reporting;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.util.miscs.GenericHelper;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.StartState;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.ui.HorizontalAlignment;

/**
 * Diagrammklasse zur Darstellung eines Gantt-Diagrams. Ermöglicht die Übergabe
 * von Bearbeitungsknoten aus dem CPM-Graph.
 *
 */
public class GanttChart extends Chart {

	private Log logger = LogFactory.getLog(getClass());
	private static final long serialVersionUID = 7854159646585687173L;
	
	/**
	 * These calls repeat the base defaults of 600 and 400.
	 */
	public GanttChart() {
		
		setWindowWidth(DEFAULT_WIDTH);
		setWindowHeight(DEFAULT_HEIGHT);
	}

	/**
	 * Erstellt den Dataset, das Chart auf Basis des bereitgestellten
	 * Knoten-Arrays erzeugt wird.
	 */
	public void createDataset(Collection<NodeInstance> setNodeInstancesGot) {

		dataset = new TaskSeriesCollection();
		
		TaskSeries ts1 = new TaskSeries("Max.");
		TaskSeries ts2 = new TaskSeries("Min.");
		
		// Setzen der notwendigen Einträge für das Diagramm
		int i = 1;
		Task task = null;
		for (NodeInstance nodeInstance : setNodeInstancesGot) {
			
			//Should'nt be displayed fork Knotens and join Knotens and start-/endknoten
			//otherwise CPM-Vorgang for SequenceFlow1 and SequenceFlow2 in a fork Knotens is overwrite by another CPM data.
			if (!Fork.class.isAssignableFrom(nodeInstance.getNode().getClass()) && !Join.class.isAssignableFrom(nodeInstance.getNode().getClass()) 
					&&     !StartState.class.isAssignableFrom(nodeInstance.getNode().getClass())
					&& !EndState.class.isAssignableFrom(nodeInstance.getNode().getClass())) {
				

				Calendar calFaz = nodeInstance.getCalFAZ();
				Calendar calSez = nodeInstance.getCalSEZ();
				Calendar calFez = nodeInstance.getCalFEZ();

				//todo:raise exception!
				if (calFaz != null && calSez != null && calFez != null) {
					
					//use SEZ as end if it lies after FAZ, otherwise FEZ
					String strName = nodeInstance.getName();
					// The first series ends at SEZ when FAZ is before it. Otherwise it ends at
					// FEZ, so a bar never ends before its start for an SEZ that is equal or
					// earlier.
					if (calFaz.getTimeInMillis() < calSez.getTimeInMillis()) {//use SEZ
						task = new Task(strName,calFaz.getTime(), calSez.getTime());
						ts1.add(task);
					} else {//ues FEZ
						task = new Task(strName,calFaz.getTime(), calFez
								.getTime());
						ts1.add(task);
					}
					
					//used for display max time of process
					strName = nodeInstance.getName();
					task = new Task(strName,calFaz.getTime(), calFez
							.getTime());
					ts2.add(task);
					
					// i counts the nodes that were charted, but nothing reads it.
					i++;
				} else {
					logger.warn("No actual CPM-Data");
				}
			}
		}
		
		// The headline comes from the first node in iteration order, and the input is assumed to
		// hold instances of one process.
		if (setNodeInstancesGot.size() > 0) {
			NodeInstance nodeInstance = setNodeInstancesGot.iterator().next();
			setHeadline("Prozess: "+nodeInstance.getProcessInstance().getProcessDefinition().getName());
		}

		((TaskSeriesCollection)dataset).add(ts1);
		((TaskSeriesCollection)dataset).add(ts2);
	}

	/**
	 * Erzeugt das Diagramm aus den übergebenen Daten.
	 * 
	 */
	@Override
	protected void createChart() {

		// Erzeugung des Diagramms und konfigurieren der Standardwerte des
		// Diagramms
		chart = ChartFactory.createGanttChart(getHeadline() != null ? getHeadline() : "", 
				getXDescription(), getYDescription(),
				(IntervalCategoryDataset) dataset, true, true, false);
		
		// createGanttChart gives a date range axis, which this cast relies on. Dates are shown in
		// the short German format.
		DateAxis axis = (DateAxis) chart.getCategoryPlot().getRangeAxis();
        axis.setDateFormatOverride(DateFormat
                .getDateInstance(DateFormat.SHORT, Locale.GERMANY));

				chart.setBackgroundPaint(Color.white);
				// The title font is set to 11 pt here, but writeChart() replaces it with getFont()
				// before encoding.
				chart.getTitle().setFont(new Font(
							chart.getTitle().getFont().getName(), Font.PLAIN, 11));
				chart.getTitle().setPadding(10, 10, 30, 10);
				chart.getLegend().setHorizontalAlignment(
							HorizontalAlignment.RIGHT);

				
				CategoryPlot plot = chart.getCategoryPlot();
				plot.setBackgroundPaint(new Color(240,240,220)); // Hintergrundfarbe der Fläche
				
				plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
				plot.setDomainGridlinesVisible(true);
				plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
				plot.setRangeGridlinesVisible(true);

				plot.setOutlinePaint(Color.WHITE);
				
				CategoryAxis cA = plot.getDomainAxis();
				cA.setTickLabelFont(new Font(chart.getTitle().getFont().getName(), Font.PLAIN, 10));
				
				BarRenderer renderer = (BarRenderer) plot.getRenderer();
				renderer.setDrawBarOutline(false);
				renderer.setShadowPaint(new Color(170, 163, 104));
				renderer.setShadowVisible(true);
				renderer.setShadowXOffset(2);
				renderer.setShadowYOffset(2);
				renderer.setMaximumBarWidth(0.1d);//0.1d - 1d
				plot.getRenderer();
				// Series 0 is "Max." and series 1 is "Min.", matching the order in which
				// createDataset adds them.
				renderer.setSeriesPaint(0, new Color(17, 31, 72));
				renderer.setSeriesPaint(1, new Color(115, 193, 13));
				
	}

	/**
	 * Konvertiert den <i>reportingDataContainerGot</i> in eine Liste und erstellt
	 * den Dataset auf dieser Basis.
	 */
	@Override
	public void setDataContainer(SortedSet<ReportingDataContainer> reportingDataContainerGot) {

		// An element type other than NodeInstance gives an empty dataset, so the chart has no
		// bars.
		Class<?> classGot = GenericHelper.getGenericClass(reportingDataContainerGot);
		if (NodeInstance.class.isAssignableFrom(classGot)) {
			List<NodeInstance> col = new ArrayList<NodeInstance>(new GenericHelper().castCollection(reportingDataContainerGot));
			createDataset(col);
		}
		else{
			dataset = new TaskSeriesCollection();
		}
		
	}
}
