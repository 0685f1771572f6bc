/*
 * Adapts a Swing console text component to Scala Swing. The peer forwards input evaluation and the
 * autocomplete show and hide calls to this wrapper, which sends the input to the interpreter and
 * appends the reply as output or error text, moving the caret to the end and unlocking editing.
 * Autocomplete shows a popup list of names that match the word before the caret. Letters typed in
 * that list are written into the console and refilter the names, and Enter or a double click
 * replaces the typed suffix. The flags autocomplete_updating, autocomplete_active and
 * autocomplete_filter are shared by these methods; updating must be set while the text is edited
 * so that the popup stays open.
 */
package dalririx.console2

import javax.swing.SwingUtilities

import scala.swing.event.{FocusGained, Key, KeyPressed, MouseClicked}
import scala.swing.{Color, Dimension, ListView, Point, Publisher, ScrollPane, TextComponent}
import dalririx.core.{Preferences, DalriRix}
import dalririx.jython.JythonNameTree
import dalririx.utils.SysInfo

class ConsoleTextArea extends TextComponent with Publisher {

  /**
   * show and hide run the peer's own behaviour first and then this wrapper's popup handling.
   */
  override lazy val peer = new JConsoleTextArea with SuperMixin {

    override def evaluateInput(inputText: String) = ConsoleTextArea.this.evaluateInput(inputText)

    override def abortEvaluation() = ConsoleTextArea.this.abortEvaluation()

    override def showAutoComplete() = {super.showAutoComplete(); ConsoleTextArea.this.showAutoComplete()}

    override def hideAutoComplete() = {super.hideAutoComplete(); ConsoleTextArea.this.hideAutoComplete()}
  }

  /**
   * The gutter can be null, so the default colour stands in and the setter below does nothing.
   */
  def guttercolor = peer.gutter match {
    case null => JConsoleGutter.defaultColor
    case content: JConsoleGutter => content.getBackground
  }

  def guttercolor_= (c : Color) = peer.gutter match {
    case null => ()
    case content: JConsoleGutter => content.setBackground(c)
  }

  listenTo(this, this.keys)

  def consoleDocument = peer.getConsoleDocument()

  reactions += {
    // Focus moves the caret to the document end, so typing lands after the existing text.
    case FocusGained(_, _, _) => caret.position = consoleDocument.getLength()
  }

  def evaluateInput(inputText : String) = {
    // addOutput is the callback that receives the interpreter's result.
    DalriRix.interpreter.eval(inputText, addOutput)
  }

  def abortEvaluation() = {
  }

  def addInput(s : String) = {
    consoleDocument.addInputText(s)
    peer.updateAfterInput()
  }

  def addOutput(txt : String) {
    consoleDocument.addOutputText(txt)
    caret.position = consoleDocument.getLength()
    unlock()
  }

  def addErrorMsg(msg : String) {
    val lines = msg.split("\n")
    val inputText = consoleDocument.getInputText()
    // If the first line merely repeats the single-line input, drop it and re-indent the next line
    if (inputText.indexOf('\n') == -1 && lines.size > 2 && lines(0).dropWhile(_== ' ').startsWith(inputText)) {
      val indent = lines(0).prefixLength(_ == ' ')
      lines(1) = lines(1).drop(indent)
      val msg2 = lines.drop(1).mkString("", "\n", "\n")
      consoleDocument.addOutputError(msg2)
    } else {
      consoleDocument.addOutputError(msg)
    }
    caret.position = consoleDocument.getLength()
    unlock()
  }

  def clear() = {consoleDocument.clear(); peer.gutter.update()}

  def getInputText = peer.getConsoleDocument.getInputText()

  def getLastInput = {
    val doc = peer.getConsoleDocument
    doc.getLastHistoryText
  }

  /**
   * On mac, lock and unlock do nothing, so the console stays editable.
   */
  private lazy val canLock = SysInfo.osType != "mac"
  def lock(): Unit = if (canLock) editable = false
  def unlock(): Unit = if (canLock) editable = true

  def updateColors() = {
    val bgColor = Preferences.asColor("syntax.background|white")
    background = bgColor
    guttercolor = Preferences.asColor("gutter.background|#FFDDAA")
    JConsoleGutter.updateColors()
    peer.syntaxHighlighter.invalidate()
    val hlBgColor = Preferences.asColor("output.input|#FFFFAA")
    peer.highlightPainter.backgroundColor = hlBgColor
    // Inverting the RGB bits gives a caret colour that contrasts with the highlight; new
    // Color(int) ignores the alpha byte.
    peer.setCaretColor(new Color(~hlBgColor.getRGB()))
  }

  def updateActionLabels() = peer.updateActionLabels()

  private var autocomplete_active = false
  private var autocomplete_updating = false
  private var autocomplete_filter = ""

  lazy val autocomplete_listview = new ListView[String]() {
    listenTo(this, this.keys, this.selection, this.mouse.clicks)
    reactions += {
      // Navigation keys are left to the list. Letters are typed into the console, and any other
      // key closes the popup and is consumed.
      case pressed @ KeyPressed(_, value, keyModifiers, _) => {
        value match {
          case Key.Enter =>
            if (!selection.items.isEmpty) {
              val obj = selection.items(0)
              completeWordTo(obj)
            }
          case Key.Up | Key.Down | Key.PageUp | Key.PageDown | Key.Shift | Key.Control => ()
          case Key.BackSpace => {
            // With an empty filter the popup hides, but the backspace still deletes a character.
            if (autocomplete_filter == "")
              hideAutoComplete()
            updateAutoComplete("\b")
          }
          case _ => {
            // This relies on Key.A to Key.Z being ordered in alphabetical sequence.
            if (Key.A <= value && value <= Key.Z) {
              val s = if (keyModifiers == Key.Modifier.Shift)
                value.toString.toUpperCase else value.toString.toLowerCase
              updateAutoComplete(s)
            } else {
              hideAutoComplete()
            }
            pressed.consume()
          }
        }
      }
      case MouseClicked(_, _, _, clicks, _) if clicks == 2 => if (!selection.items.isEmpty) {
        val obj = selection.items(0)
        completeWordTo(obj)
      }
    }
  }

  /**
   * Built on first use, owned by the console's window and at least 120 by 96 pixels.
   */
  lazy val autocomplete_Window : javax.swing.JWindow = {
    val mainWindow = SwingUtilities.getWindowAncestor(peer)
    val result = new javax.swing.JWindow(mainWindow)
    val contentPane = result.getContentPane()
    val scrollPane = new ScrollPane(autocomplete_listview) {
      minimumSize = new Dimension(120, 96)
      verticalScrollBarPolicy = ScrollPane.BarPolicy.Always
    }
    result.setMinimumSize(new java.awt.Dimension(120, 96))
    contentPane.add(scrollPane.peer)
    result.pack()
    result
  }

  /**
   * The name tree is reset before each lookup. With no options nothing is shown, and any exception
   * is swallowed.
   */
  def showAutoComplete() = try {
    JythonNameTree.reset()
    val options = getAutocompleteOptions()
    if (!options.isEmpty) {
      displayAutoComplete(options)
      autocomplete_active = true
    }
  } catch {
    case t : Throwable => {}
  }

  /**
   * While updating, only the list data is swapped. Otherwise the font is set two points smaller,
   * at most 8 rows show, the first item is selected and the window is placed under the caret.
   */
  protected def displayAutoComplete(options : Array[String]) : Unit = try {
    if (autocomplete_updating) {
      autocomplete_listview.listData = options
    } else {
      autocomplete_listview.font = font.deriveFont(font.getSize2D - 2)
      autocomplete_listview.listData = options
      autocomplete_listview.visibleRowCount = options.length min 8
      autocomplete_listview.selectIndices(0)
      autocomplete_Window.pack()
      val loc = getCaretTooltipPosition(autocomplete_Window.size.width)
      autocomplete_Window.setLocation(loc.x, loc.y)
      autocomplete_Window.setVisible(true)
      autocomplete_active = true
    }
  } catch {
    case t : Throwable => {}
  }

  def hideAutoComplete() : Unit = try {
    // Skipped while updating, so edits made from the list keep the popup open.
    if (!autocomplete_updating) {
      autocomplete_active = false
      autocomplete_filter = ""
      autocomplete_Window.setVisible(false)
      // The list had the focus; hiding its window does not hand it back
      requestFocus()
    }
  } catch {
    case t : Throwable => {}
  }

  def updateAutoComplete(s : String) {
    autocomplete_updating = true
    try {
      if (s == "\b") {
        deleteLastCharacter()
      } else {
        insertText(s)
      }
      val options = getAutocompleteOptions()
      if (!options.isEmpty) {
        autocomplete_listview.listData = options
      } else {
        // Cleared first so that hideAutoComplete actually hides the popup.
        autocomplete_updating = false
        hideAutoComplete()
      }
    } finally {
      autocomplete_updating = false
    }
  }

  def insertText(s : String) = peer.insert(s, peer.getCaretPosition())

  def deleteLastCharacter() = {
    val pos = peer.getCaretPosition()
    // Passing null removes the character before the caret; at position 0 nothing happens.
    if (pos > 0) peer.replaceRange(null, pos - 1, pos)
  }

  /**
   * Example: in "print os.pa" with the caret at 11, the scan stops at the space (index 5) and
   * steps forward one, giving "os.pa". A name starting at index 0 keeps that index.
   */
  def getCurrentWordStart : String = {
    def isNamePart(x : Char) : Boolean = x.isLetterOrDigit || x == '.' || x == '_'
    if (caret.position > 0) {
      val txt = text
      var startIndex = caret.position - 1
      while (startIndex > 0 && isNamePart(txt(startIndex))) startIndex -= 1
      if (startIndex >= 0 && !isNamePart(txt(startIndex))) {
        startIndex += 1
      }
      txt.substring(startIndex, caret.position)
    } else ""
  }

  def getCaretTooltipPosition(tooltipWidth : Int) = {
    val r = peer.modelToView(caret.position)
    val loc = peer.getLocationOnScreen()
    // Centres the popup on the caret but never less than 2 pixels right of the component's left
    // edge. y is one line height plus 2 below the caret line.
    val x = (loc.x + r.x - tooltipWidth / 2) max (loc.x + 2)
    val ht = peer.getUI().modelToView(peer, 0).height
    new Point(x, loc.y + r.y + ht + 2)
  }

  /**
   * Example: for "os.pa" only "pa" after the last dot is selected, and choosing "path" yields
   * "os.path".
   */
  protected def completeWordTo(word : String) {
    val wordStart = getCurrentWordStart
    val idx = wordStart.lastIndexOf(".")
    val prefix = if (idx >= 0) wordStart.drop(idx+1) else wordStart
    peer.select(caret.position - prefix.length, caret.position)
    peer.replaceSelection(word)
    hideAutoComplete()
  }

  def getAutocompleteOptions(): Array[String] = {
    val prefix = getCurrentWordStart
    // Records the typed prefix, which the list's backspace handling tests for emptiness.
    autocomplete_filter = prefix
    // A single option equal to what was typed offers nothing to complete
    JythonNameTree.getNameListForPrefix(prefix) match {
      case Array(s) if s == prefix => Array.empty
      case x => x
    }
  }
}
