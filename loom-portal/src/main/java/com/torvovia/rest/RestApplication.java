/*
 * Activates JAX-RS under the "/api" path, leaving resource and provider discovery to the
 * container.
 */
package com.torvovia.rest;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api")
public class RestApplication extends Application {
}
