/*
 * Splits Python source text into tokens for an autocompleter and serves them through a one-token
 * lookahead iterator. nextToken scans from the shared offset pos, skipping comments, spaces, tabs
 * and backslash continuations. Each token gets its start offset from consume, and nextToken
 * returns null once the text is used up. head caches one token so that repeated peeks do not
 * advance, and next clears that cache. Iteration starts with a zero-length Newline carrying the
 * first line's indentation.
 */
package dalririx.jyutils.autocompleter

class PythonScanner(val source: CharSequence) extends BufferedIterator[PyToken] {
    import PyToken._

    /**
     * Offset of the next unread character, shared by every scanning branch and by getIndentation.
     */
    private var pos = 0

    // Returns the character at the given offset from the current position, or 0 past the end
    @inline final private def peek(index: Int) = {
        val idx = pos + index
        if (idx < source.length()) source.charAt(idx) else 0.toChar
    }

    @inline final private def isNamePart(ch: Char) = ('0' <= ch && ch <= '9') ||
                                                 ('A' <= ch && ch <= 'Z') ||
                                                 ('a' <= ch && ch <= 'z') || ch == '_'

    @inline final private def isHexDigit(ch: Char) = ('0' <= ch && ch <= '9') ||
                                                ('A' <= ch && ch <= 'F') ||
                                                ('a' <= ch && ch <= 'f')

    // Advances the position and returns the position before advancing
    protected def consume(count: Int) = {
        // For example, consume(3) at pos 10 returns 10 and leaves pos at 13, so the token records
        // where it began.
        val result = pos
        pos = pos + count
        result
    }

    protected def nextToken(): PyToken = {
        // This null is the end marker that hasNext relies on.
        if (pos >= source.length()) return null;
        source.charAt(pos) match {
            case '#' =>
                var i = pos
                // The scan stops before the '\n', so the line break is still emitted as a Newline.
                while (i < source.length() && source.charAt(i) != '\n') i+=1
                pos = i
                nextToken()

            case '\t' | ' ' =>
                var i = pos
                while (i < source.length() && (source.charAt(i) == ' ' || source.charAt(i) == '\t')) i+=1
                pos = i
                nextToken()

            case '0' if peek(1) == 'x' || peek(1) == 'X' =>
                var i = pos + 2
                // "0x1F" yields a Number of length 4, while "0x" alone yields length 2.
                while (i < source.length() && isHexDigit(source.charAt(i))) i+=1
                i -= pos
                NumberToken(consume(i), i)

            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
                var i = pos
                // Only plain digits are taken, so "3.14" becomes Number "3", Dot and Number "14".
                while (i < source.length() && source.charAt(i).isDigit) i+=1
                i -= pos
                NumberToken(consume(i), i)

            case 'A' | 'B' | 'C' | 'D' | 'E' | 'F' | 'G' | 'H' | 'I' | 'J' | 'K' | 'L' | 'M' | 'N' | 'O' | 'P' | 'Q' | 'R' | 'S' | 'T' | 'U' | 'V' | 'W' | 'X' | 'Y' | 'Z' | '_' |
                'a' | 'b' | 'c' | 'd' | 'e' | 'f' | 'g' | 'h' | 'i' | 'j' | 'k' | 'l' | 'm' | 'n' | 'o' | 'p' | 'q' | 'r' | 's' | 't' | 'u' | 'v' | 'w' | 'x' | 'y' | 'z' =>
                var i = pos
                while (i < source.length() && isNamePart(source.charAt(i))) i+=1

                // Keywords match only the whole word, so "classes" stays a NameToken.
                source.subSequence(pos, i).toString match {
                    case "as" => AsToken(consume(2))
                    case "class" => ClassToken(consume(5))
                    case "def" => DefToken(consume(3))
                    case "from" => FromToken(consume(4))
                    case "global" => GlobalToken(consume(6))
                    case "import" => ImportToken(consume(6))
                    case "pass" => PassToken(consume(4))
                    case "return" => ReturnToken(consume(6))
                    case name => NameToken(consume(i - pos), name)
                }

            // Decorator: '@' followed by a name
            case '@' =>
                var i = pos + 1
                while (i < source.length() && isNamePart(source.charAt(i))) i+=1
                i -= pos
                Token(consume(i), i)

            case ch @ ('(' | '[' | '{') =>
                LeftBracket(consume(1), ch)

            case ch @ (')' | ']' | '}') =>
                RightBracket(consume(1), ch)

            case ch @ ('"' | '\'') =>
                val len =
                    // An empty string '' fails this test because peek(2) is not a quote; the
                    // single-quote branch then gives it length 2.
                    if (peek(1) == ch && peek(2) == ch) {
                        // Triple-quoted string: scan for the matching closing delimiter
                        val s = source.subSequence(pos, pos + 3).toString
                        var i = pos + 3
                        var break = false
                        // The bound keeps subSequence(i, i + 3) inside the source; an unterminated
                        // triple string runs to the end of the text.
                        while (!break && i + 2 < source.length()) {
                            if (source.charAt(i) == ch && source.subSequence(i, i + 3).toString == s)
                                break = true
                            else if (source.charAt(i) == '\\')
                                // Skipping the escaped character keeps an escaped quote from
                                // ending the string.
                                i += 2
                            else
                                i += 1
                        }
                        // The closing delimiter is added only when the loop stopped on it.
                        if (i + 2 < source.length()) i += 3 else i = source.length()
                        i - pos
                    }
                    else {
                        var i = pos + 1
                        // Single-quoted strings also stop at a line break, and the closing quote
                        // is counted only when it is actually present.
                        while (i < source.length() && source.charAt(i) != ch && source.charAt(i) != '\n') {
                            if (source.charAt(i) == '\\')
                                i += 2
                            else
                                i += 1
                        }
                        if (i < source.length() && source.charAt(i) == ch) i += 1
                        i - pos
                    }
                StringToken(consume(len), len)

            case '.' =>
                if (peek(1) == '.' && peek(2) == '.') {
                    Token(consume(3), 3)
                }
                else Dot(consume(1))

            case ',' => Comma(consume(1))

            case  '+' | '-' | '*' | '/' | '%' | '^' | '<' | '>' =>
                // A doubled operator can take a trailing '=': "**=" has length 3, "+=" has length
                // 2 and "-" has length 1.
                var len = if (peek(1) == source.charAt(pos)) 2 else 1
                if (peek(len) == '=') len += 1
                Token(consume(len), len)

            case '=' =>
                if (peek(1) == '=') Token(consume(2), 2)
                else Assignment(consume(1))

            case '\r' | '\n' =>
                // CRLF is treated as a single line break of length 2.
                val len = if (source.charAt(pos) == '\r' && peek(1) == '\n') 2 else 1
                val p = consume(len)
                // The next line's leading spaces are measured and consumed here, so the whitespace
                // branch never sees them.
                Newline(p, len, getIndentation())

            // Line continuation: skip the backslash and the following line break
            case '\\' =>
                if (peek(1) == '\r' && peek(2) == '\n')
                    // A backslash that is not followed by a line break is simply dropped.
                    pos += 3
                else if (peek(1) == '\r' || peek(1) == '\n')
                    pos += 2
                else
                    pos += 1
                nextToken()

            case _ =>
                Token(consume(1), 1)
        }
    }

    /**
     * This must stay below pos: if it were placed above, pos's own initializer would run
     * afterwards and reset the offset, undoing the indentation consumed here.
     */
    private var cache: PyToken = Newline(0, 0, getIndentation())

    protected def getIndentation() = {
        var i = pos
        // Only spaces are counted, so indentation stops at the first tab.
        while (i < source.length() && source.charAt(i) == ' ') i += 1
        i -= pos
        consume(i)
        i
    }

    def head(): PyToken = {
        // head keeps returning the same token until next clears the cache.
        if (cache == null) cache = nextToken()
        cache
    }

    override def hasNext: Boolean = head != null

    override def next(): PyToken = {
        val result = head
        // Clearing the cache makes the following head call scan a new token.
        cache = null
        result
    }
}
