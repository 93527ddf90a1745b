package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.exception.LoomMailException;
import com.solsarel.util.MailUtils;
import com.solsarel.util.VariablesHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.naming.NamingException;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

@Interceptors({ LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class,
		LoomInjection.class })
@WebService(name = "ProcessInstanceManager", targetNamespace = "http://www.vendor.example/ProcessInstanceManager", portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
public class ProcessInstanceManagerImpl implements ProcessInstanceManager
{

	private Log logger = LogFactory.getLog(getClass());
    @EJB
    private IdentityManager identityManager;
    @EJB
    private BlogManager blogManager;

	@Override
	@WebMethod(exclude = true)
	public void signalByMailReply(String userName, String password, Integer port, String host, String moveFolder, String pDName, String nodeNameRegExp,
	        String signalSuccessMail, String processVariable, String leavingTransition, String reasonRegExp)
	{
		Set<Message> readMessages = new HashSet<Message>();
		Set<Message> errorMessages = new HashSet<Message>();
		String listOfSignaledPI = ""; // ProcessInstances, die über das Mail-Benutzerkonto
																	// erreicht werden konnten.
		int countIgnoredMessages = 0; // unbearbeitete Mails
		String listOfErrorIDs = ""; // ProcessInstances, die über das Mail-Benutzerkonto
																// erreicht werden konnten. Mit Fehermeldung!
		logger.debug("SignalByMailReply: With Parameters: port: " + port + ", host: >" + host + "< Checking >" + userName
		        + "< for unread messages f\u00fcr PD:" + pDName + ". Moving succesfull messages to >" + moveFolder + "<.");
    	MailUtils mailUtils = new MailUtils(userName, password, port, host, identityManager.getCurrentClient());
		Message[] messages = null;
		boolean foundMails = false;
		try
		{

			mailUtils.connect();
			String inboxName = DefaultConfiguration.getPropertyValue("inbox-name-signal-by-mail-reply");
			if (StringUtils.isBlank(inboxName))
			{
				inboxName = "Inbox";
			}
			mailUtils.openFolder(inboxName);
			int unreadMessages = mailUtils.getUnreadMessageCount();

			logger.debug("SignalByMailReply: Unread messages: " + unreadMessages);
			int countTrys = 0;
			if (unreadMessages > 0)
			{
				foundMails = true;
				// Get the unread messages from the mail server
				messages = mailUtils.getUnreadMessages();
				int imapLimit;
				try
				{
					imapLimit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit",
					        "5"));
				}
				catch (Exception e)
				{
					imapLimit = 5;
				}
				String pIIdRegExp = "\\-+\\(([0-9]+)\\)\\-+";
				for (Message message : messages)
				{
					if (readMessages.size() + errorMessages.size() == imapLimit || countTrys > imapLimit * 10)
					{
						logger.debug("SignalByMailReply ended by readMessages=" + readMessages.size() + " and trys=" + countTrys);
						break; // for(Message message : messages)
					}

					boolean sendMailResponse = true;
					String subj = mailUtils.getSubject(message);
					String cont = mailUtils.getContent(message);
					logger.debug("SignalByMailReply: Subject: >" + subj + "<");
					logger.debug("SignalByMailReply: Content: >" + cont + "<");

					// Wenn die Process-Instance ermittelbar ist, dann ist alles Ok.
					boolean pIFound = false;
					ProcessInstance processInstance = null;
					Long pIId = null;
					try
					{
						pIId = Long.parseLong(findValueByPattern2(cont, pIIdRegExp, 1));
					}
					catch (NumberFormatException e) {}
					if (null == pIId)
					{
						try
						{
							pIId = Long.parseLong(findValueByPattern2(subj, pIIdRegExp, 1));
						}
						catch (NumberFormatException e)
						{
							logger.debug("SignalByMailReply: No PI-ID found in " + cont);
						}
					}
					ContextInstance contextInstance = null;
					if (null != pIId)
					{
						processInstance = findProcessInstanceByID(pIId);
						if (null == processInstance)
						{
							pIFound = false;
						}
						else
						{
							contextInstance = processInstance.getContextInstance();
							pIFound = true;
						}
					}
					// Wenn die Absenderadresse falsch ist, wird eine Fehlermail losgeschickt
					String emailFrom = message.getFrom()[0].toString();
					emailFrom = trimEmail(emailFrom);
					String mailTextAntwort = "";
					Map<String, String> varMap = new CaseInsensitiveMap();
					varMap.put("${emailFrom}", emailFrom);
					NodeInstance nodeInstance = null;
					if (!pIFound)
					{
						logger.debug("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
						        + " Keine Prozessinstanz gefunden. subject: " + subj + " mailFrom: " + emailFrom + " ID=" + pIId);
						mailTextAntwort = findMailtextForVariable("found-no-processinstance-for-signal-by-mail-reply", contextInstance,
						        varMap, "Hallo " + emailFrom
						                + ",\n\nkeine zugeh\u00f6rige Prozessinstanz gefunden, bitte antworten Sie auf die automatisch versandte E-Mail.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
						sendMailResponse = false;
						countIgnoredMessages++;
					}
					else
					{
						User user = findUserByEmailAndClient(emailFrom, identityManager.getCurrentClient().getName());
						if (user == null)
						{
							varMap.putAll(VariablesHelper.fillVariablesMap(processInstance));
							errorMessages.add(message);
							logger.debug("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr "
							        + userName
							        + " Ung\u00fcltige Absendeadresse. subject: "
							        + subj
							        + " mailFrom: "
							        + emailFrom);
							if (!mailUtils.getIsImap())
							{
								message.setFlag(Flags.Flag.DELETED, true);
							}
							if (listOfErrorIDs.length() > 0)
							{
								listOfErrorIDs += ",";
							}
							listOfErrorIDs += pIId;
							mailTextAntwort = findMailtextForVariable("no-tim-user-found-for-signal-by-mail-reply", contextInstance, varMap,
							        "Hallo " + emailFrom
							                + ",\n\nSie besitzen keinen T!M-Account und k\u00f6nnen deshalb keine T!M-Aufgaben erledigen.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
						}
						else
						{
							// Hier wird geprüft, das der passende Timer für die Instanz verwendet wird
							if (!processInstance.getProcessDefinition().getName().equals(pDName))
							{
								sendMailResponse = false;
								logger.debug("SignalByMailreply Das war keine Nachricht f\u00fcr diesen Timer: Timer ist f\u00fcr PD: >" + pDName
								        + "< die Instanz ist von der PD: >" + processInstance.getProcessDefinition().getName() + "<");
								countIgnoredMessages++;
								continue; // for(Message message : messages)
							}

							// Ein Timer-Instanz für eine bestimmte PD besteht auf einem bestimmten Mail-Account auf einem
							// Host bei einem bestimmten Namen.
							// Eine Nachricht kann anhand von ID und Entscheidungstext und von Absendeemailadresse
							// zugeordnet werden. Damit bestimmt die Absendeemailadrese den erlaubten Personenkreis der
							// auf die Instanz zugreifen darf.
							String nodeName = null;
							String transitionReply = "";
							String transition2Go = "";
							String leavingTransitionForThisNode = "";
							boolean foundTransition = false;
							if (StringUtils.isNotBlank(nodeNameRegExp))
							{
								nodeName = findValueByPattern2(cont, nodeNameRegExp, 1);
								if (StringUtils.isBlank(nodeName))
								{
									nodeName = findValueByPattern2(subj, nodeNameRegExp, 1);
								}
							}
							varMap.put("${userNameLast}", user.getNamelast());
							varMap.put("${userNameFirst}", user.getNamefirst());

							if (StringUtils.isNotBlank(nodeName))
							{
								varMap.put("${nodeName}", nodeName);
								if (processInstance.getProcessDefinition().getName().equals(pDName))
								{
									Token token = getTokenForNode(processInstance.getRootToken(), nodeName);
									if (null == token)
									{
										errorMessages.add(message);
										NodeInstance nodeInstTmp = null;
										String nodeEndDate = null;
										String nodeEndTime = null;
										for (NodeInstance ni : (Collection<NodeInstance>) processInstance.getNodeInstances())
										{
											if (nodeName.equals(ni.getName()))
											{
												DateFormat dfDate = new SimpleDateFormat("dd.MM.yyyy");
												DateFormat dfTime = new SimpleDateFormat("HH:mm");
												if (ni.getRealEnd() != null)
												{
													nodeEndDate = dfDate.format(ni.getRealEnd().getTime());
													nodeEndTime = dfTime.format(ni.getRealEnd().getTime());
													varMap.put("${nodeEndDate}", nodeEndDate);
													varMap.put("${nodeEndTime}", nodeEndTime);
												}
												nodeInstTmp = ni;
												break;
											}
										}
										if (nodeInstTmp == null)
										{
											varMap.putAll(VariablesHelper.fillVariablesMap(processInstance));
											errorMessages.add(message);
											logger.warn("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr " + userName
											        + " Keinen Nodename gefunden. Betreff: " + subj + " mailFrom: " + emailFrom + " PIID:"
											        + pIId + " gesucht mit: " + nodeName);
											mailTextAntwort = findMailtextForVariable("found-no-node-for-signal-by-mail-reply", contextInstance,
											        varMap, "Hallo " + user.getNamefirst() + " " + user.getNamelast()
											                + ",\n\nIhre Entscheidungsmail war nicht vollst\u00e4ndig. Bitte antworten Sie auf die automatisch versandte E-Mail.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
											if (!mailUtils.getIsImap())
											{
												message.setFlag(Flags.Flag.DELETED, true);
											}
											if (listOfErrorIDs.length() > 0)
											{
												listOfErrorIDs += ",";
											}
											listOfErrorIDs += pIId;
										}
										else
										{
											varMap.putAll(VariablesHelper.fillVariablesMap(nodeInstTmp));
											User lastUser = findUserByEmailAndClient((String) contextInstance.getVariable(nodeInstTmp
											        .getName() + "-lastActor"), identityManager.getCurrentClient().getName());
											if (null == lastUser)
											{
												for (TaskInstance taskInstTmp : nodeInstTmp.getTaskInstances())
												{
													if (taskInstTmp.getActor() != null)
													{
														lastUser = taskInstTmp.getActor();
														break;
													}
												}
											}
											String defaultText = "";
											if (null != lastUser)
											{
												varMap.put("${lastUserNameLast}", lastUser.getNamelast());
												varMap.put("${lastUserNameFirst}", lastUser.getNamefirst());
												defaultText = "Hallo " + user.getNamefirst() + " " + user.getNamelast()
												        + ",\n\ndie Entscheidung zu der Aktivit\u00e4t \"" + nodeInstTmp.getName()
												        + "\" wurde bereits von " + lastUser.getNamelast() + ", " + lastUser.getNamefirst()
												        + " am " + nodeEndDate + " um " + nodeEndTime + " erledigt.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System";
											}
											else
											{
												defaultText = "Hallo " + user.getNamefirst() + " " + user.getNamelast()
												        + ",\n\ndie Entscheidung zu der Aktivit\u00e4t \"" + nodeInstTmp.getName()
												        + "\" wurde bereits am " + nodeEndDate + " um " + nodeEndTime
												        + " erledigt.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System";
											}
											mailTextAntwort = findMailtextForVariable("signal-done-for-signal-by-mail-reply", contextInstance,
											        varMap, defaultText);
											logger.debug("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr " + userName
											        + " Decision alredy made. subject: " + subj + " mailFrom: " + emailFrom + " for PI: "
											        + pIId);
											if (!mailUtils.getIsImap())
											{
												message.setFlag(Flags.Flag.DELETED, true);
											}
											if (listOfErrorIDs.length() > 0)
											{
												listOfErrorIDs += ",";
											}
											listOfErrorIDs += pIId;
										}
									}
									else
									{
										nodeInstance = token.getNodeInstance();
										if (null != nodeInstance)
										{
											DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											String currentDateTime = df.format(Calendar.getInstance().getTime());
											String note = "Decision by E-Mail\nFrom: " + emailFrom + "\nAt: " + currentDateTime
											        + "\nSubject: " + subj + "\nContent:\n" + cont;
											BlogArticle notiz = blogManager.createBlogArticle(NodeInstance.class, nodeInstance.getId());
											notiz.setContent(note);
											varMap.putAll(VariablesHelper.fillVariablesMap(nodeInstance));
											boolean actorFound = false;
											User actor = null;
											actorFound = findIfUserIsActorOfNodeInstance(emailFrom, nodeInstance, user, actorFound, actor);
											if (!actorFound)
											{
												errorMessages.add(message);
												logger.debug("SignalByMailReply: Fehler beim Abarbeiten der Mails f\u00fcr " + userName
												        + " User nicht Actor der Task. subject: " + subj + " Absendeadresse: " + emailFrom
												        + " User=" + user);
												mailTextAntwort = findMailtextForVariable("user-not-actor-for-signal-by-mail-reply", contextInstance,
												        varMap, "Hallo " + user.getNamefirst() + " " + user.getNamelast()
												                + ",\n\nSie sind nicht f\u00fcr die Aufgabe zust\u00e4ndig und haben daher kein Recht, die Aufgabe zu erledigen.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
												if (!mailUtils.getIsImap())
												{
													message.setFlag(Flags.Flag.DELETED, true);
												}
												if (listOfErrorIDs.length() > 0)
												{
													listOfErrorIDs += ",";
												}
												listOfErrorIDs += pIId;
											}
											else
											{
												// Jetzt wird entweder die Entscheidung über die Alternativen der zum
												// Entscheidungsknoten
												// ausgehenden Transitionen vorgenommen (falls es mehrere Transitionen gibt)
												// oder automatisch der einzige ausgehende Pfad beschritten.
												leavingTransitionForThisNode = nodeInstance.getDefaultLeavingTransition().getName();
												List<Transition> leavingTransitions = ((Node) token.getNode().getLeavingNodes().get(0))
												        .getLeavingTransitions();
												if (leavingTransitions.size() == 1)
												{
													transition2Go = leavingTransitions.get(0).getName();
													foundTransition = true;
												}
												transitionReply = findValueByPattern2(cont, "\\-+\\[(.*)\\]\\-+", 1);

												if (StringUtils.isBlank(transitionReply))
												{
													transitionReply = cont.split("\n")[0].trim();
												}
												if (StringUtils.isNotBlank(transitionReply))
												{
													transition2Go = findTransition(leavingTransition, transitionReply);
													for (Transition transition : leavingTransitions)
													{
														if (transition.getName().equalsIgnoreCase(transition2Go))
														{
															foundTransition = true;
															break;
														}
													}
												}
												if (foundTransition)
												{
													// Alle Tasks des Knotens dem antwortenden Benutzer zuweisen.
													for (TaskInstance task : nodeInstance.getTaskInstances())
													{
														task.setActor(user);
													}
													note = "Decision by E-Mail\nFrom: " + emailFrom + "\nAt: " + currentDateTime + "\nSubject: " + subj
													        + "\nContent:\n" + cont;
													contextInstance.setVariable(StringUtils.replace(nodeName, " ", "-")
													        + "-answer_successful", findValueByPattern2(cont, reasonRegExp, 1));
													contextInstance.setVariable(nodeInstance.getName() + "-lastActor", user.getEmail());
													contextInstance.setVariable(nodeInstance.getName() + "-signalDateTime", currentDateTime);
													String signalReturn = setProcessVariableAndSignalProcessInstanceByTransitionName(pIId,
													        processVariable, transition2Go, nodeName, leavingTransitionForThisNode);
													if (!isTrue(signalSuccessMail))
													{
														sendMailResponse = false;
													}
													if (signalReturn.contains("wurde erfolgreich weitergeleitet"))
													{
														mailTextAntwort = findMailtextForVariable("signal-successful-signal-by-mail-reply",
														        contextInstance, varMap, "Hallo " + user.getNamefirst() + " "
														                + user.getNamelast() + ",\n\ndas Weiterleiten der Aktivit\u00e4t \""
														                + nodeInstance.getName() + "\" der Instanz: \""
														                + processInstance.getName()
														                + "\" war erfolgreich.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
														readMessages.add(message);
														if (listOfSignaledPI.length() > 0)
														{
															listOfSignaledPI += ",";
														}
														listOfSignaledPI += pIId;
													}
													else
													{
														mailTextAntwort = findMailtextForVariable("signal-failed-pi-ended-response",
														        contextInstance, varMap, "Hallo " + user.getNamefirst() + " "
														                + user.getNamelast() + ",\n\ndas Weiterleiten der Aktivit\u00e4t \""
														                + nodeInstance.getName() + "\" der Instanz: \""
														                + processInstance.getName()
														                + "\" war nicht erfolgreich. " + signalReturn
														                + "\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
														errorMessages.add(message);
														if (listOfErrorIDs.length() > 0)
														{
															listOfErrorIDs += ",";
														}
														listOfErrorIDs += pIId;
													}
													if (mailUtils.getIsImap())
													{
														message.setFlag(Flags.Flag.DELETED, true);
													}
												}
												else
												{
													errorMessages.add(message);

													logger.debug("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
													        + " No Transition found for Node. subject: " + subj + " mailFrom: " + emailFrom
													        + " FirstLine: >" + transitionReply + "< PIID:" + pIId);
													mailTextAntwort = findMailtextForVariable("found-no-transition-for-signal-by-mail-reply",
													        contextInstance, varMap, "Hallo " + user.getNamefirst() + " "
													                + user.getNamelast()
													                + ",\n\nbitte antworten Sie in der ersten Zeile mit einer g\u00fcltigen Entscheidung auf die E-Mail, damit der Prozess die Entscheidung verarbeiten kann.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
													if (!mailUtils.getIsImap())
													{
														message.setFlag(Flags.Flag.DELETED, true);
													}
													if (listOfErrorIDs.length() > 0)
													{
														listOfErrorIDs += ",";
													}
													listOfErrorIDs += pIId;
												}
											}
										}
									}
								}
								else
								{
									sendMailResponse = false;
									logger.debug("SignalByMailreply Das war keine Nachricht f\u00fcr diesen Timer: Timer ist f\u00fcr PD: >" + pDName
									        + "< die Instanz ist von der PD: >" + processInstance.getProcessDefinition().getName() + "<");
									countIgnoredMessages++;
								}
							}
							else
							{
								varMap.putAll(VariablesHelper.fillVariablesMap(processInstance));
								errorMessages.add(message);

								logger.debug("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
								        + " Keinen Nodename gefunden. Betreff: " + subj + " mailFrom: " + emailFrom + " PIID:" + pIId);
								mailTextAntwort = findMailtextForVariable("found-no-node-for-signal-by-mail-reply", contextInstance, varMap,
								        "Hallo " + user.getNamefirst() + " " + user.getNamelast()
								                + ",\n\nIhre Entscheidungsmail war nicht vollst\u00e4ndig. Bitte antworten Sie auf die automatisch versandte E-Mail.\n\nMit freundlichen Gr\u00fc\u00dfen\nIhr T!M-System");
								if (!mailUtils.getIsImap())
								{
									sendMailResponse = false;
								}
								if (listOfErrorIDs.length() > 0)
								{
									listOfErrorIDs += ",";
								}
								listOfErrorIDs += pIId;
							}
						}
					}
					if (sendMailResponse)
					{
						String[] mailTo = new String[1];
						mailTo[0] = emailFrom;
						if (StringUtils.isBlank(mailTextAntwort))
						{
							mailTextAntwort = "### No Mailtext found for Reply ###";
						}
						try
						{
							sendMailReply(subj, mailTextAntwort + "\n\n---------------------\nOriginal E-Mail:\n\n" + cont,
							        identityManager, mailTo, trimEmail(message.getAllRecipients()[0].toString()), processInstance);
						}
						catch (JMSException e)
						{
							logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
							        + " coudn't send ResponseEmail.", e);
						}
						catch (NamingException e)
						{
							logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName
							        + " coudn't send ResponseEmail.", e);
						}
					}

					countTrys++;
				}
			}
		}
		catch (MessagingException me)
		{
			logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName, me);
		}
		catch (LoomMailException lmu)
		{
			logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName, lmu);
		}
		catch (IOException ioe)
		{
			logger.warn("SignalByMailReply: Fehler beim abarbeiten der Mails f\u00fcr " + userName, ioe);
		}
		finally
		{
			if (foundMails && (readMessages.size() > 0 || errorMessages.size() > 0))
			{
				try
				{
					// The successfully read messages are set as read
					mailUtils.setMessagesAsRead(readMessages.toArray(new Message[0]));
				}
				catch (MessagingException me)
				{
					logger.warn("SignalByMailReply Error setting mail messages to read/deleted");
				}
				try
				{
					if (!errorMessages.isEmpty())
					{
						// The messages with errors are moved to the error directory
						mailUtils.moveMessagesToFolder(errorMessages, "errorMessages");
					}
				}
				catch (MessagingException me2)
				{
					logger.warn("SignalByMailReply Error moving mails to Folder: " + moveFolder, me2);
				}
				try
				{
					// The successfully read messages are moved if a target folder is given.
					if (StringUtils.isNotBlank(moveFolder))
					{
						mailUtils.moveMessagesToFolder(readMessages, moveFolder);
					}
				}
				catch (MessagingException me2)
				{
					logger.warn("SignalByMailReply Error moving mails to Folder: " + moveFolder, me2);
				}
			}
			if (foundMails)
			{
				List<Message> mailsNotForThisTimer = new ArrayList<Message>();
				mailsNotForThisTimer.addAll(Arrays.asList(messages));
				mailsNotForThisTimer.removeAll(readMessages);
				mailsNotForThisTimer.removeAll(errorMessages);
				if (mailsNotForThisTimer.size() > 0)
				{
					try
					{

						// The messages not relevant for this timer are set back to unread
						mailUtils.setMessagesAsUnread(mailsNotForThisTimer.toArray(new Message[0]));
						logger.debug("SignalByMailReply Found " + mailsNotForThisTimer.size() + " Mails not for this Timer. Setting as unread.");
					}
					catch (MessagingException me)
					{
						logger.warn("SignalByMailReply Error setting mail messages to unread");
					}
				}
			}
			try
			{
				mailUtils.closeFolder();
			}
			catch (Exception e)
			{
				logger.debug(e);
			}
			try
			{
				mailUtils.disconnect();
			}
			catch (Exception e)
			{
				logger.debug(e);
			}
			if (foundMails)
			{
				int sizeListSignaledPI = listOfSignaledPI.split(",").length; // Anzahl der erfolgreich weitergeleiteten
																																				// Process-Instances
				if (listOfSignaledPI.length() < 1)
				{
					sizeListSignaledPI = 0;
				}
				String listSignaled = sizeListSignaledPI > 0 ? ", matched " + sizeListSignaledPI + "[ID: " + listOfSignaledPI + "],"
				        : "";
				String errorMessage = "";
				if (errorMessages != null && errorMessages.size() > 0)
				{
					int lengthListErrorIDs = listOfErrorIDs.split(",").length;
					if (listOfErrorIDs.length() < 1)
					{
						lengthListErrorIDs = 0;
					}
					errorMessage = " Message(s) with Error(s): [ID: " + listOfErrorIDs + "] total: " + lengthListErrorIDs;
				}
				logger.info("Total " + messages.length + " e-mail(s) found" + listSignaled + " ignoring " + countIgnoredMessages + "."
				        + errorMessage);
			}
			else
			{
				logger.debug("SignalByMailreply No Messages found for  With Parameters: port: " + port + ", host: >" + host
				        + "< Checking >" + userName + "< for unread messages f\u00fcr PD:" + pDName + ".");
			}
		}
	}

}
