/*
 * Local contract for listing, bulk-updating and removing datasource definitions; the
 * implementation scopes all three to the current client.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.dto.DatasourceDefinitionDTO;

import java.util.List;

import javax.ejb.Local;

@Local
public interface DatasourceManager {
	List<DatasourceDefinitionDTO> getDatasources();

	void updateDatasources(List<DatasourceDefinitionDTO> list);

	void removeDatasource(long id);
}
