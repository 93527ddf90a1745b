/*
 * Loads two configuration property sets at application startup. Each set is first reloaded from
 * its defaults, then extended with the super client's stored resource of the same file name when
 * one exists. The stored bytes pass through a temporary file into the static properties of the
 * matching configuration class, so stored keys override the defaults.
 */
package com.solsarel.resource.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.ldap.LDAPConfiguration;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Startup
@Singleton
public class PropertyResourceLoader {

	private static final Log logger = LogFactory
			.getLog(PropertyResourceLoader.class);

	@EJB
	private ResourceDAO resourceDAO;

	@EJB
	private IdentityManager identityManager;

	@PostConstruct
	public void initPropertiesResource() {
		loadPropertiesResource("tim.properties");
		loadPropertiesResource("tim-ldap.properties");
	}

	public void loadPropertiesResource(String propertiesFilename) {

		// Any other name skips the reload; its stored resource is written to a file but loaded
		// into no configuration.
		switch (propertiesFilename) {
		case "tim.properties":
			DefaultConfiguration.reloadProperties();
			break;
		case "tim-ldap.properties":
			LDAPConfiguration.reloadProperties();
			break;
		}
		// extend the defaults with the super client's resource of the same name
		if (identityManager.getSuperClient() != null
				&& identityManager.getSuperClient().getResourceFolder() != null) {
			Resource rs = resourceDAO.lookup(identityManager.getSuperClient()
					.getResourceFolder(), propertiesFilename);

			if (rs != null) {
				// The file is named after the current time in milliseconds, for example
				// 12345.properties, inside the server's temp directory.
				String filePath = System.getProperty("jboss.server.temp.dir")
						+ File.separator + System.currentTimeMillis()
						+ ".properties";
				try {
					File f = new File(filePath);
					FileOutputStream fos = new FileOutputStream(f);
					fos.write(rs.getContent());
					fos.close();
					InputStream is = new FileInputStream(f);

					switch (propertiesFilename) {
					case "tim.properties":
						DefaultConfiguration.properties.load(is);
						break;
					case "tim-ldap.properties":
						LDAPConfiguration.properties.load(is);
						break;
					}

					is.close();
					f.delete();
					logger.info("properties extended via super-resource");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
