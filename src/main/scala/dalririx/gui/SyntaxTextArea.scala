/*
 * Wraps an RSyntaxTextArea as a Scala Swing text component that holds the text of one file. It
 * adds properties for the peer's settings, an error popup placed under the caret, and loading and
 * saving in UTF-8. A document listener sets isDirty on each edit, and loading or saving clears it.
 * The companion's ScrollPane registers itself with its text area and then calls
 * updateScrollPaneColors.
 */
package dalririx.gui

import java.awt.Point
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import javax.swing.{JLabel, JWindow, SwingUtilities}
import javax.swing.event.{DocumentEvent, DocumentListener}

import scala.swing.{Color, TextComponent}

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.fife.ui.rtextarea.RTextScrollPane

/**
 * A text component with syntax colouring and line numbers, which holds the text of one file.
 */
abstract class SyntaxTextArea extends TextComponent {

  /**
   * SuperMixin is the Scala Swing mixin that lets this wrapper take part in the peer's painting
   * and event handling.
   */
  override lazy val peer: RSyntaxTextArea = new RSyntaxTextArea with SuperMixin

  def syntaxEditingStyle: String = peer.getSyntaxEditingStyle
  def syntaxEditingStyle_=(style: String) { peer.setSyntaxEditingStyle(style) }

  def tabsEmulated: Boolean = peer.getTabsEmulated
  def tabsEmulated_=(b: Boolean) { peer.setTabsEmulated(b) }

  def tabSize: Int = peer.getTabSize
  def tabSize_=(n: Int) { peer.setTabSize(n) }

  def lineCount: Int = peer.getLineCount

  def caretLineNumber: Int = peer.getCaretLineNumber
  /**
   * Moves the caret to the start of the given 0-based line.
   */
  def caretLineNumber_=(line: Int) { peer.setCaretPosition(peer.getLineStartOffset(line)) }

  def highlightCurrentLine: Boolean = peer.getHighlightCurrentLine
  def highlightCurrentLine_=(b: Boolean) { peer.setHighlightCurrentLine(b) }

  def highlightColor: Color = peer.getCurrentLineHighlightColor
  def highlightColor_=(c: Color) { peer.setCurrentLineHighlightColor(c) }

  /**
   * Set by the SyntaxTextArea.ScrollPane that wraps this area, and null until then.
   */
  private var _scrollPane: SyntaxTextArea.ScrollPane = null

  def scrollPane = _scrollPane

  /**
   * Called once the scroll pane is linked. It does nothing here.
   */
  protected def updateScrollPaneColors() {}

  def print() { peer.print() }

  def insertText(s: String) { peer.insert(s, peer.getCaretPosition) }

  /**
   * The screen point below the caret's line where a popup of the given width is centred.
   */
  def getCaretTooltipPosition(width: Int): Point = {
    val r = peer.modelToView(caret.position)
    val loc = peer.getLocationOnScreen
    // Centres the popup on the caret, but keeps it at least 2 pixels right of the component's left
    // edge, and puts it 2 pixels below the caret's line. For a component at x=100, a caret at x=30
    // and a width of 200, 100 + 30 - 100 = 30, so x becomes 102.
    new Point((loc.x + r.x - width / 2) max (loc.x + 2), loc.y + r.y + r.height + 2)
  }

  /**
   * Owned by the editor's window and never focused, so typing stays in the editor while the popup
   * shows.
   */
  private lazy val errorWindow = {
    val result = new JWindow(SwingUtilities.getWindowAncestor(peer))
    result.setFocusableWindowState(false)
    result.getContentPane.add(errorLabel)
    result
  }
  private lazy val errorLabel = new JLabel {
    setOpaque(true)
    setBackground(new Color(0xFFEEEE))
    setForeground(new Color(0xAA0000))
    setBorder(javax.swing.BorderFactory.createLineBorder(new Color(0xAA0000)))
  }

  /**
   * Lets hideErrorMessage skip the lazy window when no message was ever shown, so hiding doesn't
   * create it.
   */
  private var errorShown = false

  def showErrorMessage(msg: String) {
    errorShown = true
    errorLabel.setText(" " + msg + " ")
    // pack sizes the popup to the padded text first, because its width is needed to centre it.
    errorWindow.pack()
    val loc = getCaretTooltipPosition(errorWindow.getWidth)
    errorWindow.setLocation(loc.x, loc.y)
    errorWindow.setVisible(true)
  }

  def hideErrorMessage() {
    if (errorShown) errorWindow.setVisible(false)
    errorShown = false
  }

  // Files

  def currentFile: File
  def currentFile_=(f: File)

  /**
   * Set by the listener below on any insert or removal. Loading and saving clear it.
   */
  var isDirty = false

  peer.getDocument.addDocumentListener(new DocumentListener {
    def insertUpdate(e: DocumentEvent) { isDirty = true }
    def removeUpdate(e: DocumentEvent) { isDirty = true }
    def changedUpdate(e: DocumentEvent) {}
  })

  def hasFile: Boolean = currentFile != null

  def fileName: String = if (hasFile) currentFile.getName else UITexts("document.untitled|Untitled")

  def filePath: String = if (hasFile) currentFile.getPath else ""

  def isEmpty: Boolean = peer.getDocument.getLength == 0

  /**
   * The -1 limit keeps a trailing empty line, so text ending in a newline has one more line.
   */
  def lines: Array[String] = text.split("\n", -1)

  def clear() { text = "" }

  def loadFromFile(path: String) {
    val f = new File(path)
    // Setting text fires the document listener, which sets isDirty, so the flag is cleared again
    // afterwards.
    text = new String(Files.readAllBytes(f.toPath), StandardCharsets.UTF_8)
    caret.position = 0
    currentFile = f
    isDirty = false
  }

  def save() {
    // Needs currentFile to be set. MainWindow checks hasFile first and uses saveAs otherwise.
    Files.write(currentFile.toPath, text.getBytes(StandardCharsets.UTF_8))
    isDirty = false
  }

  def saveAs(file: File) {
    currentFile = file
    save()
  }
}

object SyntaxTextArea {

  /**
   * The scroll pane of a text area, with line numbers in its gutter.
   */
  class ScrollPane(textArea: SyntaxTextArea) extends RTextScrollPane(textArea.peer, true) {

    // Links the text area to this scroll pane through its private field, then lets it apply its
    // colours to the new gutter.
    textArea._scrollPane = this
    textArea.updateScrollPaneColors()

    /**
     * Colours the gutter's background and its line numbers.
     */
    def updateColors(background: Color, foreground: Color) {
      getGutter.setBackground(background)
      getGutter.setLineNumberColor(foreground)
    }
  }
}
