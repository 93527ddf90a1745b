/*
 * Local contract for running a query with variable and filter arrays, returning either a string or
 * a raw JDBC ResultSet.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.dto.FilterDTO;
import com.solsarel.dashboard.dto.VariableDTO;

import java.sql.ResultSet;

import javax.ejb.Local;

@Local
public interface QueryManager {
    String execute(String query, VariableDTO[] variableArray, FilterDTO[] filterArray);

    ResultSet executeInternal(String query, VariableDTO[] variableArray, FilterDTO[] filterArray) throws Exception;
}
