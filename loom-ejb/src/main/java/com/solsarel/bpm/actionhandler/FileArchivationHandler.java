/*
 * Moves matching files from a source directory into an archive directory, after resolving the
 * source, target and file name against the process variables. The files are picked by find, which
 * checks each direct entry of the source with a substring test. Each file is copied with its
 * modification date kept and is then deleted. When version is set, checkForExistence picks a free
 * numbered name instead of overwriting a file of the same name.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.VariablesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Move documents from a location to an achive with an given name
 */

public class FileArchivationHandler implements ActionHandler{

	private static final long serialVersionUID = 387278775948030433L;

	private String source; // Quelle
	private String target; // Ziel
	private String fileName; // Name des Dokumentes
	private boolean version; // Namensvergabe

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());
		// The resolved values are kept in locals, so the configured fields keep their references
		// for a later call of the same instance.
		String source  = VariablesHelper.replaceVariablesFromProperties(this.source, executionContext.getProcessInstance().getContextInstance(), variablesMap);
		String target  = VariablesHelper.replaceVariablesFromProperties(this.target, executionContext.getProcessInstance().getContextInstance(), variablesMap);
		String fileName  = VariablesHelper.replaceVariablesFromProperties(this.fileName, executionContext.getProcessInstance().getContextInstance(), variablesMap);

		// An empty resolved file name means no files are touched at all, and the target directory
		// is not created either.
		if(!StringUtils.isEmpty(fileName)){
			File directory = new File(target);
			if(!directory.exists())
				directory.mkdirs();
			
			for(File file : this.find(source, fileName)){
				if(version)
					FileUtils.copyFile(file, checkForExistence(file, 1, target), true);
				else
					FileUtils.copyFile(file, new File(target + "/" + file.getName()), true);
				// The original is deleted only after the copy returns, because a failing copy
				// throws and leaves the loop first.
				file.delete();
			}
		}
	}

	public static File checkForExistence(File file,int counter, String target){
		// Markers of one digit such as "(3)" are stripped, and the parts before the last dot are
		// joined without dots. For example "report.v2.pdf" with counter 1 gives "reportv2(1).pdf",
		// or "reportv2(2).pdf" if that file already exists.
		String[] splitName = (file.getName().replaceAll("\\(\\d\\)", "")).split("\\.");
		String newName = "";
		for(int e=0; e<splitName.length - 1; e++)
			newName += splitName[e];

		File newFile  = new File(target + "/" +  newName + "(" + counter + ")." + splitName[splitName.length-1]);
		while(newFile.exists()){
			counter++;
			newFile  = new File(target + "/" +  newName + "(" + counter + ")." + splitName[splitName.length-1]);
		}
		return newFile;
	}

	public List<File> find(String start, String regex){
		List<File> files = new ArrayList<File>();
		File dir = new File(start);
		File[] fileArray = dir.listFiles();

		// Only the direct entries of the start directory are checked; subdirectories are not
		// searched.
		for(File file : fileArray)
			if(match(file.getName(),regex))
				files.add(file);

		return files;
	}

	// matches if the file name contains the pattern or the pattern is "*"
	private static boolean match(String fileName, String regex){
		// The pattern is a plain substring, not a regular expression, so "inv" matches both
		// "invoice.pdf" and "old_inv.txt".
		if(fileName.contains(regex))
			return true;
		else if(regex.equals("*"))
			return true;
		else 
			return false ;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String file) {
		this.fileName = file;
	}

}
