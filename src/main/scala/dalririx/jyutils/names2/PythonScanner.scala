package dalririx.jyutils.names2

import scala.annotation._
import scala.collection.mutable.ArrayBuffer

abstract class Token {
  val pos: Int
}

case class AsToken(pos: Int) extends Token
case class AssignToken(pos: Int) extends Token
case class BooleanToken(pos: Int) extends Token
case class ClassToken(pos: Int) extends Token
case class ColonToken(pos: Int) extends Token
case class CommaToken(pos: Int) extends Token
case class DedentToken(pos: Int) extends Token
case class DefToken(pos: Int) extends Token
case class DelToken(pos: Int) extends Token
case class DotToken(pos: Int) extends Token
case class FromToken(pos: Int) extends Token
case class ImportToken(pos: Int) extends Token
case class IndentToken(pos: Int) extends Token
case class IndentationToken(pos: Int, indent: Int) extends Token
case class KeywordToken(pos: Int) extends Token
case class LeftParensToken(pos: Int) extends Token
case class LeftBraceToken(pos: Int) extends Token
case class LeftBracketToken(pos: Int) extends Token
case class ListTypeToken(pos: Int) extends Token
case class NameToken(pos: Int, name: String) extends Token
case class NewlineToken(pos: Int) extends Token
case class NoneToken(pos: Int) extends Token
case class NumberToken(pos: Int) extends Token
case class ReturnToken(pos: Int) extends Token
case class RightParensToken(pos: Int) extends Token
case class RightBraceToken(pos: Int) extends Token
case class RightBracketToken(pos: Int) extends Token
case class StringToken(pos: Int, value: String) extends Token
case class StrTypeToken(pos: Int) extends Token
case class SymbolToken(pos: Int, len: Int) extends Token
case class ListToken(pos: Int, items: Array[Token]) extends Token {

  // The items without the opening and closing tokens
  def contents: Array[Token] =
    if (items.length >= 2) items.slice(1, items.length - 1) else Array[Token]()

  def isBlock: Boolean = items.nonEmpty && items.head.isInstanceOf[IndentToken]

  def isCall: Boolean = items.nonEmpty && items.head.isInstanceOf[LeftParensToken]

  def isIndexOrList: Boolean = items.nonEmpty && items.head.isInstanceOf[LeftBracketToken]

  override def toString(): String = "ListToken(%d, %s)".format(pos, items.mkString(", "))
}


class PythonScanner(val source: CharSequence) extends BufferedIterator[Token] {

  private var pos: Int = 0

  private var indentStack = List(0)

  private var cache: Token = readIndentation()

  protected def consume(count: Int): Int = {
    val result = pos
    pos += count
    result
  }

  protected def peek(index: Int = 1): Char = {
    val idx = pos + index
    if (idx < source.length) source.charAt(idx) else '\u0000'
  }

  def head(): Token = {
    if (cache == null)
      cache = getNextToken()
    cache
  }

  override def hasNext: Boolean = head != null

  override def next(): Token = {
    val result = head
    cache = cache match {
      case _: NewlineToken | _: DedentToken => readIndentation()
      case _ => null
    }
    result
  }

  def nextName(): String = head match {
    case NameToken(_, name) =>
      cache = null
      name
    case _ => null
  }

  def dropOne(): Unit = {
    next()
  }

  def dropTokensWhile(p: (Token) => Boolean): Unit = {
    while (p(head)) cache = null
  }

  protected def getNextToken(): Token = readNextToken() match {
    case t: LeftParensToken => readTokenList(t, _.isInstanceOf[RightParensToken], wantNewlines = false)
    case t: LeftBracketToken => readTokenList(t, _.isInstanceOf[RightBracketToken], wantNewlines = false)
    case t: LeftBraceToken => readTokenList(t, _.isInstanceOf[RightBraceToken], wantNewlines = false)
    case t => t
  }

  private def readTokenList(firstToken: Token, isClosingToken: (Token => Boolean), wantNewlines: Boolean): Token = {
    val result = ArrayBuffer[Token](firstToken)
    var nextToken = getNextToken()

    while (nextToken != null) {
      val storeToken = nextToken match {
        case _: NewlineToken => wantNewlines
        case _ => true
      }
      if (storeToken)
        result += nextToken
      if (isClosingToken(nextToken)) {
        nextToken = null
      } else {
        nextToken = getNextToken()
      }
    }

    ListToken(firstToken.pos, result.toArray)
  }

  @tailrec
  private def readNextToken(): Token = {
    if (pos < source.length) source.charAt(pos) match {
      case '\n' =>
        NewlineToken(consume(1))
      case '#' =>
        val i = {
          var i = pos
          while (i < source.length && source.charAt(i) != '\n') i+=1 ;i
          }
        pos = i
        readNextToken()
      case ' ' | '\t' =>
        pos += getCharCount()
        readNextToken()
      case '0' if Set('x', 'X')(peek(1)) =>
        val len = 2 + getPrefixLength(isHexDigit(_), 2)
        NumberToken(consume(len))
      case ch if ('0' <= ch && ch <= '9') =>
        var len = getPrefixLength(_.isDigit)
        if (peek(len) == '.' && peek(len + 1).isDigit) {
          len += 1
          len += getPrefixLength(_.isDigit, startIndex = len)
        }
        if ((peek(len) == 'e' || peek(len) == 'E') && Set('+', '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9')(peek(len + 1))) {
          len += (if (peek(len + 1).isDigit) 1 else 2)
          len += getPrefixLength(_.isDigit, startIndex = len)
        }
        NumberToken(consume(len))
      case ch if ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z') || ch == '_' =>
        val len = getPrefixLength (isNamePart)
        source.subSequence(pos, pos + len).toString match {
          case "True" | "False" => BooleanToken(consume(len))
          case "None" => NoneToken(consume(len))
          case "as" => AsToken(consume(len))
          case "class" => ClassToken(consume(len))
          case "def" => DefToken(consume(len))
          case "del" => DelToken(consume(len))
          case "import" => ImportToken(consume(len))
          case "from" => FromToken(consume(len))
          case "list" => ListTypeToken(consume(len))
          case "return" => ReturnToken(consume(len))
          case "str" => StrTypeToken(consume(len))
          case "if" | "while" | "for" | "repeat" => KeywordToken(consume(len))
          case name => NameToken(consume(len), name)
        }
      case quote@('"' | '\'') =>
        if (getCharCount() >= 3) { // long string
          val endDelim = source.subSequence(pos, pos + 3).toString
          @tailrec def findDelimEnd(i: Int): Int =
            if (i + 2 >= source.length) source.length
            else if (source.charAt(i) == quote && source.subSequence(i, i + 3).toString == endDelim) i
            else findDelimEnd(i + 1)
          // An unclosed string runs to the end of the text.
          var end = findDelimEnd(pos + 3)
          val value = source.subSequence(pos + 3, end).toString
          if (end < source.length) end += 3
          StringToken(consume(end - pos), value)
        } else { //short string
          var i: Int = pos + 1
          while (i < source.length && source.charAt(i) != quote && source.charAt(i) != '\n')
            if (source.charAt(i) == '\\') i += 2
            else i += 1
          if (i < source.length) i += 1
          val value = source.subSequence(pos + 1, i - 1).toString
          StringToken(consume(i - pos), value)
        }
      case ',' => CommaToken(consume(1))
      case '.' => DotToken(consume(1))
      case ':' => ColonToken(consume(1))
      case '=' =>
        if (peek(1) != '=')
          AssignToken(consume(1))
        else
          SymbolToken(consume(2), 2)
      case '+' | '-' | '*' | '/' | '<' | '>' | '%' | '^' | '&' | '|' =>
        var len = if (peek(1) == source.charAt(pos)) 2 else 1
        if (peek(len) == '=')
          len += 1
        SymbolToken(consume(len), len)
      case '@' =>
        SymbolToken(consume(1), 1)
      case '(' => LeftParensToken(consume(1))
      case ')' => RightParensToken(consume(1))
      case '[' => LeftBracketToken(consume(1))
      case ']' => RightBracketToken(consume(1))
      case '{' => LeftBraceToken(consume(1))
      case '}' => RightBraceToken(consume(1))
      case '\\' =>
        if (peek(1) == '\r' && peek(2) == '\n') pos += 3
        else pos += 2
        while (pos < source.length && source.charAt(pos) == ' ') pos += 1
        readNextToken()
      case _ =>
        pos += 1
        readNextToken()
    } else if (indentStack.head > 0) {
      // The end of the text closes each open block, as a dedent does.
      indentStack = indentStack.tail
      DedentToken(pos)
    } else null
  }

  private def readIndentation(): Token = {
    val len = if (pos < source.length) {
      source.charAt(pos) match {
        case '\t' | ' ' => getCharCount()
        case _ => 0
      }
    } else 0
    if (Set('\n', '\r', '#', ' ', '\t', '\u0000')(peek(len))) {
      pos += len
      null
    } else if (len > indentStack.head) {
      indentStack = len :: indentStack
      IndentToken(consume(len))
    } else if (len < indentStack.head) {
      indentStack = indentStack.tail
      DedentToken(pos)
    } else {
      pos += len
      null
    }
  }

  @inline private final  def isHexDigit(ch: Char): Boolean =
    '0' <= ch && ch <= '9' || 'A' <= ch && ch <= 'F' || 'a' <= ch && ch <= 'f'

  @inline private final def isNamePart(ch: Char): Boolean = ch.isLetterOrDigit || ch == '_'

  protected def getCharCount(index: Int = 0): Int = {
    var i = pos + index
    if (i < source.length) {
      val ch = source.charAt(i)
      i += 1
      while (i < source.length && source.charAt(i) == ch) i+=1
      i - pos - index
    } else 0
  }

  protected def getPrefixLength(p: Char=>Boolean, startIndex: Int = 0): Int = {
    var i = pos + startIndex
    if (i < source.length) {
      while (i < source.length && p(source.charAt(i))) i += 1
      i - pos - startIndex
    } else 0
  }
}
