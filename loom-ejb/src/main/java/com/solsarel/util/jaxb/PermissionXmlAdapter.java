/*
 * Converts permissions to a JAXBPermission transfer object and back. marshal copies the four
 * can-flags, className, id, name and principal, and adds entityId only for an EntityPermission.
 * unmarshal builds a new plain LoomPermission from principal and id alone, so the flags, names and
 * entityId are not carried back.
 */
package com.solsarel.util.jaxb;

import com.solsarel.security.entities.EntityPermission;
import com.solsarel.security.entities.LoomPermission;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PermissionXmlAdapter extends XmlAdapter<JAXBPermission, LoomPermission>{

	@Override
	public JAXBPermission marshal(LoomPermission loomPermission) throws
	Exception {
		
		JAXBPermission jAXBPermission = new JAXBPermission();
		jAXBPermission.setCanCreate(loomPermission.isCanCreate());
		jAXBPermission.setCanDelete(loomPermission.isCanDelete());
		jAXBPermission.setCanLoad(loomPermission.isCanLoad());
		
		jAXBPermission.setCanModify(loomPermission.isCanModify());
		jAXBPermission.setClassName(loomPermission.getClassName());
		jAXBPermission.setId(loomPermission.getId());
		jAXBPermission.setName(loomPermission.getName());
		jAXBPermission.setPrincipal(loomPermission.getPrincipal());
		// The test uses the runtime class, so EntityPermission subclasses keep their entity id as
		// well.
		if (EntityPermission.class.isAssignableFrom(loomPermission.getClass()))
			jAXBPermission.setEntityId(((EntityPermission)loomPermission).getEntityId());
		
		return jAXBPermission;
	}

	@Override
	public LoomPermission unmarshal(JAXBPermission jaxbPermission) throws
	Exception {
		LoomPermission loomPermission = new LoomPermission();
		loomPermission.setPrincipal(jaxbPermission.getPrincipal());
		loomPermission.setId(jaxbPermission.getId());
		return loomPermission;
	}

}
