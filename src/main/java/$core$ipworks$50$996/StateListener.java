package $core$ipworks$50$996;

/**
 * Told the connection state (1 connected, 0 not) on the thread that waits for the connection.
 */
public interface StateListener {
  void changed(int newState) throws ComponentException;
}
