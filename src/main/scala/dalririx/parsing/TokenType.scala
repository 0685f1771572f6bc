/*
 * Classifies a single word. The extra "repeat" is a keyword here alongside Python's own keywords.
 */
package dalririx.parsing

object TokenType extends Enumeration {

  val IDENTIFIER, KEYWORD, NUMBER, OTHER = Value

  private val keywords = Set("and", "as", "assert", "break", "class", "continue", "def", "del", "elif",
    "else", "except", "exec", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda",
    "not", "or", "pass", "print", "raise", "repeat", "return", "try", "while", "with", "yield")

  def getTypeOfToken(word: String): Value =
    // The checks run in this order: "print" is KEYWORD, "3x" is NUMBER, "_a1" is IDENTIFIER, and
    // "" is OTHER.
    if (keywords(word)) KEYWORD
    else if (word.nonEmpty && word.head.isDigit) NUMBER
    else if (word.nonEmpty && word.forall(c => c.isLetterOrDigit || c == '_')) IDENTIFIER
    else OTHER
}
