/*
 * Declares effort and cost-center conversions for the REST layer, single and as lists. The DTO's
 * type is taken from the entity's class name, and subtype-specific values are added after the
 * automatic copy.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.costing.entities.CostCenter;
import com.solsarel.costing.entities.Effort;
import com.solsarel.costing.entities.FinanceEffort;
import com.solsarel.costing.entities.TimeEffort;
import com.torvovia.rest.dto.CostCenterDTO;
import com.torvovia.rest.dto.EffortDTO;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;

@Mapper(
        componentModel = "cdi",
        uses = {
                SimpleMapper.class
        }
)
public interface EffortMapper {

    @Mapping( target = "type", source = "className")
    EffortDTO mapEffort(Effort effort);

    List<EffortDTO> mapEfforts(List<Effort> efforts);

    CostCenterDTO mapCostCenter(CostCenter costCenter);

    List<CostCenterDTO> mapCostCenters(List<CostCenter> costCenters);

    // Sets the creation task from the translation's match name when a translation exists, then
    // copies subtype data: time effort and total for TimeEffort, finance effort for FinanceEffort.
    // A plain Effort gets neither, so those DTO fields keep their defaults.
    @AfterMapping
    default void processOtherProperties(Effort effort, @MappingTarget EffortDTO effortDTO) {
        if(effort != null && effortDTO != null) {
            if(effort.getTranslation() != null) {
                effortDTO.setEffortCreationTask(effort.getTranslation().getMatchName());
            }

            if(effort instanceof TimeEffort) {
                TimeEffort timeEffort = (TimeEffort) effort;
                effortDTO.setTimeEffort(timeEffort.getTimeEffort());
                effortDTO.setTotal(timeEffort.getTotal());
            }

            if(effort instanceof FinanceEffort){
                FinanceEffort financeEffort = (FinanceEffort) effort;
                effortDTO.setFinanceEffort(financeEffort.getFinanceEffort());
            }
        }
    }
}
