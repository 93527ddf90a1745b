package com.solsarel.util;

import com.solsarel.util.query.tokenizer.atomic.PathToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for helping with ws context purpose
 */
public class WsContextHelper {
  private static final Log LOGGER = LogFactory.getLog(WsContextHelper.class);

  /**
   * <p>
   * adding sorting fields </p>
   * 
   * @param wsContext
   *          - context of the incoming WS request
   * @param queryBuilder
   *          - query the order by clause is appended to
   * @return the given queryBuilder
   */
  public static StringBuilder sorting(WebServiceContext wsContext, StringBuilder queryBuilder,
      String entity) {
    List<String[]> sortingFields = getSortingFields(wsContext);
    if (!sortingFields.isEmpty()) {
      Iterator<String[]> it = sortingFields.iterator();
      boolean appended = false;
      while (it.hasNext()) {
        String[] sortField = it.next();
        // Entries without exactly a field and a direction are skipped. " order by " and the
        // separators are only placed before entries that are appended.
        if (sortField.length == 2) {
          // "pooledactor" stays as it is, with no entity prefix, and "sez" maps to estimatedEnd,
          // also unprefixed. Every other field gets the entity prefix, for example with entity
          // "ti", "name" becomes "ti.name".
          switch (sortField[0].toLowerCase()) {
            case "pooledactor":
              break;
            case "sez":
              sortField[0] = "estimatedEnd";
              break;
            case "adhoc":
              sortField[0] = entity + ".task.isAdhoc";
              break;
            default:
              sortField[0] = entity + "." + sortField[0];
              break;
          }
          queryBuilder.append(appended ? ", " : " order by ");
          queryBuilder.append(new PathToken(sortField[0]).errorCorrection().orderBy().toString()
              + " " + sortDirection(sortField[1]));
          appended = true;
        }
      }
    }
    return queryBuilder;
  }

  /**
   * <p>
   * The sorting string for filter creation purpose </p>
   */
  public static String sortingOparand(WebServiceContext wsContext, String query, String entity) {
    StringBuilder res = new StringBuilder();
    List<String[]> sortingFields = getSortingFields(wsContext);
    if (!sortingFields.isEmpty()) {
      Iterator<String[]> it = sortingFields.iterator();
      while (it.hasNext()) {
        String[] sortField = it.next();
        if (sortField.length == 2) {
          switch (sortField[0].toLowerCase()) {
            case "pooledactor":
              break;
            case "sez":
              sortField[0] = "estimatedEnd";
              break;
            case "adhoc":
              sortField[0] = entity + ".task.isAdhoc";
              break;
            default:
              sortField[0] = entity + "." + sortField[0];
              break;
          }
          if (res.length() > 0) {
            res.append(", ");
          }
          res.append(new PathToken(sortField[0]).errorCorrection().orderBy().toString() + " "
              + sortDirection(sortField[1]));
        }
      }
    }
    return res.toString();
  }

  /**
   * <p>
   * only allows ASC or DESC as sorting direction, anything else becomes ASC </p>
   */
  private static String sortDirection(String direction) {
    return "DESC".equalsIgnoreCase(direction) ? "DESC" : "ASC";
  }

  /**
   * <p>
   * returns ordered List<String[]> of sorting rules. String[0] - is sorting
   * field, String[1] is the sorting direction. Fields are separated by comma
   * or semicolon</p>
   * 
   * @param wsContext
   *          - context of now incoming WS request
   * @return List with all necessary information about sorting rules
   */
  public static List<String[]> getSortingFields(WebServiceContext wsContext) {
    List<String[]> sortFields = new ArrayList<String[]>();
    Map<String, Object> requestHeaders = getRequestHeaders(wsContext);
    if (requestHeaders != null) {
      List<String> fieldNameStrs = (List<String>) requestHeaders.get("sortfields");
      if (fieldNameStrs != null) {
        for (String headerValue : fieldNameStrs) {
          if (headerValue != null) {
            // Example: header "name desc;id" gives ["name","desc"] and ["id"]. The second one is
            // dropped later by sorting() because it has fewer than two parts.
            for (String fieldName : headerValue.split(",|;")) {
              if (fieldName != null) {
                String[] sortField = fieldName.trim().split(" ");
                // Only dotted Java-identifier paths are accepted. Since these names are spliced
                // into the query, anything else is logged and ignored.
                if (isPropertyPath(sortField[0])) {
                  sortFields.add(sortField);
                } else {
                  LOGGER.warn("ignoring invalid sort field: " + sortField[0]);
                }
              }
            }
          }
        }
      }
      // The header is taken out once it has been read, so a later call during the same request
      // falls back to sorting by id.
      requestHeaders.remove("sortfields");
    }
    if (sortFields.isEmpty()) {
      // When no valid field is given, the default is "id ASC", so the result is never empty.
      sortFields.add(new String[] {"id", "ASC"});
    }
    return sortFields;
  }

  /**
   * <p>
   * checks that a sort field is a property path made of identifiers separated by dots </p>
   */
  private static boolean isPropertyPath(String name) {
    if (name == null || name.isEmpty()) {
      return false;
    }
    // The -1 limit keeps trailing empty parts, so "a." and "a..b" are rejected.
    for (String part : name.split("\\.", -1)) {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for (int i = 1; i < part.length(); i++) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * <p>
   * get headers from message context. fallback with ContextHolder </p>
   * 
   * @param wsContextGot
   *          - context of the incoming WS request
   * @return the request headers
   */
  public static Map<String, Object> getRequestHeaders(WebServiceContext wsContextGot) {
    Map<String, Object> requestHeaders = null;
    try {
      MessageContext messageContext = getMessageContext(wsContextGot);
      if (messageContext != null) {
        requestHeaders = (Map<String, Object>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
      }
    } catch (Exception e) {
      LOGGER.warn(e);
    }
    if (requestHeaders == null || requestHeaders.isEmpty()) {
      // Falls back to the ContextHolder map when there is no web service context or it has no
      // headers.
      requestHeaders = ContextHolder.getMap();
    }
    return requestHeaders;
  }

  /**
   * <p>
   * Handles exceptions in using trying to get messageContext from wsContext </p>
   * 
   * @param wsContextGot
   *          - context of the incoming WS request
   * @return the message context or null if none is available
   */
  public static MessageContext getMessageContext(WebServiceContext wsContextGot) {
    MessageContext messageContext = null;
    try {
      messageContext = wsContextGot.getMessageContext();
    } catch (IllegalStateException e) {
      LOGGER.debug("no messageContext available");
    } catch (Exception e) {
      LOGGER.warn(e);
    }
    return messageContext;
  }
}
