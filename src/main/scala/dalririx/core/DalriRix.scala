package dalririx.core

import java.io.{File, PrintStream}

import scala.swing.Swing

import dalririx.console2.ConsoleWindow
import dalririx.gui.{ConsoleOutputStream, DocumentManager, MainWindow}
import dalririx.jython.JythonInterpreter
import dalririx.jyutils.names.LibraryCache

/**
 * The program's start: the main window with the documents of the last session.
 */
object DalriRix {

  lazy val interpreter = new JythonInterpreter

  lazy val consoleWindow = new ConsoleWindow

  def main(args: Array[String]) {
    Swing.onEDT {
      // Starts Jython and its package cache, which Java names in completion need
      interpreter
      LibraryCache.initialize()
      val jvmOutput = new PrintStream(new ConsoleOutputStream(MainWindow.outputPane, MainWindow.errorPane), true)
      System.setOut(jvmOutput)
      System.setErr(jvmOutput)
      MainWindow.visible = true
      DocumentManager.restoreSession()
      for (arg <- args) DocumentManager.open(new File(arg))
      if (DocumentManager.editors.isEmpty) DocumentManager.newDocument()
    }
  }
}
