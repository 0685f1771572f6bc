/*
 * Puts a console and an HTML view of the interpreter's names side by side in one frame, and keeps
 * that view current. Each output the console adds rebuilds the HTML from nameDict. Each link click
 * in the view first toggles the collapsed state of the clicked entry, then rebuilds the HTML the
 * same way.
 */
package dalririx.console2

import scala.swing._
import scala.swing.Swing.onEDT

import dalririx.gui.{HtmlPane, UITexts}
import dalririx.jython.JythonNameDict

/**
 * The console beside a view of the interpreter's variables.
 */
class ConsoleWindow extends Frame {

  title = UITexts("console.title|Python Console")

  val console = new ConsoleTextArea {
    override def addOutput(txt: String) {
      super.addOutput(txt)
      updateNameDict()
    }
  }
  console.updateColors()
  console.updateActionLabels()

  private val nameDict = new JythonNameDict

  private val nameView = new HtmlPane {
    override def onNavigate(url: String) {
      nameDict.toggleCollapse(url)
      updateNameDict()
    }
  }

  // The gutter of the console's peer becomes the row header, so the prompts scroll vertically with
  // the text. A resize weight of 0.75 gives the console three quarters of any extra width.
  contents = new SplitPane(Orientation.Vertical,
    new ScrollPane(console) { peer.setRowHeaderView(console.peer.gutter) }, new ScrollPane(nameView)) {
    resizeWeight = 0.75
  }
  size = new Dimension(800, 500)

  def show() {
    visible = true
    console.requestFocus()
    // The caret goes to the end of the document, so typing continues the current input.
    console.caret.position = console.consoleDocument.getLength()
  }

  def updateNameDict() {
    val html = nameDict.asHtml(100)
    // The HTML is built on the calling thread. Only the assignment to the view goes through onEDT.
    onEDT { nameView.text = html }
  }
}
