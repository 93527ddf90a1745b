package com.solsarel.identity;

/**
 * Marker interface for identity entities.
 */
public interface IdentityEntity {
}
