/*
 * A persistent process role within a task management definition. It holds actor and pooled-actor
 * expressions or an assignment delegation, and the set of tasks that share the role, kept in step
 * on both sides by addTask. Localised texts come from two read-only views of the translation rows
 * keyed by parent_ID_: one filtered to the session locale and one to rows without a locale.
 * getTranslation picks from these two views.
 */
package org.jbpm.taskmgmt.def;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.i18n.Translatable;
import com.solsarel.i18n.entities.Translation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Filter;
import org.jbpm.instantiation.Delegation;

/**
 * a process role: the tasks of a swimlane go to the actor assigned to the swimlane.
 */
@Entity
@Table(name = "LOOM_SWIMLANE")
public class Swimlane extends BasicVersionedEntityImpl implements Translatable {

	private static final long serialVersionUID = 1L;

	private String description;

	private String actorIdExpression;

	private String pooledActorsExpression;

	/**
	 * Cascade ALL stores and deletes the delegation together with the swimlane.
	 */
	private Delegation assignmentDelegation;

	private TaskMgmtDefinition taskMgmtDefinition;

	/**
	 * Inverse side of the relation: Task.swimlane holds the foreign key, so only tasks whose
	 * swimlane is set are stored as members.
	 */
	private Set<Task> tasks = new HashSet<Task>();

	private List<Translation> translations = new ArrayList<Translation>();

	private List<Translation> defaultTranslations = new ArrayList<Translation>();

	public Swimlane() {
	}

	public Swimlane(String name) {
		setName(name);
	}

	@Column(name = "DESCRIPTION_", length = 2000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "ACTORIDEXPRESSION_")
	public String getActorIdExpression() {
		return actorIdExpression;
	}

	public void setActorIdExpression(String actorIdExpression) {
		this.actorIdExpression = actorIdExpression;
	}

	@Column(name = "POOLEDACTORSEXPRESSION_")
	public String getPooledActorsExpression() {
		return pooledActorsExpression;
	}

	public void setPooledActorsExpression(String pooledActorsExpression) {
		this.pooledActorsExpression = pooledActorsExpression;
	}

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "ASSIGNMENTDELEGATION_")
	@XmlTransient
	public Delegation getAssignmentDelegation() {
		return assignmentDelegation;
	}

	public void setAssignmentDelegation(Delegation assignmentDelegation) {
		this.assignmentDelegation = assignmentDelegation;
	}

	@ManyToOne
	@JoinColumn(name = "TASKMGMTDEFINITION_")
	@XmlTransient
	public TaskMgmtDefinition getTaskMgmtDefinition() {
		return taskMgmtDefinition;
	}

	public void setTaskMgmtDefinition(TaskMgmtDefinition taskMgmtDefinition) {
		this.taskMgmtDefinition = taskMgmtDefinition;
	}

	@OneToMany(mappedBy = "swimlane")
	@XmlTransient
	public Set<Task> getTasks() {
		return tasks;
	}

	public void setTasks(Set<Task> tasks) {
		this.tasks = tasks;
	}

	/**
	 * Updates the set used for navigation and also Task.swimlane, which holds the stored foreign
	 * key.
	 */
	public void addTask(Task task) {
		tasks.add(task);
		task.setSwimlane(this);
	}

	/**
	 * Shares the parent_ID_ column with defaultTranslations. The join column is neither inserted
	 * nor updated from here, and no foreign key constraint is generated. When the session enables
	 * the locale filter, only rows of that locale are loaded, ordered by idx.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "parent_ID_", insertable = false, updatable = false)
	@org.hibernate.annotations.ForeignKey(name = "none")
	@Filter(name = "locale", condition = "locale = :locale")
	@OrderBy("idx")
	@XmlTransient
	public List<Translation> getTranslations() {
		return translations;
	}

	public void setTranslations(List<Translation> translations) {
		this.translations = translations;
	}

	/**
	 * The same rows, filtered to those with a null locale, for use when the current locale has no
	 * translation.
	 */
	@OneToMany
	@JoinColumn(name = "parent_ID_", insertable = false, updatable = false)
	@org.hibernate.annotations.ForeignKey(name = "none")
	@Filter(name = "defaultLocale", condition = "locale is null")
	@OrderBy("idx")
	@XmlTransient
	public List<Translation> getDefaultTranslations() {
		return defaultTranslations;
	}

	public void setDefaultTranslations(List<Translation> defaultTranslations) {
		this.defaultTranslations = defaultTranslations;
	}

	@Transient
	@XmlTransient
	public Translation getTranslation() {
		// Picks the lowest-idx row of the current locale, then the lowest-idx default row, then
		// null. If the filters are not enabled, the first list may hold rows of any locale.
		if (translations != null && !translations.isEmpty()) {
			return translations.get(0);
		}
		if (defaultTranslations != null && !defaultTranslations.isEmpty()) {
			return defaultTranslations.get(0);
		}
		return null;
	}
}
