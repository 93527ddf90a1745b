/*
 * Holds the settings of one email account: its address, login name and password, and its SMTP and
 * POP hosts and ports, with GUI orders that set the form sequence. It carries no JPA annotations
 * of its own.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.portal.GUI;

public class EmailAccount extends BasicEntityImpl {

	private static final long serialVersionUID = 8424637004377590163L;

	private String emailAddress;
	private String userName;
	private String password;
	private String hostSmtp;
	private String hostPop;
	/**
	 * Ports are Integer, so an unset port stays null instead of 0.
	 */
	private Integer portSmtp;
	private Integer portPop;
	
	@GUI(Order=1)
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailLine) {
		this.emailAddress = emailLine;
	}
	/**
	 * The form places the POP host and port at orders 4 and 5, before the SMTP host and port at 6
	 * and 7.
	 */
	@GUI(Order=4)
	public String getHostPop() {
		return hostPop;
	}
	public void setHostPop(String hostPop) {
		this.hostPop = hostPop;
	}
	@GUI(Order=6)
	public String getHostSmtp() {
		return hostSmtp;
	}
	public void setHostSmtp(String hostSmtp) {
		this.hostSmtp = hostSmtp;
	}
	@GUI(Order=3)
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	@GUI(Order=5)
	public Integer getPortPop() {
		return portPop;
	}
	public void setPortPop(Integer portPop) {
		this.portPop = portPop;
	}
	@GUI(Order=7)
	public Integer getPortSmtp() {
		return portSmtp;
	}
	public void setPortSmtp(Integer portSmtp) {
		this.portSmtp = portSmtp;
	}
	@GUI(Order=2)
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
}
