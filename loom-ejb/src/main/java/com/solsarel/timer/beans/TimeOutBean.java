/*
 * Declares the timer operations: creating container timers from a TimerInfo or from raw timing
 * values, handling their expiry, cancelling them, and looking one up by TimerInfo id.
 */
package com.solsarel.timer.beans;

import com.solsarel.timer.entities.TimerInfo;

import java.util.Date;

import javax.ejb.Timer;

public interface TimeOutBean {

	public abstract Timer createTimer(TimerInfo timerInfo);

	public abstract Timer createTimer(Long timeToStart, Date startDate,
			Long intervall, Long timerInfoId);

	public abstract void perform(Timer timer);

	public abstract void removeTimer(TimerInfo timerInfo);

	public abstract Timer getTimer(Long timerInfoId);

}
