/*
 * Named items whose short and full names default to name; the two case classes differ only in the
 * prefix toString prints.
 */
package dalririx.jyutils.autocompleter


/**
  * Represents a name
  */
abstract class Name{
  def name:String
  def shortName:String = name
  def fullName:String = name
}

object Name {
  case class SimpleName(name:String) extends Name{
    override def toString:String = s"name $name"
  }

  case class ImportedName(name:String) extends Name{
    override def toString:String = s"import $name"
  }
}
