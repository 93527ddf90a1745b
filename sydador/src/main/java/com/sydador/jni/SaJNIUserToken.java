/*
 * Identifies a logged-in session. The broker IP, port and numeric token are fixed by the
 * constructor and have no setters, while the tenant, user name and user type are set afterwards.
 * Until their setters run, mandant and username are null and usertype is 0.
 */
package com.sydador.jni;

import java.io.Serializable;

public class SaJNIUserToken implements Serializable
{

  private static final long serialVersionUID = -8663836106773544981L;

  private String brokerIP;

  private int brokerPort;

  private long token;

  /**
   * Held as a String here, whereas SaEventFilter carries the tenant as an int.
   */
  private String mandant;

  private String username;

  private int usertype;

  public SaJNIUserToken(String brIP, int brPort, long uToken)
  {
    this.brokerIP = brIP;
    this.brokerPort = brPort;
    this.token = uToken;
  }

  public final String getMandant()
  {
    return this.mandant;
  }

  public final void setMandant(String value)
  {
    this.mandant = value;
  }

  public final String getUsername()
  {
    return this.username;
  }

  public final void setUsername(String value)
  {
    this.username = value;
  }

  public final int getUsertype()
  {
    return this.usertype;
  }

  public final void setUsertype(int value)
  {
    this.usertype = value;
  }

  public final String getBrokerIP()
  {
    return this.brokerIP;
  }

  public final int getBrokerPort()
  {
    return this.brokerPort;
  }

  public final long getToken()
  {
    return this.token;
  }

}
