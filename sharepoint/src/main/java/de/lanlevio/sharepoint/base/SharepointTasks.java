package de.lanlevio.sharepoint.base;

import com.microsoft.schemas.sharepoint.soap.CopyErrorCode;
import com.microsoft.schemas.sharepoint.soap.CopyResult;
import com.microsoft.schemas.sharepoint.soap.CopyResultCollection;
import com.microsoft.schemas.sharepoint.soap.CopySoap;
import com.microsoft.schemas.sharepoint.soap.DestinationUrlCollection;
import com.microsoft.schemas.sharepoint.soap.FieldInformation;
import com.microsoft.schemas.sharepoint.soap.FieldInformationCollection;
import com.microsoft.schemas.sharepoint.soap.FieldType;
import com.microsoft.schemas.sharepoint.soap.GetListItems;
import com.microsoft.schemas.sharepoint.soap.GetListItemsResponse;
import com.microsoft.schemas.sharepoint.soap.ListsSoap;
import com.microsoft.schemas.sharepoint.soap.UpdateListItems;
import com.microsoft.schemas.sharepoint.soap.UpdateListItemsResponse;

import de.lanlevio.sharepoint.dto.ItemDto;
import de.lanlevio.sharepoint.dto.UploadStatusDto;
import de.lanlevio.sharepoint.xml.BatchOpt;
import de.lanlevio.sharepoint.xml.QueryOpt;
import de.lanlevio.sharepoint.xml.ResultHelper;

import java.net.Authenticator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

/**
 * This class is the main entry to the Sharepoint operations. Contained methods support download, upload, checkin,
 * checkout, folder creation, deletion and fetching the list of available Items in the Sharepoint Service, uses xml
 * toolbox for processing and creating Sharepoint XML elements.
 */
public class SharepointTasks {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String BASE_URL = "url";
    public static final String LIST = "list";

    public static final String UID = "uid";

    private static SharepointTasks instance;

    /**
     * Installs a JVM-wide default Authenticator. This affects every HTTP connection in the
     * process, not only SharePoint calls.
     */
    private SharepointTasks() {
        // enable authenticator by default
        SimpleAuthenticator authenticator = new SimpleAuthenticator(PropertiesHelper.getInstance()
                .getProperty(USERNAME), PropertiesHelper.getInstance().getProperty(PASSWORD));
        Authenticator.setDefault(authenticator);
    }

    /**
     * Execute getListItems on the "lists" endpoint using the query options built with QueryOpt. This function will
     * search the given folder of the configured list for items.
     * 
     * @param folder
     *            the sharepoint folder to search
     * @param limit
     *            the maximum number of rows to return
     * 
     * @return List<ItemDto> a list of found items
     * @throws java.lang.Exception
     *             accessing sharepoint or during xml parsing
     */
    public List<ItemDto> getItems(String folder, int limit) throws Exception {
        ListsSoap listsStub = StubHelper.createListsStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        // Empty view name and webID and null query and viewFields leave the choice of view and web
        // to the service. Only the folder and list given through QueryOpt narrow the result.
        String viewName = "";
        String webID = "";
        GetListItems.ViewFields viewFields = null;
        GetListItems.Query query = null;
        QueryOpt quOpt = new QueryOpt(PropertiesHelper.getInstance().getProperty(LIST), folder);
        GetListItems.QueryOptions queryOptions = new GetListItems.QueryOptions();
        Object docObj = (Object) quOpt.getRootDocument().getDocumentElement();
        // QueryOpt's DOM root element is passed as raw XML content.
        queryOptions.getContent().add(0, docObj);
        GetListItemsResponse.GetListItemsResult result = listsStub.getListItems(PropertiesHelper.getInstance()
                .getProperty(LIST), viewName, query, viewFields, limit + "", queryOptions, webID);
        // Only the first content node of the response is parsed.
        return ResultHelper.parseItemsInListResult(result.getContent().get(0));
    }

    /**
     * Create Folder via updatelistitems web service.
     * 
     * @param folder
     * @return List<ItemDto> newly created folder
     * @throws java.lang.Exception
     *             accessing sharepoint or during xml parsing
     */
    public List<ItemDto> createFolder(String folder) throws Exception {
        ListsSoap listsStub = StubHelper.createListsStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        // Characters in this set become "_". For example, "a/b:c" becomes "a/b_c". "/" is kept, so
        // "<PD name>/<PI name>" creates the folder inside its parent.
        String fName = folder.replaceAll("[~#%&*{}:<>?|\"]", "_");
        Map<String, String> items = new HashMap<String, String>();
        // "new" asks the service to create an item, and FSObjType 1 marks it as a folder rather
        // than a file.
        items.put("ID", "new");
        items.put("FSObjType", "1");
        items.put("BaseName", fName);
        BatchOpt batchOpt = new BatchOpt("New");
        batchOpt.createListItem(items);
        UpdateListItems.Updates updates = new UpdateListItems.Updates();
        Object docObj = (Object) batchOpt.getRootDocument().getDocumentElement();
        updates.getContent().add(0, docObj);
        UpdateListItemsResponse.UpdateListItemsResult result = listsStub.updateListItems(PropertiesHelper
                .getInstance().getProperty(LIST), updates);
        return ResultHelper.parseItemsInListResult(result.getContent().get(0));
    }

    /**
     * delete a document
     * 
     * @param id
     *            sharepoint specific id for the document
     * @param filename
     *            the filename of the document to be deleted
     * @param folder
     *            the sharepoint folder which hosts the document
     * @return List<ItemDto> the result of the delete operation
     */
    public List<ItemDto> deleteDocument(Long id, String filename, String folder) throws Exception {
        ListsSoap listsStub = StubHelper.createListsStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        Map<String, String> items = new HashMap<String, String>();
        // The delete batch names the item both by ID and by its full FileRef URL. A null id
        // becomes the text "null".
        items.put("ID", id + "");
        items.put("FileRef", buildFullFilePath(filename, folder));
        BatchOpt batchOpt = new BatchOpt("Delete");
        batchOpt.createListItem(items);
        UpdateListItems.Updates updates = new UpdateListItems.Updates();
        Object docObj = (Object) batchOpt.getRootDocument().getDocumentElement();
        updates.getContent().add(0, docObj);
        UpdateListItemsResponse.UpdateListItemsResult result = listsStub.updateListItems(PropertiesHelper
                .getInstance().getProperty(LIST), updates);
        return ResultHelper.parseItemsInListResult(result.getContent().get(0));
    }

    /**
     * upload document with comment via checkout/checkin cycle
     * 
     * @param filename
     *            the filename of the document to be uploaded
     * @param folder
     *            the sharepoint folder which hosts the document
     * @param content
     *            the byte content of the document to be uploaded
     * @param comment
     *            the comment to be set in sharepoint, if comment is set document will be checked out and checked in
     *            after the upload.
     * @param uid
     *            the unique id stored in the uid field of the document
     * @return UploadStatusDto the sharepoint return status, gives feedback about success or failure
     */
    public UploadStatusDto uploadDocument(String filename, String folder, byte[] content, String comment, long uid)
            throws Exception {
        CopySoap copySoap = StubHelper.createCopyStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        // This set also replaces "+", unlike createFolder.
        String fName = filename.replaceAll("[~#%&*{}/:<>?|\"+]", "_");

        // cut filename to maximum length of 128
        if (fName.length() > 128) {
            // extract file extension
            int rPos = fName.lastIndexOf(".");
            if (rPos < 0) {
                rPos = fName.length();
            }
            // substract __ to be inserted between file name and extension and extension length
            int lPos = 128 - fName.substring(rPos).length() - 2;
            String cutName = fName.substring(0, lPos) + "__" + fName.substring(rPos);
            fName = cutName;
        }

        DestinationUrlCollection destinationUrlCollection = new DestinationUrlCollection();
        destinationUrlCollection.getString().add(buildFullFilePath(fName, folder));

        // set the uid as metadata field of the document

        FieldInformationCollection fields = new FieldInformationCollection();
        FieldInformation uidFieldInformation = new FieldInformation();
        // The field's display name is read from the "uid" property, so the target list must have a
        // numeric column with that name.
        uidFieldInformation.setDisplayName(PropertiesHelper.getInstance().getProperty(UID));
        uidFieldInformation.setType(FieldType.NUMBER);
        uidFieldInformation.setValue(String.valueOf(uid));
        fields.getFieldInformation().add(uidFieldInformation);

        CopyResultCollection results = new CopyResultCollection();
        Holder<CopyResultCollection> resultHolder = new Holder<CopyResultCollection>(results);
        Holder<Long> longHolder = new Holder<Long>(-1L);
        // fName is sent as the source URL argument and is also built into the single destination
        // URL.
        copySoap.copyIntoItems(fName, destinationUrlCollection, fields, content, longHolder, resultHolder);

        UploadStatusDto dto = new UploadStatusDto();
        // With more than one destination result, the last one wins for destination, message and
        // code. Success stays true once any result succeeds. A null error code would throw here.
        for (CopyResult copyResult : resultHolder.value.getCopyResult()) {
            dto.setDestination(copyResult.getDestinationUrl());
            dto.setErrorMessage(copyResult.getErrorMessage());
            dto.setErrorCode(copyResult.getErrorCode().toString());
            if (copyResult.getErrorCode() == CopyErrorCode.SUCCESS) {
                dto.setSuccess(true);
            }

        }
        // comment must not be null. An empty comment skips the checkout/checkin cycle. If checkout
        // returns false, the upload is still reported as successful.
        if (dto.isSuccess() && !comment.isEmpty()) {
            if (checkOutDocument(fName, folder)) {
                checkInDocument(fName, folder, comment);
            }
        }
        return dto;
    }

    /**
     * download document
     * 
     * @param filename
     *            the filename of the document to be downloaded
     * @param folder
     *            the sharepoint folder which hosts the document
     * @return byte[] the byte content of the document to be downloaded
     */
    public byte[] downloadDocument(String filename, String folder) throws Exception {
        CopySoap copySoap = StubHelper.createCopyStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        // Raw holders. Only the file contents are read, and the cast assumes the service filled
        // them with a byte array.
        Holder fieldInfoArray = new Holder();
        Holder cResultArray = new Holder();
        Holder fileContents = new Holder();
        String src = buildFullFilePath(filename, folder);
        copySoap.getItem(src, cResultArray, fieldInfoArray, fileContents);

        return (byte[]) fileContents.value;
    }

    /**
     * checkin a document
     * 
     * @param filename
     *            the filename of the document to be checked in
     * @param folder
     *            the sharepoint folder which hosts the document
     * @param comment
     *            the comment to be set in sharepoint
     * @return boolean operation success
     */
    public boolean checkInDocument(String filename, String folder, String comment) throws Exception {
        ListsSoap listsStub = StubHelper.createListsStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        // Check-in type code passed through to the service as a string.
        String checkinType = "2";
        return listsStub.checkInFile(buildFullFilePath(filename, folder), comment, checkinType);

    }

    /**
     * checkout a document
     * 
     * @param filename
     *            the filename of the document to be checked out
     * @param folder
     *            the sharepoint folder which hosts the document
     * @return boolean operation success
     */
    public boolean checkOutDocument(String filename, String folder) throws Exception {
        ListsSoap listsStub = StubHelper.createListsStub(PropertiesHelper.getInstance().getProperty(USERNAME),
                PropertiesHelper.getInstance().getProperty(PASSWORD), PropertiesHelper.getInstance().getProperty(
                        BASE_URL));
        // An empty lastModified is passed as-is.
        String checkoutToLocal = "true";
        String lastModified = "";
        return listsStub.checkOutFile(buildFullFilePath(filename, folder), checkoutToLocal, lastModified);
    }

    /**
     * Gives base URL/list/folder/filename with no encoding. An empty folder leaves a double slash.
     */
    private String buildFullFilePath(String filename, String folder) {
        return PropertiesHelper.getInstance().getProperty(BASE_URL) + "/"
                + PropertiesHelper.getInstance().getProperty(LIST) + "/" + folder + "/" + filename;
    }

    /**
     * Same unsynchronized lazy singleton as PropertiesHelper. Authenticator.setDefault runs when
     * the first instance is built.
     */
    public static SharepointTasks getInstance() {
        if (instance == null) {
            instance = new SharepointTasks();
        }
        return instance;
    }

}
