package oracle.xmlc.engine;

/**
 * Base of the comparator engines. A running engine checks isCanceled and
 * stops; cancel may come from another thread.
 */
public abstract class ComparatorEngine {

  private volatile boolean _canceled;

  /**
   * Cancels this engine's work, the work in progress and any that follows.
   */
  public void cancel() {
    _canceled = true;
  }

  /**
   * Returns true once the engine has been canceled.
   */
  public boolean isCanceled() {
    return _canceled;
  }
}
