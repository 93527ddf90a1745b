/*
 * Declares single and list mappings from task instances to TaskInstanceDTO; SimpleMapper handles
 * actors and simple references, while ProcessInstanceMapper converts the owning process instance.
 */
package com.torvovia.rest.dto.mapper;

import com.torvovia.rest.dto.TaskInstanceDTO;

import java.util.List;

import org.jbpm.taskmgmt.exe.TaskInstance;
import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi",
        uses = {SimpleMapper.class, ProcessInstanceMapper.class})
public interface TaskInstanceMapper {
	
	
	/**
	 * Task instance mapping
	 * 
	 * @param taskInstance
	 */
	TaskInstanceDTO mapTaskInstance(TaskInstance taskInstance);
	
	/**
	 * Task instances mapping
	 * 
	 * @param taskInstanceList
	 */
	List<TaskInstanceDTO> mapTaskInstances(List<TaskInstance> taskInstanceList);
	
}
