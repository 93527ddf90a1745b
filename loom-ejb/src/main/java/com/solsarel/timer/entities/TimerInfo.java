/*
 * Persists a scheduled method call: the interface and method to run, its parameters and user, when
 * to start, how often to repeat and how many runs have happened. The Synchronizer loads every row
 * through TIMER_ALL and gives a timer only to started rows with a non-zero interval. It builds the
 * next start from lastExecution or timerStart, stepped forward by the interval, plus timeToStart.
 * Interval and start delay are held in milliseconds; the Str properties show and parse them as
 * text such as "1d 2h 30m" through parseFromSeconds and parseToSeconds.
 */
package com.solsarel.timer.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "LOOM_TIMERINFO")
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@NamedQueries({ @NamedQuery(name = "TIMER_ALL", query = "from TimerInfo") })
public class TimerInfo extends BasicEntityImpl {
    private static final long serialVersionUID = -8912869966091383980L;

    private Object[] parameters;
    private String stringParameters = "";
    private String timerName;
    private String interfaceName;
    private String methodName;
    private Calendar timerStart;
    private User executionUser;
    private Integer maxRecursions = 1;

    private boolean started;
    // Counts runs so far; TimerLock copies it into its recursion, and Synchronizer.lock treats a
    // recent lock with the same count as a run still in progress.
    private Integer actualRecursionCount = 0;

    private String message;

    private Calendar lastExecution;

    // Repeat interval in milliseconds; Synchronizer skips rows where it is null or 0 and steps the
    // next start forward by it.
    private Integer intervall;
    private String intervallStr;

    // Delay in milliseconds that calcNextStart adds on top of the computed next start; null counts
    // as 0.
    private Long timeToStart;
    private String timeToStartStr;

    /**
     * Needed to check for number of recursions ran by this timer.
     */
    public Integer getActualRecursionCount() {
	return actualRecursionCount;
    }

    public void setActualRecursionCount(Integer actualRecursionCount) {
	this.actualRecursionCount = actualRecursionCount;
    }

    @Transient
    public Class<?> getInterface() {
	// Blank names give null. A name with a dot is loaded as a full class name, while a short name
	// is first mapped through JNDIHelper. An unknown short name or a class that cannot be loaded
	// also gives null, so callers get null rather than an exception.
	if (getInterfaceName() == null
		|| "".equalsIgnoreCase(this.getInterfaceName())) {
	    return null;
	}
	try {
	    if (getInterfaceName().contains(".")) {
		return Class.forName(this.getInterfaceName());
	    } else {
		if (JNDIHelper
			.getInterfaceNameByShortName(this.getInterfaceName()) == null) {
		    return null;
		}
		return Class.forName(JNDIHelper
			.getInterfaceNameByShortName(this.getInterfaceName()));
	    }
	} catch (ClassNotFoundException e) {
	    return null;
	}
    }

    public String getInterfaceName() {
	return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
	this.interfaceName = interfaceName;
    }

    public boolean isStarted() {
	return started;
    }

    public void setStarted(boolean started) {
	// Stopping resets the run count to 0, which is the value the next TimerLock will record.
	if (!started)
	    this.setActualRecursionCount(0);
	this.started = started;
    }

    public String getMethodName() {
	return methodName;
    }

    public void setMethodName(String methodName) {
	this.methodName = methodName;
    }

    @Column(name="parameters", length=2147483647)
    public Object[] getParameters() {
	return parameters;
    }

    public void setParameters(Object[] parameters) {
	this.parameters = parameters;
    }

    public Calendar getTimerStart() {
	return timerStart;
    }

    public void setTimerStart(Calendar timerStart) {
	this.timerStart = timerStart;
    }

    public String getTimerName() {
	return timerName;
    }

    public void setTimerName(String timerName) {
	this.timerName = timerName;
    }

    @XmlTransient
    public Long getTimeToStart() {
	return timeToStart;
    }

    public void setTimeToStart(Long timeToStart) {
	this.timeToStart = timeToStart;
    }

    @ManyToOne
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
    public User getExecutionUser() {
	return executionUser;
    }

    public void setExecutionUser(User executionUser) {
	this.executionUser = executionUser;
    }

    public String getStringParameters() {
	return stringParameters;
    }

    public void setStringParameters(String stringParameters) {
	this.stringParameters = stringParameters;
    }

    public Integer getMaxRecursions() {
	return maxRecursions;
    }

    public void setMaxRecursions(Integer maxRecursions) {
	this.maxRecursions = maxRecursions;
    }

    @XmlTransient
    public Integer getIntervall() {
	return intervall;
    }

    public void setIntervall(Integer intervall) {
	this.intervall = intervall;
    }

    public void setLastExecution(Calendar lastExecution) {
	this.lastExecution = lastExecution;
    }

    public Calendar getLastExecution() {
	return lastExecution;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public String getMessage() {
	return message;
    }

    @Transient
    public String getIntervallStr() {
	if (this.getIntervall() != null) {
	    // Milliseconds are cut to whole seconds by integer division before formatting; 95400000 ms
	    // becomes 95400 s and shows as "1d 2h 30m" followed by a space.
	    Integer buffer = this.getIntervall() / 1000;

	    Long lBuf = null;
	    if (buffer != null)
		lBuf = new Long(buffer);

	    return parseFromSeconds(lBuf);
	}

	return "";
    }

    public void setIntervallStr(String intervallStr) {
	if (!StringUtils.isEmpty(intervallStr)) {
	    try {
		// Rounds to whole seconds and rejects values whose millisecond form would not fit an int.
		// Any failure leaves the interval at 0 and surfaces as NumberFormatException, so bad text
		// turns the repeat off rather than keeping the old value.
		double seconds = parseToSeconds(intervallStr);
		long rounded = Math.round(seconds);
		if (rounded > Integer.MAX_VALUE / 1000 || rounded < Integer.MIN_VALUE / 1000)
		    throw new NumberFormatException("Incorrect format of time");
		this.intervall = ((int) rounded) * 1000;
	    } catch (Exception e) {
		this.intervall = 0;
		throw new NumberFormatException("Incorrect format of time");
	    }
	} else {
	    // Empty text sets 0, which Synchronizer treats as no repeat.
	    this.intervall = 0;
	}
    }

    @Transient
    public String getTimeToStartStr() {
	if (this.getTimeToStart() != null) {
	    Long buffer = this.getTimeToStart() / 1000;

	    return parseFromSeconds(buffer);
	}

	return "";
    }

    public void setTimeToStartStr(String timeToStartStr) {
	if (!StringUtils.isEmpty(timeToStartStr)) {
	    try {
		double seconds = parseToSeconds(timeToStartStr);
		// No range check is made here; the product is computed as a long.
		this.timeToStart = (Math.round(seconds)) * 1000;
	    } catch (Exception e) {
		this.timeToStart = 0L;
		throw new NumberFormatException("Incorrect format of time");
	    }
	} else {
	    this.timeToStart = 0L;
	}
    }

    private String parseFromSeconds(Long buffer) {
	if (buffer != null) {
	    // Splits seconds into days, hours, minutes and seconds and appends only the non-zero
	    // units, so 0 gives an empty string and 3661 gives "1h 1m 1s".
	    int days = (int) (buffer / (24 * 60 * 60));
	    buffer -= (long) days * 24 * 60 * 60;
	    int hours = (int) (buffer / (60 * 60));
	    buffer -= (long) hours * 60 * 60;
	    int minutes = (int) (buffer / (60));
	    int seconds = (int) (buffer - minutes * 60);

	    StringBuffer sb = new StringBuffer();
	    if (days > 0) {
		sb.append(days);
		sb.append("d ");
	    }
	    if (hours > 0) {
		sb.append(hours);
		sb.append("h ");
	    }
	    if (minutes > 0) {
		sb.append(minutes);
		sb.append("m ");
	    }
	    if (seconds > 0) {
		sb.append(seconds);
		sb.append("s");
	    }

	    return sb.toString();
	}

	return "";
    }

    private double parseToSeconds(String time) {
	String[] parts;
	String prob;

	double days = 0;
	double hours = 0;
	double minutes = 0;
	double seconds = 0;

	String upTime = time.toUpperCase().trim();

	// Units are read in the order D, H, M, S, and after each one the rest of the text is the input
	// for the next. For example, "1d 2h 30m" gives 1, 2 and 30, which sum to 86400 + 7200 + 1800 =
	// 95400 seconds. A letter is only read when a number comes before it (indexOf > 0).
	if (upTime.contains("D") || upTime.contains("H") || upTime.contains("M")
		|| upTime.contains("S")) {
	    if (upTime.indexOf("D") > 0) {
		parts = upTime.split("D");
		prob = parts[0].trim();
		days = Double.parseDouble(prob);

		if (parts.length > 1) {
		    upTime = parts[1].trim();
		}
	    }
	    if (upTime.indexOf("H") > 0) {
		parts = upTime.split("H");
		prob = parts[0].trim();
		hours = Double.parseDouble(prob);

		if (parts.length > 1) {
		    upTime = parts[1].trim();
		}
	    }
	    if (upTime.indexOf("M") > 0) {
		parts = upTime.split("M");
		prob = parts[0].trim();
		minutes = Double.parseDouble(prob);

		if (parts.length > 1) {
		    upTime = parts[1].trim();
		}
	    }
	    if (upTime.indexOf("S") > 0) {
		parts = upTime.split("S");
		prob = parts[0].trim();
		seconds = Double.parseDouble(prob);
	    }
	} else {
	    // Text with no unit letter is taken as whole seconds; "90" gives 90, while "1.5" fails to
	    // parse.
	    seconds = Integer.parseInt(upTime);
	}

	seconds += minutes * 60 + hours * 60 * 60 + days * 24 * 60 * 60;
	return seconds;
    }
    
    @Transient
    public boolean isEmpty() {
        // Counts as empty only when the four text fields are blank and the timer is not started;
        // interval, start time and the parameters array are not looked at.
        boolean res = StringUtils.isBlank(stringParameters)
                && StringUtils.isBlank(timerName)
                && StringUtils.isBlank(interfaceName)
                && StringUtils.isBlank(methodName) && !started;
        return res;
    }
}
