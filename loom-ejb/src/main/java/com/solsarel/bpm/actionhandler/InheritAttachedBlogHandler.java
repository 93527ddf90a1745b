/*
 * Copies the blog articles attached to one process instance onto its parent or child instance,
 * skipping articles whose content already matches one on the target. execute picks the direction
 * from upward. mergeProcessInstance loads both article lists through the BlogManager bean. For
 * each unmatched origin article it creates a new article on the target and copies over the topic,
 * content, creation user and creation time.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.blog.beans.BlogManager;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.util.JNDIHelper;

import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class InheritAttachedBlogHandler implements ActionHandler {

	private static final long serialVersionUID = -1029712170198787202L;

	private boolean upward = false;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		ProcessInstance subProcessInstance = executionContext
				.getProcessInstance();
		ProcessInstance superProcessInstance = subProcessInstance
				.getParentProcessInstance();
		// With upward false, the parent is the origin and the current instance is the target; with
		// upward true, the reverse. An instance without a parent gives null here, and getId on it
		// then throws.
		ProcessInstance origin = (upward) ? subProcessInstance
				: superProcessInstance;
		ProcessInstance target = (!upward) ? subProcessInstance
				: superProcessInstance;
		mergeProcessInstance(executionContext, origin, target);
	}

	private void mergeProcessInstance(ExecutionContext executionContext,
			ProcessInstance origin, ProcessInstance target)
			throws NamingException {
		BlogManager blogManager = JNDIHelper.getJNDIObject(BlogManager.class,
				JNDIHelper.getJNDIContext(executionContext));
		List<BlogArticle> originBlogArticles = blogManager
				.getBlogArticlesByEntity(ProcessInstance.class, origin.getId());
		// The target list is read only once, so two origin articles with equal content are both
		// copied.
		List<BlogArticle> targetBlogArticles = blogManager
				.getBlogArticlesByEntity(ProcessInstance.class, target.getId());

		for (BlogArticle originBlogArticle : originBlogArticles) {
			BlogArticle targetBlog;
			if ((targetBlog = findEqualBlogByName(originBlogArticle,
					targetBlogArticles)) == null) {

				BlogArticle newBlogArticle = blogManager.createBlogArticle(
						ProcessInstance.class, target.getId());

				newBlogArticle.setBlogTopic(originBlogArticle.getBlogTopic());
				newBlogArticle.setContent(originBlogArticle.getContent());
				newBlogArticle.setCreationUser(originBlogArticle
						.getCreationUser());
				newBlogArticle.setCreationTimeStamp(originBlogArticle
						.getCreationTimeStamp());
			}
		}
	}

	private BlogArticle findEqualBlogByName(BlogArticle originBlog,
			List<BlogArticle> targetBlogs) {
		// Matches on content compared case-insensitively; two null contents also count as equal.
		for (BlogArticle blog : targetBlogs) {
			if (StringUtils.equalsIgnoreCase(blog.getContent(),
					originBlog.getContent()))
				return blog;
		}
		return null;
	}

	public Boolean getUpward() {
		return upward;
	}

	public void setUpward(Boolean upward) {
		this.upward = upward;
	}
}
