/*
 * Models callable leaf names: a base class that always reports itself callable and holds a doc
 * string that may be null, plus two concrete kinds. One kind pairs a name with a reflected Java
 * method. The other keeps argument names, an argCount and a mutable map of locals. Items added to
 * that map become its children. Dotted lookups descend through the locals, and toString renders
 * the signature, the first doc line and the locals.
 */
package dalririx.jyutils.names2

import java.lang.reflect.Method

import dalririx.jyutils.names2.Name._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

abstract class Function extends Name.Leaf {

  var docString: String = null

  override def isCallable: Boolean = true

}

object Function {

  class JavaMethod(val name: String, val method: Method) extends Function

  class PythonFunction(val name: String, val argCount: Int, val argNames: Array[String])
    extends Function with Expandable {

    val locals: mutable.Map[String, Name] = mutable.Map()

    /**
     * A FutureAssignment entry is replaced in the map by whatever resolve() returns, while any
     * other entry resolves its own nested names.
     */
    override def resolveNames(): Unit =
      for (key <- locals.keys) {
        locals(key) match {
          case f: FutureAssignment => locals(key) = f.resolve()
          case name => name.resolveNames()
        }
      }

    /**
     * Null items are ignored, and an item whose name is already present replaces the earlier
     * entry.
     */
    override def add(item: Name): Unit = if (item != null) {
      locals(item.name) = item
      item.parent = this
    }

    /**
     * The name is split only at the first dot: for "a.b.c" this looks up "a" in locals and asks it
     * to find "b.c". A missing head gives None.
     */
    override def findName(itemName: String): Option[Name] =
      if (itemName.contains(".")) {
        val idx = itemName.indexOf(".")
        val item = locals.get(itemName.take(idx))
        if (item.isDefined) item.get.findName(itemName.drop(idx + 1))
        else None
      } else locals.get(itemName)

    override def setDocString(doc: String): Unit = {
      docString = doc
    }

    /**
     * Each local becomes "key: value" on its own line inside braces, and an empty map gives an
     * empty string.
     */
    private def getLocals = if (locals.nonEmpty) {
      val result = new ArrayBuffer[String]()
      for ((key, value) <- locals)
        result += f"$key%s: ${value.toString}"
      " {\n" + result.mkString("\n") + "\n}"
    } else ""

    // Optional arguments (beyond argCount) are shown in brackets
    private def makeArguments = if (argCount < argNames.length) {
      val s1 = argNames.take(argCount).mkString(", ")
      val t = argNames.drop(argCount).map(x => f"[$x%s]").mkString(", ")
      // With argCount 1 and names a, b the result is "a, [b]". With argCount 0, s1 is empty, so
      // only "[a], [b]" is shown.
      if (s1 == null || s1 == "") t else s1 + ", " + t
    } else argNames.mkString(", ")

    override def toString(): String = {
      // Only the doc text before its first newline is shown, quoted inside square brackets.
      if (docString == null) f"$getFullName($makeArguments)$getLocals"
      else f"""$getFullName($makeArguments) [\"${docString.takeWhile(_ != '\n')}\"]$getLocals"""
    }
  }

}
