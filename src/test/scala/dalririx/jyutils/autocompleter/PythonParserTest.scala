/*
 * Tests the autocompleter's PythonParser by capturing the scope tree that parse prints to standard
 * output and comparing it as text.
 */
package dalririx.jyutils.autocompleter

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class PythonParserTest {

  private def tree(text: String): String = {
    val out = new ByteArrayOutputStream()
    // parse prints through Console.out, so withOut captures it; carriage returns are removed so
    // the line separator doesn't matter.
    Console.withOut(out) { new PythonParser(text).parse() }
    out.toString.replace("\r", "").trim
  }

  @Test def demoTree() {
    assertEquals("module <module> {\nfunction foo(x, y) {\nname q\n}\nname x\nname a\nname b\n}", tree(PythonParser.test))
  }

  @Test def namesBelongToTheirBody() {
    val text =
      """def outer(a):
        |    x = 1
        |    def inner(b):
        |        y = 2
        |
        |    # a comment
        |    z = 3
        |w = 4
        |""".stripMargin
    // A blank line and a comment don't end outer: z still belongs to outer after inner ends, and w
    // returns to module level.
    assertEquals("module <module> {\nfunction outer(a) {\nname x\nfunction inner(b) {\nname y\n}\nname z\n}\nname w\n}", tree(text))
  }

  @Test def defaultsAreLeftOut() {
    // Default values, a tuple among them, are dropped from parameters, and a function with no
    // names prints its body as {}.
    assertEquals("module <module> {\nfunction f(a, b, c) {}\n}", tree("def f(a, b=(1, 2), c=None):\n    pass\n"))
  }
}
