/*
 * Defines the permission subtype stored with discriminator CLASS, which grants actions on a class
 * as a whole rather than on one record. implies and equals accept only other ClassPermission
 * objects and otherwise use the base class comparison of class name and action flags.
 */
package com.solsarel.security.entities;

import com.solsarel.identity.entities.Identity;
import com.solsarel.util.jaxb.PermissionXmlAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@DiscriminatorValue("CLASS")
@XmlRootElement(name = "LoomPermission", namespace = "loom")
@XmlJavaTypeAdapter(PermissionXmlAdapter.class)
public final class ClassPermission extends LoomPermission {
	private static final long serialVersionUID = 42525493774375443L;

	public ClassPermission() {
		super();
	}

	public ClassPermission(String strClassNameGot, String strActionsGot) {
		// The name is fixed to "ClassPermission" and no principal is attached.
		super("ClassPermission", strClassNameGot, strActionsGot, null);
	}

	public ClassPermission(String strClassNameGot, String strActionsGot, Identity principalGot) {
		super("ClassPermission", strClassNameGot, strActionsGot, principalGot);
	}

	@Override
	public boolean implies(LoomPermission p) {
		// A ClassPermission never implies a plain LoomPermission or an EntityPermission, even when
		// class name and actions are the same.
		if (!(p instanceof ClassPermission)) {
			return false;
		}
		if (!super.implies(p)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (!(obj instanceof ClassPermission)) {
			return false;
		}
		return super.equals(obj);
	}
}
