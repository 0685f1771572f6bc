/*
 * Defines the tokens a scan of Python source yields when collecting identifiers, each with a
 * position and an indent. Record tokens (the root, classes, functions and methods) gather nested
 * Name entries through += and become Name trees through toName, with their members sorted by
 * cmpName. Root is filled with Python built-ins, constants and the str and list classes when it is
 * built, so lookups can resolve them. findName resolves dotted paths by finding the first segment
 * here and passing the rest to that Name.
 */
package dalririx.jyutils.names

import scala.collection.mutable.ArrayBuffer

/**
 * PyToken represents an element of Python syntax that is of potential interest for
 * an extraction of global or local identifiers.
 */
abstract class PyToken {

  val pos: Int
  val indent: Int
}

object PyToken {

    /**
     * Record is a token that collects the names defined inside it, such as the
     * body of a class or function.
     */

    abstract class Record extends PyToken {

      /**
       * Names stay in the order they were added and duplicates are kept, so findName returns the
       * first match.
       */
      val items: ArrayBuffer[Name] = ArrayBuffer[Name]()
      def += (n: Name): Unit = items += n

      /**
       * For "a.b.c" it splits at the first dot, finds "a" among items, then asks that Name's
       * getNameObject for "b.c"; it returns null when "a" is absent.
       */
      def findName (n: String): Name = {
        if (n contains ".") {
          val idx = n indexOf "."
          val base = findName(n take idx)
          if (base == null) base
          else base getNameObject (n drop idx + 1)
        }
        else {
          // A linear scan in insertion order; null is returned when no item has exactly this name.
          for (i <- items)
              if (i.name == n) return i
          null
        }
      }
      /**
       * Not a constructor field, so it is set after the record is created, and toMethod has to
       * copy it by hand.
       */
      var docString = ""

      /**
       * Each subclass builds its Name from a sorted copy of items, leaving the buffer itself in
       * insertion order.
       */
      def toName: Name
    }

    /**
     * The module-level record, fixed at position 0 and indent 0.
     */
    case class Root ()  extends Record {

      val pos = 0
      val indent = 0
      // The built-in names are added in the constructor, so every new Root already holds them
      // before any scanned name is added.
      for ((b, arg) <- builtins)
        items += Name.FunctionName(b, arg)

      for (b <- builtin_consts)
        items += Name.SimpleName(b)

      // str and list become Class names with empty docstrings that hold their methods, so
      // findName("str.join") reaches join through the class Name.
      items += Name.Class("str", "",
        for ((m, arg) <- strMethods) yield {Name.FunctionName(m, arg)})

      items += Name.Class("list", "",
        for ((m, arg) <- listMethods) yield Name.FunctionName(m, arg))

      def toName: Name =
        Name.Root(items.toArray.sortBy(_.cmpName))
    }

    case class ClassDef (pos: Int, indent: Int, name: String)  extends Record {
      def toName: Name =
        Name.Class(name, docString, items.toArray.sortBy(_.cmpName))
    }

    case class FunctionDef (pos: Int, indent: Int, name: String, args: Array[String])
      extends Record {
      def toName: Name =
        Name.Function(name, args, docString,
          items.toArray.sortBy(_.cmpName))
      /**
       * Drops the first parameter, so args ("self", "x") become ("x"), and empty args stay empty.
       * The new MethodDef starts with an empty items buffer.
       */
      def toMethod = {
        val result = MethodDef (pos, indent, name, if (args.nonEmpty) args.tail else args)
        result.docString = docString
        result
      }
    }

    case class MethodDef (pos: Int, indent: Int, name: String, args: Array[String])  extends Record {
      def toName: Name =
        Name.Function(name, args, docString, items.toArray.sortBy(_.cmpName))
    }

    /**
     * The tokens from here on are not Records: they hold no nested names and have no toName.
     */
    case class PropertyDef (pos: Int, indent: Int, name: String)
      extends PyToken
    
    case class Import (pos: Int, indent: Int, names: Array[String], source: String)
      extends PyToken
    
    case class ImportFrom (pos: Int, indent: Int, name: String, source: String)
      extends PyToken
    
    case class GlobalDef (pos: Int, indent: Int, name: String)
      extends PyToken
    
    case class StringToken (pos: Int, indent: Int, value: String)
      extends PyToken
    
    case class CallAssignment (pos: Int, indent: Int, name: String, base: String)
      extends PyToken
    
    case class NameAssignment (pos: Int, indent: Int, name: String, base: String)
      extends PyToken
    
    case class Assignment (pos: Int, indent: Int, name: String)
      extends PyToken
    
    case class SelfAssignment (pos: Int, indent: Int, name: String)
      extends PyToken
    
    case class AnyToken (pos: Int, indent: Int)
      extends PyToken

  /**
   * Pairs of a built-in name and its parameter text, comma-separated and empty when none is
   * listed, which Root turns into FunctionName entries.
   */
  val builtins =  ArrayBuffer(("abs", "number"), ("divmod", "number1, number2"), ("input",""),
    ("open", "name"), ("staticmethod", "function"), ("all", "iterable"),
    ("enumerate", "sequence"), ("int",""), ("ord", "character"),
    ("any", "iterable"), ("eval", "expression"),
    ("isinstance", "object, class_info"), ("pow", "number1, number2"),
    ("sum", "iterable"), ("basestring",""), ("execfile", "filename"),
    ("issubclass",""), ("print",""), ("super", "type"),
    ("bin", "integer"), ("file","name"), ("iter", "x"),
    ("property",""), ("tuple",""), ("bool",""),
    ("filter", "function, iterable"), ("len", "sequence"),
    ("range", "start, stop"), ("type", "object"), ("bytearray",""),
    ("float",""), ("raw_input",""), ("unichr", "integer"),
    ("callable", "object"), ("format", "value"), ("locals",""),
    ("reduce", "function, iterable"), ("unicode",""),
    ("chr", "integer"), ("frozenset",""), ("long",""),
    ("reload", "module"), ("vars",""), ("classmethod", "function"),
    ("getattr", "object, name"), ("map", "function, iterable"),
    ("repr", "object"), ("xrange", "start, stop"), ("cmp", "x, y"),
    ("globals",""), ("max", "x"), ("reversed", "sequence"),
    ("zip",""), ("compile","source, filename, mode"),
    ("hasattr", "object, name"), ("memoryview", "object"),
    ("round", "number"),("complex",""), ("hash", "object"),
    ("min", "x"), ("set",""), ("delattr", "object, name"),
    ("help", ""), ("next", "iterator"), ("setattr", "object, name, value"),
    ("dict",""), ("hex", "integer"), ("object",""), ("slice", "start, stop"),
    ("dir",""), ("id", "object"), ("oct", "integer"), ("sorted", "iterable"))

  /**
   * Root adds these as SimpleName entries, with no parameter text.
   */
  val builtin_consts =  ArrayBuffer("NaN", "False", "True", "None")

  /**
   * Root wraps these as the FunctionName members of its list class.
   */
  val listMethods = Array(("append", "element"), ("extend", "list_2"),
    ("count", "element"), ("index", "element"),
    ("insert", "index, element"), ("pop", ""),
    ("remove", "element"), ("reverse", ""),
    ("sort", ""))

  /**
   * Root wraps these as the FunctionName members of its str class, in the same (name, parameters)
   * form as builtins.
   */
  val strMethods = Array(
    ("capitalize", ""), ("center", "width"), ("count", "sub_string"),
    ("decode", ""), ("encode", ""), ("endswith", "suffix"),
    ("expandtabs", ""), ("find", "sub_string"), ("format", ""),
    ("index", "sub_string"), ("isalnum", ""), ("isalpha", ""),
    ("isdigit", ""), ("islower", ""), ("isspace", ""), ("istitle", ""),
    ("isupper", ""), ("join", "sequence"), ("ljust", "width"),
    ("lower", ""), ("lstrip", ""), ("partition", "separator"),
    ("replace", "old, new"), ("rfind", "sub_string"),
    ("rindex", "sub_string"), ("rjust", "width"), ("rpartition", "separator"),
    ("rsplit", ""), ("rstrip", ""), ("split", ""), ("splitlines", ""),
    ("startswith", "prefix"), ("strip", ""), ("swapcase", ""),
    ("title", ""), ("translate", "table"), ("upper", ""),
    ("zfill", "width"))
}
