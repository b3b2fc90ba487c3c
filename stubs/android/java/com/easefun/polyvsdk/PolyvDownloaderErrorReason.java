package com.easefun.polyvsdk;

/**
 * Stand-in for the Polyv SDK's download error reason: the error type of a failed download.
 */
public class PolyvDownloaderErrorReason {

    public enum ErrorType {
        DOWNLOAD_DIR_IS_NULL(1),
        VIDEO_INFO_LOAD_FAIL(2),
        NETWORK_ERROR(3),
        SERVER_ERROR(4),
        WRITE_FILE_ERROR(5);

        private final int code;

        ErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final ErrorType type;

    public PolyvDownloaderErrorReason(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PolyvDownloaderErrorReason{type=" + type + "}";
    }
}
