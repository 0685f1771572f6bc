package dalririx.gui.debugger

import java.awt.Font

import org.python.core.{PyFrame, PyObject}

import scala.collection.JavaConverters._
import scala.swing.Swing.onEDT
import scala.swing.TextArea

import dalririx.core.Preferences
import dalririx.jython.JythonNameDict

/**
 * The variables of the frame the debugger was last given, one "name = value" a line.
 */
class DebugViewPanel extends TextArea {

  editable = false
  updateFontSize()

  def updateFontSize() {
    font = new Font("Monospaced", Font.PLAIN, Preferences.asInt("debug.fontsize|12"))
  }

  /**
   * A function frame shows its locals, the module's frame the program's variables. The frame is
   * read on the calling thread, the text set on the Swing thread.
   */
  def update(frame: PyFrame, retValue: PyObject = null) {
    val variables =
      if (frame == null) Nil
      else if (frame.f_code.co_name == "<module>") JythonNameDict.variables(frame.f_globals)
      else {
        val locals = frame.getLocals
        locals.asIterable.asScala.map(_.toString).toSeq.map(name => (name, locals.__finditem__(name)))
      }
    val lines = variables.map { case (name, value) => name + " = " + value.__repr__() }
    val listing = (if (retValue != null) lines :+ ("return " + retValue.__repr__()) else lines).mkString("\n")
    onEDT { text = listing }
  }

  def clear() { onEDT { text = "" } }
}
