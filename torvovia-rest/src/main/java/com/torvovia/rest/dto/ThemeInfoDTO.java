/*
 * Holds a theme name and a flag for whether a custom logo sits in the resource folder, with plain
 * accessors and a toString.
 */
package com.torvovia.rest.dto;

public class ThemeInfoDTO {
    private String themeName;
    private boolean customLogoInResourceFolder;

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }
    public boolean isCustomLogoInResourceFolder() {
        return customLogoInResourceFolder;
    }
    public void setCustomLogoInResourceFolder(boolean customLogoInResourceFolder) {
        this.customLogoInResourceFolder = customLogoInResourceFolder;
    }

    /**
     * Without equals or hashCode overrides, two instances compare by identity even when their
     * fields match.
     */
    @Override
    public String toString() {
        return "ThemeInfoDTO{" +
                "themeName='" + themeName + '\'' +
                ", customLogoInResourceFolder=" + customLogoInResourceFolder +
                '}';
    }
}
