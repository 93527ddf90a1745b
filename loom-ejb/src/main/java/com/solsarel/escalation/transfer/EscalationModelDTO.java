/*
 * Carries an escalation model's fields as plain public values.
 */
package com.solsarel.escalation.transfer;

public class EscalationModelDTO {
    public Long id;
    public long owner;
    public String time;
    public String direction;
    public String subject;
    public String message;
}
