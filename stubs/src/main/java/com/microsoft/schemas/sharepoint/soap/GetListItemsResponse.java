/*
 * The generated class also has getGetListItemsResult and setGetListItemsResult, and this stub has
 * neither.
 */
package com.microsoft.schemas.sharepoint.soap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated response wrapper of Lists.GetListItems; the result holds the listitems element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getListItemsResult" })
@XmlRootElement(name = "GetListItemsResponse")
public class GetListItemsResponse {

	@XmlElement(name = "GetListItemsResult")
	protected GetListItemsResult getListItemsResult;

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "content" })
	public static class GetListItemsResult {

		@XmlMixed
		@XmlAnyElement(lax = true)
		protected List<Object> content;

		public List<Object> getContent() {
			if (content == null) {
				content = new ArrayList<Object>();
			}
			return content;
		}
	}
}
