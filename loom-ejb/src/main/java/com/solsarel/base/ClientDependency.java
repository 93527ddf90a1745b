package com.solsarel.base;

import com.solsarel.identity.entities.Client;

/**
 * This is interface will set the interface for all classes that depend on a client. One could also call this interface an ClientDependencyDecorator which
 * could be extended int new {@link javax.persistence.Entity} classes.<br/>
 * It will only provide access to a {@link Client} object.
 *
 */
public interface ClientDependency {

	/**
	 * getter to get the {@link Client} object.
	 *
	 * @return the client object, if exist, null otherwise
	 */
	Client getClient();

	/**
	 * setter to attach a given {@link Client} object to the (implementing) class.
	 *
	 * @param client
	 *            value to set
	 */
	void setClient(Client client);
}
