package dalririx.gui

import scala.collection.mutable.ArrayBuffer

/**
 * Finds the Python statement or the paragraph around an offset of a program's text.
 */
class PythonLineFormatter(source: String) {

  /**
   * A part of the text, with the offsets of its start and end.
   */
  class Info(val startOffset: Int, val endOffset: Int) {

    val text: String = source.substring(startOffset, endOffset)

    /**
     * Whether pos lies inside a '(' of this part that is still open at pos.
     */
    def isInParentheses(pos: Int): Boolean =
      (startOffset until math.min(pos, source.length)).filter(isCode).foldLeft(0) { (depth, i) =>
        source(i) match {
          case '(' => depth + 1
          case ')' => math.max(depth - 1, 0)
          case _ => depth
        }
      } > 0

    /**
     * The range of the argument after the next comma at pos's bracket depth, blanks left out, or
     * an empty range before the closing bracket when no argument follows.
     */
    def getNextParam(pos: Int): (Int, Int) = {
      def trimmed(start: Int, end: Int) = {
        var (a, b) = (start, end)
        while (a < b && source(a).isWhitespace) a += 1
        while (b > a && source(b - 1).isWhitespace) b -= 1
        (a, b)
      }
      var depth = 0
      var argStart = -1
      for (i <- pos until source.length if isCode(i)) source(i) match {
        case '(' | '[' | '{' => depth += 1
        case ')' | ']' | '}' if depth > 0 => depth -= 1
        case ')' | ']' | '}' => return if (argStart < 0) (i, i) else trimmed(argStart, i)
        case ',' if depth == 0 => if (argStart < 0) argStart = i + 1 else return trimmed(argStart, i)
        case _ =>
      }
      if (argStart < 0) (source.length, source.length) else trimmed(argStart, source.length)
    }
  }

  // Whether a character is code: comments and the insides of strings are not
  private val isCode: Array[Boolean] = {
    val result = Array.fill(source.length)(true)
    var i = 0
    while (i < source.length) {
      val c = source(i)
      if (c == '#') {
        while (i < source.length && source(i) != '\n') { result(i) = false; i += 1 }
      } else if (c == '"' || c == '\'') {
        val delim = if (source.startsWith(s"$c$c$c", i)) s"$c$c$c" else c.toString
        i += delim.length
        while (i < source.length && !source.startsWith(delim, i) && (delim.length == 3 || source(i) != '\n')) {
          result(i) = false
          if (source(i) == '\\' && i + 1 < source.length) { i += 1; result(i) = false }
          i += 1
        }
        i += delim.length
      } else i += 1
    }
    result
  }

  // Where the lines of statements start: a line goes on while a bracket is open or after a backslash
  private val lineStarts: Array[Int] = {
    val result = ArrayBuffer(0)
    var depth = 0
    for (i <- source.indices if isCode(i)) source(i) match {
      case '(' | '[' | '{' => depth += 1
      case ')' | ']' | '}' => depth = math.max(depth - 1, 0)
      case '\n' if depth == 0 && (i == 0 || source(i - 1) != '\\') => result += i + 1
      case _ =>
    }
    result.toArray
  }

  private def start(k: Int) = lineStarts(k)
  private def end(k: Int) = if (k + 1 < lineStarts.length) lineStarts(k + 1) - 1 else source.length
  private def codeOf(k: Int) = (start(k) until end(k)).filter(i => isCode(i) && !source(i).isWhitespace)
  private def isBlank(k: Int) = codeOf(k).isEmpty
  private def endsWithColon(k: Int) = codeOf(k).lastOption.exists(source(_) == ':')
  private def indentation(k: Int) = source.substring(start(k), end(k)).prefixLength(c => c == ' ' || c == '\t')
  private def isClause(k: Int) =
    Set("elif", "else", "except", "finally")(source.substring(start(k), end(k)).trim.takeWhile(_.isLetter))

  /**
   * The statement at offset, with its indented block (and the clauses that go on with it) when it
   * ends with ':'. A blank line gives an empty text.
   */
  def getLineForOffset(offset: Int): Info = {
    val k = lineStarts.lastIndexWhere(_ <= offset)
    if (isBlank(k)) new Info(start(k), start(k))
    else {
      var last = k
      if (endsWithColon(k)) {
        var j = k + 1
        var inBlock = true
        while (inBlock && j < lineStarts.length) {
          if (!isBlank(j) && (indentation(j) > indentation(k) || (indentation(j) == indentation(k) && isClause(j))))
            last = j
          else if (!isBlank(j)) inBlock = false
          j += 1
        }
      }
      new Info(start(k), end(last))
    }
  }

  /**
   * The run of non-blank lines around offset.
   */
  def getParagraphForOffset(offset: Int): Info = {
    val starts = 0 +: source.indices.filter(source(_) == '\n').map(_ + 1)
    def lineEnd(n: Int) = if (n + 1 < starts.length) starts(n + 1) - 1 else source.length
    def blank(n: Int) = source.substring(starts(n), lineEnd(n)).trim.isEmpty
    val n = starts.lastIndexWhere(_ <= offset)
    if (blank(n)) new Info(starts(n), starts(n))
    else {
      var (first, last) = (n, n)
      while (first > 0 && !blank(first - 1)) first -= 1
      while (last + 1 < starts.length && !blank(last + 1)) last += 1
      new Info(starts(first), lineEnd(last))
    }
  }
}
