/*
 * Gathers the AWS settings for one client: S3 bucket name, SQS queue URL, client id, client secret
 * and region. The constructor reads all five from the client's profile when one exists, and
 * otherwise reads all five from default configuration properties, never mixing the two sources, so
 * a blank profile field stays blank. Each setter runs its argument through EncryptionHelper.decode
 * before storing it, so the getters return the decoded form.
 */
package com.solsarel.aws.dto;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.security.EncryptionHelper;

public class AwsConfigDto {

    /**
     * S3 bucket name
     */
    private String awsS3BucketName;

    /**
     * SQS queue url
     */
    private String awsSqsQueueUrl;

    /**
     * AWS client id
     */
    private String awsClientId;

    /**
     * AWS client secret key
     */
    private String awsClientSecret;
    
    /**
     * AWS client region
     */
    private String awsRegion;

    public AwsConfigDto(Client currentClient) {

        // A null client and a client without a profile both yield a null profile, so both take the
        // property path in every call below.
        ClientProfile profile = (currentClient != null) ? currentClient.getClientProfile() : null;

        setAwsS3BucketName((profile != null) ? profile.getS3BucketName()
                : DefaultConfiguration.getPropertyValue("aws-s3-bucket-name"));
        setAwsClientId((profile != null) ? profile.getClientId()
                : DefaultConfiguration.getPropertyValue("aws-client-id"));
        setAwsClientSecret((profile != null) ? profile.getClientSecret()
                : DefaultConfiguration.getPropertyValue("aws-client-secret"));
        setAwsRegion((profile != null) ? profile.getAwsRegion()
                : DefaultConfiguration.getPropertyValue("aws-region"));
        setAwsSqsQueueUrl((profile != null) ? profile.getSqsQueueUrl()
                : DefaultConfiguration.getPropertyValue("aws-queue-url"));

    }
    
    public String getAwsS3BucketName() {
        return awsS3BucketName;
    }

    public void setAwsS3BucketName(String awsS3BucketName) {
        // Setters keep only the decoded value, so a value read from a getter and passed back to a
        // setter is decoded a second time.
        this.awsS3BucketName = EncryptionHelper.decode(awsS3BucketName);
    }

    public String getAwsSqsQueueUrl() {
        return awsSqsQueueUrl;
    }

    public void setAwsSqsQueueUrl(String awsSqsQueueUrl) {
        this.awsSqsQueueUrl = EncryptionHelper.decode(awsSqsQueueUrl);
    }

    public String getAwsClientId() {
        return awsClientId;
    }

    public void setAwsClientId(String awsClientId) {
        this.awsClientId = EncryptionHelper.decode(awsClientId);
    }

    public String getAwsClientSecret() {
        return awsClientSecret;
    }

    public void setAwsClientSecret(String awsClientSecret) {
        this.awsClientSecret = EncryptionHelper.decode(awsClientSecret);
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = EncryptionHelper.decode(awsRegion);
    }
}
