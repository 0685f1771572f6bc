package dalririx.gui

import java.io.{ByteArrayOutputStream, OutputStream}
import javax.swing.text.Document

import scala.swing.{Swing, TextComponent}

class ConsoleOutputStream(val consoleEdit: TextComponent, val errorEdit: TextComponent) extends OutputStream {

  var errorFlag = false
  private var curLine = new ByteArrayOutputStream
  override def write(b: Int) {
    curLine.write(b)
    // Output reaches a pane only at a newline; a trailing partial line stays buffered.
    if (b == '\n') {
      // Once an exception trace starts, all further output goes to the error pane
      if (curLine.toString.startsWith("Exception in ")) errorFlag = true
      val doc = if (errorFlag)
        errorEdit.peer.getDocument
      else
        consoleEdit.peer.getDocument
      // The string is decoded before reset(), so the deferred EDT insert keeps this line's text.
      append(doc, curLine.toString)
      curLine.reset()
    }
  }

  private def append(doc: Document, text: String) {
    if (!text.startsWith("console: Failed to install '"))
      Swing.onEDT {
          doc.insertString(doc.getLength, text, null)
        }
  }

}
