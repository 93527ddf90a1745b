/*
 * Converts jBPM ProcessInstance entities to ProcessInstanceDTOs and back, field by field, with
 * most fields copied only when the source value is non-null. From entity to DTO, the user, client
 * and process definition references are reduced through the injected SimpleMapper. From DTO to
 * entity, those references are rebuilt or updated locally as objects that carry only an id.
 * toEntity patches one existing entity in place, while toEntities clears the target list and
 * refills it with newly built entities, so list updates never merge with earlier entries. The
 * archive, escalation status, keep-buffer, loop and duration values are copied in every direction
 * without a null check.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.torvovia.rest.dto.ProcessInstanceDTO;
import com.torvovia.rest.dto.SimpleDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * A single application-scoped instance serves every call; its only state is the injected
 * SimpleMapper, and no method keeps anything between calls.
 */
@ApplicationScoped
public class ProcessInstanceMapperImpl implements ProcessInstanceMapper {

    /**
     * Used only in the entity-to-DTO direction; the DTO-to-entity paths rebuild references with
     * the protected helpers below instead.
     */
    @Inject
    private SimpleMapper simpleMapper;

    /**
     * Builds a new DTO on each call, so changing the returned DTO never touches the entity; nested
     * references become whatever SimpleMapper produces for them.
     */
    @Override
    public ProcessInstanceDTO mapProcessInstance(ProcessInstance processInstance) {
        // A null entity yields null rather than an empty DTO, and mapProcessInstances relies on
        // this to turn null list elements into null entries.
        if ( processInstance == null ) {
            return null;
        }

        ProcessInstanceDTO processInstanceDTO = new ProcessInstanceDTO();

        // The DTO is brand new, so a skipped null leaves whatever value the DTO's constructor gave
        // it.
        if ( processInstance.getId() != null ) {
            processInstanceDTO.setId( processInstance.getId() );
        }
        if ( processInstance.getName() != null ) {
            processInstanceDTO.setName( processInstance.getName() );
        }
        if ( processInstance.getDescription() != null ) {
            processInstanceDTO.setDescription( processInstance.getDescription() );
        }
        if ( processInstance.getCreationTimeStamp() != null ) {
            processInstanceDTO.setCreationTimeStamp( processInstance.getCreationTimeStamp() );
        }
        if ( processInstance.getLastModificationTimeStamp() != null ) {
            processInstanceDTO.setLastModificationTimeStamp( processInstance.getLastModificationTimeStamp() );
        }
        // The guard ensures SimpleMapper is never asked to map a null user here; creation and
        // last-modification users go through the same mapSimpleIdentity call.
        if ( processInstance.getCreationUser() != null ) {
            processInstanceDTO.setCreationUser( simpleMapper.mapSimpleIdentity( processInstance.getCreationUser() ) );
        }
        if ( processInstance.getLastModificationUser() != null ) {
            processInstanceDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( processInstance.getLastModificationUser() ) );
        }
        // Archive is copied with no null check, while its archivation timestamp below is copied
        // only when present.
        processInstanceDTO.setArchive(processInstance.isArchive());
        if ( processInstance.getArchivationTimeStamp() != null ) {
            processInstanceDTO.setArchivationTimeStamp( processInstance.getArchivationTimeStamp() );
        }
        if ( processInstance.getVersion() != null ) {
            processInstanceDTO.setVersion( processInstance.getVersion() );
        }
        if ( processInstance.getStart() != null ) {
            processInstanceDTO.setStart( processInstance.getStart() );
        }
        if ( processInstance.getEnd() != null ) {
            processInstanceDTO.setEnd( processInstance.getEnd() );
        }
        // The process definition goes through mapSimple and the client, further down, through
        // mapSimpleClient; each is skipped when the entity has none.
        if ( processInstance.getProcessDefinition() != null ) {
            processInstanceDTO.setProcessDefinition( simpleMapper.mapSimple( processInstance.getProcessDefinition() ) );
        }
        // Both escalation statuses are copied without a null check, so the DTO always takes
        // exactly what the entity holds.
        processInstanceDTO.setEscalationStatusCPM(processInstance.getEscalationStatusCPM());
        processInstanceDTO.setEscalationStatus(processInstance.getEscalationStatus());
        if ( processInstance.getUrgentLevel() != null ) {
            processInstanceDTO.setUrgentLevel( processInstance.getUrgentLevel() );
        }
        if ( processInstance.getParameter() != null ) {
            processInstanceDTO.setParameter( processInstance.getParameter() );
        }
        if ( processInstance.getCountDocuments() != null ) {
            processInstanceDTO.setCountDocuments( processInstance.getCountDocuments() );
        }
        if ( processInstance.getCountBlogEntries() != null ) {
            processInstanceDTO.setCountBlogEntries( processInstance.getCountBlogEntries() );
        }
        // Keep-buffer is read here through getKeepBuffer, but the reverse paths read the DTO's
        // isKeepBuffer; duration and loop are likewise copied unconditionally.
        processInstanceDTO.setKeepBuffer(processInstance.getKeepBuffer());
        processInstanceDTO.setDuration(processInstance.getDuration());
        processInstanceDTO.setLoop(processInstance.isLoop());
        if ( processInstance.getBusinessId() != null ) {
            processInstanceDTO.setBusinessId( processInstance.getBusinessId() );
        }
        if ( processInstance.getCalculatedEnd() != null ) {
            processInstanceDTO.setCalculatedEnd( processInstance.getCalculatedEnd() );
        }
        if ( processInstance.getScheduledStart() != null ) {
            processInstanceDTO.setScheduledStart( processInstance.getScheduledStart() );
        }
        if ( processInstance.getScheduledEnd() != null ) {
            processInstanceDTO.setScheduledEnd( processInstance.getScheduledEnd() );
        }
        if ( processInstance.getClient() != null ) {
            processInstanceDTO.setClient( simpleMapper.mapSimpleClient( processInstance.getClient() ) );
        }
        // Twenty numbered smart form index fields follow, each copied only when non-null; adding
        // one means adding a matching block here, in toEntity and in
        // processInstanceDTOToProcessInstance.
        if ( processInstance.getSmartFormIndex1() != null ) {
            processInstanceDTO.setSmartFormIndex1( processInstance.getSmartFormIndex1() );
        }
        if ( processInstance.getSmartFormIndex2() != null ) {
            processInstanceDTO.setSmartFormIndex2( processInstance.getSmartFormIndex2() );
        }
        if ( processInstance.getSmartFormIndex3() != null ) {
            processInstanceDTO.setSmartFormIndex3( processInstance.getSmartFormIndex3() );
        }
        if ( processInstance.getSmartFormIndex4() != null ) {
            processInstanceDTO.setSmartFormIndex4( processInstance.getSmartFormIndex4() );
        }
        if ( processInstance.getSmartFormIndex5() != null ) {
            processInstanceDTO.setSmartFormIndex5( processInstance.getSmartFormIndex5() );
        }
        if ( processInstance.getSmartFormIndex6() != null ) {
            processInstanceDTO.setSmartFormIndex6( processInstance.getSmartFormIndex6() );
        }
        if ( processInstance.getSmartFormIndex7() != null ) {
            processInstanceDTO.setSmartFormIndex7( processInstance.getSmartFormIndex7() );
        }
        if ( processInstance.getSmartFormIndex8() != null ) {
            processInstanceDTO.setSmartFormIndex8( processInstance.getSmartFormIndex8() );
        }
        if ( processInstance.getSmartFormIndex9() != null ) {
            processInstanceDTO.setSmartFormIndex9( processInstance.getSmartFormIndex9() );
        }
        if ( processInstance.getSmartFormIndex10() != null ) {
            processInstanceDTO.setSmartFormIndex10( processInstance.getSmartFormIndex10() );
        }
        if ( processInstance.getSmartFormIndex11() != null ) {
            processInstanceDTO.setSmartFormIndex11( processInstance.getSmartFormIndex11() );
        }
        if ( processInstance.getSmartFormIndex12() != null ) {
            processInstanceDTO.setSmartFormIndex12( processInstance.getSmartFormIndex12() );
        }
        if ( processInstance.getSmartFormIndex13() != null ) {
            processInstanceDTO.setSmartFormIndex13( processInstance.getSmartFormIndex13() );
        }
        if ( processInstance.getSmartFormIndex14() != null ) {
            processInstanceDTO.setSmartFormIndex14( processInstance.getSmartFormIndex14() );
        }
        if ( processInstance.getSmartFormIndex15() != null ) {
            processInstanceDTO.setSmartFormIndex15( processInstance.getSmartFormIndex15() );
        }
        if ( processInstance.getSmartFormIndex16() != null ) {
            processInstanceDTO.setSmartFormIndex16( processInstance.getSmartFormIndex16() );
        }
        if ( processInstance.getSmartFormIndex17() != null ) {
            processInstanceDTO.setSmartFormIndex17( processInstance.getSmartFormIndex17() );
        }
        if ( processInstance.getSmartFormIndex18() != null ) {
            processInstanceDTO.setSmartFormIndex18( processInstance.getSmartFormIndex18() );
        }
        if ( processInstance.getSmartFormIndex19() != null ) {
            processInstanceDTO.setSmartFormIndex19( processInstance.getSmartFormIndex19() );
        }
        if ( processInstance.getSmartFormIndex20() != null ) {
            processInstanceDTO.setSmartFormIndex20( processInstance.getSmartFormIndex20() );
        }
        // The smart form flag is read through isSmartForm and always copied, whereas both reverse
        // paths check the DTO's getSmartForm for null first.
        processInstanceDTO.setSmartForm(processInstance.isSmartForm());

        return processInstanceDTO;
    }

    /**
     * The output keeps the input order and has exactly one entry per input element; a null input
     * list gives null, not an empty list.
     */
    @Override
    public List<ProcessInstanceDTO> mapProcessInstances(List<ProcessInstance> processInstanceList) {
        if ( processInstanceList == null ) {
            return null;
        }

        // Presizing to the input size avoids regrowth; for example, 50 entities produce one
        // backing array of capacity 50.
        List<ProcessInstanceDTO> list = new ArrayList<>( processInstanceList.size() );
        for ( ProcessInstance processInstance : processInstanceList ) {
            // A null element passes through mapProcessInstance as null, so the result can hold
            // null entries in the same positions as the input.
            list.add( mapProcessInstance( processInstance ) );
        }

        return list;
    }

    /**
     * Patches the given entity and returns that same instance: a null DTO field leaves the
     * entity's value alone, but the unconditional fields always overwrite. When vo is non-null,
     * entity must be non-null, or the first setter call throws NullPointerException. For example,
     * an entity named "A" with archive true, patched by a DTO with name null and archive false,
     * keeps "A" but becomes unarchived.
     */
    @Override
    public ProcessInstance toEntity(ProcessInstanceDTO vo, ProcessInstance entity) {
        // Returns null, not the untouched entity, so callers that chain on the result must handle
        // a null DTO themselves.
        if ( vo == null ) {
            return null;
        }

        // A DTO without an id leaves the entity's id as it is, so a partial DTO can patch an
        // existing row without resetting its identity.
        if ( vo.getId() != null ) {
            entity.setId( vo.getId() );
        }
        if ( vo.getCreationTimeStamp() != null ) {
            entity.setCreationTimeStamp( vo.getCreationTimeStamp() );
        }
        if ( vo.getCreationUser() != null ) {
            // For the user, client and process definition references, too, a null DTO reference
            // keeps the entity's reference.
            if ( entity.getCreationUser() == null || ( vo.getCreationUser().getId() != null
                    && !vo.getCreationUser().getId().equals( entity.getCreationUser().getId() ) ) ) {
                // For example, an entity creation user with id 5 and a DTO id of 7 attach a fresh
                // User that then gets id 7, while a DTO id of 5, or of null, keeps the existing
                // User object.
                entity.setCreationUser( new User() );
            }
            // Only the id is copied onto the referenced User. If the entity already held a user
            // with a different id, a new User is attached instead of changing that user's id, and
            // no other user field is touched.
            simpleDTOToUser( vo.getCreationUser(), entity.getCreationUser() );
        }
        if ( vo.getLastModificationTimeStamp() != null ) {
            entity.setLastModificationTimeStamp( vo.getLastModificationTimeStamp() );
        }
        // Uses the same replacement test as the creation user; for example, an entity with no
        // last-modification user and a DTO id of 9 gets a new User with id 9.
        if ( vo.getLastModificationUser() != null ) {
            if ( entity.getLastModificationUser() == null || ( vo.getLastModificationUser().getId() != null
                    && !vo.getLastModificationUser().getId().equals( entity.getLastModificationUser().getId() ) ) ) {
                entity.setLastModificationUser( new User() );
            }
            simpleDTOToUser( vo.getLastModificationUser(), entity.getLastModificationUser() );
        }
        // Unlike the users, the client is never replaced when its id differs; only a missing
        // client causes a new one to be created.
        if ( vo.getClient() != null ) {
            if ( entity.getClient() == null ) {
                entity.setClient( new Client() );
            }
            // The existing Client object's id is overwritten in place, and a new Client is built
            // only when none was attached.
            simpleDTOToClient( vo.getClient(), entity.getClient() );
        }
        // Always overwritten; an archived entity patched by a DTO with archive false becomes
        // unarchived, yet it keeps its old archivation timestamp if the DTO's timestamp is null.
        entity.setArchive(vo.isArchive());
        if ( vo.getArchivationTimeStamp() != null ) {
            entity.setArchivationTimeStamp( vo.getArchivationTimeStamp() );
        }
        if ( vo.getName() != null ) {
            entity.setName( vo.getName() );
        }
        if ( vo.getVersion() != null ) {
            entity.setVersion( vo.getVersion() );
        }
        if ( vo.getEnd() != null ) {
            entity.setEnd( vo.getEnd() );
        }
        if ( vo.getProcessDefinition() != null ) {
            if ( entity.getProcessDefinition() == null ) {
                // As with the client, an existing ProcessDefinition object is reused. A DTO id of
                // 4 on an entity whose definition has id 3 changes that same definition object's
                // id to 4, and any other holder of that object sees the change.
                entity.setProcessDefinition( new ProcessDefinition() );
            }
            simpleDTOToProcessDefinition( vo.getProcessDefinition(), entity.getProcessDefinition() );
        }
        if ( vo.getStart() != null ) {
            entity.setStart( vo.getStart() );
        }
        if ( vo.getUrgentLevel() != null ) {
            entity.setUrgentLevel( vo.getUrgentLevel() );
        }
        // Both escalation statuses replace the entity's values with no null check, so a DTO that
        // omits them still overwrites them.
        entity.setEscalationStatus(vo.getEscalationStatus());
        entity.setEscalationStatusCPM(vo.getEscalationStatusCPM());
        if ( vo.getParameter() != null ) {
            entity.setParameter( vo.getParameter() );
        }
        if ( vo.getCountBlogEntries() != null ) {
            entity.setCountBlogEntries( vo.getCountBlogEntries() );
        }
        if ( vo.getCountDocuments() != null ) {
            entity.setCountDocuments( vo.getCountDocuments() );
        }
        if ( vo.getDescription() != null ) {
            entity.setDescription( vo.getDescription() );
        }
        if ( vo.getScheduledEnd() != null ) {
            entity.setScheduledEnd( vo.getScheduledEnd() );
        }
        if ( vo.getScheduledStart() != null ) {
            entity.setScheduledStart( vo.getScheduledStart() );
        }
        // Keep-buffer, read through the DTO's isKeepBuffer, is always written, whatever the entity
        // held before.
        entity.setKeepBuffer(vo.isKeepBuffer());
        // The smart form flag is guarded here, unlike the unconditional copy toward the DTO, so a
        // DTO without it leaves the entity's flag unchanged.
        if ( vo.getSmartForm() != null ) {
            entity.setSmartForm( vo.getSmartForm() );
        }
        // Loop and duration are always overwritten, so a DTO has to carry their current values to
        // keep them.
        entity.setLoop(vo.isLoop());
        entity.setDuration(vo.getDuration());
        // Each of the twenty smart form indexes is patched only when the DTO supplies a non-null
        // value, so none of them can be cleared through this method.
        if ( vo.getSmartFormIndex1() != null ) {
            entity.setSmartFormIndex1( vo.getSmartFormIndex1() );
        }
        if ( vo.getSmartFormIndex2() != null ) {
            entity.setSmartFormIndex2( vo.getSmartFormIndex2() );
        }
        if ( vo.getSmartFormIndex3() != null ) {
            entity.setSmartFormIndex3( vo.getSmartFormIndex3() );
        }
        if ( vo.getSmartFormIndex4() != null ) {
            entity.setSmartFormIndex4( vo.getSmartFormIndex4() );
        }
        if ( vo.getSmartFormIndex5() != null ) {
            entity.setSmartFormIndex5( vo.getSmartFormIndex5() );
        }
        if ( vo.getSmartFormIndex6() != null ) {
            entity.setSmartFormIndex6( vo.getSmartFormIndex6() );
        }
        if ( vo.getSmartFormIndex7() != null ) {
            entity.setSmartFormIndex7( vo.getSmartFormIndex7() );
        }
        if ( vo.getSmartFormIndex8() != null ) {
            entity.setSmartFormIndex8( vo.getSmartFormIndex8() );
        }
        if ( vo.getSmartFormIndex9() != null ) {
            entity.setSmartFormIndex9( vo.getSmartFormIndex9() );
        }
        if ( vo.getSmartFormIndex10() != null ) {
            entity.setSmartFormIndex10( vo.getSmartFormIndex10() );
        }
        if ( vo.getSmartFormIndex11() != null ) {
            entity.setSmartFormIndex11( vo.getSmartFormIndex11() );
        }
        if ( vo.getSmartFormIndex12() != null ) {
            entity.setSmartFormIndex12( vo.getSmartFormIndex12() );
        }
        if ( vo.getSmartFormIndex13() != null ) {
            entity.setSmartFormIndex13( vo.getSmartFormIndex13() );
        }
        if ( vo.getSmartFormIndex14() != null ) {
            entity.setSmartFormIndex14( vo.getSmartFormIndex14() );
        }
        if ( vo.getSmartFormIndex15() != null ) {
            entity.setSmartFormIndex15( vo.getSmartFormIndex15() );
        }
        if ( vo.getSmartFormIndex16() != null ) {
            entity.setSmartFormIndex16( vo.getSmartFormIndex16() );
        }
        if ( vo.getSmartFormIndex17() != null ) {
            entity.setSmartFormIndex17( vo.getSmartFormIndex17() );
        }
        if ( vo.getSmartFormIndex18() != null ) {
            entity.setSmartFormIndex18( vo.getSmartFormIndex18() );
        }
        if ( vo.getSmartFormIndex19() != null ) {
            entity.setSmartFormIndex19( vo.getSmartFormIndex19() );
        }
        if ( vo.getSmartFormIndex20() != null ) {
            entity.setSmartFormIndex20( vo.getSmartFormIndex20() );
        }
        if ( vo.getBusinessId() != null ) {
            entity.setBusinessId( vo.getBusinessId() );
        }
        if ( vo.getCalculatedEnd() != null ) {
            entity.setCalculatedEnd( vo.getCalculatedEnd() );
        }

        // The caller's own instance is returned, which allows chaining on the result; no copy is
        // made.
        return entity;
    }

    /**
     * Replaces the list contents rather than patching matching entities: old elements are dropped,
     * and every new element is a newly built ProcessInstance. A null DTO list returns null and
     * leaves entities untouched.
     */
    @Override
    public List<ProcessInstance> toEntities(List<ProcessInstanceDTO> vos, List<ProcessInstance> entities) {
        if ( vos == null ) {
            return null;
        }

        // The target must be non-null and support clear and add. For example, a list holding 3
        // entities and a DTO list of 2 end up holding only the 2 new entities.
        entities.clear();
        for ( ProcessInstanceDTO vo : vos ) {
            // Uses processInstanceDTOToProcessInstance rather than toEntity, so no state from the
            // cleared entities carries over; a null DTO element becomes a null entry.
            entities.add( processInstanceDTOToProcessInstance( vo ) );
        }

        return entities;
    }

    /**
     * Writes only the id onto an existing User. A null DTO or a null DTO id is a no-op, and the
     * target must be non-null, which toEntity guarantees by creating a User first when needed.
     */
    protected void simpleDTOToUser(SimpleDTO simpleDTO, User mappingTarget) {
        if ( simpleDTO == null ) {
            return;
        }

        // A null id leaves the target's id unchanged instead of clearing it.
        if ( simpleDTO.getId() != null ) {
            mappingTarget.setId( simpleDTO.getId() );
        }
    }

    /**
     * Same in-place id copy as for users; the target must be non-null, and toEntity creates a
     * Client first when the entity has none.
     */
    protected void simpleDTOToClient(SimpleDTO simpleDTO, Client mappingTarget) {
        if ( simpleDTO == null ) {
            return;
        }

        if ( simpleDTO.getId() != null ) {
            mappingTarget.setId( simpleDTO.getId() );
        }
    }

    /**
     * Same in-place id copy; since toEntity reuses any attached definition, this changes the id of
     * the very object the entity already references.
     */
    protected void simpleDTOToProcessDefinition(SimpleDTO simpleDTO, ProcessDefinition mappingTarget) {
        if ( simpleDTO == null ) {
            return;
        }

        if ( simpleDTO.getId() != null ) {
            mappingTarget.setId( simpleDTO.getId() );
        }
    }

    /**
     * Builds a new User for the fresh-entity path. A null DTO yields null, while a non-null DTO
     * with a null id still yields a User with no id set.
     */
    protected User simpleDTOToUser1(SimpleDTO simpleDTO) {
        if ( simpleDTO == null ) {
            return null;
        }

        // A new object on every call, so two references with the same id become two distinct User
        // instances.
        User user = new User();

        if ( simpleDTO.getId() != null ) {
            user.setId( simpleDTO.getId() );
        }

        return user;
    }

    /**
     * Same as the user builder: null gives null, and a non-null DTO gives a new Client holding at
     * most the id.
     */
    protected Client simpleDTOToClient1(SimpleDTO simpleDTO) {
        if ( simpleDTO == null ) {
            return null;
        }

        Client client = new Client();

        if ( simpleDTO.getId() != null ) {
            client.setId( simpleDTO.getId() );
        }

        return client;
    }

    /**
     * Same as the other builders: null gives null, and otherwise the result is a new
     * ProcessDefinition holding at most the id.
     */
    protected ProcessDefinition simpleDTOToProcessDefinition1(SimpleDTO simpleDTO) {
        if ( simpleDTO == null ) {
            return null;
        }

        ProcessDefinition processDefinition = new ProcessDefinition();

        if ( simpleDTO.getId() != null ) {
            processDefinition.setId( simpleDTO.getId() );
        }

        return processDefinition;
    }

    /**
     * Builds a new entity from a DTO with the same field rules as toEntity, but with no earlier
     * values to keep; all references are new id-only objects from the builder helpers. Used by
     * toEntities for every list element.
     */
    protected ProcessInstance processInstanceDTOToProcessInstance(ProcessInstanceDTO processInstanceDTO) {
        if ( processInstanceDTO == null ) {
            return null;
        }

        // Fields skipped because the DTO holds null keep whatever the ProcessInstance constructor
        // set.
        ProcessInstance processInstance = new ProcessInstance();

        if ( processInstanceDTO.getId() != null ) {
            processInstance.setId( processInstanceDTO.getId() );
        }
        if ( processInstanceDTO.getCreationTimeStamp() != null ) {
            processInstance.setCreationTimeStamp( processInstanceDTO.getCreationTimeStamp() );
        }
        if ( processInstanceDTO.getCreationUser() != null ) {
            // Creation and last-modification users each get their own new User, even when both DTO
            // ids are equal.
            processInstance.setCreationUser( simpleDTOToUser1( processInstanceDTO.getCreationUser() ) );
        }
        if ( processInstanceDTO.getLastModificationTimeStamp() != null ) {
            processInstance.setLastModificationTimeStamp( processInstanceDTO.getLastModificationTimeStamp() );
        }
        if ( processInstanceDTO.getLastModificationUser() != null ) {
            processInstance.setLastModificationUser( simpleDTOToUser1( processInstanceDTO.getLastModificationUser() ) );
        }
        if ( processInstanceDTO.getClient() != null ) {
            // The client is built fresh here, unlike toEntity, which reuses an attached Client.
            processInstance.setClient( simpleDTOToClient1( processInstanceDTO.getClient() ) );
        }
        processInstance.setArchive(processInstanceDTO.isArchive());
        if ( processInstanceDTO.getArchivationTimeStamp() != null ) {
            processInstance.setArchivationTimeStamp( processInstanceDTO.getArchivationTimeStamp() );
        }
        if ( processInstanceDTO.getName() != null ) {
            processInstance.setName( processInstanceDTO.getName() );
        }
        if ( processInstanceDTO.getVersion() != null ) {
            processInstance.setVersion( processInstanceDTO.getVersion() );
        }
        if ( processInstanceDTO.getEnd() != null ) {
            processInstance.setEnd( processInstanceDTO.getEnd() );
        }
        if ( processInstanceDTO.getProcessDefinition() != null ) {
            // A new ProcessDefinition holding only the id is attached; none of its other fields
            // are filled here.
            processInstance.setProcessDefinition( simpleDTOToProcessDefinition1( processInstanceDTO.getProcessDefinition() ) );
        }
        if ( processInstanceDTO.getStart() != null ) {
            processInstance.setStart( processInstanceDTO.getStart() );
        }
        if ( processInstanceDTO.getUrgentLevel() != null ) {
            processInstance.setUrgentLevel( processInstanceDTO.getUrgentLevel() );
        }
        processInstance.setEscalationStatus(processInstanceDTO.getEscalationStatus());
        processInstance.setEscalationStatusCPM(processInstanceDTO.getEscalationStatusCPM());
        if ( processInstanceDTO.getParameter() != null ) {
            processInstance.setParameter( processInstanceDTO.getParameter() );
        }
        if ( processInstanceDTO.getCountBlogEntries() != null ) {
            processInstance.setCountBlogEntries( processInstanceDTO.getCountBlogEntries() );
        }
        if ( processInstanceDTO.getCountDocuments() != null ) {
            processInstance.setCountDocuments( processInstanceDTO.getCountDocuments() );
        }
        if ( processInstanceDTO.getDescription() != null ) {
            processInstance.setDescription( processInstanceDTO.getDescription() );
        }
        if ( processInstanceDTO.getScheduledEnd() != null ) {
            processInstance.setScheduledEnd( processInstanceDTO.getScheduledEnd() );
        }
        if ( processInstanceDTO.getScheduledStart() != null ) {
            processInstance.setScheduledStart( processInstanceDTO.getScheduledStart() );
        }
        // As in toEntity, keep-buffer, escalation statuses, loop and duration are copied with no
        // null check.
        processInstance.setKeepBuffer(processInstanceDTO.isKeepBuffer());
        // The smart form flag is set only when the DTO supplies it.
        if ( processInstanceDTO.getSmartForm() != null ) {
            processInstance.setSmartForm( processInstanceDTO.getSmartForm() );
        }
        processInstance.setLoop(processInstanceDTO.isLoop());
        processInstance.setDuration(processInstanceDTO.getDuration());
        if ( processInstanceDTO.getSmartFormIndex1() != null ) {
            processInstance.setSmartFormIndex1( processInstanceDTO.getSmartFormIndex1() );
        }
        if ( processInstanceDTO.getSmartFormIndex2() != null ) {
            processInstance.setSmartFormIndex2( processInstanceDTO.getSmartFormIndex2() );
        }
        if ( processInstanceDTO.getSmartFormIndex3() != null ) {
            processInstance.setSmartFormIndex3( processInstanceDTO.getSmartFormIndex3() );
        }
        if ( processInstanceDTO.getSmartFormIndex4() != null ) {
            processInstance.setSmartFormIndex4( processInstanceDTO.getSmartFormIndex4() );
        }
        if ( processInstanceDTO.getSmartFormIndex5() != null ) {
            processInstance.setSmartFormIndex5( processInstanceDTO.getSmartFormIndex5() );
        }
        if ( processInstanceDTO.getSmartFormIndex6() != null ) {
            processInstance.setSmartFormIndex6( processInstanceDTO.getSmartFormIndex6() );
        }
        if ( processInstanceDTO.getSmartFormIndex7() != null ) {
            processInstance.setSmartFormIndex7( processInstanceDTO.getSmartFormIndex7() );
        }
        if ( processInstanceDTO.getSmartFormIndex8() != null ) {
            processInstance.setSmartFormIndex8( processInstanceDTO.getSmartFormIndex8() );
        }
        if ( processInstanceDTO.getSmartFormIndex9() != null ) {
            processInstance.setSmartFormIndex9( processInstanceDTO.getSmartFormIndex9() );
        }
        if ( processInstanceDTO.getSmartFormIndex10() != null ) {
            processInstance.setSmartFormIndex10( processInstanceDTO.getSmartFormIndex10() );
        }
        if ( processInstanceDTO.getSmartFormIndex11() != null ) {
            processInstance.setSmartFormIndex11( processInstanceDTO.getSmartFormIndex11() );
        }
        if ( processInstanceDTO.getSmartFormIndex12() != null ) {
            processInstance.setSmartFormIndex12( processInstanceDTO.getSmartFormIndex12() );
        }
        if ( processInstanceDTO.getSmartFormIndex13() != null ) {
            processInstance.setSmartFormIndex13( processInstanceDTO.getSmartFormIndex13() );
        }
        if ( processInstanceDTO.getSmartFormIndex14() != null ) {
            processInstance.setSmartFormIndex14( processInstanceDTO.getSmartFormIndex14() );
        }
        if ( processInstanceDTO.getSmartFormIndex15() != null ) {
            processInstance.setSmartFormIndex15( processInstanceDTO.getSmartFormIndex15() );
        }
        if ( processInstanceDTO.getSmartFormIndex16() != null ) {
            processInstance.setSmartFormIndex16( processInstanceDTO.getSmartFormIndex16() );
        }
        if ( processInstanceDTO.getSmartFormIndex17() != null ) {
            processInstance.setSmartFormIndex17( processInstanceDTO.getSmartFormIndex17() );
        }
        if ( processInstanceDTO.getSmartFormIndex18() != null ) {
            processInstance.setSmartFormIndex18( processInstanceDTO.getSmartFormIndex18() );
        }
        if ( processInstanceDTO.getSmartFormIndex19() != null ) {
            processInstance.setSmartFormIndex19( processInstanceDTO.getSmartFormIndex19() );
        }
        if ( processInstanceDTO.getSmartFormIndex20() != null ) {
            processInstance.setSmartFormIndex20( processInstanceDTO.getSmartFormIndex20() );
        }
        if ( processInstanceDTO.getBusinessId() != null ) {
            processInstance.setBusinessId( processInstanceDTO.getBusinessId() );
        }
        if ( processInstanceDTO.getCalculatedEnd() != null ) {
            processInstance.setCalculatedEnd( processInstanceDTO.getCalculatedEnd() );
        }

        // The result is a new instance that nothing else references yet; toEntities adds it
        // straight to the target list.
        return processInstance;
    }
}
