/*
 * Converts absence and absence-rule entities into their DTOs for the REST layer. The list methods
 * loop over the single-item methods. Rule conversion hands the representative and the process
 * definition to the injected SimpleMapper. As an application-scoped CDI bean, one instance serves
 * the whole application and keeps no state beyond that mapper.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.Absence;
import com.solsarel.identity.entities.AbsenceRule;
import com.torvovia.rest.dto.AbsenceDTO;
import com.torvovia.rest.dto.AbsenceRuleDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class AbsenceMapperImpl implements AbsenceMapper {
	
	/**
	 * Filled in by the container. An instance made with new leaves it null, and mapAbsenceRule
	 * would then throw a NullPointerException, while mapAbsence would still work.
	 */
	@Inject
	private SimpleMapper simpleMapper;

	@Override
	public AbsenceDTO mapAbsence(Absence absence) {
		// A null entity yields null rather than an empty DTO.
		if ( absence == null ) {
			return null;
		}

		AbsenceDTO absenceDTO = new AbsenceDTO();

		absenceDTO.setId( absence.getId() );
		absenceDTO.setAbsentFrom( absence.getAbsentFrom() );
		absenceDTO.setAbsentTo( absence.getAbsentTo() );
		absenceDTO.setTakeOverExistingInstances( absence.isTakeOverExistingInstances() );

		return absenceDTO;
	}

	@Override
	public List<AbsenceDTO> mapAbsences(List<Absence> absences) {
		if ( absences == null ) {
			return null;
		}

		// Sized to the input. Null elements become null entries, so [a, null, b] maps to [dtoA,
		// null, dtoB] with order and length kept.
		List<AbsenceDTO> list = new ArrayList<AbsenceDTO>( absences.size() );
		for ( Absence absence : absences ) {
			list.add( mapAbsence( absence ) );
		}

		return list;
	}

	@Override
	public AbsenceRuleDTO mapAbsenceRule(AbsenceRule absenceRule) {
		if ( absenceRule == null ) {
			return null;
		}

		AbsenceRuleDTO absenceRuleDTO = new AbsenceRuleDTO();

		absenceRuleDTO.setId( absenceRule.getId() );
		// Nested references are not copied here; SimpleMapper turns the representative and the
		// process definition into their compact DTO forms.
		absenceRuleDTO.setRepresentative( simpleMapper.mapSimpleIdentity( absenceRule.getRepresentative() ) );
		absenceRuleDTO.setProcessDefinition( simpleMapper.mapSimple( absenceRule.getProcessDefinition() ) );

		return absenceRuleDTO;
	}

	@Override
	public List<AbsenceRuleDTO> mapAbsenceRules(List<AbsenceRule> absenceRules) {
		if ( absenceRules == null ) {
			return null;
		}

		List<AbsenceRuleDTO> list = new ArrayList<AbsenceRuleDTO>( absenceRules.size() );
		for ( AbsenceRule absenceRule : absenceRules ) {
			list.add( mapAbsenceRule( absenceRule ) );
		}

		return list;
	}
}
