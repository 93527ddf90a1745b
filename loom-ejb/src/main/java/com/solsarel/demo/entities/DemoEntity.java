/*
 * Entity stored in LOOM_DEMO with a number, a text and a many-to-one link to a Lookup. The @GUI
 * order and @Label annotations on its getters order and label its three properties, with the
 * lookup first.
 */
package com.solsarel.demo.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.entities.Lookup;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.portal.GUI;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * demo entity
 * 
 */
@Entity
@Table(name = "LOOM_DEMO")
@XmlRootElement
public class DemoEntity
	extends BasicEntityImpl
{

	private static final long serialVersionUID = 727570817469450903L;

	private Long demoNumber;

	private String demoText;
  
	private Lookup demoLookup;


  /**
   * Each row references at most one Lookup, and one Lookup may be shared by many rows.
   */
  @GUI(Order = 1)
  @Label(de = "DemoLookup", en = "DemoLookup")
  @ManyToOne
  public Lookup getDemoLookup()
  {
    return demoLookup;
  }

  public void setDemoLookup(Lookup demoLookup)
  {
    this.demoLookup=demoLookup;
  }





  @GUI(Order = 2)
	@Label(de = "demoNumber", en = "demoNumber")
	public Long getDemoNumber()
	{
		return demoNumber;
	}

	public void setDemoNumber(Long demoNumber)
	{
		this.demoNumber = demoNumber;
	}





  @GUI(Order = 3)
	@Label(de = "demoText", en = "demoText")
	public String getDemoText()
	{
		return this.demoText;
	}

	public void setDemoText(String demoText)
	{
		this.demoText = demoText;
	}

}
