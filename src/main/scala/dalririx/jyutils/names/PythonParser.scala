/*
 * Builds a tree of Name records from a flat array of indented Python tokens, recursing into each
 * class and function body. parse starts from a Root record, and parseBody walks one indentation
 * level at a time. It cuts the deeper-indented tokens after each definition into a child body and
 * appends the resulting names to the current record's items. Imports, call assignments and name
 * assignments are buffered and resolved only after the whole level is scanned, so they can refer
 * to names defined later in that body. Imports become Java classes found by reflection, modules
 * from LibraryCache, or plain import names.
 */
package dalririx.jyutils.names

import scala.collection.mutable.ArrayBuffer

class PythonParser(val source: PythonSource) {
  import PyToken._
  import Name.{ClassName, Function, Instance, JavaClass, LocalName, Method, SimpleName}

  /**
   * item is the stack of enclosing definitions, innermost first, and tokens is the body of
   * item.head; for a method inside class C, item is MethodDef :: ClassDef(C) :: Root.
   */
  def parseBody(item: List[PyToken], tokens: Array[PyToken]): Name = {

    // An empty body skips scanning and yields the head's name, or null when the head is not a
    // Record.
    if (tokens.isEmpty)
      return item match {
        case (root: Record) :: _ => root.toName
        case _ => null
      }

    val isRootClass = item match {
      case ClassDef(_, _, _) :: rest => true
      case _ => false
    }

    // True only for a function or method named __init__ directly inside a class, so that self
    // assignments in it can land on the class.
    val isInit = item match {
      case FunctionDef(_, _, nm, _) :: ClassDef(_, _, _) :: rest => nm == "__init__"
      case MethodDef(_, _, nm, _) :: ClassDef(_, _, _) :: rest => nm == "__init__"
      case _ => false
    }

    val root = item.head.asInstanceOf[Record]

    val result = root.items
    
    var index = 0
    
    // A leading string token is taken as the docstring and skipped.
    tokens.head match {
    	case s: StringToken => index += 1; root.docString = s.value
    	case _ =>
    }

    val imports = new ArrayBuffer[ImportItem]()

    val callAssignments = new ArrayBuffer[CallAssignment]();
    val nameAssignments = new ArrayBuffer[NameAssignment]();

    while (index < tokens.size) {

      // Collects the following tokens that are indented deeper than the definition
      def getSlice(indentation: Int): Array[PyToken] = {
        val startIndex = index

        while (index < tokens.length && tokens(index).indent > indentation)
          index += 1

        tokens.slice(startIndex, index)
      }

      def addImport(buffer: ArrayBuffer[ImportItem], name: String, source: String): Unit = {
        if (name == "*")
          buffer += StarImport(source)
        else
          buffer += ImportName(name, source)
      }

      def addImportNames(buffer: ArrayBuffer[ImportItem], names: List[String], source: String): Unit = {

        // Reuses an existing package node of that name or appends a new one, so "import a.b" and
        // "import a.c" share one "a" node.
        def getImport(buffer: ArrayBuffer[ImportItem], name: String): ImportPackage = {
          buffer.collectFirst({ case pkg: ImportPackage if pkg.name == name => pkg }) match {
            case Some(pkg: ImportPackage) => pkg
            case None => {
              val result = ImportPackage(name, new ArrayBuffer[ImportItem]())
              buffer += result
              result
            }
          }
        }
        // For names a, b, c this nests package b inside package a and adds c there as a leaf with
        // the full source.
        if (names.length > 1)
          addImportNames(getImport(buffer, names.head).items, names.tail, source)
        else
          addImport(buffer, names.head, source)
      }

      tokens(index) match {

        case t: ClassDef => { index += 1; result += parseBody(t :: item, getSlice(t.indent)) }
        case f: FunctionDef => {
          index += 1
          // A function defined directly in a class is converted to a method before its body is
          // parsed.
          if (isRootClass) {
            val m = f.toMethod
            result += parseBody(m :: item, getSlice(f.indent))
          } else
            result += parseBody(f :: item, getSlice(f.indent))
        }

        case t: MethodDef => { index += 1; result += parseBody(t :: item, getSlice(t.indent)) }
        case t: Import => { index += 1; addImportNames(imports, t.names.toList, t.source) }
        // "from m import x" records source "m.x", while a star import keeps the module path as its
        // source.
        case t: ImportFrom => {
          if (t.name == "*")
            addImport(imports, t.name, t.source)
          else
            addImport(imports, t.name, t.source + "." + t.name)
          index += 1
        }
        case t: GlobalDef => {
          result += LocalName(t.name); index += 1
        }
        case t: PropertyDef => {
          result += SimpleName(t.name); index += 1
        }

        case t: CallAssignment => {
          callAssignments += t;
          index += 1
        }
        case t: NameAssignment => {
          nameAssignments += t;
          index += 1
        }
        case t: SelfAssignment if (isInit) => {
          // The attribute is added to the enclosing class record, which is item(1), not to
          // __init__ itself.
          item(1).asInstanceOf[ClassDef].items += SimpleName(t.name); index += 1
        }
        case t: Assignment => {
          if (isRootClass)
            result += ClassName(t.name)
          else
            result += LocalName(t.name);
          index += 1
        }

        case _ => index += 1
      }
    }

    for (imp <- imports) {
      imp match {
        case s: StarImport   => s.loadAll(result)
        case n: ImportItem => result += n.toName
      }
    }

    // An assignment from a call on a known class becomes an instance carrying that class's
    // instance names.
    for (ca <- callAssignments) {
      root.findName(ca.base) match {
        case c: Name.Class => result += Instance(ca.name, c.instanceNames)
        case jc: JavaClass => result += Instance(ca.name, jc.instanceNames)

        case _             => // ignore
      }
    }

    // An assignment of a known function or method becomes a copy of it under the new name.
    for (na <- nameAssignments) {
      root.findName(na.base) match {
        case f: Function => result += f.copyWithNewName(na.name)
        case m: Method   => result += m.copyWithNewName(na.name)

        case _           => // ignore
      }
    }

    root.toName
  }

  private abstract class ImportItem {
    val name: String
    def toName: Name
  }

  private case class ImportPackage(name: String, items: ArrayBuffer[ImportItem]) extends ImportItem {
    def toName: Name = new Name.ImportPackage(name, items.map(_.toName).toArray)
  }

  private case class ImportName(name: String, source: String) extends ImportItem {
    private def loadResource(): Name = LibraryCache.loadModule(name, source)

    /**
     * Tries the source as a Java class first; if it is not found, falls back to a library module,
     * and then to a plain import name.
     */
    def toName: Name = {
      try
        new JavaClass(name, source, Class.forName(source))

      catch {
        case t: ClassNotFoundException => {
          loadResource() match {
            case null => Name.Import(name, source)
            case res: Name => res
          }
        }
      }
    }

  }
  private case class StarImport(source: String) extends ImportItem {
    /**
     * Last dotted segment of the source; "java.util" gives "util".
     */
    val name = {
      val idx = source.lastIndexOf(".")
      if (idx > 0) source.drop(idx + 1) else source
    }

    lazy val javaClass =
      try
        Class.forName(source)
      catch {
	    case _: Throwable => null
      }

    lazy val resource = LibraryCache.loadModule(name, source)
    
    /**
     * A Java class contributes all its items; a module contributes only items whose names do not
     * start with an underscore.
     */
    def loadAll(result: ArrayBuffer[Name]): Unit = {

      javaClass match {
        case null => {
          resource match {
            case rec: Name.Record => {
              rec.items.foreach(item => if (!item.name.startsWith("_")) result += item)
            }
            case _ =>
          }
        }

        case cls: Class[_] => {
          val javaName = new JavaClass(name, source, cls)
          result ++= javaName.items
        }
      }
    }
    /**
     * Star imports add their names through loadAll instead of toName.
     */
    def toName: Name = null
  }

  private case class CallableAssignment(val name: String, val base: String)

  def parse(): Name = {
    parseBody(List(Root()), source.pyTokens)
  }
}
