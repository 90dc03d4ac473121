package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs delayed page jobs on one timer: the next frame of an animated image (kind 0, data
 * {Board, LayoutBox, Integer child index}) repaints the page when its delay has passed. A job
 * stays scheduled until it runs, so a box asks for one frame at a time.
 */
public final class ActionTracker {

    private static ActionTracker instance;

    private final Timer timer = new Timer();

    /** The jobs waiting to run. */
    private final Vector pending = new Vector();

    public static synchronized ActionTracker instance() {
        if (instance == null) {
            instance = new ActionTracker();
        }
        return instance;
    }

    /** A job: {Byte kind, Object[] data}. */
    public static Object[] createJob(byte kind, Object[] data) {
        return new Object[]{new Byte(kind), data};
    }

    /** True while a job for this box and child index waits. */
    public synchronized boolean isScheduled(LayoutBox box, int index) {
        for (int i = 0; i < pending.size(); i++) {
            Object[] data = (Object[]) ((Object[]) pending.elementAt(i))[1];
            if (data[1] == box && ((Integer) data[2]).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    public synchronized void schedule(final Object[] job, long delay) {
        pending.addElement(job);
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (ActionTracker.this) {
                    pending.removeElement(job);
                }
                if (((Byte) job[0]).byteValue() == 0) {
                    AppMidlet.getInstance().repaint();
                }
            }
        }, delay);
    }
}
