/*
 * Post-processes a target's return value after the call has completed. A single task, node or
 * process instance, or each element of a returned collection, goes through the matching inject
 * method. Of these, only the task-instance injector changes anything: it sets the link count.
 * Runtime exceptions during this post-processing are logged, and the result is returned anyway.
 */
package com.solsarel.interception;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.util.Collection;
import java.util.Iterator;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Fuehrt dynamische Properties wie z.B. Anzahl Anhaenge etc. dem BPM-Objekten
 * zu.
 */
public class BPMPropertyInterceptor {

	private Log logger = LogFactory.getLog(this.getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	private WebServiceContext wsContext;

	@AroundInvoke
	public Object intercept(InvocationContext contextGot) throws Exception {

		Object obj = null;
		// The target runs first and outside the try, so its exceptions propagate unchanged.
		obj = contextGot.proceed();
		long duration = System.currentTimeMillis();
		if (obj != null) {
			try {
				if (NodeInstance.class.isAssignableFrom(obj.getClass())) {
					obj = injectNodeInstance((NodeInstance) obj);
				}

				else if (ProcessInstance.class.isAssignableFrom(obj.getClass())) {
					obj = injectProcessInstance((ProcessInstance) obj);
				}

				else if (TaskInstance.class.isAssignableFrom(obj.getClass())) {
					obj = injectTaskInstance((TaskInstance) obj);
				}

				else {
					// Any other non-null result is cast to a Collection. If it is not one, the
					// ClassCastException is caught below and the value is returned untouched.
					Class classGot = null;
					int type = 0; // (1)=NodeInstance; (2)=ProcessInstance;
					// (3)=TaskInstance
					Collection<Object> instances = (Collection<Object>) obj;
					Iterator iterator = instances.iterator();
					while (iterator.hasNext()) {
						Object objGot = iterator.next();
						// The element type is fixed from the first element only; a later element
						// of another type fails its cast, and the rest are then left unprocessed.
						if (classGot == null) {
							classGot = objGot.getClass();

							if (NodeInstance.class.isAssignableFrom(objGot
									.getClass())) {
								type = 1;
							} else if (ProcessInstance.class
									.isAssignableFrom(objGot.getClass())) {
								type = 2;
							} else if (TaskInstance.class
									.isAssignableFrom(objGot.getClass())) {
								type = 3;
							}
						}

						if (type == 1) {
							// The inject methods change the element in place, so reassigning the
							// loop variable does not alter the collection itself.
							objGot = injectNodeInstance((NodeInstance) objGot);
						} else if (type == 2) {
							objGot = injectProcessInstance((ProcessInstance) objGot);
						} else if (type == 3) {
							objGot = injectTaskInstance((TaskInstance) objGot);
						} else if (type == 0) {
							break;
						}
					}
				}
			} catch (RuntimeException e) {
				logger.warn(ExceptionLogHelper.formatException(e), e);
			}
		}

		duration = System.currentTimeMillis() - duration;

		return obj;
	}

	/**
	 * Sets the count of links on the task definition, or 0 when the link collection is null, so
	 * three links give 3L.
	 */
	public final TaskInstance injectTaskInstance(
			TaskInstance taskInstanceGot) {
		int countLinks = 0;
		if (taskInstanceGot.getTask().getLinks() != null) {
			countLinks = taskInstanceGot.getTask().getLinks().size();
		}
		taskInstanceGot.setCountLinks(new Long(countLinks));
		return taskInstanceGot;
	}

	/**
	 * Returns the node instance unchanged.
	 */
	public final NodeInstance injectNodeInstance(
			NodeInstance nodeInstanceGot) {
		return nodeInstanceGot;
	}

	/**
	 * Returns the process instance unchanged.
	 */
	public final ProcessInstance injectProcessInstance(
			ProcessInstance processInstanceGot) {
		return processInstanceGot;
	}

}
