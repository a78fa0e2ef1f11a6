package common.web;

/**
 * Thrown by HtmlNavigation when the element looked for is missing or doesn't match.
 */
public class HtmlParseException extends Exception {

    public HtmlParseException(String message) {
        super(message);
    }
}
