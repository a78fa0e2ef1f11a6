/*
 * Stands on one element of an HTML page, parsed by Jericho, and steps to its children. Each step
 * that finds no matching element throws HtmlParseException.
 */
package common.web;

import common.base.util.Option;

import java.util.List;
import java.util.stream.Collectors;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Each step returns a new navigator that shares the one parsed Source and leaves this one
 * unchanged, so a caller can branch from the same point.
 */
public class HtmlNavigation {
    private final Source source;
    /**
     * Used only in error messages: the caller's position for the root, and the start of the
     * reached element after any step.
     */
    private final int pos;
    /**
     * Null only on the root built by the public constructor, so enclosing() has to come first;
     * every other method reads this element.
     */
    private final Element element;

    /**
     * @param pos a position in html; enclosing() reaches the element around it
     */
    public HtmlNavigation(String html, int pos) {
        this(new Source(html), pos, null);
    }

    private HtmlNavigation(Source source, int pos, Element element) {
        this.source = source;
        this.pos = pos;
        this.element = element;
    }

    /**
     * Turns a missing match into an exception that reports where the step started, e.g. "child 2
     * <div> not found at 140".
     */
    private HtmlNavigation to(Element e, String what) throws HtmlParseException {
        if (e == null) {
            throw new HtmlParseException(what + " not found at " + pos);
        }
        return new HtmlNavigation(source, e.getBegin(), e);
    }

    public HtmlNavigation enclosing() throws HtmlParseException {
        return to(source.getEnclosingElement(pos), "enclosing element");
    }

    private List<Element> children(String tag) {
        return element.getChildElements().stream().filter(e -> e.getName().equals(tag)).collect(Collectors.toList());
    }

    public int getChildCount(String tag) {
        return children(tag).size();
    }

    /**
     * i is 0-based and counts only children with that tag: on <div><span/><p/><p/></div>, child(1,
     * "p") reaches the second p, not the second child.
     */
    public HtmlNavigation child(int i, String tag) throws HtmlParseException {
        List<Element> c = children(tag);
        return to(i < c.size() ? c.get(i) : null, "child " + i + " <" + tag + ">");
    }

    public HtmlNavigation child(int i) throws HtmlParseException {
        List<Element> c = element.getChildElements();
        return to(i < c.size() ? c.get(i) : null, "child " + i);
    }

    /**
     * Checks like this one and the next two don't move: they return a navigator on the same
     * element or throw, so a check can sit between steps in a chain.
     */
    public HtmlNavigation is(String tag) throws HtmlParseException {
        return to(element.getName().equals(tag) ? element : null, "<" + tag + ">");
    }

    public HtmlNavigation testAttr(String name, String value) throws HtmlParseException {
        // Comparing from value's side makes an absent attribute (null) fail the check instead of
        // throwing.
        return to(value.equals(element.getAttributeValue(name)) ? element : null, name + "=\"" + value + "\"");
    }

    public HtmlNavigation numberOfChildren(int n) throws HtmlParseException {
        return to(element.getChildElements().size() == n ? element : null, n + " children");
    }

    /**
     * An attribute that is missing gives an undefined Option rather than an exception.
     */
    public Option<String> attr(String name) {
        return Option.of(element.getAttributeValue(name));
    }

    public String getString() {
        return element.getTextExtractor().toString();
    }
}
