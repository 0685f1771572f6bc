/*
 * Keeps the open editors, in the same order as the tabs they sit in, so editors(i) belongs to tab
 * i. newDocument and remove are the only places that change both, and they do it together. Tab
 * titles are rebuilt from the editors after each change. Sessions are stored as the lines that
 * each editor writes, read back in the same order.
 */
package dalririx.gui

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.collection.mutable.ArrayBuffer
import scala.io.Source
import scala.swing.{Component, Dialog, TabbedPane}

import dalririx.core.Preferences
import dalririx.utils.SysInfo

/**
 * The open editors, each in a tab of the main window.
 */
object DocumentManager {

  val tabs = new TabbedPane

  val editors = ArrayBuffer[PythonTextArea]()

  val sessionFile = new File(Preferences.settingsFile.getParentFile, ".dalririx.session")

  /**
   * Returns null when no tab is selected.
   */
  def current: PythonTextArea = if (tabs.selection.index >= 0) editors(tabs.selection.index) else null

  /**
   * Adds an empty editor with a blank title and selects its tab.
   */
  def newDocument(): PythonTextArea = {
    val editor = new PythonTextArea
    editor.updateLineHighlight()
    editors += editor
    tabs.pages += new TabbedPane.Page("", Component.wrap(new SyntaxTextArea.ScrollPane(editor)))
    tabs.selection.index = editors.length - 1
    updateTitles()
    editor
  }

  /**
   * Opens a new tab first, then loads the file into it.
   */
  def open(file: File): PythonTextArea = {
    val editor = newDocument()
    editor.loadFromFile(file.getPath)
    updateTitles()
    editor
  }

  def updateTitles() {
    for ((editor, i) <- editors.zipWithIndex)
      // A name set directly, as for library modules, wins over the file name.
      tabs.peer.setTitleAt(i, if (editor.name != null) editor.name else editor.fileName)
  }

  private def remove(editor: PythonTextArea) {
    val i = editors.indexOf(editor)
    editors.remove(i)
    tabs.pages.remove(i)
  }

  def close(editor: PythonTextArea) {
    if (editor.querySaveBeforeClose()) remove(editor)
  }

  /**
   * Opens a module from the Lib folder of the working directory or the program's folder, or
   * from Jython's own library.
   */
  def openLibFile(name: String) {
    // Looks in the Lib folder of the working directory first, then in the Lib folder of jarPathN.
    // An unset working directory gives the relative path "Lib".
    val file = Seq(Preferences.workingDirectory, SysInfo.jarPathN).map(dir => new File(dir + "Lib", name + ".py")).find(_.exists)
    if (file.isDefined) open(file.get)
    else getClass.getClassLoader.getResource("Lib/" + name + ".py") match {
      case null =>
        Dialog.showMessage(message = UITexts("message.filenotfound|File not found:\n'%s'").format(name + ".py"),
          messageType = Dialog.Message.Error)
      // A module read from the class path has no file, so Save in MainWindow goes to Save As.
      // isDirty is cleared after the text is set, so closing the tab does not ask to save.
      case url =>
        val editor = newDocument()
        editor.text = Source.fromURL(url)("UTF-8").mkString
        editor.caret.position = 0
        editor.name = name + ".py"
        editor.isDirty = false
        updateTitles()
    }
  }

  def saveSession() {
    val buffer = ArrayBuffer[String]()
    // Each editor appends its own lines to the shared buffer. The lines are then joined with "\n".
    editors.foreach(_.saveToTempFile(buffer))
    Files.write(sessionFile.toPath, buffer.mkString("\n").getBytes(UTF_8))
  }

  def restoreSession() {
    if (sessionFile.exists) {
      // One iterator is shared: each loadFromTempFile takes its editor's lines, and the loop opens
      // editors until no lines are left.
      val lines = new String(Files.readAllBytes(sessionFile.toPath), UTF_8).split("\n").iterator
      while (lines.hasNext) {
        val editor = newDocument()
        // A failed load is ignored. An editor that stays empty is removed again.
        try editor.loadFromTempFile(lines) catch { case _: Exception => }
        if (editor.isEmpty) remove(editor)
      }
      updateTitles()
    }
  }
}
