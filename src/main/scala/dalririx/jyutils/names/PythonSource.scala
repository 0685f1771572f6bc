/*
 * Turns a stream of positioned text pieces from a TextSource into PyToken summaries, one per
 * logical Python line or more for multi-name imports and globals. Construction first fills
 * rawTokens, dropping empty pieces, repeated or leading line breaks, and line breaks or
 * indentation inside brackets. pyTokens then calls lineToToken until the pieces run out. Each call
 * reads the shared cursor pos in a fixed order: nextPosition, then nextIndentation, then nextLine.
 * The line's pieces are matched against patterns for def, class, import, from, assignments, global
 * and bare strings, with helpers that split import lists, dotted names and argument lists.
 */
package dalririx.jyutils.names

import scala.collection.mutable.ArrayBuffer

/**
  * A class for converting a text into an array of PyToken objects
  */

class PythonSource (source: TextSource) {
  val rawTokens: Array[(Int,String)] = {
    val result = ArrayBuffer[(Int,String)]()

    /* Nested level within brackets (),{},[] like Python's open structure */
    var level = 0
    while (source.hasNext) {
      val tuple = source.next()
      val s = tuple._2

      if (s != "") {
        /* Filter out succeeding or leading new lines */
        if (s == "\n") {
          // Dropping newlines while level is above zero keeps a bracketed expression that spans
          // several physical lines as one line for nextLine.
          if (result.nonEmpty && result.last._2 != "\n" && level == 0) {
            result += tuple
          }
        } else if (Set("(","[","{").contains(s)) {
          level += 1
          result += tuple
        } else if (Set(")","]","}").contains(s)) {
          level -= 1
          result += tuple
        }
        /* Don't consider indentations within Python structures like (),{},[] */
        else if (!(level != 0 && s(0) == ' ')) {
          result += tuple
        }
      }
    }
    result.toArray
  }
  /**
   * Index into rawTokens, advanced only by nextIndentation and nextLine, so a line's position must
   * be read before its indentation is consumed.
   */
  var pos = 0
  def hasNext: Boolean = pos < rawTokens.length
  def nextPosition(): Int = if (pos < rawTokens.length) rawTokens(pos)._1 else -1
  /**
   * A piece starting with a space is the line's indentation: it is consumed and its length
   * returned, so four spaces give 4. Otherwise nothing is consumed and 0 is returned.
   */
  def nextIndentation(): Int = {
    if (pos < rawTokens.length) {
      val current = rawTokens(pos)._2
      if (current(0)==' ') {
        pos += 1
        current.length
      }
      else 0
    } else 0
  }
  /**
   * Also steps over the closing "\n"; on a final line without one, pos lands one past the end,
   * which still makes hasNext false.
   */
  def nextLine(): Array[String] = {
    val len = rawTokens.segmentLength(_._2 != "\n", pos)
    val result = rawTokens.slice(pos, pos+len).map(_._2)
    pos += len + 1
    result
  }

  /**
   * Commas are dropped and "." joins onto the previous name, e.g. ( a . b , c ) gives a.b and c;
   * reading stops at ")".
   */
  def processTuple(pythonTuple: Seq[String]): Array[String] = {
    if (pythonTuple.length == 1) pythonTuple.toArray
    else if (pythonTuple.nonEmpty) {
      var i = if (pythonTuple.head.equals("(")) 1 else 0
      val result = ArrayBuffer[String]()
      do {
        if (pythonTuple(i).equals(")")) i = pythonTuple.length
        else {
          if (pythonTuple(i).equals(".")) {
            val j = i - 1

            val s = if (i+1 < pythonTuple.length && !pythonTuple(i+1).equals(",") && !pythonTuple(i+1).equals(".")) {
              i += 1
              "."+pythonTuple(i)
            } else "."
            if (j >= 0 && !pythonTuple(j).equals(",")) {
              result(result.length-1) = result.last+s
            }
          } else if (!pythonTuple(i).equals(",")) {
            result += pythonTuple(i)
          }
          i += 1
        }
      } while (i < pythonTuple.length)
      result.toArray
    } else Array[String]()
  }

  /**
   * Strips one pair of enclosing brackets, splits at the first comma and recurses, so "a . b , c"
   * gives Import(a,b from a.b) and Import(c from c).
   */
  private def defImport(tokens: ArrayBuffer[PyToken], position: Int, indentation: Int, rest: Array[String]): Unit = {
    if (rest.length > 2 && rest.head == "(" && rest.last == ")") defImport(tokens,position,indentation, rest.slice(1, rest.length - 1))
    else {
      val idx = rest.indexOf(",")
      if (idx > 0) {
        defImport(tokens, position, indentation, rest.take(idx))
        defImport(tokens, position, indentation, rest.drop(idx + 1))
      }
      else {
        val source: String = rest.mkString("")
        tokens += PyToken.Import(position, indentation, rest.filter(!_.equals(".")), source)
      }
    }
  }

  /**
   * Counts the pieces of a dotted name that ends the list or is followed by ";", a line break or a
   * comment, e.g. os . path gives 1+2 = 3; anything else gives 0.
   */
  private def getDottedNameLength(items: List[String]): Int = {
    items match {
      case w1 :: q :: rest =>
        if (w1.equals("") || !(w1.head.isLetter || w1.head=='_')) 0
        else if (q .equals(".")) {
         val r = getDottedNameLength(items.drop(2))
         if (r>0) r+2 else 0
        }
         else if (q.equals(";") || q.equals("\n") || q.equals("\r") || q.startsWith("#")) 1 else 0
      case w :: Nil =>
        if (w.equals("") || !(w.head.isLetter || w.head=='_')) 0 else 1
      case _ => 0
    }
  }

  /**
   * Follows name "." name links and is true once a "(" follows a name, e.g. a . b ( ) is true.
   */
  private def isDottedNameWithArgs(items: List[String]): Boolean =
    items match {
      case w1 :: q :: w2 :: rest =>
        q match {
          case "(" => true
          case "." => isDottedNameWithArgs(items.drop(2))
          case _ => false
        }
      case _ => false
    }

  /**
   * Takes each piece followed by a separator and stops at the first one that isn't, so a , b gives
   * a and b, while a = 1 gives nothing.
   */
  private def extractArgs(tokens: Seq[String]): Array[String] = {
    val result = ArrayBuffer[String]()
    var i = 0
    var done = false
    while (i < tokens.length && !done) {
      if (i + 1 < tokens.length && (tokens(i + 1) == "," || tokens(i + 1) == ")")) {
        result += tokens(i)
        i += 2
      } else if (i + 1 >= tokens.length) {
        /* The last argument has no trailing separator */
        result += tokens(i)
        i += 1
      } else {
        done = true
      }
    }

    result.toArray
  }

  def lineToToken(tokens: ArrayBuffer[PyToken]): Unit = {
    val position = nextPosition()
    val indentation = nextIndentation()

    // Case order matters: "def name (" precedes plain def, and the property call precedes the
    // general call assignment, which would also match it.
    nextLine() match {
      case Array("def", name, "(", rest @ _*) =>
        tokens += PyToken.FunctionDef(position, indentation, name, extractArgs(rest.takeWhile(_ != ")")))
      case Array("def", name, _ @ _*) =>
        tokens += PyToken.FunctionDef(position, indentation, name,Array[String]())
      case Array("class", name, _ @_*) => {
        tokens += PyToken.ClassDef(position, indentation, name)
      }
      case Array("import", rest @ _*) if rest.nonEmpty => {
        // "import a . b as c" imports the source a.b under the single name c.
        if (rest.length>=3 && rest(rest.length-2).equals("as")) tokens += PyToken.Import(position,indentation,Array(rest.last), rest.dropRight(2).mkString(""))
        else defImport(tokens, position, indentation, rest.toArray)
      }

      case Array("from", rest @ _*) => {
        val importIndex = rest.indexOf("import")
        if (importIndex >= 1) {
          val source = rest.take(importIndex).mkString("")
          val names = processTuple(rest.drop(importIndex+1))
          // "a as b" imports a under the name b, as "import source.a as b" does.
          for (i <- names.indices if names(i) != "as" && (i == 0 || names(i - 1) != "as")) {
            if (i + 2 < names.length && names(i + 1) == "as")
              tokens += PyToken.Import(position, indentation, Array(names(i + 2)), source + "." + names(i))
            else tokens += PyToken.ImportFrom(position, indentation, names(i), source)
          }
        }
      }
      case Array(name, "=", "property", "(", rest @ _*) =>
        tokens += PyToken.PropertyDef(position, indentation, name)
      case Array(name, "=", base, "(", rest @ _*) =>
        tokens += PyToken.CallAssignment(position, indentation, name, base)
      // A value that starts with a quote or a bracket is typed as str or list without reading
      // further.
      case Array(name, "=", strValue, rest @ _*) if(strValue.startsWith("\"")||strValue.startsWith("'")) =>
        tokens += PyToken.CallAssignment(position, indentation, name, "str")
      case Array(name, "=", strValue, rest @ _*) if(strValue.startsWith("[")) =>
        tokens += PyToken.CallAssignment(position, indentation, name, "list")
      case Array(name, "=", rest @ _*) =>

        if (isDottedNameWithArgs(rest.toList))
          tokens += PyToken.CallAssignment(position, indentation, name, rest.takeWhile(_ != "(").mkString(""))
        else {
          // A plain dotted name as the whole value gives a NameAssignment; any other expression
          // gives a bare Assignment.
          val n = getDottedNameLength(rest.toList)
          if (n > 0) tokens += PyToken.NameAssignment(position, indentation, name, rest.take(n).mkString(""))
          else
            tokens += PyToken.Assignment(position, indentation, name)
        }
      case Array("self", ".", name, "=", rest @ _*) =>
        tokens += PyToken.SelfAssignment(position, indentation, name)

      // Only indented global statements become GlobalDef tokens; at indentation 0 the line falls
      // through to AnyToken.
      case Array("global", rest @ _*) if indentation > 0 =>
        processTuple(rest).foreach {
          name => tokens += PyToken.GlobalDef(position, indentation, name)
        }

      case Array(strValue) if strValue.startsWith("\"") || strValue.startsWith("'") =>
        val delimiter = strValue(0)
        // Three leading delimiters mark a triple-quoted string, so '''doc''' gives doc, while ''
        // has a prefix of two and gives an empty value.
        val value = if (strValue.prefixLength(_ == delimiter) >= 3)
          strValue.substring(3, strValue.length-3) else {
          strValue.substring(1, strValue.length-1)
        }
        tokens += PyToken.StringToken(position, indentation, value)
      case _ => tokens += PyToken.AnyToken(position, indentation)
    }

  }

  /**
   * Runs during construction and depends on rawTokens and pos being initialised above it.
   */
  val pyTokens: Array[PyToken] = {
    val result = new ArrayBuffer[PyToken]()
    while (hasNext) {
      lineToToken(result)
    }
    result.toArray
  }
  override def toString(): String = {
    pyTokens.mkString("\n")
  }
}
