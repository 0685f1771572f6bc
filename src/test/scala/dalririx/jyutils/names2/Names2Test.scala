/*
 * Tests the names2 package. PersistentPackageRoot's dump lists modules found in the working
 * directory's Lib. PythonParser trees must handle classes, instances, inheritance and optional
 * parameters. JavaClass must give base classes and nested names, and JythonModule.load must sort
 * module-level values into kinds.
 */
package dalririx.jyutils.names2

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import dalririx.core.{DalriRix, Preferences}

class Names2Test {

  // Jython starts as the program starts it, before its parser is used
  DalriRix.interpreter

  /**
   * Creates missing parent folders first so the file can sit under Lib in a new directory, and
   * writes the text as UTF-8.
   */
  private def write(file: File, text: String): File = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes("UTF-8"))
    file
  }

  @Test def packageRootDump() {
    val workDir = Files.createTempDirectory("work").toFile
    write(new File(workDir, "Lib/geo.py"), "def area(w, h=1):\n    \"Area of a rectangle\"\n    return w * h\nunit = \"cm\"\n")
    Preferences.update("workdir", workDir.getPath)
    val out = new ByteArrayOutputStream()
    // dump prints through Console, so its output is captured. The module name comes first, then
    // qualified entries, with defaulted parameters bracketed and the docstring appended.
    Console.withOut(out) { new PersistentPackageRoot().dump() }
    val lines = out.toString.split("\n").map(_.trim)
    assertEquals("geo", lines(0))
    assertTrue(lines.contains("geo.area(w, [h]) [\"Area of a rectangle\"]"))
    assertTrue(lines.contains("geo.unit"))
  }

  @Test def classesInstancesAndFunctions() {
    val root = new PythonParser(
      """class Turtle:
        |    def forward(self, d):
        |        pass
        |    def left(self, angle=90):
        |        pass
        |t = Turtle()
        |def f(a, b):
        |    pass
        |def g(a, b=2):
        |    pass
        |""".stripMargin).parse()
    // Names of Turtle's methods come through the instance t.
    assertArrayEquals(Array[AnyRef]("forward", "left"), root.findNamesForPrefix("t.").asInstanceOf[Array[AnyRef]])
    assertEquals(".f(a, b)", root.findName("f").get.toString)
    // A parameter with a default is shown in brackets; the string form starts with a dot.
    assertEquals(".g(a, [b])", root.findName("g").get.toString)
    // An unclosed triple-quoted string does not stop names defined before it from being found.
    val unclosed = new PythonParser("x = 1\ns = '''ab").parse()
    assertTrue(unclosed.findName("x").isDefined)
  }

  @Test def javaClassesWithBasesAndNestedClasses() {
    assertEquals(classOf[java.awt.geom.Point2D], JavaClass(classOf[java.awt.Point]).baseClass.asInstanceOf[JavaClass].javaClass)
    assertTrue(JavaClass(classOf[java.awt.geom.Point2D]).findName("double").isDefined)
  }

  @Test def derivedClassInherits() {
    val root = new PythonParser(
      """class Animal:
        |    def eat(self):
        |        pass
        |class Dog(Animal):
        |    def bark(self):
        |        pass
        |""".stripMargin).parse()
    // Dog lists its own bark and the inherited eat, while Animal lists only eat.
    assertArrayEquals(Array[AnyRef]("bark", "eat"), root.findNamesForPrefix("Dog.").asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("eat"), root.findNamesForPrefix("Animal.").asInstanceOf[Array[AnyRef]])
  }

  @Test def moduleValues() {
    val file = write(File.createTempFile("values", ".py"), "items = [1, 2]\nsquares = [x * x for x in items]\nname = 'x'\nn = 3\n")
    val names = JythonModule.load(file.getPath)
    // A list literal and a list comprehension both count as ListValueName, a string as
    // StringValueName, and a number as plain ValueName.
    assertEquals(ListValueName("items"), names("items"))
    assertEquals(ListValueName("squares"), names("squares"))
    assertEquals(StringValueName("name"), names("name"))
    assertEquals(ValueName("n"), names("n"))
    // A path into jython.jar's own Lib loads as well.
    assertTrue(JythonModule.load("jython.jar/Lib/glob.py").contains("glob"))
  }
}
