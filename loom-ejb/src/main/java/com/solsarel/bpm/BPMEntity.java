package com.solsarel.bpm;

/**
 * Marker only; it declares no methods.
 */
public abstract interface BPMEntity {
	//simple marker interface
}
