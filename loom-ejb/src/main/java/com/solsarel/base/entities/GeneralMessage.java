/*
 * A Document subtype for messages between two Identity records, stored with discriminator MESSAGE;
 * Email builds on it.
 */
package com.solsarel.base.entities;

import com.solsarel.dms.entities.Document;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@DiscriminatorValue("MESSAGE")
@XmlRootElement
public class GeneralMessage extends Document
{

	private static final long serialVersionUID = -1261245543387416418L;
	private Identity addressor;
	private Identity recipient;
	
	
    /**
     * Sender and recipient are many-to-one links, so one identity can appear on many messages; in
     * XML both are converted by Entity2StringXMLAdapter.
     */
    @ManyToOne
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Identity getAddressor() {
		return addressor;
	}
	public void setAddressor(Identity addressor) {
		this.addressor = addressor;
	}
    @ManyToOne
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Identity getRecipient() {
		return recipient;
	}
	public void setRecipient(Identity recipent) {
		this.recipient = recipent;
	}
	
	
	
}
