/*
 * Stand-in for de.easy.e3.comps.types.ServiceProcessingDelegate (client library of the EASY
 * ENTERPRISE archive, not served by any registry): sessions and the resource tree of the
 * local archive (see Archive).
 */
package de.easy.e3.comps.types;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import de.easy.e3.comps.ejb.SecurityContextVO;
import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.interfaces.Resource;
import de.easy.e3.comps.interfaces.ResourceNode;

public class ServiceProcessingDelegate {

	private final Archive archive;

	/** @param environment JNDI settings; the provider URL names the archive folder */
	public ServiceProcessingDelegate(Hashtable environment) throws SystemException {
		this.archive = Archive.at(environment);
	}

	public Map getImplementationInfo(Map options) throws SystemException, BusinessComponentsException {
		Map<String, String> info = new HashMap<String, String>();
		info.put("implementation.deployment.title", "EASY archive stand-in (local folder)");
		info.put("implementation.deployment.version", "1");
		info.put("implementation.deployment.configdir", archive.root.getPath());
		info.put("implementation.client.version", "1");
		return info;
	}

	/** values login.username and login.password */
	public SecurityContextVO login(Map values) throws SystemException, BusinessComponentsException {
		return archive.login(values);
	}

	public void logout(SecurityContextVO context) throws SystemException, BusinessComponentsException {
		archive.check(context);
	}

	/**
	 * the pools below the instance reference, or the document schemas usable below
	 * "<instance>/<pool>" (none for a pool not made yet)
	 */
	public ResourceNode[] listResources(SecurityContextVO context, String parentReference, ResourceType type, Map options)
			throws SystemException, BusinessComponentsException {
		archive.check(context);
		List<Resource> resources;
		if (type == ResourceType.POOL) {
			if (!Archive.INSTANCE.equals(parentReference)) {
				throw new BusinessComponentsException("no archive instance " + parentReference);
			}
			resources = archive.pools();
		} else {
			String pool = Archive.poolOf(parentReference);
			if (pool == null) {
				throw new BusinessComponentsException("no pool " + parentReference);
			}
			resources = archive.poolDir(pool).isDirectory() ? archive.schemas() : new java.util.ArrayList<Resource>();
		}
		return resources.toArray(new ResourceNode[resources.size()]);
	}
}
