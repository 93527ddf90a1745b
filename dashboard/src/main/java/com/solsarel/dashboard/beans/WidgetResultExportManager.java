/*
 * Local contract for exporting a widget's result, looked up by name, as a string.
 */
package com.solsarel.dashboard.beans;

import javax.ejb.Local;

@Local
public interface WidgetResultExportManager {
    String export(String name);
}
