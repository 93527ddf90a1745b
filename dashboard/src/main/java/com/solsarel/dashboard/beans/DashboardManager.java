/*
 * Declares the local EJB contract for dashboard storage: saving, copying, listing, sharing and
 * deleting dashboards, together with widgets, widget configurations, dashboard assignments and
 * per-user preferences. Most methods exchange DTOs. The two that return Dashboard entities are
 * read directly by the export bean, which walks their widget configurations. Missing objects and
 * read or owner permission failures surface as checked exceptions on the methods that declare
 * them.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.dto.DashboardAssignmentDTO;
import com.solsarel.dashboard.dto.DashboardDTO;
import com.solsarel.dashboard.dto.DashboardPreferencesDTO;
import com.solsarel.dashboard.dto.WidgetConfigurationDTO;
import com.solsarel.dashboard.dto.WidgetDTO;
import com.solsarel.dashboard.entities.Dashboard;
import com.solsarel.dashboard.exceptions.DashboardObjectNotFoundException;
import com.solsarel.dashboard.exceptions.DashboardStrangeException;
import com.solsarel.dashboard.exceptions.OwnerPermissionException;
import com.solsarel.dashboard.exceptions.ReadPermissionException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface DashboardManager {
    long saveDashboard(DashboardDTO dashboard);

    void saveDashboardPreferences(DashboardPreferencesDTO dashboardPreferencesDTO);

    DashboardPreferencesDTO getDashboardPreferences(long userId);

    /**
     * Callers must handle all three checked exceptions declared here: not found, an unexpected
     * state, and no read permission.
     */
    DashboardDTO copyDashboard(String standardDashboardName, String newDashboardName) throws DashboardObjectNotFoundException, DashboardStrangeException, ReadPermissionException;

    List<DashboardDTO> getAllDashboards();

    List<DashboardDTO> getAllDashboardsCreatedBy(long userId);

    List<DashboardDTO> getAllDashboardsSharedTo(long userId);

    List<DashboardDTO> getAllDashboardsVisibleTo(long userId);

    long saveWidgetConfiguration(WidgetConfigurationDTO widgetConfigurationDTO);

    DashboardDTO getDashboardByName(String name) throws ReadPermissionException;

    /**
     * Returns the persistent entity rather than a DTO. The export bean passes it straight to
     * serialization and treats null as no match, which yields an empty JSON object.
     */
    Dashboard getDashboardEntityByName(String name);

    DashboardDTO getDefaultDashboard();

    DashboardDTO getLastSavedDashboard() throws DashboardObjectNotFoundException;

    /**
     * Also used by the export bean: its root endpoint serializes this entity the same way as a
     * dashboard looked up by name.
     */
    Dashboard getStandardDashboard();

    void deleteDashboard(long id) throws OwnerPermissionException;

    void deleteWidgetConfiguration(long id) throws OwnerPermissionException;

    Set<WidgetConfigurationDTO> getDashboardWidgets(long id) throws ReadPermissionException;

    WidgetDTO getWidgetByName(String name) throws DashboardObjectNotFoundException;

    long saveWidget(WidgetDTO widgetDTO) throws DashboardStrangeException;

    Set<WidgetDTO> getAllWidgets();

    long shareDashboard(DashboardAssignmentDTO assignment) throws OwnerPermissionException;

    Set<DashboardAssignmentDTO> getDashboardAssignments(long id);

    void deleteDashboardAssignment(long assignmentId) throws OwnerPermissionException;

    void deleteVirtualWidget(long id);

    List<WidgetConfigurationDTO> getWidgetConfigByWidgetId(long id);

    WidgetDTO getWidgetById(long id) throws DashboardObjectNotFoundException;
}
