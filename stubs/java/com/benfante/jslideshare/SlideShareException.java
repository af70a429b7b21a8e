// Stand-in for the jslideshare library, written from the web app's calls: the unchecked exception
// thrown when SlideShare answers its error XML (SlideShareServiceError) or the call fails.
package com.benfante.jslideshare;

public class SlideShareException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int errorId;

    public SlideShareException(int errorId, String message, Throwable cause) {
        super(message, cause);
        this.errorId = errorId;
    }

    /** SlideShare's Message ID, or -1 when the call itself failed. */
    public int getErrorId() {
        return errorId;
    }
}
