/*
 * Builds a JAXB-serialisable view of one jBPM process element together with its translations. Each
 * constructor copies the element's id and name, sets className to a fixed label and keeps the list
 * that getTranslations returns. The Node constructor also nests one wrapper per task of a
 * TaskNode, or reads subject and content from a MailNode. Because access type is PROPERTY, XML
 * comes from the getter/setter pairs rather than from the public fields.
 */
package com.solsarel.i18n.pojo;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.mail.util.EmailHelper;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.MailNode;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class TranslationWrapper extends BasicEntityImpl {
	private static final long serialVersionUID = 1454496528896869408L;
	
	/**
	 * Primitive, so an unset id is 0, and setId(Long) maps null to 0 as well.
	 */
	public long id;
	/**
	 * Only the Transition constructor fills this; it is marshalled through
	 * Entity2StringXMLAdapter.
	 */
	public Node from;
    public String name;
    public String subject;
    public String content;
    public String className;
    /**
     * Filled only for TaskNode wrappers; for every other element it stays an empty list.
     */
    public List<TranslationWrapper> tasks = new ArrayList<TranslationWrapper>();
	public List<Translation> translations = new ArrayList<Translation>();
    
    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public TranslationWrapper(){
    	super();
    }
    
    public TranslationWrapper(ProcessDefinition pd){
    	this.id=pd.getId();
    	this.name=pd.getName();
    	this.className="ProcessDefinition";
    	this.translations=pd.getTranslations();
    }
    
    public TranslationWrapper(Swimlane lane){
    	this.id=lane.getId();
    	this.name=lane.getName();
    	this.className="Swimlane";
    	this.translations=lane.getTranslations();
    }
    
    public TranslationWrapper(Node node){
    	this.id=node.getId();
    	this.name=node.getName();
    	this.className="Node";
    	this.translations=node.getTranslations();
    	
    	// A TaskNode keeps the "Node" label; only a MailNode overrides className.
    	if (node instanceof TaskNode) {
			final  TaskNode taskNode = (TaskNode)node;
			for (Task task : taskNode.getTasks()) {
				 this.tasks.add(new TranslationWrapper(task));
			}
		} else if (node instanceof MailNode) {
			// subject and content stay null if the returned map has no such key.
			Map<String, String> mailNodeConf = EmailHelper.extractMailNodeConf((MailNode) node);
			this.subject = mailNodeConf.get("subject");
			this.content = mailNodeConf.get("content");
			// Assigned after the "Node" label above, so mail nodes are told apart from other nodes
			// by className.
			this.className = "MailNode";
		} 
    	
    }
    
    public TranslationWrapper(Task task){
    	this.id=task.getId();
    	this.name=task.getName();
    	this.className="Task";
    	this.translations=task.getTranslations();
    }
    
    public TranslationWrapper(Transition transition){
    	this.id=transition.getId();
    	this.name=transition.getName();
    	this.from=transition.getFrom();
    	this.className="Transition";
    	this.translations=transition.getTranslations();
    }
    
    /**
     * Boxes the primitive id; the Long setter overload below matches this return type for property
     * access.
     */
    public Long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setId(Long id) {
		// A null id becomes 0; for example, setId((Long) null) leaves getId() returning 0.
		this.id = id == null ? 0L : id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Node getFrom() {
		return from;
	}
	public void setFrom(Node from) {
		this.from = from;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
    public List<TranslationWrapper> getTasks() {
		return tasks;
	}
	public void setTasks(List<TranslationWrapper> tasks) {
		this.tasks = tasks;
	}
	
	public List<Translation> getTranslations() {
		return translations;
	}
	public void setTranslations(List<Translation> translations) {
		this.translations = translations;
	}
	
	

}
