/*
 * Declares the conversions from absence and absence-rule entities to their DTOs, each in single
 * and list form. AbsenceMapperImpl implements it as a CDI bean that uses SimpleMapper for nested
 * references.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.Absence;
import com.solsarel.identity.entities.AbsenceRule;
import com.torvovia.rest.dto.AbsenceDTO;
import com.torvovia.rest.dto.AbsenceRuleDTO;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class })
public interface AbsenceMapper {
	
	AbsenceDTO mapAbsence(Absence absence);
	List<AbsenceDTO> mapAbsences(List<Absence> absences);
	
	AbsenceRuleDTO mapAbsenceRule(AbsenceRule absenceRule);
	List<AbsenceRuleDTO> mapAbsenceRules(List<AbsenceRule> absencesRules);
}
