/*
 * Turns Python source into a tree of Name objects under a Root. At construction, filterTokens
 * regroups the scanner's tokens so that each indented block becomes one nested ListToken that ends
 * its statement. parse splits these tokens into newline-separated statements, and parseStatement
 * matches def, class and assignment shapes, adding entries to the enclosing Expandable and
 * recursing into their blocks. Names are resolved only after the whole tree exists.
 */
package dalririx.jyutils.names2

import scala.collection.mutable.ArrayBuffer

import Name._

class PythonParser(val source: CharSequence) {
  /**
   * This must stay declared before tokens, because vals initialize in order and filterTokens reads
   * the scanner while tokens is being set.
   */
  protected val scanner = new PythonScanner(source)
  
  val tokens: Array[Token] = filterTokens()
  
  // Collapses repeated newlines and turns every indented block into a nested ListToken
  private def filterTokens(firstToken: Token = null): Array[Token] = {
      val result = new ArrayBuffer[Token]
      if (firstToken != null) result += firstToken
      while (scanner.hasNext) {
          scanner.next match {
          case t: NewlineToken => 
              if (result.nonEmpty && !result.last.isInstanceOf[NewlineToken]) result += t
          case t: IndentToken =>
              // Trailing newlines are removed so the block joins its header: "def f():" plus a
              // block becomes def f ( ) : [block] as one statement, and the NewlineToken(-1) then
              // ends that statement.
              while (result.nonEmpty && result.last.isInstanceOf[NewlineToken]) result.remove(result.length - 1)
              result += new ListToken(t.pos, filterTokens(t))
              result += new NewlineToken(-1)
          case t: DedentToken => 
              while (result.nonEmpty && result.last.isInstanceOf[NewlineToken]) result.remove(result.length - 1)
              result += t
              // A dedent ends the recursive call begun at its matching indent and is kept as the
              // block's last token.
              return result.toArray
          case t => result += t
          }
      }
      result.toArray
  }
  
  def parse(): Name = {
      val root = new Root()
      parseBody(tokens.iterator.buffered, root)  
      root.resolveNames()
      root
  }
  
  protected def parseBody(token_source: BufferedIterator[Token], body: Expandable): Unit = {
      if (token_source.hasNext && token_source.head.isInstanceOf[StringToken]) 
          body.setDocString(token_source.next().asInstanceOf[StringToken].value)
      while (token_source.nonEmpty) {
          val stmt = token_source.takeWhile{ case _: NewlineToken => false case _ => true}.toList
          parseStatement(stmt, body)
          if (token_source.hasNext && token_source.head.isInstanceOf[NewlineToken]) token_source.drop(1)
      }
  }
    
  protected def parseStatement(token_source: List[Token], body: Expandable): Unit = {
      token_source match {
      // A lone block, such as the one left after a def or class header, is parsed into the same
      // body.
      case (lst: ListToken) :: rest if rest.isEmpty && lst.isBlock => 
          parseBody(lst.contents.iterator.buffered, body)
          return
      case _ =>
      }  
      token_source match {
      case (_: DefToken) :: (t1: NameToken) :: (t2: ListToken) :: (_: ColonToken) :: rest =>
          val (argCount, argNames) = parseArguments(t2.items)
          val function = new Function.PythonFunction(t1.name, argCount, argNames)
          body.add(function)
          parseStatement(rest, function)
          return
      case _ =>
      }
      token_source match {
      case (_: ClassToken) :: (t1: NameToken) :: (_: ColonToken) :: rest =>
          val cls = new PythonClass(t1.name)
          body.add(cls)
          parseStatement(rest, cls)
          return
      case _ =>
      }
      token_source match {
      case (_: ClassToken) :: (t1: NameToken) :: (token2: ListToken) :: (_: ColonToken) :: rest =>
          // Items include both brackets, so more than two means something is inside; for class
          // B(A): the items are ( A ), and item 1 gives A, the only base looked at.
          val baseName = if (token2.isCall && token2.items.length > 2) {
              token2.items(1) match {
              case n: NameToken => n.name
              case _ => null
              }
          } else null
          val base = if (baseName != null && baseName != "") body.findName(baseName)
          else None
          // The base is kept only when the found name is a Branch; otherwise the class gets no
          // base.
          val pc = base match {
          case Some(b: Branch) => 
              new PythonClass(t1.name, b)
          case _ => 
               new PythonClass(t1.name)  
          }
          body.add(pc)
          parseStatement(rest, pc)
          return
      case _ =>
      }  
      token_source match {
      case (t: NameToken) :: (_: AssignToken) :: rest =>
          val name = t.name
          rest match {
          case (t2: NameToken) :: Nil => 
              // x = y records a FutureAssignment to y; x = y(...) does the same with the call flag
              // set.
              body.add(new FutureAssignment(name, t2.name, false))
              return
          case (t2: NameToken) :: (l: ListToken) :: Nil if l.isCall => 
              body.add(new FutureAssignment(name, t2.name, true))
              return
          case (_:StringToken) :: Nil =>
              body.add(new ValueName(name))
              return
          case (l: ListToken) :: Nil if l.isIndexOrList => 
              body.add(new ValueName(name))
              return
          case _ => 
          }
          // Every other right-hand side also makes a plain ValueName.
          body.add(new ValueName(name))
          return
      case _ =>
      }  
      // Imports, class headers without a colon and any statement matching no earlier case add
      // nothing to the body.
      token_source match {
      case (_: ClassToken) :: (_: NameToken) :: _ => 
          return
      case (_: ImportToken) :: _ =>
      case _ =>
      }
  }
  
  def parseArguments(tokens: Array[Token]): (Int, Array[String]) = {
      if (tokens.size <= 2) 0 -> Array[String]()
      else {
          val args = new ArrayBuffer[String]
          var argCount = 0
          var i = 1
          // Example: "(a, b=1)" yields count 1 and names [a, b]; a name without a default is
          // required.
          while (i < tokens.length - 1) {
              tokens(i) match {
              case t: NameToken =>
                  args += t.name
                  i += 1
                  // For (self, x): self at index 1 is followed by a comma, so the count is 1; x at
                  // index 3 is followed by the closing bracket, so the count is 2.
                  if (!tokens(i).isInstanceOf[AssignToken]) argCount += 1
              case _ =>         
              }
              
              // This skips any default value and then the comma; a parameter whose first token is
              // not a NameToken is skipped unrecorded.
              while (i < tokens.length && !tokens(i).isInstanceOf[CommaToken]) i+= 1
              i+= 1
          }
          argCount -> args.toArray
      }
  }
 
}
