package dalririx.jython

import java.io.{File, StringWriter}
import java.util.Properties
import java.util.concurrent.Semaphore

import org.python.core._
import org.python.util.PythonInterpreter

import scala.swing.Swing.onEDT

import dalririx.core.{DalriRix, Preferences}
import dalririx.gui.{DocumentManager, MainWindow, PythonTextArea}

/**
 * Runs the programs of the editor and the input of the console in one Python namespace.
 */
class JythonInterpreter {
  import JythonInterpreter._

  initialize()

  private val interp = new PythonInterpreter()
  private val stepSignal = new Semaphore(0)
  @volatile private var singleStepping = false

  var mainfile: String = ""

  reset

  def namespace: PyObject = interp.getLocals

  def reset {
    val dict = new PyStringMap()
    dict.__setitem__("__name__", new PyString("__main__"))
    interp.setLocals(dict)
  }

  /**
   * The program as plain Python: "repeat n:" becomes a for loop over range(n), "repeat:" an
   * endless while loop.
   */
  def translateScript(text: String): String = text.split("\n", -1).map {
    case RepeatLine(indent, "", rest) => indent + "while True:" + rest
    case RepeatLine(indent, count, rest) => indent + "for _repeat_ in range(" + count.trim + "):" + rest
    case line => line
  }.mkString("\n")

  /**
   * Compiles a single statement as Python's interactive mode does, so an expression's value is
   * shown; several statements are run as a module. Leading newlines make the line numbers count
   * from firstLine.
   */
  private def compile(text: String, firstLine: Int, fileName: String, interactive: Boolean): PyCode = {
    val script = "\n" * firstLine + translateScript(text) + "\n"
    val flags = new CompilerFlags()
    if (interactive)
      try Py.compile_flags(script, fileName, CompileMode.single, flags)
      catch { case e: PyException if e.`match`(Py.SyntaxError) => Py.compile_flags(script, fileName, CompileMode.exec, flags) }
    else Py.compile_flags(script, fileName, CompileMode.exec, flags)
  }

  def eval(text: String, output: String => Unit) { eval(text, 0, output) }

  /**
   * What the code prints is handed to output as one string on the Swing thread. An error goes to
   * the console when it is open, else to the main window's error pane.
   */
  def eval(text: String, firstLine: Int, output: String => Unit) {
    val buffer = new StringWriter()
    interp.setOut(buffer)
    interp.setErr(buffer)
    try {
      interp.exec(compile(text, firstLine, "<input>", interactive = true))
      val result = buffer.toString
      onEDT { output(result) }
    } catch {
      case e: PyException =>
        val msg = buffer.toString + errorMessage(e)
        if (DalriRix.consoleWindow.visible) onEDT { DalriRix.consoleWindow.console.addErrorMsg(msg) }
        else MainWindow.errorStream.write(msg)
    }
  }

  /**
   * Runs the editor's program on its own thread. It is traced while the debug panel is shown or
   * when it runs a single step at a time.
   */
  def exec(text: String, firstLine: Int, singleStep: Boolean) {
    val editor = DocumentManager.current
    val fileName = if (mainfile == null || mainfile == "") "<main>" else mainfile
    val traced = singleStep || MainWindow.debugPanel.visible
    MainWindow.outputStream.clear
    MainWindow.errorStream.clear
    MainWindow.debugPanel.clear()
    singleStepping = singleStep
    new Thread(new Runnable {
      def run() {
        interp.setOut(MainWindow.outputStream)
        interp.setErr(MainWindow.errorStream)
        if (fileName != "<main>") {
          namespace.__setitem__("__file__", new PyString(fileName))
          val dir = new PyString(new File(fileName).getAbsoluteFile.getParent)
          if (!interp.getSystemState.path.contains(dir)) interp.getSystemState.path.insert(0, dir)
        }
        // Held here, as Jython keeps a thread's state only as long as it is used
        val threadState = Py.getThreadState()
        try {
          val code = compile(text, firstLine, fileName, interactive = false)
          if (traced) threadState.tracefunc = new Tracer(fileName, editor, singleStep)
          interp.exec(code)
        } catch {
          case e: PyException =>
            val message = errorMessage(e)
            MainWindow.errorStream.write(message)
            val (line, column) = errorPosition(e, fileName)
            val msg = message.trim.split("\n").last
            onEDT {
              editor.setErrorLine(line - 1, column)
              editor.showErrorMessage(msg)
            }
        } finally {
          threadState.tracefunc = null
          if (singleStep) singleStepping = false
          onEDT { editor.clearDebugLine }
        }
      }
    }).start()
  }

  /**
   * Lets a single-step run go on by one line; false when no such run waits.
   */
  def step(): Boolean = {
    val waiting = singleStepping
    if (waiting) stepSignal.release()
    waiting
  }

  /**
   * The traceback of an error; a syntax error shows its line with a caret under the fault.
   */
  private def errorMessage(e: PyException): String = {
    e.normalize()
    if (e.`match`(Py.SyntaxError)) {
      val text = e.value.__getattr__("text")
      val code =
        if (text == Py.None) ""
        else text.toString.stripLineEnd + "\n" + " " * e.value.__getattr__("offset").asInt + "^\n"
      code + "SyntaxError: " + e.value.__str__() + "\n"
    } else e.toString
  }

  /**
   * The line (1-based) and column of a syntax error, or the last line of the program in the
   * traceback.
   */
  private def errorPosition(e: PyException, fileName: String): (Int, Int) =
    if (e.`match`(Py.SyntaxError))
      (e.value.__getattr__("lineno").asInt, math.max(e.value.__getattr__("offset").asInt, 0))
    else {
      var line = 0
      var tb: PyObject = e.traceback
      while (tb.isInstanceOf[PyTraceback]) {
        val t = tb.asInstanceOf[PyTraceback]
        if (t.tb_frame.f_code.co_filename == fileName) line = t.tb_lineno
        tb = t.tb_next
      }
      (line, 0)
    }

  private class Tracer(fileName: String, editor: PythonTextArea, singleStep: Boolean) extends TraceFunction {
    def traceCall(frame: PyFrame): TraceFunction = this

    def traceReturn(frame: PyFrame, value: PyObject): TraceFunction = {
      if (frame.f_code.co_filename == fileName && frame.f_code.co_name != "<module>")
        MainWindow.debugPanel.update(frame, value)
      this
    }

    def traceLine(frame: PyFrame, line: Int): TraceFunction = {
      if (frame.f_code.co_filename == fileName) {
        onEDT { editor.setDebugLine(line - 1) }
        MainWindow.debugPanel.update(frame)
        if (singleStep) stepSignal.acquire()
        else Thread.sleep(runningSpeed * 100)
      }
      this
    }

    def traceException(frame: PyFrame, exc: PyException): TraceFunction = this
  }
}

object JythonInterpreter {

  /**
   * Starts Jython with its package cache on, without which it knows no Java packages.
   */
  private def initialize() {
    val props = new Properties()
    props.setProperty("python.cachedir.skip", "false")
    props.setProperty("python.cachedir", new File(Preferences.settingsFile.getParentFile, ".dalririx-cache").getPath)
    PythonInterpreter.initialize(System.getProperties, props, Array[String]())
  }

  private val RepeatLine = """(?s)(\s*)repeat\b\s*([^:=#]*):(.*)""".r

  /**
   * The pause after each traced line, in tenths of a second; 0 runs at full speed.
   */
  @volatile var runningSpeed = 0

  def getMaxRunningSpeedValue = 10
}
