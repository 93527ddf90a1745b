/*
 * A stateless EJB that serves the escalation-model contract both locally and as a JSON JAX-RS
 * resource under /EscalationModelManager, with every call going through LicenseInterceptor. User
 * and group lists come from IdentityManager and are filtered into DTOs, while models are read and
 * written through the container's EntityManager. createModel rejects invalid time strings and
 * duplicate direction, time and owner combinations. deleteModel and deleteRecipient first mark the
 * affected Reminder rows as deleted with a bulk update before they change the model.
 */
package com.solsarel.escalation.beans.impl;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.escalation.beans.EscalationModelManager;
import com.solsarel.escalation.entities.Direction;
import com.solsarel.escalation.entities.EscalationModel;
import com.solsarel.escalation.transfer.EscalationModelDTO;
import com.solsarel.escalation.transfer.IdentityDTO;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.util.TimPeriodParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.hibernate.Hibernate;

@Provider
@Stateless
@Path("/EscalationModelManager")
@Produces(MediaType.APPLICATION_JSON)
@Interceptors(LicenseInterceptor.class)
public class EscalationModelManagerImpl implements EscalationModelManager {

    @EJB
    private IdentityManager identityManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager   entityManager;

    @Override
    @GET
    @Path("/users")
    public List<IdentityDTO> getAllUsers() {
        // Only users that are neither archived nor blocked are included.
        List<IdentityDTO> result = new ArrayList<IdentityDTO>();
        for (User user : identityManager.getAllUsers()) {
            if (!user.isArchive() && !user.isBlocked()) {
                result.add(new IdentityDTO(user, false));
            }
        }
        return result;
    }

    @Override
    @GET
    @Path("/identities")
    public List<IdentityDTO> getAllIdentities() {
        List<IdentityDTO> result = new ArrayList<IdentityDTO>();
        // Users come first, in the same filtered form, followed by groups that are neither deleted
        // nor archived.
        result.addAll(getAllUsers());
        /* groups are filtered by 'deleted' and 'archive' */
        for (Group group : identityManager.getAllGroups()) {
            if (!group.isDeleted() && !group.isArchive()) {
                result.add(new IdentityDTO(group, false));
            }
        }
        return result;
    }

    @Override
    @GET
    @Path("/{identityId}")
    public List<EscalationModel> getByUser(@PathParam("identityId") long identityId) {
        // EntityManager.find returns null for an unknown id, so an unknown identityId fails here
        // with a NullPointerException.
        List<EscalationModel> result = entityManager.find(Identity.class, identityId).getEscalationModels();
        /*
         * Make sure the lazy collection is fully initialized before it is returned.
         */
        Hibernate.initialize(result);
        return result;
    }

    @Override
    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public EscalationModel createModel(EscalationModelDTO modelDTO) throws Exception {
        /* verify format */
        if (!TimPeriodParser.isValid(modelDTO.time)) {
            throw new GenericException("escalation_invalid_timestring");
        }
        /* check for existing model */
        Identity owner = entityManager.find(Identity.class, modelDTO.owner);
        if (owner == null) {
            throw new IllegalStateException("Owner should never be null! Maybe someone spoofed the query param!");
        }
        Query query = entityManager
                .createQuery("select em from EscalationModel em where em.direction = :direction and em.time = :time and em.owner = :owner");
        // The DTO's direction goes through Direction.get both here and for the new model, so the
        // duplicate check compares the same value that gets stored.
        query.setParameter("direction", Direction.get(modelDTO.direction));
        query.setParameter("time", modelDTO.time);
        query.setParameter("owner", owner);
        // Only the result's size is read, so the declared element type of ids is never used.
        List<Long> ids = query.getResultList();
        /* if there exists a model with the same direction, time and owner, forbid another one */
        if (ids != null && ids.size() > 0) {
            throw new GenericException("escalation_duplicate_model");
        }
        // Subject, message and recipients stay unset; updateModel and addRecipient fill them in
        // later.
        EscalationModel model = new EscalationModel();
        model.setDirection(Direction.get(modelDTO.direction));
        model.setTime(modelDTO.time);
        model.setOwner(owner);
        entityManager.persist(model);
        return model;
    }

    @Override
    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public EscalationModel updateModel(EscalationModelDTO modelDTO) {
        // Only subject and message change. Direction, time and owner stay the same, so the
        // duplicate rule does not need to be checked again. An unknown id makes find return null
        // and fails on the next line.
        EscalationModel model = entityManager.find(EscalationModel.class, modelDTO.id);
        model.setSubject(modelDTO.subject);
        model.setMessage(modelDTO.message);
        return entityManager.merge(model);
    }

    @Override
    @DELETE
    @Path("/{modelId}")
    public EscalationModel deleteModel(@PathParam("modelId") long modelId) {
        EscalationModel model = entityManager.find(EscalationModel.class, modelId);
        // An unknown modelId is not an error; the method simply returns null.
        if (model != null) {
            /* first mark all reminders of the model as deleted and detach them */
            Query deleteReminderQuery = entityManager
                    .createQuery("update Reminder set deleted = true, escalationModel = null where escalationModel = :escalationModel");
            deleteReminderQuery.setParameter("escalationModel", model);
            // A bulk update writes straight to the database, bypassing the persistence context, so
            // Reminder entities already loaded in this transaction keep their old state.
            deleteReminderQuery.executeUpdate();
            entityManager.remove(model);
        }
        return model;
    }

    @Override
    @PUT
    @Path("/{modelId}/{userId}")
    public EscalationModel addRecipient(@PathParam("modelId") long modelId, @PathParam("userId") long userId) {
        EscalationModel model = entityManager.find(EscalationModel.class, modelId);
        User user = entityManager.find(User.class, userId);
        // The contains check keeps a user from appearing twice. The change is saved through the
        // managed model when the container transaction commits, so no merge is needed.
        if (!model.getRecipients().contains(user)) {
            model.getRecipients().add(user);
        }
        return model;
    }

    @Override
    @DELETE
    @Path("/{modelId}/{userId}")
    public EscalationModel deleteRecipient(@PathParam("modelId") long modelId, @PathParam("userId") long userId) {
        EscalationModel model = entityManager.find(EscalationModel.class, modelId);
        // The recipient is removed through the collection instead of the iterator, and the loop
        // breaks right after, so the iterator is never advanced over the changed collection.
        for (Iterator<User> iterator = model.getRecipients().iterator(); iterator.hasNext();) {
            User recipient = iterator.next();
            // userId is boxed to a Long, so a recipient id of 7 equals a userId of 7. Only the
            // first matching recipient is handled.
            if (recipient.getId().equals(userId)) {
                /* first mark all dependent reminders as deleted */
                Query deleteReminderQuery = entityManager
                        .createQuery("update Reminder set deleted = true where escalationModel = :escalationModel and recipient = :recipient");
                deleteReminderQuery.setParameter("escalationModel", model);
                deleteReminderQuery.setParameter("recipient", recipient);
                deleteReminderQuery.executeUpdate();
                model.getRecipients().remove(recipient);
                break;
            }
        }
        return model;
    }

}
