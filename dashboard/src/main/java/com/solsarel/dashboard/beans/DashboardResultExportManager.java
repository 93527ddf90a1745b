/*
 * Local contract for exporting a named dashboard, or the standard one, as a JSON string.
 */
package com.solsarel.dashboard.beans;

import javax.ejb.Local;

@Local
public interface DashboardResultExportManager {
    public String export(String name);

    public String exportStandardDashboard();
}
