/*
 * Tests the note controller on a newly started process instance. A note created on that instance
 * is returned by find for it until it is archived. A note sent with notifications and one receiver
 * yields exactly one queued notification.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovia.rest.dto.NoteDTO;
import com.torvovia.rest.dto.SimpleDTO;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

public class NoteJobsTest extends JobsTestBase {

	/**
	 * Targets the instance by the entity name ProcessInstance and its id. Notifications are off by
	 * default, and the second test turns them back on.
	 */
	private NoteDTO note(ProcessInstance pi, String content) {
		NoteDTO note = new NoteDTO();
		note.setTarget(new SimpleDTO());
		note.getTarget().setEntity("ProcessInstance");
		note.getTarget().setId(pi.getId());
		note.setContent(content);
		note.setSendNotifications(false);
		return note;
	}

	@Test
	public void noteOnAnInstanceIsListedUntilArchived() throws Exception {
		ProcessInstance pi = startTaskProcess();

		NoteDTO created = call(NoteController.class).create(note(pi, "hello"));

		assertEquals("hello", call(NoteController.class).find("ProcessInstance", pi.getId()).get(0).getContent());
		call(NoteController.class).archive(created.getId());
		assertTrue(call(NoteController.class).find("ProcessInstance", pi.getId()).isEmpty());
	}

	@Test
	public void notificationOfANoteIsQueuedForItsRecipient() throws Exception {
		ProcessInstance pi = startTaskProcess();
		NoteDTO note = note(pi, "see this");
		note.setSendNotifications(true);
		// The caller's own id, as a string, is the only receiver. That is why exactly one
		// notification is expected for the created note.
		note.setReceiversIdentityIds(callerId().toString());

		NoteDTO created = call(NoteController.class).create(note);

		assertEquals(1, call(NoteController.class).findNotifications(created.getId()).size());
	}
}
