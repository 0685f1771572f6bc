/*
 * Shows HTML that can't be edited. An activated link passes its href text to onNavigate. Ctrl with
 * plus, equals or numpad add calls increaseFontSize, and Ctrl with minus or numpad subtract calls
 * decreaseFontSize. All three hooks do nothing here.
 */
package dalririx.gui

import javax.swing.event.{HyperlinkEvent, HyperlinkListener}

import scala.swing.EditorPane
import scala.swing.event.{Key, KeyPressed}

/**
 * A read-only HTML view; a click on a link calls onNavigate with its href.
 */
class HtmlPane extends EditorPane("text/html", "") {

  editable = false

  peer.addHyperlinkListener(new HyperlinkListener {
    def hyperlinkUpdate(e: HyperlinkEvent) {
      // getDescription gives the raw href text, so hrefs that are not URLs also arrive.
      if (e.getEventType == HyperlinkEvent.EventType.ACTIVATED) onNavigate(e.getDescription)
    }
  })

  listenTo(keys)
  reactions += {
    case e: KeyPressed if (e.modifiers & Key.Modifier.Control) != 0 => e.key match {
      case Key.Plus | Key.Add | Key.Equals => increaseFontSize()
      case Key.Minus | Key.Subtract => decreaseFontSize()
      case _ =>
    }
  }

  def onNavigate(url: String) {}

  def increaseFontSize() {}

  def decreaseFontSize() {}
}
