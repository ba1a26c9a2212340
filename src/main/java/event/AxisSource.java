package event;

/**
 * A stick whose position is read scaled into [min, max]; negative is left or up.
 */
public interface AxisSource {
	int axisX(int min, int max);

	int axisY(int min, int max);

	int sourceId();
}
