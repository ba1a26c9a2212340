package event;

/**
 * The battery level the controller reported, with the level that counts as low.
 */
public final class ThresholdEvent {
	private final int value;
	private final int threshold;

	public ThresholdEvent(int value, int threshold) {
		this.value = value;
		this.threshold = threshold;
	}

	public final int value() {
		return this.value;
	}

	public final int threshold() {
		return this.threshold;
	}
}
