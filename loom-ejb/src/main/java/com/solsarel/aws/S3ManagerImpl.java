/*
 * Reads, writes, lists, deletes and tags objects in an S3 bucket through the AWS SDK. Every public
 * operation has a pair of overloads: the one without a Client passes null to the full variant. The
 * full variant validates its arguments, then resolves the bucket name from an AwsConfigDto built
 * for that client. It then gets an AmazonS3 instance from buildOrLookupS3Client. The only state
 * shared between calls is the static map of built S3 clients, so the stateless bean instances all
 * reuse the same connections for the same credentials and region.
 */
package com.solsarel.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetObjectTaggingRequest;
import com.amazonaws.services.s3.model.Tag;
import com.solsarel.DefaultConfiguration;
import com.solsarel.aws.dto.AwsConfigDto;
import com.solsarel.identity.entities.Client;
import com.solsarel.interception.LicenseInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless EJB: instances keep no per-caller fields, and every public call passes through
 * LicenseInterceptor before reaching these methods.
 */
@Stateless
@Interceptors(LicenseInterceptor.class)
public class S3ManagerImpl implements S3Manager {

    /**
     * Shared by all instances; used only for debug output of bucket, key and tag counts, never of
     * credentials.
     */
    private static final Log logger = LogFactory.getLog(S3ManagerImpl.class);

    /**
     * Prefix handed to listObjectsRecursive by both root-listing overloads; listObjectsRecursive
     * uses checkNotNull rather than the blank check, so this prefix is accepted there.
     */
    private static final String ROOT_PATH = "";

    /**
     * Host-local client cache with client ID plus region or {@link #DEFAULT_CLIENT_KEY}
     * as key and the s3-client as value.
     */
    private static final Map<String, AmazonS3> localClientCache = new ConcurrentHashMap<>();

    /**
     * Cache key used whenever client ID or secret is blank, so all such callers share one S3
     * client regardless of bucket or region.
     */
    private static final String DEFAULT_CLIENT_KEY = "default";

    /**
     * ========= Helper-Method =========
     *
     * Builds the S3 client or looks it up in {@link #localClientCache}
     *
     * @param client
     * 		uses
     * 		{@link AwsConfigDto#AwsConfigDto(Client)}.
     * @return the builded s3-client
     * 		with the provided {@code client}.
     */
    private AmazonS3 buildOrLookupS3Client(Client client) {
        // The client argument is passed through as given, including null from the no-client
        // overloads; bucket, region and credentials all come from this config object.
        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String s3BucketName = awsConfig.getAwsS3BucketName();
        String awsRegion = awsConfig.getAwsRegion();
        String clientId = awsConfig.getAwsClientId();
        String clientSecret = awsConfig.getAwsClientSecret();
        boolean configByClientProfile = false;
        // Validation differs by source: a client with a profile must supply every setting, while
        // the default configuration only needs a bucket.
        if(client != null && client.getClientProfile() != null){
            configByClientProfile = true;
        }
        // check for empty config.
        // Note that the client-id and/or secret may be empty/null, in this case a default profile is created in the AwsClientBuilder.
        if(configByClientProfile && (StringUtils.isBlank(s3BucketName) || StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret) || StringUtils.isBlank(awsRegion))){
            // Thrown before any cache lookup, so a profile with a missing value never reuses a
            // cached client even if one exists for its ID and region.
            throw new IllegalStateException("AWS Credentials (bucket-name, client-id, client-secret, aws-region) in ClientProfile are (at least partially) null!");
        }else if(!configByClientProfile && StringUtils.isBlank(s3BucketName)){
            // Credentials and region may be blank here; the SDK builder then falls back to its own
            // default credential and region resolution.
            throw new IllegalStateException("S3-bucket name must not be null or empty in tim.properties!");
        }

        //=== check for cached S3-client ===
        String key;
        // The key concatenates ID and region without a separator, e.g. ID "abc" with region
        // "eu-central-1" gives "abceu-central-1", so one ID in two regions gets two cached
        // clients.
        if(StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientSecret)){
            key = clientId + awsRegion;
        }else{
            key = DEFAULT_CLIENT_KEY;
        }
        // Once a client is cached, later config changes for the same key (endpoint, secret) are
        // not picked up until the process restarts.
        if(localClientCache.containsKey(key)){
            return localClientCache.get(key);
        }

        // Static credentials are attached only when both parts are present, mirroring the
        // cache-key rule above so cached and built clients agree.
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        if (StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientSecret)) {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(clientId, clientSecret);
            builder = builder.withCredentials(new AWSStaticCredentialsProvider(awsCreds));
        }
        // A configured endpoint takes precedence over plain region selection; the region is then
        // only used for request signing inside the endpoint configuration.
        String endpoint = DefaultConfiguration.getPropertyValue("aws-s3-endpoint");
        if (StringUtils.isNotBlank(endpoint)) {
            // an S3 server of its own (e.g. the stand-in), addressed path-style: endpoint/bucket/key
            builder = builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, awsRegion)).withPathStyleAccessEnabled(true);
        } else if (StringUtils.isNotBlank(awsRegion)) {
            // Regions.fromName throws IllegalArgumentException for a name it does not know, which
            // surfaces to the caller of the S3 operation.
            builder = builder.withRegion(Regions.fromName(awsRegion));
        }

        // Now prepare client for sending request to AWS S3.
        AmazonS3 s3 = builder.build();

        // Stored only after a successful build, so a failing builder leaves the cache unchanged
        // and the next call retries.
        localClientCache.put(key, s3);
        return s3;
    }

    @Override
    public void downloadObjectAsFile(String path, File targetFile) throws IOException {
        // Null client selects the default configuration path in both AwsConfigDto and
        // buildOrLookupS3Client.
        this.downloadObjectAsFile(path, targetFile, null);
    }

    /** {@inheritDoc} */
    @Override
    public void downloadObjectAsFile(String path, File targetFile, Client client) throws IOException {
        // Checks run before any configuration or network access, so bad arguments fail with
        // IllegalArgumentException and no S3 request is sent.
        checkStringNotNullOrEmpty(path, "path");
        checkNotNull(targetFile, "targetFile");

        // The bucket is resolved here and again inside buildOrLookupS3Client; both read the same
        // config source for the same client.
        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        logger.debug(String.format("Downloading object from S3: [bucket->%s], [key->%s], [targetFile->%s]", bucketName, path, targetFile.getAbsolutePath()));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);

        // Get file as S3Object from S3 backend
        S3Object s3Object = s3.getObject(bucketName, path);

        // Open stream from S3Object
        InputStream inputStream = s3Object.getObjectContent();

        // Create new stream to write into file
        FileOutputStream outputStream = FileUtils.openOutputStream(targetFile);

        // Write stream into file
        try {
            // this will block until all bytes of inputStream are (successfully)
            // copied to output stream
            IOUtils.copy(inputStream, outputStream);

            // After reading from the input stream, don't forget to flush, close
            // it in order to prevent resource leaks
            outputStream.close();
            // Explicit closes let close errors propagate on success; the closeQuietly calls in
            // finally then do nothing harmful, and on a copy failure they still release both
            // streams.
            inputStream.close();
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    @Override
    public InputStream downloadObjectAsStream(String path) {
        return this.downloadObjectAsStream(path, null);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream downloadObjectAsStream(String path, Client client) {
        // The returned stream is the live HTTP content; the caller owns it and must close it to
        // release the underlying connection.
        checkStringNotNullOrEmpty(path, "path");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        logger.debug(String.format("Downloading object from S3: [bucket->%s], [key->%s]", bucketName, path));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);

        // Get file as S3Object from S3 backend
        S3Object s3Object = s3.getObject(bucketName, path);

        // Open stream from S3Object
        return s3Object.getObjectContent();
    }

    @Override
    public byte[] downloadObjectAsByteArray(String path) throws IOException{
        return this.downloadObjectAsByteArray(path, null);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] downloadObjectAsByteArray(String path, Client client) throws IOException {
        // Unlike downloadObjectAsFile, no target is needed; the whole object is held in memory, so
        // size is bounded by available heap.
        checkStringNotNullOrEmpty(path, "path");
        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();
        logger.debug(String.format("Downloading object from S3: [bucket->%s], [key->%s]", bucketName, path));
        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);
        // Get file as S3Object from S3 backend
        S3Object s3Object = s3.getObject(bucketName, path);
        // Open stream from S3Object
        InputStream inputStream = s3Object.getObjectContent();
        // Reads the stream to its end before closing it, so the returned array is complete and no
        // connection stays open on success.
        byte[] contentBytes = IOUtils.toByteArray(inputStream);
        IOUtils.closeQuietly(inputStream);
        return contentBytes;
    }

    @Override
    public void deleteObject(String path) {
        this.deleteObject(path, null);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteObject(String path, Client client) {
        // A key that does not exist is handed to S3 unchanged; this method adds no existence check
        // of its own.
        checkStringNotNullOrEmpty(path, "path");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        logger.debug(String.format("Deleting object from S3: [bucket->%s], [key->%s]", bucketName, path));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);
        s3.deleteObject(bucketName, path);
    }

    @Override
    public List<String> listObjectsRecursiveRoot() {
        // Delegates to the one-argument listing overload, which in turn passes a null client, so
        // both root variants end in the same full method.
        return this.listObjectsRecursive(ROOT_PATH);
    }

    @Override
    public List<String> listObjectsRecursiveRoot(Client client) {
        return this.listObjectsRecursive(ROOT_PATH, client);
    }

    @Override
    public List<String> listObjectsRecursive(String path) {
        return this.listObjectsRecursive(path, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> listObjectsRecursive(String path, Client client) {
        // Only null is rejected here, so the blank root prefix passes.
        checkNotNull(path, "path");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        logger.debug(String.format("Listing objects from S3: [bucket->%s], [prefix->%s]", bucketName, path));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);

        // Collect objects fitting to the given criteria
        List<String> fileKeys = new ArrayList<>();
        // Truncated listings are continued batch by batch until all keys are collected.
        ObjectListing objectListing = s3.listObjects(bucketName, path);
        // S3 returns listings in pages; e.g. 2,500 matching keys at the default page size of 1,000
        // arrive as batches of 1,000, 1,000 and 500, and the third reports not truncated, ending
        // the loop.
        while (objectListing != null) {
            for (S3ObjectSummary s3ObjectSummary : objectListing.getObjectSummaries()) {
                String key = s3ObjectSummary.getKey();
                // Keys ending in a slash are directory markers and are dropped, e.g. "reports/" is
                // skipped while "reports/a.pdf" is kept.
                if (!key.endsWith("/")) {
                    // It is not a directory (> "path" is also a file)
                    fileKeys.add(key);
                }
            }
            objectListing = objectListing.isTruncated() ? s3.listNextBatchOfObjects(objectListing) : null;
        }

        // Keys are returned as full keys including the prefix, in the order S3 listed them across
        // all batches.
        return fileKeys;
    }

    @Override
    public void uploadObject(String path, File file) {
        this.uploadObject(path, file, null);
    }

    /** {@inheritDoc} */
    @Override
    public void uploadObject(String path, File file, Client client) {
        checkStringNotNullOrEmpty(path, "path");
        checkNotNull(file, "file");
        // Passing null tags makes the tagged variant skip tagging entirely, so a plain upload
        // sends no tagging header.
        this.uploadObjectWithTags(path, file, null, client);
    }

    @Override
    public void uploadObjectWithTags(String path, File file, List<Tag> s3ObjectTags) {
        this.uploadObjectWithTags(path, file, s3ObjectTags, null);
    }

    /** {@inheritDoc} */
    @Override
    public void uploadObjectWithTags(String path, File file, List<Tag> s3ObjectTags, Client client) {
        checkStringNotNullOrEmpty(path, "path");
        checkNotNull(file, "file");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        // Size is computed only for the log line; a null list logs zero tags.
        int size = (s3ObjectTags == null ? 0 : s3ObjectTags.size());
        logger.debug(String.format("Uploading object to S3: [bucket->%s], [key->%s], [file->%s], [tags->%s]", bucketName, path, file.getAbsolutePath(), size));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);
        // The file variant of PutObjectRequest lets the SDK read length and content from the file
        // itself, so no metadata is set here.
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, path, file);

        // Set tags
        if (s3ObjectTags != null) {
            ObjectTagging objectTagging = new ObjectTagging(s3ObjectTags);
            putObjectRequest.withTagging(objectTagging);
        }

        s3.putObject(putObjectRequest);
    }

    @Override
    public void uploadObject(String path, InputStream is, String contentType, long contentLength) {
        this.uploadObject(path, is, contentType, contentLength, null);
    }

    /** {@inheritDoc} */
    @Override
    public void uploadObject(String path, InputStream is, String contentType, long contentLength, Client client) {
        // Content type is required for stream uploads, while the file variant has no such check.
        checkStringNotNullOrEmpty(path, "path");
        checkNotNull(is, "inputStream");
        checkStringNotNullOrEmpty(contentType, "contentType");
        this.uploadObjectWithTags(path, is, contentType, contentLength, null, client);
    }

    @Override
    public void uploadObjectWithTags(String path, InputStream is, String contentType, long contentLength, List<Tag> s3ObjectTags) {
        this.uploadObjectWithTags(path, is, contentType, contentLength, s3ObjectTags, null);
    }

    /** {@inheritDoc} */
    @Override
    public void uploadObjectWithTags(String path, InputStream is, String contentType, long contentLength, List<Tag> s3ObjectTags, Client client) {
        checkStringNotNullOrEmpty(path, "path");
        checkNotNull(is, "inputStream");
        checkStringNotNullOrEmpty(contentType, "contentType");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        int size = (s3ObjectTags == null ? 0 : s3ObjectTags.size());
        logger.debug(String.format("Uploading object to S3 from InputStream: [bucket->%s], [key->%s], [tags->%s]", bucketName, path, size));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);

        // Length and type come from the caller: the SDK cannot determine them from a stream, so
        // contentLength should equal the bytes the stream will deliver.
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentLength(contentLength);
        meta.setContentType(contentType);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, path, is, meta);

        // Set tags
        if (s3ObjectTags != null) {
            ObjectTagging objectTagging = new ObjectTagging(s3ObjectTags);
            putObjectRequest.withTagging(objectTagging);
        }

        s3.putObject(putObjectRequest);
    }

    @Override
    public void addObjectTag(String path, Tag tag) {
        this.addObjectTag(path, tag, null);
    }

    /** {@inheritDoc} */
    @Override
    public void addObjectTag(String path, Tag tag, Client client) {
        // Both path and tag are validated before the two S3 calls below, so an invalid tag never
        // triggers the read.
        checkStringNotNullOrEmpty(path, "path");
        checkNotNull(tag, "tag");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        // Only the tag key is logged, not its value.
        logger.debug(String.format("Adding tag to object on S3: [bucket->%s], [key->%s], [tag->%s]", bucketName, path, tag.getKey()));

        // Get existing tags
        List<Tag> tags = getObjectTags(path, client);
        // Guards against a missing tag set so the add below always has a list to append to.
        if (tags == null) {
            tags = new ArrayList<>();
        }

        // Add tag
        tags.add(tag);

        // Set new tag-list
        setObjectTags(path, tags, client);
    }

    @Override
    public void setObjectTags(String path, List<Tag> tags) {
        this.setObjectTags(path, tags, null);
    }

    /** {@inheritDoc} */
    @Override
    public void setObjectTags(String path, List<Tag> tags, Client client) {
        checkStringNotNullOrEmpty(path, "path");
        // Null is rejected, so clearing all tags requires an empty list, which replaces the
        // object's tag set with nothing.
        checkNotNull(tags, "tags");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        // The null branch cannot be reached after the check above; size only feeds the log line.
        int size = (tags == null ? 0 : tags.size());
        logger.debug(String.format("Setting tags for object on S3: [bucket->%s], [key->%s], [tags->%s]", bucketName, path, size));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);

        // Build request
        SetObjectTaggingRequest setObjectTaggingRequest = new SetObjectTaggingRequest(bucketName, path, new ObjectTagging(tags));
        // Call service
        s3.setObjectTagging(setObjectTaggingRequest);
    }

    @Override
    public List<Tag> getObjectTags(String path) {
        return this.getObjectTags(path, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<Tag> getObjectTags(String path, Client client) {
        checkStringNotNullOrEmpty(path, "path");

        AwsConfigDto awsConfig = new AwsConfigDto(client);
        String bucketName = awsConfig.getAwsS3BucketName();

        logger.debug(String.format("Getting tags from object on S3: [bucket->%s], [key->%s]", bucketName, path));

        // === Build AWS content ===
        AmazonS3 s3 = buildOrLookupS3Client(client);

        // Get tag-list for key.
        GetObjectTaggingRequest getTaggingRequest = new GetObjectTaggingRequest(bucketName, path);
        GetObjectTaggingResult getTagsResult = s3.getObjectTagging(getTaggingRequest);

        // Returns the SDK's tag list directly; addObjectTag appends to this list before writing it
        // back.
        return getTagsResult.getTagSet();
    }

    private void checkNotNull(Object value, String paramName) {
        if (value == null) {
            // Message names the parameter so the caller can see which argument was null.
            throw new IllegalArgumentException(paramName + " must not be null!");
        }
    }

    private void checkStringNotNullOrEmpty(String value, String paramName) {
        // isBlank also rejects whitespace-only values, e.g. a path of "  " fails here just like
        // null or "".
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(paramName + " must not be null or empty!");
        }
    }

}
