/*
 * Exposes node instances of the business process engine over JSON REST under /nodes: reading one
 * instance, changing its desired start and duration, and listing what can follow it. Each request
 * loads data through nodeManager by the path id and turns results into DTOs, mostly with
 * nodeInstanceMapper. The update path also writes through the container-managed entityManager and
 * then calls identityManager.touch on the changed entity. Every call first passes
 * ContextHolderInterceptor and the loom security domain declared on the class.
 */
package com.torvovia.rest;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.webservice.WSEntity;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.PATCH;
import com.torvovia.rest.dto.NodeInstanceDTO;
import com.torvovia.rest.dto.TransitionDTO;
import com.torvovia.rest.dto.mapper.NodeInstanceMapper;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.Valid;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * REST controller for node-instances.
 *
 * Endpoint: /nodes.
 *
 */
@Stateless
@Path("/nodes")
@Produces({"application/json"})
@Consumes({"application/json"})
@SecurityDomain("loom")
@Interceptors({ContextHolderInterceptor.class})
public class NodeController {


    // Source of node instances and of their successor transitions; each of the three endpoints
    // starts with a call here.
    @EJB
    private NodeManager nodeManager;

    @EJB
    private IdentityManager identityManager;

    @Inject
    private NodeInstanceMapper nodeInstanceMapper;

    // Persistence context used only by patch, to merge the edited instance.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;


    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get a single node-instance by id.")
    public NodeInstanceDTO findNodeInstanceById(
            @ApiParam(value = "ID of the node-instance") @PathParam("id") Long id) {

        NodeInstance nodeInstance = nodeManager.findNodeInstanceByID(id);
        return nodeInstanceMapper.mapNodeInstance(nodeInstance);
    }

    @PATCH
    @Path("/{id}")
    @ApiOperation(value = "Update a single node-instance by id.")
    public NodeInstanceDTO patch(
            @ApiParam(value = "ID of the node-instance") @PathParam("id") Long id,
            @ApiParam(value = "NodeInstance data") @Valid NodeInstanceDTO nodeInstanceDTO) {

        // An unknown id yields 404 and an instance with a real end yields 400, so only open
        // instances can be edited; both checks run before any field is touched.
        NodeInstance nodeInstance = nodeManager.findNodeInstanceByID(id);
        if (nodeInstance == null) {
            throw new NotFoundException("No NodeInstance with this id!");
        }
        if (nodeInstance.getRealEnd() != null) {
            throw new BadRequestException("NodeInstance is already finished. No further actions allowed!");
        }

        // Each of the three fields is replaced by whatever the DTO holds, with no merging of
        // fields the request left out.
        nodeInstance.setDesiredStart(nodeInstanceDTO.getDesiredStart());
        nodeInstance.setDesiredStartTime(nodeInstanceDTO.getDesiredStartTime());
        nodeInstance.setDuration(nodeInstanceDTO.getDuration());
        // merge writes the changes into the persistence context before touch runs; the DTO
        // returned below is mapped from the local object, not from merge's return value.
        entityManager.merge(nodeInstance);
        identityManager.touch(nodeInstance);

        return nodeInstanceMapper.mapNodeInstance(nodeInstance);
    }

    @GET
    @Path("/{id}/leavingTransitions")
    @ApiOperation(value = "Get the leaving transitions for a single node-instance by id.")
    public List<TransitionDTO> getLeavingTransitions(
            @ApiParam(value = "ID of the node-instance") @PathParam("id") Long id) {

        // The manager returns generic WSEntity records whose properties are read as strings and
        // converted field by field below; a null list yields an empty JSON array rather than null.
        List<WSEntity> leavingTransitions = nodeManager.getSuccessorTransitionsOrNodeInstancesByNodeInstance(id);
        List<TransitionDTO> result = new ArrayList<>();

        if (leavingTransitions != null) {
            for (WSEntity wsEntity : leavingTransitions) {
                TransitionDTO transitionDTO = new TransitionDTO();
                // NumberUtils falls back to 0 when a property is missing or not numeric, so an id
                // of "abc" becomes 0 and an orStatus of null becomes 0; BooleanUtils.toBoolean
                // yields true only for strings such as "true", "yes" or "on" in any letter case,
                // so a missing endProcess reads as false.
                transitionDTO.setId(NumberUtils.toLong(wsEntity.getPropertyStringValue("id")));
                transitionDTO.setName(wsEntity.getPropertyStringValue("name"));
                transitionDTO.setOrStatus(NumberUtils.toInt(wsEntity.getPropertyStringValue("orStatus")));
                transitionDTO.setEndProcess(BooleanUtils.toBoolean(wsEntity.getPropertyStringValue("endProcess")));
                result.add(transitionDTO);
            }
        }

        return result;
    }

}
