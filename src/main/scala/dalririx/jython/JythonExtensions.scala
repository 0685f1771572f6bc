package dalririx.jython

object JythonExtensions {

  /**
   * Removes the indentation that all non-blank lines share, so an indented block runs on its own.
   */
  def normalizeIndentation(code: String): String = {
    val lines = code.split("\n", -1)
    val nonBlank = lines.filter(_.trim.nonEmpty)
    if (nonBlank.isEmpty) code
    else {
      val indent = nonBlank.map(_.prefixLength(_ == ' ')).min
      lines.map(line => if (line.trim.isEmpty) line.trim else line.drop(indent)).mkString("\n")
    }
  }
}
