package event;

/**
 * The controller link is up (again).
 */
public final class ShowEvent {
}
