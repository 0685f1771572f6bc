package dalririx.jyutils.names

import java.awt.{Color, Dimension, Point}
import java.lang.reflect.Modifier

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

abstract class Name {
  val name: String
  def cmpName = name.toLowerCase
  def fullName = name
  def findName(prefixName: String): Array[String] =
    Array[String]()

  def getFullName(prefixName: String): String = prefixName

  def getNameObject(prefixName: String): Name =
    // Returns this only on an exact match against the lowercased name, so the prefix must already
    // be lowercase to match.
    if (prefixName == cmpName) this else null

  override def toString: String = name
}

object Name {
  /** A scope of names, i.e. local variables, subroutines within a module, etc. */
  abstract class Record extends Name {
    val items: Array[Name]
    /**
     * Walks a dotted path one scope at a time, e.g. "turtle.fo" looks up "turtle"
     * case-insensitively, then completes "fo" inside it.
     */
    override def findName(prefixName: String): Array[String] = {
      if (prefixName.startsWith("."))
        return findName(prefixName.drop(1))

      // An empty prefix lists every name in this scope, in items order.
      if ((prefixName == null) || (prefixName == ""))
        return items.map(_.name)

      val index = prefixName.indexOf(".")

      // A leading dot was stripped above, so only a dot after at least one character splits the
      // path.
      if (index > 0) {
        val baseName = prefixName.take(index).toLowerCase()
        val base = items.find(item => item.cmpName == baseName)
        if (base.isDefined)
          base.get.findName(prefixName.drop(index + 1))
        else
          return Array[String]()
      }
      else {
        val result = new mutable.ArrayBuffer[String]
        val lowerName = prefixName.toLowerCase()

        // With two or more characters, prefix matches come first and substring matches follow
        // without duplicates. For "or" over "order" and "color" the result is ["order", "color"].
        // A single character uses prefix matching only.
        if (lowerName.length >= 2) {
          for (item <- items)
            if (item.cmpName.startsWith(lowerName))
              result += item.name

          for (item <- items)
            if (item.cmpName.contains(lowerName)) {
              if (!result.contains(item.name))
                result += item.name
            }
        }
        else {
          for (item <- items)
            if (item.cmpName.startsWith(lowerName))
              result += item.name
        }

        return result.toArray
      }
    }

    override def getFullName(prefixName: String): String = {
      if (prefixName.startsWith("."))
        getFullName(prefixName.drop(1))
      else if ((prefixName == null) || (prefixName == ""))
        prefixName
      else {
        val index = prefixName.indexOf(".")

        if (index > 0) {
          val baseName = prefixName.take(index).toLowerCase()
          val base = items.find(item => item.cmpName == baseName)
          if (base.isDefined)
            base.get.getFullName(prefixName.drop(index + 1))
          else
            prefixName
        } else {
          // The first prefix match wins over any substring match. The result is the item's
          // fullName, so a Function "move" with argument "x" yields "move(x)".
          val findName = prefixName.toLowerCase()
          for (item <- items)
            if (item.cmpName.startsWith(findName))
              return item.fullName
          for (item <- items)
            if (item.cmpName.contains(findName))
              return item.fullName

          // Without a match the input comes back unchanged.
          prefixName
        }
      }
    }

    override def getNameObject(prefixName: String): Name = {
      if (prefixName.startsWith("."))
        getNameObject(prefixName.drop(1))
      else if ((prefixName == null) || (prefixName == ""))
        super.getNameObject(prefixName)
      else {
        val index = prefixName.indexOf(".")

        if (index > 0) {
          val baseName = prefixName.take(index).toLowerCase()
          val base = items.find(item => item.cmpName == baseName)
          if (base.isDefined)
            base.get.getNameObject(prefixName.drop(index + 1))
          else
            super.getNameObject(prefixName)
        } else {
          val findName = prefixName.toLowerCase()
          // An exact case-insensitive match wins before prefix and substring matches, so "for"
          // picks "for" even when "format" comes first in items.
          val result = items.find(item => item.cmpName == findName)
          if (result.isDefined)
            result.get
          else {
            for (item <- items)
              if (item.cmpName.startsWith(findName))
                return item
            for (item <- items)
              if (item.cmpName.contains(findName))
                return item
            super.getNameObject(prefixName)
          }
        }
      }
    }

    override def toString: String =
      "%s [%s]".format(name, items.mkString(","))
  }

  /**
   * The root scope of a module, containing all module level names.
   * @param items all module level names
   */
  case class Root(items: Array[Name]) extends Record {
    /**
     * An empty name lets getNameObject("") return the root itself through the base comparison.
     */
    val name = ""

    override def toString: String = items.mkString("\n")
  }

  /**
   *
   * @param name the name of the method
   * @param arguments an array of argument names
   * @param docString the documentation string
   * @param items all names local to the method
   */
  case class Method(name: String, arguments: Array[String], docString: String, items: Array[Name]) extends Record {
    /**
     * For name "f" and arguments ["a", "b"] this gives "f(a, b)". With no arguments it gives
     * "f()".
     */
    override def fullName = {
      if (arguments.nonEmpty)
        "%s(%s)".format(name, arguments.mkString(", "))
      else
        "%s()".format(name)
    }

    def copyWithNewName(newName: String) = Method(newName, arguments, docString, items)
  }

  /**
   *
   * @param name the name of the function
   * @param arguments an array of argument names
   * @param docString the documentation string
   * @param items all names local to the function
   */
  case class Function(name: String, arguments: Array[String], docString: String, items: Array[Name]) extends Record {
    override def fullName = {
      if (arguments.nonEmpty)
        "%s(%s)".format(name, arguments.mkString(", "))
      else
        "%s()".format(name)
    }

    def copyWithNewName(newName: String) = Function(newName, arguments, docString, items)
  }

  /**
   *
   * @param name the name of the class
   * @param docString the documentation string
   * @param items all names local to the class, first level (non-private) items serve as __members__
   */
  case class Class(name: String, docString: String, items: Array[Name]) extends Record {
    /**
     * Hides local variables and any name starting with an underscore, so "__init__" and "_x" never
     * appear as instance members.
     */
    def instanceNames: Array[Name] = items.filter {
      case n: Name.LocalName => false
      case n => !n.name.startsWith("_")
    }
  }

  /**
   *
   * @param name the package name
   * @param docString the documentation of this module
   * @param items all names local to the module up to the root
   */
  case class Package (name: String, docString: String, items: Array[Name]) extends Record

  /**
   *
   * @param name the instance name
   * @param items all names of the joined class
   */
  case class Instance(name: String, items: Array[Name]) extends Record

  /**
   *
   * @param name the module name
   * @param items all names of the joined module
   */
  case class ImportPackage(name: String, items: Array[Name]) extends Record

  /** A local name, i.e. a variable */
  case class LocalName(name: String) extends Name {
    override def toString: String = "(%s)".format(name)
  }

  /**
   * A subroutine (method or function) name
   * @param name the subroutine name
   * @param params the parameter expression
   */
  case class FunctionName(name: String, params: String) extends Name {
    override def fullName = "%s(%s)".format(name, params)
  }

  /** A class name */
  case class ClassName(name: String) extends Name

  /** An instance name (field) */
  case class SimpleName(name: String) extends Name

  /**
   * An import definition
   * @param name the local name
   * @param source the original name
   */
  case class Import(name: String, source: String) extends Name {
    override def toString: String = "%s -> %s".format(name, source)
  }

  private val BooleanClass = classOf[java.lang.Boolean]
  private val CharClass = classOf[Character]
  private val DoubleClass = classOf[java.lang.Double]
  private val FloatClass = classOf[java.lang.Float]
  private val IntegerClass = classOf[Integer]
  private val LongClass = classOf[java.lang.Long]
  private val StringClass = classOf[String]
  private val ColorClass = classOf[Color]
  private val DimensionClass = classOf[Dimension]
  private val PointClass = classOf[Point]
  private val ScalaIntClass = classOf[Int]
  private val ScalaLongClass = classOf[Long]
  private val ScalaFloatClass = classOf[Float]
  private val ScalaDoubleClass = classOf[Double]
  private val ScalaStringClass = classOf[String]
  private val ScalaBooleanClass = classOf[Boolean]

  /**
   * A Java class
   * @param name the local name
   * @param source the full qualified class name
   */
  case class JavaClass(name: String, source: String, cls: java.lang.Class[_]) extends Record {
    /**
     * Loaded by name only when no class was given. Any failure yields null, and both scans then
     * produce empty arrays.
     */
    lazy protected val getCls = if (cls == null) {
      try java.lang.Class.forName(source)
      catch {
        case t: Throwable => null
      }
    } else cls

    /**
     * Turns parameter types into positional hints, e.g. (int, String, Object) gives "int1, str2,
     * x3". long and Long also map to "int".
     */
    protected def makeParams(method: java.lang.reflect.Method): String = {
      if (method.getParameterCount > 0) {
        val paramTypes = method.getParameterTypes
        val result = new ArrayBuffer[String]

        for (i <- 0 until method.getParameterCount) {
          val t = paramTypes(i) match {
            case t if t == FloatClass || t == DoubleClass || t == ScalaFloatClass || t == ScalaDoubleClass => "float"
            case t if t == IntegerClass || t == LongClass || t == ScalaIntClass || t == ScalaLongClass  => "int"
            case t if t == StringClass || t == ScalaStringClass => "str"
            case t if t == BooleanClass || t == ScalaBooleanClass => "bool"
            case t if t == ColorClass => "color"
            case _ => "x"
          }
          result += t + (i + 1).toString
        }

        result.mkString(", ")
      }
      else ""
    }

    /**
     * Generic numbered parameters, e.g. 3 gives "p1, p2, p3" and 0 gives "".
     */
    protected def makeParams(paramCount: Int): String =
      if (paramCount > 0)
        (1 to paramCount).map(i => "p%d".format(i)).mkString(", ")
      else ""

    /**
     * Only non-static members, walking up through superclasses. Because the first entry for a name
     * is kept, a subclass member hides an inherited one, and overloads collapse to whichever
     * method reflection lists first.
     */
    lazy val instanceNames: Array[Name] = {
      @scala.annotation.tailrec
      def scan(cls: java.lang.Class[_], result: ArrayBuffer[Name]): Unit = if (cls != null) {
        for (method <- cls.getMethods if !Modifier.isStatic(method.getModifiers)) {
          // Deduplication is by name across methods and fields alike, so a field named like an
          // already added method is dropped.
          if (!result.exists(_.name == method.getName))
            result += FunctionName(method.getName, makeParams(method))
        }

        for (field <- cls.getFields if !Modifier.isStatic(field.getModifiers)) {
          if (!result.exists(_.name == field.getName))
            result += SimpleName(field.getName)
        }

        scan(cls.getSuperclass, result)
      }

      val result = new ArrayBuffer[Name]
      scan(getCls, result)
      // Sorted case-insensitively so completion lists come out in alphabetical order.
      result.toArray.sortBy(n => n.cmpName)
    }

    /**
     * Same scan as instanceNames but for static members, so a class reference completes to its
     * static methods and fields.
     */
    lazy val items: Array[Name] = {
      @scala.annotation.tailrec
      def scan(cls: java.lang.Class[_], result: ArrayBuffer[Name]): Unit = if (cls != null) {
        for (method <- cls.getMethods if Modifier.isStatic(method.getModifiers)) {
          if (!result.exists(_.name == method.getName))
            result += FunctionName(method.getName, makeParams(method))
        }

        for (field <- cls.getFields if Modifier.isStatic(field.getModifiers)) {
          if (!result.exists(_.name == field.getName))
            result += SimpleName(field.getName)
        }

        scan(cls.getSuperclass, result)
      }

      val result = new ArrayBuffer[Name]
      scan(getCls, result)
      result.toArray.sortBy(n => n.cmpName)
    }

    override def toString: String =
      "%s -> %s [%s]".format(name, source, items.mkString(","))
  }

  /**
   * A Java package.
   * @param name the local name
   * @param source the full qualified package name
   */
  case class JavaPackage(name: String, source: String) extends Record {
    /**
     * Resolved lazily on first access. A result that is not a Record gives an empty scope.
     */
    lazy val items = LibraryCache.loadModule(name, source) match {
      case s: Record => s.items
      case _ => Array[Name]()
    }
  }
}
