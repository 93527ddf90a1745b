package de.lanlevio.sharepoint.dto;

import java.io.Serializable;

/**
 * Outcome of an upload through the Copy service: the destination URL and, on failure, SharePoint's error
 * code and message.
 */
public class UploadStatusDto implements Serializable {

    private String destination;

    private String errorMessage;

    /**
     * Holds the enum name of the copy error code, and it is set on success as well.
     */
    private String errorCode;

    /**
     * Starts as false. uploadDocument sets it to true only when a copy result reports SUCCESS, and
     * it is never reset.
     */
    private boolean success;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
