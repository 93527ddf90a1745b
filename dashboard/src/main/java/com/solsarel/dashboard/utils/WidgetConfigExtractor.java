/*
 * Reads a widget's query and splits its configuration fields into a title and a list of variables.
 * A caller constructs it, calls extract(), then reads the results through the getters. Fields are
 * comma-separated "name:value" pairs. Inside variablesBlock, rows are split by @RD@, sections by
 * @SD@, and names from values by @VD@.
 */
package com.solsarel.dashboard.utils;

import com.solsarel.dashboard.dto.FilterDTO;
import com.solsarel.dashboard.dto.VariableDTO;
import com.solsarel.dashboard.entities.VirtualWidget;
import com.solsarel.dashboard.entities.WidgetConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigExtractor {
	
	private String title;
	private String query;
	private FilterDTO[] filters;
	private VariableDTO[] variables;
	private VirtualWidget widget;
	private WidgetConfiguration wc;

	/**
	 * Both arrays start out empty, so the getters return empty arrays rather than null before
	 * extract() runs or when no title is found.
	 */
	public WidgetConfigExtractor(VirtualWidget widget, WidgetConfiguration wc) {
		this.widget = widget;
		this.wc = wc;
		variables = new VariableDTO[0];
		filters = new FilterDTO[0];
	}
	
	public void extract(){
		query = widget.getQuery();
				
		String fields = wc.getFields();  /**Получаем все поля из виджет конфигурации*/
		// Commas inside the variables block are written as the <{<[COMMA]>}> token, so this split
		// leaves the block whole.
		String[] split = fields.split(",");
		String titleStr = null;      
		String varBlockStr = null;
		for (String field : split) {
			if(field.trim().startsWith("title")){ /** Если встречаются поля title и variablesBlock*/
				titleStr = field.trim();
			}else if(field.trim().startsWith("variablesBlock")){ 
				varBlockStr = field.trim();
			}
		}
	
		// Variables are parsed only when a title field exists; without one, variables keeps its
		// earlier value.
		if(titleStr != null){                          /**Если titleStr не null, тогда */
			List<VariableDTO> vars = new ArrayList<>();
			title = titleStr.substring(titleStr.indexOf(":") + 1); /**Заголовок в конфигурации*/
			// The check indexOf(":") > 0 requires a colon after at least one character, as in
			// "variablesBlock:...".
			if(varBlockStr != null && varBlockStr.indexOf(":") > 0 ){ /**Непустая строка и значение после variablesBlock есть */
				String block = varBlockStr.substring(varBlockStr.indexOf(":") + 1); /**Формируем строку block из значения после ':'*/
				if(!block.isEmpty()){
					while(block.indexOf("<{<[COMMA]>}>") > -1 ){   /** В block строка <{<[COMMA]>}> заменяется на запятую*/
						int index = block.indexOf("<{<[COMMA]>}>");
						// for example "a<{<[COMMA]>}>b" becomes "a,b".
						block = block.substring(0, index) + "," + block.substring(index + "<{<[COMMA]>}>".length());
					}
					String[] rows=block.split("@RD@");
					for (String row : rows) {
						VariableDTO varDto = new VariableDTO();
						String[] lines = row.split("@SD@");
						for (String line : lines) {
							// Adding 4 skips the four-character @VD@ marker. For example,
							// "Name@VD@x" yields "x".
							String val = line.substring(line.indexOf("@VD@") + 4);
							if(line.startsWith("Name")){
								varDto.setName(val);
							}else if(line.startsWith("Type")){
								// Integer.parseInt throws NumberFormatException when the Type
								// value is not a number.
								varDto.setType(Integer.parseInt(val));
							}else if(line.startsWith("Value")){
								varDto.setValue(val);
							}
						}
						vars.add(varDto);
					}	
				}
			
			}
				
			// Given the empty array, toArray allocates a new array sized to vars. For example,
			// "title:Sales,variablesBlock:Name@VD@x@SD@Type@VD@1" gives one variable, with name x
			// and type 1.
			variables = vars.toArray(variables);
		}
		
		
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public FilterDTO[] getFilters() {
		return filters;
	}

	public void setFilters(FilterDTO[] filters) {
		this.filters = filters;
	}

	public VariableDTO[] getVariables() {
		return variables;
	}

	public void setVariables(VariableDTO[] variables) {
		this.variables = variables;
	}

}
