/*
 * Stores one extra setting as its own row in LOOM_SYSCONFIG_PROPERTY. The row holds a text value
 * of up to 4000 characters and a many-to-one link to its SystemConfiguration. That link is the
 * owning side: setting it here is what ties the row to a configuration, and SystemConfiguration's
 * property set mirrors it when loaded. The two public constants hold property names as strings.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_SYSCONFIG_PROPERTY")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@XmlRootElement
public class SystemConfigurationProperty extends BasicEntityImpl {

  // ******************************************************************
  // CONSTANTS
  // ******************************************************************
  public final static String strPROPERTY_BPMALLOCATIONCLASS = "bpm_allocation_class";

  /**
   * Like strPROPERTY_BPMALLOCATIONCLASS, this is matched as an exact lowercase string with
   * underscores.
   */
  public final static String strPROPERTY_DMSALLOCATIONCLASS = "dms_allocation_class";

  private static final long  serialVersionUID               = 8883075022853980347L;
  // ******************************************************************
  // ATTRIBUTES
  // ******************************************************************
  private String             value;
  /**
   * The owning reference to the parent configuration. A null here leaves the row without a parent,
   * so it does not appear in any configuration's property set.
   */
  private SystemConfiguration     systemConfiguration;

  // ******************************************************************
  // GETTER AND SETTER
  // ******************************************************************

  @Column(length = 4000)
  @Label( de = "Wert", en="Value")
  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }


  /**
   * This side writes the foreign key, so setSystemConfiguration must be called before persisting
   * for the row to appear among the parent's eagerly loaded properties. For XML, the parent is
   * converted by Entity2StringXMLAdapter rather than written out as a full nested configuration.
   */
  @ManyToOne
  @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
  @Label(de = "System-Konfiguration", en="System configuration")
  public SystemConfiguration getSystemConfiguration()
  {
    return systemConfiguration;
  }

  public void setSystemConfiguration(SystemConfiguration systemConfiguration)
  {
    this.systemConfiguration = systemConfiguration;
  }

}
