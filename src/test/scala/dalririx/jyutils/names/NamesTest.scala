/*
 * Tests the Name tree that completion builds from a parsed document, found by prefix or dotted
 * path. Candidates come from star imports, members reached through instances, imported Python
 * modules, and Java classes and packages. PackageFinder's top-level packages are checked too,
 * including one found in a jar under the working directory's Lib.
 */
package dalririx.jyutils.names

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.junit.Assert._
import org.junit.Test

import scala.util.Try

import dalririx.core.{DalriRix, Preferences}

class NamesTest {

  // Jython starts as the program starts it, with its package cache on
  DalriRix.interpreter

  // As PythonTextArea.showAutoComplete parses the document
  private def parse(text: String): Name = new PythonParser(new PythonSource(new TextSource(text))).parse()

  @Test def documentNamesByPrefixAndPath() {
    val root = parse(
      """from math import *
        |def move(distance, speed):
        |    "Moves"
        |    steps = distance / speed
        |class Turtle:
        |    def forward(self, d):
        |        pass
        |t = Turtle()
        |u = \
        |Turtle()
        |""".stripMargin)
    // findName gives matching names, while getFullName gives the signature with parameter names.
    assertArrayEquals(Array[AnyRef]("move"), root.findName("mov").asInstanceOf[Array[AnyRef]])
    assertEquals("move(distance, speed)", root.getFullName("mov"))
    // sqrt is offered without a module prefix because of the star import from math.
    assertTrue(root.findName("sq").contains("sqrt"))
    assertArrayEquals(Array[AnyRef]("forward"), root.findName("Turtle.fo").asInstanceOf[Array[AnyRef]])
    // t and u both resolve as Turtle instances, u across a backslash continuation; self is dropped
    // from the signature.
    assertArrayEquals(Array[AnyRef]("forward"), root.findName("t.fo").asInstanceOf[Array[AnyRef]])
    assertEquals("forward(d)", root.getFullName("t.fo"))
    assertArrayEquals(Array[AnyRef]("forward"), root.findName("u.fo").asInstanceOf[Array[AnyRef]])
    // Names assigned inside a function body are reached through the function's name.
    assertArrayEquals(Array[AnyRef]("steps"), root.findName("move.st").asInstanceOf[Array[AnyRef]])
    // str's methods resolve even though the document never defines str; upper is shown with no
    // parameters.
    assertEquals("upper()", root.getFullName("str.up"))
  }

  @Test def importedModuleWithoutBuiltins() {
    val root = parse("import random\n")
    val names = root.findName("random.ra")
    assertTrue(names.contains("randint"))
    assertTrue(names.contains("randrange"))
    // Under the module only its own members appear, not builtins such as range or raw_input.
    assertFalse(names.contains("range"))
    assertFalse(names.contains("raw_input"))
    assertEquals("randint(a, b)", root.getFullName("random.randint"))
  }

  @Test def javaClassInstance() {
    val root = parse("from java.util import ArrayList\na = ArrayList()\n")
    assertTrue(root.findName("a.si").contains("size"))
    val aliased = parse("from java.util import ArrayList as AL\nb = AL()\n")
    assertTrue(aliased.findName("b.si").contains("size"))
    // The alias keyword itself never becomes a name at top level.
    assertFalse(aliased.findName("").contains("as"))
  }

  @Test def javaPackagePath() {
    assertTrue(parse("import java.util\n").findName("java.util.Arr").contains("ArrayList"))
    assertTrue(parse("from javax.swing import *\n").findName("JBu").contains("JButton"))
  }

  @Test def basePackages() {
    val packages = PackageFinder.getBasePackages()
    for (name <- Seq("math", "sys", "os", "java", "random")) assertTrue(name, packages.contains(name))
    val workDir = Files.createTempDirectory("work").toFile
    new File(workDir, "Lib").mkdir()
    val jar = new File(workDir, "Lib/shapes.jar")
    val out = new ZipOutputStream(new FileOutputStream(jar))
    out.putNextEntry(new ZipEntry("shapes.py"))
    // The jar holds one empty entry, shapes.py; once workdir points at it, shapes counts as a base
    // package.
    out.close()
    Preferences.update("workdir", workDir.getPath)
    assertTrue(PackageFinder.getBasePackages().contains("shapes"))
    // The jar is closed again: no file descriptor of this process still points at it
    assertFalse(new File("/proc/self/fd").listFiles.exists(fd => Try(Files.readSymbolicLink(fd.toPath).toFile == jar).getOrElse(false)))
  }
}
