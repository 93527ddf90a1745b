/*
 * Archives or unarchives process instances, each addressed by the entity name ProcessInstance and
 * its id. Two methods excluded from the SOAP interface select ids with a JPQL query and pass each
 * one to genericEntityManager.archiveAutomaticaly. The exposed web methods take a comma-separated
 * id list and call archive or unArchive for each id, and isUserAllowedToArchive reports the
 * processmanager role.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.ArchivationManager;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.identity.beans.IdentityManager;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * This Bean offers some methods for Archivation
 */
@WebService(name = "ArchivationManager", targetNamespace = "http://www.vendor.example/ArchivationManager", portName = "ArchivationManagerSOAP")
@Stateless
@SecurityDomain("loom")
public class ArchivationManagerImpl implements ArchivationManager
{

   private Log        logger                   = LogFactory.getLog(getClass());

   @EJB
   private GenericEntityManager genericEntityManager;

   @EJB
   private IdentityManager identityManager;
   
   @PersistenceContext(unitName = "dooris-portal")
   private EntityManager       entityManager;

   /**
    * Selects only instances that have ended (end is set), are not yet archived, and belong to the
    * given process definition id.
    */
   @Override
   @WebMethod(exclude = true)
   public void archiveEndedProcessInstances(Long processDefinitionID)
   {

      // get all process instances 
      // for pd and archive == false and done
      Query q = entityManager.createQuery("SELECT pi.id "
            + "FROM " + ProcessInstance.class.getSimpleName() 
            + " pi WHERE pi.end IS NOT NULL " 
            +   "AND pi.archive IS false " 
            +   "AND pi.processDefinition.id = :pdid");
      q.setParameter("pdid", processDefinitionID);
      List<Long> ids= q.getResultList();
      
      for (Long id: ids){
         genericEntityManager.archiveAutomaticaly(ProcessInstance.class.getSimpleName(), id);
      }
   
      // The count logged is the number of ids selected, not a result reported by the archive
      // calls.
      logger.info("Archived " + ids.size() + " ProcessInstances of for ProcessDefinition-ID: " + processDefinitionID );
   
   }
   
   @Override
   @WebMethod(exclude=true)
   public void archiveProcessInstancesByStartDate(String calStartFrom, String calStartTo, String strProcessDefinitionName)
   {
      
      // Each filter clause is appended only when its argument is non-null, so passing all three as
      // null selects every non-archived instance; both start bounds are inclusive.
      Query q = entityManager.createQuery("SELECT pi.id "
            + "FROM " + ProcessInstance.class.getSimpleName() + " pi"
           + " WHERE pi.archive IS false " 
           + (strProcessDefinitionName == null ? "" : "AND pi.processDefinition.name = :pdname ")
           + (calStartFrom == null ? "" : "AND pi.start >= :startfrom ")
           + (calStartTo == null ? "" : "AND pi.start <= :startto "));
      // Parameters are bound under the same null tests as the clauses above, and binding a name
      // absent from the query string makes setParameter throw IllegalArgumentException, so the two
      // must change together.
      if (strProcessDefinitionName != null) {
         q.setParameter("pdname", strProcessDefinitionName);
      }
      if (calStartFrom != null) {
         // The string is parsed as an xsd:dateTime lexical value into a Calendar, and getTime
         // gives the Date compared with pi.start; a malformed value makes parseDateTime throw
         // IllegalArgumentException.
         q.setParameter("startfrom", DatatypeConverter.parseDateTime(calStartFrom).getTime());
      }
      if (calStartTo != null) {
         q.setParameter("startto", DatatypeConverter.parseDateTime(calStartTo).getTime());
      }
      
      List<Long> ids = q.getResultList();
      
      for (Long id: ids){
         genericEntityManager.archiveAutomaticaly(ProcessInstance.class.getSimpleName(), id);
      }
   
      logger.info("Archived " + ids.size() + " ProcessInstances of for ProcessDefinition-ID: " + strProcessDefinitionName );
   }

   @Override
   @WebMethod
   public boolean isUserAllowedToArchive() {
     // True only when identityManager reports the caller in the processmanager role.
     return identityManager.isUserInRole("processmanager");
   }
   
   @Override
   @WebMethod
   public void archiveInstances(String csvIds) {
   // Ids are split on commas without trimming, so "3,,5" gives 3, an empty token that is skipped,
   // and 5, while "3, 5" makes Long.parseLong throw on the leading space; csvIds must not be null.
   String [] split = csvIds.split(",");
   for (String i: split) {
      if (!i.isEmpty()) {
         long piId = Long.parseLong(i);
         genericEntityManager.archive(ProcessInstance.class.getSimpleName(), piId);
      }
   }
   }
   
   @Override
   @WebMethod
   public void unArchiveInstances(String csvIds) {
   // Same parsing rules as archiveInstances, calling unArchive for each id.
   String [] split = csvIds.split(",");
   for (String i: split) {
      if (!i.isEmpty()) {
         long piId = Long.parseLong(i);
         genericEntityManager.unArchive(ProcessInstance.class.getSimpleName(), piId);
      }
   }
   }
 
}
