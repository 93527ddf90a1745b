package com.solsarel.modeller.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A model of the modeller; its elements point to it through ModelElement.model.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_MODEL")
@XmlRootElement
public class Model extends BasicEntityImpl
{

	private static final long serialVersionUID = -4415730473425916310L;

}
