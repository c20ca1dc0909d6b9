/*
 * Message-only AppException; FileDetailActivity shows its message in an error dialog.
 */
package cz.dorlevik.fastshare.services.downloads.exceptions;

import cz.dorlevik.fastshare.services.AppException;

public class DownloadException extends AppException {

    public DownloadException(String message) {
        super(message);
    }
}
