/*
 * Shows a Python console in which the entered inputs and their outputs are locked and only the
 * current input can be edited. ConsoleDocument keeps the offsets: inputStart marks where the
 * editable input begins. A DocumentFilter lets user edits through only from that offset on, while
 * no evaluation is pending. Enter runs enterPressed, which either continues the input with an
 * indented line or calls enter() and then evaluateInput. The addOutputText and addOutputError
 * methods then append the result, highlight the input and move inputStart past the output. The
 * gutter reads prompts to draw ">>>" and "...".
 */
package dalririx.console2

import java.awt.{Color, Font}
import java.awt.event.{ActionEvent, KeyEvent}
import javax.swing.{AbstractAction, Action, JPopupMenu}
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.text.{AbstractDocument, AttributeSet, DefaultHighlighter, DocumentFilter}
import javax.swing.text.DocumentFilter.FilterBypass

import scala.collection.mutable.ArrayBuffer

import org.fife.ui.rsyntaxtextarea.{RSyntaxTextArea, SyntaxConstants, TokenTypes}

import dalririx.core.Preferences
import dalririx.gui.UITexts

/**
 * The Swing console: the entered inputs with their outputs, which cannot be edited, followed by
 * the current input.
 */
class JConsoleTextArea extends RSyntaxTextArea {

  setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON)
  setHighlightCurrentLine(false)
  setTabsEmulated(true)
  // An open bracket makes Enter continue the input, so brackets are not closed ahead
  setInsertPairedCharacters(false)
  // Keeps the current font size but switches to a monospaced face, so indentation lines up.
  setFont(new Font("Monospaced", Font.PLAIN, getFont.getSize))

  private var internalEdit = false

  /**
   * Sets internalEdit around the console's own edits so the document filter lets them through. The
   * finally block resets the flag even when the edit throws.
   */
  private def internal(edit: => Unit) {
    internalEdit = true
    try edit finally internalEdit = false
  }

  /**
   * The state of the console's text, kept beside its document.
   */
  class ConsoleDocument {
    private[console2] val history = ArrayBuffer[String]()
    /**
     * Equals history.length right after an entry, which is the slot past the newest entry.
     * recallHistory shows an empty input there.
     */
    private[console2] var historyIndex = 0
    // Start and end offsets of the entered inputs
    private[console2] val inputs = ArrayBuffer[(Int, Int)]()
    private[console2] var inputStart = 0
    // Set from the entering of an input until its output is added
    private[console2] var entered = false

    def getLength(): Int = getDocument.getLength

    /**
     * Returns everything from inputStart to the end of the document, including any newlines of a
     * multi-line input.
     */
    def getInputText(): String = getDocument.getText(inputStart, getLength - inputStart)

    def getLastHistoryText: String = history.lastOption.getOrElse("")

    /**
     * Appends at the end through internal, so this works even while entered locks user edits.
     */
    def addInputText(s: String) { internal { getDocument.insertString(getLength, s, null) } }

    def addOutputText(txt: String) { addOutput(txt, null) }

    def addOutputError(msg: String) { addOutput(msg, errorPainter) }

    /**
     * Stores the input in history and sets entered. Entered blocks user edits and the keys Enter,
     * Up and Down until addOutput runs.
     */
    private[console2] def enter() {
      history += getInputText
      historyIndex = history.length
      entered = true
    }

    /**
     * Appends a newline and the output after the input, then highlights both and opens a new empty
     * input. For input "1+1" at offsets 0 to 3 and output "2", the text becomes "1+1\n2\n" with
     * length 6. The input is highlighted from 0 to 3, an error highlight would cover offsets 4 to
     * 5, and inputStart becomes 6.
     */
    private def addOutput(txt: String, painter: DefaultHighlighter.DefaultHighlightPainter) {
      val inputEnd = getLength
      // A missing trailing newline is added, so the next input starts on a fresh line. An empty
      // output adds only the newline after the input.
      val body = if (txt.isEmpty || txt.endsWith("\n")) txt else txt + "\n"
      internal { getDocument.insertString(inputEnd, "\n" + body, null) }
      if (inputEnd > inputStart) getHighlighter.addHighlight(inputStart, inputEnd, highlightPainter)
      // The error highlight starts after the newline that ends the input and stops before the
      // final newline of the output.
      if (painter != null && body.nonEmpty) getHighlighter.addHighlight(inputEnd + 1, getLength - 1, painter)
      inputs += ((inputStart, inputEnd))
      inputStart = getLength
      entered = false
      setCaretPosition(getLength)
    }

    /**
     * Removes all text, highlights and input ranges. history and historyIndex are kept, so Up
     * still recalls earlier inputs.
     */
    def clear() {
      internal { getDocument.remove(0, getLength) }
      getHighlighter.removeAllHighlights()
      inputs.clear()
      inputStart = 0
      entered = false
    }
  }

  private val consoleDocument = new ConsoleDocument

  def getConsoleDocument() = consoleDocument

  // Edits that fail allowed are dropped silently. Only the start offset is checked, so a removal
  // or replacement that begins inside the current input is allowed.
  getDocument.asInstanceOf[AbstractDocument].setDocumentFilter(new DocumentFilter {
    private def allowed(offset: Int) =
      internalEdit || (!consoleDocument.entered && offset >= consoleDocument.inputStart)
    override def insertString(fb: FilterBypass, offset: Int, s: String, attr: AttributeSet) {
      if (allowed(offset)) super.insertString(fb, offset, s, attr)
    }
    override def remove(fb: FilterBypass, offset: Int, length: Int) {
      if (allowed(offset)) super.remove(fb, offset, length)
    }
    override def replace(fb: FilterBypass, offset: Int, length: Int, s: String, attrs: AttributeSet) {
      if (allowed(offset)) super.replace(fb, offset, length, s, attrs)
    }
  })

  /**
   * Created on first use, either by a caller or by the first document change that the listener
   * below reports.
   */
  lazy val gutter = new JConsoleGutter(this)

  getDocument.addDocumentListener(new DocumentListener {
    def insertUpdate(e: DocumentEvent) { gutter.update() }
    def removeUpdate(e: DocumentEvent) { gutter.update() }
    def changedUpdate(e: DocumentEvent) {}
  })

  /**
   * The lines that get a prompt: ">>>" on an input's first line, "..." on the others.
   */
  private[console2] def prompts: Seq[(Int, String)] =
    (consoleDocument.inputs :+ ((consoleDocument.inputStart, getDocument.getLength))).flatMap {
      case (start, end) =>
        val first = getLineOfOffset(start)
        (first, ">>>") +: (first + 1 to getLineOfOffset(end)).map(line => (line, "..."))
    }

  /**
   * Re-applies the syntax colours of the settings.
   */
  object syntaxHighlighter {
    import TokenTypes._
    /**
     * Maps token types to "key|default" preference strings. Several types share one key, such as
     * both number types.
     */
    private val styles = Seq(IDENTIFIER -> "syntax.identifier|black", WHITESPACE -> "syntax.default|black",
      FUNCTION -> "syntax.builtin|#770088", LITERAL_NUMBER_DECIMAL_INT -> "syntax.number|#CC3300",
      LITERAL_NUMBER_FLOAT -> "syntax.number|#CC3300", LITERAL_STRING_DOUBLE_QUOTE -> "syntax.string|#CC6600",
      LITERAL_CHAR -> "syntax.string|#CC6600", RESERVED_WORD -> "syntax.keyword|#0033AA",
      SEPARATOR -> "syntax.separator|#003366", OPERATOR -> "syntax.operator|#804040",
      LITERAL_BOOLEAN -> "syntax.const|#770088", VARIABLE -> "syntax.const|#770088",
      COMMENT_EOL -> "syntax.comment|green", DATA_TYPE -> "syntax.type|#008080")

    def invalidate() {
      val scheme = getSyntaxScheme
      // The scheme is changed in place and then set again, so the text area takes the new colours.
      for ((style, key) <- styles) scheme.getStyle(style).foreground = Preferences.asColor(key)
      setSyntaxScheme(scheme)
    }
  }

  /**
   * Paints the background of the entered inputs.
   */
  object highlightPainter extends DefaultHighlighter.DefaultHighlightPainter(null) {
    /**
     * getColor reads this field on each paint, so a change shows after the next repaint. The null
     * colour passed to the constructor is never used.
     */
    var backgroundColor = new Color(0xFFFFAA)
    override def getColor: Color = backgroundColor
  }

  private val errorPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(0xFFCCCC))

  /**
   * Does nothing here. enterPressed calls it with the complete input after enter().
   */
  def evaluateInput(inputText: String) {}

  def abortEvaluation() {}

  def showAutoComplete() {}

  def hideAutoComplete() {}

  /**
   * Ends an input as Enter does, without evaluating it.
   */
  def updateAfterInput() { consoleDocument.enter() }

  /**
   * The input counts as complete when no bracket is left open and either it is a single line not
   * ending in ':' or its last line is blank. The split keeps a trailing empty line, so "if x:\n
   * y\n" ends in a blank line and is complete. Brackets inside strings also count.
   */
  private def enterPressed() {
    val input = consoleDocument.getInputText()
    val lines = input.split("\n", -1)
    val openBrackets = input.count("([{".contains(_)) - input.count(")]}".contains(_))
    val complete = openBrackets <= 0 &&
      (if (lines.length == 1) !input.trim.endsWith(":") else lines.last.trim.isEmpty)
    if (complete) {
      consoleDocument.enter()
      evaluateInput(input)
    } else {
      // The new line copies the leading spaces of the last line and adds four after a ':'. For
      // example, "if x:" continues with "\n    ".
      val indent = lines.last.takeWhile(_ == ' ') + (if (lines.last.trim.endsWith(":")) "    " else "")
      consoleDocument.addInputText("\n" + indent)
    }
    setCaretPosition(consoleDocument.getLength())
  }

  /**
   * The index may range from 0 to history.length. Steps outside that range do nothing. With two
   * entries at index 2, Up shows entry 1, Up again shows entry 0, a further Up is ignored, and
   * Down back to 2 shows an empty input.
   */
  private def recallHistory(step: Int) {
    val index = consoleDocument.historyIndex + step
    if (index >= 0 && index <= consoleDocument.history.length) {
      consoleDocument.historyIndex = index
      internal {
        getDocument.remove(consoleDocument.inputStart, consoleDocument.getLength() - consoleDocument.inputStart)
        getDocument.insertString(consoleDocument.inputStart, consoleDocument.history.lift(index).getOrElse(""), null)
      }
    }
  }

  override protected def processKeyEvent(e: KeyEvent) {
    // True only while no evaluation is pending and the caret lies in the current input.
    val inInput = !consoleDocument.entered && getCaretPosition >= consoleDocument.inputStart
    if (e.getID == KeyEvent.KEY_PRESSED) e.getKeyCode match {
      // Enter with any modifier, or while an evaluation is pending, goes to the default handling.
      case KeyEvent.VK_ENTER if e.getModifiersEx == 0 && !consoleDocument.entered =>
        e.consume()
        enterPressed()
      // Up recalls history only from the first line of the input. On any other line it moves the
      // caret as usual.
      case KeyEvent.VK_UP if e.getModifiersEx == 0 && inInput &&
        getCaretLineNumber == getLineOfOffset(consoleDocument.inputStart) =>
        e.consume()
        recallHistory(-1)
      // Down recalls history only from the last line of the document.
      case KeyEvent.VK_DOWN if e.getModifiersEx == 0 && inInput && getCaretLineNumber == getLineCount - 1 =>
        e.consume()
        recallHistory(1)
      case KeyEvent.VK_SPACE if e.isControlDown =>
        e.consume()
        showAutoComplete()
      // Escape is not consumed, so the default handling still receives it.
      case KeyEvent.VK_ESCAPE => hideAutoComplete()
      case _ =>
    }
    if (!e.isConsumed) super.processKeyEvent(e)
  }

  private lazy val clearAction = new AbstractAction(UITexts("console.clear|Clear console")) {
    def actionPerformed(e: ActionEvent) { consoleDocument.clear() }
  }

  /**
   * Adds the Clear entry after the text area's own menu items.
   */
  override protected def createPopupMenu(): JPopupMenu = {
    val menu = super.createPopupMenu()
    menu.addSeparator()
    menu.add(clearAction)
    menu
  }

  /**
   * Reads the label from UITexts again. The lazy action is created here if it does not exist yet.
   */
  def updateActionLabels() { clearAction.putValue(Action.NAME, UITexts("console.clear|Clear console")) }
}
