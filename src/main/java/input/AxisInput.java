/*
 * Turns analogue stick readings into digital direction key events. Each update reads the X and Y
 * axes scaled to -100..100 and maps any reading beyond the dead zone to a direction code: 3 or 4
 * for X, 1 or 2 for Y, and 0 when centred. When an axis's code changes, every registered
 * KeyListener gets a release for the old code and then a press for the new one. The listener list
 * and the last code per axis are the shared state; registration and dispatch both lock on the
 * instance.
 */
package input;

import event.AxisSource;
import event.KeyEvent;
import event.KeyListener;

import java.util.Vector;

public final class AxisInput {
    /**
     * Created lazily on the first addListener call; the dispatch methods return early while it is
     * still null.
     */
    private Vector listeners = null;
    /**
     * Last X code reported: 0 when centred, 3 below the negative dead zone, 4 above the positive
     * one. update compares it with the new reading to detect changes.
     */
    private int xDirection = 0;
    /**
     * Last Y code reported, in the same way as X: 0 when centred, 1 below the dead zone, 2 above
     * it.
     */
    private int yDirection = 0;
    private final int deadZone;

    public AxisInput() {
        // A reading has to pass ±60 on the -100..100 scale, so a stick at 60 still counts as
        // centred and one at 61 counts as pushed.
        this(60);
    }

    private AxisInput(int deadZone) {
        this.deadZone = deadZone;
    }

    public final void addListener(KeyListener listener) {
        synchronized (this) {
            if (this.listeners == null)
                this.listeners = new Vector(1);
            this.listeners.addElement(listener);
        }
    }

    private void dispatchPressed(KeyEvent e) {
        synchronized (this) {
            if (this.listeners == null) return;

            for (int i = 0; i < this.listeners.size(); ++i)
                ((KeyListener) this.listeners.elementAt(i)).onPressed(e);
        }
    }

    private void dispatchReleased(KeyEvent e) {
        synchronized (this) {
            if (this.listeners == null) return;

            for (int i = 0; i < this.listeners.size(); ++i)
                ((KeyListener) this.listeners.elementAt(i)).onReleased(e);
        }
    }

    public final void update(AxisSource axis) {
        int raw = axis.axisX(-100, 100);
        int dir = 0;
        if (raw < -this.deadZone) dir = 3;
        else if (raw > this.deadZone) dir = 4;
        // Example: going from full left (3) straight to full right sends a release of 3 and then a
        // press of 4 in the same update. Returning to centre sends only the release.
        if (dir != this.xDirection) {
            if (this.xDirection != 0)
                this.dispatchReleased(new KeyEvent(axis.sourceId(), -1, this.xDirection));
            this.xDirection = dir;
            if (this.xDirection != 0)
                this.dispatchPressed(new KeyEvent(axis.sourceId(), -1, this.xDirection));
        }

        // The Y axis is handled independently of X, so a diagonal can hold one X code and one Y
        // code at the same time.
        raw = axis.axisY(-100, 100);
        dir = 0;
        if (raw < -this.deadZone) dir = 1;
        else if (raw > this.deadZone) dir = 2;
        if (dir != this.yDirection) {
            if (this.yDirection != 0)
                this.dispatchReleased(new KeyEvent(axis.sourceId(), -1, this.yDirection));
            this.yDirection = dir;
            if (this.yDirection != 0)
                this.dispatchPressed(new KeyEvent(axis.sourceId(), -1, this.yDirection));
        }
    }
}
