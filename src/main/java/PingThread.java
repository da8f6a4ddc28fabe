import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread, der eine HTTP-Verbindung zum Server öffnet und sie für eine
 * einstellbare Zeit offen hält.
 */
public class PingThread implements Runnable {

  public static int INTERVAL = 15;  // interval length in minutes

  private HttpConnection connection = null;

  private static Thread thread      = null;
  private static int remaining      = 0; // loop ticks  remaining

  private PingThread() {
  }

  /**
   * Close connection, which cancels all running fetch call
   */
  private void closeConnection() {
    try {
      if (connection != null) connection.close();
    } catch (Exception ex) {
    }
    connection = null;
  }

  /**
   * Start pinger if it is not running and reset the remaining ticks.
   */
  public synchronized static void ensureRunning() {
    if (thread == null) {
      thread = new Thread(new PingThread());
      thread.start();
    }
    // 15 minutes times 120 half-second ticks gives 1800 ticks. Every call restarts the countdown,
    // even for a running thread.
    remaining = INTERVAL * 120;
  }

  /**
   * Stop thread.
   * Thread will wait for running fetch call to finish.
   */
  public synchronized static void stopThread() {
    // With no ticks left the loop ends within one 500 ms sleep. The join still waits for a pending
    // getResponseCode, and ensureRunning is blocked meanwhile.
    remaining = 0;
    if (thread != null && thread.isAlive()) {
      try {
        thread.join();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Main loop in a thread.
   * Opens connection to inform that phone is still running. Keeps it open
   * for the remaining ticks (half a second each) and closes it afterwards.
   */
  public void run() {
    try {
      // The last argument asks for timeout exceptions instead of an endless wait.
      connection = (HttpConnection)Connector.open("http://www.host.example/apps/ping", Connector.READ, true);
      connection.getResponseCode(); // initiates connection and send the ping
      while (remaining > 0) {
        Thread.sleep(500);
        remaining--;
      }
    } catch (Exception ex) {
    } finally {
      closeConnection();
      // Clearing the field lets the next ensureRunning start a fresh thread.
      thread = null;
    }
  }

}
