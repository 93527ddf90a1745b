/*
 * Stores notes as blog articles attached to persistent entities, and manages the e-mail
 * notifications sent about them. Targets are named by a simple class name and an id: find checks
 * that name through blogManager, create resolves it through EntityHelper, and the notification and
 * archive endpoints key everything by the BlogArticle simple name plus the note id. create is
 * where the pieces meet, since it writes the article and, on request, queues a delayed mail whose
 * key findNotifications later reads back.
 */
package com.torvovia.rest;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.entities.Identity;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.EntityHelper;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.Required;
import com.torvovia.rest.dto.DelayedMailDTO;
import com.torvovia.rest.dto.NoteDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.mapper.DelayedMailMapper;
import com.torvovia.rest.dto.mapper.NoteMapper;
import com.torvovia.rest.dto.mapper.SimpleMapper;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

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
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * REST controller for notes.
 *
 * Endpoint: /notes
 *
 */
@Stateless
@Path("/notes")
@Produces({"application/json"})
@Consumes({"application/json"})
@SecurityDomain("loom")
@Interceptors({ContextHolderInterceptor.class})
public class NoteController {

	@Inject
	private NoteMapper noteMapper;

    @EJB
    private BlogManager blogManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @EJB
    private LoomEmailManager loomEmailManager;

	@Inject
	private DelayedMailMapper delayedMailMapper;

	// Used solely by archive, which addresses the note by class simple name and id.
	@EJB
	private GenericEntityManager genericEntityManager;

	@Inject
	private SimpleMapper simpleMapper;


    @GET
    @ApiOperation(value = "Get a list of notes for a specific entity.")
    public List<NoteDTO> find(
    		@ApiParam(value = "ClassName of the entity (") @QueryParam("className") @Required String className,
    		@ApiParam(value = "ID of the entity") @QueryParam("id") @Required Long id) {

    	// The class name is vetted by blogManager before any lookup, so a rejected name yields 400
    	// instead of an empty list.
    	if (!blogManager.isValidBlogTargetClassName(className)) {
    		throw new BadRequestException("ClassName was invalid");
    	}

    	List<BlogArticle> notes = blogManager.getInheritedBlogArticles(className, id);
    	return noteMapper.mapBlogArticles(notes);
    }

    @POST
    @ApiOperation(value = "Create a new note.")
    public NoteDTO create(@ApiParam(value = "Note data") @Valid NoteDTO noteDTO) {
    	// The target's simple class name, e.g. "TaskInstance", is mapped to an entity class known
    	// to this entityManager; an unknown name and an id with no row both give 400, not 404,
    	// since the fault lies in the request body.
    	Class<? extends BasicEntity> clazz = EntityHelper.getClassForSimpleClassName(noteDTO.getTarget().getEntity(), entityManager);
    	if (clazz == null) {
    		throw new BadRequestException("Given target entity is not valid!");
    	}
    	BasicEntity entity = (BasicEntity) entityManager.find(clazz, noteDTO.getTarget().getId());
    	if (entity == null) {
    		throw new BadRequestException("Given target entity was not found!");
    	}

        BlogArticle blogArticle;

        // we have to differentiate between BasicEntities and Processes, NodeInstances and TaskInstances
        if (ProcessInstance.class.isAssignableFrom(entity.getClass())) {
        	// A process instance is its own process, so its id is passed as the process id; the
        	// node and task branches below pass the id of the process they belong to, and all
        	// three also pass the raw target name and id.
        	ProcessInstance processInstance = (ProcessInstance) entity;
        	blogArticle = blogManager.createBlogArticle(processInstance.getId(),
        			noteDTO.getTarget().getEntity(), noteDTO.getTarget().getId(), noteDTO.getContent());
        } else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
        	NodeInstance nodeInstance = (NodeInstance) entity;
        	blogArticle = blogManager.createBlogArticle(nodeInstance.getProcessInstance().getId(),
        			noteDTO.getTarget().getEntity(), noteDTO.getTarget().getId(), noteDTO.getContent());
        } else if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
        	TaskInstance taskInstance = (TaskInstance) entity;
        	blogArticle = blogManager.createBlogArticle(taskInstance.getProcessInstance().getId(),
        			noteDTO.getTarget().getEntity(), noteDTO.getTarget().getId(), noteDTO.getContent());
        } else {
        	// Any other entity uses the class-based overload, which takes no process id.
        	blogArticle = blogManager.createBlogArticle(clazz, noteDTO.getTarget().getId(), noteDTO.getContent());
        }

		// Mail is queued only when notifications are requested and the receiver id string has
		// non-whitespace content, so null, "" or "  " skip it; the mail is keyed by "BlogArticle"
		// and the new article's id, the same key findNotifications reads.
		if (noteDTO.getSendNotifications() && StringUtils.isNotBlank(noteDTO.getReceiversIdentityIds())) {
			loomEmailManager.sendDelayedMailForBusinessObject(BlogArticle.class.getSimpleName(), blogArticle.getId(), noteDTO.getReceiversIdentityIds());
		}

		return noteMapper.mapBlogArticle(blogArticle);
    }


	@GET
	@Path("/notifications/recipients")
	@ApiOperation(value = "Get the list of the recipients for a specific entity (e.g. TaskInstance, ProcessInstance).")
	public List<SimpleDTO> findNotificationRecipients(
			@ApiParam(value = "ClassName of the entity") @QueryParam("className") @Required String className,
			@ApiParam(value = "ID of the entity") @QueryParam("id") @Required Long id) {

		// The class name goes straight to the mail manager, without the blogManager check that
		// find applies.
		List<Identity> identities = loomEmailManager.getBusinessObjectRecipients(className, id);
		return simpleMapper.mapSimpleIdentitiesList(identities);
	}

	@GET
	@Path("/{id}/notifications")
	@ApiOperation(value = "Get a list of notifications for a specific note.")
	public List<DelayedMailDTO> findNotifications(@ApiParam(value = "ID of the note") @PathParam("id") Long id) {
		// A missing note gives 404 here, so an unknown id is reported rather than answered with an
		// empty list of mails.
		BlogArticle blogArticle = entityManager.find(BlogArticle.class, id);
		if (blogArticle == null) {
			throw new NotFoundException("Not found note with this id");
		}

		// Mails are looked up by the BlogArticle simple name together with the note id.
		List<DelayedMail> delayedMails = loomEmailManager.getDelayedMailsForBusinessObject(BlogArticle.class.getSimpleName(), id);
		return delayedMailMapper.mapDelayedMails(delayedMails);
	}

	@DELETE
	@Path("/{id}")
	@ApiOperation(value = "Archive a specific note.")
	public void archive(@ApiParam(value = "ID of the note") @PathParam("id") Long id) {
		// Existence is checked through the entityManager first so an unknown id gives 404; the
		// article is not removed through the entityManager but handed to
		// genericEntityManager.archive.
		BlogArticle blogArticle = entityManager.find(BlogArticle.class, id);
		if (blogArticle == null) {
			throw new NotFoundException("Not found note with this id");
		}
		genericEntityManager.archive(BlogArticle.class.getSimpleName(), id);
	}

}
