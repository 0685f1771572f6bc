/*
 * Paints a highlight that moves closer to white with each lightenColor call, reaching white after
 * ten calls. getFading reports the number of steps left.
 */
package dalririx.gui

import java.awt.Color
import javax.swing.text.DefaultHighlighter

/**
 * A highlight whose colour lightens towards white step by step.
 */
class FadingHighlightPainter(color: Color) extends DefaultHighlighter.DefaultHighlightPainter(color) {

  private var fading = 10
  private var currentColor = color

  def getFading = fading

  override def getColor: Color = currentColor

  def lightenColor() {
    if (fading > 0) {
      fading -= 1
      // Each step closes 1/(fading+1) of the gap to 255, so the last step gives white. For a
      // channel at 0, the first step gives 0 + 255/10 = 25 and the second gives 25 + 230/9 = 50.
      def lighten(x: Int) = x + (255 - x) / (fading + 1)
      currentColor = new Color(lighten(currentColor.getRed), lighten(currentColor.getGreen), lighten(currentColor.getBlue))
    }
  }
}
