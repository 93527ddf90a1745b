/*
 * Marker interface with no members, implemented by BasicPortalEntity.
 */
package com.solsarel.portal;

public interface PortalEntity
{

}
