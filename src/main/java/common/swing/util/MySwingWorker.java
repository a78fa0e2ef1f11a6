package common.swing.util;

import javax.swing.SwingWorker;

/**
 * A SwingWorker whose doInBackground returns T and that publishes no intermediate results.
 */
public abstract class MySwingWorker<T> extends SwingWorker<T, Void> {
}
