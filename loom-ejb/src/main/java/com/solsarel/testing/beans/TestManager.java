package com.solsarel.testing.beans;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

/**
 * 
 * testing class for calling different test methods and s o on
 * 
 */
public interface TestManager {

	/**
	 * create instances by calling the processinstance manager
	 *
	 * @param pdId id of requested pd
	 * @param amount amount of requested pds
	 */
	public void createInstances(long pdId, long amount);
	
	/**
	 * signal the given instances along the path of node names
	 *  -> if random is true then instances are skipped and paths are cut off at random.
	 *
	 * @param random true if instances and path steps should be chosen at random
	 * @param pdName name of pd with instances to signal
	 * @param path path of nodenames
	 * @throws IllegalStateException
	 * @throws SecurityException
	 * @throws SystemException
	 * @throws HeuristicMixedException
	 * @throws HeuristicRollbackException
	 * @throws NotSupportedException
	 */
	public void signalInstances(boolean random, String pdName, String path)throws IllegalStateException, SecurityException, SystemException, HeuristicMixedException, HeuristicRollbackException, NotSupportedException;
}
