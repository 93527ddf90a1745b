/*
 * Builds an RSS document as an XmlTree. A lazily created channel element collects channel
 * properties and one item element per entry, and toXML wraps that channel in an rss root with a
 * version attribute. The constructors turn process-engine entities into items: a title derived
 * from the entity and its process, a description cut to the configured max-mail-description
 * length, the client's name as author and the entity id as guid. Channel setters append child
 * elements and getters read the last matching one, while image properties are attributes of a
 * single image child.
 */
package com.solsarel.util.xml;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.formating.Formater;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class RSSFeed {

    /**
     * Tag names of the root, channel, image, item and author elements.
     */
    public static final String strTAG_ROOT = "rss";
    public static final String strTAG_CHANNEL = "channel";
    public static final String strTAG_IMAGE = "image";
    public static final String strTAG_ITEM = "item";
    public static final String strTAG_AUTOR = "autor";

    public static final String strATTRIBUTE_VERSION = "version";
    public static final String strATTRIBUTE_TITLE = "title";
    public static final String strATTRIBUTE_LINK = "link";
    public static final String strATTRIBUTE_DESCRIPTION = "description";
    public static final String strATTRIBUTE_LANGUAGE = "language";
    public static final String strATTRIBUTE_COPYRIGHT = "copyright";
    public static final String strATTRIBUTE_PUBDATE = "pubDate";
    public static final String strATTRIBUTE_URL = "url";
    public static final String strATTRIBUTE_TTL = "ttl";
    public static final String strATTRIBUTE_GUID = "guid";

    public static final String strRSS_VERSION = "2.0";

    /**
     * Created on the first getChannel call unless set earlier; every item and every channel
     * property becomes a child of it.
     */
    private XmlTree channel;
    private List<XmlTree> items;

    public RSSFeed() {
    }

    /**
     * Builds a single item with an empty description. The title is the bare entity name, not the
     * process-prefixed form that getEntityName builds.
     */
    public RSSFeed(BasicEntity entity, String strLink) {
        this();
        Long id = entity.getId();
        String strTitle = entity.getName();
        String strDescription = "";
        String strAutor = entity.getClient().getName();
        addItem(id, strTitle, strDescription, strLink, strAutor);
    }

    /**
     * Adds one item per entity, all with the same link, in the collection's iteration order. For a
     * task or process instance with a description, the text is cut to at most max-mail-description
     * characters. With a limit of 100, a 40-character description is kept whole and a
     * 250-character one keeps its first 100. The configuration value is parsed as an integer at
     * each use, so it must hold one.
     */
    public RSSFeed(Collection<BasicEntity> entityGot, String strLink) {
        this();
        int i = 1;
        for (BasicEntity entity : entityGot) {
            Long id = entity.getId();
            String strTitle = getEntityName(entity);
            String strDescription = "";
            String strAutor = entity.getClient().getName();
            if (TaskInstance.class.isAssignableFrom(entity.getClass()) && ((TaskInstance) entity).getDescription() != null) {
                strDescription = ((TaskInstance) entity).getDescription()
                        .substring(0, Integer.parseInt(DefaultConfiguration
                                .getPropertyValue("max-mail-description")) > ((TaskInstance) entity)
                                .getDescription().length() ? ((TaskInstance) entity)
                                .getDescription().length()
                                : Integer.parseInt(DefaultConfiguration
                                        .getPropertyValue("max-mail-description")));
            }
            if (ProcessInstance.class.isAssignableFrom(entity.getClass()) && ((ProcessInstance) entity).getDescription() != null) {
                strDescription = ((ProcessInstance) entity).getDescription()
                        .substring(0, Integer.parseInt(DefaultConfiguration
                                .getPropertyValue("max-mail-description")) > ((ProcessInstance) entity)
                                .getDescription().length() ? ((ProcessInstance) entity)
                                .getDescription().length()
                                : Integer.parseInt(DefaultConfiguration
                                        .getPropertyValue("max-mail-description")));
            }
            addItem(id, strTitle, strDescription, strLink, strAutor);
            i++;
        }
    }

    /**
     * Works like the collection constructor, but each entity takes its own link from the map
     * value. The description defaults to the title rather than being empty when the entity has
     * none. Item order follows the map's key-set iteration.
     */
    public RSSFeed(Map<BasicEntity, String> links) {
        this();
        int i = 1;
        for (BasicEntity entity : links.keySet()) {
            Long id = entity.getId();
            String strTitle = getEntityName(entity);
            String strDescription = strTitle;
            String strAutor = entity.getClient().getName();
            if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
                if (((TaskInstance) entity).getDescription() != null) {
                    strDescription = ((TaskInstance) entity).getDescription()
                            .substring(0, Integer.parseInt(DefaultConfiguration
                                    .getPropertyValue("max-mail-description")) > ((TaskInstance) entity)
                                    .getDescription().length() ? ((TaskInstance) entity)
                                    .getDescription().length()
                                    : Integer.parseInt(DefaultConfiguration
                                            .getPropertyValue("max-mail-description")));
                }
            }
            if (ProcessInstance.class.isAssignableFrom(entity.getClass())) {
                if (((ProcessInstance) entity).getDescription() != null) {
                    strDescription = ((ProcessInstance) entity).getDescription()
                            .substring(
                                    0,
                                    Integer.parseInt(DefaultConfiguration.getPropertyValue("max-mail-description")) > ((ProcessInstance) entity)
                                            .getDescription().length() ? ((ProcessInstance) entity)
                                            .getDescription().length() : Integer
                                            .parseInt(DefaultConfiguration.getPropertyValue("max-mail-description")));
                }
            }
            addItem(id, strTitle, strDescription, links.get(entity), strAutor);
            i++;
        }
    }

    /**
     * Tasks and node instances get their process instance's name in parentheses as a prefix. For
     * example, a task Approve in process Order gives "(Order) Approve". Other entities use their
     * plain name, and a null entity gives an empty string.
     */
    private String getEntityName(BasicEntity basicEntityGot) {
        String strName = "";
        if (basicEntityGot != null) {
            if (TaskInstance.class.isAssignableFrom(basicEntityGot.getClass())) {
                strName = "("
                        + ((TaskInstance) basicEntityGot).getProcessInstance()
                                .getName() + ")";
                strName = strName + " " + basicEntityGot.getName();
            } else if (NodeInstance.class
                    .isAssignableFrom(basicEntityGot.getClass())) {
                strName = "("
                        + ((NodeInstance) basicEntityGot).getProcessInstance()
                                .getName() + ")";
                strName = strName + " " + basicEntityGot.getName();
            } else {
                strName = basicEntityGot.getName();
            }
        }
        return strName;
    }

    /**
     * Returns the channel's first image child, or creates and appends one when there is none. So
     * even the image getters add an empty image element to a feed that lacks one.
     */
    public final XmlTree getImage() {
        XmlTree xmlImage = getChannel().getChilds(strTAG_IMAGE).isEmpty() ? null
                : getChannel().getChilds(strTAG_IMAGE).get(0);
        if (xmlImage == null) {
            xmlImage = new XmlTree(strTAG_IMAGE);
            getChannel().addChild(xmlImage);
        }
        return xmlImage;
    }

    public final XmlTree getChannel() {
        if (channel == null) {
            channel = new XmlTree(strTAG_CHANNEL);
        }
        return channel;
    }

    public final void setChannel(XmlTree channel) {
        this.channel = channel;
    }

    /**
     * The channel setters add child elements, so the getters read the data of the last child with
     * that tag, the one the latest setter call added; null when there is none.
     */
    private String getChannelData(String strTag) {
        List<XmlTree> childs = getChannel().getChilds(strTag);
        return childs.isEmpty() ? null : childs.get(childs.size() - 1).getDataAsString();
    }

    public final String getCopyright() {
        return getChannelData(RSSFeed.strATTRIBUTE_COPYRIGHT);
    }

    public final void setCopyright(String copyright) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_COPYRIGHT);
        xml.setData(copyright);
        getChannel().addChild(xml);
    }

    public final String getDescription() {
        return getChannelData(RSSFeed.strATTRIBUTE_DESCRIPTION);
    }

    public final void setDescription(String description) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_DESCRIPTION);
        xml.setData(description);
        getChannel().addChild(xml);
    }

    public final String getImage_link() {
        return getImage().getAttributeAsString(RSSFeed.strATTRIBUTE_LINK);
    }

    public final void setImage_link(String image_link) {
        getImage().setAttribute(RSSFeed.strATTRIBUTE_LINK, image_link);
    }

    public final String getImage_title() {
        return getImage().getAttributeAsString(RSSFeed.strATTRIBUTE_TITLE);
    }

    public final void setImage_title(String image_title) {
        getImage().setAttribute(RSSFeed.strATTRIBUTE_TITLE, image_title);
    }

    public final String getImage_url() {
        return getImage().getAttributeAsString(RSSFeed.strATTRIBUTE_URL);
    }

    public final void setImage_url(String image_url) {
        getImage().setAttribute(RSSFeed.strATTRIBUTE_URL, image_url);
    }

    public final String getLanguage() {
        return getChannelData(RSSFeed.strATTRIBUTE_LANGUAGE);
    }

    /**
     * The Locale itself is stored as element data, and getLanguage reads it back through
     * getDataAsString.
     */
    public final void setLanguage(Locale language) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_LANGUAGE);
        xml.setData(language);
        getChannel().addChild(xml);
    }

    public final String getLink() {
        return getChannelData(RSSFeed.strATTRIBUTE_LINK);
    }

    public final void setLink(String link) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_LINK);
        xml.setData(link);
        getChannel().addChild(xml);
    }

    public final String getPubDate() {
        return getChannelData(RSSFeed.strATTRIBUTE_PUBDATE);
    }

    /**
     * Written with Date.toGMTString, which renders the instant in GMT as day, abbreviated month,
     * year and time. getPubDate returns that text, not a Calendar.
     */
    public final void setPubDate(Calendar pubDate) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_PUBDATE);
        xml.setData(pubDate.getTime().toGMTString());
        getChannel().addChild(xml);
    }

    public final String getTitle() {
        return getChannelData(RSSFeed.strATTRIBUTE_TITLE);
    }

    public final void setTitle(String title) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_TITLE);
        xml.setData(title);
        getChannel().addChild(xml);
    }

    /**
     * Reads the last ttl element's text and converts it with Formater, the same helper setTTL uses
     * to write it.
     */
    public final Long getTTL() {
        return Formater.getInstance()
                .getLongValue(getChannelData(RSSFeed.strATTRIBUTE_TTL));
    }

    public final void setTTL(Long value) {
        XmlTree xml = new XmlTree(RSSFeed.strATTRIBUTE_TTL);
        xml.setData(Formater.getInstance().getStringValue(value));
        getChannel().addChild(xml);
    }

    /**
     * This version lives on the channel element and is separate from the version attribute that
     * toXML puts on the rss root.
     */
    public final String getVersion() {
        return getChannel().getAttributeAsString(RSSFeed.strATTRIBUTE_VERSION);
    }

    public final void setVersion(String version) {
        getChannel().setAttribute(RSSFeed.strATTRIBUTE_VERSION,
                version);
    }

    public final List<XmlTree> getItems() {
        return items;
    }

    /**
     * Item children are written in this order: title, description, link, autor, guid. The guid
     * element carries the id argument.
     */
    public final void addItem(Long guidGot, String strTitleGot,
            String strDescriptionGot, String strLinkGot, String strAutorGot) {
        XmlTree xmlItem = new XmlTree(RSSFeed.strTAG_ITEM);
        XmlTree xmlTitle = new XmlTree(RSSFeed.strATTRIBUTE_TITLE);
        xmlTitle.setData(strTitleGot);
        xmlItem.addChild(xmlTitle);
        XmlTree xmlDescription = new XmlTree(RSSFeed.strATTRIBUTE_DESCRIPTION);
        xmlDescription.setData(strDescriptionGot);
        xmlItem.addChild(xmlDescription);
        XmlTree xmlLink = new XmlTree(RSSFeed.strATTRIBUTE_LINK);
        xmlLink.setData(strLinkGot);
        xmlItem.addChild(xmlLink);
        XmlTree xmlAutor = new XmlTree(RSSFeed.strTAG_AUTOR);
        xmlAutor.setData(strAutorGot);
        xmlItem.addChild(xmlAutor);
        XmlTree xmlGUIID = new XmlTree(RSSFeed.strATTRIBUTE_GUID);
        xmlGUIID.setData(guidGot);
        xmlItem.addChild(xmlGUIID);
        addItem(xmlItem);
    }

    /**
     * Items go into the channel alongside its other children, so their output position follows the
     * order of these calls relative to the channel setters.
     */
    public final void addItem(XmlTree xmlItemGot) {
        getChannel().addChild(xmlItemGot);
    }

    /**
     * Uses RSS version 2.0 for the root element.
     */
    public final XmlTree toXML() {
        return toXML(strRSS_VERSION);
    }

    /**
     * Builds a new rss root on each call, sets its version attribute to the argument and adds the
     * channel as its only child.
     */
    public final XmlTree toXML(String strVersionGot) {
        XmlTree xmlRSS = new XmlTree(RSSFeed.strTAG_ROOT);
        xmlRSS.setAttribute(RSSFeed.strATTRIBUTE_VERSION, strVersionGot);
        xmlRSS.addChild(getChannel());
        return xmlRSS;
    }

    /**
     * Serialises toXML(), so the written root always carries version 2.0, whatever setVersion
     * stored on the channel.
     */
    public final void writeTo(OutputStream osGot) throws IOException {
        toXML().writeTo(osGot);
    }
}
