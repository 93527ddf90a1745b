/*
 * Holds a theme name; the no-argument constructor leaves it null until setName is called.
 */
package com.torvovia.rest.dto;

public class ThemeDTO {

    private String name;

    public ThemeDTO() {
    }

    public ThemeDTO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
