/*
 * Holds the main frame: the editor tabs with output and error panes, a debug panel on the east
 * side, and the menus. Each menu action works on DocumentManager.current, or on DalriRix's
 * interpreter and console. Closing goes through closeOperation only. That method asks each changed
 * editor to save and writes the session before the program exits.
 */
package dalririx.gui

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import javax.swing.{KeyStroke, WindowConstants}

import scala.swing._

import dalririx.core.DalriRix
import dalririx.jython.JythonOutputStream

/**
 * The editors in tabs, the output and error panes below them and the debug panel at the side.
 */
object MainWindow extends MainFrame {

  title = "DalriRix"
  // The window does not close by itself, so closing it only goes through closeOperation below.
  peer.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)

  val outputPane = new TextArea { editable = false }
  val errorPane = new TextArea {
    editable = false
    foreground = new Color(0xAA0000)
  }
  val outputStream = new JythonOutputStream(outputPane, null)
  val errorStream = new JythonOutputStream(errorPane, null)

  val debugPanel = new DebugPanel
  // Hidden at start and toggled by View > Debugger.
  debugPanel.visible = false

  contents = new BorderPanel {
    val panes = new SplitPane(Orientation.Vertical, new ScrollPane(outputPane), new ScrollPane(errorPane)) {
      resizeWeight = 0.6
    }
    // Gives the tabs three quarters of any extra space. Within the panes, the output pane gets 0.6
    // against the error pane.
    layout(new SplitPane(Orientation.Horizontal, DocumentManager.tabs, panes) { resizeWeight = 0.75 }) =
      BorderPanel.Position.Center
    layout(debugPanel) = BorderPanel.Position.East
  }
  size = new Dimension(900, 700)

  /**
   * Reads the selected editor anew on each call, which is null when no tab is selected.
   */
  private def editor = DocumentManager.current

  /**
   * The label goes through UITexts, and the key is a KeyStroke string such as "ctrl N". A null key
   * leaves the item without an accelerator.
   */
  private def item(text: String, key: String)(action: => Unit) = new MenuItem(Action(UITexts(text)) { action }) {
    if (key != null) peer.setAccelerator(KeyStroke.getKeyStroke(key))
  }

  private def write(file: File, text: String) {
    // A null file writes nothing.
    if (file != null) Files.write(file.toPath, text.getBytes(UTF_8))
  }

  private def saveAs(editor: PythonTextArea) {
    val file = FileDialogs.chooseSaveFile(editor.currentFile)
    if (file != null) {
      editor.saveAs(file)
      // Tab titles are refreshed because the file name changed.
      DocumentManager.updateTitles()
    }
  }

  menuBar = new MenuBar {
    contents += new Menu(UITexts("menu.file|File")) {
      contents += item("menu.new|New", "ctrl N") { DocumentManager.newDocument() }
      contents += item("menu.open|Open...", "ctrl O") { FileDialogs.chooseOpenFile.foreach(DocumentManager.open) }
      // An editor without a file goes through Save As.
      contents += item("menu.save|Save", "ctrl S") { if (editor.hasFile) editor.save() else saveAs(editor) }
      contents += item("menu.saveas|Save As...", null) { saveAs(editor) }
      contents += item("menu.saveoutput|Save Output...", null) { write(FileDialogs.chooseTxtSaveFile(), outputPane.text) }
      contents += item("menu.export|Export as Python...", null) { write(FileDialogs.chooseSaveFile(), editor.translateToPythonCode) }
      contents += item("menu.print|Print...", "ctrl P") { editor.print() }
      contents += item("menu.close|Close", "ctrl W") { DocumentManager.close(editor) }
      contents += item("menu.exit|Exit", "ctrl Q") { closeOperation() }
    }
    contents += new Menu(UITexts("menu.run|Run")) {
      contents += item("menu.runcode|Run", "F5") { editor.runCode() }
      // When step() returns false, the editor's code is started in single-step mode.
      contents += item("menu.step|Step", "F7") { if (!DalriRix.interpreter.step()) editor.runCode(singleStep = true) }
      contents += item("menu.runline|Run Line", null) { editor.runCurrentLine }
      contents += item("menu.runparagraph|Run Paragraph", null) { editor.runCurrentParagraph }
      contents += item("menu.runselection|Run Selection", null) { editor.runSelCode }
      contents += item("menu.reset|Reset Interpreter", null) { editor.resetInterpreter }
    }
    contents += new Menu(UITexts("menu.view|View")) {
      contents += item("menu.console|Console", null) { DalriRix.consoleWindow.show() }
      contents += item("menu.debugger|Debugger", null) {
        if (debugPanel.visible) debugPanel.hide else debugPanel.show
        // Revalidation lets the border layout take the panel's new visibility into account.
        debugPanel.revalidate()
      }
    }
  }

  /**
   * Exits once each changed document agrees, and keeps the session for the next start.
   */
  override def closeOperation() {
    // forall stops at the first editor whose query returns false, so later editors are not asked
    // and nothing is saved.
    if (DocumentManager.editors.forall(_.querySaveBeforeClose())) {
      DocumentManager.saveSession()
      sys.exit(0)
    }
  }
}
