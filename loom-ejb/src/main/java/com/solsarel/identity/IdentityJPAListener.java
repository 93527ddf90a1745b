/*
 * JPA entity listener with post-remove, pre-update and post-update callbacks for any entity; all
 * three bodies are empty, so registering it changes nothing.
 */
package com.solsarel.identity;

import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PreUpdate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdentityJPAListener {

	private Log logger = LogFactory.getLog(getClass());

	@PostRemove
	public final void postRemove(final Object entityGot) {

	}

	@PreUpdate
	public final void preUpdate(final Object entityGot) {

	}

	@PostUpdate
	public final void postUpdate(final Object entityGot) {

	}

}
