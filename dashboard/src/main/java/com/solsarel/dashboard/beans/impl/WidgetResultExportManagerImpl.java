/*
 * Serves a GET endpoint, open to all callers, that returns as a JSON string the result of running
 * one widget's query, the widget being looked up by name through DashboardManager. Only widgets
 * whose state is "VIRTUAL" are executed. Their variables are parsed from the widget defaults, and
 * the query is cleaned and checked by QueryUtils. QueryManager then runs it with no filters, and
 * the result is serialised and tagged with the widget's id and name.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.dashboard.beans.DashboardManager;
import com.solsarel.dashboard.beans.QueryManager;
import com.solsarel.dashboard.beans.WidgetResultExportManager;
import com.solsarel.dashboard.dto.FilterDTO;
import com.solsarel.dashboard.dto.VariableDTO;
import com.solsarel.dashboard.dto.WidgetDTO;
import com.solsarel.dashboard.exceptions.DashboardObjectNotFoundException;
import com.solsarel.dashboard.utils.QueryUtils;
import com.solsarel.dashboard.utils.WidgetDefaultsParser;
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
import org.json.JSONObject;

/**
 * Exports the query result of a virtual widget, looked up by name, as JSON.
 */
@Provider
@Stateless
@Path("/WidgetResultExportManager")
@Produces("application/json")
@PermitAll 
public class WidgetResultExportManagerImpl implements
		WidgetResultExportManager {

	private Log logger = LogFactory.getLog(getClass());
	@EJB
	private DashboardManager dashboardManager;
	@EJB
	private QueryManager queryManager;

	@Override
	@GET
	@Path("/{name}")
	public String export(@PathParam("name") String widgetName) {
		// Default response, an empty JSON object, returned when the widget is missing or not
		// virtual.
		String res = new JSONObject().toString();
		WidgetDTO widget = null;
		try {
			widget = dashboardManager.getWidgetByName(widgetName);
		} catch (DashboardObjectNotFoundException e) {
			e.printStackTrace();
		}
		// State is compared as a string, and only the exact text "VIRTUAL" qualifies.
		if (widget != null && widget.getState().equals("VIRTUAL")) {
			JSONObject rootData = new JSONObject();
			// get the variables
			VariableDTO[] variables = WidgetDefaultsParser.parseVariables(widget.getDefaults());
			// get the query
			String rawQuery = QueryUtils.clearQuery(widget.getQuery());
			// Any failure in the check, the execution or the serialisation is logged as a warning
			// and not rethrown; if it happens before the serialiser returns, the response is the
			// empty object from the line above.
			try {
				QueryUtils.checkForbidenCommands(rawQuery);
				// An empty filter array means the query runs unfiltered.
				ResultSet rs = queryManager.executeInternal(rawQuery, variables, new FilterDTO[0]);
				rootData = ResultSet2JSONSerializer.serializeToJSON(rs);
				rootData.put("widgetId", widget.getId());
				rootData.put("widgetName", widget.getName());
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
			res = rootData.toString();
		}
		return res;
	}
	
}
