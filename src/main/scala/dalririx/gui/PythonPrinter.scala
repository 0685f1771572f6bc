/*
 * Prints the lines of a SyntaxTextArea in its font, one page at a time, with tabs replaced by four
 * spaces. The printing system calls print for increasing page indexes until NO_SUCH_PAGE comes
 * back. pageCount records how many pages were printed.
 */
package dalririx.gui

import java.awt.Graphics
import java.awt.print.{PageFormat, Printable}

/**
 * Prints the text of an editor in its font, page after page.
 */
class PythonPrinter(textArea: SyntaxTextArea) extends Printable {

  private var pageCount = 0

  def getPageCount = pageCount

  def print(g: Graphics, pageFormat: PageFormat, pageIndex: Int): Int = {
    g.setFont(textArea.font)
    val metrics = g.getFontMetrics
    // At least one line per page, even when the printable height is smaller than a line.
    val linesPerPage = math.max((pageFormat.getImageableHeight / metrics.getHeight).toInt, 1)
    val lines = textArea.lines
    // With 10 lines per page and 25 lines, pages 0 to 2 print and page 3 gives NO_SUCH_PAGE, since
    // 30 >= 25.
    if (pageIndex * linesPerPage >= lines.length) Printable.NO_SUCH_PAGE
    else {
      for ((line, i) <- lines.slice(pageIndex * linesPerPage, (pageIndex + 1) * linesPerPage).zipWithIndex)
        // Line i's baseline sits at (i + 1) line heights down, minus the descent, so the
        // descenders stay within that line's height.
        g.drawString(line.replace("\t", "    "), pageFormat.getImageableX.toInt,
          pageFormat.getImageableY.toInt + (i + 1) * metrics.getHeight - metrics.getDescent)
      // Keeps the highest page index printed plus one, including pages the printing system asks
      // for more than once.
      pageCount = math.max(pageCount, pageIndex + 1)
      Printable.PAGE_EXISTS
    }
  }
}
