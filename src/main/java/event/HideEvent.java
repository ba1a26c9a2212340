package event;

/**
 * The controller link is lost; final when it did not come back.
 */
public final class HideEvent {
	private final boolean last;

	public HideEvent(boolean last) {
		this.last = last;
	}

	public final boolean isFinal() {
		return this.last;
	}
}
