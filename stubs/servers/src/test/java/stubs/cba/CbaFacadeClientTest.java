/*
 * Starts a CbaServer on a free port and builds the CbaFacadeManager endpoint from the SaaSTecWeb
 * address it returns. One session then runs through login, a committed save, select, filtered
 * valueList and logout.
 */
package stubs.cba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.belvivia.cbafacademanager.CbaFacadeManager;
import de.belvivia.cbafacademanager.CbaFacadeManager_Service;
import de.belvivia.cbafacademanager.SaaSTecException;

import java.net.URL;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 009's generated client against the CBA stand-in, reached as CbaFormProvider.connectCBA reaches it.
 */
public class CbaFacadeClientTest {

	private CbaServer server;
	private CbaFacadeManager port;

	@Before
	public void start() throws Exception {
		server = new CbaServer();
		String cbaWs = server.start(0);
		port = new CbaFacadeManager_Service(new URL(cbaWs.replace("SaaSTecWeb", "CbaFacadeManager")),
				new QName("http://www.cba-facade.de/CbaFacadeManager", "SaaSTecServiceService"))
				.getPort(CbaFacadeManager.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void roundTrip() throws Exception {
		String session = port.login("sid=http-1&locale_id=de-DE&time_zone=");
		int transaction = port.transactionBegin(session);
		assertEquals(transaction, port.transactionNumber(session));
		assertTrue(port.save(session, "acm_user_view", "@state\trecid\tcomp_recid\temail\n"
				+ "I\t\t1\tb@x.de\nI\t\t2\tc@y.de\nI\t\t1\ta@x.de", "").startsWith("recid\ttrans_recid"));
		port.transactionEnd(session, "commit");
		assertEquals("recid\tcomp_recid\temail\n1\t1\tb@x.de\n",
				port.select(session, "acm_user_view", "", "recid", "", 0, 1));

		port.executeFunction(session, "tim_identity", 0, "user-filter", "comp_recid=1", "");
		assertEquals("email\na@x.de\nb@x.de\n", port.valueList(session, "acm_user_view", "", "email", "email", "i"));
		port.logout(session);
		try {
			port.valueList(session, "acm_user_view", "", "", "email", "i");
			fail("a closed session must be refused");
		} catch (SaaSTecException e) {
			assertTrue(e.getMessage().contains("invalid session"));
		}
	}
}
