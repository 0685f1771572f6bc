/*
 * Paints a prompt string beside each line listed by JConsoleTextArea.prompts, in a strip wide
 * enough for ">>> ". The text area calls update on every document change, which revalidates and
 * repaints the strip. The text colour is shared by all gutters in the companion object, and
 * updateColors reloads it from Preferences.
 */
package dalririx.console2

import java.awt.{Color, Dimension, Graphics}
import javax.swing.JComponent

import dalririx.core.Preferences

/**
 * Shows the prompts beside the console's lines.
 */
class JConsoleGutter(textArea: JConsoleTextArea) extends JComponent {

  setOpaque(true)
  setBackground(JConsoleGutter.defaultColor)

  override def getPreferredSize: Dimension =
    new Dimension(getFontMetrics(textArea.getFont).stringWidth(">>> ") + 4, textArea.getPreferredSize.height)

  def update() {
    revalidate()
    repaint()
  }

  override def paintComponent(g: Graphics) {
    val clip = g.getClipBounds
    g.setColor(getBackground)
    g.fillRect(clip.x, clip.y, clip.width, clip.height)
    g.setFont(textArea.getFont)
    g.setColor(JConsoleGutter.textColor)
    val ascent = g.getFontMetrics.getAscent
    for ((line, prompt) <- textArea.prompts) {
      // modelToView returns null while the text area is not yet laid out, so such lines are
      // skipped. The prompt's baseline is the top of the line plus the font ascent, 2 pixels from
      // the left edge.
      val r = textArea.modelToView(textArea.getLineStartOffset(line))
      if (r != null) g.drawString(prompt, 2, r.y + ascent)
    }
  }
}

object JConsoleGutter {

  val defaultColor = new Color(0xFFDDAA)

  private var textColor: Color = Preferences.asColor("gutter.textcolor|#4A1100")

  def updateColors() { textColor = Preferences.asColor("gutter.textcolor|#4A1100") }
}
