package com.solsarel.bpm.links;

import com.solsarel.base.BasicEntityImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlIDREF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This entity represents the instance of a link. A LinkInstance has a link handler class
 * that is used to build the url of the link. A handler class has to implement
 * a @see {@link LinkHandler}.
 * 
 */
@Entity
@Table(name = "LOOM_LINK_INSTANCE")
public class LinkInstance extends BasicEntityImpl {

	private Log logger = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = -9078976182437479380L;
	private String linkHandlerClass;
	private String parameter1;
	private String parameter2;
	private String parameter3;
	private TaskInstance taskInstance;
	private ProcessInstance processInstance;
	private LinkDefinition linkDefinition;

	/**
	 * Calculates the Url of a LinkInstance calling the linkHandler. Be aware, that we
	 * have to rewrite the method annotations of the abstract implementation - in this
	 * cases, where we do not want the attribute to be persistent, we have to reexpress
	 * all annotations! If this is not done, hibernate will treat this property as a
	 * regular property.
	 */
	@Transient
	public String getUrl() {
		String strLink = "";
		try {
			/**
			 * If a "Simple" handler class is not existing in runtime, fallback to
			 * default SimpleLink
			 */
			Class classHandler = Class.forName(linkHandlerClass);
			// Class.forName never returns null, so this branch does not run; a missing class
			// arrives as ClassNotFoundException instead.
			if (classHandler == null) {
				classHandler = SimpleLink.class;
			}
			// A class that does not implement LinkHandler is skipped silently and the empty string
			// is returned.
			if (LinkHandler.class.isAssignableFrom(classHandler)) {
				Method method = classHandler.getMethod("calculateLink", LinkInstance.class);
				// The handler needs a public no-argument constructor; a new instance is made on
				// every call.
				Object objHandler = classHandler.newInstance();
				strLink = (String) method.invoke(objHandler, this);

			}
		} catch (ClassNotFoundException e) {
			// Only handler names containing "Simple" get the fallback, and the stored handler name
			// is overwritten so later calls skip the failed lookup.
			if (getLinkHandlerClass().contains("Simple")) {
				logger.warn("CLASS " + getLinkHandlerClass() + " NOT FOUND -> FALLBACK TO DEFAULT: " + SimpleLink.class.getName());
				setLinkHandlerClass("com.solsarel.bpm.links.SimpleLink");
				// This recursion ends after one step when SimpleLink resolves; if it did not
				// resolve, this branch would run again and repeat.
				strLink = getUrl();
			} else {
				logger.error(e);
			}
		} catch (SecurityException e) {
			logger.error(e);
		} catch (NoSuchMethodException e) {
			logger.error(e);
		} catch (IllegalArgumentException e) {
			logger.error(e);
		} catch (IllegalAccessException e) {
			logger.error(e);
		} catch (InvocationTargetException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}

		// Every failure is logged and ends in "", never null, so callers cannot tell a failure
		// from an empty link.
		return strLink;
	}

	/**
	 * The URL is derived on every read, so any value written here is dropped.
	 */
	@Deprecated
	public void setUrl(String strLink) {
	}

	/**
	 * @return the linkDefinition
	 */
	@ManyToOne
	@XmlIDREF
	public LinkDefinition getLinkDefinition() {
		return linkDefinition;
	}

	/**
	 * @param linkDefinition
	 *            the linkDefinition to set
	 */
	public void setLinkDefinition(LinkDefinition linkDefinition) {
		this.linkDefinition = linkDefinition;
	}

	/**
	 * @return the linkHandlerClass
	 */
	public String getLinkHandlerClass() {
		return linkHandlerClass;
	}

	/**
	 * @param linkHandlerClass
	 *            the linkHandlerClass to set
	 */
	public void setLinkHandlerClass(String linkHandlerClass) {
		this.linkHandlerClass = linkHandlerClass;
	}

	/**
	 * @return the parameter1
	 */
	public String getParameter1() {
		return parameter1;
	}

	/**
	 * @param parameter1
	 *            the parameter1 to set
	 */
	public void setParameter1(String parameter1) {
		this.parameter1 = parameter1;
	}

	/**
	 * @return the parameter2
	 */
	public String getParameter2() {
		return parameter2;
	}

	/**
	 * @param parameter2
	 *            the parameter2 to set
	 */
	public void setParameter2(String parameter2) {
		this.parameter2 = parameter2;
	}

	/**
	 * @return the parameter3
	 */
	public String getParameter3() {
		return parameter3;
	}

	/**
	 * @param parameter3
	 *            the parameter3 to set
	 */
	public void setParameter3(String parameter3) {
		this.parameter3 = parameter3;
	}

	/**
	 * @return the processInstance
	 */
	@ManyToOne
	@XmlIDREF
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	/**
	 * @param processInstance
	 *            the processInstance to set
	 */
	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	/**
	 * @return the taskInstance
	 */
	@ManyToOne
	@XmlIDREF
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	/**
	 * @param taskInstance
	 *            the taskInstance to set
	 */
	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	/**
	 * The column is named here to map the inherited archivation timestamp onto this table.
	 */
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}
}
