/*
 * Checks that a process instance holds the documents a step requires before it may go on, and
 * otherwise throws a GenericException that names what is missing or of the wrong type. execute
 * gathers every document from the instance's folder tree, and also from sub-process folders when
 * main-process storage is set to both read and write. It can narrow them to the current node and
 * its tasks, then tests them against comma-separated regex patterns and an allowed extension list.
 * Each test leaves a [label, status] pair in one list, and a final pass over that list decides the
 * outcome and fills the exception parameters.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.regex.Pattern;

import javax.naming.Context;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * MandatoryDocumentHandler with features for checking the validity of a file on the types and names
 */
public class MandatoryDocumentHandler implements ActionHandler
{
	private static final long serialVersionUID = 262429195337576283L;
	
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * Comma-separated regex fragments that the documents must satisfy; checkValid defines how one
	 * fragment is matched.
	 */
	private String pattern = "";
	/**
	 * Comma-separated allowed extensions, compared in lower case; blank means any extension
	 * passes.
	 */
	private String fileType = "";
	/**
	 * Scratch flag shared by the steps of execute: it holds each pattern comparison and later the
	 * overall verdict.
	 */
	private boolean valid = false;
	private boolean description = true;  			//compare with descriptions
	private boolean caseSensitive = false;			// case sensitive?
	/**
	 * When true, a pattern fails as soon as any one document misses it, so every document must
	 * match every pattern; otherwise one matching document is enough.
	 */
	private boolean enforcePattern = false;			// has to match the description / patterns
	private boolean checkCurrentNode = false;		// check only documents in the current Node (and corresponding Tasks)
	
	
	
	@Override
	@SuppressWarnings("unchecked")
	public void execute(ExecutionContext executionContext) throws Exception
	{
		ProcessInstance pi = executionContext.getProcessInstance();
		List<Document> lDoc = new ArrayList<Document>();

		Queue<Folder> folders = new PriorityQueue<Folder>();
		folders.add(pi.getParentFolder());

		String mainStorage = DefaultConfiguration.getPropertyValue(
				"dms-mainprocess-storage", "false");
		
		// Only a value containing both write and read pulls in sub-process folders; the default
		// false keeps the search to this instance's own tree.
		if (mainStorage.contains("write") && mainStorage.contains("read"))
		{
			Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
			ProcessInstanceManager piManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);
			List<ProcessInstance> subPIs = piManager.getSubProcessInstances(pi);
			Queue<ProcessInstance> subPIsQueue = new PriorityQueue<ProcessInstance>();
			if (subPIs != null)
				subPIsQueue.addAll(subPIs);
			// Walks sub-processes transitively: each polled instance adds its folder and enqueues
			// its own children, so nested sub-processes at any depth are included.
			while (!subPIsQueue.isEmpty())
			{
				ProcessInstance one = subPIsQueue.poll();
				folders.add(one.getParentFolder());
				List<ProcessInstance> subSubs = piManager.getSubProcessInstances(one);
				if (subSubs != null)
					subPIsQueue.addAll(subSubs);
			}
		}

		// Each polled folder enqueues its subfolders, so documents at every depth of every
		// collected tree end up in lDoc.
		while (!folders.isEmpty())
		{
			Folder one = folders.poll();
			lDoc.addAll(one.getDocuments());
			folders.addAll(one.getFolders());
		}

		// filter by current node, if necessary
		if (this.checkCurrentNode)
		{
			if (lDoc != null && !lDoc.isEmpty())
			{
				List<Long> validNodeInstanceIds = new ArrayList<Long>();
				List<Long> validTaskInstanceIds = new ArrayList<Long>();
				// With no current node instance both id lists stay empty, and every document is
				// filtered out.
				NodeInstance currentNodeInstance = executionContext.getNodeInstance();
				if (currentNodeInstance != null)
				{
					validNodeInstanceIds.add(currentNodeInstance.getId());
					if (currentNodeInstance.getTaskInstances() != null)
					{
						for (org.jbpm.taskmgmt.exe.TaskInstance taskInstance : currentNodeInstance.getTaskInstances())
							validTaskInstanceIds.add(taskInstance.getId());
					}
				}
				
				List<Document> filtered = new ArrayList<Document>();
				
				// Documents with no parent, or with a parent that is neither a node instance nor a
				// task instance, are dropped.
				for (Document document : lDoc)
				{
					if (document.getDocumentParent() != null)
					{
						if (document.getDocumentParent() instanceof NodeInstance)
						{
							Long niId = ((NodeInstance) document.getDocumentParent()).getId();
							if (validNodeInstanceIds.contains(niId))
								filtered.add(document);
						}
						else if (document.getDocumentParent() instanceof org.jbpm.taskmgmt.exe.TaskInstance)
						{
							Long tiId = ((org.jbpm.taskmgmt.exe.TaskInstance) document.getDocumentParent()).getId();
							if (validTaskInstanceIds.contains(tiId))
								filtered.add(document);
						}
					}
				}
				
				lDoc = filtered;
			}
		}

		// split patterns at "," and add to array
		List<String[]> checks = new ArrayList<String[]>();
		// Example with pattern invoice,contract: checks becomes [invoice,false] and
		// [contract,false]; a document named invoice_2.pdf flips only the first to true, so
		// contract is reported as missing.
		if (!StringUtils.isEmpty(pattern))
		{
			if (StringUtils.contains(pattern, ","))
				{
					String[] split = pattern.split(",");
					for (int s = 0 ;s < split.length;s++)
					{
						if (!split[s].contains(","))
						checks.add(new String[]{split[s],"false"});
					}
				}						
			else
				checks.add(new String[]{pattern,"false"});
			// check each document against the patterns
			for (Document<?> document : lDoc)
			{							
				for (String[] patternArray : checks)
				{
					// A pattern already marked false! under enforcePattern stays failed; skipping
					// it keeps a later match from turning it back to true.
					if (patternArray[1].equals("false!")) continue;
						
				if (description)		//compare by description						
				{	
						// The text comment is tried first and the name only as a fallback, so
						// either one matching satisfies the pattern.
						valid = document.getTextComment() != null && checkValid(document.getTextComment(), patternArray[0]);
						if (!valid)	// if comment is not valid
							valid = checkValid(document.getName(), patternArray[0]);	// check document name
						if (valid)
							patternArray[1] = "true";						
				}
				else	//no comparison with description, check by filename only
				{										
						valid = checkValid(document.getName(), patternArray[0]);						
						if (valid)
							patternArray[1] = "true";
				}
				if (enforcePattern)
					if (!valid)
						patternArray[1] = "false!";	// mark enforced pattern as "false!"
				valid=false;
				} // end for
			} // end for						
		}// end if		
		else 	// handle case of no pattern given
		{
			// With no pattern, the only requirement is that at least one document exists, recorded
			// as the noPattern entry.
			if (lDoc.size()>0)
				checks.add(new String[]{"noPattern","true"});
			else
				checks.add(new String[]{"noPattern","false"});
		}
		
		if (StringUtils.isNotEmpty(fileType))
		{
			List<?> fileTypes = Arrays.asList(fileType.toLowerCase().split(","));
			
			for (Document<?> document : lDoc)
			{
				String extension = FilenameUtils.getExtension(document.getName());
				// Documents without an extension fail too, and each failing document adds its own
				// entry, so one bad extension can be listed more than once.
				if (StringUtils.isEmpty(extension) || !fileTypes.contains(extension.toLowerCase()))
					checks.add(new String[]{"invalidFileType:" + extension, "false"});
			}
			
		}
		// Entries still at true are skipped below; only those at false or false! can clear this
		// flag.
		valid = true;
		String documentString = "";
		String invalidFileTypes = "";
		for (String[] strings : checks)
		{
			if (!strings[1].equals("false") && !strings[1].equals("false!"))
				continue;
			
			if (!strings[0].equals("noPattern"))
			{
				if (strings[0].startsWith("invalidFileType"))
				{
					// substring(16) strips the 16-character invalidFileType: prefix, so
					// invalidFileType:exe gives exe.
					invalidFileTypes = (invalidFileTypes.isEmpty()) ? invalidFileTypes.concat(strings[0].substring(16)) : invalidFileTypes.concat(";" + strings[0].substring(16));
				}
				else
				{
					documentString = (documentString.isEmpty()) ? documentString.concat(strings[0]) : documentString.concat(";" + strings[0]);					
				}
				valid = false;
			}
			else 
			{
				// noPattern at false means no documents were found; that is accepted only when
				// fileTypeOnly holds, and otherwise stops the check at once.
				if (!fileTypeOnly())
				{
					valid = false;					
					break;
				}
			}
		}

		// if not valid, the process can not continue
		if (!valid)
		{
			GenericException ge = new GenericException("mandatoryDocumentException");
			// Missing patterns take precedence; bad file types are reported only when no pattern
			// failed, and both parameters are empty when no document was found at all.
			if (StringUtils.isNotBlank(documentString))
			{
				ge.addParameter("label", "\"" + documentString+ "\"");
			}
			else if (StringUtils.isNotBlank(invalidFileTypes))
			{
				ge.addParameter("invalidFileTypes", invalidFileTypes);
				// Turns pdf,doc into pdf/doc for the message.
				ge.addParameter("validFileTypes", fileType.replace(",", "/"));
				logger.info("### " + invalidFileTypes + " ###");
			}
			else
			{
				ge.addParameter("label", "");
				ge.addParameter("invalidFileTypes", "");
				
			}
			
			if (this.checkCurrentNode)
				ge.addParameter("checkCurrentNode", "true");
			
			throw ge;
		}
	}
	
	// check if a document or text comment is contained with the pattern in description or title (as regex)
	public boolean checkValid (String input, String pattern)
	{
		Pattern p = null;
		// A trailing "?s" is taken off the pattern and makes "." match line breaks as well, so a
		// pattern can match across the lines of a text comment.
		int dotAll = 0;
		if (pattern.endsWith("?s"))
		{
			pattern = pattern.substring(0, pattern.length() - 2);
			dotAll = Pattern.DOTALL;
		}
		// Wrapping in .* makes matches() a containment test: inv against My invoice becomes
		// .*inv.* and succeeds.
		pattern = ".*" + pattern + ".*";
		// UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
		if (!caseSensitive)
			p = Pattern.compile(pattern, dotAll | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		else
			p = Pattern.compile(pattern, dotAll);
		return p.matcher(input).matches();
	}
	
	public boolean fileTypeOnly()
	{
		// True for, say, fileType pdf with a blank pattern; execute then accepts an instance that
		// has no documents.
		if (StringUtils.isNotBlank(fileType) && StringUtils.isBlank(pattern))
			return true;
		return false;		
	}
}
