package app.bytes;

/**
 * Time limit of a sink or source. The sinks and sources here set none, so it carries no deadline:
 * it only names the type their timeout() returns.
 */
public class Timeout {
}
