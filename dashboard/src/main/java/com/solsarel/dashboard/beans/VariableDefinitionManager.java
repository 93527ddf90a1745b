/*
 * Local contract for variable definitions: saving one and returning a long, deleting by id,
 * listing all, and updating a list in bulk.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.dto.VariableDefinitionDTO;

import java.util.List;

import javax.ejb.Local;

@Local
public interface VariableDefinitionManager {
    long saveVariableDefinition(VariableDefinitionDTO dto);

    void deleteVariableDefinition(long id);

    List<VariableDefinitionDTO> getAllVariableDefinitions();

    void update(List<VariableDefinitionDTO> list);
}
