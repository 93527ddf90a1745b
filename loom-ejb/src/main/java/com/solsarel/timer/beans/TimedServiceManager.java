/*
 * Local contract for administering stored timer definitions: creating and listing them, starting
 * or removing one by id, and checking each client's dedicated timer user.
 */
package com.solsarel.timer.beans;

import com.solsarel.identity.entities.Client;
import com.solsarel.timer.entities.TimerInfo;

import java.util.List;

import javax.ejb.Local;

@Local
public interface TimedServiceManager {
	public void createTimerInfo();
	public List<TimerInfo> getTimers();
	public void startTimer(Long timerInfoID);
	public void removeTimedService(Long timerInfoId);
	public void checkAllTimerUsers();
	public void checkSingleTimerUser(Client client);
}
