package com.solsarel.timer.cluster;

import com.solsarel.DefaultConfiguration;
import com.solsarel.license.LicenseManager;
import com.solsarel.resource.beans.impl.PropertyResourceLoader;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.timer.beans.TimeOutBean;
import com.solsarel.timer.entities.TimerInfo;
import com.solsarel.timer.entities.TimerLock;
import com.solsarel.util.ObjectHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Startup
@Singleton
@LocalBean
public class Synchronizer {
    private static final Log LOGGER = LogFactory
            .getLog(Synchronizer.class);

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @Resource
    private TimerService timerService;

    @EJB
    private TimeOutBean timeOutBean;

    @EJB
    PropertyResourceLoader propertyResourceLoader;

    @EJB
    private ResourceDAO resourceDAO;

    @EJB
    private LicenseManager licenseManager;

    /**
     * Static, so every instance shares one snapshot. It is filled at startup and updated by
     * synchronizeTimProperties once a reload happens.
     */
    private static HashMap<String, Date> currentPropertiesTimestamp;

    @PostConstruct
    public void getInitialTimeStamp() {
        currentPropertiesTimestamp = resourceDAO.getPropertiesTimestamp();
    }

    /**
     * Runs every two minutes and is not persistent, so missed runs are not replayed after a
     * restart. Properties and license are refreshed before the timers are reconciled.
     */
    @Schedule(minute = "*/2", hour = "*", persistent = false)
    public void synchronize() throws IllegalAccessException,
            InstantiationException, InvocationTargetException,
            NoSuchMethodException {
        
        synchronizeTimProperties();
        synchronizeLicense();

        LOGGER.info("TIMER SYNCHRONIZATION!");

        // Cancel timers whose TimerInfo is missing or no longer started
        for (Object timerObj : timerService.getTimers()) {
            Timer timer = (Timer) timerObj;
            // Only timers whose info is set are reconciled; the info is used as the TimerInfo
            // primary key.
            if (timer.getInfo() != null) {
                TimerInfo timerInfo = entityManager.find(TimerInfo.class,
                        timer.getInfo());
                // The lock is released before the timer is cancelled, so a stopped or deleted
                // TimerInfo does not leave a TimerLock that would block a later restart.
                if (timerInfo == null || !timerInfo.isStarted()) {
                    if (timerInfo != null)
                        unlock(timerInfo);
                    timer.cancel();
                }
            }
        }

        // Create timer only for timer objects, which don't exist
        for (Object timerInfoObj : entityManager.createNamedQuery("TIMER_ALL").getResultList()) {
            TimerInfo timerInfo = (TimerInfo) timerInfoObj;

            // Entries without an interval (null or 0, which TimeOutBean.createTimer takes as a
            // single run) are skipped, and so are entries that already have a running timer, so no
            // TimerInfo gets a second timer.
            if (timerInfo.isStarted() && timerInfo.getIntervall() != null
                    && timerInfo.getIntervall() != 0
                    && timeOutBean.getTimer(timerInfo.getId()) == null) {
                // The clone gets the shifted start time, so the managed entity itself is not
                // changed by setTimerStart.
                TimerInfo timerInfoTmp = (TimerInfo) BeanUtils
                        .cloneBean(timerInfo);

                timerInfoTmp.setTimerStart(calcNextStart(timerInfoTmp));

                timeOutBean.createTimer(timerInfoTmp);
            }
        }

    }

    /**
     * Locks the given TimerInfo object if it isn't already locked.
     * 
     * @param timerInfo
     *            TimerInfo object to lock.
     * @return <code>true</code>, if the lock succeeded and <code>false</code>,
     *         if the lock could not be created (because it already exists).
     */
    public boolean lock(TimerInfo timerInfo) {
        // Check for already locked TimerInfo
        TimerLock existingTimerLock = null;
        // getSingleResult also throws NonUniqueResultException when there are several locks; only
        // NoResultException is caught here.
        try {
            Object lockObject = entityManager
                    .createNamedQuery("TIMER_LOCK_ONE")
                    .setParameter("timerInfo", timerInfo).getSingleResult();
            if (lockObject instanceof TimerLock)
                existingTimerLock = (TimerLock) lockObject;
        } catch (NoResultException nre) {
            // No lock - everything is ok.
        }
        // A lock exists
        if (existingTimerLock != null
                && existingTimerLock.getRecursion() > -1
                && existingTimerLock.getCreationTS() != null) {
            // A lock left over from a different recursion is always treated as stale and replaced.
            // A lock from the same recursion blocks only while it is still young.
            if (existingTimerLock.getRecursion() == timerInfo
                    .getActualRecursionCount()) {
                // The lock time stamp plus configured minutes
                // must be after the actual time stamp
                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTime(existingTimerLock.getCreationTS().getTime());
                // The default is 30 minutes. A missing or non-numeric
                // "ignore-old-timerlock-minutes" leaves it at 30.
                Integer interval = 30;
                try {
                    interval = Integer.parseInt(DefaultConfiguration
                            .getPropertyValue("ignore-old-timerlock-minutes"));
                } catch (Exception e) {
                }
                tmpCal.add(Calendar.MINUTE, interval);
                // With a 30-minute threshold, a lock made at 10:00 blocks until 10:30 and is
                // removed after that.
                if (tmpCal.after(Calendar.getInstance())) {
                    LOGGER.debug("Timer is currently running and lock object didn't pass threshold ("
                            + interval
                            + "m) :"
                            + timerInfo.getInterfaceName()
                            + "."
                            + timerInfo.getMethodName()
                            + ", client="
                            + timerInfo.getClient().getName()
                            + ", recursion=" + timerInfo.getActualRecursionCount());
                    return false;
                }
            }
            // Algorithm didn't return yet. The old lock is older than the given amount of minutes.
            // or it was from a old timer. Remove the TimerLock and
            // continue to create the new one
            LOGGER.info("Ignored and removed old TimerLock for timer: "
                    + timerInfo.getInterfaceName() + "."
                    + timerInfo.getMethodName() + ", client="
                    + timerInfo.getClient().getName() + ", oldRecursion="
                    + existingTimerLock.getRecursion());
            unlock(timerInfo);
        } else if (existingTimerLock != null) {
            // The TimerLock exists but isn't saved properly
            // Do not handle this and log an error!
            LOGGER.error("Detected an old TimerLock which needs to be deleted manually for timer: "
                    + timerInfo.getInterfaceName()
                    + "."
                    + timerInfo.getMethodName()
                    + ", client="
                    + timerInfo.getClient().getName());
            // A lock with a negative recursion or no creation time is never removed automatically,
            // so the timer stays blocked until the row is deleted by hand.
            return false;
        }

        // Create TimerLock for the given TimerInfo
        try {
            TimerLock lock = new TimerLock(timerInfo);
            entityManager.persist(lock);
            // Flushing here makes a constraint violation on the natural id surface inside the try.
            // Any failure, for example another node winning the race, then returns false.
            entityManager.flush();
            LOGGER.debug("Created TimerLock for timer: "
                    + timerInfo.getInterfaceName() + "."
                    + timerInfo.getMethodName() + ", client="
                    + timerInfo.getClient().getName() + ", recursion="
                    + timerInfo.getActualRecursionCount());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unlocks the given TimerInfo object if it is locked.
     * 
     * @param timerInfo
     *            TimerInfo object to unlock.
     */
    public void unlock(TimerInfo timerInfo) {
        try {
            TimerLock existingTimerLock = null;
            Object lockObject = entityManager
                    .createNamedQuery("TIMER_LOCK_ONE")
                    .setParameter("timerInfo", timerInfo).getSingleResult();
            if (lockObject instanceof TimerLock)
                existingTimerLock = (TimerLock) lockObject;

            // If the single result is not a TimerLock, existingTimerLock stays null.
            entityManager.remove(existingTimerLock);

            entityManager.flush();
            LOGGER.debug("Deleted TimerLock for timer: "
                    + timerInfo.getInterfaceName() + "."
                    + timerInfo.getMethodName() + ", client="
                    + timerInfo.getClient().getName() + ", recursion="
                    + existingTimerLock.getRecursion());
        } catch (NoResultException nre) {
            // No lock - everything is ok.
        }
    }

    /**
     * Calculate the Date, where the Timer should be started again.
     */
    private Calendar calcNextStart(TimerInfo timerInfo) {
        Calendar curr = Calendar.getInstance();
        // A copy of the first non-null of last execution, configured start and now is taken as the
        // base for stepping forward, as the clone shares the managed entity's Calendars.
        Calendar next = (Calendar) ObjectHelper.coalesce(timerInfo.getLastExecution(),
                timerInfo.getTimerStart(), Calendar.getInstance()).clone();

        // Steps by whole intervals until the time is not before now. With a base of 10:00, an
        // interval of 15 min and now at 10:40, the result is 10:45. synchronize passes no interval of
        // 0; a negative one never ends this loop.
        while (next.before(curr))
            next.add(Calendar.MILLISECOND, timerInfo.getIntervall());
        Calendar result = Calendar.getInstance();
        // The result is pulled 50 ms earlier and then shifted by the optional timeToStart delay.
        result.setTimeInMillis(next.getTimeInMillis()
                - 50L
                + (timerInfo.getTimeToStart() != null ? timerInfo
                        .getTimeToStart() : 0));

        return result;
    }

    /**
     * Compares the known timestamps of tim.properties and tim-ldap.properties
     * with the latest ones from the resource table and reloads each file whose
     * timestamp has changed.
     */
    private void synchronizeTimProperties() {
        Date latestTimPropertiesTimestamp = resourceDAO
                .getPropertiesTimestamp().get("tim.properties");
        Date latestTimLdapPropertiesTimestamp = resourceDAO
                .getPropertiesTimestamp().get("tim-ldap.properties");
        Date currentTimPropertiesTimestamp = currentPropertiesTimestamp
                .get("tim.properties");
        Date currentTimLdapPropertiesTimestamp = currentPropertiesTimestamp
                .get("tim-ldap.properties");

        // Each file is reloaded when its timestamp differs, appears, or disappears. A
        // disappearance stores null, which puts the file back into the both-null state.
        if (latestTimPropertiesTimestamp == null
                && latestTimLdapPropertiesTimestamp == null
                && currentTimPropertiesTimestamp == null
                && currentTimLdapPropertiesTimestamp == null) {
            return;
        } else if ((latestTimPropertiesTimestamp != null
                && currentTimPropertiesTimestamp != null && currentTimPropertiesTimestamp
                    .compareTo(latestTimPropertiesTimestamp) != 0)
                || (currentTimPropertiesTimestamp == null && latestTimPropertiesTimestamp != null)
                || (currentTimPropertiesTimestamp != null && latestTimPropertiesTimestamp == null)) {
            propertyResourceLoader.loadPropertiesResource("tim.properties");
            currentPropertiesTimestamp.put("tim.properties",
                    latestTimPropertiesTimestamp);
        }

        if ((latestTimLdapPropertiesTimestamp != null
                && currentTimLdapPropertiesTimestamp != null && currentTimLdapPropertiesTimestamp
                    .compareTo(latestTimLdapPropertiesTimestamp) != 0)
                || (currentTimLdapPropertiesTimestamp == null && latestTimLdapPropertiesTimestamp != null)
                || (currentTimLdapPropertiesTimestamp != null && latestTimLdapPropertiesTimestamp == null)) {
            propertyResourceLoader.loadPropertiesResource("tim-ldap.properties");
            currentPropertiesTimestamp.put("tim-ldap.properties",
                    latestTimLdapPropertiesTimestamp);
        }
    }

    
    private void synchronizeLicense() {
        try {
            // Only the side effect of checking is wanted. Failures are logged so the timer run
            // still continues.
            licenseManager.getCurrentLicenseStatus();
        } catch (Exception ex) {
            LOGGER.error("Error while checking license status in synchronizer!");
        }
    }

}
