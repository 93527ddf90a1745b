/*
 * Exposes dashboards, widgets, widget placements, group sharing and per-user dashboard preferences
 * as a stateless EJB that is also published as a SOAP service. Each public operation reads or
 * writes JPA entities through the injected entity manager and maps them to or from DTOs with
 * private update helpers. Lookups are scoped to the client returned by the identity manager, and
 * writes to a dashboard or its widget configurations first pass an owner check based on the
 * creating user or the dashboard's owner-group list. The standard-dashboard lookup chains together
 * the preferences lookup, the visibility merge and the per-source listing methods.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.base.BasicEntity;
import com.solsarel.dashboard.beans.DashboardManager;
import com.solsarel.dashboard.dto.DashboardAssignmentDTO;
import com.solsarel.dashboard.dto.DashboardDTO;
import com.solsarel.dashboard.dto.DashboardPreferencesDTO;
import com.solsarel.dashboard.dto.WidgetConfigurationDTO;
import com.solsarel.dashboard.dto.WidgetDTO;
import com.solsarel.dashboard.entities.Dashboard;
import com.solsarel.dashboard.entities.DashboardAssignment;
import com.solsarel.dashboard.entities.DashboardPreferences;
import com.solsarel.dashboard.entities.VirtualWidget;
import com.solsarel.dashboard.entities.Widget;
import com.solsarel.dashboard.entities.WidgetConfiguration;
import com.solsarel.dashboard.exceptions.DashboardObjectNotFoundException;
import com.solsarel.dashboard.exceptions.DashboardStrangeException;
import com.solsarel.dashboard.exceptions.OwnerPermissionException;
import com.solsarel.dashboard.exceptions.ReadPermissionException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Every method requires the "duser" role under the "loom" security domain, and the class is
 * published both as a stateless session bean and as the DashboardManager SOAP endpoint.
 */
@DeclareRoles("duser")
@RolesAllowed("duser")
@WebService(name = "DashboardManager", targetNamespace = "http://www.vendor.example/DashboardManager", portName = "DashboardManagerSOAP")
@Stateless
@SecurityDomain("loom")
public class DashboardManagerImpl implements DashboardManager {

    /**
     * Name used both to look up and to lazily create the shared default dashboard for the current
     * client.
     */
    private static final String DEFAULT_DASHBOARD_NAME = "Default";
    /**
     * Logger named after the runtime class.
     */
    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Container-injected persistence context. Entities found or queried through it stay managed
     * within the call's transaction, so setter calls on them are persisted without an explicit
     * merge.
     */
    @PersistenceContext(unitName = "../loom-ejb.jar#dooris-portal")
    private EntityManager entityManager;
    /**
     * Source of the current user, the current client and group membership. Nearly every query here
     * is filtered by its current client.
     */
    @EJB
    private IdentityManager identityManager;

    /**
     * Creates or updates a dashboard from the DTO and returns its id, or -1 when the caller may
     * not change an existing one. An id that matches no row, such as 0 for a new DTO, leads to a
     * fresh entity instead of an error.
     */
    @Override
    public long saveDashboard(DashboardDTO dto) {
        try {
            // An existing dashboard must pass the owner check before any field is overwritten. A
            // newly created one skips the check because the caller becomes its creator.
            Dashboard dashboard = entityManager.find(Dashboard.class, dto.getId());
            if (dashboard != null) {
                checkDashboardOwner(dashboard);
            } else {
                dashboard = EntityHelper.createBasicEntity(Dashboard.class, dto.getName(), identityManager, logger);
            }
            // The modification timestamp is set on both the create and update paths.
            dashboard.setLastModificationTimeStamp(Calendar.getInstance());
            // The DTO values replace the name, layout, flags, refresh interval and owner groups
            // wholesale, including with nulls.
            updateDashboard(dashboard, dto);
            entityManager.persist(dashboard);

            return dashboard.getId();
        } catch (OwnerPermissionException ex) {
            // The permission failure is reported as the -1 sentinel rather than propagated to the
            // caller.
            return -1;
        }
    }

    /**
     * Duplicates the dashboard named prototypeName under copyName and returns the copy as a DTO.
     * The copy takes the prototype's publicUse flag and clones of its widget configurations, while
     * creator fields come from the current user.
     */
    @Override
    public DashboardDTO copyDashboard(String prototypeName, String copyName) throws DashboardObjectNotFoundException, DashboardStrangeException, ReadPermissionException {
        Dashboard copy = null;

        try {
            // A null copy name defaults to the prototype name plus " copy". For example, prototype
            // "Sales" yields "Sales copy".
            if (copyName == null) {
                copyName = prototypeName + " copy";
            }

            // The lookup is by name within the current client and takes the first match.
            Dashboard prototype = getDashboardEntityByName(prototypeName);
            if (prototype == null) {
                throw new DashboardObjectNotFoundException("could not find prototype dashboard '" + prototypeName + "'");
            }
            copy = EntityHelper.createBasicEntity(Dashboard.class, copyName, identityManager, logger);
            copy.setPublicUse(prototype.getPublicUse());
            copy.setName(copyName);
            List<WidgetConfiguration> widgetsCopy = copyWidgets(prototype.getWidgets());
            copy.setWidgets(widgetsCopy);
            copy.setWidgets(widgetsCopy);
            // The copy is persisted before its cloned configurations so each configuration can
            // point at the copy as its dashboard when it is persisted.
            entityManager.persist(copy);
            for (WidgetConfiguration config : widgetsCopy) {
                config.setDashboard(copy);
                entityManager.persist(config);
            }
        } catch (CloneNotSupportedException ex) {
            logger.error("could not copy dashboard", ex);
            throw new DashboardStrangeException("could not copy dashboard: " + ex.getMessage());
        }

        DashboardDTO result = new DashboardDTO();
        updateDashboardDTO(copy, result);
        return result;
    }

    /**
     * Creates or updates one widget placement on a dashboard and returns its id, or -1 on an
     * ownership failure.
     */
    @Override
    public long saveWidgetConfiguration(WidgetConfigurationDTO configuration) {
        try {
            WidgetConfiguration widgetConfiguration = entityManager.find(WidgetConfiguration.class, configuration.getId());
            if (widgetConfiguration == null) {
                widgetConfiguration = EntityHelper.createBasicEntity(WidgetConfiguration.class, "", identityManager, logger);
            } else {
                Dashboard originDashboard = widgetConfiguration.getDashboard();
                // For an existing placement, the caller must own the dashboard it currently sits
                // on.
                checkDashboardOwner(originDashboard);
            }

            updateWidgetConfiguration(widgetConfiguration, configuration);
            // The check runs again after the update because the DTO may point the configuration at
            // a different dashboard. Moving a placement therefore needs ownership of both the
            // source and the target dashboards.
            checkDashboardOwner(widgetConfiguration.getDashboard());
            entityManager.persist(widgetConfiguration);

            return widgetConfiguration.getId();
        } catch (OwnerPermissionException ex) {
            return -1;
        }
    }

    /**
     * Throws OwnerPermissionException unless the current user either created the dashboard or
     * belongs to a group listed in its owner-group CSV. For example, with a CSV of "3, 7,,12", the
     * entries are trimmed, the empty one is skipped, and membership in group 7 grants permission.
     * A null CSV leaves only the creator test.
     */
    private void checkDashboardOwner(Dashboard dashboard) throws OwnerPermissionException {
        boolean hasPermission = false;
        if (dashboard.getCreationUser().equals(identityManager.getCurrentUser())) {
            hasPermission = true;
        }
        if (!hasPermission) { //check groups
            String ownerGroupsCsv = dashboard.getOwnerGroupsCsv();
            if (ownerGroupsCsv != null) {
                String[] split = ownerGroupsCsv.split(",");
                List<Group> groupsByUser = identityManager.getGroupsByUser(identityManager.getCurrentUser().getId());
                for (String one : split) {
                    String strGr = one.trim();
                    if (strGr.length() > 0) {
                        for (Group gr : groupsByUser) {
                            // Group ids are compared as decimal strings against the trimmed CSV
                            // entries, so an entry such as "07" does not match id 7.
                            if (gr.getId().toString().equals(strGr)) {
                                hasPermission = true;
                            }
                        }
                    }
                }
            }
        }
        if (!hasPermission) {
            throw new OwnerPermissionException("Only owner of dashboard can change it");
        }
    }

    /**
     * Returns the named dashboard of the current client as a DTO, or null when there is none.
     */
    @Override
    public DashboardDTO getDashboardByName(String name) throws ReadPermissionException {
        Dashboard dashboard = getDashboardEntityByName(name);

        DashboardDTO result = null;
        if (dashboard != null) {
            result = new DashboardDTO();
            updateDashboardDTO(dashboard, result);
        }

        return result;
    }

    /**
     * Excluded from the SOAP interface because it returns the entity itself. It is meant for
     * in-container callers.
     */
    @WebMethod(exclude = true)
    @Override
    public Dashboard getDashboardEntityByName(String name) {
        Dashboard dashboard = null;
        // Names are not unique in this query. When several dashboards share a name in the client,
        // the first row returned wins.
        List<Dashboard> resList = entityManager.createQuery("select d from Dashboard d where d.name = :name and d.client = :client").setParameter("name", name).setParameter("client", identityManager.getCurrentClient()).getResultList();

        if (!resList.isEmpty()) {
            dashboard = resList.get(0);
        }
        return dashboard;
    }

    /**
     * Returns the client's "Default" dashboard and creates it on first request, marked for public
     * use. It returns null only when the read-permission path throws.
     */
    @Override
    public DashboardDTO getDefaultDashboard() {
        DashboardDTO result = null;
        try {
            result = getDashboardByName(DEFAULT_DASHBOARD_NAME);

            if (result == null) {
                Dashboard dashboard = EntityHelper.createBasicEntity(Dashboard.class, DEFAULT_DASHBOARD_NAME, identityManager, logger);
                dashboard.setPublicUse(Boolean.TRUE);
                entityManager.persist(dashboard);

                // The dashboard is read back through the same name lookup so the returned DTO
                // carries the id and creator fields of the stored entity.
                result = getDashboardByName(DEFAULT_DASHBOARD_NAME);
            }
        } catch (ReadPermissionException e) {
            logger.error(e);
            return null;
        }
        return result;
    }

    /**
     * Removes a dashboard the caller owns, together with its group assignments. An unknown id is
     * silently ignored.
     */
    @Override
    public void deleteDashboard(long id) throws OwnerPermissionException {
        Dashboard dashboard = entityManager.find(Dashboard.class, id);
        if (dashboard != null) {
            checkDashboardOwner(dashboard);
            //delete assignments
            List<DashboardAssignment> assignmentList = entityManager.createNamedQuery("da.by.dashboard").setParameter("dashboardId", id).setParameter("client", identityManager.getCurrentClient()).getResultList();
            for (DashboardAssignment one : assignmentList) {
                entityManager.remove(one);
            }
            logger.info("Assignments deleted");
            //delete dash
            entityManager.remove(dashboard);
            logger.info("Dashboard deleted");
        }
    }

    /**
     * Removes a single placement if it exists, after checking ownership of the dashboard that
     * holds it.
     */
    @Override
    public void deleteWidgetConfiguration(long id) throws OwnerPermissionException {
        WidgetConfiguration config = entityManager.find(WidgetConfiguration.class, id);
        if (config != null) {
            checkDashboardOwner(config.getDashboard());
            entityManager.remove(config);
        }
    }

    /**
     * Returns DTOs for every widget placement on the dashboard. The set is empty when the id is
     * unknown or the dashboard belongs to another client.
     */
    @Override
    public Set<WidgetConfigurationDTO> getDashboardWidgets(long dashboardId) throws ReadPermissionException {
        Set<WidgetConfigurationDTO> result = new HashSet<WidgetConfigurationDTO>();
        Dashboard dashboard = entityManager.find(Dashboard.class, dashboardId);

        User currentUser = identityManager.getCurrentUser();
        Client currentClient = identityManager.getCurrentClient();
        if (dashboard != null && currentClient.equals(dashboard.getClient())) {
            checkReadPermission(dashboard);
            List<WidgetConfiguration> widgets = dashboard.getWidgets();

            for (WidgetConfiguration config : widgets) {
                WidgetConfigurationDTO dto = new WidgetConfigurationDTO();
                updateWidgetConfigurationDTO(config, dto);
                result.add(dto);
                // Each loaded widget is logged with the client and user names, so getWidget() must
                // be non-null for every placement.
                logger.info(String.format("Widget '%s' loaded by %s/%s", config.getWidget().getName(), currentClient.getName(), currentUser.getName()));
            }
        }
        return result;
    }

    /**
     * Finds a widget by name in the current client and converts it with the virtual or plain
     * helper according to its runtime type. It returns null when no widget matches.
     */
    @Override
    public WidgetDTO getWidgetByName(String name) {
        Widget widget = null;

        List<Widget> resList = entityManager.createQuery("select w from Widget w where w.name = :name and w.client = :client").setParameter("name", name).setParameter("client", identityManager.getCurrentClient()).getResultList();

        if (!resList.isEmpty()) {
            widget = resList.get(0);
        }

        WidgetDTO result = null;
        if (widget != null) {
            result = new WidgetDTO();

            if (widget instanceof VirtualWidget) {
                updateVirtualWidgetDTO((VirtualWidget) widget, result);
            } else {
                updateWidgetDTO(widget, result);
            }
        }

        return result;
    }

    /**
     * Creates or updates a widget and returns its id. A failure while persisting is logged and
     * rethrown as DashboardStrangeException.
     */
    @Override
    public long saveWidget(WidgetDTO dto) throws DashboardStrangeException {
        long id = dto.getId();
        Widget widget;

        // Only the exact state string "VIRTUAL" selects the VirtualWidget entity, which also
        // stores query and defaults. Null or any other state saves a plain Widget with only the
        // name and type.
        if (dto.getState() != null && dto.getState().equals("VIRTUAL")) {
            widget = entityManager.find(VirtualWidget.class, id);
            if (widget == null) {
                widget = EntityHelper.createBasicEntity(VirtualWidget.class, dto.getName(), identityManager, logger);
            }
            updateVirtualWidget((VirtualWidget) widget, dto);
        } else {
            widget = entityManager.find(Widget.class, id);
            if (widget == null) {
                widget = EntityHelper.createBasicEntity(Widget.class, dto.getName(), identityManager, logger);
            }
            updateWidget(widget, dto);
        }

        try {
            entityManager.persist(widget);
            id = widget.getId();
        } catch (Throwable t) {
            logger.error("Could not save widget id = " + id + ": " + t.getMessage());
            throw new DashboardStrangeException("Could not save widget id = " + id);
        }

        return id;
    }

    /**
     * Lists every widget of the current client as DTOs, each tagged with the state "VIRTUAL" or
     * "REAL" according to its entity type.
     */
    @Override
    public Set<WidgetDTO> getAllWidgets() {
        List<Widget> widgets = entityManager.createNamedQuery("widget.get.all").setParameter("client", identityManager.getCurrentClient()).getResultList();
        Set<WidgetDTO> result = new HashSet<WidgetDTO>();

        WidgetDTO dto;
        for (Widget widget : widgets) {
            dto = new WidgetDTO();

            if (widget instanceof VirtualWidget) {
                logger.info("Got VIRTUAL");
                updateVirtualWidgetDTO((VirtualWidget) widget, dto);
            } else {
                logger.info("Got REAL");
                updateWidgetDTO(widget, dto);
            }

            result.add(dto);
        }

        return result;
    }

    /**
     * Returns a new list of clones in the same order. The originals are left attached to the
     * prototype.
     */
    private List<WidgetConfiguration> copyWidgets(List<WidgetConfiguration> widgets) throws CloneNotSupportedException {
        List<WidgetConfiguration> result = new ArrayList<WidgetConfiguration>(widgets.size());

        for (WidgetConfiguration config : widgets) {
            result.add((WidgetConfiguration) config.clone());
        }

        return result;
    }

    private void updateDashboard(Dashboard dashboard, DashboardDTO dto) {
        dashboard.setPublicUse(dto.getPublicUse());
        dashboard.setDefaultDashboard(dto.getDefaultDashboard());
        dashboard.setName(dto.getName());
        dashboard.setLayout(dto.getLayout());
        dashboard.setManualExecution(dto.getManualExecution());
        dashboard.setRefreshInterval(dto.getRefreshInterval());
        dashboard.setOwnerGroupsCsv(dto.getOwnerGroupsCsv());
    }

    /**
     * Copies dashboard fields into the DTO, mapping a null id, as on an unsaved entity, to 0. It
     * requires a non-null creation user.
     */
    private void updateDashboardDTO(Dashboard dashboard, DashboardDTO dto) {
        Long id = dashboard.getId();
        dto.setId(id != null ? id : 0);
        dto.setPublicUse(dashboard.getPublicUse());
        dto.setDefaultDashboard(dashboard.isDefaultDashboard());
        dto.setName(dashboard.getName());
        dto.setLayout(dashboard.getLayout());
        dto.setCreatedUserId(dashboard.getCreationUser().getId());
        dto.setCreationUserName(dashboard.getCreationUser().getName());
        dto.setCreationTimeStamp(dashboard.getCreationTimeStamp());
        dto.setManualExecution(dashboard.getManualExecution());
        dto.setRefreshInterval(dashboard.getRefreshInterval());
        dto.setOwnerGroupsCsv(dashboard.getOwnerGroupsCsv());
    }

    private void updateWidget(Widget widget, WidgetDTO dto) {
        widget.setName(dto.getName());
        widget.setType(dto.getType());
    }

    private void updateVirtualWidget(VirtualWidget widget, WidgetDTO dto) {
        widget.setName(dto.getName());
        widget.setType(dto.getType());
        widget.setQuery(dto.getQuery());
        widget.setDefaults(dto.getDefaults());
    }

    /**
     * Marks the DTO as "REAL" so callers and saveWidget can tell plain widgets from virtual ones.
     */
    private void updateWidgetDTO(Widget widget, WidgetDTO dto) {
        Long id = widget.getId();
        dto.setId(id != null ? id : 0);
        dto.setName(widget.getName());
        dto.setType(widget.getType());
        dto.setCreationTimeStamp(widget.getCreationTimeStamp());
        dto.setCreationUserName(widget.getCreationUser().getName());
        dto.setState("REAL");
    }

    /**
     * Marks the DTO as "VIRTUAL" and strips every leading "Virtual: " prefix from the name, nine
     * characters at a time. For example, "Virtual: Virtual: Sales" becomes "Sales".
     */
    private void updateVirtualWidgetDTO(VirtualWidget widget, WidgetDTO dto) {
        Long id = widget.getId();
        dto.setId(id != null ? id : 0);

        String name = widget.getName();
        while (name.indexOf("Virtual: ") == 0) {
            name = name.substring(9);
        }

        dto.setName(name);
        dto.setType(widget.getType());
        dto.setQuery(widget.getQuery());
        dto.setCreationTimeStamp(widget.getCreationTimeStamp());
        dto.setCreationUserName(widget.getCreationUser().getName());
        dto.setState("VIRTUAL");

        dto.setDefaults(widget.getDefaults());

        // When the stored name had the prefix, the stripped name is written back onto the managed
        // entity, so the rename becomes part of the transaction and later reads see the clean
        // name.
        if (widget.getName().indexOf("Virtual: ") == 0) {
            widget.setName(name);
        }
    }

    /**
     * Flattens the dashboard and widget references to ids. A missing reference or a null id
     * becomes 0, so a DTO with dashboardId 0 means the placement has no dashboard.
     */
    private void updateWidgetConfigurationDTO(WidgetConfiguration configuration, WidgetConfigurationDTO dto) {
        long dashboardId = 0;
        Dashboard dashboard = configuration.getDashboard();
        if (dashboard != null) {
            Long id = dashboard.getId();
            dashboardId = id != null ? id : 0;
        }

        long widgetId = 0;
        Widget widget = configuration.getWidget();
        if (widget != null) {
            Long id = widget.getId();
            widgetId = id != null ? id : 0;
        }

        dto.setDashboardId(dashboardId);
        dto.setFields(configuration.getFields());
        dto.setFilter(configuration.getFilter());
        dto.setSort(configuration.getSort());
        dto.setCustomName(configuration.getCustomName());
        dto.setId(configuration.getId() != null ? configuration.getId() : 0);
        dto.setWidgetId(widgetId);
        dto.setCol(configuration.getColNum());
        dto.setRow(configuration.getRowNum());
    }

    /**
     * Resolves the DTO's dashboard and widget ids through the entity manager. An id that matches
     * no row sets the reference to null instead of failing.
     */
    private void updateWidgetConfiguration(WidgetConfiguration configuration, WidgetConfigurationDTO dto) {
        long dashboardId = dto.getDashboardId();
        long widgetId = dto.getWidgetId();
        Dashboard dashboard = entityManager.find(Dashboard.class, dashboardId);
        Widget widget = entityManager.find(Widget.class, widgetId);

        configuration.setDashboard(dashboard);
        configuration.setFields(dto.getFields());
        configuration.setFilter(dto.getFilter());
        configuration.setSort(dto.getSort());
        configuration.setWidget(widget);
        configuration.setRowNum(dto.getRow());
        configuration.setColNum(dto.getCol());
        configuration.setCustomName(dto.getCustomName());
    }

    private void updateDashboardAssignmentDTO(DashboardAssignment assignment, DashboardAssignmentDTO dto) {
        dto.setCreationTimeStamp(assignment.getCreationTimeStamp());
        dto.setDashboardId(assignment.getDashboardId());
        dto.setGroupId(assignment.getGroupId());
        dto.setId(assignment.getId());
    }

    /**
     * Called before widget placements are returned, so any read restriction belongs here.
     */
    private void checkReadPermission(Dashboard dashboard) throws ReadPermissionException {
        // read access is currently not restricted
    }

    /**
     * Lists all dashboards of the current client, in the order of the named query's result.
     */
    @Override
    public List<DashboardDTO> getAllDashboards() {
        Query query = entityManager.createNamedQuery("dashboard.all")
                .setParameter("client", identityManager.getCurrentClient());

        List<Dashboard> dashboards = query.getResultList();
        List<DashboardDTO> result = new ArrayList<DashboardDTO>();

        DashboardDTO dto;
        for (Dashboard one : dashboards) {
            dto = new DashboardDTO();
            updateDashboardDTO(one, dto);
            result.add(dto);
        }

        return result;
    }

    /**
     * Lists the dashboards the given user created in the current client. The result is null only
     * if the query raises EntityNotFoundException.
     */
    @Override
    public List<DashboardDTO> getAllDashboardsCreatedBy(long userId) {
        List<DashboardDTO> result = null;
        try {
            List<Dashboard> list = entityManager.createNamedQuery("dashboard.all.by.creator").setParameter("userId", userId).setParameter("client", identityManager.getCurrentClient()).getResultList();
            result = new ArrayList<DashboardDTO>();
            DashboardDTO dto;
            for (Dashboard one : list) {
                dto = new DashboardDTO();
                updateDashboardDTO(one, dto);
                result.add(dto);
            }
        } catch (EntityNotFoundException e) {
            logger.debug("No dashboards for the user");
        }
        return result;
    }

    /**
     * Collects dashboards assigned to any of the user's groups. A dashboard shared with two of
     * those groups appears twice, and the method returns null when the identity manager returns no
     * group list.
     */
    @Override
    public List<DashboardDTO> getAllDashboardsSharedTo(long userId) {
        List<Group> groups = identityManager.getGroupsByUser(userId);
        if (groups != null) {
            List<DashboardDTO> result = new ArrayList<DashboardDTO>();
            for (Group one : groups) {
                List<Long> list = entityManager.createNamedQuery("dashboard.ids.by.group").setParameter("groupId", one.getId()).setParameter("client", identityManager.getCurrentClient()).getResultList();
                for (Long oneId : list) {
                    // Ids from the assignment query are resolved one by one, and ids whose
                    // dashboard no longer exists are skipped.
                    Dashboard dashboard = entityManager.find(Dashboard.class, oneId);
                    if (dashboard != null) {
                        DashboardDTO dto = new DashboardDTO();
                        updateDashboardDTO(dashboard, dto);
                        result.add(dto);
                    }
                }
            }
            return result;
        }

        return null;
    }

    /**
     * Merges dashboards whose owner-group CSV lists one of the calling user's groups with those
     * created by userId and those shared to userId. The merge uses a map keyed by dashboard id, so
     * duplicates collapse and the last DTO put for an id is kept. The result order follows HashMap
     * iteration, not creation or name.
     */
    @Override
    public List<DashboardDTO> getAllDashboardsVisibleTo(long userId) {
        List<DashboardDTO> createdList = getAllDashboardsCreatedBy(userId);
        List<DashboardDTO> sharedList = getAllDashboardsSharedTo(userId);

        List<DashboardDTO> allDashboards = getAllDashboards();
        Map<Long, DashboardDTO> map = new HashMap<Long, DashboardDTO>();
        for (DashboardDTO dash : allDashboards) {

            String ownerGroupsCsv = dash.getOwnerGroupsCsv();
            if (ownerGroupsCsv != null) {
                String[] split = ownerGroupsCsv.split(",");
                // The owner-group test uses the groups of the current user, looked up again for
                // every dashboard that has a CSV.
                List<Group> groupsByUser = identityManager.getGroupsByUser(identityManager.getCurrentUser().getId());
                for (String one : split) {
                    String strGr = one.trim();
                    if (strGr.length() > 0) {
                        for (Group gr : groupsByUser) {
                            if (gr.getId().toString().equals(strGr)) {
                                map.put(dash.getId(), dash);
                            }
                        }
                    }
                }
            }
        }

        for (DashboardDTO one : createdList) {
            map.put(one.getId(), one);
        }
        for (DashboardDTO one : sharedList) {
            map.put(one.getId(), one);
        }

        List<DashboardDTO> result = new ArrayList<DashboardDTO>();
        result.addAll(map.values());
        return result;
    }

    /**
     * Returns the dashboard chosen by getStandardDashboard as a DTO, or null when the user can see
     * none.
     */
    @Override
    public DashboardDTO getLastSavedDashboard() throws DashboardObjectNotFoundException {
        Dashboard dashboard = getStandardDashboard();
        DashboardDTO result = null;
        if (dashboard != null) {
            result = new DashboardDTO();
            updateDashboardDTO(dashboard, result);
        }
        return result;
    }

    /**
     * Shares a dashboard with a group and returns the assignment id, or -1 when the dashboard or
     * group does not exist.
     */
    @Override
    public long shareDashboard(final DashboardAssignmentDTO dashboardAssignmentDTO) throws OwnerPermissionException {
        DashboardAssignment dashboardAssignment = null;
        try {
            // getSingleResult throws NoResultException when no assignment exists for this
            // dashboard, group and client, and the catch block below handles that case as the
            // create path.
            dashboardAssignment = (DashboardAssignment) entityManager.createNamedQuery("da.assignment.by.db.and.group")
                    .setParameter("dashboardId", dashboardAssignmentDTO.getDashboardId())
                    .setParameter("groupId", dashboardAssignmentDTO.getGroupId())
                    .setParameter("client", identityManager.getCurrentClient())
                    .getSingleResult();
            // For an existing assignment, only the modification fields and the display name
            // "<dashboard> to Group(<group>)" are refreshed, using the DTO's dashboard name, and
            // the existing id is returned.
            fillInModificationFields(dashboardAssignment);
            final Group group = entityManager.find(Group.class, dashboardAssignmentDTO.getGroupId());
            dashboardAssignment.setName(dashboardAssignmentDTO.getDashboardName() + " to Group(" + group.getName() + ")");
            logger.debug("Such dashboard assignment already exist");
            return dashboardAssignment.getId();
        } catch (NoResultException e) {
            logger.debug("No such dashboard assignment");
            dashboardAssignment = EntityHelper.createBasicEntity(DashboardAssignment.class, "", identityManager, logger);
            // try for dashboard
            Dashboard dashboard = entityManager.find(Dashboard.class, dashboardAssignmentDTO.getDashboardId());
            if (dashboard != null) {
                // Creating a new share requires ownership of the dashboard, and the resulting
                // OwnerPermissionException propagates to the caller.
                checkDashboardOwner(dashboard);
            }
            final Group group = entityManager.find(Group.class, dashboardAssignmentDTO.getGroupId());
            if (dashboard != null && group != null) {
                dashboardAssignment.setDashboardId(dashboard.getId());
                dashboardAssignment.setGroupId(group.getId());
                dashboardAssignment.setName(dashboard.getName() + " to Group(" + group.getName() + ")");
                fillInModificationFields(dashboardAssignment);
                entityManager.persist(dashboardAssignment);
                return dashboardAssignment.getId();
            }
            logger.warn("No object for assignment found");
        }
        return -1;
    }

    /**
     * Stamps the current time and the current user as the last modifier of any basic entity.
     */
    private void fillInModificationFields(final BasicEntity entity) {
        entity.setLastModificationTimeStamp(Calendar.getInstance());
        entity.setLastModificationUser(identityManager.getCurrentUser());
    }

    /**
     * Returns the group assignments of one dashboard in the current client. Any failure is logged,
     * and whatever was collected before it is returned.
     */
    @Override
    public Set<DashboardAssignmentDTO> getDashboardAssignments(long dashboardId) {
        Set<DashboardAssignmentDTO> result = new HashSet<DashboardAssignmentDTO>();

        try {
            List<DashboardAssignment> assignmentList = entityManager.createNamedQuery("da.by.dashboard").setParameter("dashboardId", dashboardId).setParameter("client", identityManager.getCurrentClient()).getResultList();
            for (DashboardAssignment assignment : assignmentList) {
                DashboardAssignmentDTO dto = new DashboardAssignmentDTO();
                updateDashboardAssignmentDTO(assignment, dto);
                result.add(dto);
            }

        } catch (Exception e) {
            logger.error("Could not get dashboard: " + e.getMessage());
        }

        return result;
    }

    /**
     * Removes an assignment by id. The owner check applies only while its dashboard still exists,
     * so an assignment whose dashboard is gone is removed without it.
     */
    @Override
    public void deleteDashboardAssignment(long id) throws OwnerPermissionException {
        DashboardAssignment dashboardAssignment = entityManager.find(DashboardAssignment.class, id);
        if (dashboardAssignment != null) {
            Dashboard dashboard = entityManager.find(Dashboard.class, dashboardAssignment.getDashboardId());
            if (dashboard != null) {
                checkDashboardOwner(dashboard);
            }
            entityManager.remove(dashboardAssignment);
        } else {
            logger.debug("No such dashboard assignment");
        }
    }

    /**
     * Deletes a virtual widget only when it belongs to the current client and was created by the
     * current user, and otherwise just logs. All placements of the widget are removed first so no
     * configuration keeps referring to the deleted widget.
     */
    @Override
    public void deleteVirtualWidget(long id) {
        VirtualWidget widget = entityManager.find(VirtualWidget.class, id);
        if (widget != null && identityManager.getCurrentClient().equals(widget.getClient())
                && identityManager.getCurrentUser().equals(widget.getCreationUser())) {
            // get widgetconfigs
            List<WidgetConfiguration> configurationList = entityManager.createNamedQuery("widgetconfig.by.widgetid").setParameter("widgetId", id).setParameter("client", identityManager.getCurrentClient()).getResultList();
            logger.info("Found virtual widget configs: " + configurationList.size());
            for (WidgetConfiguration config : configurationList) {
                entityManager.remove(config);
            }

            entityManager.remove(widget);
            logger.info("Widget deleted");
        } else {
            logger.info("Widget not found");
        }
    }

    /**
     * Returns every placement of the given widget within the current client, in query order.
     */
    @Override
    public List<WidgetConfigurationDTO> getWidgetConfigByWidgetId(long widgetId) {
        List<WidgetConfiguration> configurationList = entityManager.createNamedQuery("widgetconfig.by.widgetid").setParameter("widgetId", widgetId).setParameter("client", identityManager.getCurrentClient()).getResultList();
        logger.info("Result size is " + configurationList.size());
        List<WidgetConfigurationDTO> result = new ArrayList<WidgetConfigurationDTO>();
        WidgetConfigurationDTO config;
        for (WidgetConfiguration configuration : configurationList) {
            config = new WidgetConfigurationDTO();
            updateWidgetConfigurationDTO(configuration, config);
            result.add(config);
        }

        return result;
    }

    /**
     * Creates or updates a user's preferences row. A default or last-opened id of -1 or lower
     * leaves that stored value unchanged, so a DTO with default 5 and last-opened -1 updates only
     * the default. A persist failure is logged and not rethrown.
     */
    @Override
    public void saveDashboardPreferences(DashboardPreferencesDTO dto) {
        DashboardPreferences dashPref = null;
        try {
            dashPref = (DashboardPreferences) entityManager.createNamedQuery("dp.by.user")
                    .setParameter("userId", dto.getUserId()).setParameter("client", identityManager.getCurrentClient()).getSingleResult();
        } catch (NoResultException ex) {
            dashPref = EntityHelper.createBasicEntity(DashboardPreferences.class, "", identityManager, logger);
            dashPref.setUserId(dto.getUserId());
        }
        dashPref.setLastModificationTimeStamp(Calendar.getInstance());
        if (dto.getDefaultDashboardId() > -1L) {
            dashPref.setDefaultDashboardId(dto.getDefaultDashboardId());
        }
        if (dto.getLastOpenedDashboardId() > -1L) {
            dashPref.setLastOpenedDashboardId(dto.getLastOpenedDashboardId());
        }
        try {
            entityManager.persist(dashPref);
        } catch (Exception ex) {
            logger.error("Failed to save dashboard preferences");
        }
    }

    /**
     * Returns the stored preferences of the user in the current client. When no row exists, a
     * freshly constructed DTO that nothing has filled is returned.
     */
    @Override
    public DashboardPreferencesDTO getDashboardPreferences(long userId) {
        DashboardPreferences dashPref = null;
        try {
            dashPref = (DashboardPreferences) entityManager.createNamedQuery("dp.by.user")
                    .setParameter("userId", userId).setParameter("client", identityManager.getCurrentClient()).getSingleResult();
        } catch (NoResultException e) {
            // ignore this one
        }

        DashboardPreferencesDTO dto = new DashboardPreferencesDTO();
        updateDashboardPreferencesDTO(dashPref, dto);

        return dto;
    }

    /**
     * Copies the id, the two dashboard ids and the user id when preferences exist.
     */
    private void updateDashboardPreferencesDTO(DashboardPreferences dashPref, DashboardPreferencesDTO dto) {
        if (dashPref != null) {
            dto.setId(dashPref.getId());
            dto.setDefaultDashboardId(dashPref.getDefaultDashboardId());
            dto.setLastOpenedDashboardId(dashPref.getLastOpenedDashboardId());
            dto.setUserId(dashPref.getUserId());
        } else {
            dto = null;
        }
    }

    /**
     * Loads a widget by id, but only a VirtualWidget produces a DTO. A plain widget or an unknown
     * id returns null, and a lookup exception becomes DashboardObjectNotFoundException.
     */
    @Override
    public WidgetDTO getWidgetById(long id) throws DashboardObjectNotFoundException {
        Widget widget = null;
        try {
            widget = entityManager.find(Widget.class, id);
        } catch (Exception e) {
            logger.error("Could not get widget with id '" + id + "': " + e.getMessage());
            throw new DashboardObjectNotFoundException("Could not get widget with id " + id);
        }

        WidgetDTO result = null;
        if (widget != null && widget instanceof VirtualWidget) {
            result = new WidgetDTO();
            updateVirtualWidgetDTO((VirtualWidget) widget, result);
        }

        return result;
    }

    /**
     * Excluded from SOAP because it returns an entity. It picks the dashboard to open for the
     * current user, in this order: the preferred default id if positive and found, then the
     * last-opened id if positive and found, then the first dashboard visible to the user. It
     * returns null if all of these fail.
     */
    @WebMethod(exclude = true)
    @Override
    public Dashboard getStandardDashboard() {
        Dashboard dashboard = null;
        // get user
        User user = identityManager.getCurrentUser();
        // prefer the user's default dashboard

        DashboardPreferences dashPref = null;
        try {
            dashPref = (DashboardPreferences) entityManager.createNamedQuery("dp.by.user")
                    .setParameter("userId", user.getId()).setParameter("client", identityManager.getCurrentClient()).getSingleResult();
        } catch (NoResultException e) {
            // DO NOTHING
        }
        // Ids of 0 or lower in the preferences mean "not set" and are not looked up.
        if (dashPref != null && dashPref.getDefaultDashboardId() > 0) {
            dashboard = entityManager.find(Dashboard.class, dashPref.getDefaultDashboardId());
        }


        if (dashboard == null && dashPref != null && dashPref.getLastOpenedDashboardId() > 0) {
            dashboard = entityManager.find(Dashboard.class, dashPref.getLastOpenedDashboardId());
        }

        if (dashboard == null) {
            // fetch list of dashboards visible to user (including created)
            List<DashboardDTO> allDashboardsSharedTo = getAllDashboardsVisibleTo(user.getId());
            if (allDashboardsSharedTo.size() > 0) {
                // "First" here is the first value of the visibility map, so which dashboard is
                // chosen depends on HashMap ordering of the ids.
                dashboard = entityManager.find(Dashboard.class, allDashboardsSharedTo.get(0).getId());
            }
        }
        return dashboard;
    }
}
