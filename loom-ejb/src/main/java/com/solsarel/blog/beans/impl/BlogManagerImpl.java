package com.solsarel.blog.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.entities.Folder;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.formating.FormatHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Restrictions;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This manager provides access to the blog articles.
 */
@WebService( name = "BlogManager",
	targetNamespace = "http://www.loom-gmbh.de/BlogManager",
	portName = "BlogManagerSOAP" )
@Stateless
@SecurityDomain( "loom" )
@Interceptors( { LicenseInterceptor.class, UniqueRequestIdInterceptor.class,
	WSExceptionInterceptor.class } )
public class BlogManagerImpl implements BlogManager {

	/**
	 * This log is used to write log messages.
	 */
	private Log logger = LogFactory.getLog ( this.getClass() );

	/**
	 * A reference to the identity manager.
	 */
	@EJB
	private IdentityManager identityManager;

	/**
	 * A reference to the process instance manager.
	 */
	@EJB
	private ProcessInstanceManager processInstanceManager;

	// Calls made through this container reference pass the interceptors declared on the target
	// method, such as the contextual role check on checkSecurityAdd; a plain this-call would skip
	// them.
	@EJB
	private BlogManager self;

	@Resource
	private SessionContext sessionContext;

	@Resource
	private WebServiceContext wsContext;

	/**
	 * The entity manager.
	 */
	@PersistenceContext (
		unitName = "dooris-portal"
	)
	private EntityManager entityManager;


	// Checks add rights on the named entity itself, then delegates; the Class-based overload it
	// calls does no security check of its own.
	@WebMethod
	public BlogArticle createBlogArticle (
		final String entityClassNameGot, final Long idEntityGot ) {
		self.checkSecurityAdd ( entityClassNameGot, idEntityGot );
		return createBlogArticle(
			EntityHelper.getClassForSimpleClassName ( entityClassNameGot, entityManager ),
			idEntityGot );
	}


	@Override
	@WebMethod
	public BlogArticle createBlogArticleWithWSEntity (
		WSEntity wsEntity) {

		// These keys equal the strPARAMETER_PIID, strPARAMETER_CLASS, strPARAMETER_ID and
		// strPARAMETER_CONTENT constants of BlogManager.
		String piId = wsEntity.getPropertyStringValue ( "piid" );
		String strClassName = wsEntity.getPropertyStringValue ( "class" );
		String strId = wsEntity.getPropertyStringValue ( "id" );
		String strContent = wsEntity.getPropertyStringValue ( "content" );

		// Decode blog entry content
		try {
			// Decoding comes before the blacklist step so characters sent percent-encoded are
			// removed too. Every JVM must support UTF-8, so the catch is not expected to run.
			strContent = URLDecoder.decode(strContent, "UTF-8");
			strContent = FormatHelper.removeBlacklistCharacters(strContent);
		} catch (UnsupportedEncodingException e) {
			logger.warn(e);
		}
		// A missing or non-numeric piid or id throws NumberFormatException here, so both must be
		// present and numeric.
		Long piIdL = Long.valueOf ( piId );
		Long id = Long.valueOf ( strId );

		return createBlogArticle( piIdL, strClassName, id, strContent );
	}


	/**
	 * Creates a blog article in the folder of the given process instance, or of
	 * its root process instance if write inheritance is configured. The adding
	 * is checked by contextual roles.
	 *
	 * @param processInstanceId the id of the process instance
	 * @param strClassName simple class name of the blog parent, may be null
	 * @param idEntityGot id of the blog parent, may be null
	 * @param strContent content of the blog article
	 * @return the created blog article
	 */
	@Override
	@WebMethod(exclude=true)
	public BlogArticle createBlogArticle (
		Long processInstanceId, 
		String strClassName, 
		Long idEntityGot, 
		String strContent) {

		// processInstanceId must name an existing ProcessInstance; the result is dereferenced
		// below without a null check.
		ProcessInstance pi = entityManager.find ( ProcessInstance.class,
			processInstanceId );
		
		// A missing setting becomes empty. The match is a case-insensitive substring, so "write"
		// and "read,write" both redirect writing to the root instance.
		String inheritance = StringUtils.trimToEmpty(
				DefaultConfiguration.getPropertyValueByPath("blog-article-inheritance")
			);
		if ( inheritance.toLowerCase().contains("write") ) {
			ProcessInstance rootInstance = pi.getRootProcessInstance();
			if ( rootInstance != null ) {
				pi = rootInstance;
			}
		}
		
		// Rights are checked on the instance actually written to, which is the root one when
		// redirected, and through self so the role interceptor runs.
		self.checkSecurityAdd ( pi.getClass().getSimpleName(),
			pi.getId() );

		pi.incrementCountBlogEntries();

		// Get parent folder
		Folder folder = pi.getParentFolder();
		if ( folder == null ) {
			folder = EntityHelper.createFolderForBasicEntity ( pi,
				entityManager, logger );
		}

		// Create blog article.
		BlogArticle blogArticle = EntityHelper.createBasicEntity (
			BlogArticle.class, "", identityManager, logger );
		// Persisted before its fields are set; because it is managed, the later setters are
		// written with the transaction.
		entityManager.persist ( blogArticle );

		// Save blog article.
		blogArticle.setParentFolder ( folder );
		blogArticle.setContent ( strContent );
		// Tested through the getter after setting, so null, empty and whitespace-only content are
		// all refused; by this point the article is persisted and the counter raised.
		if(StringUtils.isBlank( blogArticle.getContent() )){
	        logger.error ( "Empty notes are not allowed" );
	        throw new GenericException ( "msgEmptyNotesAreNotPermitted" );	        
		}
		
		Object obj;
		// The blog parent is set only when both class name and id are given; an id with no
		// matching row sets a null parent.
		if ( strClassName != null && idEntityGot != null ) {
			// Get blogParent.
			obj = entityManager.find (
					EntityHelper.getClassForSimpleClassName (
							strClassName, entityManager ),
							idEntityGot);

			blogArticle.setBlogParent ( obj );
		}

		return blogArticle;
	}


	@Override
	@WebMethod(exclude=true)
	public BlogArticle createBlogArticle (
		final Class<? extends BasicEntity> entityClassGot,
		final Long idEntityGot ) {
		return createBlogArticle ( entityClassGot, idEntityGot, null );
	}


	@Override
	@WebMethod(exclude=true)
	public BlogArticle createBlogArticle (
		final Class<? extends BasicEntity> entityClassGot,
		final Long idEntityGot, String strContent ) {

		// Attempt to get folder.
		BasicEntity entity = entityManager.find ( entityClassGot, idEntityGot );
		// The entity must exist; its folder is created on first use.
		Folder parentFolder = entity.getParentFolder();
		if ( parentFolder == null ) {
			parentFolder = EntityHelper.createFolderForBasicEntity ( entity,
				entityManager, logger );
		}

		// Add blog to count up instance of count of blogs.
		if ( ProcessInstance.class.isAssignableFrom ( entity.getClass() ) ) {
			( (ProcessInstance) entity ).incrementCountBlogEntries();
		} else if ( NodeInstance.class.isAssignableFrom ( entity.getClass() ) ) {
			( (NodeInstance) entity ).incrementCountBlogEntries();
		} else if ( TaskInstance.class.isAssignableFrom ( entity.getClass() ) ) {
			( (TaskInstance) entity ).incrementCountBlogEntries();
		}

		// The blog counter of the entity is raised before the article exists; other BasicEntity
		// types only get the article.
		return createBlogArticle ( parentFolder.getId(), strContent );
	}


	/**
	 * This method creates the blog article with the internal Id of the folder.
	 * The id is used to identify the folder. The blog article is never checked
	 * at the first point of time.
	 * 
	 * @param idFolderGot the internal id of the folder
	 * @return the created blog article
	 */
	@Override
	@WebMethod(exclude=true)
	public BlogArticle createBlogArticle ( Long idFolderGot ) {
		return createBlogArticle ( idFolderGot, null );
	}


	/**
	 * This method creates the blog article with the internal Id of the folder.
	 * The id is used to identify the folder. The blog article is never checked
	 * at the first point of time.
	 * 
	 * @param idFolderGot the internal id of the folder
	 * @param strContent content of the blog article
	 * @return the created blog article
	 */
	@Override
	@WebMethod(exclude=true)
	public BlogArticle createBlogArticle ( Long idFolderGot, String strContent ) {
		// An unknown folder id leaves the article without a parent folder. Unlike the
		// process-instance variant, blank content is not refused here.
		Folder folder = entityManager.find (
			Folder.class, idFolderGot );

		// Create blog article.
		BlogArticle blogArticle = EntityHelper.createBasicEntity (
			BlogArticle.class, "", identityManager, logger );
		entityManager.persist ( blogArticle );

		// Save blog article.
		blogArticle.setParentFolder ( folder );
		blogArticle.setContent ( strContent );

		return blogArticle;
	}


	@Override
	@WebMethod
	@Interceptors(SortingInterceptor.class)
	public List<BlogArticle> getBlogArticlesByEntity (
		final String entityClassNameGot, final Long idEntityGot ) {
		// The Class overload is called on this, so the SortingInterceptor applies once, to this
		// web method's result.
		return getBlogArticlesByEntity(
			EntityHelper.getClassForSimpleClassName ( entityClassNameGot, entityManager ),
			idEntityGot );
	}


	/** This method returns all blog articles from the given model element
	 * related to the given entity.
	 *
	 * @param entityClassGot class of the target entity
	 * @param idEntityGot parent model element identifier
	 * @return blog articles
	 */
	@Override
	@WebMethod(exclude=true)
	@SuppressWarnings("unchecked")
	public List<BlogArticle> getBlogArticlesByEntity (
		final Class<? extends BasicEntity> entityClassGot,
		final Long idEntityGot ) {

		BasicEntity entity = entityManager.find ( entityClassGot,
			idEntityGot );

		// Get all articles related to the parent folder
		// of the given entity.
		org.hibernate.Session session =
			(org.hibernate.Session) entityManager.getDelegate();
		// Matches the entity's own folder only and leaves out archived articles.
		List<?> result =
			session.createCriteria ( BlogArticle.class ).add (
				Restrictions.eq (
					"parentFolder", entity.getParentFolder() ) ).add (
				Restrictions.eq ( "archive", false ) ).list();

		// Initialize user proxy objects otherwise
		// a exception will be thrown later.
		List<BlogArticle> returnL = new ArrayList<BlogArticle>();
		for ( Object obj : result ) {
			BlogArticle blogArticle = (BlogArticle) obj;
			if ( !Hibernate.isInitialized ( blogArticle.getBlogParent() ) ) {
				Hibernate.initialize ( blogArticle.getBlogParent() );
			}
			if ( !Hibernate.isInitialized ( blogArticle.getCreationUser() ) ) {
				Hibernate.initialize ( blogArticle.getCreationUser() );
			}
			returnL.add ( blogArticle );
		}

		return returnL;
	}
	
	@Override
	@WebMethod
	public List<BlogArticle> getBlogArticlesByEntityRecursive(
		String entityClassNameGot, Long idEntityGot ) {
		// Unlike getBlogArticlesByEntity, this web method has no SortingInterceptor, so its
		// results are not sorted by one.
		Class<? extends BasicEntity> entityClass = EntityHelper.getClassForSimpleClassName(
				entityClassNameGot, entityManager );
		return getBlogArticlesByEntityRecursiveInternal( entityClass, idEntityGot );	
	}


	/** This method returns all blog articles from the given model element
	 * related to the given entity recursive.
	 *
	 * @param entityClassGot class of the target entity
	 * @param idEntityGot parent model element identifier
	 * @return blog articles
	 */
	@Deprecated
	@WebMethod(exclude=true)
	@SuppressWarnings("unchecked")
	public List<BlogArticle> getBlogArticlesByEntityRecursiveInternal (
		final Class<? extends BasicEntity> entityClassGot,
		final Long idEntityGot ) {

		BasicEntity entity = entityManager.find ( entityClassGot,
			idEntityGot );
		if(entity == null) {
			throw new IllegalStateException("Entity must not be null!");
		}

		// Get all articles related to the parent folder
		// of the given entity.
		org.hibernate.Session session =
			(org.hibernate.Session) entityManager.getDelegate();
		Criteria criteria = session.createCriteria ( BlogArticle.class );

		// TaskInstance is tested first. A task also sees the folders of its process and node
		// instance, and a node instance sees that of its process instance; these links must be
		// non-null. Any other entity sees only its own folder.
		if ( TaskInstance.class.isAssignableFrom ( entity.getClass() ) ) {
			criteria.add ( Restrictions.or (
				Restrictions.eq ( "parentFolder", entity.getParentFolder() ),
				Restrictions.eq ( "parentFolder",
					( (TaskInstance) entity ).getProcessInstance().getParentFolder() ),
					Restrictions.eq ( "parentFolder",
						( (TaskInstance) entity ).getNodeInstance().getParentFolder() ) ) );
		} else if ( NodeInstance.class.isAssignableFrom ( entity.getClass() ) ) {
			criteria.add ( Restrictions.or (
				Restrictions.eq ( "parentFolder", entity.getParentFolder() ),
				Restrictions.eq ( "parentFolder",
					( (NodeInstance) entity ).getProcessInstance().getParentFolder() ) ) );
		} else {
			criteria.add ( Restrictions.eq ( "parentFolder", entity.getParentFolder() ) );
		}

		criteria.add ( Restrictions.eq ( "archive", false ) );
		List<?> result = criteria.list();

		// Initialize user proxy objects otherwise a exception will be
		// thrown later.
		for ( Object obj : result ) {
			BlogArticle blogArticle = (BlogArticle) obj;
			if ( !Hibernate.isInitialized ( blogArticle.getBlogParent() ) ) {
				Hibernate.initialize ( blogArticle.getBlogParent() );
			}
			if ( !Hibernate.isInitialized ( blogArticle.getCreationUser() ) ) {
				Hibernate.initialize ( blogArticle.getCreationUser() );
			}
		}
		
		return (List<BlogArticle>) result;
	}

	@Override
	@WebMethod
	@Interceptors(SortingInterceptor.class)
	@SuppressWarnings("unchecked")
	public List<BlogArticle> getAllBlogArticlesOfProcesesInstance(Long idEntityGot) {
		// Unlike the criteria queries, this one does not exclude archived articles. The process
		// instance must exist, since its id is read below.
		ProcessInstance pi = entityManager.find(ProcessInstance.class, idEntityGot);

		
		StringBuilder strQuery = new StringBuilder();
		strQuery.append("SELECT o FROM ");
		strQuery.append(BlogArticle.class.getName());
		// Collects articles in the folder of the process instance and in the folders of any of its
		// node and task instances.
		strQuery.append(" o WHERE o.parentFolder IN ")
				.append("( SELECT pi.parentFolder FROM ")
				.append(ProcessInstance.class.getName())
				.append(" pi WHERE pi.id = ")
				.append(pi.getId())
				.append(")");
		// No space precedes OR; the closing parenthesis of the previous subquery separates the
		// tokens, so keep it when editing.
		strQuery.append("OR o.parentFolder IN ")
				.append("( SELECT ni.parentFolder FROM ")
				.append(NodeInstance.class.getName())
				.append(" ni WHERE ni.processInstance.id = ")
				.append(pi.getId())
				.append(" )");
		strQuery.append("OR o.parentFolder IN ")
				.append("( SELECT ti.parentFolder FROM ")
				.append(TaskInstance.class.getName())
				.append(" ti WHERE ti.processInstance.id = ")
				.append(pi.getId())
				.append(" )");

    	Query query = entityManager.createQuery( strQuery.toString() );
    	return (List<BlogArticle>)query.getResultList();
	}


	@Override
	@WebMethod
	@Interceptors( { CommonContextualRoleInterceptor.class } )
	@ContextualRolesAllowed( { 
		@ContextualRole( name = "participant", target = ProcessInstance.class ), 
		@ContextualRole( name = "starter", target = ProcessInstance.class ),
		@ContextualRole( name = "team-manager", target = ProcessInstance.class ),
		@ContextualRole( name = "owner", target = ProcessDefinition.class )
	} )
	public List<WSEntity> getInheritedBlogArticlesByEntity ( String className, long id ){
		// The entity must exist. With read inheritance on, only ProcessInstance, NodeInstance and
		// TaskInstance are supported, since processInstance stays null for other types.
		BasicEntity basicEntity =
			(BasicEntity) entityManager.find (
				EntityHelper.getClassForSimpleClassName( className, entityManager ),
				id );
		ProcessInstance processInstance = null;
		List<WSEntity> result = new ArrayList<WSEntity>();

		if ( ProcessInstance.class.isAssignableFrom ( basicEntity.getClass() ) ) {
			processInstance = (ProcessInstance) basicEntity;
			// A process instance lists only its own folder; node and task instances use the
			// recursive query that adds their parents' folders. These are plain calls, so no
			// interceptor runs on them.
			result.addAll(
				EntityHelper.convertEntitiesToWSDao(
					getBlogArticlesByEntity( className, id ),
					logger
				)
			);
	
		} else if ( NodeInstance.class.isAssignableFrom ( basicEntity.getClass() ) ) {
			processInstance =
				( (NodeInstance) basicEntity ).getProcessInstance();
			result.addAll(
				EntityHelper.convertEntitiesToWSDao(
					getBlogArticlesByEntityRecursive( className, id ),
					logger
				)
			);

		} else if ( TaskInstance.class.isAssignableFrom ( basicEntity.getClass() ) ) {
			processInstance =
				( (TaskInstance) basicEntity ).getProcessInstance();
			result.addAll(
				EntityHelper.convertEntitiesToWSDao(
					getBlogArticlesByEntityRecursive( className, id ),
					logger
				)
			);
		}
		
		String inheritance = StringUtils.trimToEmpty(
				DefaultConfiguration.getPropertyValueByPath("blog-article-inheritance")
			);
		if ( inheritance.toLowerCase().contains("read") ) {
			List<WSEntity> inherited = new ArrayList<WSEntity>();
			// Recursing on the root applies the whole rule again, so the result includes the
			// root's articles and anything the root itself inherits.
			ProcessInstance rootInstance = processInstance.getRootProcessInstance();
			if ( rootInstance != null ) {
				inherited.addAll(
						getInheritedBlogArticlesByEntity(
								ProcessInstance.class.getSimpleName(),
								rootInstance.getId()
							)
					);
			} else {
				ProcessInstance mainProcess =
						processInstanceManager.findMainProcess( processInstance.getId() );
				if ( mainProcess != null ) {
					// Links the instance to its main process. It was loaded through the entity
					// manager, so this change is written at commit, although the method only reads
					// articles.
					processInstance.setSuperProcessInstance ( mainProcess );
					inherited.addAll(
							getInheritedBlogArticlesByEntity(
									ProcessInstance.class.getSimpleName(),
									mainProcess.getId()
								)
						);
				}
			}
			// now mark inherited entities with the special property
			for ( WSEntity entity : inherited ) {
				// Only inherited entries carry this flag; the entity's own articles do not.
				entity.addPropertie("inherited", true);
			}
			// Inherited articles go first: root articles [r1] and own articles [a1, a2] give [r1,
			// a1, a2].
			result.addAll( 0, inherited );
		}
		
		return result;
	}

       
	@Override
	@Interceptors( { CommonContextualRoleInterceptor.class } )
	@ContextualRolesAllowed( { 
			@ContextualRole( name = "participant", target = ProcessInstance.class ), 
			@ContextualRole( name = "starter", target = ProcessInstance.class ),
			@ContextualRole( name = "team-manager", target = ProcessInstance.class ),
			@ContextualRole( name = "owner", target = ProcessDefinition.class )
		} )
	public boolean checkSecurityAdd(String entityClassName, Long entityId) throws SecurityException {
		// The body always returns true, so any refusal must come from
		// CommonContextualRoleInterceptor; callers therefore go through self.
		return true;                
	}

	/**
	 * Tests if the given class name is valid for blog target
	 * 
	 * @param className The class name to test
	 * @return True if the class name is valid
	 */
	@Override
	public boolean isValidBlogTargetClassName ( String className ) {
		// Blank names are rejected. Any other name must equal one of the three simple class names
		// exactly, including case.
		if ( StringUtils.isBlank ( className ) ) { return false; }
		return className.equals ( TaskInstance.class.getSimpleName() ) || 
				className.equals ( ProcessInstance.class.getSimpleName() ) ||
				className.equals ( NodeInstance.class.getSimpleName() );
	}


	/**
	 * collects and returns all inherited blog entries from the given class
	 * name and id
	 * 
	 * @param className simple class name of the entity
	 * @param id id of the entity
	 * @return the blog articles, inherited ones first
	 */
	@Override
	@WebMethod(exclude= true)
	public List<BlogArticle> getInheritedBlogArticles( String className, long id ) {
		// Same traversal as getInheritedBlogArticlesByEntity, but it returns the entities
		// themselves, without the inherited flag.
		BasicEntity basicEntity =
			(BasicEntity) entityManager.find (
				EntityHelper.getClassForSimpleClassName( className, entityManager ),
				id );
		ProcessInstance processInstance = null;
		List<BlogArticle> result = new ArrayList<BlogArticle>();

		if ( ProcessInstance.class.isAssignableFrom ( basicEntity.getClass() ) ) {
			processInstance = (ProcessInstance) basicEntity;
			result.addAll(
				getBlogArticlesByEntity( className, id )
			);
	
		} else if ( NodeInstance.class.isAssignableFrom ( basicEntity.getClass() ) ) {
			processInstance =
				( (NodeInstance) basicEntity ).getProcessInstance();
			result.addAll(
				getBlogArticlesByEntityRecursive( className, id )
			);

		} else if ( TaskInstance.class.isAssignableFrom ( basicEntity.getClass() ) ) {
			processInstance =
				( (TaskInstance) basicEntity ).getProcessInstance();
			result.addAll(
				getBlogArticlesByEntityRecursive( className, id )
			);
		}
		
		String inheritance = StringUtils.trimToEmpty(
				DefaultConfiguration.getPropertyValueByPath("blog-article-inheritance")
			);
		if ( inheritance.toLowerCase().contains("read") ) {
			List<BlogArticle> inherited = new ArrayList<BlogArticle>();
			ProcessInstance rootInstance = processInstance.getRootProcessInstance();
			if ( rootInstance != null ) {
				inherited.addAll(
						getInheritedBlogArticles(
								ProcessInstance.class.getSimpleName(),
								rootInstance.getId()
							)
					);
			} else {
				ProcessInstance mainProcess =
						processInstanceManager.findMainProcess( processInstance.getId() );
				if ( mainProcess != null ) {
					processInstance.setSuperProcessInstance ( mainProcess );
					inherited.addAll(
							getInheritedBlogArticles(
									ProcessInstance.class.getSimpleName(),
									mainProcess.getId()
								)
						);
				}
			}
			result.addAll( 0, inherited );
		}
		
		return result;
	}
}
