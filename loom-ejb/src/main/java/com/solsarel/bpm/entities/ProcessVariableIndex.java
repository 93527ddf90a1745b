/*
 * Keeps a flat, queryable copy of selected process variables for one jBPM process instance: twenty
 * numbered name/value slots of plain strings, each mapped to its own columns, plus an inverse
 * one-to-one link back to the instance. The class only stores these values. It fills no slot,
 * orders none and checks nothing, so one name may occupy two slots, and slot 5 may be set while
 * slot 2 is empty.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Search index of a process instance: up to 20 form fields marked as index fields, each with the
 * variable name (fieldN) and its current value (valueN).
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_PROCESSVARIABLEINDEX")
public class ProcessVariableIndex extends BasicEntityImpl {

	/**
	 * Fixed at 1L, so Java serialization treats changed layouts of this class as compatible and
	 * does not reject older streams on version grounds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Excluded from the XML, so an index read back from XML has no instance link.
	 */
	private ProcessInstance processInstance;

	/**
	 * Slot n pairs fieldN with valueN by suffix only. A query for one variable must test the slot
	 * that holds it, or all twenty, for example field3 = 'customer' and value3 = 'X'.
	 */
	private String field1;
	/**
	 * Values are kept as text whatever their type, so ordering and range checks on them are
	 * textual: "10" sorts before "9".
	 */
	private String value1;
	private String field2;
	private String value2;
	private String field3;
	private String value3;
	private String field4;
	private String value4;
	private String field5;
	private String value5;
	private String field6;
	private String value6;
	private String field7;
	private String value7;
	private String field8;
	private String value8;
	private String field9;
	private String value9;
	private String field10;
	private String value10;
	private String field11;
	private String value11;
	private String field12;
	private String value12;
	private String field13;
	private String value13;
	private String field14;
	private String value14;
	private String field15;
	private String value15;
	private String field16;
	private String value16;
	private String field17;
	private String value17;
	private String field18;
	private String value18;
	private String field19;
	private String value19;
	/**
	 * This is the last slot. A twenty-first variable needs a new field/value pair with a getter
	 * and setter, because each pair is its own column and XML element.
	 */
	private String field20;
	private String value20;

	// The instance holds the foreign key (processVariableIndex_ID_).
	@OneToOne(mappedBy = "processVariableIndex", fetch = FetchType.LAZY)
	@XmlTransient
	public ProcessInstance getProcessInstance() {
		// In JPA, FetchType.LAZY is only a hint, so the provider may still load the instance
		// together with the index.
		return processInstance;
	}

	/**
	 * This is the inverse side (mappedBy), so JPA does not write a change made here. The link is
	 * stored only when the ProcessInstance side refers to this index.
	 */
	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	/**
	 * Each slot has a public getter and setter, which JAXB's default access binds as an XML
	 * element named after the property: field1, value1 and so on.
	 */
	public String getField1() {
		return field1;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getField2() {
		return field2;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getField3() {
		return field3;
	}

	public void setField3(String field3) {
		this.field3 = field3;
	}

	public String getValue3() {
		return value3;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

	public String getValue4() {
		return value4;
	}

	public void setValue4(String value4) {
		this.value4 = value4;
	}

	public String getField5() {
		return field5;
	}

	public void setField5(String field5) {
		this.field5 = field5;
	}

	public String getValue5() {
		return value5;
	}

	public void setValue5(String value5) {
		this.value5 = value5;
	}

	public String getField6() {
		return field6;
	}

	public void setField6(String field6) {
		this.field6 = field6;
	}

	public String getValue6() {
		return value6;
	}

	public void setValue6(String value6) {
		this.value6 = value6;
	}

	public String getField7() {
		return field7;
	}

	public void setField7(String field7) {
		this.field7 = field7;
	}

	public String getValue7() {
		return value7;
	}

	public void setValue7(String value7) {
		this.value7 = value7;
	}

	public String getField8() {
		return field8;
	}

	public void setField8(String field8) {
		this.field8 = field8;
	}

	public String getValue8() {
		return value8;
	}

	public void setValue8(String value8) {
		this.value8 = value8;
	}

	public String getField9() {
		return field9;
	}

	public void setField9(String field9) {
		this.field9 = field9;
	}

	public String getValue9() {
		return value9;
	}

	public void setValue9(String value9) {
		this.value9 = value9;
	}

	public String getField10() {
		return field10;
	}

	public void setField10(String field10) {
		this.field10 = field10;
	}

	public String getValue10() {
		return value10;
	}

	public void setValue10(String value10) {
		this.value10 = value10;
	}

	public String getField11() {
		return field11;
	}

	public void setField11(String field11) {
		this.field11 = field11;
	}

	public String getValue11() {
		return value11;
	}

	public void setValue11(String value11) {
		this.value11 = value11;
	}

	public String getField12() {
		return field12;
	}

	public void setField12(String field12) {
		this.field12 = field12;
	}

	public String getValue12() {
		return value12;
	}

	public void setValue12(String value12) {
		this.value12 = value12;
	}

	public String getField13() {
		return field13;
	}

	public void setField13(String field13) {
		this.field13 = field13;
	}

	public String getValue13() {
		return value13;
	}

	public void setValue13(String value13) {
		this.value13 = value13;
	}

	public String getField14() {
		return field14;
	}

	public void setField14(String field14) {
		this.field14 = field14;
	}

	public String getValue14() {
		return value14;
	}

	public void setValue14(String value14) {
		this.value14 = value14;
	}

	public String getField15() {
		return field15;
	}

	public void setField15(String field15) {
		this.field15 = field15;
	}

	public String getValue15() {
		return value15;
	}

	public void setValue15(String value15) {
		this.value15 = value15;
	}

	public String getField16() {
		return field16;
	}

	public void setField16(String field16) {
		this.field16 = field16;
	}

	public String getValue16() {
		return value16;
	}

	public void setValue16(String value16) {
		this.value16 = value16;
	}

	public String getField17() {
		return field17;
	}

	public void setField17(String field17) {
		this.field17 = field17;
	}

	public String getValue17() {
		return value17;
	}

	public void setValue17(String value17) {
		this.value17 = value17;
	}

	public String getField18() {
		return field18;
	}

	public void setField18(String field18) {
		this.field18 = field18;
	}

	public String getValue18() {
		return value18;
	}

	public void setValue18(String value18) {
		this.value18 = value18;
	}

	public String getField19() {
		return field19;
	}

	public void setField19(String field19) {
		this.field19 = field19;
	}

	public String getValue19() {
		return value19;
	}

	public void setValue19(String value19) {
		this.value19 = value19;
	}

	public String getField20() {
		return field20;
	}

	public void setField20(String field20) {
		this.field20 = field20;
	}

	public String getValue20() {
		return value20;
	}

	/**
	 * Setters store the string as given. Null is accepted and clears the slot, and no trimming or
	 * length check is done.
	 */
	public void setValue20(String value20) {
		this.value20 = value20;
	}
}
