package com.solsarel.dms;

/**
 * This Interface is used to find out, if an entity has to be stored in the dms. 
 *  
 */
public interface DMSEntity {}
