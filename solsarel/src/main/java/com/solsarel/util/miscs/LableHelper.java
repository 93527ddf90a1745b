/*
 * Generates a sorted label properties file for the entity classes listed in
 * ReflectionHelper.setManagedEntities. getLable runs four steps in a fixed order: collect keys,
 * replace each with a matching line from an existing resources file, sort, and write one entry per
 * line.
 */
package com.solsarel.util.miscs;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.hibernate.BeanPropertie;
import com.solsarel.util.hibernate.ReflectionHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LableHelper {

	private Log logger = LogFactory.getLog(this.getClass());

	private static LableHelper instance = null;

	public static final LableHelper getInstance(){
		if (instance == null){
			instance = new LableHelper();
		}

		return instance;
	}

	public final void getLable(){
		// Get Properties
		Set<String> setProps = getAllPropertiesKeys();
		logger.warn("Properties Got");

		// Compare Properties
		Set<String> setPropsComp = compareProperties(setProps);
		logger.warn("Properties Compared");

		// Order the Properties
		Set<String> setPropsOrd = orderLables(setPropsComp);
		logger.warn("Properties Ordered");

		// Write the Properties
		writeLableToFile(setPropsOrd);
		logger.warn("Properties Written");
	}

	@SuppressWarnings({ "unchecked", "unchecked" })
	private final Set<String> getAllPropertiesKeys(){
		// The return value is discarded; the loop then reads the static setManagedEntities.
		ReflectionHelper.getInstance();
		Set<String> setProps = new HashSet<String>();
		for (Iterator iter = ReflectionHelper.setManagedEntities.iterator(); iter.hasNext();) {
			Class classGot = (Class) iter.next();
			String strClassName= classGot.getName();
			String strKey = strClassName;
			// The bare class name goes in without "=", so it has no value part.
			setProps.add(strKey);
			for (BeanPropertie propertie : com.solsarel.util.hibernate.BeanPropertie.findAllBeanProperties(classGot)) {
				String strPropertieName = propertie.getPropertieName();
				strKey = strClassName+"."+strPropertieName;
				// For class com.x.Foo with property name this gives "com.x.Foo.name=name".
				String strKeyVal = strKey+"="+strPropertieName;
				setProps.add(strKeyVal);
			}
		}
		return setProps;
	}

	private final Set<String> orderLables(Set<String> setLableGot){
		Set<String> setLables = new LinkedHashSet<String>();
		// Sorting uses String natural order, which is case-sensitive, and the LinkedHashSet keeps
		// that sorted order for writing.
		String[] arLables = setLableGot.toArray(new String[0]);
		Arrays.sort(arLables);
		setLables.addAll(Arrays.asList(arLables));
		return setLables;
	}

	/**
	 * Reads the file from its start for each key, so a key finds its line wherever it stands.
	 */
	private final Set<String> compareProperties(Set<String> setPropsGot){
		Set<String> setProps = new HashSet<String>();
    	try {
			for (Iterator<?> iter = setPropsGot.iterator(); iter.hasNext();) {
				boolean bBreak = false;
				String strProp = (String) iter.next();
				// Index 0 is the key; for a bare class name entry it is the whole string.
				String[] arKeyGot = strProp.split("=");
				// The file is reopened for every generated key, so each search starts at its first
				// line.
				FileReader fr = new FileReader ("C:/ApplicationResources_de.properties");
				BufferedReader br = new BufferedReader(fr);
				while (true) {
					String strLine = br.readLine();
					// At end of file arKey keeps these placeholder values, and the null check
					// below then ends the loop.
					String[] arKey = new String[]{"1","2"};
					if (strLine != null){
						arKey = strLine.split("=");
					}
					// Keys match case-insensitively, and the file's whole line, value included,
					// replaces the generated entry.
					if(arKey[0].equalsIgnoreCase(arKeyGot[0])){
						setProps.add(strLine);
						bBreak = true;
						break;
					}else if(strLine == null){
						break;
					}
				}
				br.close();
				// With no matching line, the generated entry is kept unchanged.
				if (!bBreak){
					setProps.add(strProp);
				}
			}
    	}catch(FileNotFoundException e){
    		LogFactory.getLog(ReflectionHelper.class).warn(ExceptionLogHelper.formatException(e), e);
    	}catch(IOException e){
    		LogFactory.getLog(ReflectionHelper.class).warn(ExceptionLogHelper.formatException(e), e);
    	}
		return setProps;
	}

	private final void writeLableToFile(Set<String> setLableGot){
		try{
			// Writes each label followed by "\n" and replaces any earlier content of the file.
			FileWriter fw = new FileWriter ("C:/ApplicationTest.properties");
			for (Iterator iter = setLableGot.iterator(); iter.hasNext();) {
				String strLable = (String) iter.next();
				fw.write(strLable + "\n");
			}
			fw.close();
		}catch(IOException e){
			LogFactory.getLog(ReflectionHelper.class).warn(ExceptionLogHelper.formatException(e), e);
		}
	}

}
