package $core$ipworks$50$996;

/**
 * Base of the clients: the lock that every wait and notify uses, the error of the running
 * operation and the timeout in seconds.
 */
public class Component {
  public final Object lock = new Object();
  public ComponentException error = null;
  public int timeout = 0;
  public StateListener stateListener = null;

  public void setTimeout(int timeout) {this.timeout = timeout;}
  public int getTimeout() {return timeout;}
}
