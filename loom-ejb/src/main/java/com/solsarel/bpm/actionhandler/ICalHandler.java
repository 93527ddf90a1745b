/*
 * Builds an iCalendar meeting invitation from a process node's configuration and emails it to
 * everyone involved. execute resolves the configured text fields against the process variables,
 * parses start and end with the configured date pattern, and assembles one VEVENT with an
 * organizer and attendees; each address added to the event also goes into a recipient list.
 * Organizer and attendee entries can name a process variable, a user, a swimlane, a group or a
 * plain address, and users are looked up through the IdentityManager bean. sendMail then mails the
 * calendar, serialized by calendarAsByteArray, through the current client's mail configuration.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.mail.dto.ServerConfigDto;
import com.solsarel.mail.util.EmailHelper;
import com.solsarel.util.DtoHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.Context;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.UidGenerator;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class ICalHandler implements ActionHandler {

    /**
     * creates a event/appointment and send it with the organizer
     * 
     * description:
     * if attendant lists multiple attendants, it is a string
     * an attendant could be one or more constants or a string with a comma separated list of emails
     * 
     */
    private String         eventName;
    private String         description;
    private String         location;
    private String         start;
    private String         end;
    private String         organizer;
    private String         attendant;
    /**
     * A SimpleDateFormat pattern, itself open to variable substitution, applied to both start and
     * end, e.g. dd.MM.yyyy HH:mm.
     */
    private String         datePattern;
    private boolean        fullTime                                     = false; // means VEvent without End
    
    @Override
    public void execute(ExecutionContext executionContext) throws Exception {

        // The raw variable map. The organizer and attendant branches look names up in its key set
        // directly, e.g. whether bossEmail is present.
        Map<String,Object> variables = executionContext.getContextInstance().getVariables();
        Set<String> keySet = variables.keySet();

        Context jndiContext = JNDIHelper.getJNDIContext(executionContext);

        IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);

        ContextInstance ci = executionContext.getContextInstance();

        // String form of the process variables used for placeholder substitution, shared by all
        // the replace calls below.
        Map<String, String> vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());

        // Each of these fields is resolved into a local, so running this handler instance again
        // starts from the configured values. The organizer field is not resolved here.
        String eventName = VariablesHelper.replaceVariablesFromProperties(this.eventName, ci, vm);
        String location = VariablesHelper.replaceVariablesFromProperties(this.location, ci, vm);
        String attendant = VariablesHelper.replaceVariablesFromProperties(this.attendant, ci, vm);
        String start = VariablesHelper.replaceVariablesFromProperties(this.start, ci, vm);
        String end = VariablesHelper.replaceVariablesFromProperties(this.end, ci, vm);
        String description = VariablesHelper.replaceVariablesFromProperties(this.description, ci, vm);
        String datePattern = VariablesHelper.replaceVariablesFromProperties(this.datePattern, ci, vm);

        // Calendar header with a product id, iCalendar version 2.0 and the Gregorian scale, all
        // written into the serialized invitation.
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//Example Vendor//iCal4j 1.0//DE"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);

        // Both dates go through this one formatter, so start and end must match the same pattern.
        // If either does not, parse throws ParseException and no mail is sent.
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);

        Date startDate = sdf.parse(start);
        Date endDate = sdf.parse(end);

        // ical4j date-times built from the epoch milliseconds, so they keep the same instants as
        // the parsed dates.
        DateTime startTime = new DateTime(startDate.getTime());
        DateTime endTime = new DateTime(endDate.getTime());

        // A zero-length event is widened by raising the day of month by one, so 10:00 on the 15th
        // given as both start and end ends at 10:00 on the 16th.
        if (startTime.equals(endTime)) {
            endTime.setDate(startTime.getDate() + 1);
        }

        VEvent event = null;
        // With fullTime set, the event is created from the start alone and the end computed above
        // is not used.
        if (fullTime)
            event = new VEvent(startTime, eventName);
        else
            event = new VEvent(startTime, endTime, eventName);

        // OPAQUE marks the event's time as busy in the attendees' calendars.
        event.getProperties().add(Transp.OPAQUE);

        // A fresh UID is generated on each execution, so a repeated run produces a separate event
        // rather than one matching an earlier invitation.
        UidGenerator ug = new UidGenerator("calendar.example");
        Uid uid = ug.generateUid();
        event.getProperties().add(uid);

        Location loc = new Location(location);
        event.getProperties().add(loc);

        Description desc = new Description(description);
        event.getProperties().add(desc);

        // Recipient addresses in the order they are added, with the organizer first.
        ArrayList<String> to = new ArrayList<String>();

        Organizer organizerProperty = null;
        Attendee orgAtt = null;
        // The organizer comes from the field, not from a substituted local, in one of four forms:
        // ${name} names a process variable, user(name) a user, swimlane(name) a swimlane of this
        // process, and anything else is taken as the address itself.
        if (organizer.contains("$")) {
            // Tritt auf, wenn das organizer Attribut eine Variable (mit Namen organizer) ist, von der der wert kommt.
            organizer = organizer.replaceAll("\\$|\\{|\\}", "");
            // For ${boss} the dollar sign and braces are stripped to boss. When both bossEmail and
            // bossRealName exist, they give the address and the common name; otherwise the value
            // of boss itself is the address, with no name.
            if ((keySet.contains((organizer + "Email"))) && (keySet.contains((organizer + "RealName")))){
                organizerProperty = new Organizer(URI.create("mailto:" + variables.get(organizer + "Email")));
                organizerProperty.getParameters().add(new Cn((String)variables.get(organizer + "RealName")));
                
                orgAtt = new Attendee(URI.create("mailto:" + variables.get(organizer + "Email")));
                orgAtt.getParameters().add(new Cn((String)variables.get(organizer + "RealName")));
                
                to.add((String)variables.get(organizer + "Email"));
            } else {
                organizerProperty = new Organizer(URI.create("mailto:" + variables.get(organizer)));
                orgAtt = new Attendee(URI.create("mailto:" + variables.get(organizer)));
                to.add((String) variables.get(organizer));
            }
        } else if (organizer.contains("user(")) {
            // user(jdoe) becomes jdoe by dropping the prefix and every closing parenthesis. The
            // found user's first and last name form the common name.
            User u = identityManager.getUserByName(organizer.replace("user(", "").replace(")", ""));
            organizerProperty = new Organizer(URI.create("mailto:" + u.getEmail()));
            organizerProperty.getParameters().add(new Cn(u.getNamefirst() + " " + u.getNamelast()));

            orgAtt = new Attendee(URI.create("mailto:" + u.getEmail()));
            orgAtt.getParameters().add(new Cn(u.getNamefirst() + " " + u.getNamelast()));
            to.add(u.getEmail());
        } else if (organizer.contains("swimlane(")) {
            SwimlaneInstance instance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(organizer.replace("swimlane(", "").replace(")", ""));
            // A swimlane with no assigned actor falls back to its pooled group, as in the attendee
            // branches; the first member of the group is then the organizer.
            User u = instance.getActor() != null ? instance.getActor() : identityManager.getUsersByGroup(instance.getPooledActor().getName()).get(0);
            organizerProperty = new Organizer(URI.create("mailto:" + u.getEmail()));
            organizerProperty.getParameters().add(new Cn(u.getNamefirst() + " " + u.getNamelast()));

            orgAtt = new Attendee(URI.create("mailto:" + u.getEmail()));
            orgAtt.getParameters().add(new Cn(u.getNamefirst() + " " + u.getNamelast()));
            to.add(u.getEmail());
        }  else {
            organizerProperty = new Organizer(URI.create("mailto:" + organizer));
            orgAtt = new Attendee(URI.create("mailto:" + organizer));
            to.add(organizer);
        }
        // The organizer is also listed as an attendee, a required participant whose answer is
        // still open, so it appears among the invitees and receives the mail.
        orgAtt.getParameters().add(Role.REQ_PARTICIPANT);
        orgAtt.getParameters().add(PartStat.NEEDS_ACTION);

        event.getProperties().add(organizerProperty);
        event.getProperties().add(orgAtt);

        // normal user implementation

        if ((attendant != null) && (attendant.contains("$"))) {
            attendant = attendant.replaceAll("\\$|\\{|\\}", "");
            int count = 0;
            if (keySet.contains(attendant + "[" + count + "]")) {
                while (keySet.contains(attendant + "[" + count + "]")) {

                    Attendee tmpAtt = null;
                    // Per index, team[0]Email together with team[0]RealName give an address with a
                    // name; otherwise the value of team[0] itself is the address.
                    if ((keySet.contains((attendant + "[" + count + "]Email"))) && (keySet.contains((attendant + "[" + count + "]RealName")))){
                        tmpAtt = new Attendee(URI.create("mailto:" + variables.get(attendant + "[" + count + "]Email")));
                        tmpAtt.getParameters().add(new Cn((String)variables.get(attendant + "[" + count + "]RealName")));

                        to.add((String)variables.get(attendant + "[" + count + "]Email"));
                    } else {
                        tmpAtt = new Attendee(URI.create("mailto:" + variables.get(attendant + "[" + count + "]")));
                        to.add((String)variables.get(attendant + "[" + count + "]"));
                    }
                    tmpAtt.getParameters().add(Role.REQ_PARTICIPANT);
                    tmpAtt.getParameters().add(PartStat.NEEDS_ACTION);

                    event.getProperties().add(tmpAtt);
                    count++;
                }
            } else {
                // Without team[0], the variable team must hold a comma-separated string of
                // entries; a value of another type fails this cast.
                String[] splitAtt = ((String) variables.get(attendant)).split(",");
    
                for (String tmpAtt : splitAtt) {
    
                    // Each entry is trimmed, so a space after a comma stays out of the address.
                    // Blank entries from doubled or trailing commas are skipped.
                    tmpAtt = tmpAtt.trim();
                    if (!tmpAtt.trim().equalsIgnoreCase("")) {
                        // Entries are matched with contains, in this order: user(, swimlane(,
                        // group(, then a plain address. Attendees added from this list carry no
                        // common name.
                        if (tmpAtt.contains("user(")) {
                            User u = identityManager.getUserByName(tmpAtt.replace("user(", "").replace(")", ""));
                            Attendee att = new Attendee(URI.create("mailto:" + u.getEmail()));
                            att.getParameters().add(Role.REQ_PARTICIPANT);
                            att.getParameters().add(PartStat.NEEDS_ACTION);
    
                            event.getProperties().add(att);
                            to.add(u.getEmail());
                        } else if (tmpAtt.contains("swimlane(")) {
                            SwimlaneInstance instance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(tmpAtt.replace("swimlane(", "").replace(")", ""));
                            // An assigned actor gets one invitation. An unassigned swimlane
                            // invites every user of its pooled group, looked up by the pooled
                            // actor's name.
                            if (instance.getActor() != null) {
                                User u = instance.getActor();
                                Attendee att = new Attendee(URI.create("mailto:" + u.getEmail()));
                                att.getParameters().add(Role.REQ_PARTICIPANT);
                                att.getParameters().add(PartStat.NEEDS_ACTION);
    
                                event.getProperties().add(att);
                                to.add(u.getEmail());
                            } else {
                                List<User> ul = identityManager.getUsersByGroup(instance.getPooledActor().getName());
                                for (User user : ul) {
                                    Attendee att = new Attendee(URI.create("mailto:" + user.getEmail()));
                                    att.getParameters().add(Role.REQ_PARTICIPANT);
                                    att.getParameters().add(PartStat.NEEDS_ACTION);
    
                                    event.getProperties().add(att);
                                    to.add(user.getEmail());
                                }
                            }
    
                        } else if (tmpAtt.contains("group(")) {
                            // Here the group is first found by name, and its id, as a string, is
                            // what getUsersByGroup receives.
                            List<User> ul = identityManager.getUsersByGroup(identityManager.getGroupByName(tmpAtt.replace("group(", "").replace(")", "")).getId().toString());
                            for (User user : ul) {
                                Attendee att = new Attendee(URI.create("mailto:" + user.getEmail()));
                                att.getParameters().add(Role.REQ_PARTICIPANT);
                                att.getParameters().add(PartStat.NEEDS_ACTION);
    
                                event.getProperties().add(att);
                                to.add(user.getEmail());
                            }
                        } else {
                            Attendee att = new Attendee(URI.create("mailto:" + tmpAtt));
                            att.getParameters().add(Role.REQ_PARTICIPANT);
                            att.getParameters().add(PartStat.NEEDS_ACTION);
    
                            event.getProperties().add(att);
                            to.add(tmpAtt);
                        }
                    }
                }
            }
            
            
        }
        // alternativer use case wenn in den Prozessvariablen nur der String mit den Teilnehmern eingetragen ist
        else if (attendant != null) {
            String[] splitAtt     = attendant.split(",");

            for (String tmpAtt : splitAtt) {

                tmpAtt = tmpAtt.trim();
                if (!tmpAtt.trim().equalsIgnoreCase("")) {
                    if (tmpAtt.contains("user(")) {
                        User u = identityManager.getUserByName(tmpAtt.replace("user(", "").replace(")", ""));
                        Attendee att = new Attendee(URI.create("mailto:" + u.getEmail()));
                        att.getParameters().add(Role.REQ_PARTICIPANT);
                        att.getParameters().add(PartStat.NEEDS_ACTION);

                        event.getProperties().add(att);
                        to.add(u.getEmail());
                    } else if (tmpAtt.contains("swimlane(")) {
                        SwimlaneInstance instance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(tmpAtt.replace("swimlane(", "").replace(")", ""));
                        if (instance.getActor() != null) {
                            User u = instance.getActor();
                            Attendee att = new Attendee(URI.create("mailto:" + u.getEmail()));
                            att.getParameters().add(Role.REQ_PARTICIPANT);
                            att.getParameters().add(PartStat.NEEDS_ACTION);

                            event.getProperties().add(att);
                            to.add(u.getEmail());
                        } else {
                            List<User> ul = identityManager.getUsersByGroup(instance.getPooledActor().getName());
                            for (User user : ul) {
                                Attendee att = new Attendee(URI.create("mailto:" + user.getEmail()));
                                att.getParameters().add(Role.REQ_PARTICIPANT);
                                att.getParameters().add(PartStat.NEEDS_ACTION);

                                event.getProperties().add(att);
                                to.add(user.getEmail());
                            }
                        }

                    } else if (tmpAtt.contains("group(")) {
                        // In this branch the text inside group( ) goes to getUsersByGroup as it
                        // stands, without a lookup by name.
                        List<User> ul = identityManager.getUsersByGroup(tmpAtt.replace("group(", "").replace(")", ""));
                        for (User user : ul) {
                            Attendee att = new Attendee(URI.create("mailto:" + user.getEmail()));
                            att.getParameters().add(Role.REQ_PARTICIPANT);
                            att.getParameters().add(PartStat.NEEDS_ACTION);

                            event.getProperties().add(att);
                            to.add(user.getEmail());
                        }
                    } else {
                        Attendee att = new Attendee(URI.create("mailto:" + tmpAtt));
                        att.getParameters().add(Role.REQ_PARTICIPANT);
                        att.getParameters().add(PartStat.NEEDS_ACTION);

                        event.getProperties().add(att);
                        to.add(tmpAtt);
                    }
                }
            }
        }

        // The calendar's single component, attached only after all attendees have been added.
        calendar.getComponents().add(event);

        // Prints the iCalendar text to standard output before mailing.
        System.out.println(calendar);

        // The substituted event name becomes part of the mail subject.
        sendMail(calendar, eventName, to, identityManager);

    }

    /**
     * Mail settings come from the current client's profile, converted to a DTO; its default
     * address is the sender.
     */
    private void sendMail(Calendar calendar, String eventName, ArrayList<String> to, IdentityManager identityManager) throws Exception {
        SystemConfigurationInterface clientProfile = identityManager.getCurrentClient().getClientProfile();
        ServerConfigDto serverConfigDto = DtoHelper.toDto(clientProfile);
        Session session = EmailHelper.createMailSession(serverConfigDto);
        MimeMessage message = new MimeMessage(session);

        message.setFrom(new InternetAddress(serverConfigDto.getDefaultEmail()));
        message.setSubject("Meeting Request: " + eventName);
        message.setText("");

        // Each collected string is added as a TO recipient. JavaMail parses the string as an
        // address list, so one entry may itself hold several comma-separated addresses.
        for (String att : to) {
            message.addRecipients(Message.RecipientType.TO, att);
        }

        // The only part is the calendar itself, with the text/calendar type whose method and
        // component parameters mark it as a meeting request. The empty text set earlier is
        // replaced by this multipart content.
        Multipart mp = new MimeMultipart("alternative");
        MimeBodyPart bp = new MimeBodyPart();
        bp.setHeader("Content-Class", "urn:content-classes:calendarmessage");
        bp.setHeader("Content-ID", "calendar_message");
        bp.setFileName("invite.ics");
        bp.setDataHandler(new DataHandler(new ByteArrayDataSource(calendarAsByteArray(calendar), "text/calendar; method=REQUEST; charset=UTF-8; component=VEVENT")));
        mp.addBodyPart(bp);
        message.setContent(mp);

        EmailHelper.sendEmailMessage(message);

    }
    
    /**
     * Serializes the calendar to bytes. The outputter validates the calendar first; a validation
     * failure is rethrown as HSSFUserException and a write failure as a plain Exception, both
     * keeping the cause.
     */
    private byte[] calendarAsByteArray(Calendar iCalendar) throws Exception {
        CalendarOutputter outputter;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            outputter = new CalendarOutputter();
            outputter.output(iCalendar, output);
            
            return output.toByteArray();

        } catch (ValidationException e) {
            throw new HSSFUserException("Could not validate iCalendar", e);
        } catch (IOException e) {
            throw new Exception("Could not write iCalendar to stream", e);
        }

    }

    /**
     * Bean accessors for fullTime, the only field exposed this way; when true, the event is built
     * with a start and no end.
     */
    public boolean isFullTime() {
        return fullTime;
    }

    public void setFullTime(boolean fullTime) {
        this.fullTime = fullTime;
    }

}
