package com.solsarel.security;

import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user and the contexts (entity class, query alias, context roles) a query is restricted to,
 * see QueryHelper.applyContextRolePermissions.
 */
public class ContextualSubject {
	private User user;
	/**
	 * Kept in insertion order. getItems returns this live list, so adding through it also changes
	 * isEmpty.
	 */
	private List<ContextualSubjectItem> items = new ArrayList<ContextualSubjectItem>();

	public ContextualSubject(User user) {
		super();
		this.user = user;
	}

	public void add(ContextualSubjectItem item) {
		items.add(item);
	}

	public List<ContextualSubjectItem> getItems() {
		return items;
	}

	public User getUser() {
		return user;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
