/*
 * Serves as the base for rendered reports: it keeps the output size, title, axis labels, title
 * font, a 3D flag, a category dataset and the JFreeChart built from it, and encodes that chart as
 * PNG. Subclasses fill the dataset in setDataContainer and build chart in createChart; each writer
 * builds the chart on first use when none exists yet. Once a chart exists, changing size, headline
 * or an axis label rebuilds it at once, while a font change only takes effect on the next
 * byte-array write.
 */
package com.solsarel.util.reporting;

import com.solsarel.pmon.ReportingDataContainer;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;

public abstract class Chart {

	private Log logger = LogFactory.getLog(getClass());
	
	public static final Integer DEFAULT_WIDTH = new Integer(600);
	public static final Integer DEFAULT_HEIGHT = new Integer(400);
	
	private Font font = new Font("Arial", Font.PLAIN, 12);
	private boolean is3D = false;
	
	/**
	 * Overwritten by the constructor with DEFAULT_WIDTH and DEFAULT_HEIGHT, so a new chart starts
	 * at 600 by 400.
	 */
	private Integer width = 840;
	private Integer height = 640;

	private String headline;
	
	private String strXDescription;
	
	private String strYDescription;
	
	protected CategoryDataset dataset;
	
	protected JFreeChart chart;
	
	
	/**
	 * @return the is3D
	 */
	public boolean is3D() {
		return is3D;
	}

	/**
	 * @param is3DGot the is3D to set
	 */
	public void set3D(boolean is3DGot) {
		this.is3D = is3DGot;
	}

	public void writeChart(OutputStream osGot) throws IOException{
		
		if(chart == null){
			createChart();
		}
		ChartUtilities.writeChartAsPNG(osGot, chart, getWindowWidth(), getWindowHeight());
	}
	
	public byte[] writeChart(){
	
		byte[] png=null;
		if(chart == null){
			createChart();
		}
		
		// The font is applied to the title on every byte-array write, so setFont needs no rebuild;
		// the stream variant above does not do this.
		chart.getTitle().setFont(getFont());
		
		try {
			png= ChartUtilities.encodeAsPNG(this.chart
					.createBufferedImage(getWindowWidth(), getWindowHeight()));
		} catch (IOException e) {
			// An encoding failure is only logged, and the method then returns null.
			logger.warn(e);
		}
		
		return png;
	}
	
	/**
	 * Write the <tt>String</tt>-Array (in Hex ) to colorize this <i>renderer</i>
	 * @param liRGB
	 * @return
	 */
	public byte[] writeChartWithColor(List<String> liRGB){
			
			byte[] png=null;

			if(chart == null){
				createChart();
			}
			{
				CategoryPlot plot = null;

					if(chart.getPlot().getClass().isAssignableFrom(CategoryPlot.class)){
						plot = (CategoryPlot)chart.getPlot();
					}
				CategoryItemRenderer renderer = plot.getRendererForDataset(dataset);
				// Expects one six-digit hex string per dataset row, read as red, green and blue
				// pairs: "FF8000" gives 255, 128, 0 for that row's item labels.
				for(int i=0;i < dataset.getRowKeys().size() ;i++){
					String strRGB = liRGB.get(i);
					Integer iRed= Integer.valueOf(strRGB.substring(0,2),16);
					Integer iGreen= Integer.valueOf(strRGB.substring(2,4),16);
					Integer iBlue= Integer.valueOf(strRGB.substring(4,6),16);
					renderer.setSeriesItemLabelPaint(i, new Color(iRed, iGreen, iBlue));
				}
				
		}
			try {
				png= ChartUtilities.encodeAsPNG(this.chart
						.createBufferedImage(getWindowWidth(), getWindowHeight()));
			} catch (IOException e) {
				logger.warn(e);
			}
		return png;
	}

	public Chart() {
		
		setWindowHeight(DEFAULT_HEIGHT);
		setWindowWidth(DEFAULT_WIDTH);
	}
	
	public final Integer getWindowHeight() {
			
		return height;
	}
	
	public final void setWindowHeight(int height) {
		
		this.height = height;
		
		if(chart != null){
			createChart();
		}
	}
	
	public final Integer getWindowWidth() {
		
		return width;
		
	}
	
	public final void setWindowWidth(int width) {
		
		this.width = width;
		
		if(chart != null){
			createChart();
		}
		
	}
	
	public String getHeadline() {
		
		return headline;
	}
	
	public void setHeadline(String headlineGot) {
		
		this.headline = headlineGot;
		
		if(chart != null){
			createChart();
		}
	}
	
	public String getXDescription() {
		return strXDescription;
	}

	public void setXDescription(String strXDescription) {
		this.strXDescription = strXDescription;
		if(chart != null){
			createChart();
		}
	}

	public String getYDescription() {
		return strYDescription;
	}

	public void setYDescription(String strYDescription) {
		this.strYDescription = strYDescription;
		if(chart != null){
			createChart();
		}
	}

	// Begrenzung der Werte; größere Werte werden ignoriert.
	public void setWindowSize(String strWidth, String strHeight){
		
		if(strWidth != null){
			int iWidth = Integer.parseInt(strWidth);
			// A width above 4000 or a height above 2000 is dropped and the current value kept; a
			// null argument also leaves that side unchanged, while non-numeric text makes parseInt
			// throw.
			if(iWidth <= 4000){
				setWindowWidth(iWidth);
			}
		}
		
		if(strHeight != null){
			int iHeight = Integer.parseInt(strHeight);
			if(iHeight <= 2000){
				setWindowHeight(iHeight);
			}
		}
	}
	
	/**
	 * Implementations must assign chart, since the writers use it right after calling this.
	 */
	protected abstract void createChart();
	public abstract void setDataContainer(SortedSet<ReportingDataContainer> sortedSet);
	
	/**
	 * @return the font
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * @param font the font to set
	 */
	public void setFont(Font font) {
		this.font = font;
	}
}
