package com.solsarel.bpm;

/**
 * Status ranks from 0 (orphaned) through 1, 2 up to 3 (critical); higher is more critical.
 */
public interface HasEscalationStatus {
    /**
     * numerical status value for uncritical Status
     */
    int iESCALATION_STATUS_UNCRITICAL = 1;
    /**
     * numerical status value for critical Status
     */
    int iESCALATION_STATUS_CRITICAL = 3;
    /**
     * numerical status value for rather critical Status
     */
    int iESCALATION_STATUS_RATHERCRITICAL = 2;
    /**
     * numerical status value if process is orphaned
     */
    int iESCALATION_STATUS_ORPHANED = 0;

    /**
     *
     * @return escalation status
     */
    int getEscalationStatus();
    /**
     *
     * @param iStatusGot set escalation status manual!
     */
    void setEscalationStatus(int iStatusGot);
}
