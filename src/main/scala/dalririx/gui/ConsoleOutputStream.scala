package dalririx.gui

import java.io.OutputStream
import javax.swing.text.Document

import scala.collection.mutable.StringBuilder
import scala.swing.{Swing, TextComponent}

class ConsoleOutputStream(val consoleEdit: TextComponent, val errorEdit: TextComponent) extends OutputStream {

  var errorFlag = false
  private var curLine = new StringBuilder
  override def write(b: Int) {
    val c = b.toChar
    curLine += c
    // Output reaches a pane only at a newline; a trailing partial line stays buffered.
    if (c == '\n') {
      // Once an exception trace starts, all further output goes to the error pane
      if (curLine.startsWith("Exception in ")) errorFlag = true
      val doc = if (errorFlag)
        errorEdit.peer.getDocument
      else
        consoleEdit.peer.getDocument
      // The string is built before clear(), so the deferred EDT insert keeps this line's text.
      append(doc, curLine.toString)
      curLine.clear()
    }
  }

  private def append(doc: Document, text: String) {
    if (!text.startsWith("console: Failed to install '"))
      Swing.onEDT {
          doc.insertString(doc.getLength, text, null)
        }
  }

}
