package dalririx

import javax.swing.SwingUtilities

/**
 * Runs test code on the Swing thread and waits for what the program hands to it.
 */
object EDT {

  def apply[T](body: => T): T = {
    var result: Option[T] = None
    SwingUtilities.invokeAndWait(new Runnable { def run() { result = Some(body) } })
    result.get
  }

  def waitFor(condition: => Boolean) {
    val end = System.currentTimeMillis + 20000
    while (!EDT(condition) && System.currentTimeMillis < end) Thread.sleep(50)
  }
}
