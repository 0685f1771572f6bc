/*
 * Tests the Python editor in two ways: PythonLineFormatter on plain strings, and a live
 * PythonTextArea driven by synthetic key and mouse events. PythonLineFormatter must split source
 * into logical statements, blocks and blank-line paragraphs and find the next call argument. The
 * live editor is checked for completion, jump to definition, and the dirty flag across save and
 * load. PythonPrinter's page count and FadingHighlightPainter's fade are also checked. Editors are
 * built through newEditor, and their state is read inside EDT blocks.
 */
package dalririx.gui

import java.awt.event.{InputEvent, KeyEvent, MouseEvent}
import java.awt.image.BufferedImage
import java.awt.print.{PageFormat, Printable}
import java.io.File

import org.junit.Assert._
import org.junit.Test

import dalririx.EDT

class EditorTest {

  /**
   * Returns the text of the logical line holding the first occurrence of at; if at is missing,
   * indexOf gives -1 and that offset is passed on.
   */
  private def statement(text: String, at: String) = new PythonLineFormatter(text).getLineForOffset(text.indexOf(at)).text

  @Test def statementsAndBlocks() {
    // The sample holds a call continued by an open parenthesis and a for/else block. That block
    // has a comment with an unmatched "(", a blank line and a string containing ")". A backslash
    // continuation ends the sample.
    val text = "x = f(1,\n      2)\nfor i in range(3):\n    print i  # (\n\n    print ')'\nelse:\n    pass\ny = 5 + \\\n  1\n"
    assertEquals("x = f(1,\n      2)", statement(text, "x ="))
    // From the for header the whole compound statement comes back, else clause included, without
    // the trailing newline. The blank line and the parenthesis inside the comment do not end it.
    assertEquals("for i in range(3):\n    print i  # (\n\n    print ')'\nelse:\n    pass", statement(text, "for"))
    assertEquals("    print ')'", statement(text, "print ')'"))
    assertEquals("y = 5 + \\\n  1", statement(text, "y ="))
    // indexOf("\n\n") + 1 points at the empty line inside the for body, whose logical line is
    // empty text.
    assertEquals("", new PythonLineFormatter(text).getLineForOffset(text.indexOf("\n\n") + 1).text)
  }

  @Test def paragraphs() {
    val text = "a = 1\nb = 2\n\nc = 3\n"
    val formatter = new PythonLineFormatter(text)
    // A blank line separates paragraphs: the offset of "b" yields both the a and b lines, and "c"
    // yields only its own line.
    assertEquals("a = 1\nb = 2", formatter.getParagraphForOffset(text.indexOf("b")).text)
    assertEquals("c = 3", formatter.getParagraphForOffset(text.indexOf("c")).text)
  }

  @Test def nextArgument() {
    // Checks that the offset is inside parentheses, then returns the next parameter's text and
    // start offset joined by "@".
    def next(text: String, at: Int) = {
      val info = new PythonLineFormatter(text).getLineForOffset(at)
      assertTrue(info.isInParentheses(at))
      val (start, end) = info.getNextParam(at)
      text.substring(start, end) + "@" + start
    }
    // Offset 5 is on "b"; the next argument "c" starts at 8.
    assertEquals("c@8", next("f(a, b, c)", 5))
    // Offset 13 is the comma after "radius"; "color" starts at 15, past the space.
    assertEquals("color@15", next("circle(radius, color)", 13))
    // Offset 12 is inside the string 'x,'. The comma in the string and those in the nested call
    // g(1, 2) are skipped, so the result is d at 17.
    assertEquals("d@17", next("f(g(1, 2), 'x,', d)", 12))
    // Offset 16 is inside the last argument, so the range is empty and sits at 20, the closing
    // parenthesis.
    assertEquals("@20", next("circle(radius, color)", 16))
    // Offset 6 is the space after the closed f(a), so it lies outside any parentheses.
    assertFalse(new PythonLineFormatter("f(a) + b").getLineForOffset(6).isInParentheses(6))
  }

  /**
   * Sends a key event straight to the Swing peer with no key character; only KEY_PRESSED is sent
   * unless id asks for a release.
   */
  private def press(editor: PythonTextArea, key: Int, modifiers: Int = 0, id: Int = KeyEvent.KEY_PRESSED) {
    editor.peer.dispatchEvent(new KeyEvent(editor.peer, id, System.currentTimeMillis, modifiers, key, KeyEvent.CHAR_UNDEFINED))
  }

  /**
   * Shows the main window, opens a fresh document, and puts the caret after the last character so
   * completion works on the word just typed.
   */
  private def newEditor(text: String) = EDT {
    MainWindow.visible = true
    val editor = DocumentManager.newDocument()
    editor.text = text
    editor.caret.position = text.length
    editor
  }

  @Test def completionInTheEditor() {
    val editor = newEditor("import random\nx = random.ra")
    EDT {
      // Ctrl+Space opens completion for "random.ra" and Enter takes randint. It is inserted with
      // its parameter names, the first one selected so it can be typed over, and Tab selects the
      // next one.
      press(editor, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
      press(editor, KeyEvent.VK_ENTER)
      assertEquals("import random\nx = random.randint(a, b)", editor.text)
      assertEquals("a", editor.selected)
      press(editor, KeyEvent.VK_TAB)
      assertEquals("b", editor.selected)
    }
    val classEditor = newEditor("class Turtle:\n    def forward(self, d):\n        pass\nt = Turtle()\nt.")
    EDT {
      press(classEditor, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
      // No Enter is pressed here, yet the method is inserted. It is found through t as a Turtle
      // instance, with self left out of the parameters.
      assertTrue(classEditor.text.endsWith("\nt.forward(d)"))
    }
    val backEditor = newEditor("ab = 1\nac = 2\na")
    EDT {
      press(backEditor, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
      // With "ab" and "ac" as candidates, the popup stays open after the first backspace and is
      // closed after the second. Each backspace is followed by its release event before visibility
      // is checked.
      for (open <- Seq(true, false)) {
        press(backEditor, KeyEvent.VK_BACK_SPACE)
        press(backEditor, KeyEvent.VK_BACK_SPACE, 0, KeyEvent.KEY_RELEASED)
        assertEquals(open, backEditor.autocomplete_Window.isVisible)
      }
    }
  }

  @Test def controlClickJumpsToDefinition() {
    val editor = newEditor("def square(n):\n    return n * n\nprint(square(2))\n")
    EDT {
      // Puts the caret two characters into the last "square", the one inside the print call.
      editor.caret.position = editor.text.lastIndexOf("square") + 2
      editor.peer.dispatchEvent(new MouseEvent(editor.peer, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis,
        InputEvent.CTRL_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1))
      // Offset 4 is where the name starts in "def square", the definition.
      assertEquals(4, editor.caret.position)
    }
  }

  @Test def saveAndLoad() {
    val file = File.createTempFile("program", ".py")
    val editor = newEditor("print('saved')\n")
    EDT {
      // A new document with text counts as dirty. saveAs clears the flag and takes the file's
      // name, a freshly opened file is clean, and any insert makes it dirty again.
      assertTrue(editor.isDirty)
      editor.saveAs(file)
      assertFalse(editor.isDirty)
      assertEquals(file.getName, editor.name)
      val loaded = DocumentManager.open(file)
      assertEquals("print('saved')\n", loaded.text)
      assertFalse(loaded.isDirty)
      loaded.insertText("#")
      assertTrue(loaded.isDirty)
    }
  }

  @Test def printerCountsPages() {
    val editor = newEditor((1 to 200).map("line " + _).mkString("\n"))
    val printer = new PythonPrinter(editor)
    val graphics = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).createGraphics()
    val format = new PageFormat
    var page = 0
    // Calls print with rising page indexes until it stops returning PAGE_EXISTS.
    while (printer.print(graphics, format, page) == Printable.PAGE_EXISTS) page += 1
    // Expected pages are the ceiling of 200 over lines per page, the imageable height divided by
    // the line height and truncated. With 40 lines per page that is (200 + 39) / 40 = 5.
    val linesPerPage = (format.getImageableHeight / graphics.getFontMetrics(editor.font).getHeight).toInt
    assertEquals((200 + linesPerPage - 1) / linesPerPage, printer.getPageCount)
    assertTrue(printer.getPageCount > 1)
  }

  @Test def runHighlightFades() {
    val painter = new FadingHighlightPainter(new java.awt.Color(0x77AAFF))
    // Lightens step by step while getFading is positive; at zero the colour must have reached
    // plain white.
    while (painter.getFading > 0) painter.lightenColor()
    assertEquals(java.awt.Color.white, painter.getColor)
  }
}
