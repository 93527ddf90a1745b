/*
 * Covers two resource behaviours. In the first, a tim.properties resource stored in the root
 * folder is loaded through the resource manager's property loader, and its key must then win in
 * DefaultConfiguration. The loader and DAO are private fields of the manager, reached by
 * reflection. In the second, a Resource whose large content is replaced by a smaller one must
 * return exactly the new bytes.
 */
package com.solsarel.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solsarel.DefaultConfiguration;
import com.solsarel.CoreTestBase;
import com.solsarel.resource.beans.impl.PropertyResourceLoader;
import com.solsarel.resource.beans.impl.ResourceManagerImpl;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceJobsTest extends CoreTestBase {

	@Rule
	public TemporaryFolder serverTemp = new TemporaryFolder();

	@Test
	public void superClientTimPropertiesOverlayTheDefaults() throws Exception {
		// jboss.server.temp.dir is pointed at a folder that the rule deletes after the test.
		System.setProperty("jboss.server.temp.dir", serverTemp.getRoot().getPath());
		ResourceManagerImpl resourceManager = bean(ResourceManagerImpl.class);
		ResourceDAO resourceDAO = field(resourceManager, "resourceDAO");
		PropertyResourceLoader loader = field(resourceManager, "propsLoader");
		// The key is unique per run, so no existing property can supply the value asserted at 404.
		String key = unique("content-test-");

		ResourceFolder root = resourceManager.getRoot();
		// The bytes are encoded as ISO-8859-1, the encoding java.util.Properties reads from byte
		// streams.
		Resource properties = resourceDAO.createResource("tim.properties", root.getId(), (key + "=overlaid").getBytes(StandardCharsets.ISO_8859_1));
		loader.loadPropertiesResource("tim.properties");
		assertEquals("overlaid", DefaultConfiguration.getPropertyValue(key));

		// The resource is removed so that later tests do not load this overlay.
		resourceManager.remove(Resource.class.getSimpleName(), properties.getId());
	}

	@Test
	public void smallerNewContentReplacesLargerOldContent() throws Exception {
		Resource resource = new Resource();
		resource.setContent(new byte[70000]);
		byte[] small = "small".getBytes(StandardCharsets.ISO_8859_1);
		resource.setContent(small);
		// The result must be exactly the 5 new bytes, with no part of the 70000 old bytes left
		// behind.
		assertArrayEquals(small, resource.getContent());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object bean, String name) throws Exception {
		Field field = bean.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(bean);
	}
}
