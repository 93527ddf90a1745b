package stubs.sharepoint;

import com.microsoft.schemas.sharepoint.soap.GetListItems;
import com.microsoft.schemas.sharepoint.soap.GetListItemsResponse;
import com.microsoft.schemas.sharepoint.soap.ListsSoap;
import com.microsoft.schemas.sharepoint.soap.UpdateListItems;
import com.microsoft.schemas.sharepoint.soap.UpdateListItemsResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.sharepoint.SharepointServer.Item;

/**
 * Stand-in for SharePoint's Lists.asmx on the one library of a {@link SharepointServer}: GetListItems of
 * a folder, UpdateListItems (New folder, Delete), CheckOutFile and CheckInFile.
 */
@WebService(serviceName = "Lists", portName = "ListsSoap", targetNamespace = ListsSoap.NS,
		endpointInterface = "com.microsoft.schemas.sharepoint.soap.ListsSoap")
public class ListsEndpoint implements ListsSoap {

	private final SharepointServer store;

	@Resource
	private WebServiceContext context;

	public ListsEndpoint(SharepointServer store) {
		this.store = store;
	}

	String user() {
		return SharepointServer.user(context);
	}

	private void checkList(String listName) {
		if (!store.isList(listName)) {
			throw new WebServiceException("List does not exist: " + listName);
		}
	}

	/**
	 * Only the Folder query option and rowLimit are used. The view name, CAML query, view fields
	 * and web ID are ignored, unlike SharePoint, which filters, sorts and chooses columns by them.
	 */
	@Override
	public GetListItemsResponse.GetListItemsResult getListItems(String listName, String viewName,
			GetListItems.Query query, GetListItems.ViewFields viewFields, String rowLimit,
			GetListItems.QueryOptions queryOptions, String webID) {
		checkList(listName);
		String folder = "";
		Element folderElement = queryOptions == null ? null
				: SharepointServer.findElement(queryOptions.getContent(), "Folder");
		if (folderElement != null) {
			folder = folderElement.getTextContent().trim();
			folder = folder.regionMatches(true, 0, listName + "/", 0, listName.length() + 1)
					? folder.substring(listName.length() + 1) : folder;
			folder = folder.replaceAll("/+", "/").replaceAll("^/|/$", "");
		}
		int limit = rowLimit == null || rowLimit.isEmpty() ? 100 : Integer.parseInt(rowLimit);
		Document doc = SharepointServer.newDocument();
		Element listItems = doc.createElementNS(ListsSoap.NS, "listitems");
		listItems.setAttribute("xmlns:rs", SharepointServer.ROWSET_NS);
		listItems.setAttribute("xmlns:z", SharepointServer.ROW_NS);
		Element data = doc.createElementNS(SharepointServer.ROWSET_NS, "rs:data");
		List<Item> rows = store.children(folder, limit);
		data.setAttribute("ItemCount", String.valueOf(rows.size()));
		for (Item item : rows) {
			data.appendChild(store.row(doc, item));
		}
		listItems.appendChild(data);
		doc.appendChild(listItems);
		GetListItemsResponse.GetListItemsResult result = new GetListItemsResponse.GetListItemsResult();
		result.getContent().add(listItems);
		return result;
	}

	@Override
	public UpdateListItemsResponse.UpdateListItemsResult updateListItems(String listName,
			UpdateListItems.Updates updates) {
		checkList(listName);
		Element batch = SharepointServer.findElement(updates.getContent(), "Batch");
		if (batch == null) {
			throw new WebServiceException("No Batch element in the updates");
		}
		Document doc = SharepointServer.newDocument();
		Element results = doc.createElementNS(ListsSoap.NS, "Results");
		results.setAttribute("xmlns:z", SharepointServer.ROW_NS);
		doc.appendChild(results);
		for (Element method : SharepointServer.childElements(batch, "Method")) {
			Map<String, String> fields = new HashMap<String, String>();
			for (Element field : SharepointServer.childElements(method, "Field")) {
				fields.put(field.getAttribute("Name"), field.getTextContent());
			}
			String cmd = method.getAttribute("Cmd");
			Element result = doc.createElementNS(ListsSoap.NS, "Result");
			result.setAttribute("ID", method.getAttribute("ID") + "," + cmd);
			String error = null;
			Item row = null;
			// Only folder creation (New with FSObjType 1) and Delete by ID are handled. SharePoint
			// also accepts Update, Moderate and New for ordinary items, and here these all end in
			// error 0x80070057.
			if ("New".equalsIgnoreCase(cmd) && "1".equals(fields.get("FSObjType"))) {
				String path = fields.get("BaseName") == null ? "" : fields.get("BaseName").replaceAll("^/|/$", "");
				String parent = SharepointServer.parentOf(path);
				if (path.isEmpty() || !store.isFolder(parent)) {
					error = "0x80070003\tThe folder " + parent + " does not exist.";
				} else if (store.find(path) != null) {
					error = "0x8107090d\tA file or folder with the name " + path + " already exists.";
				} else {
					row = store.add(path, true, user());
				}
			} else if ("Delete".equalsIgnoreCase(cmd)) {
				Item item = fields.get("ID") == null || !fields.get("ID").matches("\\d+") ? null
						: store.findById(Long.parseLong(fields.get("ID")));
				if (item == null) {
					error = "0x81020016\tItem does not exist. It may have been deleted by another user.";
				} else if (item.checkedOutBy != null && !item.checkedOutBy.equals(user())) {
					error = "0x81020027\tThe file is checked out by " + item.checkedOutBy + ".";
				} else {
					store.remove(item);
				}
			} else {
				error = "0x80070057\tCommand " + cmd + " is not supported.";
			}
			Element code = doc.createElementNS(ListsSoap.NS, "ErrorCode");
			code.setTextContent(error == null ? "0x00000000" : error.split("\t")[0]);
			result.appendChild(code);
			if (error != null) {
				Element text = doc.createElementNS(ListsSoap.NS, "ErrorText");
				text.setTextContent(error.split("\t")[1]);
				result.appendChild(text);
			}
			if (row != null) {
				result.appendChild(store.row(doc, row));
			}
			results.appendChild(result);
		}
		UpdateListItemsResponse.UpdateListItemsResult res = new UpdateListItemsResponse.UpdateListItemsResult();
		res.getContent().add(results);
		return res;
	}

	private Item file(String pageUrl) {
		Item item = store.find(store.relativePath(pageUrl));
		return item == null || item.folder ? null : item;
	}

	@Override
	public boolean checkOutFile(String pageUrl, String checkoutToLocal, String lastmodified) {
		synchronized (store) {
			Item item = file(pageUrl);
			if (item == null || (item.checkedOutBy != null && !item.checkedOutBy.equals(user()))) {
				return false;
			}
			item.checkedOutBy = user();
			return true;
		}
	}

	/** CheckinType 0 is a minor, 1 a major and 2 an overwriting check-in that keeps the version. */
	@Override
	public boolean checkInFile(String pageUrl, String comment, String checkinType) {
		synchronized (store) {
			Item item = file(pageUrl);
			if (item == null || !user().equals(item.checkedOutBy)) {
				return false;
			}
			if ("0".equals(checkinType)) {
				item.minor++;
			} else if ("1".equals(checkinType)) {
				item.major++;
				item.minor = 0;
			}
			item.checkedOutBy = null;
			item.comment = comment;
			item.editor = user();
			item.modified = new Date();
			return true;
		}
	}
}
