/*
 * Carries one search condition on a named field: a comparison type plus either a single value, a
 * list of values, or a lower and upper bound. The constructor used decides which getters return
 * data, and isSingle is false only for the bound pair.
 */
package com.sydador.util;

import java.io.Serializable;
import java.util.List;

public class SaJSRSearchCriteria
        implements Serializable {

    private static final long serialVersionUID = -7833508648121799273L;
    private final String name;
    private Object firstValue = null;
    private final Object lastValue;
    private final boolean single;
    private String ddcName = null;
    private boolean xpath = false;
    private String xpathNot = null;
    /**
     * Serialization also writes this list and the operand objects, so they must be serializable
     * too.
     */
    private List<Object> values = null;

    public String getDdcName() {
        return this.ddcName;
    }

    /**
     * Every constructor overwrites this EQ default, even when searchType is null.
     */
    private SaSearchFldType.Type type = SaSearchFldType.Type.EQ;



    /**
     * List form: the operands sit in values, and getFirstValue stays null.
     */
    public SaJSRSearchCriteria(String fieldName, List<Object> criteriaValues, String ddcname, SaSearchFldType.Type searchType) {
        name = fieldName;
        values = criteriaValues;
        lastValue = null;
        single = true;
        ddcName = ddcname;
        type = searchType;
    }

    /**
     * Only this form sets isXpath to true and records the negation condition.
     */
    public SaJSRSearchCriteria(String fieldName, Object value, String ddcname, SaSearchFldType.Type searchType, String xpathNotCondition) {
        name = fieldName;
        firstValue = value;
        lastValue = null;
        single = true;
        xpath = true;
        ddcName = ddcname;
        type = searchType;
        xpathNot = xpathNotCondition;
    }

    public SaJSRSearchCriteria(String fieldName, Object value, String ddcname, SaSearchFldType.Type searchType) {
        name = fieldName;
        this.firstValue = value;
        lastValue = null;
        single = true;
        ddcName = ddcname;
        this.type = searchType;
    }

    /**
     * Range form: ddcName stays null and getValues returns null.
     */
    public SaJSRSearchCriteria(String fieldName, Object lower, Object upper, SaSearchFldType.Type searchType) {
        name = fieldName;
        this.firstValue = lower;
        lastValue = upper;
        single = false;
        this.type = searchType;
    }

    public final Object getFirstValue() {
        return firstValue;
    }

    public final Object getLastValue() {
        return lastValue;
    }

    public final String getName() {
        return name;
    }

    public final boolean isSingle() {
        return single;
    }

    public SaSearchFldType.Type getType() {
        return type;
    }

    public boolean isXpath(){
        return xpath;
    }

    public String getXpathNot() {
        return xpathNot;
    }

    public List<Object> getValues() {
        return values;
    }
}
