/*
 * Local contract for listing, bulk-updating and removing external views, each a stored query bound
 * to a datasource.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.dto.ExternalViewDTO;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ExternalViewManager {
	List<ExternalViewDTO> getExternalViews();

	void updateExternalViews(List<ExternalViewDTO> list);

	void removeExternalView(long id);
}
