/*
 * The log part of a process instance, stored in the module-instance table under discriminator L.
 * Its ProcessLog entries are saved with it by cascade and loaded in id order.
 */
package org.jbpm.logging.exe;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.logging.log.ProcessLog;
import org.jbpm.module.exe.ModuleInstance;

/**
 * the logs of a process instance, oldest first.
 */
@Entity
@DiscriminatorValue("L")
public class LoggingInstance extends ModuleInstance {

	private static final long serialVersionUID = 1L;

	private List<ProcessLog> logs = new ArrayList<ProcessLog>();

	public LoggingInstance() {
	}

	@OneToMany(mappedBy = "loggingInstance", cascade = CascadeType.ALL)
	@OrderBy("id")
	@XmlTransient
	public List<ProcessLog> getLogs() {
		return logs;
	}

	public void setLogs(List<ProcessLog> logs) {
		this.logs = logs;
	}

	/**
	 * Sets both sides of the link, because ProcessLog.loggingInstance holds the foreign key;
	 * adding the log to the list alone would store it without that link.
	 */
	public void addLog(ProcessLog processLog) {
		logs.add(processLog);
		processLog.setLoggingInstance(this);
	}
}
