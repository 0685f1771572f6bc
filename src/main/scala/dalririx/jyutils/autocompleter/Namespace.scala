/*
 * Name that keeps child names in insertion order and prints itself as its type word, its full name
 * and its children inside braces, one per line. Functions, classes and modules are namespaces; a
 * function's full name adds its arguments, so f with a and b prints as f(a, b).
 */
package dalririx.jyutils.autocompleter

import scala.collection.mutable.ArrayBuffer

/**
  * Represents a namespace.
  *
  */
abstract class Namespace(val typeName:String) extends Name{
  val names:ArrayBuffer[Name] = ArrayBuffer[Name]()

  def addName(name:Name):Unit = {
    names += name
  }

  // Positions are ignored
  def setEndPos(pos:Int):Unit = {}
  def setStartPos(pos:Int):Unit = {}

  override def toString:String = {
    if(names.nonEmpty){
      f"$typeName $fullName {\n${names.mkString("\n")}\n}"
    }else{
      f"$typeName $fullName {}"
    }
  }
}

object Namespace{
  case class PFunction(name:String) extends Namespace("function") {
    var arguments = Array[String]()

    override def fullName:String = if (arguments != null && arguments.nonEmpty) f"$name(${arguments.mkString(", ")})" else super.fullName

    def setArguments(names:Array[String]):Unit = {
      arguments = names
    }
  }

  case class PClass(name:String) extends Namespace("class")
  case class PModule(name:String) extends Namespace("module")
}
