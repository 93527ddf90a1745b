/*
 * Invokes a named method on a session bean looked up through JNDI, inside a transaction this bean
 * manages itself. It begins the transaction, looks up and calls the target through JNDIHelper,
 * then commits if the transaction is still active or rolls it back if the target marked it for
 * rollback. Every catch records the exception so that the finally block rolls back a transaction
 * that is still active or rolling back. Wrapper exceptions are unwrapped, so callers see the
 * target's own exception or the cause of a failed commit.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.JNDITransactionManager;
import com.solsarel.util.JNDIHelper;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.Resource;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain(value = "loom")
@TransactionManagement(TransactionManagementType.BEAN)
public class JNDITransactionManagerImpl implements JNDITransactionManager {

	private Log logger = LogFactory.getLog(getClass());

	@Resource
	EJBContext ejbContext;
	
    @Resource(name = "dooris-portal", mappedName = "java:/doorisPortalDB")
    private UserTransaction utxLoom;
	
	@Override
	public Object performJNDICall(Class<?> interfaceGot, String strMethodNameGot, Object[] parametersGot) throws Exception {
		Object returnValue = null;
		Exception exception = null;
		try{
			utxLoom.begin();
			Object sessionBean = JNDIHelper.getJNDIObject(interfaceGot, ejbContext);
			returnValue = JNDIHelper.performeSessionBeanMethod(interfaceGot, sessionBean, strMethodNameGot, parametersGot);
			// Commits only while still active; a transaction marked for rollback by the called
			// bean is rolled back here.
			if(utxLoom.getStatus() == Status.STATUS_ACTIVE) {
				utxLoom.commit();
			}
			else if(utxLoom.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
				utxLoom.rollback();
			}
		}
		catch(InvocationTargetException e){
			exception = e;
			// Rethrows the invoked method's own exception instead of the reflection wrapper around
			// it.
			throw (Exception) e.getCause();
		}
		catch(SecurityException e){
			exception = e;
			throw e;
		}
		catch(IllegalStateException e){
			exception = e;
			throw e;
		}
		catch (RollbackException e) {
			exception = e;
			// When a commit fails with a cause, the cause is thrown in place of the
			// RollbackException.
			throw e.getCause() != null ? (Exception) e.getCause() : e;
		} 
		catch (HeuristicMixedException e) {
			exception = e;
			throw e;
		} catch (HeuristicRollbackException e) {
			exception = e;
			throw e.getCause() != null ? (Exception) e.getCause() : e;
		} 
		catch (SystemException e) {
			exception = e;
			throw e;
		} catch (NotSupportedException e) {
			// begin throws this when the thread already has a transaction. It is only logged, so
			// the target is never called and null is returned.
			exception = e;
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			exception = e;
			throw e;
		}
		finally{
			// After a failure, rollback happens only while the transaction is active or rolling
			// back; any other status is taken to mean the called bean already ended it.
			if(exception != null){
				if(utxLoom.getStatus() == Status.STATUS_ACTIVE || utxLoom.getStatus() == Status.STATUS_ROLLING_BACK) {
					utxLoom.rollback();
				}
				else{
					logger.warn("Exception occured but called bean rolled for itself");
				}
			}
		}
		return returnValue;
	}

}
