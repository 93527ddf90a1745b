/*
 * Round-trips a client's identities through CSV. A new client is created, and its admin exports
 * the users as a file. That export's header, plus one hand-built row for a new user, is imported
 * twice with ONLY_ADD: first as a preview, which must mention the user but create nothing, and
 * then for real, which must create it.
 */
package com.solsarel.identity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.identity.beans.impl.IdentityImportManagerImpl;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.enums.ImportMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Identity CSV export and import (IdentityImportManager).
 */
public class IdentityImportTest extends CoreTestBase {

	@Test
	public void anExportedTableWithANewRowImportsThatUserUnlessReadOnly() throws Exception {
		String name = unique("csv");
		bean(SystemManagerImpl.class).createClient(name);
		commit();

		// exportIdentities gives a file path, and the whole file is read back as UTF-8 text.
		String export = new String(Files.readAllBytes(new File(bean(IdentityImportManagerImpl.class, name + "/admin").exportIdentities("UTF-8")).toPath()),
				StandardCharsets.UTF_8);
		commit();
		String header = export.split("\r?\n")[0];
		// Quotes and whitespace are stripped before the check, so quoted header fields still match
		// the expected first four column names.
		assertTrue(export, header.replaceAll("[\"\\s]", "").startsWith("username;firstname;lastname;email;") && export.contains("\"admin"));
		// The limit -1 keeps trailing empty fields. For a header of 7 columns the loop below then
		// adds 3 semicolons after the 4 values, giving a row of 7 fields.
		int columns = header.split(";", -1).length;
		StringBuilder row = new StringBuilder("carol;Carol;Doe;carol@" + name + ".example");
		for (int i = 4; i < columns; i++) {
			row.append(';');
		}
		File csv = File.createTempFile("identities", ".csv");
		Files.write(csv.toPath(), (header + "\n" + row + "\n").getBytes(StandardCharsets.UTF_8));

		// With the second argument true, the import only reports: the returned text names carol,
		// but the lookup at 90 finds no user.
		String preview = bean(IdentityImportManagerImpl.class, name + "/admin").importIdentities(csv.getPath(), true, ImportMode.ONLY_ADD, false, true, "UTF-8");
		commit();
		assertTrue(preview, preview.contains("carol"));
		assertNull(bean(IdentityManagerImpl.class).getUserByNameAndClient("carol", client(name)));
		commit();

		// The same file imported with that flag false creates the user in the new client.
		bean(IdentityImportManagerImpl.class, name + "/admin").importIdentities(csv.getPath(), false, ImportMode.ONLY_ADD, false, true, "UTF-8");
		commit();
		assertNotNull(bean(IdentityManagerImpl.class).getUserByNameAndClient("carol", client(name)));
		csv.delete();
	}
}
