/*
 * Client entity stored as a row of the single-table identity hierarchy with discriminator CLIENT,
 * extending IdentityComposite so it can act as a parent node. It adds per-client references to a
 * company, a calendar profile, a client profile, a guest user and a resource folder. It also
 * exposes a computed property that reads available languages from DefaultConfiguration. The XML,
 * JSON and fetch settings decide what leaves the server and when: the calendar profile, guest user
 * and resource folder are left out of XML, the folder is also left out of JSON, and the profile is
 * emitted only in adapter form.
 */
package com.solsarel.identity.entities;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.entities.Company;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.resource.entities.ResourceFolder;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@DiscriminatorValue(value = "CLIENT")
@XmlRootElement
public class Client extends IdentityComposite {

	private static final long serialVersionUID = 2157984744411210307L;

	public static final String strSUPER_CLIENT_NAME = "super";

	private CalendarProfil calendarProfil;

	private Company company;

	/**
	 * The field is named profile, but the annotated accessors are getClientProfile and
	 * setClientProfile, so the mapped property name follows the accessors.
	 */
	private ClientProfile profile;

	private User guestUser;

	private ResourceFolder resourceFolder;

	@OneToOne
	@Label(de = "Firma", en = "Company")
	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	/**
	 * Left out of XML output, so a calendar profile sent in XML is not bound back onto the client.
	 */
	@ManyToOne
	@XmlTransient
	@Label(de = "Kalender-Profil", en = "Calendar profile")
	public CalendarProfil getCalendarProfil() {
		return calendarProfil;
	}

        public void setCalendarProfil(CalendarProfil calendarProfil) {
                this.calendarProfil = calendarProfil;
        }

        /**
         * @return the ClientProfile
         */
        @OneToOne(fetch=FetchType.EAGER)
        @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
        @Label(de = "Profil", en = "Profile")
        public ClientProfile getClientProfile() {

            return profile;
        }

        /**
         * @param clientProfile
         *            the ClientProfile to set
         */
        public void setClientProfile(ClientProfile clientProfile) {
                this.profile = clientProfile;
        }

        @ManyToOne
        @XmlTransient
        @Label(de = "Gastbenutzer", en = "Guest user")
        public User getGuestUser() {
                return guestUser;
        }

        public void setGuestUser(User guestUser) {
                this.guestUser = guestUser;
        }
        
         /**
         * returns the available languages from the configuration (the setter has no effect)
         * @return DefaultConfiguration.getPropertyValue("available-languages")
         */
        @Transient
        public String getAvailableLanguages() {
            return  DefaultConfiguration.getPropertyValue("available-languages");
        }
        
        /**
         * Exists only so the property has a setter for bean-style writers, and the value passed in
         * is discarded.
         */
        public void setAvailableLanguages(String availableLanguages) {
            // intentionally empty
        }

        /**
         * Lazy and ignored by both Jackson and JAXB, so serializing a client neither emits the
         * folder nor forces it to load.
         */
        @OneToOne(fetch=FetchType.LAZY)
        @JsonIgnore
        @XmlTransient
        public ResourceFolder getResourceFolder() {
            return resourceFolder;
        }

        public void setResourceFolder(ResourceFolder resourceFolder) {
            this.resourceFolder = resourceFolder;
        }

}
