package example;

/** The Tuxedo service TOUPPER, as the component's reference sees it. */
public interface ToUpper {
    /**
     * Sends the text to the service as one request and returns its reply.
     */
    String toUpper(String text);
}
