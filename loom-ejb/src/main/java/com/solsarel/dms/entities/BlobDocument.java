/*
 * Document entity typed on Blob, stored under discriminator value "LOB" in its parent's
 * inheritance mapping, adding no fields of its own.
 */
package com.solsarel.dms.entities;

import java.sql.Blob;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@DiscriminatorValue("LOB")
@XmlRootElement
public class BlobDocument extends Document<Blob> {

	private static final long serialVersionUID = 6331485578679994612L;

}
