/*
 * Defines the kinds of token that make up scanned Python source, each recording a start offset and
 * a length from which endPos is derived. Keyword and one-character symbol tokens take their length
 * from their fixed text, name tokens from the name itself, and the other kinds carry an explicit
 * length.
 */
package dalririx.jyutils.autocompleter

// --- Tokens ---

abstract class PyToken {
  val pos: Int
  def len: Int

  /**
   * endPos is exclusive: a DefToken at pos 4 has len 3, so endPos is 7.
   */
  def endPos: Int = pos + len
}

object PyToken {
  protected abstract class SymbolToken(val c: Char) extends PyToken {
    def len = 1
    override def toString: String = c.toString
  }
  abstract class KeywordToken(val name: String) extends PyToken {
    def len: Int = name.length
    override def toString: String = name
  }
  abstract class ValueToken extends PyToken

  /**
   * Token carries only a span, with no text or kind attached.
   */
  case class Token(pos: Int, len: Int) extends PyToken
  case class AsToken(pos: Int) extends KeywordToken("as")
  case class DefToken(pos: Int) extends KeywordToken("def")
  case class ClassToken(pos: Int) extends KeywordToken("class")
  case class GlobalToken(pos: Int) extends KeywordToken("global")
  case class ReturnToken(pos: Int) extends KeywordToken("return")
  case class PassToken(pos: Int) extends KeywordToken("pass")
  case class ImportToken(pos: Int) extends KeywordToken("import")
  case class FromToken(pos: Int) extends KeywordToken("from")
  case class NameToken(pos: Int, name: String) extends PyToken {
    def len: Int = name.length
  }
  case class NumberToken(pos: Int, len: Int) extends ValueToken
  case class StringToken(pos: Int, len: Int) extends ValueToken
  case class LeftBracket(pos: Int, c: Char) extends PyToken {def len = 1}
  case class RightBracket(pos: Int, c: Char) extends PyToken {def len = 1}
  case class Assignment(pos: Int) extends SymbolToken('=')
  case class Colon(pos: Int) extends SymbolToken(':')
  case class Comma(pos: Int) extends SymbolToken(',')
  case class Dot(pos: Int) extends SymbolToken('.')
  /**
   * Besides its span, a Newline records an indent count.
   */
  case class Newline(pos: Int, len: Int, indent: Int) extends PyToken
  case class Tuple(pos: Int, len: Int, names: Array[String]) extends PyToken

}
