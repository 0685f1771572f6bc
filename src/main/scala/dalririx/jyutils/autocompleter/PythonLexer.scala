package dalririx.jyutils.autocompleter

import scala.collection.mutable

/**
 * Reads the tokens of PythonScanner line by line, keeping track of the indentation depth the
 * way Python's indent stack does.
 */
class PythonLexer(val source: CharSequence) {
  import PyToken._

  private val scanner = new PythonScanner(source)
  // Tokens read ahead of a '(' that did not turn out to be a Tuple, or the Tuple itself
  private val buffer = mutable.Queue[PyToken]()
  private var indentStack = List(0)
  // Set when nextLine has reached a line that was too shallow for its caller
  private var lineWaiting = false

  private def rawHead: PyToken = if (buffer.nonEmpty) buffer.head else scanner.head()
  private def rawNext(): PyToken = if (buffer.nonEmpty) buffer.dequeue() else scanner.next()

  /**
   * "(a, b)" is read as one Tuple token; anything else after '(' stays as it was scanned.
   */
  private def groupTuple() {
    if (buffer.isEmpty) scanner.head() match {
      case LeftBracket(pos, '(') =>
        buffer += scanner.next()
        while (scanner.head() match { case _: NameToken | _: Comma => true case _ => false })
          buffer += scanner.next()
        scanner.head() match {
          case close @ RightBracket(_, ')') if buffer.size > 1 =>
            scanner.next()
            val names = buffer.collect { case NameToken(_, name) => name }.toArray
            buffer.clear()
            buffer += Tuple(pos, close.endPos - pos, names)
          case _ =>
        }
      case _ =>
    }
  }

  def head(): PyToken = { groupTuple(); rawHead }

  def next(): PyToken = { groupTuple(); rawNext() }

  /**
   * Moves to the first token of the next non-blank line. A line shallower than level is left
   * waiting for the enclosing body, and false is returned, as at the end of the text.
   */
  def nextLine(level: Int): Boolean = {
    if (!lineWaiting) {
      var indent = -1
      while (indent < 0 && rawHead != null) rawNext() match {
        case nl: Newline if rawHead != null && !rawHead.isInstanceOf[Newline] => indent = nl.indent
        case _ =>
      }
      if (indent < 0) return false
      if (indent > indentStack.head) indentStack = indent :: indentStack
      else while (indent < indentStack.head) indentStack = indentStack.tail
      lineWaiting = true
    }
    if (indentStack.length - 1 >= level) lineWaiting = false
    !lineWaiting
  }

  /**
   * Right after "def name": the parameter names of "(...)" without their defaults, read through
   * ')'.
   */
  def getArgumentsList(): Array[String] = {
    val result = mutable.ArrayBuffer[String]()
    var depth = 0
    // Set after '(' and ',', where a parameter's name comes
    var paramStart = false
    do {
      rawNext() match {
        case _: LeftBracket =>
          depth += 1
          paramStart = depth == 1
        case _: RightBracket => depth -= 1
        case _: Comma if depth == 1 => paramStart = true
        case NameToken(_, name) if depth == 1 && paramStart =>
          result += name
          paramStart = false
        case _ => paramStart = false
      }
    } while (depth > 0 && rawHead != null && !rawHead.isInstanceOf[Newline])
    result.toArray
  }

  def getNextLinePos(): Int = rawHead match {
    case null => source.length
    case nl: Newline => nl.endPos
    case token =>
      val idx = source.toString.indexOf('\n', token.pos)
      if (idx < 0) source.length else idx + 1
  }
}
