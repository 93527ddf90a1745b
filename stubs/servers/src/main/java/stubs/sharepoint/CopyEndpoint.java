/*
 * CopyIntoItems ignores the source URL here, so no link back to the source is stored, unlike
 * SharePoint, which records the source URL on the copied item.
 */
package stubs.sharepoint;

import com.microsoft.schemas.sharepoint.soap.CopyErrorCode;
import com.microsoft.schemas.sharepoint.soap.CopyResult;
import com.microsoft.schemas.sharepoint.soap.CopyResultCollection;
import com.microsoft.schemas.sharepoint.soap.CopySoap;
import com.microsoft.schemas.sharepoint.soap.DestinationUrlCollection;
import com.microsoft.schemas.sharepoint.soap.FieldInformation;
import com.microsoft.schemas.sharepoint.soap.FieldInformationCollection;
import com.microsoft.schemas.sharepoint.soap.FieldType;
import com.microsoft.schemas.sharepoint.soap.ListsSoap;

import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;

import stubs.sharepoint.SharepointServer.Item;

/**
 * Stand-in for SharePoint's Copy.asmx on the library of a {@link SharepointServer}: CopyIntoItems stores
 * a file with its field values into an existing folder, GetItem gives them back.
 */
@WebService(serviceName = "Copy", portName = "CopySoap", targetNamespace = ListsSoap.NS,
		endpointInterface = "com.microsoft.schemas.sharepoint.soap.CopySoap")
public class CopyEndpoint implements CopySoap {

	private final SharepointServer store;

	@Resource
	private WebServiceContext context;

	public CopyEndpoint(SharepointServer store) {
		this.store = store;
	}

	@Override
	public void copyIntoItems(String sourceUrl, DestinationUrlCollection destinationUrls,
			FieldInformationCollection fields, byte[] stream, Holder<Long> copyIntoItemsResult,
			Holder<CopyResultCollection> results) {
		String user = SharepointServer.user(context);
		results.value = new CopyResultCollection();
		synchronized (store) {
			for (String url : destinationUrls.getString()) {
				CopyResult result = new CopyResult();
				result.setDestinationUrl(url);
				String path = store.relativePath(url);
				Item item = store.find(path);
				if (path == null || path.isEmpty() || !store.isFolder(SharepointServer.parentOf(path))
						|| (item != null && item.folder)) {
					result.setErrorCode(CopyErrorCode.DESTINATION_INVALID);
					result.setErrorMessage("The destination " + url + " is not a file in an existing folder.");
				} else if (item != null && item.checkedOutBy != null && !item.checkedOutBy.equals(user)) {
					result.setErrorCode(CopyErrorCode.DESTINATION_CHECKED_OUT);
					result.setErrorMessage("The file is checked out by " + item.checkedOutBy + ".");
				} else {
					if (item == null) {
						item = store.add(path, false, user);
					} else {
						item.major++;
						item.minor = 0;
					}
					item.content = stream == null ? new byte[0] : stream;
					item.editor = user;
					item.modified = new Date();
					if (fields != null) {
						for (FieldInformation field : fields.getFieldInformation()) {
							item.fields.put(field.getDisplayName(), field.getValue());
						}
					}
					result.setErrorCode(CopyErrorCode.SUCCESS);
				}
				results.value.getCopyResult().add(result);
			}
		}
		copyIntoItemsResult.value = 0L;
	}

	@Override
	public void getItem(String url, Holder<Long> getItemResult, Holder<FieldInformationCollection> fields,
			Holder<byte[]> stream) {
		synchronized (store) {
			Item item = store.find(store.relativePath(url));
			if (item == null || item.folder) {
				throw new WebServiceException("File not found: " + url);
			}
			fields.value = new FieldInformationCollection();
			for (Map.Entry<String, String> field : item.fields.entrySet()) {
				FieldInformation info = new FieldInformation();
				info.setDisplayName(field.getKey());
				info.setValue(field.getValue());
				// The type is guessed from the stored value, and text made only of digits, dots
				// and a leading minus counts as Number. SharePoint instead reports each field's
				// defined column type, and it also returns its built-in fields, while this stub
				// gives back only the values saved by CopyIntoItems.
				info.setType(field.getValue() != null && field.getValue().matches("-?[\\d.]+") ? FieldType.NUMBER
						: FieldType.TEXT);
				fields.value.getFieldInformation().add(info);
			}
			stream.value = item.content;
			getItemResult.value = 0L;
		}
	}
}
