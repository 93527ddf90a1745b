/*
 * Gives a type one accessor pair for reading and replacing its Role set.
 */
package com.solsarel.identity;

import com.solsarel.identity.entities.Role;

import java.util.Set;

public interface HasRoles {

    public Set<Role> getRoles();

    public void setRoles(Set<Role> roles);

}
