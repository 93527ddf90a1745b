/*
 * Kind of ModelElement stored in the same table, told apart by CLASS value S; adds no fields.
 */
package com.solsarel.modeller.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@DiscriminatorValue("S")
@XmlRootElement
public class ModelShape extends ModelElement
{

	private static final long serialVersionUID = 4795735111993412910L;

}
