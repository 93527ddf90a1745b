/*
 * An email message stored in the Document hierarchy with discriminator E; it adds a headline and a
 * body to GeneralMessage's addressor and recipient.
 */
package com.solsarel.base.entities;

import com.solsarel.util.portal.GUI;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@DiscriminatorValue("E")
@XmlRootElement
public class Email extends GeneralMessage
{

	private static final long serialVersionUID = 5082528649575912518L;

	private String headLine;
	private String message;
    

    
    /**
     * In forms the headline comes first and the message body second.
     */
    @GUI(Order=1)
	public String getHeadLine() {
		return headLine;
	}
	public void setHeadLine(String headLine) {
		this.headLine = headLine;
	}
	@GUI(Order=2)
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}
