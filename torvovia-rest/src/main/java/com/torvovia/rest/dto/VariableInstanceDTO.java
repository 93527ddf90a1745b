/*
 * One named process variable. The value is typed only as Object, so readers must check its runtime
 * type before casting.
 */
package com.torvovia.rest.dto;

public class VariableInstanceDTO {

    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
