/*
 * On each JAX-RS response, moves a "resultset-size" value from ContextHolder into a response
 * header of the same name.
 */
package com.torvovia.rest.filter;

import com.solsarel.util.ContextHolder;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class ResultSetSizeFilter implements ContainerResponseFilter {
	
	@Override
	public void filter(ContainerRequestContext containerRequestContext,
			ContainerResponseContext containerResponseContext)
			throws IOException {
	
		if( ContextHolder.getMap().containsKey("resultset-size") ){
			containerResponseContext.getHeaders().add("resultset-size", ContextHolder.get("resultset-size").toString());
			// Removing the entry stops a later response that reads the same map from repeating a
			// stale size.
			ContextHolder.getMap().remove("resultset-size");
		}
	}
	
}
