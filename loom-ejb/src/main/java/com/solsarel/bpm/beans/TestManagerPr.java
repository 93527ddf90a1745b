package com.solsarel.bpm.beans;

import javax.ejb.Local;

/**
 * Load-test helper run by a timer.
 */
@Local
public interface TestManagerPr {

	public void testTimerRestoredProperties();
}
