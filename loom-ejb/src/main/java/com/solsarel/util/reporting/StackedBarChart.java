/*
 * Builds a 3D stacked bar chart from a sorted set of reporting rows. setDataContainer picks a
 * dataset builder by the set's element class, stores the result in the inherited dataset and
 * rebuilds the series group map. Two of the builders also record a mode string. createChart then
 * reads the dataset, group map and mode that setDataContainer left behind, so setDataContainer has
 * to run first. The mode decides which series colours the renderer gets.
 */
package com.solsarel.util.reporting;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.pmon.StringLongMap;
import com.solsarel.pmon.TasksPerEditorHelper;
import com.solsarel.util.miscs.GenericHelper;

import java.awt.Color;
import java.util.SortedSet;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.DefaultCategoryDataset;

public class StackedBarChart extends Chart {

  private static final long serialVersionUID = 6352704283930189793L;
  /**
   * Rebuilt on every setDataContainer call with "Group" as its default group; no series is mapped
   * explicitly, so every series falls into that one group and they stack into a single bar per
   * category.
   */
  private KeyToGroupMap keyToGroupMap = null;
  /**
   * Starts empty, so createChart sets no series colours until a builder has set a mode; the
   * StringLongMap path leaves whatever value an earlier call stored.
   */
  private String modus = "";
  private final String strEditorsPerTask = "EditorsPerTask";
  private final String strLoomNodeInstance = "LomNodeInstance";

  @Override
  protected void createChart() {
    // ---create renderer
    GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
    renderer.setSeriesToGroupMap(this.keyToGroupMap);
    // create Chart
    this.chart = ChartFactory.createStackedBarChart3D(this.getHeadline(), this
        .getXDescription(), this.getYDescription(), this.dataset,
        PlotOrientation.VERTICAL, true, // include legend
        true, // tooltips
        false // urls
        );

    // - - SET some properties from plot
    CategoryPlot plot = (CategoryPlot) this.chart.getPlot();
    int j = 1;

    // j cycles 1, 2, 3 and back to 1, so index 0 gets green, 1 yellow, 2 red and 3 green again;
    // the number of indices painted equals the dataset's column count.
    if (this.getModus().equalsIgnoreCase(this.strLoomNodeInstance)) {
      for (int i = 0; this.dataset.getColumnCount() > i; i++) {
        if (j == 1) {
          renderer.setSeriesPaint(i, Color.GREEN);
        }
        if (j == 2) {
          renderer.setSeriesPaint(i, Color.YELLOW);
        }
        if (j == 3) {
          renderer.setSeriesPaint(i, Color.RED);
          j = 1;
        } else {
          j++;
        }
      }
    } else if (this.getModus().equalsIgnoreCase(this.strEditorsPerTask)) {
      for (int i = 0; this.dataset.getColumnCount() > i; i++) {
        if (j == 1) {
          renderer.setSeriesPaint(i, Color.RED);
        }
        if (j == 2) {
          renderer.setSeriesPaint(i, Color.BLUE);
        } else {
          j++;
        }
      }

    }
    // The renderer is attached only after its paints are set, so the plot draws with those
    // colours.
    plot.setRenderer(renderer);
    NumberAxis rangeAxis = (NumberAxis) this.chart.getCategoryPlot()
        .getRangeAxis();
    // The plotted values are counts, so the axis only offers whole-number ticks and never shows a
    // step such as 0.5.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    // Long category names wrap onto at most three lines instead of being cut to one.
    plot.getDomainAxis().setMaximumCategoryLabelLines(3);
  }

  @Override
  public void setDataContainer(
      SortedSet<ReportingDataContainer> reportingDataContainerGot) {
    int i = 0;
    DefaultCategoryDataset datasetInProcess;
    // A new map on each call, so groups from an earlier data set do not carry over.
    this.keyToGroupMap = new KeyToGroupMap("Group");
    // The element class picks the builder; a class matching none of the three keeps the empty
    // dataset made below.
    Class classGot = GenericHelper.getGenericClass(reportingDataContainerGot);
    datasetInProcess = new DefaultCategoryDataset();

    if (NodeInstance.class.equals(classGot)) {
      SortedSet<NodeInstance> col = new GenericHelper()
          .castSortedSet(reportingDataContainerGot);
      datasetInProcess = this
          .createDefaultCategoryDatasetForLoomNodeInstance(col);
    } else if (TasksPerEditorHelper.class.equals(classGot)) {
      SortedSet<TasksPerEditorHelper> col = new GenericHelper()
          .castSortedSet(reportingDataContainerGot);
      datasetInProcess = this
          .createDefaultCategoryDatasetForTasksPerEditorHelper(col);
    } else if (StringLongMap.class.equals(classGot)) {
      SortedSet<StringLongMap> col = new GenericHelper()
          .castSortedSet(reportingDataContainerGot);
      datasetInProcess = this
          .createDefaultCategoryDatasetForStringLongMap(col);
    }
    // Replaces any earlier dataset; createChart picks it up when the chart is built.
    this.dataset = datasetInProcess;
  }

  private DefaultCategoryDataset createDefaultCategoryDatasetForLoomNodeInstance(
      SortedSet<NodeInstance> col) {
    DefaultCategoryDataset datasetInProcess = new DefaultCategoryDataset();
    int i = 0;

    for (NodeInstance instance : col) {
    }
    // Makes createChart use the green, yellow and red cycle.
    this.setModus(this.strLoomNodeInstance);
    return datasetInProcess;
  }

  private DefaultCategoryDataset createDefaultCategoryDatasetForStringLongMap(
      SortedSet<StringLongMap> col) {
    DefaultCategoryDataset datasetInProcess = new DefaultCategoryDataset();
    int i = 0;
    for (StringLongMap slm : col) {
      Long countGes = slm.getNumber();
      String editorName = slm.getName();
      // One series, "Gesamt", with one bar per name, whose height is that entry's number.
      datasetInProcess.addValue(countGes, "Gesamt", editorName);
    }
    return datasetInProcess;
  }

  private DefaultCategoryDataset createDefaultCategoryDatasetForTasksPerEditorHelper(
      SortedSet<TasksPerEditorHelper> col) {
    DefaultCategoryDataset datasetInProcess = new DefaultCategoryDataset();
    int i = 0;
    for (TasksPerEditorHelper hoNodeInstance : col) {
      Long offen = hoNodeInstance.getCountOpen();
      Long geschlossen = hoNodeInstance.getCountClosed();
      String EditorName = hoNodeInstance.getName();
      // Two series per editor stack into one bar; for example, 3 open and 5 closed give a bar of
      // height 8 split into its two parts.
      datasetInProcess.addValue(offen, "Open", EditorName);
      datasetInProcess.addValue(geschlossen, "Closed", EditorName);
    }
    // Makes createChart use the red and blue branch.
    this.setModus(this.strEditorsPerTask);
    return datasetInProcess;
  }

  public String getModus() {
    return modus;
  }

  public void setModus(String modus) {
    this.modus = modus;
  }

}
