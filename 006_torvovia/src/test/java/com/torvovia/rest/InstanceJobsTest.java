package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.DefaultConfiguration;
import com.solsarel.util.InjectionHelper;
import com.torvovia.rest.dto.NodeInstanceDTO;
import com.torvovia.rest.dto.ProcessInstanceDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;
import com.torvovia.rest.vm.StartInstanceVM;
import com.torvovia.rest.vm.UpdateProcessVariablesVM;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

public class InstanceJobsTest extends JobsTestBase {

	private static VariableInstanceDTO variable(String name, Object value) {
		VariableInstanceDTO variable = new VariableInstanceDTO();
		variable.setName(name);
		variable.setValue(value);
		return variable;
	}

	private static String value(List<VariableInstanceDTO> variables, String name) {
		return variables.stream().filter(v -> name.equals(v.getName())).map(v -> String.valueOf(v.getValue())).findFirst().orElse(null);
	}

	@Test
	public void startedInstanceHasItsNameAndVariablesAndIsListedForItsDefinition() throws Exception {
		StartInstanceVM vm = new StartInstanceVM();
		vm.setProcessDefinitionId(publishedTaskProcess().getId());
		vm.setTmpFolderId(call(DocumentController.class).createTmpFolder().getId());
		vm.setName(unique("started"));
		vm.setProcessVariables(new ArrayList<VariableInstanceDTO>());
		vm.getProcessVariables().add(variable("amount", "7"));

		ProcessInstanceDTO started = call(InstanceController.class).start(vm);

		assertEquals(vm.getName(), started.getName());
		assertEquals("7", value(call(InstanceController.class).getProcessVariables(started.getId()), "amount"));
		List<ProcessInstanceDTO> listed = call(InstanceController.class).find(false, false, publishedTaskProcess().getId(), null, -1, -1, null, null, null);
		assertTrue(listed.stream().anyMatch(pi -> pi.getId().equals(started.getId())));
	}

	@Test
	public void openNodeOfANewInstanceIsTheTaskNode() throws Exception {
		ProcessInstance pi = startTaskProcess();

		List<NodeInstanceDTO> open = call(InstanceController.class).findNodeInstancesByProcessInstance(pi.getId(), true, null, -1, -1, null, null);

		assertEquals(1, open.size());
		assertEquals("approve", open.get(0).getName());
	}

	@Test
	public void swimlaneOfTheTaskIsListed() throws Exception {
		ProcessInstance pi = startTaskProcess();

		assertEquals("reviewer", call(InstanceController.class).findSwimlaneInstancesByProcessInstanceId(pi.getId()).get(0).getName());
	}

	@Test
	public void updatedVariablesAreRead() throws Exception {
		ProcessInstance pi = startTaskProcess();
		UpdateProcessVariablesVM vm = new UpdateProcessVariablesVM();
		vm.getProcessVariables().add(variable("colour", "blue"));

		call(InstanceController.class).updateProcessVariables(pi.getId(), vm);

		assertEquals("blue", value(call(InstanceController.class).getProcessVariables(pi.getId()), "colour"));
	}

	@Test
	public void criticalPathGivesTheInstanceTheDurationOfItsNodes() throws Exception {
		ProcessDefinition pd = publishedTaskProcess();
		call(AccountController.class);
		pd = InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId());
		pd.setCountCritical(true);
		pd.getNode("approve").setDuration(300);
		end();
		String enabled = DefaultConfiguration.getPropertyValue("enable-cpm");
		DefaultConfiguration.properties.setProperty("enable-cpm", "true");
		try {
			ProcessInstance pi = startTaskProcess();

			call(InstanceController.class).executeAction(pi.getId(), "calculateCPM");

			assertEquals(300, call(InstanceController.class).findSingle(pi.getId()).getDuration());
		} finally {
			DefaultConfiguration.properties.setProperty("enable-cpm", enabled == null ? "false" : enabled);
		}
	}
}
