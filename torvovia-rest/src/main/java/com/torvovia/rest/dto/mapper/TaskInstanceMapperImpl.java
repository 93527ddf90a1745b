/*
 * Builds a TaskInstanceDTO field by field from a task instance. Actor, previous actor, pooled
 * actor, process definition and node instance go to SimpleMapper, and the process instance goes to
 * ProcessInstanceMapper. The creation timestamp passes through two private helpers, Calendar to
 * XMLGregorianCalendar to Date, and each helper passes null through. The list method applies the
 * single mapping to each element in order.
 */
package com.torvovia.rest.dto.mapper;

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

import org.jbpm.taskmgmt.exe.TaskInstance;

@ApplicationScoped
public class TaskInstanceMapperImpl implements TaskInstanceMapper {

    /**
     * Injected by CDI; both mapper fields are used only inside mapTaskInstance.
     */
    @Inject
    private SimpleMapper simpleMapper;

    @Inject
    private ProcessInstanceMapper processInstanceMapper;

    @Override
    public TaskInstanceDTO mapTaskInstance(TaskInstance taskInstance) {
        if ( taskInstance == null ) {
            return null;
        }

        TaskInstanceDTO taskInstanceDTO = new TaskInstanceDTO();

        taskInstanceDTO.setId( taskInstance.getId() );
        taskInstanceDTO.setName( taskInstance.getName() );
        // The Calendar is first rebuilt as an XMLGregorianCalendar from its epoch milliseconds and
        // then turned back into a Date, so the DTO receives a Date for the same instant. A null
        // timestamp yields a null Date.
        taskInstanceDTO.setCreationTimeStamp( xmlGregorianCalendarToDate( calendarToXmlGregorianCalendar( taskInstance.getCreationTimeStamp() ) ) );
        taskInstanceDTO.setDescription( taskInstance.getDescription() );
        // Each identity goes through mapSimpleIdentity, so a null actor gives a null field and a
        // User actor gets its label and class name.
        taskInstanceDTO.setActor( simpleMapper.mapSimpleIdentity( taskInstance.getActor() ) );
        // When the getter returns null the setter is skipped, leaving whatever value the new DTO
        // already holds; the same pattern applies to progress, blog-entry count and link count
        // below.
        if ( taskInstance.getEscalationStatus() != null ) {
            taskInstanceDTO.setEscalationStatus( taskInstance.getEscalationStatus() );
        }
        taskInstanceDTO.setPreviousActor( simpleMapper.mapSimpleIdentity( taskInstance.getPreviousActor() ) );
        taskInstanceDTO.setPooledActor( simpleMapper.mapSimpleIdentity( taskInstance.getPooledActor() ) );
        taskInstanceDTO.setStart( taskInstance.getStart() );
        taskInstanceDTO.setEnd( taskInstance.getEnd() );
        taskInstanceDTO.setDueDate( taskInstance.getDueDate() );
        taskInstanceDTO.setPriority( taskInstance.getPriority() );
        taskInstanceDTO.setCancelled( taskInstance.isCancelled() );
        taskInstanceDTO.setSuspended( taskInstance.isSuspended() );
        taskInstanceDTO.setOpen( taskInstance.isOpen() );
        taskInstanceDTO.setSignalling( taskInstance.isSignalling() );
        taskInstanceDTO.setBlocking( taskInstance.isBlocking() );
        // Process definition and node instance are passed to mapSimple as BasicEntity values,
        // giving id, name as label and entity class name.
        taskInstanceDTO.setProcessDefinition( simpleMapper.mapSimple( taskInstance.getProcessDefinition() ) );
        taskInstanceDTO.setProcessInstance( processInstanceMapper.mapProcessInstance( taskInstance.getProcessInstance() ) );
        taskInstanceDTO.setNodeInstance( simpleMapper.mapSimple( taskInstance.getNodeInstance() ) );
        if ( taskInstance.getProgress() != null ) {
            taskInstanceDTO.setProgress( taskInstance.getProgress() );
        }
        if ( taskInstance.getCountBlogEntries() != null ) {
            taskInstanceDTO.setCountBlogEntries( taskInstance.getCountBlogEntries() );
        }
        if ( taskInstance.getCountLinks() != null ) {
            taskInstanceDTO.setCountLinks( taskInstance.getCountLinks() );
        }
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

    @Override
    public List<TaskInstanceDTO> mapTaskInstances(List<TaskInstance> taskInstanceList) {
        if ( taskInstanceList == null ) {
            return null;
        }

        // A null list gives null and an empty list gives an empty list; a null element becomes a
        // null entry.
        List<TaskInstanceDTO> list = new ArrayList<TaskInstanceDTO>( taskInstanceList.size() );
        for ( TaskInstance taskInstance : taskInstanceList ) {
            list.add( mapTaskInstance( taskInstance ) );
        }

        return list;
    }
	
	/**
	 * Copies only the epoch milliseconds into a fresh GregorianCalendar in the default time zone
	 * before converting. For example, a Calendar at 1000 ms yields an XMLGregorianCalendar for
	 * that same instant, expressed in the default zone.
	 */
	private XMLGregorianCalendar calendarToXmlGregorianCalendar( Calendar cal ) {
		
		if ( cal == null ) {
			return null;
		}
		
		try {
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTimeInMillis(cal.getTimeInMillis());                 
			// A new DatatypeFactory is obtained on every call. If none can be configured, the
			// DatatypeConfigurationException is rethrown unchecked, which aborts the whole task
			// mapping.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
		} 
		catch(DatatypeConfigurationException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	/**
	 * Static helper: null passes through; otherwise the XML calendar is converted back to a
	 * GregorianCalendar and its instant is returned as a Date.
	 */
	private static Date xmlGregorianCalendarToDate( XMLGregorianCalendar xcal ) {
		
		if (xcal == null)
			return null;
		
		return xcal.toGregorianCalendar().getTime();
	}

}
