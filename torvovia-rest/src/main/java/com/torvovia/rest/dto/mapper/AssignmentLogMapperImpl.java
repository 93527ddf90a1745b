/*
 * Converts assignment log entities, together with the jBPM task, swimlane and process instances
 * they point to, into DTOs for the REST layer. mapToDto fills the log's own fields and calls the
 * protected helpers for the task and swimlane instances. The task helper in turn calls the process
 * instance helper, so one call walks log, then task, then process. Identities, definitions,
 * clients and node instances are not expanded here but handed to the injected SimpleMapper.
 * mapToDtos repeats mapToDto over a list, and every mapping method returns null for a null input.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.entities.AssignmentLog;
import com.torvovia.rest.dto.AssignmentLogDTO;
import com.torvovia.rest.dto.ProcessInstanceDTO;
import com.torvovia.rest.dto.SwimlaneInstanceDTO;
import com.torvovia.rest.dto.TaskInstanceDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * One container-managed instance serves all callers. Its only field is the injected mapper, so
 * calls from concurrent requests share no per-call state.
 */
@ApplicationScoped
public class AssignmentLogMapperImpl implements AssignmentLogMapper {

    /**
     * Filled by CDI field injection, so the mapper must be obtained from the container. An
     * instance built with new leaves this null, and the first non-null entity then fails at the
     * creation-user mapping.
     */
    @Inject
    private SimpleMapper simpleMapper;

    /**
     * Copies the log's scalar fields directly and builds the nested task and swimlane DTOs through
     * the helpers below. A null task or swimlane yields a null nested DTO rather than an empty
     * one.
     */
    @Override
    public AssignmentLogDTO mapToDto(AssignmentLog entity) {
        if ( entity == null ) {
            return null;
        }

        AssignmentLogDTO assignmentLogDTO = new AssignmentLogDTO();

        // A null id is skipped instead of being passed to the setter, so the DTO keeps whatever id
        // its constructor gave it. The pooled log value below follows the same rule.
        if ( entity.getId() != null ) {
            assignmentLogDTO.setId( entity.getId() );
        }
        assignmentLogDTO.setName( entity.getName() );
        // The task is mapped in full, and that mapping also maps the task's process instance, so a
        // log's DTO carries the whole task and process chain.
        assignmentLogDTO.setTaskInstance( taskInstanceToTaskInstanceDTO( entity.getTaskInstance() ) );
        assignmentLogDTO.setSwimlaneInstance( swimlaneInstanceToSwimlaneInstanceDTO( entity.getSwimlaneInstance() ) );
        assignmentLogDTO.setActor( entity.getActor() );
        assignmentLogDTO.setPooledActor( entity.getPooledActor() );
        if ( entity.getPooledLog() != null ) {
            assignmentLogDTO.setPooledLog( entity.getPooledLog() );
        }
        // The log's own creation timestamp is copied as returned, unlike the task's creation time,
        // which goes through the calendar helpers.
        assignmentLogDTO.setCreationTimeStamp( entity.getCreationTimeStamp() );
        // Identity conversion is left to SimpleMapper, and whatever it returns is stored
        // unchanged.
        assignmentLogDTO.setCreationUser(simpleMapper.mapSimpleIdentity(entity.getCreationUser()));

        return assignmentLogDTO;
    }

    @Override
    public List<AssignmentLogDTO> mapToDtos(List<AssignmentLog> entities) {
        // A null list gives null, not an empty list, and an empty list gives an empty one. Null
        // entries inside the list become null entries, because mapToDto returns null for them.
        // Order and length follow the input: three logs yield three DTOs in the same positions.
        if ( entities == null ) {
            return null;
        }

        List<AssignmentLogDTO> list = new ArrayList<AssignmentLogDTO>( entities.size() );
        for ( AssignmentLog assignmentLog : entities ) {
            list.add( mapToDto( assignmentLog ) );
        }

        return list;
    }

    /**
     * Turns a Calendar into an XMLGregorianCalendar by copying only its instant into a fresh
     * GregorianCalendar in the default time zone. The source Calendar's own zone and settings are
     * not carried over. It is used only for the task creation time, paired with
     * xmlGregorianCalendarToDate.
     */
    private XMLGregorianCalendar calendarToXmlGregorianCalendar( Calendar cal ) {
        if ( cal == null ) {
            return null;
        }
        else {
            try {
                GregorianCalendar gcal = new GregorianCalendar();
                // Only the millisecond instant moves across: a Calendar at 1,000,000 ms since the
                // epoch gives a GregorianCalendar at 1,000,000 ms.
                gcal.setTimeInMillis( cal.getTimeInMillis() );
                // A new DatatypeFactory is looked up on every call. If none can be configured, the
                // checked exception is rethrown unchecked, so the mapping methods need no throws
                // clause.
                return DatatypeFactory.newInstance().newXMLGregorianCalendar( gcal );
            }
            catch ( DatatypeConfigurationException ex ) {
                throw new RuntimeException( ex );
            }
        }
    }

    /**
     * Reverses the step above by turning the XML calendar back into a GregorianCalendar and taking
     * its Date. Null stays null.
     */
    private static Date xmlGregorianCalendarToDate( XMLGregorianCalendar xcal ) {
        if ( xcal == null ) {
            return null;
        }

        return xcal.toGregorianCalendar().getTime();
    }

    /**
     * Copies a process instance field by field, including its twenty smart form index values.
     * Nested identities, the process definition and the client are delegated to SimpleMapper
     * rather than mapped here, so this helper does not recurse.
     */
    protected ProcessInstanceDTO processInstanceToProcessInstanceDTO(ProcessInstance processInstance) {
        if ( processInstance == null ) {
            return null;
        }

        ProcessInstanceDTO processInstanceDTO = new ProcessInstanceDTO();

        processInstanceDTO.setId( processInstance.getId() );
        processInstanceDTO.setName( processInstance.getName() );
        processInstanceDTO.setDescription( processInstance.getDescription() );
        processInstanceDTO.setCreationTimeStamp( processInstance.getCreationTimeStamp() );
        processInstanceDTO.setLastModificationTimeStamp( processInstance.getLastModificationTimeStamp() );
        processInstanceDTO.setCreationUser(simpleMapper.mapSimpleIdentity(processInstance.getCreationUser()));
        processInstanceDTO.setLastModificationUser(simpleMapper.mapSimpleIdentity(processInstance.getLastModificationUser()));
        processInstanceDTO.setArchive( processInstance.isArchive() );
        processInstanceDTO.setArchivationTimeStamp( processInstance.getArchivationTimeStamp() );
        processInstanceDTO.setVersion( processInstance.getVersion() );
        processInstanceDTO.setStart( processInstance.getStart() );
        processInstanceDTO.setEnd( processInstance.getEnd() );
        // Only the definition, the identities and the client go through SimpleMapper. Every other
        // value, timestamps included, is copied as its getter returns it, with no null checks.
        processInstanceDTO.setProcessDefinition(simpleMapper.mapSimple(processInstance.getProcessDefinition()));
        processInstanceDTO.setEscalationStatusCPM( processInstance.getEscalationStatusCPM() );
        processInstanceDTO.setEscalationStatus( processInstance.getEscalationStatus() );
        processInstanceDTO.setUrgentLevel( processInstance.getUrgentLevel() );
        processInstanceDTO.setParameter( processInstance.getParameter() );
        processInstanceDTO.setCountDocuments( processInstance.getCountDocuments() );
        processInstanceDTO.setCountBlogEntries( processInstance.getCountBlogEntries() );
        processInstanceDTO.setKeepBuffer( processInstance.getKeepBuffer() );
        processInstanceDTO.setDuration( processInstance.getDuration() );
        processInstanceDTO.setLoop( processInstance.isLoop() );
        processInstanceDTO.setBusinessId( processInstance.getBusinessId() );
        processInstanceDTO.setCalculatedEnd( processInstance.getCalculatedEnd() );
        processInstanceDTO.setScheduledStart( processInstance.getScheduledStart() );
        processInstanceDTO.setScheduledEnd( processInstance.getScheduledEnd() );

        processInstanceDTO.setClient(simpleMapper.mapSimpleClient(processInstance.getClient()));
        processInstanceDTO.setSmartFormIndex1( processInstance.getSmartFormIndex1() );
        processInstanceDTO.setSmartFormIndex2( processInstance.getSmartFormIndex2() );
        processInstanceDTO.setSmartFormIndex3( processInstance.getSmartFormIndex3() );
        processInstanceDTO.setSmartFormIndex4( processInstance.getSmartFormIndex4() );
        processInstanceDTO.setSmartFormIndex5( processInstance.getSmartFormIndex5() );
        processInstanceDTO.setSmartFormIndex6( processInstance.getSmartFormIndex6() );
        processInstanceDTO.setSmartFormIndex7( processInstance.getSmartFormIndex7() );
        processInstanceDTO.setSmartFormIndex8( processInstance.getSmartFormIndex8() );
        processInstanceDTO.setSmartFormIndex9( processInstance.getSmartFormIndex9() );
        processInstanceDTO.setSmartFormIndex10( processInstance.getSmartFormIndex10() );
        processInstanceDTO.setSmartFormIndex11( processInstance.getSmartFormIndex11() );
        processInstanceDTO.setSmartFormIndex12( processInstance.getSmartFormIndex12() );
        processInstanceDTO.setSmartFormIndex13( processInstance.getSmartFormIndex13() );
        processInstanceDTO.setSmartFormIndex14( processInstance.getSmartFormIndex14() );
        processInstanceDTO.setSmartFormIndex15( processInstance.getSmartFormIndex15() );
        processInstanceDTO.setSmartFormIndex16( processInstance.getSmartFormIndex16() );
        processInstanceDTO.setSmartFormIndex17( processInstance.getSmartFormIndex17() );
        processInstanceDTO.setSmartFormIndex18( processInstance.getSmartFormIndex18() );
        processInstanceDTO.setSmartFormIndex19( processInstance.getSmartFormIndex19() );
        processInstanceDTO.setSmartFormIndex20( processInstance.getSmartFormIndex20() );
        processInstanceDTO.setSmartForm( processInstance.isSmartForm() );

        return processInstanceDTO;
    }

    /**
     * Maps a task instance in four ways: its creation time goes through the calendar round trip,
     * its actors, process definition and node instance go to SimpleMapper, and its process
     * instance goes to the full process instance helper.
     */
    protected TaskInstanceDTO taskInstanceToTaskInstanceDTO( TaskInstance taskInstance ) {
        if ( taskInstance == null ) {
            return null;
        }

        TaskInstanceDTO taskInstanceDTO = new TaskInstanceDTO();

        taskInstanceDTO.setId( taskInstance.getId() );
        taskInstanceDTO.setName( taskInstance.getName() );
        // The entity's creation time is a Calendar while the DTO takes a Date, so it is passed
        // through both helpers. A null Calendar stays null at each step.
        taskInstanceDTO.setCreationTimeStamp( xmlGregorianCalendarToDate( calendarToXmlGregorianCalendar( taskInstance.getCreationTimeStamp() ) ) );
        taskInstanceDTO.setDescription( taskInstance.getDescription() );
        taskInstanceDTO.setActor(simpleMapper.mapSimpleIdentity(taskInstance.getActor()));
        // Escalation status, progress, blog entry count and link count are each set only when
        // non-null. A missing value therefore leaves the DTO's initial value in place instead of
        // overwriting it with null.
        if ( taskInstance.getEscalationStatus() != null ) {
            taskInstanceDTO.setEscalationStatus( taskInstance.getEscalationStatus() );
        }
        // Current, previous and pooled actors each go through the identity mapping separately.
        taskInstanceDTO.setPreviousActor(simpleMapper.mapSimpleIdentity(taskInstance.getPreviousActor()));
        taskInstanceDTO.setPooledActor(simpleMapper.mapSimpleIdentity(taskInstance.getPooledActor()));
        taskInstanceDTO.setStart( taskInstance.getStart() );
        taskInstanceDTO.setEnd( taskInstance.getEnd() );
        taskInstanceDTO.setDueDate( taskInstance.getDueDate() );
        taskInstanceDTO.setPriority( taskInstance.getPriority() );
        taskInstanceDTO.setCancelled( taskInstance.isCancelled() );
        taskInstanceDTO.setSuspended( taskInstance.isSuspended() );
        taskInstanceDTO.setOpen( taskInstance.isOpen() );
        taskInstanceDTO.setSignalling( taskInstance.isSignalling() );
        taskInstanceDTO.setBlocking( taskInstance.isBlocking() );
        taskInstanceDTO.setProcessDefinition(simpleMapper.mapSimple(taskInstance.getProcessDefinition()));
        // Unlike the definition and node instance, the process instance is mapped in full with its
        // own twenty index fields, so each task DTO embeds a complete process DTO.
        taskInstanceDTO.setProcessInstance( processInstanceToProcessInstanceDTO( taskInstance.getProcessInstance() ) );
        taskInstanceDTO.setNodeInstance(simpleMapper.mapSimple(taskInstance.getNodeInstance()));
        if ( taskInstance.getProgress() != null ) {
            taskInstanceDTO.setProgress( taskInstance.getProgress() );
        }
        if ( taskInstance.getCountBlogEntries() != null ) {
            taskInstanceDTO.setCountBlogEntries( taskInstance.getCountBlogEntries() );
        }
        if ( taskInstance.getCountLinks() != null ) {
            taskInstanceDTO.setCountLinks( taskInstance.getCountLinks() );
        }
        // The remaining flags, durations and counters, and the twenty smart form index values
        // below, are copied unchanged with no null checks.
        taskInstanceDTO.setGrouped( taskInstance.isGrouped() );
        taskInstanceDTO.setAdhoc( taskInstance.isAdhoc() );
        taskInstanceDTO.setDuration( taskInstance.getDuration() );
        taskInstanceDTO.setRemainingTime( taskInstance.getRemainingTime() );
        taskInstanceDTO.setElapsedTime( taskInstance.getElapsedTime() );
        taskInstanceDTO.setSEZ( taskInstance.getSEZ() );
        taskInstanceDTO.setRead( taskInstance.getRead() );
        taskInstanceDTO.setSmartForm( taskInstance.isSmartForm() );
        taskInstanceDTO.setCountDocuments( taskInstance.getCountDocuments() );

        taskInstanceDTO.setSmartFormIndex1( taskInstance.getSmartFormIndex1() );
        taskInstanceDTO.setSmartFormIndex2( taskInstance.getSmartFormIndex2() );
        taskInstanceDTO.setSmartFormIndex3( taskInstance.getSmartFormIndex3() );
        taskInstanceDTO.setSmartFormIndex4( taskInstance.getSmartFormIndex4() );
        taskInstanceDTO.setSmartFormIndex5( taskInstance.getSmartFormIndex5() );
        taskInstanceDTO.setSmartFormIndex6( taskInstance.getSmartFormIndex6() );
        taskInstanceDTO.setSmartFormIndex7( taskInstance.getSmartFormIndex7() );
        taskInstanceDTO.setSmartFormIndex8( taskInstance.getSmartFormIndex8() );
        taskInstanceDTO.setSmartFormIndex9( taskInstance.getSmartFormIndex9() );
        taskInstanceDTO.setSmartFormIndex10( taskInstance.getSmartFormIndex10() );
        taskInstanceDTO.setSmartFormIndex11( taskInstance.getSmartFormIndex11() );
        taskInstanceDTO.setSmartFormIndex12( taskInstance.getSmartFormIndex12() );
        taskInstanceDTO.setSmartFormIndex13( taskInstance.getSmartFormIndex13() );
        taskInstanceDTO.setSmartFormIndex14( taskInstance.getSmartFormIndex14() );
        taskInstanceDTO.setSmartFormIndex15( taskInstance.getSmartFormIndex15() );
        taskInstanceDTO.setSmartFormIndex16( taskInstance.getSmartFormIndex16() );
        taskInstanceDTO.setSmartFormIndex17( taskInstance.getSmartFormIndex17() );
        taskInstanceDTO.setSmartFormIndex18( taskInstance.getSmartFormIndex18() );
        taskInstanceDTO.setSmartFormIndex19( taskInstance.getSmartFormIndex19() );
        taskInstanceDTO.setSmartFormIndex20( taskInstance.getSmartFormIndex20() );

        return taskInstanceDTO;
    }

    /**
     * Builds a small swimlane DTO with only id, name, actor and pooled actor, where the two actors
     * go through the identity mapping. No other swimlane data is copied.
     */
    protected SwimlaneInstanceDTO swimlaneInstanceToSwimlaneInstanceDTO(SwimlaneInstance swimlaneInstance) {
        if ( swimlaneInstance == null ) {
            return null;
        }

        SwimlaneInstanceDTO swimlaneInstanceDTO = new SwimlaneInstanceDTO();

        swimlaneInstanceDTO.setId( swimlaneInstance.getId() );
        swimlaneInstanceDTO.setName( swimlaneInstance.getName() );
        swimlaneInstanceDTO.setActor(simpleMapper.mapSimpleIdentity(swimlaneInstance.getActor()));
        swimlaneInstanceDTO.setPooledActor(simpleMapper.mapSimpleIdentity(swimlaneInstance.getPooledActor()));

        return swimlaneInstanceDTO;
    }
}
