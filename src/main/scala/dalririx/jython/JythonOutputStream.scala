/*
 * Writer that adds written text to the end of one text component's document, and of a second one
 * when given, inserting on the Swing event thread. append may reflow long one-line bracketed text;
 * doAppend blocks the writing thread until the previous insertion has ended and 4 ms have passed.
 * clear empties the first pane and adds a separator line to the second.
 */
package dalririx.jython

import java.io.Writer

import javax.swing.text.Document

import scala.swing.Swing.onEDT
import scala.swing.TextComponent

import dalririx.core.Preferences

class JythonOutputStream(val textPane: TextComponent, val textPane2: TextComponent) extends Writer {

  private val doc = textPane.peer.getDocument

  private val doc2 = if (textPane2 == null) null else textPane2.peer.getDocument

  def close() {}

  def flush() {}

  private val doBreak = Preferences.isTrue("jemmode|False") || Preferences.isTrue("breaklonglines|False")

  override
  def write(cbuf: Array[Char], offset: Int, len: Int) {
    val s = cbuf.drop(offset).take(len).mkString
    append(s)
  }

  /**
   * Cuts after the first ", " at index 60 or later, then recurses on the rest, so pieces run to
   * roughly 60 characters each; texts of 65 or fewer characters, or with no such comma, stay
   * whole.
   */
  private def breakText(text: String): String =
    if (text.length > 65) {
      val idx = text.indexOf(", ", 60)

      if (idx > 0) {
        text.take(idx + 1) + "\n" + breakText(text.drop(idx + 1))
      } else
        text

    } else
      text

  protected def append(text: String): Unit =

    if (doBreak & text.length > 80 && !text.contains("\n") &&
      ((text(0) == '[' && text.last == ']') || (text(0) == '{' && text.last == '}'))
    )
      doAppend(breakText(text))
    else doAppend(text)

  @volatile private var writing = false
  @volatile private var lastTimeStamp: Long = 0

  private def doAppend(text: String): Unit = {
    // Wait until the previous insertion on the EDT has finished
    while (writing || System.currentTimeMillis - lastTimeStamp < 4) {
      Thread.sleep(2)
    }

    onEDT {
      writing = true

      try {
        insertToDoc(doc, text)
        if (doc2 != null) insertToDoc(doc2, text)
      } finally {
        lastTimeStamp = System.currentTimeMillis
        writing = false
      }
    }
  }

  @inline
  private final def insertToDoc(doc: Document, text: String): Unit = {
    val len = doc.getLength
    doc.insertString(len, text, null)
  }

  def clear =
    onEDT {
      textPane.text = ""
      if (doc2 != null && doc2.getLength > 0) doc2.insertString(doc2.getLength, "\n" + ("=" * 40) + "\n", null)
      writing = false
    }
}
