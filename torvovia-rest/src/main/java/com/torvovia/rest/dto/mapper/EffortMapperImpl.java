/*
 * Converts Effort and CostCenter entities into REST DTOs by copying fields one at a time, with
 * audit users reduced through the injected SimpleMapper. Each list method loops over its
 * single-item method. mapEffort ends by passing the entity and the filled DTO to
 * processOtherProperties from EffortMapper. The injected mapper is the only state, so one
 * application-scoped instance serves every caller.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.costing.entities.CostCenter;
import com.solsarel.costing.entities.Effort;
import com.torvovia.rest.dto.CostCenterDTO;
import com.torvovia.rest.dto.EffortDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class EffortMapperImpl implements EffortMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public EffortDTO mapEffort( Effort effort ) {
        // A null entity maps to null rather than to an empty DTO, and the list method relies on
        // this for null elements.
        if ( effort == null ) {
            return null;
        }

        EffortDTO effortDTO = new EffortDTO();

        // The type field takes the entity's class name rather than a fixed value.
        effortDTO.setType( effort.getClassName() );
        effortDTO.setId( effort.getId() );
        effortDTO.setName( effort.getName() );
        effortDTO.setCreationTimeStamp( effort.getCreationTimeStamp() );
        effortDTO.setLastModificationTimeStamp( effort.getLastModificationTimeStamp() );
        effortDTO.setCreationUser( simpleMapper.mapSimpleIdentity( effort.getCreationUser() ) );
        effortDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( effort.getLastModificationUser() ) );
        effortDTO.setDescription( effort.getDescription() );
        // The cost center is copied as the same value and is not converted through mapCostCenter.
        effortDTO.setCostcenter( effort.getCostcenter() );
        effortDTO.setCurrency( effort.getCurrency() );
        effortDTO.setEffortCreationTask( effort.getEffortCreationTask() );
        effortDTO.setEffortCreationGroup( effort.getEffortCreationGroup() );
        effortDTO.setHourly( effort.getHourly() );
        effortDTO.setEffort( effort.getEffort() );

        // This runs after every direct copy above, so processOtherProperties receives a fully
        // populated DTO. Moving it earlier would let the later setters overwrite anything it sets.
        processOtherProperties( effort, effortDTO );

        return effortDTO;
    }

    @Override
    public List<EffortDTO> mapEfforts( List<Effort> efforts ) {
        if ( efforts == null ) {
            return null;
        }

        // The list is presized to the input and keeps its order, and a null element becomes a null
        // entry: [e1, null] maps to [dto1, null].
        List<EffortDTO> list = new ArrayList<EffortDTO>( efforts.size() );
        for ( Effort effort : efforts ) {
            list.add( mapEffort( effort ) );
        }

        return list;
    }

    @Override
    public CostCenterDTO mapCostCenter( CostCenter costCenter ) {
        if ( costCenter == null ) {
            return null;
        }

        CostCenterDTO costCenterDTO = new CostCenterDTO();

        costCenterDTO.setId( costCenter.getId() );
        costCenterDTO.setName( costCenter.getName() );
        costCenterDTO.setCreationTimeStamp( costCenter.getCreationTimeStamp() );
        costCenterDTO.setLastModificationTimeStamp( costCenter.getLastModificationTimeStamp() );
        // Audit users go through SimpleMapper as they do in mapEffort, so both DTOs expose them
        // the same way.
        costCenterDTO.setCreationUser( simpleMapper.mapSimpleIdentity( costCenter.getCreationUser() ) );
        costCenterDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( costCenter.getLastModificationUser() ) );
        costCenterDTO.setIdentifier( costCenter.getIdentifier() );
        costCenterDTO.setResponsablePerson( costCenter.getResponsablePerson() );
        costCenterDTO.setDescription( costCenter.getDescription() );
        costCenterDTO.setHourly( costCenter.getHourly() );
        costCenterDTO.setCurrency( costCenter.getCurrency() );

        return costCenterDTO;
    }

    @Override
    public List<CostCenterDTO> mapCostCenters( List<CostCenter> costCenters ) {
        if ( costCenters == null ) {
            return null;
        }

        // As in mapEfforts, a null list gives null and an empty list gives an empty list.
        List<CostCenterDTO> list = new ArrayList<CostCenterDTO>( costCenters.size() );
        for ( CostCenter costCenter : costCenters ) {
            list.add( mapCostCenter( costCenter ) );
        }

        return list;
    }
}
