/*
 * Drives the console window with synthetic key events on the Swing thread and checks the text it
 * shows: evaluation, block continuation, history recall, protection of earlier text and error
 * output. Each test starts with the window shown and its document cleared, and hides the window
 * afterwards. Results arrive asynchronously, so output is polled with EDT.waitFor before it is
 * asserted.
 */
package dalririx.console2

import java.awt.event.KeyEvent

import org.junit.Assert._
import org.junit.{After, Before, Test}

import dalririx.EDT
import dalririx.core.DalriRix

class ConsoleTest {

  private val window = DalriRix.consoleWindow
  private val console = window.console
  private def document = console.consoleDocument

  @Before def open() { EDT { window.show(); document.clear() } }

  @After def close() { EDT { window.visible = false } }

  /**
   * Sends a KEY_PRESSED event with no character, as the Enter and arrow keys do.
   */
  private def key(code: Int) = EDT {
    console.peer.dispatchEvent(new KeyEvent(console.peer, KeyEvent.KEY_PRESSED, System.currentTimeMillis, 0, code, KeyEvent.CHAR_UNDEFINED))
  }

  private def enter(input: String) {
    EDT {
      // Each character arrives as its own KEY_TYPED event, and one Enter follows them.
      for (c <- input) console.peer.dispatchEvent(new KeyEvent(console.peer, KeyEvent.KEY_TYPED, System.currentTimeMillis, 0, KeyEvent.VK_UNDEFINED, c))
    }
    key(KeyEvent.VK_ENTER)
  }

  @Test def inputIsEvaluated() {
    enter("x = 6*7")
    enter("x")
    EDT.waitFor(console.text == "x = 6*7\nx\n42\n")
    assertEquals("", console.getInputText)
  }

  @Test def blocksContinueUntilAnEmptyLine() {
    enter("def f(a,")
    assertEquals("def f(a,\n", console.text)
    enter("b):")
    // After a line that ends in ':', the next input starts indented by four spaces.
    assertEquals("def f(a,\nb):\n    ", console.text)
    enter("return a * b")
    assertEquals("def f(a,\nb):\n    return a * b\n    ", console.getInputText)
    // Enter on the empty indented continuation line ends the block so that it runs.
    key(KeyEvent.VK_ENTER)
    enter("f(3, 4)")
    EDT.waitFor(console.text.endsWith("f(3, 4)\n12\n"))
    assertTrue(console.text.endsWith("f(3, 4)\n12\n"))
  }

  @Test def historyIsRecalledAndReadOnly() {
    enter("y = 1")
    EDT.waitFor(console.text == "y = 1\n")
    key(KeyEvent.VK_UP)
    assertEquals("y = 1", console.getInputText)
    key(KeyEvent.VK_DOWN)
    assertEquals("", console.getInputText)
    // This edits before the input, inserting at offset 0 and deleting two characters, and the
    // lines below expect the history text to stay unchanged.
    EDT {
      console.peer.insert("#", 0)
      console.peer.replaceRange("", 0, 2)
    }
    assertEquals("y = 1\n", console.text)
    assertEquals("y = 1", console.getLastInput)
  }

  @Test def errorsDropTheRepeatedInput() {
    enter("x = = 1")
    EDT.waitFor(console.text.contains("SyntaxError"))
    assertTrue(console.text, console.text.startsWith("x = = 1\n    ^\nSyntaxError: no viable alternative"))
    enter("1/0")
    EDT.waitFor(console.text.contains("ZeroDivisionError"))
    assertTrue(console.text.contains("1/0\nTraceback (most recent call last):\n"))
  }
}
