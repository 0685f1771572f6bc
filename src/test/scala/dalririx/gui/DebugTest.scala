/*
 * Checks the debugger view against real Jython frames, and then a single-step run of an editor
 * document that pauses on each line until step is called.
 */
package dalririx.gui

import org.junit.Assert._
import org.junit.Test
import org.python.core.{Py, PyFrame}

import dalririx.EDT
import dalririx.core.DalriRix
import dalririx.gui.debugger.DebugViewPanel

class DebugTest {

  @Test def viewListsFrameVariables() {
    val interpreter = DalriRix.interpreter
    // sys._getframe keeps both the module frame and f's frame, so f's locals can still be read
    // after f returns.
    interpreter.eval("import sys, math\ndef f(a):\n    b = a + 1\n    return sys._getframe()\n" +
      "count = 3\nmodule_frame = sys._getframe()\nfunction_frame = f(1)", s => ())
    val view = new DebugViewPanel
    view.update(interpreter.namespace.__finditem__("module_frame").asInstanceOf[PyFrame])
    EDT.waitFor(view.text.nonEmpty)
    assertTrue(view.text.contains("count = 3"))
    assertFalse(view.text.contains("math"))
    // Modules and functions are filtered out of the module frame's listing.
    assertFalse(view.text.contains("f = "))
    view.update(interpreter.namespace.__finditem__("function_frame").asInstanceOf[PyFrame], Py.newInteger(2))
    // The text is set later on the Swing thread, so this waits until the module listing is
    // replaced.
    EDT.waitFor(!view.text.contains("count"))
    assertEquals(Set("a = 1", "b = 2", "return 2"), view.text.split("\n").toSet)
  }

  @Test def tracedRunStepsLineByLine() {
    val panel = MainWindow.debugPanel
    val editor = EDT {
      MainWindow.visible = true
      panel.show
      val editor = DocumentManager.newDocument()
      editor.text = "a = 1\nb = a + 1\nprint(b)\n"
      editor
    }
    try {
      editor.runCode(singleStep = true)
      // Each pair gives the 0-based line the tracer pauses on and the variables shown before that
      // line runs, so the first line shows none.
      for ((line, variables) <- Seq(0 -> "", 1 -> "a = 1", 2 -> "a = 1\nb = 2")) {
        EDT.waitFor(editor.caretLineNumber == line && panel.viewPanel.text == variables)
        assertEquals(line, editor.caretLineNumber)
        assertEquals(variables, panel.viewPanel.text)
        // step returns true only while the run is paused waiting.
        assertTrue(DalriRix.interpreter.step())
      }
      // Once the run ends, the finally block clears singleStepping, so step then returns false.
      EDT.waitFor(MainWindow.outputPane.text == "2\n")
      assertEquals("2\n", MainWindow.outputPane.text)
      assertFalse(DalriRix.interpreter.step())
    } finally EDT { panel.hide }
  }
}
