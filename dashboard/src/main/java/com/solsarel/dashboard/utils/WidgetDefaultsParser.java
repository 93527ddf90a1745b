package com.solsarel.dashboard.utils;

import com.solsarel.dashboard.dto.VariableDTO;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WidgetDefaultsParser {
	
	private static final String FIELD_DELIMITER = "@FD@";
	private static final String TITLE_DELIMITER = "@TD@";
	private static final String FIELD_VARIABLES_BLOCK = "variablesBlock";
	private static final String ROW_DELIMITER = "@RD@";
	private static final String SECTION_DELIMITER = "@SD@";
	private static final String VALUE_DELIMITER = "@VD@";
	private static final String NOT_SET = "-";
	
	public static VariableDTO[] parseVariables(String defaults){
		VariableDTO[] res = new VariableDTO[0];
		if(StringUtils.isNotBlank(defaults)){                           /**Берется строка defaults и запускается функция splitDefaults*/
			String varBlock = null;
			List<Map.Entry<String, String>> list = splitDefaults(defaults);     /**Сформировали список пар-> Entry <Key , Value>*/	
			for (Map.Entry<String, String> paar : list) {                   /**Проверяем , если есть paar с key=variablesBlock , то*/               
				if(paar.getKey().equals(FIELD_VARIABLES_BLOCK)){
					// If several entries qualify, the last one wins.
					varBlock = paar.getValue();                         /**varBlock получается равным полю paar'a с ключем variablesBlock */
				}
			}
			if(varBlock != null && !varBlock.isEmpty()){
				List<VariableDTO> vars = splitVariablesBlock(varBlock);
				res = vars.toArray(res);
			}
		}
		return res;
	}

	private static List<Map.Entry<String, String>> splitDefaults(String defaults){
		List<Map.Entry<String, String>> result = new ArrayList<>();
		String[] fields = defaults.split(FIELD_DELIMITER);          /**Сначала все по @FD@ разгребаем*/
		for (String field : fields) {                               /*если не равен двум, то если равен одному, то */         
			String[] split = field.split(TITLE_DELIMITER);
			// A field with no @TD@ is treated as the variables block; fields with more than two
			// parts are ignored.
			if(split.length == 2 ){
				Map.Entry<String, String> paar = new AbstractMap.SimpleEntry<String,String>(split[0], split[1]);
				result.add(paar);                                   /**Пара key value добавляется в лист*/
			}else if(split.length == 1 ){ 
				Map.Entry<String, String> paar = new AbstractMap.SimpleEntry<String,String>(FIELD_VARIABLES_BLOCK, split[0]);
				result.add(paar);                                   /**Пара variablesBlock value добавляется в лист*/
			}
			
		}
		return result;                                              /**По идее результат работы - возвращаемый лист эдакий*/
	}
	
	private static List<VariableDTO> splitVariablesBlock(String block){
		List<VariableDTO> variableDtoList = new ArrayList<>();		/*Создаем новый лист с варийебл дто*/
		String[] rowsArray = block.split(ROW_DELIMITER);
		for (String row : rowsArray) {
			String[] sections = row.split(SECTION_DELIMITER);
			VariableDTO dto = new VariableDTO();
			for (String section : sections) {
				String[] items = section.split(VALUE_DELIMITER);
				// A section such as "Value@VD@" splits into one item, because trailing empties are
				// dropped, and is skipped.
				if(items.length == 2){
					String itemName = items[0];                       
					String itemValue = items[1];
					// "-" marks an unset item and becomes an empty string; an unset Type is
					// left unassigned.
					if (itemValue.equals(NOT_SET)) {
						itemValue = "";
					}
					if(itemName.equals("Name")){
						dto.setName(itemValue);
					}
					if(itemName.equals("Type") && !itemValue.isEmpty()){
						dto.setType(Integer.parseInt(itemValue));
					}
					if(itemName.equals("Value")){
						dto.setValue(itemValue);
					}
				}
			}
			variableDtoList.add(dto);
		}
		return variableDtoList;
	}

}
