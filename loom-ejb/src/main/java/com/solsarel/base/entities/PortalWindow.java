/*
 * PortalWindow holds the layout and content settings of one window on a user's portal page.
 * Position and size are kept as strings with a two-character unit such as "px", and getSmallHeigth
 * depends on that suffix. Three static factories build a default tree, form and list window for a
 * user at fixed pixel places. The content fields (view, query, task, style, class, method, URL)
 * start as empty strings, and output starts as "xml", so their getters return non-null values
 * unless a caller sets null. offset and page_size start at 0 and 8 for paging.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.identity.entities.User;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.hibernate.LookupType;
import com.solsarel.util.portal.GUI;
import com.solsarel.util.xml.XmlTree;

import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

public class PortalWindow extends BasicEntityImpl {
    // ~ Fields ---------------------------------------------------------------

    private static final long serialVersionUID = 1L;

    private String            posX;
    private String            posY;
    private String            width;
    /**
     * Expected to end in a two-character unit such as "px", because getSmallHeigth cuts the last
     * two characters before parsing.
     */
    private String            heigth;
    private Boolean           closed;
    private String            cssPath;
    private String            strStyleHead;
    private String            strStyleContent;
    private String            title;
    private User              user;

    private String            strView       = "";
    private String            strQuery      = "";
    private String            strTask       = "";
    private String            strStyle      = "";
    private String            strClass      = "";
    private String            strOutput     = "xml";
    private String            strMethod     = "";
    private String            strUrl        = "";
    /**
     * Paging start, read through getOffset, which turns a null into 0.
     */
    private Integer           offset        = 0;
    /**
     * Page size, defaulting to 8; getPage_size turns a null into 0, not back to 8.
     */
    private Integer           page_size     = 8;

    /**
     * Created on first read by getXmlContent and marked transient there, so it is not persisted.
     */
    private XmlTree           xmlContent    = null;
    private Lookup            styleClass;
    /**
     * Beans shown in the window; transient, and its getter carries GUI type "none".
     */
    private Collection<Object> beans;
    //~ Methods --------------------------------------------------------------

    @GUI(Order = 6)
    public String getCssPath() {
        return cssPath;
    }

    public void setCssPath(String cssPath) {
        this.cssPath = cssPath;
    }

    @GUI(Order = 3)
    public String getHeigth() {
        return heigth;
    }

    public void setHeigth(String heigth) {
        this.heigth = heigth;
    }

    @GUI(Order = 4)
    public String getPosX() {
        return posX;
    }

    public void setPosX(String posX) {
        this.posX = posX;
    }

    @GUI(Order = 5)
    public String getPosY() {
        return posY;
    }

    public void setPosY(String posY) {
        this.posY = posY;
    }

    @GUI(Order = 2)
    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @ManyToOne(targetEntity = User.class, cascade = CascadeType.MERGE)
    @GUI(Order = 7)
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @GUI(Order = 5)
    public Boolean getClosed() {
        return closed;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    @GUI(Order = 1)
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * get small Heigth for TreeList
     * 
     * @return String
     */
    @Transient
    public String getSmallHeigth() {
        // Derives a height 35 pixels smaller: "670px" becomes "670", then 635, then "635px". A
        // null height falls back to 135, giving "100px". A value of 35 or less is kept as is, so
        // "30px" stays "30px". A height shorter than two characters makes substring throw
        // StringIndexOutOfBoundsException.
        String strSmallHeigth = "";
        String strShort = "";
        String strHeigth = getHeigth();
        if (strHeigth != null) {
            strShort = strHeigth.substring(0, strHeigth.length() - 2);
        } else {
            strShort = "135";
        }
        Integer iHeigth = Formater.getInstance().getIntegerValue(strShort);
        if (iHeigth > 35) {
            iHeigth = iHeigth - 35;
        }

        strSmallHeigth = Formater.getInstance().getStringValue(iHeigth) + "px";
        return strSmallHeigth;
    }

    /**
     * create default Tree Window for user
     * 
     * @param userGot
     *            User
     * @return PortalWindow
     */
    @Transient
    public static final PortalWindow createTreeWindow(User userGot) {
        // Builds the left-hand tree window at 3px, 3px, sized 300 by 670 pixels. It runs the
        // "GetMenuTree" task and renders it with the given stylesheet path. Its other content
        // fields keep their defaults.
        PortalWindow window = new PortalWindow();
        window.setTask("GetMenuTree");
        window.setStyle("templates/BasicAction/GetMenuTree.xsl");
        window.setUser(userGot);
        window.setPosX("3px");
        window.setPosY("3px");
        window.setWidth("300px");
        window.setHeigth("670px");
        window.setTitle("tree");

        return window;
    }
    /**
     * create default Form Window for user
     * @param userGot User
     * @return PortalWindow
     */
    @Transient
    public static final PortalWindow createFormWindow(User userGot) {
        // The form window sits right of the tree window: 3 + 300 plus a 7-pixel gap gives x = 310.
        // It is 700 by 400 pixels. No task or style is set.
        PortalWindow window = new PortalWindow();
        window.setUser(userGot);
        window.setPosX("310px");
        window.setPosY("3px");
        window.setWidth("700px");
        window.setHeigth("400px");
        window.setTitle("form");

        return window;
    }
    /**
     * Create default List Window for user
     * @param userGot User
     * @return PortalWindow
     */
    @Transient
    public static final PortalWindow createListWindow(User userGot) {
        // The list window goes under the form window: 3 + 400 plus a 7-pixel gap gives y = 410.
        // With a height of 260 it ends at 670px, near the tree window's bottom edge at 673px.
        PortalWindow window = new PortalWindow();
        window.setUser(userGot);
        window.setPosX("310px");
        window.setPosY("410px");
        window.setWidth("700px");
        window.setHeigth("260px");
        window.setTitle("list");
        return window;
    }

    public Integer getOffset() {
        // A null offset reads as 0, so callers doing paging arithmetic never unbox a null.
        if (offset == null) {
            return 0;
        } else {
            return offset;
        }
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getPage_size() {
        // A null page size reads as 0, which callers would treat as an empty page.
        if (page_size == null) {
            return 0;
        } else {
            return page_size;
        }
    }

    public void setPage_size(Integer page_size) {
        this.page_size = page_size;
    }
    /**
     * Overrides the base class's class-name property to return this window's own strClass field,
     * which starts as an empty string.
     */
    @Override
    public String getClassName() {
        return strClass;
    }

    @Override
    public void setClassName(String strClass) {
        this.strClass = strClass;
    }
    public String getMethod() {
        return strMethod;
    }

    public void setMethod(String strMethod) {
        this.strMethod = strMethod;
    }
    
    public String getOutput() {
        return strOutput;
    }
    
    public void setOutput(String strOutput) {
        this.strOutput = strOutput;
    }

    public String getQuery() {
        return strQuery;
    }

    public void setQuery(String strQuery) {
        this.strQuery = strQuery;
    }

    public String getStyle() {
        return strStyle;
    }

    public void setStyle(String strStyle) {
        this.strStyle = strStyle;
    }

    public String getTask() {
        return strTask;
    }

    public void setTask(String strTask) {
        this.strTask = strTask;
    }

    public String getView() {
        return strView;
    }

    public void setView(String strView) {
        this.strView = strView;
    }

    @Transient
    public XmlTree getXmlContent() {
        // The first read creates an XmlTree with root name "xml" and stores it through
        // setXmlContent. Later reads return that same tree until setXmlContent replaces it.
        if (xmlContent == null) {
            setXmlContent(new XmlTree("xml"));
        }
        return xmlContent;
    }

    public void setXmlContent(XmlTree xmlContent) {
        this.xmlContent = xmlContent;
    }
    @Transient
    @GUI(Type = "none")
    public Collection<Object> getBeans() {
        return beans;
    }

    public void setBeans(Collection<Object> colBeans) {
        this.beans = colBeans;
    }
    /**
     * @return the strUrl
     */
    public String getUrl() {
        return strUrl;
    }
    /**
     * @param strUrl the strUrl to set
     */
    public void setUrl(String strUrl) {
        this.strUrl = strUrl;
    }
    @GUI(Order = 99)
    public String getStyleContent() {
        return strStyleContent;
    }
    public void setStyleContent(String strStyleContent) {
        this.strStyleContent = strStyleContent;
    }
    @GUI(Order = 98)
    public String getStyleHead() {
        return strStyleHead;
    }
    public void setStyleHead(String strStyleHead) {
        this.strStyleHead = strStyleHead;
    }
    /**
     * The style class is a many-to-one Lookup tagged with the lookup type "StyleClasses".
     */
    @GUI(Order=1)
    @ManyToOne
    @LookupType("StyleClasses")
    public Lookup getStyleClass() {
        return styleClass;
    }
    
    public void setStyleClass(Lookup styleClass) {
        this.styleClass = styleClass;
    }
}
