/*
 * Tests the Jython interpreter taken from DalriRix. Eval results go to a callback, and errors go
 * to the main window's error pane with line numbers shifted by a start line. The failing line is
 * marked in an editor. Also covered: the repeat keyword translated into plain Python, shared
 * indentation stripped, and name lookups for completion and the variable view.
 */
package dalririx.jython

import org.junit.Assert._
import org.junit.Test

import dalririx.EDT
import dalririx.core.DalriRix
import dalririx.gui.{DocumentManager, MainWindow}

class InterpreterTest {

  private val interpreter = DalriRix.interpreter

  @Test def evalShowsValuesAndPrints() {
    var output: String = null
    // Results arrive asynchronously, so each check first waits until the callback has changed
    // output; an expression's value ends with a newline.
    interpreter.eval("6*7", s => output = s)
    EDT.waitFor(output != null)
    assertEquals("42\n", output)
    interpreter.eval("for i in range(2):\n    print i\n", 0, s => output = s)
    EDT.waitFor(output != "42\n")
    assertEquals("0\n1\n", output)
    // repeat 3 runs its body three times, so n counts up to 3.
    interpreter.eval("n = 0\nrepeat 3:\n    n += 1\nprint n", 0, s => output = s)
    EDT.waitFor(output != "0\n1\n")
    assertEquals("3\n", output)
  }

  @Test def evalErrorGoesToErrorPane() {
    EDT { MainWindow.errorPane.text = "" }
    var output: String = null
    interpreter.eval("x = 1\n1/0", 3, s => output = s)
    EDT.waitFor(MainWindow.errorPane.text.contains("ZeroDivisionError"))
    assertTrue(MainWindow.errorPane.text.contains("line 5"))
    assertNull(output)
  }

  @Test def execMarksErrorLine() {
    val editor = EDT {
      MainWindow.visible = true
      DocumentManager.newDocument()
    }
    EDT { editor.text = "x = 1\ny = 2\nz = x / 0\nprint z\n" }
    editor.runCode()
    // The division is on the third line and caretLineNumber reports 2, so it counts from zero.
    EDT.waitFor(MainWindow.errorPane.text.contains("ZeroDivisionError") && editor.caretLineNumber == 2)
    assertEquals(2, editor.caretLineNumber)
  }

  @Test def repeatTranslation() {
    // "repeat expr:" becomes a for loop over range(expr) with _repeat_ as its variable. Bare
    // "repeat:" becomes while True, keeping its indentation and comment.
    assertEquals("for _repeat_ in range(n + 1):\n    x = 1\n  while True:  # forever\n    break",
      interpreter.translateScript("repeat n + 1:\n    x = 1\n  repeat:  # forever\n    break"))
    // An assignment to a variable named repeat is left unchanged.
    assertEquals("repeat = 3", interpreter.translateScript("repeat = 3"))
  }

  @Test def sharedIndentationRemoved() {
    // The four spaces shared by every line are removed; deeper lines keep only their extra
    // indentation.
    assertEquals("x = 1\nif x:\n    y = x", JythonExtensions.normalizeIndentation("    x = 1\n    if x:\n        y = x"))
  }

  @Test def namesForPrefix() {
    interpreter.eval("import math\nxylophone = 1", s => ())
    // Reset after the eval, so the tree includes xylophone and math's members besides builtins
    // such as print.
    JythonNameTree.reset()
    assertArrayEquals(Array[AnyRef]("sqrt"), JythonNameTree.getNameListForPrefix("math.sq").asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("xylophone"), JythonNameTree.getNameListForPrefix("xyl").asInstanceOf[Array[AnyRef]])
    assertTrue(JythonNameTree.getNameListForPrefix("pr").contains("print"))
  }

  @Test def nameDictListsVariables() {
    interpreter.eval("import math\nclass P:\n    pass\ndef f():\n    pass\np = P()\np.size = 3\ncount = 5", s => ())
    val dict = new JythonNameDict
    val html = dict.asHtml(100)
    // Plain variables show bold with their value and objects as links named by their variable.
    // Modules and functions are left out, and attributes appear only after toggleCollapse expands
    // the object.
    assertTrue(html.contains("<b>count</b> = 5"))
    assertTrue(html.contains("<a href='p'>p</a>"))
    assertFalse(html.contains("math"))
    assertFalse(html.contains(">f<"))
    assertFalse(html.contains(".size"))
    dict.toggleCollapse("p")
    assertTrue(dict.asHtml(100).contains(".size = 3"))
  }
}
