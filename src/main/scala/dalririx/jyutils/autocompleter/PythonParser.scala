/*
 * Walks Python source line by line through a PythonLexer and builds a namespace tree: a module
 * root, a PFunction for each def, and a SimpleName for each assignment to a name or tuple.
 * Function bodies are parsed by recursing with the indentation raised by one, and each namespace
 * records start and end positions from the lexer.
 */
package dalririx.jyutils.autocompleter

import dalririx.jyutils.autocompleter.Name.SimpleName
import dalririx.jyutils.autocompleter.Namespace.{PFunction, PModule}
import dalririx.jyutils.autocompleter.PyToken._

/**
  * Parser for Python
  */
class PythonParser(val source:CharSequence) {

  val lexer = new PythonLexer(source)

  def parse() {
    val module = new PModule("<module>")
    // The module body is parsed at indentation 0.
    parseBody(module, 0)
    println(module)
  }

  protected def parseBody(namespace: Namespace, indentation:Int) {

    namespace.setStartPos(lexer.getNextLinePos())
    
    while(lexer.nextLine(indentation)) {

      lexer.next() match {
        case td:DefToken =>
          lexer.next() match {
            case tn:NameToken =>
              val function = new PFunction(tn.name)
              namespace.addName(function)
              // Arguments are read before the recursive call, so the function body starts after
              // the signature.
              function.setArguments(lexer.getArgumentsList())
              parseBody(function, indentation + 1)
            case _ =>
          }
        case tc:ClassToken =>

        case ti:ImportToken =>

        case fi:FromToken =>

        // head only peeks, so "q = x + y" adds q, while "foo()" adds nothing.
        case tn:NameToken => lexer.head() match {
          case ta:Assignment =>
            val variable = new SimpleName(tn.name)
            namespace.addName(variable)
          case _ =>
        }
        case tt:Tuple => lexer.head() match {
          case ta:Assignment =>
            for(name <- tt.names) namespace.addName(new SimpleName(name))
          case _ =>
        }

        case _ =>
      }
    }
    
    namespace.setEndPos(lexer.getNextLinePos())
  }
}

object PythonParser {
  val test =
    "# Test.py\r\n    |def foo(x, y):\r\n    |    q = x + y\r\n    |\r\n    |x = foo()\r\n    |(a, b) = b, a\r\n    |".stripMargin

  def main(args: Array[String]) {
    val parser = new PythonParser(test)
    parser.parse()

    println("Done")

  }

}
