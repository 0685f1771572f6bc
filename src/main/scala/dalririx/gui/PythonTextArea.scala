/*
 * Python editor component built on a syntax-highlighting text area: it colours tokens from
 * preferences, runs code through the shared interpreter, offers autocomplete, jumps to
 * definitions, and saves unsaved text to a recovery buffer. A single reaction block handles all
 * events. While the popup is active, keys go first to autocompleteHandleKey. Typed letters pass
 * through updateAutoComplete to showAutoComplete, which reparses the whole document into a Name
 * tree and then either completes a sole match or fills the list window. The shared
 * autocomplete_updating flag marks these programmatic edits, so the caret and edit events they
 * raise do not close the popup. Line highlighting is shared by the debug and error paths through
 * _highlightLine and the _lineHighlighted flag.
 */
package dalririx.gui

import scala.actors.Actor
import scala.collection.mutable.ArrayBuffer

import scala.swing._
import scala.swing.event._

import java.awt.print.PrinterJob
import java.awt.{Font,Dimension} 
import javax.swing.JWindow

import org.fife.ui.rsyntaxtextarea.TokenTypes

import dalririx.core.{DalriRix, Preferences}
import dalririx.parsing.TokenType
import dalririx.jython.JythonExtensions
import dalririx.jyutils.names._

class PythonTextArea extends SyntaxTextArea {

  import java.awt.{Color => AWTColor }

  // Registration comes before the editing style is set, because that style is selected by the
  // constant this token maker defines.
  JythonTokenMaker.registerMe()
  
  syntaxEditingStyle = JythonTokenMaker.SYNTAX_STYLE_JYTHON

  setSyntaxColors

  // Keeps the inherited point size and switches only the family to monospaced.
  font = new Font("Monospaced", Font.PLAIN, font.getSize)
  tabsEmulated = true
  tabSize = Preferences.asInt("tabwidth|4")

  /**
   * True only while _highlightLine itself has switched current-line highlighting on; a later call
   * with -1 reads it to decide whether to restore the preference setting.
   */
  private var _lineHighlighted = false
  private val _errorLineColor: AWTColor = new AWTColor(0xFFAAAA)  
  /**
   * A var because updateLineHighlight reloads it when preferences change.
   */
  private var _debugLineColor: AWTColor = Preferences.asColor("syntax.curline|#FFFFAA")
  /**
   * The popup is showing, and key presses are routed to autocompleteHandleKey first.
   */
  private var autocomplete_active = false
  /**
   * Result of the last parse in showAutoComplete; completeWordTo relies on it being non-null.
   */
  private var autocomplete_namespace: Name = null
  /**
   * Set during programmatic edits made for the popup; hideAutoComplete does nothing while it is
   * true, and displayAutoComplete only refreshes the list data.
   */
  private var autocomplete_updating = false
  /**
   * The prefix used for the last lookup; the Backspace release handler treats an empty value as
   * nothing left to filter and closes the popup.
   */
  private var autocomplete_filter = ""
  

  listenTo(this)
  listenTo(caret)
  listenTo(keys)
  listenTo(mouse.clicks)

  reactions += {
    // Any edit clears a debug highlight (-1 resets only one set by _highlightLine) and the error
    // message.
    case event.ValueChanged(x) =>
                   _highlightLine(-1)
                   hideErrorMessage()
    case event.CaretUpdate(x) =>
                   _highlightLine(-1)
                   hideErrorMessage()
                   // A caret move also closes the popup, unless autocomplete_updating marks the
                   // move as one made by the popup itself.
                   hideAutoComplete()
    case e : event.KeyPressed => {
                   // The popup sees the key first and may consume Enter, Tab or the arrow keys, so
                   // the shortcuts below skip them.
                   if (autocomplete_active) {
                     autocompleteHandleKey(e)
                   }
                   if (!e.consumed) {
                     if (e.key == Key.Enter && e.modifiers == Key.Modifier.Control) {
                       e.consume()
                       runSelCode
                     }
                     if (e.key == Key.BackSpace && e.modifiers == Key.Modifier.Alt) {
                       peer.undoLastAction
                     }
                     if (e.key == Key.Space && e.modifiers == Key.Modifier.Control) {
                       showAutoComplete()
                       e.consume()
                     }
                     // An unmodified Tab inside parentheses selects the next argument; anywhere
                     // else it is left alone and inserts a tab.
                     if (e.key == Key.Tab && e.modifiers == 0) {
                       if (jumpToNextArgument()) {
                         e.consume()
                       }
                     }
                   }
                 }
    // While the popup is open, letters and digits are inserted through updateAutoComplete, so the
    // list refilters without closing; consuming the event stops a second insertion.
    case e : event.KeyTyped if autocomplete_active => {
                   if (e.char.isLetterOrDigit) {
                     updateAutoComplete(e.char.toString)
                     e.consume()
                   }
                 }
    // By release time the Backspace has already deleted a character, and autocompleteHandleKey set
    // autocomplete_updating on press so the resulting caret event left the popup open.
    // autocomplete_filter still holds the prefix from before the deletion.
    case e : event.KeyReleased =>
                   if (autocomplete_active) {
                     if (e.key ==  Key.BackSpace) {
                       autocomplete_updating = true
                       try {
                         // The flag is cleared first because hideAutoComplete ignores calls while
                         // autocomplete_updating is true.
                         if (autocomplete_filter == "") { autocomplete_updating = false; hideAutoComplete() }
                         else showAutoComplete()
                       } finally { 
                         autocomplete_updating = false 
                       }
                     }
                   }
                   // Reset after every key release, so the flag can never stay set past one
                   // keystroke.
                   autocomplete_updating = false
                   checkForConsolePrompt()
    case e : event.MouseClicked => {
                   hideAutoComplete()
                   // Ctrl+click on an identifier opens its module or moves the caret to its
                   // definition.
                   if (e.modifiers == Key.Modifier.Control) {
                    val (prefix, word) = getCurrentWordExt
                    if (word != null && word != "") {
                      val tt = TokenType.getTypeOfToken(word)
                      if (tt == TokenType.IDENTIFIER) {
                        jumpToWordDefinition(prefix, word) 
                      }
                    }
                  }
                   
                 }
    case e : event.FocusLost =>
                   hideAutoComplete()
                   hideErrorMessage()    
  } 
  
  /**
   * Maps each token type to a preference colour and applies the background. The caret colour is
   * the bitwise complement of the background RGB, so a white background (0xFFFFFF) gives a black
   * caret.
   */
  def setSyntaxColors {
    {
      import Preferences.asColor
      val syntaxScheme = peer.getSyntaxScheme

      syntaxScheme.getStyle(TokenTypes.IDENTIFIER).foreground = asColor("syntax.identifier|black")
      syntaxScheme.getStyle(TokenTypes.WHITESPACE).foreground = asColor("syntax.default|black")
      syntaxScheme.getStyle(TokenTypes.FUNCTION).foreground = asColor("syntax.builtin|#770088")
      syntaxScheme.getStyle(TokenTypes.LITERAL_NUMBER_DECIMAL_INT).foreground = asColor("syntax.number|#CC3300")
      syntaxScheme.getStyle(TokenTypes.LITERAL_NUMBER_FLOAT).foreground = asColor("syntax.number|#CC3300")
      syntaxScheme.getStyle(TokenTypes.LITERAL_STRING_DOUBLE_QUOTE).foreground = asColor("syntax.string|#CC6600")
      syntaxScheme.getStyle(TokenTypes.LITERAL_CHAR).foreground = asColor("syntax.string|#CC6600")
      syntaxScheme.getStyle(TokenTypes.RESERVED_WORD).foreground = asColor("syntax.keyword|#0033AA")
      syntaxScheme.getStyle(TokenTypes.SEPARATOR).foreground = asColor("syntax.separator|#003366")
      syntaxScheme.getStyle(TokenTypes.OPERATOR).foreground = asColor("syntax.operator|#804040")
      syntaxScheme.getStyle(TokenTypes.LITERAL_BOOLEAN).foreground = asColor("syntax.const|#770088")
      syntaxScheme.getStyle(TokenTypes.VARIABLE).foreground = asColor("syntax.const|#770088")
      syntaxScheme.getStyle(TokenTypes.COMMENT_EOL).foreground = asColor("syntax.comment|green")
      syntaxScheme.getStyle(TokenTypes.DATA_TYPE).foreground = asColor("syntax.type|#008080")
    	
      peer.setSyntaxScheme(syntaxScheme)
      val bgColor = asColor("syntax.background|white")
      peer.setBackground(bgColor) 
      peer.setCaretColor(new AWTColor(~bgColor.getRGB))
    }
    
    updateScrollPaneColors()
  }
  
  /**
   * Does nothing while scrollPane is null; setSyntaxColors calls it again each time the colours
   * are reapplied.
   */
  protected override def updateScrollPaneColors() {
    if (scrollPane != null) {
      import Preferences.asColor
      val bgClr = asColor("gutter.background|#FFDDAA")
      val fgClr = asColor("gutter.textcolor|#4A1100")
      
      scrollPane.updateColors(bgClr, fgClr)
    }
  }

  
  override def print() {
    val printer = new PythonPrinter(this)
    val job = PrinterJob.getPrinterJob()
    job.setPrintable(printer)  
    // If the user cancels the dialog, nothing is printed and no message appears.
    if (job.printDialog()) {
      job.print()
      val pg = printer.getPageCount
      Dialog.showMessage(message = UITexts("message.printed|Printed %d pages!").format(pg))
    }
  }

  
  /**
   * For 0 <= lineNum < lineCount it moves the caret to that line, shifts it right by lineOffs when
   * that is positive, and turns highlighting on. -1 restores the preference only if this method
   * turned highlighting on; -2 restores it unconditionally. Any other value does nothing. Returns
   * whether a highlight is now active.
   */
  private def _highlightLine(lineNum: Int, lineOffs: Int = 0): Boolean = {
    if (lineNum >= 0 && lineNum < lineCount) {    
      try {
        // Moving the caret raises CaretUpdate, which calls this method with -1; the flag is
        // therefore tested after the move, so highlighting is switched back on even if that event
        // just reset it.
        caretLineNumber = lineNum
        if (lineOffs > 0) caret.position = caret.position + lineOffs
      } catch { 
        case _ : Throwable =>
      }  
      if (!_lineHighlighted) {
        highlightCurrentLine = true
        _lineHighlighted = true
      }
    }
    else if ((lineNum == -1 && _lineHighlighted) || (lineNum == -2)) {
      highlightCurrentLine = Preferences.isTrue("highlightline|false")
      highlightColor = _debugLineColor
      _lineHighlighted = false
    }
    _lineHighlighted
  }

  def setErrorLine(lineNum: Int, colNum: Int = 0) {
    _highlightLine(lineNum, colNum)
    // Set after the caret move, whose CaretUpdate restores the debug colour.
    highlightColor = _errorLineColor
    repaint()
  }  

  /**
   * The colour is set before the move. Any failure is swallowed, so a bad line number during
   * debugging never reaches the caller.
   */
  def setDebugLine(lineNum: Int) = try {
    highlightColor = _debugLineColor
    _highlightLine(lineNum)      
  } catch { case _ : Throwable => }  

  /**
   * Acts only on a debug-coloured highlight, so an error line stays marked.
   */
  def clearDebugLine = 
    if (_lineHighlighted && highlightColor == _debugLineColor) _highlightLine(-1)

  /**
   * Adds a highlight and fades it on an actor thread: a 300 ms pause, then one lighten step every
   * 75 ms until getFading reaches 0. Every Highlighter call goes back through Swing.onEDT. Calling
   * changeHighlight with unchanged offsets makes the new colour repaint, and failures are ignored
   * so the loop still reaches the removal.
   */
  def highlightExecutedArea(beginOffset: Int, endOffset: Int) {
    val hlp = new FadingHighlightPainter(Preferences.asColor("syntax.runhighlight|#77AAFF"))
    val hl = peer.getHighlighter.addHighlight(beginOffset, endOffset, hlp)
    Actor.actor {
      Thread.sleep(300) 
      while (hlp.getFading > 0) { 
         Thread.sleep(75)
         hlp.lightenColor()
         Swing.onEDT(try peer.getHighlighter.changeHighlight(hl, beginOffset, endOffset) catch { case _ : Throwable => })
      }  
      Swing.onEDT(peer.getHighlighter.removeHighlight(hl))
    }
  }

  /**
   * Not focusable, so keyboard focus stays in the text area while the list is shown; it is built
   * the first time the popup is needed.
   */
  lazy val autocomplete_listview: ListView[String] =
    new ListView[String] { 
      focusable = false
      
      listenTo(this)
      listenTo(keys)
      listenTo(selection)
      listenTo(mouse.clicks)

      reactions += {
        case e : KeyPressed => {
          e.key match {
            case Key.Up | Key.Down => // Do nothing (cursor movement is handled by the text area)
            case Key.PageUp | Key.PageDown => // Do nothing (cursor movement is handled by the text area)
            case Key.Shift | Key.Control => // Do nothing
            case Key.Enter => {
              if (!autocomplete_listview.selection.items.isEmpty) {
                val sel = autocomplete_listview.selection.items.head
                completeWordTo(sel)
              }
            }
            // With an empty filter the popup is closed, and a character is then still deleted
            // through updateAutoComplete.
            case Key.BackSpace =>  {
              if (autocomplete_filter == "") hideAutoComplete()
              updateAutoComplete("\b")
             }
            case _ => {
              // Key ids A–Z are compared as enumeration values. The letter is inserted in upper
              // case if Shift is held and lower case otherwise; any other key closes the popup.
              if (Key.A <= e.key && e.key <= Key.Z) {
                val s = if (e.modifiers == Key.Modifier.Shift) e.key.toString.toUpperCase
                        else e.key.toString.toLowerCase
                updateAutoComplete(s)
              } else {
                hideAutoComplete()
              }
              e.consume()
            }
          }
        }
        case e : KeyTyped => {
          if (e.char.isLetterOrDigit) 
           e.consume()
        }
        case e : KeyReleased => {
          e.consume()
        }
        case e : MouseClicked if e.clicks == 2 => {
          if (!autocomplete_listview.selection.items.isEmpty) {
            val sel = autocomplete_listview.selection.items.head
            completeWordTo(sel)
          }          
        }
      }
    }
  
  /**
   * An undecorated window owned by the editor's top-level window, so the editor must already be
   * inside a window the first time this is read.
   */
  lazy val autocomplete_Window = {
     import javax.swing.SwingUtilities
     val mainWindow = SwingUtilities.getWindowAncestor(peer)
     val result = new JWindow(mainWindow)
     val contentPane = result.getContentPane
     
     val scrollPane = new ScrollPane(autocomplete_listview) {
        minimumSize = new Dimension(120, 96)
        verticalScrollBarPolicy = ScrollPane.BarPolicy.Always
     }
     
     result.setMinimumSize(new Dimension(120,96))
     contentPane.add(scrollPane.peer)
     result.pack()          
     
     result
  } 
  
  
  /**
   * "\b" means delete the previous character; any other string is inserted. The flag stays set for
   * the edit and the refresh, so the popup is refilled in place rather than closed or moved.
   */
  protected def updateAutoComplete(char: String) {
    autocomplete_updating = true
    try {
      if (char == "\b") deleteLastCharacter() else insertText(char)
      showAutoComplete()
    } 
    finally { autocomplete_updating = false }
  }


  /**
   * While updating, only the data and first selection change. Otherwise the list font is 2 points
   * smaller but at least 11 (size 12 gives 11, size 16 gives 14), at most 8 rows are visible (20
   * options show 8), and the window is placed at the caret. requestFocus keeps typing in the
   * editor.
   */
  protected def displayAutoComplete(options: Array[String]) {
    try {
      if (autocomplete_updating) {
        autocomplete_listview.listData = options
        autocomplete_listview.selectIndices(0)
      } else {
        autocomplete_listview.font = font.deriveFont(Math.max(font.getSize2D-2,11.0f)) 
        autocomplete_listview.listData = options
        autocomplete_listview.visibleRowCount = Math.min(options.length,8)
        autocomplete_listview.selectIndices(0)
        autocomplete_Window.pack()
        val loc = getCaretTooltipPosition(autocomplete_Window.size.width)
        autocomplete_Window.setLocation(loc.x, loc.y)
        
        autocomplete_Window.setVisible(true)
        autocomplete_active = true
        requestFocus()
      }
    } catch { case _ : Throwable => }    
  }
  
  /**
   * Ignored while autocomplete_updating is set, so programmatic edits cannot close the popup.
   */
  def hideAutoComplete() {
    try {
      if (!autocomplete_updating) {
        autocomplete_active = false
        autocomplete_filter = ""
        autocomplete_Window.setVisible(false)
      }
    } catch { case _ : Throwable => }    
  }
 
  /**
   * Reparses the whole document on every call. A single match is inserted at once; the flag is
   * cleared first so the hide takes effect. No matches leave the popup as it was, and any failure
   * is dropped silently.
   */
  protected def showAutoComplete() {
    try {
      val seg = new javax.swing.text.Segment()
      val doc = peer.getDocument
      doc.getText(0, doc.getLength, seg)
      val parser = new PythonParser(new PythonSource(new TextSource(seg)))  
      autocomplete_namespace = parser.parse()
      val options = getAutocompleteOptions()
      if (options.length == 1) {
        completeWordTo(options.head)
        autocomplete_updating = false
        hideAutoComplete()
      }
      else if (options.length > 1) displayAutoComplete(options)
    } catch { case _ : Throwable => }     
  }
  
  /**
   * Returns null if the parse throws, so callers must check for null.
   */
  def getCurrentNamespace(): Name = {
    try {
      val seg = new javax.swing.text.Segment()
      val doc = peer.getDocument
      doc.getText(0, doc.getLength, seg)
      val parser = new PythonParser(new PythonSource(new TextSource(seg)))  
      parser.parse()
    } catch { case _ : Throwable => null }
  }
  
  def getCurrentName(): Name = {
    val namespace = getCurrentNamespace()
    if (namespace == null) null else namespace.getNameObject(getCurrentWord)
  }
  
  /**
   * The lookup key is getCurrentWordStart, for example "os.pa" or "str.up". Duplicates are
   * dropped, keeping the order of first appearance. As a side effect this records the key in
   * autocomplete_filter.
   */
  protected def getAutocompleteOptions(): Array[String] = {
    if (autocomplete_namespace != null) {
      val prefix = getCurrentWordStart
      autocomplete_filter = prefix
      val result = new ArrayBuffer[String]
      autocomplete_namespace.findName(prefix).foreach { item =>
        if (!result.contains(item)) {   
          result += item
        } 
      }
      result.toArray
    }
    else {
      autocomplete_filter = ""
      Array[String]()
    }
  }

  /**
   * Replaces only the segment after the last dot. With "os.pa|th" and the caret after "pa", prefix
   * is "pa" and curWord is "path", so len is 2 and the selection covers caret-2 to caret+2. If the
   * inserted text is "f(a, b)", the caret lands after it and the selection becomes "a"; with no
   * comma, the selection stops one character before the caret.
   */
  protected def completeWordTo(word: String) {
    val curWordStart = getCurrentWordStart
    val idx = curWordStart.lastIndexOf(".")
    val prefix = if (idx >= 0) curWordStart.drop(idx + 1) else curWordStart   
    
    val curWord = {
      val s = getCurrentWord
      val idx = s.lastIndexOf(".")
      if (idx >= 0) s.drop(idx + 1) else s
    }
    
    val completeWord = {
      val idx = curWordStart.lastIndexOf(".")
      if (idx >= 0) curWordStart.take(idx + 1) + word else word
    }
    
    val replWord = autocomplete_namespace.getFullName(completeWord)

    val len = curWord.length - prefix.length
    peer.select(caret.position - prefix.length, caret.position + math.max(len, 0))
    peer.replaceSelection(replWord)
    
    val parenIdx = replWord.indexOf("(")
    if (parenIdx > 0) {
      val pos = caret.position - replWord.length
      val idx2 = replWord.indexOf(",", parenIdx)
      if (idx2 > parenIdx)
        peer.select(pos + parenIdx + 1, pos + idx2)
      else
        peer.select(pos + parenIdx + 1, caret.position - 1)
    }
    
    hideAutoComplete()
  }
  
  def deleteLastCharacter() {
    ExtEditorActions.deletePrevCharAction.actionPerformed(null)
  }
  
  /**
   * Up and Down move the selection by one, and PageUp and PageDown by visibleRowCount, clamped to
   * 0..len-1. An empty list closes the popup. If nothing is selected, indices.head throws and
   * selection falls back to index 0.
   */
  protected def autocompleteHandleKey(key: event.KeyPressed) {
    key.key match {
      case Key.Up | Key.Down => {
        try {
          val len = autocomplete_listview.listData.length
          if (len > 0) {
            var i = autocomplete_listview.selection.indices.head
            if (key.key == Key.Up) i -= 1 else i += 1
            i = math.min(math.max(i, 0), len - 1)
            autocomplete_listview.selectIndices(i)
            autocomplete_listview.ensureIndexIsVisible(i)
          }  else hideAutoComplete()
        }
        catch { case _ : Throwable => autocomplete_listview.selectIndices(0) }
        key.consume()
      }
      case Key.PageUp | Key.PageDown => {
        try {
          val len = autocomplete_listview.listData.length
          if (len > 0) {
            var i = autocomplete_listview.selection.indices.head
            if (key.key == Key.PageUp) i -= autocomplete_listview.visibleRowCount 
            else i += autocomplete_listview.visibleRowCount
            i = math.min(math.max(i, 0), len - 1)
            autocomplete_listview.selectIndices(i)
            autocomplete_listview.ensureIndexIsVisible(i)
          } else hideAutoComplete()
        }
        catch {case _ : Throwable => autocomplete_listview.selectIndices(0) }
        key.consume()
      }
      // Escape is not consumed, so the key still reaches the text area.
      case Key.Escape => hideAutoComplete()
      case Key.Enter | Key.Tab => {
        // Consumed only when an item was completed, so with nothing selected Tab and Enter keep
        // their normal behaviour.
        if (!autocomplete_listview.selection.items.isEmpty) {
          val sel = autocomplete_listview.selection.items.head
          completeWordTo(sel)
          key.consume()
        }      
      }
      // Marks the coming deletion as programmatic; the KeyReleased handler decides whether to
      // refresh or close.
      case Key.BackSpace => {
        autocomplete_updating = true
      }
      case _ =>
    }
  }
  
  /**
   * Returns true when the key was handled: inside parentheses, the next parameter is selected, or
   * the caret is simply placed there when that parameter is empty.
   */
  protected def jumpToNextArgument(): Boolean = {
    val plf = new PythonLineFormatter(this.text)
    val info = plf.getLineForOffset(caret.position)
    if (info.isInParentheses(caret.position)) {
      val (start,end) = info.getNextParam(caret.position)
      if (start < end) peer.select(start, end) else caret.position = start
      true
    } 
    else false
  }
  
  /**
   * The prefix is the line text before the word with trailing spaces trimmed. After "import", or
   * after "from" before any "import", the word is opened as a library file. On "def" or "class"
   * lines nothing happens. Otherwise a definition search runs, as a method search when the prefix
   * ends with ".".
   */
  protected def jumpToWordDefinition(prefix: String, word: String) {
    val firstWord = prefix.takeWhile(_.isLetterOrDigit)
    if (firstWord == "import") {
      DocumentManager.openLibFile(word)
    }
    else if ((firstWord == "from") && !prefix.contains("import")) {
      DocumentManager.openLibFile(word)
    }
    else if (Set("def","class").contains(firstWord)) {
      
    }
    else {
      findDefinitionFor(word, prefix.endsWith("."))
    }
  }
  
  /**
   * Scans the lines bottom-up, with y tracking each line's index, and stops at the first match
   * through a non-local return. Lines shorter than the identifier plus 2 are skipped. A method
   * search accepts only indented "def" lines. Otherwise an unindented def or class, or an
   * assignment such as "x = 5", matches; "x == 5" is rejected by the second-character test.
   */
  protected def findDefinitionFor(identifier: String, isMethod: Boolean) {
    def isNamePart(x: Char) = x.isLetterOrDigit || x == '.' || x == '_'
    var y = peer.getLineCount()-1
    val minLen = identifier.length+2
    lines.reverseIterator.foreach{ line =>
      if (line.length >= minLen) {
        if (isMethod) {
          if (line(0).isWhitespace) {
            val aLine = line.dropWhile(_.isWhitespace)
            if (aLine.startsWith("def")) {
              val id = aLine.dropWhile(_.isLetter).dropWhile(_.isWhitespace).takeWhile(isNamePart)
              if (id == identifier) {
                val pos = peer.getLineStartOffset(y) + line.indexOf(identifier)
                caret.position = pos
                return
              }
            }
          }
        }
        else {
          if (line.startsWith("def") || line.startsWith("class")) {
            val id = line.dropWhile(_.isLetter).dropWhile(_.isWhitespace).takeWhile(isNamePart)
            if (id == identifier) {
              val pos = peer.getLineStartOffset(y) + line.indexOf(identifier)
              caret.position = pos
              return
            }
          }
          else if (line.startsWith(identifier)) {
            val s = line.drop(identifier.length).dropWhile(_.isWhitespace)
            if (s.length > 1 && s(0) == '=' && s(1) != '=') {
              val pos = peer.getLineStartOffset(y) 
              caret.position = pos
              return              
            }
          }
        }
      }
      y -= 1
    } 
  }
  
  private var _file: java.io.File = null

  def currentFile = _file

  /**
   * A null file is ignored, so once set the file cannot be cleared here; the component name
   * follows the file name.
   */
  def currentFile_=(f: java.io.File) {
    if (f != null) {
      _file = f
      name = f.getName
    }
  }

  /**
   * An untitled, empty buffer counts as empty, but one tied to a file does not.
   */
  override def isEmpty = super.isEmpty && (_file == null)

  /**
   * As a side effect, a multi-line selection starting mid-line is widened to the start of that
   * line, so the first line runs whole. A single-line partial selection is left unchanged.
   */
  def isCodeSelected: Boolean = {
    val selStart = peer.getSelectionStart()
    if (selStart < peer.getSelectionEnd()) {

      val firstLine = peer.getLineOfOffset(selStart)
      val firstLineOffset = peer.getLineStartOffset(firstLine)

      if (firstLineOffset < selStart) {
        val selText = peer.getSelectedText;
        if (selText.contains("\n"))
          peer.setSelectionStart(firstLineOffset)
      }
      true
    } else
      false;
  }

  /**
   * A non-empty selection is returned as it is. Otherwise the word is grown backwards from the
   * caret over letters, digits, '.' and '_', then read forwards; "foo.ba|r(" gives "foo.bar". With
   * the caret at 0, startIndex becomes -1 and is moved back to 0.
   */
  def getCurrentWord: String = {
    def isNamePart(x: Char) = x.isLetterOrDigit || x == '.' || x == '_'
    val selText = selected
    if (selText != null && selText != "") {
      selText
    } else {
      val text = this.text

      var startIndex = caret.position - 1
      while (startIndex > 0 && isNamePart(text(startIndex)))
        startIndex -= 1

      if (startIndex < 0 || !isNamePart(text(startIndex)))
        startIndex += 1

      text.drop(startIndex) takeWhile isNamePart
    }
  }

  /**
   * Returns only the part before the caret. A dot straight after a string literal or a closing
   * bracket takes a type name, so '"a".up|' gives "str.up" and '[1].ap|' gives "list.ap". Returns
   * an empty string when the caret is at 0.
   */
  def getCurrentWordStart: String = {
    def isNamePart(x: Char) = x.isLetterOrDigit || x == '.' || x == '_'
    if (caret.position > 0) {
      val text = this.text
      
      var startIndex = caret.position - 1
      while (startIndex > 0 && isNamePart(text(startIndex)))
        startIndex -= 1
      
      if (startIndex >= 0 && !isNamePart(text(startIndex)))
        startIndex += 1
        
      if (0 < startIndex && startIndex < caret.position && text(startIndex) == '.') 
        text(startIndex-1) match {
          case '"' | '\'' => "str" + text.substring(startIndex, caret.position)
          case ']' => "list" + text.substring(startIndex, caret.position)
          case _ => text.substring(startIndex, caret.position)  
        }
      else
        text.substring(startIndex, caret.position)
    }
    else ""
  }
  
  /**
   * Unlike getCurrentWord it stops at dots, and it also returns the trimmed line text before the
   * word. For "from os import pa|th" it returns ("from os import", "path").
   */
  def getCurrentWordExt: (String,String) = {
    def isNamePart(x: Char) = x.isLetterOrDigit || x == '_'
    val text = this.text
    
    var startIndex = caret.position - 1
    while (startIndex > 0 && isNamePart(text(startIndex)))
      startIndex -= 1
      
    if (startIndex < 0 || !isNamePart(text(startIndex)))
        startIndex += 1
    
    val lineStart = peer.getLineStartOffsetOfCurrentLine()
    var prefix = text.slice(lineStart, startIndex)
    while (!prefix.isEmpty && prefix.last == ' ')
      prefix = prefix.dropRight(1)
      
    val word = text.drop(startIndex) takeWhile isNamePart
    
    (prefix, word) 
  }
  
  def getCurrentLine(): String = {
    val plf = new PythonLineFormatter(text)
    val info = plf.getLineForOffset(caret.position)
    info.text
  }

  /**
   * Returns whether closing may go ahead. Yes saves, asking for a file name if there is none;
   * cancelling that chooser returns false. No returns true, and Cancel returns false. An unchanged
   * buffer closes at once.
   */
  def querySaveBeforeClose(): Boolean = {
    if (isDirtyExt) {
      val msg = UITexts("queries.savebeforeclose|The file '%s' has been changed.\nSave before closing?").format(fileName)
      val result = Dialog.showConfirmation(message = msg, optionType = Dialog.Options.YesNoCancel)
      if (result == Dialog.Result.Yes) {
        if (hasFile) {
          save()
          true
        } else {
          val f = FileDialogs.chooseSaveFile(new java.io.File(this.filePath))
          if (f == null)
            false
          else {
            saveAs(f)
            true
          }
        }
      } else
        result == Dialog.Result.No // close without save!! 
    } else
      true;
  }

  /**
   * An untitled buffer with no text is never counted as changed.
   */
  protected def isDirtyExt: Boolean = 
    if (isDirty) (hasFile || text != "") else false

  private def jythonInterpreter = DalriRix.interpreter 

  def runCode(singleStep: Boolean = false) {
    jythonInterpreter.reset
    jythonInterpreter.mainfile = filePath
    jythonInterpreter.exec(text, 0, singleStep)
  }

  /**
   * Indentation is normalised first so an indented block can be evaluated on its own. firstLine is
   * passed on so reported line numbers match the editor.
   */
  def runCodePart(firstLine: Int, code: String, writeInput: (String => Unit), writeOutput: (String => Unit)) {
    val script = JythonExtensions.normalizeIndentation(code)
    writeInput(script)
    jythonInterpreter.eval(script, firstLine, writeOutput)
  }

  /**
   * Runs the selection, or else the statement at the caret, which is then selected to show what
   * ran; an empty statement runs nothing.
   */
  def runSelCode(writeInput: (String => Unit), writeOutput: (String => Unit)) {
    val selStart = peer.getSelectionStart()
    if (selStart < peer.getSelectionEnd()) {
      val firstLine = peer.getLineOfOffset(selStart)
      runCodePart(firstLine, selected, writeInput, writeOutput)
    } else {
      val plf = new PythonLineFormatter(text)
      val info = plf.getLineForOffset(caret.position)

      val code = info.text
      if (code != "") {
        val firstLine = peer.getLineOfOffset(info.startOffset)
        peer.select(info.startOffset, info.endOffset)
        runCodePart(firstLine, code, writeInput, writeOutput)
      }
    }
  }
  
  /**
   * Output is echoed to the console only when the console is visible; otherwise it is discarded.
   */
  def runSelCode: Unit = 
    if (DalriRix.consoleWindow.visible) {
      val console = DalriRix.consoleWindow.console
      runSelCode(console.addInput, console.addOutput)
    }
    else runSelCode({s =>}, {s => })
    
  def runCurrentLine {
    val plf = new PythonLineFormatter(text)
    val info = plf.getLineForOffset(caret.position)

    val code = info.text
    if (code != "") {
      highlightExecutedArea(info.startOffset, info.endOffset)
      val firstLine = peer.getCaretLineNumber()
      if (DalriRix.consoleWindow.visible) {
        val console = DalriRix.consoleWindow.console
        runCodePart(firstLine, code, console.addInput, console.addOutput)
      }
      else runCodePart(firstLine, code, {s =>}, {s =>})
    }
  }

  /**
   * Same flow as runCurrentLine, but on the paragraph around the caret, with its first line taken
   * from the paragraph's start offset.
   */
  def runCurrentParagraph {
    val plf = new PythonLineFormatter(text)
    val info = plf.getParagraphForOffset(caret.position)

    val code = info.text
    if (code != "") {
      highlightExecutedArea(info.startOffset, info.endOffset)
      val firstLine = peer.getLineOfOffset(info.startOffset)
      if (DalriRix.consoleWindow.visible) {
        val console = DalriRix.consoleWindow.console
        runCodePart(firstLine, code, console.addInput, console.addOutput)
      }
      else runCodePart(firstLine, code, {s =>}, {s =>})
    }
  }  
  
  def resetInterpreter { jythonInterpreter.reset }

  /**
   * A UTF-8 coding header is prepended only when some character is outside 7-bit ASCII.
   */
  def translateToPythonCode: String = { 
    val script = jythonInterpreter.translateScript(text)
    if (script.forall(_ < 128)) script 
    else "# -*- coding: utf-8 -*-\n" + script
  }

  /**
   * When the entire document is exactly ">>>", the console is shown instead and the editor is
   * cleared.
   */
  def checkForConsolePrompt() {
    def isPrompt(s: String) = (s == ">>>")

    val doc = peer.getDocument();
    if (doc.getLength() == 3 && isPrompt(doc.getText(0, 3))) {
      DalriRix.consoleWindow.show()
      this.clear
    }
  }

  /**
   * Writes a header "count;path" followed by count text lines when the buffer is changed, or just
   * "0;path" when it is not. A changed untitled buffer of 3 lines writes "3;" and then its 3
   * lines, and an empty untitled editor writes nothing.
   */
  def saveToTempFile(buffer: ArrayBuffer[String]) {
    if (!isEmpty && buffer != null) {
      if (isDirty) {
        val lines = this.text.split("\n")
        if (hasFile)
          buffer += "%d;%s".format(lines.length, this.filePath)
        else
          buffer += "%d;".format(lines.length)
        buffer ++= lines
      } else
        buffer += "0;" + this.filePath
    }
  }

  /**
   * Acts only on an empty editor. It loads the file named in the header, then replaces its text
   * with the stored lines when the count is positive. Returns the number of entries the record
   * spans, header included ("3;" gives 4), or 0 if nothing was read.
   */
  def loadFromTempFile(buffer: Iterator[String]): Int = {
    if (buffer.hasNext && this.isEmpty) {
      val firstLine = buffer.next()
      val bufLineCount = firstLine.takeWhile(Character.isDigit(_)).toInt
      val bufFilePath = firstLine.drop(firstLine.indexOf(";") + 1)

      if (bufFilePath != "") this.loadFromFile(bufFilePath)

      if (bufLineCount > 0) {
        val lines = new ArrayBuffer[String]
        var i = bufLineCount
        while (i > 0 && buffer.hasNext) {
          lines += buffer.next()
          i -= 1
        }
        this.text = lines.mkString("\n")
      }
      bufLineCount+1
    }
    else 0 
  }

  /**
   * Reloads the colour and uses -2 to force the reset even when no highlight is active.
   */
  def updateLineHighlight() {
    _debugLineColor = Preferences.asColor("syntax.curline|#FFFFAA") 
    _highlightLine(-2)
  }

}
