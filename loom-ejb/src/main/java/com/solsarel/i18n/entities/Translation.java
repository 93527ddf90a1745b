/*
 * Persists one localised text for a jBPM process element in LOOM_TRANSLATION: a locale, a
 * description and an e-mail subject and body. The owning element is held through a Hibernate @Any
 * association. Its DTYPE column names the owner's class and its parent_ID_ column holds the
 * owner's id. parentType and parentId read those same two columns back as plain values but never
 * write them, so only the parent association stores them. Two filter definitions are declared so
 * sessions can narrow translation queries, and descriptionWithVariables lives only in memory.
 */
package com.solsarel.i18n.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.i18n.Translatable;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.solsarel.util.jaxb.LocaleXmlAdapter;

import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.MetaValue;
import org.hibernate.annotations.ParamDef;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.InterleaveEnd;
import org.jbpm.graph.node.InterleaveStart;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.MailNode;
import org.jbpm.graph.node.Merge;
import org.jbpm.graph.node.MilestoneNode;
import org.jbpm.graph.node.Page;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.State;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.graph.node.advanced.ParallelSplit;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;

@Entity
@XmlRootElement
@Table(name = "LOOM_TRANSLATION")
@FilterDefs(
        {
                // Enabling the locale filter on a session requires a string parameter named
                // locale, while defaultLocale declares none and is enabled without one. Neither
                // definition gives a default condition, so each place that applies a filter must
                // supply its own SQL condition.
                @FilterDef(name = "locale", parameters = @ParamDef(name = "locale", type = "string")),
                @FilterDef(name = "defaultLocale")
        }
)
public class Translation extends BasicEntityImpl {

    // Changing this value makes previously serialised Translation instances unreadable by standard
    // Java deserialisation.
    private static final long serialVersionUID = -442777608734837577L;

    // Boxed, so the position can be null until a caller sets it.
    private Integer idx;

    // JAXB reads and writes this through LocaleXmlAdapter, declared on getLocale.
    private Locale locale;

    // Stored as an ordinary column under default mapping, since its getter carries no annotation.
    private String matchName;

    // Mapped as @Lob on its getter, as content is, so long texts are not bound by an ordinary
    // string column size; subject has no such mapping.
    private String description;

    private String subject;

    private String content;

    // Never written to or read from the database; after loading it is null until a caller sets it.
    private String descriptionWithVariables;

    // Filled by Hibernate from DTYPE on load; the same column is written only through the parent
    // association.
    private String parentType;

    // Filled by Hibernate from parent_ID_ on load; the same column is written only through the
    // parent association.
    private Long parentId;

    private Translatable parent;


    /**
     * Метод возвращает порядок перевода в списке всех переводов.
     * @return идентификатор порядка
     */
    public Integer getIdx() {
        return idx;
    }

    /**
     * Метод устанавливает порядок перевода в списке всех переводов.
     * @param idx идентификатор порядка
     */
    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    /**
     * Метод возвращает Локаль для сущности.
     * @return Локаль
     */
    @XmlJavaTypeAdapter(LocaleXmlAdapter.class)
    public Locale getLocale() {
        return locale;
    }

     /**
     * Метод устанавливает Локаль для сущности.
     * @param locale Локаль
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getMatchName(){
        return matchName;
    }

    public void setMatchName(String matchName){
        this.matchName=matchName;
    }
    /**
     * Метод возвращает описание сущности.
     * @return описание
     */
    @Lob
    public String getDescription() {
        return description;
    }

    /**
     * Метод устанавливает описание сущности.
     * @param description описание
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Метод возвращает тему сообщения электронной почты.
     * @return тема сообщения
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Метод устанавливает тему сообщения электронной почты.
     * @param subject тема сообщения
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Метод возвращает содержимое сообщения электронной почты.
     * @return содержимое сообщения
     */
    @Lob
    public String getContent() {
        return content;
    }

    /**
     * Метод устанавливает содержимое сообщения электронной почты.
     * @param content содержимое сообщения
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Тип объекта-владельца, только для чтения из столбца DTYPE.
     */
    @Column(name = "DTYPE", insertable = false, updatable = false)
    public String getParentType() {
        return parentType;
    }

    // Changing this does not move the translation to another owner, because DTYPE is neither
    // insertable nor updatable through this property.
    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    /**
     * Идентификатор объекта-владельца, только для чтения из столбца parent_ID_.
     */
    @Column(name = "parent_ID_", insertable = false, updatable = false)
    public Long getParentId() {
        return parentId;
    }

    // Changing this does not reassign the owner, because parent_ID_ is neither insertable nor
    // updatable through this property; use setParent instead.
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Объект-владелец перевода, определяемый по DTYPE и parent_ID_.
     */
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
    @Any(metaColumn = @Column(name = "DTYPE"))
    @AnyMetaDef(metaType = "string", idType = "long", metaValues = {
    		@MetaValue(value = "Task", targetEntity = Task.class),
    		@MetaValue(value = "Node",targetEntity =Node.class),
    		@MetaValue(value = "Fork",targetEntity =Fork.class),              
    		@MetaValue(value = "Join",targetEntity =Join.class),               
    		@MetaValue(value = "Page",targetEntity =Page.class),               
    		@MetaValue(value = "Merge",targetEntity =Merge.class),                
    		@MetaValue(value = "State",targetEntity =State.class),               
    		@MetaValue(value = "Decision",targetEntity =Decision.class),           
    		@MetaValue(value = "EndState",targetEntity =EndState.class),           
    		@MetaValue(value = "MailNode",targetEntity =MailNode.class),             
    		@MetaValue(value = "TaskNode",targetEntity =TaskNode.class),             
    		@MetaValue(value = "Swimlane",targetEntity =Swimlane.class),            
    		@MetaValue(value = "Transition",targetEntity =Transition.class),           
    		@MetaValue(value = "StartState",targetEntity =StartState.class),         
    		@MetaValue(value = "SuperState", targetEntity = SuperState.class),         
    		@MetaValue(value = "ProcessState", targetEntity = ProcessState.class),       
    		@MetaValue(value = "InterleaveEnd",targetEntity =InterleaveEnd.class),        
    		@MetaValue(value = "MilestoneNode", targetEntity =MilestoneNode.class),       
    		@MetaValue(value = "ParallelSplit", targetEntity =ParallelSplit.class),       
    		@MetaValue(value = "InterleaveStart", targetEntity =InterleaveStart.class),      
    		@MetaValue(value = "ProcessDefinition", targetEntity =ProcessDefinition.class)})
    @JoinColumn(name = "parent_ID_")
    public Translatable getParent() {
        // Resolved from both columns: a DTYPE of "MailNode" selects MailNode.class from the list
        // above, and parent_ID_ is loaded as that class's long id.
        return parent;
    }

    // Setting the parent is what stores DTYPE and parent_ID_ on flush: Hibernate writes the string
    // matched to the parent's class in the MetaValue list, plus the parent's id. A new
    // Translatable owner class has to be added to that list.
    public void setParent(Translatable parent) {
        this.parent = parent;
    }

    // @Transient keeps this value out of LOOM_TRANSLATION, so it exists only on the instance a
    // caller filled.
    @Transient
    public String  getDescriptionWithVariables(){
        return descriptionWithVariables;
    }

    public void setDescriptionWithVariables(String desc){
        this.descriptionWithVariables=desc;
    }
}
