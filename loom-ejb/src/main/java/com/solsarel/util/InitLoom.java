package com.solsarel.util;

import com.solsarel.base.beans.SuperClientManager;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.util.ArrayList;

import javax.ejb.EJB;
import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Singleton that creates the super client once via the SuperClientManager. */
@SuppressWarnings("restriction")
public class InitLoom
{
	static Log logger = LogFactory.getLog(InitLoom.class);
	public boolean isInited = false;	
	/** is currently working */
	public boolean isWorking = false;
	private static InitLoom instance;

	@EJB(name = "java:app/loom-ejb/SuperClientManagerImpl")//TODO remove hardcoded @EJB-ref
	private SuperClientManager superClientManager;
	
	private InitLoom(){}

	/**
	 * Lazy creation without synchronisation, so concurrent first calls can create two instances.
	 */
	public static final InitLoom getInstance()
	{
		if (instance==null)
		{
			instance = new InitLoom();
		}
		return instance;
	}
	
	/** Creates the super client unless this was already done or is in progress. */
	public void init()
	{
		// The flags are plain fields with no locking. They guard only against repeated or
		// re-entrant calls on one thread.
		if (this.isInited==false && this.isWorking==false)
		{
			this.isWorking = true;
			try
			{
				//Load the EJB-structure and call a @EJB-method
				JNDIHelper.initEJBs(this);
	            
				// The EJB reference is available only between initEJBs and finalizeEJBs.
				this.superClientManager.createSuperClient();
				JNDIHelper.finalizeEJBs(this);
				// Set only on success, so a failed attempt can be retried by calling init again.
				this.isInited = true;
			}
			catch (RuntimeException sqex)
			{
				logger.error(ExceptionLogHelper.formatException(sqex),sqex);
			}
			this.isWorking = false;
		}
	}

	public static void main(String[] args)
		throws Exception
	{
        Context jndiContext = JNDIHelper.getJNDIContext();
       // Runs createSuperClient as a remote session-bean call looked up by simple interface name,
       // with no arguments.
       JNDIHelper.performeSessionBeanMethod(SuperClientManager.class.getSimpleName(), "createSuperClient", new ArrayList(), jndiContext);
		logger.warn("loom init ready!");
	}
	
}
