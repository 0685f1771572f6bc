/*
 * A cursor that splits Python-like source text into tokens, each returned by `next()` as its start
 * offset and text. `apply` reads relative to the cursor and returns char 0 outside the text;
 * `getTokenLength` treats char 0 as end of input. Before a token is measured, `getTokenLength`
 * skips spaces, comments, carriage returns and line continuations by moving the cursor and
 * recursing. Spaces that start a line with code on it are kept as an indentation token. The other
 * tokens are identifiers, numbers, quoted strings and single characters such as `\n`.
 */
package dalririx.jyutils.names

class TextSource(val source: CharSequence) {

  val length = source.length
  private var pos: Int = 0
  private def remaining = length - pos

  def advance(count: Int): Unit = {
    // Clamped so the cursor never passes the end.
    pos = (pos + count) min length
  }

  /**
   * Negative indexes look behind the cursor, as the indentation check does.
   */
  def apply(index: Int): Char =  {
    val idx = pos + index
    if (0 <= idx && idx < length) source.charAt(idx) else 0
  }
  
  def peek(): Char = this(0)

  def hasNext: Boolean = pos < length
  
  /**
   * Measuring comes first because skipping moves `pos`; at the end of input the result is `(0,
   * "")`, which is told apart by its empty text.
   */
  def next(): (Int, String) = {
    val len = getTokenLength
    if (len > 0) {
      val result = (pos, source.subSequence(pos, pos + len).toString)
      pos += len
      result
    } else (0, "") 
  }
  
  protected def getTokenLength: Int = {

    val c0 = this(0)

    if (c0 == 0) { // EOS

      0
      
    } else if (c0 == ' ') { // [ \n *] 
     
      // For `"\n    x"`, the four spaces follow a newline and precede `x`, so they form one token;
      // indentation on a blank line or before a comment is skipped.
      if (this(-1) == '\n') {
        val result = segmentLength(_ == ' ')
        val nextChar = this(result)
        if (nextChar > ' ' && nextChar != '#') result
        else skipAndGetTokenLength(result)
      } else skipAndGetTokenLength(segmentLength(_ == ' '))
      
    } else if ('#' == c0) { // #.*\n
      
      skipLine()
      getTokenLength
      
    } else if ('\r' == c0) { // (\r\n|\r)
      
      skipAndGetTokenLength(1)
      
    } else if ('\\' == c0) { // line continuation
         
      val len = this(1) match { 
          // A backslash, its newline and the following spaces are skipped together: `"\\\n  y"`
          // skips four characters. A backslash not followed by a newline is skipped alone.
          case '\n' => segmentLength(_ == ' ', 2)+2 
          case '\r' if this(2) == '\n' => segmentLength(_ == ' ', 3)+3  
          case _ => 1
        }
      skipAndGetTokenLength(len)
      
    } else if ('_' == c0) { // [\p{L}0-9_]+
      
       // `_` is not a letter, so identifiers that start with it need their own branch.
       segmentLength(c => c.isLetterOrDigit || c == '_')
       
    } else if (c0.isDigit) { // \p{Nd}* (\. \p{Nd}*)?  ([eE][+-]? \p{Nd}+)? 
    
      // For `1.5e-3`: one digit, then `.` and one digit give 3, `e-` gives 5, and `3` gives 6.
      var result = segmentLength(_.isDigit)
      if (this(result) == '.') 
        result += 1 + segmentLength(_.isDigit, result+1)
      if (this(result) == 'e' || this(result) == 'E') {
        if (this(result+1) == '+' || this(result+1) == '-')
          result += 2
        else result += 1
        result += segmentLength(_.isDigit, result)
      }
      result
      
    } else if (c0.isLetter) { // [\p{L}0-9_]+
      
      segmentLength(c => c.isLetterOrDigit || c == '_')
      
    } else { // other
      
      if (c0 == '"' || c0 == '\'') { 
        
        // A quote run shorter than three is an ordinary string; `""` stops at `i = 1` and ends at
        // length 2.
        if (segmentLength(_ == c0) < 3) {
         var i = 1
         while (i < remaining && (this(i) != c0 && this(i) != '\n')) {
           if (this(i) == '\\') i += 2 else i += 1
         }
         // The closing quote is counted; an unterminated string ends before its newline.
         if (i < length && this(i) == c0) i += 1
         i
        } else {  
          // A triple-quoted string ends after the first run of three quotes, and is capped at
          // `remaining` so an unclosed one runs to the end of the text.
          var i = 3
          while (i < remaining && (this(i) != c0 || segmentLength(_ == c0, i) < 3)) { 
           if (this(i) == '\\') i += 2 else i += 1 
          } 
          (i + 3) min remaining
        }         
      } else 1   
    }
  }
  
  private def skipAndGetTokenLength(len: Int): Int = {
    pos += len
    getTokenLength
  }
  
   
  /**
   * `start` is relative to the cursor; the result is the number of consecutive matching
   * characters.
   */
  def segmentLength(p: Char => Boolean, start: Int = 0): Int = {
    var i = pos+start
    while (i < length && p(source.charAt(i)))
      i += 1
    i-(pos+start)
  }
    
  /**
   * Moves past the next newline, or to the end of the text if there is none.
   */
  def skipLine(): Unit = { 
    var i = pos
    while (i < length && source.charAt(i) != '\n'){
       i += 1 
    }
    if (i < length && source.charAt(i) == '\n')
      i += 1
    pos = i
  }

}
