/*
 * Exposes dashboard export as a JAX-RS GET resource that returns JSON. Both endpoints resolve a
 * Dashboard entity through DashboardManager and pass it to serializeDashboard. That method runs
 * each virtual widget's query through QueryManager and adds one JSON object per widget that
 * succeeds. A widget that fails is logged and left out, so the export still returns the widgets
 * that did succeed.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.dashboard.beans.DashboardManager;
import com.solsarel.dashboard.beans.DashboardResultExportManager;
import com.solsarel.dashboard.beans.QueryManager;
import com.solsarel.dashboard.entities.Dashboard;
import com.solsarel.dashboard.entities.VirtualWidget;
import com.solsarel.dashboard.entities.WidgetConfiguration;
import com.solsarel.dashboard.utils.QueryUtils;
import com.solsarel.dashboard.utils.WidgetConfigExtractor;
import com.solsarel.util.query.ResultSet2JSONSerializer;

import java.sql.ResultSet;

import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

@Provider
@Stateless
@Path("/DashboardResultExportManager")
@Produces("application/json")
@PermitAll
public class DashboardResultExportManagerImpl implements DashboardResultExportManager {
    private Log logger = LogFactory.getLog(getClass());
    @EJB
    private DashboardManager dashboardManager;
    @EJB
    private QueryManager queryManager;

    @Override
    @GET
    @Path("/{name}")
    public String export(@PathParam("name") String dashboardName) {
        // A null result from the lookup is passed on unchanged and produces "{}".
        Dashboard dashboard = dashboardManager.getDashboardEntityByName(dashboardName);
        return serializeDashboard(dashboard);
    }

    @Override
    @GET
    @Path("/")
    public String exportStandardDashboard() {
        return serializeDashboard(dashboardManager.getStandardDashboard());
    }

    private String serializeDashboard(Dashboard dashboard) {
        // The default result for a null dashboard is an empty JSON object, "{}".
        String res = new JSONObject().toString();
        if (dashboard != null) {
            JSONObject rootData = new JSONObject();
            rootData.put("dashboardId", dashboard.getId());
            rootData.put("dashboardName", dashboard.getName());
            JSONArray datasets = new JSONArray();
            // The array is attached before the loop fills it. rootData holds the same reference,
            // so widgets appended later still appear in the output.
            rootData.put("widgets", datasets);

            try {
                for (WidgetConfiguration wc : dashboard.getWidgets()) {
                    // This is an exact class match: only VirtualWidget itself is exported, not its
                    // subclasses, and other widget types are skipped without a log entry.
                    if (wc.getWidget().getClass().equals(VirtualWidget.class)) {
                        VirtualWidget widget = (VirtualWidget) wc.getWidget();
                        WidgetConfigExtractor wcExtractor = new WidgetConfigExtractor(widget, wc);
                        wcExtractor.extract();
                        String rawQuery = QueryUtils.clearQuery(wcExtractor.getQuery());
                        // The forbidden-command check and the execution share this try, so an
                        // exception from either skips only the current widget.
                        try {
                            QueryUtils.checkForbidenCommands(rawQuery);
                            ResultSet rs = queryManager.executeInternal(rawQuery, wcExtractor.getVariables(), wcExtractor.getFilters());
                            JSONObject widgetData = ResultSet2JSONSerializer.serializeToJSON(rs);
                            widgetData.put("widgetId", widget.getId());
                            // widgetName comes from the extractor's title, not from the widget
                            // entity.
                            widgetData.put("widgetName", wcExtractor.getTitle());
                            datasets.put(widgetData);
                        } catch (Exception e) {
                            logger.warn(e.getMessage());
                        }
                    }
                }

            } catch (Exception e) {
                // An error outside the per-widget block, for example while iterating the widget
                // set, ends the loop early. The id, name and widgets gathered so far are still
                // returned below.
                e.printStackTrace();
            }
            res = rootData.toString();
        }
        return res;
    }
}
