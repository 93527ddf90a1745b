/*
 * Standalone tool that lists the Hibernate-mapped entities and their properties in the log. main
 * gets its EntityManager through InjectionHelper, unwraps the Hibernate Session to reach the
 * SessionFactory, and collects the class metadata of each entity persister, keyed by entity name.
 * For each entity whose name equals its class name, it files the class under its direct superclass
 * in an inheritance map and logs the entity, its superclass and each mapped property name at warn
 * level. The entity manager factory is closed at the end.
 */
package com.solsarel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.EntityPersister;

public class PropertyGenerator {

    static Log logger = LogFactory.getLog( PropertyGenerator.class );
    
    /**
     * Set through InjectionHelper.inject in main before any use.
     */
    @PersistenceContext
	private EntityManager entityManager;

    public static void main( String[] args ) throws Exception {
        PropertyGenerator propertyGenerator = new PropertyGenerator();
        InjectionHelper.inject( propertyGenerator, "admin@doorIS.de" );
        
        
      // getDelegate returns the provider's own session object, and the cast requires Hibernate to
      // be the JPA provider.
      Object oSession = propertyGenerator.entityManager.getDelegate();
      Session session = ( Session ) oSession;
      SessionFactory sessionFactory = session.getSessionFactory();
      
      /* Entities von Hibernate auslesen: */
      Map<String, ClassMetadata> mapEntities = new HashMap<String, ClassMetadata>();
      // Persisters are reached through the MetamodelImplementor SPI, and the map keeps one
      // metadata entry per entity name.
      for ( EntityPersister persister : ( ( MetamodelImplementor ) sessionFactory.getMetamodel() ).entityPersisters().values() ) {
         mapEntities.put( persister.getEntityName(), persister.getClassMetadata() );
      }
      Set<Map.Entry<String,ClassMetadata>> entries = mapEntities.entrySet();
      
      Map<Class,List<Class>> mapClassesInheritance = new HashMap<Class,List<Class>>();
      
      /* Klasseinheiten durchgehen und Konkrete Klassen rausschreiben (Mit Properties welche gemappt sind) */
      for ( Map.Entry<String, ClassMetadata> entry : entries ) {
         final ClassMetadata classMetadata = entry.getValue();
         // Entities mapped under a name of their own (the audit tables of Envers) have no class to list.
         Class entityClass = classMetadata.getMappedClass();
         if( !entityClass.getName().equals( classMetadata.getEntityName() ) ) continue;
         
         /* Zu Mapping für Klassenhierarchien hinzufügen */
         Class superClass = entityClass.getSuperclass();
         // Groups sibling entity classes by their direct superclass; the first class seen for a
         // superclass creates that superclass's list.
         if( mapClassesInheritance.get( superClass ) != null ) {
             mapClassesInheritance.get( superClass ).add( entityClass );
         } else {
            List<Class> listEntityClasses = new ArrayList<Class>();
            listEntityClasses.add( entityClass );
            mapClassesInheritance.put( superClass, listEntityClasses );
         }
         
         /* Klassenname in die Log-Datei schreiben: */
         final String strSimpleEntityName = entityClass.getSimpleName();
         // Logs the entity name with the simple name of its direct superclass; for example, an
         // entity extending Object shows "from Object".
         logger.warn( classMetadata.getEntityName() + " from " + entityClass.getSuperclass().getSimpleName() );
         
         /* Alle gemappten Felder der Klasse in die Log-Datei schreiben */
         for( final String strPropertyName : classMetadata.getPropertyNames() ) {
            // Writes one line per mapped property, in the form SimpleName.property.
            logger.warn( strSimpleEntityName + "." + strPropertyName );
         }
      }
      InjectionHelper.closeEntityManagerFactory();
    }

    public static void addEntityToMap(Class entityClassGot) {
    }
    
}
