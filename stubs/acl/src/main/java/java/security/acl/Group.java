/*
 * Stand-in for java.security.acl.Group, which JDK 14 removed. PicketBox 5 (and so the
 * "loom" login modules) still implement it. Patched into java.base with
 * --patch-module java.base=<this module's classes> and exported with
 * --add-exports java.base/java.security.acl=ALL-UNNAMED.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
