package com.solsarel.blog.beans;

import com.solsarel.base.BasicEntity;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;

import javax.ejb.Local;

/**
 * Blog Manager Interface
 * 
 */
@Local
public interface BlogManager
{
	/** Parameter for the process instance id */
	public static final String strPARAMETER_PIID = "piid";

	/** Parameter for CLASS name */
	public static final String strPARAMETER_CLASS = "class";

	/** Parameter for ID */
	public static final String strPARAMETER_ID = "id";

	/** Parameter for CONTENT */
	public static final String strPARAMETER_CONTENT = "content";


	/**
	 * Own method to create a BlogArticle with a given WSEntity
	 * @param entity
	 * @return
	 */
	BlogArticle createBlogArticleWithWSEntity(WSEntity entity);
	
	/**
	 * Save the content in a string with the configured language as a new BlogArticle
	 * in the blog for the entity in the processinstance as parameter object.
	 * 
	 * @param folderId
	 *            Processinstanceid
	 * @return the article
	 */
	BlogArticle createBlogArticle(Long folderId);

	/**
	 * Save the content in a string with the configured language as a new BlogArticle
	 * in the blog for the entity in the processinstance as parameter object.
	 * 
	 * @param folderId
	 *            Processinstanceid
	 * @param content
	 *            Content as a string
	 * @return the article
	 */
	BlogArticle createBlogArticle(Long folderId, String content);
	
	/**
	 * Save the content in a string with the configured language as a new BlogArticle
	 * in the blog for the passed entity.
	 * 
	 * @param entityClass
	 *            Entity class to add the {@link BlogArticle}
	 * @param entityId
	 *            Entity id to add a {@link BlogArticle}
	 * @return the article
	 */
	BlogArticle createBlogArticle(Class<? extends BasicEntity> entityClass, Long entityId);

	/**
	 * Save the content in a string as a new BlogArticle in the blog for the passed
	 * entity.
	 * 
	 * @param entityClass
	 *            Entity class to add the {@link BlogArticle}
	 * @param entityId
	 *            Entity id to add a {@link BlogArticle}
	 * @param content
	 *            Content as a string
	 * @return the article
	 */
	BlogArticle createBlogArticle(Class<? extends BasicEntity> entityClass, Long entityId, String content);

	/**
	 * <p>
	 * Save the content of the strContent String as an new BlogArticle in the blog
	 * for the passed entity.
	 * </p>
	 * <p>
	 * If <code>null</code> is passed to processInstanceId, the BlogArticle is a comment for the blog article.
	 * </p>
	 *
	 * @param processInstanceId Requesting ProcessInstanceId of the args object (might be <code>null</code>)
	 * @param className Classname to add the {@link BlogArticle}
	 * @param entityId Entity id to add a {@link BlogArticle}
	 * @param content The content as a string
	 * @return the article
	 */
	BlogArticle createBlogArticle(Long processInstanceId, String className, Long entityId, String content);
	
	/**
	 * Gets all {@link BlogArticle}s created for the passed entity. If passed
	 * Entity-Class is not assignable form the entity class name in the blog articles
	 * an empty list is returned.
	 * 
	 * @param entityClass
	 *            BasicEntity in which to search the {@link BlogArticle}
	 * @param entityId
	 *            the entity id of the {@link BlogArticle}
	 * @return Collection of the corresponding {@link BlogArticle}.
	 */
	List<BlogArticle> getBlogArticlesByEntity(Class<? extends BasicEntity> entityClass, Long entityId);

	/**
	 * Gets all {@link BlogArticle}s created for the passed entity. If passed
	 * Entity-Class is not assignable form the entity class name in the blog articles
	 * an empty list is returned.
	 * 
	 * @param className
	 *            BasicEntity in which to search the {@link BlogArticle}
	 * @param entityId
	 *            the entity id of the {@link BlogArticle}
	 * @return Collection of the corresponding {@link BlogArticle}.
	 */
	List<BlogArticle> getBlogArticlesByEntity(String className, Long entityId);

	/**
	 * Gets all {@link BlogArticle}s created for the passed entity. If passed
	 * Entity-Class is not assignable form the entity class name in the blog articles
	 * an empty list is returned.
	 * 
	 * @param className
	 *            BasicEntity in which to search the {@link BlogArticle}
	 * @param entityId
	 *            the entity id of the {@link BlogArticle}
	 * @return Collection of the corresponding {@link BlogArticle}.
	 */
	List<BlogArticle> getBlogArticlesByEntityRecursive(String className, Long entityId);

	/**
	 * Returns all blog articles of a given process instance
	 * 
	 * @param processInstanceId
	 *            ID of the process instance
	 * @return List of BlogArticles
	 */
	List<BlogArticle> getAllBlogArticlesOfProcesesInstance(Long processInstanceId);

	/**
	 * Tells whether the named class may be used as a target for blog articles.
	 */
	boolean isValidBlogTargetClassName(String className);

	/**
	 * Returns all the blog articles that are linked with the inheritance of the given class or one of its entities.
	 * 
	 * @param className
	 *            The class name to start searching.
	 * @param entityId
	 *            The entity id to start searching.
	 * @return The list of blog articles found in all the inheritance.
	 */
	List<WSEntity> getInheritedBlogArticlesByEntity(String className, long entityId);

	/**
	 * Returns all the blog articles that are linked with the inheritance of the given class or one of its entities.
	 * 
	 * @param className
	 *            The class name to start searching.
	 * @param entityId
	 *            The entity id to start searching.
	 * @return The list of blog articles found in all the inheritance.
	 */
	List<BlogArticle> getInheritedBlogArticles(String className, long entityId);

	/**
	 * Checks to see if the user has enough rights to create a {@link BlogArticle} based on the webservice arguments.
	 *
	 * @param className the classname of the entity if which the blog article should be observed
	 * @param entityId the id which will be checked against.
	 * @return <tt>true</tt> if the user has right to create an {@link BlogArticle} otherwise <tt>false</tt>.
	 * @throws SecurityException if the user has no rights to create a blog article.
	 */
	boolean checkSecurityAdd(String className, Long entityId) throws SecurityException;
}
