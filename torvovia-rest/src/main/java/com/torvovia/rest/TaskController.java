/*
 * Exposes task instances as JSON over REST: listing, fetching one with its links and assignment
 * history, editing name, description, actor and pool, running actions, writing process variables,
 * and creating adhoc and query tasks. Each endpoint hands the real work to injected managers and,
 * where it changed something, reloads the instance so the response shows stored state. Every
 * endpoint that returns task instances first passes them through setReadStatus, which flags the
 * ones the current user has viewed, before the mapper turns them into DTOs. patch and
 * executeAction answer 404 for an unknown id and 400 for a finished task before changing anything,
 * with executeAction exempting read and unread from the finished check.
 */
package com.torvovia.rest;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.LinkManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.bpm.links.LinkInstance;
import com.solsarel.identity.beans.EntityViewManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.webservice.WSEntity;
import com.google.common.collect.Lists;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.PATCH;
import com.torvovia.rest.dto.AssignmentLogDTO;
import com.torvovia.rest.dto.LinkInstanceDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.TaskInstanceDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;
import com.torvovia.rest.dto.mapper.AssignmentLogMapper;
import com.torvovia.rest.dto.mapper.LinkInstanceMapper;
import com.torvovia.rest.dto.mapper.TaskInstanceMapper;
import com.torvovia.rest.util.ContextHelper;
import com.torvovia.rest.vm.CreateAdhocTaskVM;
import com.torvovia.rest.vm.CreateQueryTaskVM;
import com.torvovia.rest.vm.UpdateProcessVariablesVM;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.validation.Valid;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * REST-Controller for Tasks.
 */
@Stateless
@Path("/tasks")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain("loom")
@Interceptors(value = {ContextHolderInterceptor.class})
public class TaskController {

  @EJB
  private TaskManager taskManager;

  @Inject
  private TaskInstanceMapper taskInstanceMapper;

  // Used to reload actor and pool identities by id, merge newly created adhoc and query tasks, and
  // run the native read-state query.
  @PersistenceContext(unitName = "dooris-portal")
  private EntityManager entityManager;

  @EJB
  private EntityViewManager entityViewManager;

  @EJB
  private IdentityManager identityManager;

  @EJB
  private LinkManager linkManager;

  @EJB
  private NodeManager nodeManager;

  @EJB
  private GenericEntityManager genericEntityManager;

  @EJB
  private ProcessInstanceManager processInstanceManager;

  @Inject
  private LinkInstanceMapper linkInstanceMapper;

  @Inject
  private AssignmentLogMapper assignmentLogMapper;

  // Written to only by setReadStatus, at debug level.
  private static final Log logger = LogFactory
      .getLog(TaskController.class);

  @GET
  @ApiOperation(value = "Get a list of task-instances.")
  public List<TaskInstanceDTO> find(
      @ApiParam(value = "Filter by status. Possible values: done, open") @QueryParam("status") String status,
      @ApiParam(value = "Show tasks of my group.") @QueryParam("mygroup") @DefaultValue("false") boolean mygroup,
      @QueryParam("sort") String sort,
      @QueryParam("offset") @DefaultValue("-1") int offset,
      @QueryParam("limit") @DefaultValue("-1") int limit,
      @QueryParam("filterId") String filterId,
      @QueryParam("quickFilter") String quickFilter) {

    // Hands sort, filter and paging values to the request context before any manager is called;
    // offset and limit arrive as -1 when the client omits them.
    ContextHelper.updateContext(sort, filterId, quickFilter, offset, limit, TaskInstance.class);

    List<TaskInstance> taskInstances = null;
    // status is honoured only when mygroup is false; a blank status or one other than done or open
    // leaves the list null. Example: status=closed yields all tasks, and mygroup=true with
    // status=open yields group tasks.
    if (StringUtils.isNotBlank(status) && !mygroup) {
      if (status.equalsIgnoreCase("done")) {
        taskInstances = taskManager.findMyDoneTaskInstances();
      }
      if (status.equalsIgnoreCase("open")) {
        taskInstances = taskManager.getMyOpenTaskInstances();
      }
    }
    if (mygroup) {
      taskInstances = taskManager.getTasksOfMyGroups();
    }
    // Fallback for every case that chose no list above.
    if (taskInstances == null) {
      taskInstances = taskManager.getAllTaskInstances();
    }

    // Sets the read flag in place on the loaded entities, so the mapper sees it.
    setReadStatus(taskInstances);

    return taskInstanceMapper.mapTaskInstances(taskInstances);
  }

  @GET
  @Path("/{id}")
  @ApiOperation(value = "Get a single task-instance by id.")
  public TaskInstanceDTO findSingle(
      @ApiParam(value = "ID of the task-instance") @PathParam("id") Long id) {

    TaskInstance taskInstance = taskManager.findTaskInstanceByID(id);

    setReadStatus(taskInstance);

    return taskInstanceMapper.mapTaskInstance(taskInstance);
  }

  @GET
  @Path("/{id}/links")
  @ApiOperation(value = "Get links for a specific task-instance by id.")
  public List<LinkInstanceDTO> findLinksByTaskInstanceId(
      @ApiParam(value = "ID of the task-instance") @PathParam("id") Long id) {

    List<LinkInstance> links = linkManager.getUrlsByTaskInstanceID(id);

    return linkInstanceMapper.mapLinkInstances(links);
  }

  @GET
  @Path("/{id}/assignmentHistory")
  @ApiOperation(value = "Get assignmentHistory for a specific task-instance by id.")
  public List<AssignmentLogDTO> findAssignmentHistoryByTaskInstanceId(
      @ApiParam(value = "ID of the task-instance") @PathParam("id") Long id) {

    List<AssignmentLog> assignmentLogs = taskManager.getAssignmentHistoryForTaskInstance(id);

    return assignmentLogMapper.mapToDtos(assignmentLogs);
  }


  @PATCH
  @Path("/{id}")
  @ApiOperation(value = "Update a single task-instance by id.")
  public TaskInstanceDTO patch(
      @ApiParam(value = "ID of the task-instance") @PathParam("id") Long id,
      @ApiParam(value = "TaskInstance data") @Valid TaskInstanceDTO taskInstanceDTO) {

    TaskInstance taskInstance = taskManager.findTaskInstanceByID(id);

    if (taskInstance == null) {
      throw new NotFoundException("No TaskInstance with this id!");
    }

    if (taskInstance.isDone()) {
      throw new BadRequestException("Task is already finished. No further actions allowed!");
    }

    // Name and description change only on adhoc tasks, and only when the DTO carries a non-blank
    // value that differs; a null or blank field keeps the current value, so these fields cannot be
    // cleared here.
    if (StringUtils.isNotBlank(taskInstanceDTO.getName())
        && !Objects.equals(taskInstance.getName(), taskInstanceDTO.getName())
        && taskInstance.isAdhoc()) {
      taskInstance.setName(taskInstanceDTO.getName());
    }
    if (StringUtils.isNotBlank(taskInstanceDTO.getDescription())
        && !Objects.equals(taskInstance.getDescription(), taskInstanceDTO.getDescription())
        && taskInstance.isAdhoc()) {
      taskInstance.setDescription(taskInstanceDTO.getDescription());
    }

    // check if actor should be changed
    if (isDifferentActorOrPooledActor(taskInstance.getActor(), taskInstanceDTO.getActor())) {

      // actor should be removed
      if (taskInstanceDTO.getActor() == null) {
        // No actor in the DTO clears the assignment: the manager gets id 0 and the in-memory field
        // is nulled.
        taskManager.assigneTaskInstanceActor(id, 0l);
        taskInstance.setActor(null);
      }
      // actor should be changed
      else {

        // here we get a dataValue object, so reload the entity
        User actor = entityManager.find(User.class, taskInstanceDTO.getActor().getId());

        // An id that resolves to no User ends the request with 404; the pooledActor step below is
        // then never reached.
        if (actor == null) {
          throw new NotFoundException("Given actor was not found!");
        }

        taskManager.assigneTaskInstanceActor(id, actor.getId());
        taskInstance.setActor(actor);
      }
    }

    // check if pooledActor should be changed
    if (isDifferentActorOrPooledActor(taskInstance.getPooledActor(),
        taskInstanceDTO.getPooledActor())) {

      // pooledActor should be removed
      if (taskInstanceDTO.getPooledActor() == null) {
        // No pooledActor in the DTO clears the pool in the same way, with id 0.
        taskManager.assigneTaskInstancePool(id, 0l);
        taskInstance.setPooledActor(null);
      }
      // pooledActor should be changed
      else {

        // here we get a dataValue object, so reload the entity
        Identity identity = entityManager.find(Identity.class,
            taskInstanceDTO.getPooledActor().getId());

        // The pool is looked up as Identity, not User, so any identity type found under that id is
        // accepted.
        if (identity == null) {
          throw new NotFoundException("Given pooledActor was not found!");
        }

        taskManager.assigneTaskInstancePool(id, identity.getId());
        taskInstance.setPooledActor(identity);
      }
    }

    // reload task instance
    taskInstance = taskManager.findTaskInstanceByID(id);

    // update task instance modification date
    identityManager.touch(taskInstance);

    // Runs on the reloaded object, since reloading replaces the instance whose flag would
    // otherwise have been set.
    setReadStatus(taskInstance);

    return taskInstanceMapper.mapTaskInstance(taskInstance);
  }



  @PUT
  @Path("/{id}/actions/{action}")
  @ApiOperation(value = "Execute a specific action for the given task-instance.")
  public TaskInstanceDTO executeAction(
      @ApiParam(value = "ID of the task-instance") @PathParam("id") Long id,
      @ApiParam(value = "Action (finish, grab, throw, read, unread)") @PathParam("action") String action,
      @ApiParam(value = "Default-Transitions for finishing a task") @QueryParam("defaultTransitions") String defaultTransitions) {

    TaskInstance taskInstance = taskManager.findTaskInstanceByID(id);

    if (taskInstance == null) {
      throw new NotFoundException("No TaskInstance with this id!");
    }

    // read and unread only record or drop the current user's view of the task and are allowed on
    // finished tasks; every other action is checked against isDone first.
    if ("read".equalsIgnoreCase(action)) {
      entityViewManager.setEntityRead(TaskInstance.class.getSimpleName(), id);
    }

    else if ("unread".equalsIgnoreCase(action)) {
      entityViewManager.setEntityUnread(TaskInstance.class.getSimpleName(), id);
    }

    else {

      if (taskInstance.isDone()) {
        throw new BadRequestException("Task is already finished. No further actions allowed!");
      }

      // With a non-blank defaultTransitions, the transitions string and the id both go to the
      // process manager, which also marks the task done; otherwise the task is only marked done.
      if ("finish".equalsIgnoreCase(action)) {
        if (StringUtils.isNotBlank(defaultTransitions)) {
          processInstanceManager.setDefaultTransitionByIDAndSetTaskInstanceToDone(defaultTransitions,
              id);
        } else {
          taskManager.setTaskInstanceToDone(id);
        }
      }

      else if ("grab".equalsIgnoreCase(action)) {
        // grab passes false and grab_confirm passes true as the second argument to
        // assignMeToTaskInstance.
        taskManager.assignMeToTaskInstance(id, false);
      }

      else if ("grab_confirm".equalsIgnoreCase(action)) {
        taskManager.assignMeToTaskInstance(id, true);
      }

      else if ("throw".equalsIgnoreCase(action)) {
        taskManager.unassigneTaskInstance(id);
      }

      else {
        // Any other value, such as close, gets 400.
        throw new BadRequestException("Action not valid! Must be one of: finish, grab, throw, read, unread");
      }

    }

    // Reloaded after the action so the DTO reflects the new assignment or done state.
    taskInstance = taskManager.findTaskInstanceByID(id);

    // update task instance modification date
    identityManager.touch(taskInstance);

    setReadStatus(taskInstance);

    return taskInstanceMapper.mapTaskInstance(taskInstance);
  }


  @PUT
  @Path("/{id}/variables")
  @ApiOperation(value = "Update process variables for a single task-instance by id.")
  public void updateProcessVariables(
      @ApiParam(value = "ID of the task-instance") @PathParam("id") Long id,
      @ApiParam(value = "ProcessVariables data") @Valid UpdateProcessVariablesVM updateProcessVariablesVM) {

    TaskInstance taskInstance = taskManager.findTaskInstanceByID(id);

    if (taskInstance == null) {
      throw new NotFoundException("No TaskInstance with this id!");
    }

    // update process variables

    WSEntity variableUpdate = new WSEntity("ProcessVariable", taskInstance.getNodeInstance().getId());

    // Variables are written against the task's node instance id under entity type ProcessVariable,
    // each value turned into a string by ObjectUtils.toString, so a null value goes out as an
    // empty string. A null list still merges an entity that carries no properties.
    if (updateProcessVariablesVM.getProcessVariables() != null) {
      for (VariableInstanceDTO variable : updateProcessVariablesVM.getProcessVariables()) {
        variableUpdate.setPropertyStringValue(variable.getName(), ObjectUtils.toString(variable.getValue()));
      }
    }

    genericEntityManager.merge(variableUpdate);
  }

  @POST
  @Path("/adhoc")
  @ApiOperation(value = "Create Adhoc-Task for given TaskInstance.")
  public TaskInstanceDTO createAdhocTask(
      @ApiParam(value = "CreateAdhocTask data") @Valid CreateAdhocTaskVM createAdhocTaskVM) {

    // The manager creates the task under the given node instance; request name and description
    // replace its defaults only when non-blank, and the merge below stores them.
    TaskInstance adhocTask = taskManager.addAdhocTaskInstance(createAdhocTaskVM.getNodeInstanceId());

    if (StringUtils.isNotBlank(createAdhocTaskVM.getName())) {
      adhocTask.setName(createAdhocTaskVM.getName());
    }
    if (StringUtils.isNotBlank(createAdhocTaskVM.getDescription())) {
      adhocTask.setDescription(createAdhocTaskVM.getDescription());;
    }

    entityManager.merge(adhocTask);

    setReadStatus(adhocTask);

    return taskInstanceMapper.mapTaskInstance(adhocTask);
  }


  @POST
  @Path("/query")
  @ApiOperation(value = "Create query for given TaskInstance.")
  public TaskInstanceDTO createQuery(
      @ApiParam(value = "CreateAdhocTask data") @Valid CreateQueryTaskVM createQueryTaskVM) {

    // a query is created as an adhoc node instance
    TaskInstance queryTask = nodeManager.addAdhocNodeInstance(createQueryTaskVM.getNodeInstanceId());

    if (StringUtils.isNotBlank(createQueryTaskVM.getName())) {
      queryTask.setName(createQueryTaskVM.getName());
    }
    if (StringUtils.isNotBlank(createQueryTaskVM.getDescription())) {
      queryTask.setDescription(createQueryTaskVM.getDescription());;
    }

    // The task object passed in is the one mapped and returned, with its read flag set.
    entityManager.merge(queryTask);

    setReadStatus(queryTask);

    return taskInstanceMapper.mapTaskInstance(queryTask);
  }



  // Wraps one task in a list so both overloads share a single query.
  private void setReadStatus(TaskInstance taskInstance) {
    setReadStatus(Lists.newArrayList(taskInstance));
  }

  @SuppressWarnings("unchecked")
  private void setReadStatus(List<TaskInstance> taskInstances) {

    if (taskInstances != null) {
      try {

        // Collects the ids of every given task for the IN clause.
        List<Long> ids = taskInstances.stream().map(ti -> ti.getId()).collect(Collectors.toList());

        List<Object> readTaskInstanceIds = new ArrayList<>();

        // The query is skipped for an empty list, which leaves every flag untouched.
        if (!ids.isEmpty()) {
          // Returns each distinct entityId among tiIds that has at least one TaskInstance view row
          // for the current user; max(ID_) is computed but not selected. Example: ids 3, 7, 9 with
          // view rows only for 3 and 9 return 3 and 9.
          Query query = entityManager.createNativeQuery("select sub.sid from (select ev.entityId as sid, max(ev.ID_) as eid FROM loom_entityview ev where ev.entityClassName = 'TaskInstance' AND ev.user_ID_ = :userId AND ev.entityId in :tiIds group by ev.entityId) sub");
          query.setParameter("userId",
              identityManager.getCurrentUser().getId());
          query.setParameter("tiIds", ids);

          readTaskInstanceIds = query.getResultList();
        }

        for (Object readId : readTaskInstanceIds) {

          // Native results are numeric objects whose class depends on the database driver, so each
          // goes through Number to long before comparing; only matches are set true, and other
          // tasks keep their current flag.
          Optional<TaskInstance> taskInstanceOptional = taskInstances.stream()
              .filter(ti -> ti.getId().equals(((Number) readId).longValue()))
              .findFirst();

          if (taskInstanceOptional.isPresent()) {
            taskInstanceOptional.get().setRead(true);
          }
        }

      } catch (Exception ex) {
        // Any failure while reading view state is only logged at debug, so the request still
        // returns with flags as they were.
        logger.debug("Error while checking read-state of task-instances: ", ex);
      }
    }

  }



  /**
   * Checks if identities (actor or pooledActor) differ
   */
  private boolean isDifferentActorOrPooledActor(Identity currentValue, SimpleDTO updateValue) {
    // Both null means no change, both present compares ids, and exactly one null counts as a
    // change. Example: current 5 with DTO 5 gives false; current null with DTO 5 gives true;
    // current 5 with DTO null gives true, which patch treats as a removal.
    if (currentValue == null && updateValue == null) {
      return false;
    }
    if (currentValue != null && updateValue != null) {
      return !currentValue.getId().equals(updateValue.getId());
    }
    return true;
  }



}
