/*
 * Empty bean named as faultBean by the dashboard's @WebFault exceptions.
 */
package com.solsarel.dashboard.exceptions;

public class FaultBean {
}
