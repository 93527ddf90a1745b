/*
 * Stores one property's label in five languages, with its owning entity (by name and by class),
 * data type, expression, order number, and a reading and a writing identity. getLabel and setLabel
 * choose the language slot with the same switch on the Locale's language code, so a label written
 * for a locale is read back for that locale. Every other language, and a null locale, maps to the
 * English slot.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.jaxb.ClassXmlAdapter;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.Locale;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The label of an entity property per language, with its data type, input expression, order and who may
 * read and write it. The super client's labels are the defaults, a client's own labels override them.
 */
@Entity
@Table(name = "LOOM_LABELPROPERTY")
@XmlRootElement
public class LabelProperty extends BasicEntityImpl {

	private static final long serialVersionUID = 3306981441283391402L;

	private String entityName;
	/**
	 * Bound to XML through ClassXmlAdapter on its getter, since JAXB cannot bind a Class value
	 * directly.
	 */
	private Class<?> entityClass;
	private String expression;
	private String dataType;
	private Long orderNumber;
	private String labelDE;
	private String labelEN;
	private String labelFR;
	private String labelIT;
	private String labelSP;
	/**
	 * Both identities are many-to-one links to Identity entities. In XML, Entity2StringXMLAdapter
	 * writes each one as a string instead of a nested element.
	 */
	private Identity readingIdentity;
	private Identity writingIdentity;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	@XmlJavaTypeAdapter(ClassXmlAdapter.class)
	public Class<?> getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Long getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Long orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getLabelDE() {
		return labelDE;
	}

	public void setLabelDE(String labelDE) {
		this.labelDE = labelDE;
	}

	public String getLabelEN() {
		return labelEN;
	}

	public void setLabelEN(String labelEN) {
		this.labelEN = labelEN;
	}

	public String getLabelFR() {
		return labelFR;
	}

	public void setLabelFR(String labelFR) {
		this.labelFR = labelFR;
	}

	public String getLabelIT() {
		return labelIT;
	}

	public void setLabelIT(String labelIT) {
		this.labelIT = labelIT;
	}

	public String getLabelSP() {
		return labelSP;
	}

	public void setLabelSP(String labelSP) {
		this.labelSP = labelSP;
	}

	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Identity getReadingIdentity() {
		return readingIdentity;
	}

	public void setReadingIdentity(Identity readingIdentity) {
		this.readingIdentity = readingIdentity;
	}

	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Identity getWritingIdentity() {
		return writingIdentity;
	}

	public void setWritingIdentity(Identity writingIdentity) {
		this.writingIdentity = writingIdentity;
	}

	/**
	 * @return the label in the locale's language (de, fr, it, es/sp), otherwise the English one
	 */
	@Transient
	public String getLabel(Locale localeGot) {
		// A null locale becomes the empty string, which matches no case and so falls to English.
		// Example: Locale.GERMAN gives "de" and returns labelDE; new Locale("pt") gives "pt" and
		// returns labelEN. A null language slot is returned as null, with no fallback to English.
		switch (localeGot == null ? "" : localeGot.getLanguage()) {
		case "de":
			return labelDE;
		case "fr":
			return labelFR;
		case "it":
			return labelIT;
		case "es":
		case "sp":
			return labelSP;
		default:
			return labelEN;
		}
	}

	public void setLabel(Locale localeGot, String strLabelGot) {
		// Uses the same mapping as getLabel, so setLabel(new Locale("pt"), "x") overwrites
		// labelEN, and "es" and "sp" both write labelSP.
		switch (localeGot == null ? "" : localeGot.getLanguage()) {
		case "de":
			labelDE = strLabelGot;
			break;
		case "fr":
			labelFR = strLabelGot;
			break;
		case "it":
			labelIT = strLabelGot;
			break;
		case "es":
		case "sp":
			labelSP = strLabelGot;
			break;
		default:
			labelEN = strLabelGot;
		}
	}
}
