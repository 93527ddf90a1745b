package com.torvovia.rest.util;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.ContextHolder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Helper class which updates the current {@link ContextHolder} with context
 * informations like: filter-id, sortfields, offset and limit.
 */
public class ContextHelper {

  private ContextHelper() {

  }

  /**
   * Updates the {@link ContextHolder} with the given filterId.
   * 
   * @param filterId
   *          id of the filter
   */
  private static void updateFilter(String filterId) {
    // Blank ids are skipped, leaving any value already in the context.
    if (StringUtils.isNotBlank(filterId)) {
      ContextHolder.put("filter-id", filterId);
    }
  }

  /**
   * Updates the {@link ContextHolder} with the given quickFilter.
   *
   * @param quickFilter
   *          quickfilter
   */
  private static void updateQuickFilter(String quickFilter) {
    if (StringUtils.isNotBlank(quickFilter)) {
      ContextHolder.put("quickFilter", quickFilter);
    }
  }
  /**
   * Updates the {@link ContextHolder} with the given sort.
   * 
   * @param sort
   *          comma seperated sortfields
   * @param entityClass
   *          class of an entity
   */
  @SuppressWarnings("rawtypes")
  private static void updateSort(String sort, final Class entityClass) {
    if (StringUtils.isNotBlank(sort)) {
      // Example: " -task.label, smartFormIndex" becomes ["task.name desc",
      // "processInstance.processVariableIndex.value asc"] for TaskInstance.
      List<String> sortfields = Arrays.stream(sort.split(","))
          .map(String::trim).map((field) -> field.replace(".label", ".name"))
          .map((field) -> {
            if (field.startsWith("-")) {
              // Every "-" in the field is removed, not just the leading one.
              return field.replace("-", "") + " desc";
            }
            return field + " asc";
          }).map((field) -> {
            // The direction suffix is already added, so replace only touches the field part.
            if (field.startsWith("smartFormIndex")) {
              if (TaskInstance.class.equals(entityClass)
                  || NodeInstance.class.equals(entityClass)) {
                return field.replace("smartFormIndex",
                    "processInstance.processVariableIndex.value");
              } else if (ProcessInstance.class.equals(entityClass)) {
                return field.replace("smartFormIndex",
                    "processVariableIndex.value");
              }
            }
            // For other entity classes a smartFormIndex field passes through unchanged.
            return field;
          }).collect(Collectors.toList());
      ContextHolder.put("sortfields", sortfields);
    }
  }

  /**
   * Updates the {@link ContextHolder} with all required context informations.
   * 
   * @param sort
   *          comma seperated sortfields
   * @param filterId
   *          id of the filter
   * @param quickFilter
   *          quickfilter
   * @param offset
   *          start index
   * @param limit
   *          max results
   * @param entityClass
   *          class of an entity
   */
  @SuppressWarnings("rawtypes")
  public static void updateContext(String sort, String filterId,
      String quickFilter, int offset, int limit, Class entityClass) {
    // Paging is set only for a non-negative offset and positive limit; the inner checks always
    // hold here.
    if (offset > -1 && limit > 0) {
      if (offset > -1) {
        // Values are stored as one-element string lists, as they go into the context.
        ContextHolder.put("offset",
            Arrays.asList(new String[] { Integer.toString(offset) }));
      }
      if (limit > -1) {
        ContextHolder.put("limit",
            Arrays.asList(new String[] { Integer.toString(limit) }));
      }
      ContextHolder.put("paging", Arrays.asList(new String[] { "true" }));
    }
    // Sort, filter and quick filter are updated even when paging is not set.
    updateSort(sort, entityClass);
    updateFilter(filterId);
    updateQuickFilter(quickFilter);
  }

}
