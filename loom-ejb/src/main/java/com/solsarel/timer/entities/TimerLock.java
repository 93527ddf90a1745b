/*
 * Persists a claim that one TimerInfo is being executed, recording its run count and the moment
 * the claim was taken. Synchronizer.lock finds it through TIMER_LOCK_ONE and refuses a new run
 * while a lock with the same count is younger than the configured minutes. Otherwise it removes
 * the lock and persists a fresh one; unlock deletes it through the same query.
 */
package com.solsarel.timer.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NaturalId;

/**
 * Entity class for a TimerInfo lock. This entity is used to store the TimerInfo
 * id, which is currently used in a timer execution.
 * 
 */
@Entity
@Table(name = "LOOM_TIMER_LOCK")
@NamedQueries({
	// TIMER_LOCK_ONE is read with getSingleResult, so at most one lock per TimerInfo is expected;
	// no row raises NoResultException, which lock and unlock treat as unlocked.
	@NamedQuery(name = "TIMER_LOCK_ALL", query = "from TimerLock"),
	@NamedQuery(name = "TIMER_LOCK_ONE", query = "select t from TimerLock t where t.timerInfo = :timerInfo") })
public class TimerLock implements ClientDependency {

    private long id;
    private TimerInfo timerInfo;
    private int recursion;
    private Calendar creationTS;
    private Client client;

    public TimerLock() {
	super();
    }

    // Takes the run count and the current time and leaves client unset. Synchronizer.lock rejects
    // a lock with a negative count or a missing creation time as needing manual removal.
    public TimerLock(TimerInfo timerInfo) {
	this.timerInfo = timerInfo;
	this.recursion = timerInfo.getActualRecursionCount();
	this.creationTS = Calendar.getInstance();
    }

    @Id
    @TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
    public long getId() {
	return id;
    }

    public void setId(long id) {
	this.id = id;
    }

    @NaturalId
    @JsonIgnore
    @XmlTransient
    @ManyToOne(fetch = FetchType.LAZY)
    public TimerInfo getTimerInfo() {
	return timerInfo;
    }

    public void setTimerInfo(TimerInfo timerInfo) {
	this.timerInfo = timerInfo;
    }

    public int getRecursion() {
	return recursion;
    }

    public void setRecursion(int recursion) {
	this.recursion = recursion;
    }

    public Calendar getCreationTS() {
	return creationTS;
    }

    public void setCreationTS(Calendar creationTS) {
	this.creationTS = creationTS;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    public Client getClient() {
	return client;
    }

    @Override
    public void setClient(Client client) {
	this.client = client;
    }

}
