/*
 * Declares how a source element reports its position, both as message text and as a
 * SourceLocation.
 */
package app.expr;

/**
 * Anything that knows where in a source it comes from.
 */
public interface Locatable {

    /** Text of the location, for messages. */
    String describe();

    SourceLocation asLocation();
}
