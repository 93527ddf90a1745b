/*
 * Converts NodeInstance entities into NodeInstanceDTOs field by field. Client, users, process
 * instance, process definition and node are reduced through SimpleMapper. The jBPM token is
 * reduced to an id-only SimpleDTO by tokenToSimpleDTO, and the task instance set is mapped element
 * by element through TaskInstanceMapper. mapNodeInstances applies mapNodeInstance to each list
 * element in order, and the two injected mappers are the only state.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.bpm.entities.NodeInstance;
import com.torvovia.rest.dto.NodeInstanceDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.TaskInstanceDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

@ApplicationScoped
public class NodeInstanceMapperImpl implements NodeInstanceMapper {

    @Inject
    private SimpleMapper simpleMapper;
    @Inject
    private TaskInstanceMapper taskInstanceMapper;

    @Override
    public NodeInstanceDTO mapNodeInstance( NodeInstance nodeInstance ) {
        // A null entity yields null; the list and set helpers pass such nulls through as null
        // entries.
        if ( nodeInstance == null ) {
            return null;
        }

        NodeInstanceDTO nodeInstanceDTO = new NodeInstanceDTO();

        nodeInstanceDTO.setId( nodeInstance.getId() );
        nodeInstanceDTO.setName( nodeInstance.getName() );
        nodeInstanceDTO.setClient( simpleMapper.mapSimpleClient( nodeInstance.getClient() ) );
        nodeInstanceDTO.setCreationTimeStamp( nodeInstance.getCreationTimeStamp() );
        nodeInstanceDTO.setLastModificationTimeStamp( nodeInstance.getLastModificationTimeStamp() );
        nodeInstanceDTO.setCreationUser( simpleMapper.mapSimpleIdentity( nodeInstance.getCreationUser() ) );
        nodeInstanceDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( nodeInstance.getLastModificationUser() ) );
        nodeInstanceDTO.setArchive( nodeInstance.isArchive() );
        nodeInstanceDTO.setCountDocuments( nodeInstance.getCountDocuments() );
        nodeInstanceDTO.setProcessInstance( simpleMapper.mapSimple( nodeInstance.getProcessInstance() ) );
        nodeInstanceDTO.setProcessDefinition( simpleMapper.mapSimple( nodeInstance.getProcessDefinition() ) );
        // The token is mapped through the local helper rather than SimpleMapper, and only its id
        // is kept.
        nodeInstanceDTO.setToken( tokenToSimpleDTO( nodeInstance.getToken() ) );
        // Each of the Cal and Num values is copied unchanged; this mapper derives none of them
        // from another.
        nodeInstanceDTO.setCalFAZ( nodeInstance.getCalFAZ() );
        nodeInstanceDTO.setCalSEZ( nodeInstance.getCalSEZ() );
        nodeInstanceDTO.setCalFEZ( nodeInstance.getCalFEZ() );
        nodeInstanceDTO.setCalSAZ( nodeInstance.getCalSAZ() );
        nodeInstanceDTO.setNumFAZ( nodeInstance.getNumFAZ() );
        nodeInstanceDTO.setNumSEZ( nodeInstance.getNumSEZ() );
        nodeInstanceDTO.setNumFEZ( nodeInstance.getNumFEZ() );
        nodeInstanceDTO.setNumSAZ( nodeInstance.getNumSAZ() );
        nodeInstanceDTO.setDuration( nodeInstance.getDuration() );
        nodeInstanceDTO.setRealStart( nodeInstance.getRealStart() );
        nodeInstanceDTO.setRealEnd( nodeInstance.getRealEnd() );
        nodeInstanceDTO.setAllowedToEscalate( nodeInstance.isAllowedToEscalate() );
        nodeInstanceDTO.setPuffer( nodeInstance.getPuffer() );
        nodeInstanceDTO.setProgressTask( nodeInstance.getProgressTask() );
        nodeInstanceDTO.setTimesUpdateTS( nodeInstance.getTimesUpdateTS() );
        nodeInstanceDTO.setNode( simpleMapper.mapSimple( nodeInstance.getNode() ) );
        nodeInstanceDTO.setDesiredStart( nodeInstance.isDesiredStart() );
        nodeInstanceDTO.setDesiredStartTime( nodeInstance.getDesiredStartTime() );
        nodeInstanceDTO.setEstimatedEnd( nodeInstance.getEstimatedEnd() );
        nodeInstanceDTO.setRemainingTime( nodeInstance.getRemainingTime() );
        nodeInstanceDTO.setElapsedTime( nodeInstance.getElapsedTime() );
        nodeInstanceDTO.setConsideredOneHour( nodeInstance.getConsideredOneHour() );
        nodeInstanceDTO.setCritical( nodeInstance.isCritical() );
        nodeInstanceDTO.setCountBlogEntries( nodeInstance.getCountBlogEntries() );
        nodeInstanceDTO.setLoopCount( nodeInstance.getLoopCount() );
        nodeInstanceDTO.setEscalationStatus( nodeInstance.getEscalationStatus() );
        nodeInstanceDTO.setEscalationStatusCPM( nodeInstance.getEscalationStatusCPM() );
        // Task instances are mapped in full through TaskInstanceMapper, unlike the other
        // references, which stay compact.
        nodeInstanceDTO.setTaskInstances( taskInstanceSetToTaskInstanceDTOSet( nodeInstance.getTaskInstances() ) );
        // Assignees are copied as the same value without conversion.
        nodeInstanceDTO.setAssignees( nodeInstance.getAssignees() );
        nodeInstanceDTO.setDescription( nodeInstance.getDescription() );

        return nodeInstanceDTO;
    }

    @Override
    public List<NodeInstanceDTO> mapNodeInstances( List<NodeInstance> nodeInstances ) {
        if ( nodeInstances == null ) {
            return null;
        }

        // The list is presized to the input and element order is kept.
        List<NodeInstanceDTO> list = new ArrayList<NodeInstanceDTO>( nodeInstances.size() );
        for ( NodeInstance nodeInstance : nodeInstances ) {
            list.add( mapNodeInstance( nodeInstance ) );
        }

        return list;
    }

    /**
     * Builds an id-only reference; label and entity stay unset, unlike the SimpleDTO that
     * NoteMapper builds.
     */
    protected SimpleDTO tokenToSimpleDTO( Token token ) {
        if ( token == null ) {
            return null;
        }

        SimpleDTO simpleDTO = new SimpleDTO();

        simpleDTO.setId( token.getId() );

        return simpleDTO;
    }

    protected Set<TaskInstanceDTO> taskInstanceSetToTaskInstanceDTOSet( Set<TaskInstance> set ) {
        if ( set == null ) {
            return null;
        }

        // The capacity is chosen so the HashSet does not resize at the default 0.75 load factor,
        // with a floor of 16. For 30 entries, 30/.75 = 40, plus 1 gives 41. For 5 entries, 5/.75 =
        // 6.67 truncates to 6, plus 1 gives 7, so 16 is used instead.
        Set<TaskInstanceDTO> taskInstanceDTOs = new HashSet<TaskInstanceDTO>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( TaskInstance taskInstance : set ) {
            // Because the result is a HashSet, DTOs that are equal under TaskInstanceDTO's equals
            // collapse into one, and the result's iteration order is unrelated to the input.
            taskInstanceDTOs.add( taskInstanceMapper.mapTaskInstance( taskInstance ) );
        }

        return taskInstanceDTOs;
    }
}
