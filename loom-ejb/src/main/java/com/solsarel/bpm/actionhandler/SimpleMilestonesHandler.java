/*
 * Stretches or shrinks the planned durations of open process nodes so that milestone nodes can
 * still be reached by their configured dates. execute records the current node's elapsed time,
 * runs CPM, reads candidate paths from a text file, ranks them and hands each to
 * recalculateDuration. That method scales node durations by one percentage per milestone date. CPM
 * is recalculated at the start, after each adjusted milestone and at the end, so later steps see
 * updated timings.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMPDHelper;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.calendar.BusinessCalendar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class SimpleMilestonesHandler implements ActionHandler{

	private static final long serialVersionUID = 1487484848269256079L;
	
	private IdentityManager identityManager;

	private Context jndiContext;


	/**
	 * Logger of the class
	 */
	private static final Log logger = LogFactory.getLog(CPMPDHelper.class);
	
	/**
	 * Filepath to the file with the milestone paths
	 */
	private String path;
	/**
	 * Comma-separated date entries; the first field of each path row is a zero-based index into
	 * this list, and entries may hold process variables resolved before parsing.
	 */
	private String dates;

	/**
	 * Pattern for SimpleDateFormat, resolved against process variables in execute before the
	 * milestone dates are parsed with it.
	 */
	private String dateformat;
	
	
	public void execute(ExecutionContext executionContext) throws Exception {
		ProcessInstance pi = executionContext.getProcessInstance();
		ContextInstance ci = executionContext.getContextInstance();
		Map<String, String> vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());
		jndiContext = JNDIHelper.getJNDIContext(executionContext);
		identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		CalendarProfil cp = identityManager.getCurrentClient().getCalendarProfil();
		ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);

		dateformat = VariablesHelper.replaceVariablesFromProperties(dateformat, ci, vm);
		List<CPMNode> alNodes = pi.getAllNodes();

		NodeInstance curNodeInst = executionContext.getNodeInstance();
		// The current node's duration becomes the business-calendar time from its real start until
		// now, so the CPM run below works with the actual elapsed time.
		curNodeInst.setDuration(BusinessCalendar.calculateDuration(curNodeInst.getRealStart(), Calendar.getInstance(), cp));
		
		processInstanceManager.calculateCPM(executionContext.getProcessInstance().getId());
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
		String dateList[] = dates.split(",");
		
		List<List> possiblePaths = new ArrayList<List>();
		
		BufferedReader in = new BufferedReader(new FileReader(path));
		String row = null;
		//reading paths from file
		while ((row = in.readLine()) != null) {
			// Lines starting with "#" in the path file are comments. Every other non-blank line is one path:
			// a milestone index followed by node names.
			if(!row.startsWith("#") && !row.trim().isEmpty()){
				logger.info("Reading Path: "+row);
				List<String> pathObj = createPathObject(row,dateList);
				// A path is kept only if its date entry still yields a non-empty string after
				// variable substitution.
				if(!VariablesHelper.replaceVariablesFromProperties((pathObj.get(0)).toString(), ci, vm).isEmpty()){
					possiblePaths.add(pathObj);
				}
			}
		}
		in.close();
		
		if(possiblePaths.size() > 0){
			List<List> lengthSortedPaths = new ArrayList<List>();
			int durCount = 0;
			List<Integer> durations = new ArrayList<Integer>();
			//get all durations from paths
			for(List path : possiblePaths){
				// Each node whose name matches a path entry adds its duration, ignoring case and a
				// "$" marker; the date and index entries take part in this comparison too. The
				// total is appended as the path's last element, which the ordering step reads
				// back.
				for(CPMNode node : alNodes){
					for(Object object : path){
						if(((node.getName()).toString()).equalsIgnoreCase((object.toString()).replace("$", ""))){
							durCount += node.getDuration();
						}
					}
				}
				durations.add(durCount);
				path.add(durCount);
				durCount = 0;
			}
			
			List<Integer> sortedDurations =  new ArrayList<Integer>();
			boolean sort = true;
			//get maximum to minimum durations
			while(sort){
				// Sorts durations from largest to smallest by recording the maximum and removing
				// one occurrence of it per round; for example [5, 9, 5] gives [9, 5, 5] and leaves
				// durations empty.
				if(durations.size() < 1){
					sort = false;
				}else{
					sortedDurations.add( Integer.parseInt(((Collections.max(durations)).toString())) );
					int dur = Integer.parseInt(((Collections.max(durations)).toString()));
					for(Integer integer : durations){
						if(integer.intValue() == dur){
							durations.remove(integer);
							break;
						}
					}
				}
			}
			
			
			// Orders paths by descending total, read from their last element; paths with equal
			// totals are added together in file order, and the contains check stops a repeated
			// total from adding them twice.
			for(int i : sortedDurations){
				for(List path : possiblePaths){
					if(i == Integer.parseInt((path.get(path.size()-1)).toString())){
						if(!lengthSortedPaths.contains(path)){
							lengthSortedPaths.add(path);
						}
					}
				}
			}
			
			List<List> lengthAndMSSortedPaths = new ArrayList<List>();
			int ms = 0;
			boolean revert = true;
			int pathCount = 0;
			// create list of paths which are sorted by milestones
			while(revert){
				// Each pass collects the paths whose milestone index equals ms; when pathCount
				// reaches the list size at the start of the next pass, ms moves up by one. Passes
				// cover ms from 0 to dateList.length, so paths end up grouped by ascending
				// milestone index and by descending total within a group.
				for(List path : lengthSortedPaths){
					if(pathCount >= lengthSortedPaths.size()){
						ms = ms +1;
						pathCount = 0;
					}
					if(Integer.parseInt((path.get(1)).toString()) == ms){
						lengthAndMSSortedPaths.add(path);
					}
					pathCount = pathCount +1;
				}
				if(ms >= dateList.length){
					revert = false;
				}
			}
			
			String msDate = "";
			List<String> calculatedList = new ArrayList<String>();
			double savePercent = 0.0;
			int count = 0;
			//l.minutes = duration.minutes * retDurPercent / 100
			for(List path : lengthAndMSSortedPaths){
				//ms date is from the first (nearest) path
				if(count == 0){
					msDate = (path.get(0)).toString();
				}
				if(!VariablesHelper.replaceVariablesFromProperties((path.get(0)).toString(), ci, vm).isEmpty()){
					// A new date entry starts a new milestone group, so the list of already scaled
					// nodes and the stored percentage are reset before this path is handled.
					if(!msDate.equalsIgnoreCase((path.get(0)).toString())){
						calculatedList.clear();
						msDate = (path.get(0)).toString();
						savePercent = 0.0;
					}
					savePercent = recalculateDuration(path, sdf.parse(VariablesHelper.replaceVariablesFromProperties((path.get(0)).toString(), ci, vm)), processInstanceManager, curNodeInst, cp, pi, alNodes, calculatedList, savePercent, executionContext);
				}
				count++;
			}
			
			
			processInstanceManager.calculateCPM(executionContext.getProcessInstance().getId());
		}	
		
	}
	
	/**
	 * Turns one file row into a path list: the first field selects an entry from dates and is also
	 * kept as the second element, and the remaining fields follow as node names. For the row
	 * "1,A,$M" and dates ["X","Y"] the result is [Y, 1, A, $M]; an index outside dates throws.
	 */
	public List<String> createPathObject(String milestones, String[] dates){
		List<String> curList = new ArrayList<String>();
		String curPath[] = milestones.split(",");
		for(int cp = 0; cp < curPath.length; cp++){
			if(cp == 0){
				curList.add(dates[Integer.parseInt(curPath[cp])]);
				curList.add(curPath[cp]);
			}else{
				curList.add(curPath[cp]);
			}
		}
		
		
		return curList;
	}
	
	public double recalculateDuration(List<?> path, Date msdate, ProcessInstanceManager processInstanceManager, NodeInstance curNodeInstance, CalendarProfil cp, ProcessInstance pi, List<CPMNode> alNodes, List<String> calculatedList, double savePercent, ExecutionContext executionContext){
		// Counting starts from the current node's defined duration in minutes. A plain entry adds
		// the first uncompleted node with exactly that name; an entry containing "$" marks a
		// milestone and is matched case-insensitively without the marker.
		int sumdur = BusinessCalendar.convertDateNumberToMinutes(curNodeInstance.getNode().getDuration());
		for(Object nodeName : path){
			String curNodeName = nodeName.toString();
			for(CPMNode cpmNode : alNodes){
				if(cpmNode.getName().equals(curNodeName) && !cpmNode.isCompleted()) {
					sumdur = sumdur + BusinessCalendar.convertDateNumberToMinutes(cpmNode.getDuration());
					logger.info("### Found node " + cpmNode.getName() + " with following Duration: " + cpmNode.getDuration() + " ###");
					break;
				}else if(curNodeName.indexOf("$") > -1 && cpmNode.getName().equalsIgnoreCase(curNodeName.replace("$", "")) && !cpmNode.isCompleted()){
					sumdur = sumdur + BusinessCalendar.convertDateNumberToMinutes(cpmNode.getDuration());
					logger.info("### Found Milestone " + cpmNode.getName() + " with following Duration: " + cpmNode.getDuration() + " ###");
					// Durations are rescaled only when now plus the summed minutes on the business
					// calendar passes the milestone date; otherwise the else branch just logs.
					if(BusinessCalendar.addDuration(Calendar.getInstance(), BusinessCalendar.convertMinutesToDateNumber(sumdur), cp).getTime().after(msdate) ){
						
							logger.info("### Milestone " + cpmNode.getName() + ": Latest ending " + BusinessCalendar.addDuration(curNodeInstance.getRealStart(), BusinessCalendar.convertMinutesToDateNumber(sumdur), cp).getTime().toString() + " Milestone " + msdate.toString() + " ###");
							logger.info("### Calculationg new durations ...###");
							
							Calendar end = Calendar.getInstance();
							end.setTime(msdate);
							
							int calcDur = BusinessCalendar.calculateDuration(curNodeInstance.getRealStart(),end, cp);
							
							logger.info(curNodeInstance.getRealStart().getTime().toString());
							int calcDurInMin = BusinessCalendar.convertDateNumberToMinutes(calcDur);
							int realDurInMin = sumdur;
							
							// Percentage of the planned minutes that fit between the current
							// node's real start and the milestone date: 300 available minutes
							// against 400 planned gives 75.0. Only the first percentage in a group
							// is stored, so later paths of that milestone reuse it.
							double percent = (calcDurInMin / (realDurInMin / 100.0));
							
							if(savePercent == 0.0){
								savePercent = percent;
							}
							
							logger.info("#### Real duration in minutes: " + Integer.toString(realDurInMin) + " ####");
							logger.info("#### Calculated duration in minutes: " + Integer.toString(calcDurInMin) + " ####");
							logger.info("#### In Percent: " + Double.toString(savePercent) + " ####");
							
							// Each path node not yet scaled in this group has its minutes
							// multiplied by savePercent / 100, so 120 minutes at 75.0 become 90.
							// The node being executed is only recorded in calculatedList, not
							// changed.
							for(Object nodeToFind : path){
							
								String pathNodeName = nodeToFind.toString();
		
								if(!calculatedList.contains(pathNodeName.replace("$", ""))){
								
									for(CPMNode cpmNode2 : alNodes){
										
										if(cpmNode2.getName().equalsIgnoreCase(pathNodeName) && !cpmNode2.isCompleted()){
											int origDurInMin = BusinessCalendar.convertDateNumberToMinutes(cpmNode2.getDuration());
											int newDur = BusinessCalendar.convertMinutesToDateNumber((int)Math.round((origDurInMin / 100.0) * savePercent));		
											if(!cpmNode2.getName().equalsIgnoreCase(executionContext.getNode().getName())){
												cpmNode2.setDuration(newDur);
												logger.info("#### Setting duration of activity " + cpmNode2.getName() + " to " + Integer.toString(newDur) + " ####");
											}
											calculatedList.add(cpmNode2.getName());
											break;
										}else if(pathNodeName.indexOf("$") > -1 && cpmNode2.getName().equalsIgnoreCase(pathNodeName.replace("$", "")) && !cpmNode2.isCompleted()){
											
											// Scaling the milestone node itself ends the inner
											// search and reruns CPM so the new durations take
											// effect.
											int origDurInMin = BusinessCalendar.convertDateNumberToMinutes(cpmNode2.getDuration());
											int newDur = BusinessCalendar.convertMinutesToDateNumber((int)Math.round((origDurInMin / 100.0) * savePercent));
											cpmNode2.setDuration(newDur);
											logger.info("#### Setting duration of activity " + cpmNode2.getName() + " to " + Integer.toString(newDur) + " ####");
											logger.info("#### Finished setting new Durations at " + cpmNode2.getName() + " ####"); 
											calculatedList.add(cpmNode2.getName());
											processInstanceManager.calculateCPM(pi.getId());
											break;
										}
							
									}
								}
							}
							
					
					}else{
						logger.info("### No need to calculate for " + cpmNode.getName() +"! calculated end: " + BusinessCalendar.addDuration(Calendar.getInstance(), BusinessCalendar.convertMinutesToDateNumber(sumdur), cp).getTime().toString() + " Milestone: " + msdate.toString() + " ###");
						logger.info("### SumDur in Minutes: " + Integer.toString(sumdur) + " Dur in Duration: " + Integer.toString(BusinessCalendar.convertMinutesToDateNumber(sumdur)) + " ###");
					}
				}
			}
		}
		
		return savePercent;
	}
	
}
