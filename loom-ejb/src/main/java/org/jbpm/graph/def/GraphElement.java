package org.jbpm.graph.def;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.i18n.entities.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Filter;
import org.jbpm.JbpmException;
import org.jbpm.graph.exe.CurrentlyProcessedAction;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * common base of the elements of a process graph: process definition, nodes,
 * transitions and tasks. Holds name, description, the events with their actions and
 * the translations.
 */
@MappedSuperclass
public abstract class GraphElement extends BasicVersionedEntityImpl {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(GraphElement.class);

	private String description;

	/**
	 * One event per type, because the map key is the event type.
	 */
	private Map<String, Event> events = new HashMap<String, Event>();

	private List<Translation> translations = new ArrayList<Translation>();

	private List<Translation> defaultTranslations = new ArrayList<Translation>();

	public GraphElement() {
	}

	public GraphElement(String name) {
		setName(name);
	}

	@Column(name = "DESCRIPTION_", length = 2000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * the process definition this element belongs to (mapped by each kind of element).
	 */
	@Transient
	@XmlTransient
	public abstract ProcessDefinition getProcessDefinition();

	/**
	 * graph elements are the same element when they are one object or have the same id (ids are
	 * unique over all tables); names repeat (e.g. unnamed transitions, "yes" of two decisions).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Without an id, an element equals only itself.
		if (!(obj instanceof GraphElement) || getId() == null) {
			return false;
		}
		return getId().equals(((GraphElement) obj).getId());
	}

	public abstract void setProcessDefinition(ProcessDefinition processDefinition);

	/**
	 * the events of this element by event type. The event row keeps the owner (Event.graphElement).
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "GRAPHELEMENT_", insertable = false, updatable = false)
	@org.hibernate.annotations.ForeignKey(name = "none")
	@MapKeyColumn(name = "EVENTTYPE_", insertable = false, updatable = false)
	@XmlTransient
	public Map<String, Event> getEvents() {
		// Key and owner columns are read-only here and written from the Event row, so an event
		// shows up here only through its own graphElement and eventType. GRAPHELEMENT_ gets no
		// foreign key because it refers to several tables.
		return events;
	}

	public void setEvents(Map<String, Event> events) {
		this.events = events;
	}

	public boolean hasEvents() {
		return events != null && !events.isEmpty();
	}

	public Event getEvent(String eventType) {
		return events != null ? events.get(eventType) : null;
	}

	public boolean hasEvent(String eventType) {
		return getEvent(eventType) != null;
	}

	/**
	 * A second event of the same type replaces the first in the map; the replaced event keeps its
	 * graphElement.
	 */
	public Event addEvent(Event event) {
		if (event == null) {
			throw new IllegalArgumentException("can't add a null event to a graph element");
		}
		if (events == null) {
			events = new HashMap<String, Event>();
		}
		events.put(event.getEventType(), event);
		event.setGraphElement(this);
		return event;
	}

	public Event removeEvent(Event event) {
		Event removed = null;
		if (events != null && event != null) {
			// Removal goes by event type, so whatever event holds that type is removed and
			// returned.
			removed = events.remove(event.getEventType());
			if (removed != null) {
				removed.setGraphElement(null);
			}
		}
		return removed;
	}

	/**
	 * event types this element fires; null means any.
	 */
	@Transient
	public String[] getSupportedEventTypes() {
		return null;
	}

	/**
	 * the element that receives the events this one propagates (its container).
	 */
	@Transient
	@XmlTransient
	public GraphElement getParent() {
		ProcessDefinition processDefinition = getProcessDefinition();
		// The process definition is its own top, so propagation ends there.
		return processDefinition != this ? processDefinition : null;
	}

	/**
	 * runs the actions of the event of the given type on this element, then lets the
	 * containing elements run their actions that allow propagation.
	 */
	public void fireEvent(String eventType, ExecutionContext executionContext) {
		logger.debug("event '" + eventType + "' on " + this);
		fireAndPropagateEvent(eventType, executionContext, this);
	}

	/**
	 * source stays the originating element while climbing; actions on every other element count as
	 * propagated.
	 */
	protected void fireAndPropagateEvent(String eventType, ExecutionContext executionContext, GraphElement source) {
		Event event = getEvent(eventType);
		if (event != null) {
			executionContext.setEvent(event);
			executeActions(event, executionContext, source != this);
			executionContext.setEvent(null);
		}
		GraphElement parent = getParent();
		if (parent != null && parent != this) {
			parent.fireAndPropagateEvent(eventType, executionContext, source);
		}
	}

	private void executeActions(Event event, ExecutionContext executionContext, boolean propagated) {
		CurrentlyProcessedAction currentlyProcessedAction = executionContext.getCurrentlyProcessedAction();
		// Iterates over a copy, so actions may change this event's list while it runs.
		for (Action action : new ArrayList<Action>(event.getActions())) {
			if (propagated && !action.isPropagationAllowed()) {
				continue;
			}
			// an escalation fires only the action that is due
			if (currentlyProcessedAction != null && currentlyProcessedAction.getCurrentAction() != null
					&& currentlyProcessedAction.getCurrentEvent() != null
					&& currentlyProcessedAction.getCurrentEvent().getEventType().equals(event.getEventType())
					&& !currentlyProcessedAction.getCurrentAction().getName().equals(action.getName())) {
				continue;
			}
			executeAction(action, executionContext);
		}
	}

	public void executeAction(Action action, ExecutionContext executionContext) {
		// The previous action is restored in finally, so nested and referenced runs leave the
		// context as they found it, even on failure.
		Action previous = executionContext.getAction();
		executionContext.setAction(action);
		try {
			action.execute(executionContext);
		} catch (JbpmException e) {
			throw e;
		} catch (Exception e) {
			throw new JbpmException("action '" + action.getName() + "' on " + this + " failed: " + e.getMessage(), e);
		} finally {
			executionContext.setAction(previous);
		}
	}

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
	 * No cascade: these are rows of the same join column as translations, seen through another
	 * filter.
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

	/**
	 * the translation in the current locale (the collections are filtered by locale), else
	 * the default translation.
	 */
	@Transient
	@XmlTransient
	public Translation getTranslation() {
		// Takes the first by idx of each list. Without the Hibernate filters enabled, the lists
		// hold every locale.
		if (translations != null && !translations.isEmpty()) {
			return translations.get(0);
		}
		if (defaultTranslations != null && !defaultTranslations.isEmpty()) {
			return defaultTranslations.get(0);
		}
		return null;
	}

	public void setTranslation(Translation translation) {
		// derived from the translations
	}
}
