/*
 * Reads a Python source with Jython's parser and builds a fresh map from top-level names to Name
 * entries. load picks the source, either as a class path resource when the path runs through a jar
 * or from the file system, parses it, and passes a Module node to loadModule. loadModule walks the
 * module's top-level statements once, in order. Function definitions become PythonFunction entries
 * with their required-argument count and doc string, and assignments become value entries typed by
 * the shape of the right-hand side.
 */
package dalririx.jyutils.names2

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files

import org.python.antlr.base.stmt
import Function.PythonFunction
import org.python.antlr.ast
import org.python.antlr.ast.Assign
import org.python.antlr.ast.Call
import org.python.antlr.ast.ClassDef
import org.python.antlr.ast.Expr
import org.python.antlr.ast.FunctionDef
import org.python.antlr.ast.ImportFrom
import org.python.antlr.ast.Module
import org.python.antlr.ast.Num
import org.python.antlr.ast.Str
import org.python.antlr.ast.alias
import org.python.antlr.ast.operatorType
import org.python.core._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object JythonModule {
  def load(sourcePath: String): mutable.Map[String, Name] = {
    // Paths pointing into a jar are loaded as class path resources
    val stream =
      // For "lib/x.jar/pkg/m.py", idx lands on the slash after ".jar" (index of ".jar/" plus 4),
      // so drop(idx + 1) leaves "pkg/m.py" as the resource name.
      sourcePath.toLowerCase.contains(".jar/") || sourcePath.toLowerCase.contains(".jar;") || sourcePath.toLowerCase.contains(".jar\\") match {
        case true =>
          val idx =
            if (sourcePath.toLowerCase.contains(".jar/"))
              sourcePath.toLowerCase.indexOf(".jar/") + 4
            else if (sourcePath.toLowerCase.contains(".jar;"))
              // In the ';' form idx is the first ';' in the path, so drop(idx + 1) also starts
              // just past the separator.
              sourcePath.indexOf(';')
            else
              sourcePath.toLowerCase.indexOf(".jar\\") + 4
          getClass.getClassLoader.getResourceAsStream(sourcePath.drop(idx + 1))
        case false =>
          val f = new File(sourcePath)
          // This read is outside the try below, so a missing or unreadable file throws out of load
          // instead of producing the error message.
          new ByteArrayInputStream(Files.readAllBytes(f.toPath))
      }

    val node = try {
      ParserFacade.parse(stream, CompileMode.exec, "<my module>", new CompilerFlags())
    }
    catch {
      // Any parse failure becomes null, which reaches the error branch below, so load returns an
      // empty map instead of throwing.
      case _: Throwable => null
    }
    finally if (stream != null) stream.close()

    node match {
      case mod: Module => loadModule(sourcePath, mod)
      case _ =>
        println(s"[ERROR] COULD NOT LOAD $sourcePath")
        mutable.Map.empty[String, Name]
    }
  }

  /**
   * Unlike load, parse errors are not caught here and propagate to the caller.
   */
  private def loadFromString(program: String): mutable.Map[String, Name] = {
    val stream = new ByteArrayInputStream(program.getBytes("UTF-8"))
    val node = ParserFacade.parse(stream, CompileMode.exec, "<my module>", new CompilerFlags())
    node match {
      case mod: Module => loadModule("<string>", mod)
      case _ => mutable.Map.empty[String, Name]
    }
  }

  private def loadModule(sourcePath: String, module: Module): mutable.Map[String, Name] = {

    val result = mutable.Map.empty[String, Name]

    def isAddMul(op: operatorType) = op == operatorType.Add || op == operatorType.Mult

    // Names, calls and attribute accesses record nothing, so an entry set by an earlier assignment
    // to dest stays unchanged. A null value stands for an unknown value from tuple unpacking and
    // gives a plain ValueName.
    def addAssignment(dest: String, value: AnyRef): Unit = {
      value match {
        case null      =>   result(dest) = new ValueName(dest)
        case _: ast.Name =>
        case call: Call => call.getInternalFunc match {
          case _: ast.Name         =>
          case _: ast.Attribute    =>
          case _ =>
        }
        case _:ast.Attribute =>
        case _:Str               => result(dest) = new StringValueName(dest)
        case _:Num               => result(dest) = new ValueName(dest)
        case _:ast.List | _: ast.ListComp  => result(dest) = new ListValueName(dest)
        case _:ast.Dict => result(dest) = new DictValueName(dest)
        // Only the left operand is checked: "%s" % x and "-" * 3 give a string entry, but 1 + "a"
        // gives a plain ValueName.
        case c: ast.BinOp => c.getInternalLeft match {
          case _: Str if c.getInternalOp == operatorType.Mod => result(dest) = new StringValueName(dest)
          case _: Str if isAddMul(c.getInternalOp) => result(dest) = new StringValueName(dest)
          case _ => result(dest) = new ValueName(dest)
        }
        case _ => result(dest) = new ValueName(dest)
      }
    }

    // Yields text only when the statement is a bare string expression, whether its value is a
    // PyString or a String, and null otherwise.
    def getDocString(body: stmt): String = {
      body match {
        case expr: Expr => expr.getInternalValue match {
          case str: Str => str.getInternalS match {
            case p: PyString => p.asString()
            case s: String => s
            case _ => null
          }
          case _ => null
        }
        case _ => null
      }
    }

    module.getInternalBody.toArray foreach { _ match {
        case functionDef:FunctionDef =>
          // Defaults belong to the trailing parameters, so for def f(a, b, c=1) the required count
          // is 3 - 1 = 2.
          val defaultCount = functionDef.getInternalArgs.getInternalDefaults.size
          val argNames = ArrayBuffer.empty[String]
          functionDef.getInternalArgs.getInternalArgs.toArray foreach { _ match {
              case n: ast.Name => argNames += n.getInternalId
              // A tuple parameter such as (x, y) becomes the single name "x_y", and elements that
              // are not plain names are skipped.
              case t: ast.Tuple =>
                val tupleName = ArrayBuffer.empty[String]
                t.getInternalElts.toArray foreach {
                  case tn: ast.Name => tupleName += tn.getInternalId
                  case _ =>
                }
                argNames += tupleName.mkString("_")
              case _ =>
          }}
          val body = functionDef.getInternalBody
          val docStr: String =
            if (body == null || body.size <= 0) null
            else getDocString(body.get(0))

          val function = new PythonFunction(functionDef.getInternalName, argNames.length - defaultCount, argNames.toArray)
          if (docStr != null) function.setDocString(docStr)
          // A later definition with the same name replaces the earlier one.
          result(function.name) = function
        case a:Assign =>
          // For a chained assignment x = y = 1, each target is handled with the same value.
          a.getInternalTargets.toArray foreach { t =>
            t match {
              case n: ast.Name =>
                addAssignment(n.getInternalId, a.getInternalValue)
              // For a, b = 1, "x" each name is paired with its element. If the counts differ or
              // the value is not a tuple literal, as in a, b = f(), every name gets an unknown
              // ValueName.
              case t: ast.Tuple =>
                val tNames = t.getInternalElts.toArray
                a.getInternalValue match {
                  case v: ast.Tuple if v.getInternalElts.size == tNames.size =>
                    val values = v.getInternalElts.toArray
                    tNames.indices foreach { i => tNames(i) match {
                      case n: ast.Name => addAssignment(n.getInternalId, values(i))
                      case _ =>
                    }}
                  case _ =>
                    tNames foreach { _ match {
                      case n: ast.Name => addAssignment(n.getInternalId, null)
                      case _ =>
                    }}
                }
              case _ =>
            }
          }
        case classDef:ClassDef => classDef.getName
        case imp:ImportFrom =>
          // Both arguments are auto-tupled by Scala, so this prints a pair. From-imports add
          // nothing to the map.
          println("Importing", imp.getInternalModule)
          imp.getInternalNames.toArray foreach {
            case alias: alias => println("Alias", alias.getName)
            case _ =>
          }
        case _ =>
      }
    }

    result
  }
}
