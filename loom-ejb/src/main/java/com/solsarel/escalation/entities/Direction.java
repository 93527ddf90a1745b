/*
 * Maps the two escalation directions to the sign characters "+" and "-" and back.
 */
package com.solsarel.escalation.entities;

public enum Direction {
    POSITIVE("+"),
    NEGATIVE("-");

    private final String direction;

    Direction(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    public static Direction get(String direction) {
        switch(direction) {
            case "+": return POSITIVE;
            case "-": return NEGATIVE;
            // Unknown signs give null; a null argument throws NullPointerException from the string
            // switch.
            default: return null;
        }
    }
}
