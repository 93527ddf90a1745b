/*
 * Adds a read flag to a BasicEntity through getRead and setRead.
 */
package com.solsarel.base;

public interface Viewable extends BasicEntity {

    boolean getRead();

    void setRead(boolean viewed);
}
