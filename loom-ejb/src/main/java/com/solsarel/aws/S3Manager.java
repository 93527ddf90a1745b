package com.solsarel.aws;

import com.amazonaws.services.s3.model.Tag;
import com.solsarel.identity.entities.Client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Generic S3-Connector used for storage and deletion of files on any given S3 bucket.
 * 
 *
 */
public interface S3Manager {

    /**
     * Download file from S3 bucket using the default configuration (no client).
     * See {@link #downloadObjectAsFile(String, File, Client)} for parameter description.
     */
    void downloadObjectAsFile(String path, File targetFile) throws IOException;

    /**
     * Downloads a file from S3 to the target-file. 
     * <p>Note that the {@code path} may not represent a directory but uses a slash ({@code /}) as directory-structure delimiter.
	 * 
	 * @param path
	 * 		Relative path to the file to be downloaded from the specified bucket.
	 * @param targetFile
	 * 		Target-file to be written.
	 * @param client
	 * 		client information to be used in {@link AwsConfigDto}.
	 * @exception IOException
	 * 		if any IO exception occurs during download, file I/O.
     */
    void downloadObjectAsFile(String path, File targetFile, Client client) throws IOException;

    /**
     * Download file from S3 bucket using the default configuration (no client).
     * See {@link #downloadObjectAsStream(String, Client)} for parameter description.
     */
    InputStream downloadObjectAsStream(String path);

    /**
     * Downloads a file from S3 as InputStream.
     * <p>Note that the {@code path} may not represent a directory but uses a slash ({@code /}) as directory-structure delimiter.
     *
	 * @param path
	 * 		Relative path to the file to be downloaded from the specified bucket.
	 * @param client
	 * 		client information to be used in {@link AwsConfigDto}.
	 * @return the content stream of the object
	 */
    InputStream downloadObjectAsStream(String path, Client client);

    /**
     * Downloads a file from S3 as byte-array using the default configuration (no client).
     * <p>
     * See {@link #downloadObjectAsByteArray(String, Client)} for detailed description.
     * </p>
     * @param path    absolute path, with folders, seperated by slashes of the file. No leading slash.
     * @return the content of the object stored under the given key
     * @exception IOException  if reading the object content fails
     */
    byte[] downloadObjectAsByteArray(String path) throws IOException;

    /**
     * Downloads a file from S3 as byte-array.
     *
     * @param path       absolute path, with folders, seperated by slashes of the file. No leading slash.
     * @param client     credentials of the client used to initiate request
     * @return the content of the object stored under the given key
     * @throws IOException if reading the object content fails
     */
    byte[] downloadObjectAsByteArray(String path, Client client) throws IOException;

    /**
     * Delete file from S3 bucket using the default configuration (no client).
     * See {@link #deleteObject(String, Client)} for parameter description.
     */
    void deleteObject(String path);

    /**
     * Deletes a file from S3.
     * <p>Note that the {@code path} may not represent a directory but uses a slash ({@code /}) as directory-structure delimiter.
	 * 
     * @param path
     * 		Relative path to the file to be deleted from the specified bucket.
     * @param client
	 * 		client information to be used in {@link AwsConfigDto}.
     */
    void deleteObject(String path, Client client);

    /**
     * List files on S3 bucket using the default configuration (no client).
     * See {@link #listObjectsRecursiveRoot(Client)} for parameter description.
     */
    List<String> listObjectsRecursiveRoot();

    /**
     * List files on S3 bucket using the default configuration (no client).
     * See {@link #listObjectsRecursive(String, Client)} for parameter description.
     */
    List<String> listObjectsRecursive(String path);

    /**
     * Returns a list of all objects recursively as list of their keys.
     *
     * @param client client information to be used in {@link AwsConfigDto}
     * @return the keys of all objects in the bucket, excluding directory keys ending with a slash
     * @see S3Object
     */
    List<String> listObjectsRecursiveRoot(Client client);

    /**
     * Returns a list of all objects recursively as list of their keys.
     *
     * @param path       the prefix of the keys to be listed.
     * @param client     client information to be used in {@link AwsConfigDto}
     * @return the keys of all objects with the given prefix, excluding directory keys ending with a slash
     * @see S3Object
     */
    List<String> listObjectsRecursive(String path, Client client);

    /**
     * Upload a file to an S3 bucket using the default configuration (no client).
     * See {@link #uploadObject(String, File, Client)} for parameter description.
     */
    void uploadObject(String filePath, File fileToUpload);

    /**
     * Upload a file to an S3 bucket.
     * <p>Note that the {@code path} does not represent a directory but uses a directory-structure delimiter.
     *
     * @param path         the object key
     * @param file         the file to be uploaded
     * @param client       client information to be used in {@link AwsConfigDto}
     */
    void uploadObject(String path, File file, Client client);

    /**
     * Upload a file to an S3 bucket including S3 object tags using the default configuration (no client).
     * See {@link #uploadObjectWithTags(String, File, List, Client)} for parameter description.
     */
    void uploadObjectWithTags(String path, File file, List<Tag> tags);

    /**
     * Upload a file to an S3 bucket including S3 object tags.
     *
     * @param path        the object key
     * @param file        the file to be uploaded, must be readable
     * @param tags        the S3 object tags to apply to the object
     * @param client      client information to be used in {@link AwsConfigDto}
     */
    void uploadObjectWithTags(String path, File file, List<Tag> tags, Client client);

    /**
     * Uploads stream into a S3Object with stream length and mime-type retrieved
     * from parameters, using the default configuration (no client).
     * <p>See {@link #uploadObject(String, InputStream, String, long, Client)} for detailled documentation.
     * </p>
     *
     * @param path        the object key
     * @param is          Stream to be uploaded
     * @param mimeType    of stream for the S3 server
     * @param streamSize  of stream for the S3 server
     * @see {@link com.amazonaws.services.s3.model.ObjectMetadata#setContentLength(long)}
     */
    void uploadObject(String path, InputStream is, String mimeType, long streamSize);

    /**
     * Uploads stream into a S3Object with stream length and mime-type retrieved
     * from parameters.
     *
     * @param path         the object key
     * @param is           Stream to be uploaded
     * @param mimeType     of stream for the S3 server
     * @param streamSize   of stream for the S3 server
     * @param client       client information to be used in {@link AwsConfigDto}
     * @see {@link com.amazonaws.services.s3.model.ObjectMetadata#setContentLength(long)}
     */
    void uploadObject(String path, InputStream is, String mimeType, long streamSize, Client client);

    /**
     * Upload a file as stream to an S3 bucket including S3 object tags using the default configuration (no client).
     * See {@link #uploadObjectWithTags(String, InputStream, String, long, List, Client)} for parameter description.
     */
    void uploadObjectWithTags(String key, InputStream is, String mimeType, long streamSize, List<Tag> tags);

    /**
     * Upload a file as stream to an S3 bucket including S3 object tags.
     *
     * @param path
     * 			the object key
     * @param is
     * 			Stream to be uploaded.
     * @param mimeType
     * 		mime type for the S3 server.
     * @param streamSize
     * 		of stream for the S3 server.
     * @param tags
     * 		the S3 object tags to apply to the object
     * @param client
     * 		client information to be used in {@link AwsConfigDto}.
     */
    void uploadObjectWithTags(String path, InputStream is, String mimeType, long streamSize, List<Tag> tags, Client client);

    /**
     * Add metadata (a tag) to a file on S3 using the default configuration (no client).
     * See {@link #addObjectTag(String, Tag, Client)} for parameter description.
     *
     * @param path    the relative path of the file
     * @param tag     the tag that is supposed to be added to the file
     */
    void addObjectTag(String path, Tag tag);

    /**
     * Add metadata (a tag) to a file on S3.
     *
     * @param path        the relative path of the file
     * @param tag         the tag to be added
     * @param client      client information to be used in {@link AwsConfigDto}
     */
    void addObjectTag(String path, Tag tag, Client client);

    /**
     * Sets all tags for a file on S3 (replaces tags) using the default configuration (no client).
     * See {@link #setObjectTags(String, List, Client)} for parameter description.
     *
     * @param path the relative path of the file
     * @param tags the tags to be set on the file object
     */
    void setObjectTags(String path, List<Tag> tags);

    /**
     * Sets all tags for a file on S3 (replaces tags).
     *
     * @param path         the relative path of the file
     * @param tags         the tags to be set on the file object
     * @param client       client information to be used in {@link AwsConfigDto}
     */
    void setObjectTags(String path, List<Tag> tags, Client client);

    /**
     * Get tags for a given S3 object using the default configuration (no client).
     * See {@link #getObjectTags(String, Client)} for parameter description.
     *
     * @param path the relative path of the file
     * @return the tags of the object stored under the given key
     */
    List<Tag> getObjectTags(String path);

    /**
     * Get tags for a given S3 object.
     *
     * @param path         the relative path of the file
     * @param client       client information to be used in {@link AwsConfigDto}
     * @return the tags of the object stored under the given key
     */
    List<Tag> getObjectTags(String path, Client client);

}
