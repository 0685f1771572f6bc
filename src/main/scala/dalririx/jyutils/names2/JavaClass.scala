/*
 * Wraps Java classes, found by reflection, as named class-like scopes, caching each instance by
 * Class and by name. Every constructed instance registers itself in the companion's caches. The
 * auxiliary constructor first builds the wrapper for the superclass, so a chain forms that ends
 * where java.lang.Object yields null.
 */
package dalririx.jyutils.names2

import java.lang.reflect.Modifier

import dalririx.jyutils.names2.Name._

import scala.collection.mutable

class JavaClass(val name: String, val javaClass: Class[_], val baseClass: ClassLike) extends ClassLike {

  def this(n: String, javaCls: Class[_]) = this(n,
    javaCls,
    if (javaCls == null) null
    else JavaClass(javaCls.getSuperclass))

  /**
   * Starts from a copy of the base class's items, then adds static methods, static fields and
   * public static nested classes under lower-cased names. A member therefore overrides an
   * inherited entry of the same name, and among overloads the last one seen wins.
   */
  override protected def loadItems(): mutable.Map[String, Name] =
    if (javaClass == null) mutable.Map()
    else {
      val result = mutable.Map[String, Name]()

      if (baseClass != null)
        result ++= baseClass.items

      // Static methods
      javaClass.getMethods.withFilter(m => Modifier.isStatic(m.getModifiers)).foreach(
        method => result(method.getName.toLowerCase) = new Function.JavaMethod(method.getName, method))

      // Static fields
      javaClass.getFields.withFilter(f => Modifier.isStatic(f.getModifiers)).foreach(
        field => result(field.getName.toLowerCase) = ValueName(field.getName)
      )

      // Static nested classes
      javaClass.getClasses.withFilter(
        c => Modifier.isStatic(c.getModifiers) && Modifier.isPublic(c.getModifiers)
      ).foreach(
        subClass => result(subClass.getSimpleName.toLowerCase) = JavaClass(subClass)
      )

      result
    }

  JavaClass.add(this)
}

object JavaClass {

  private val cache: mutable.Map[Class[_], JavaClass] = mutable.Map()
  private val nameCache: mutable.Map[String, JavaClass] = mutable.Map()

  private def add(cls: JavaClass): Unit = if (cls != null) {
    if (cls.javaClass != null) {
      cache(cls.javaClass) = cls
      nameCache(cls.javaClass.getName) = cls
    }
    // The short name is registered too, so "List" and "java.util.List" reach the same instance. A
    // later class with the same short name replaces it.
    if (cls.name != null && cls.name != "")
      nameCache(cls.name) = cls
  }

  private def javaToJavaClass(cls: Class[_]): JavaClass = {
    if (cls == null) null
    else if (cls.getName != "java.lang.Object")
      cache.getOrElseUpdate(cls, new JavaClass(cls.getName, cls))
    else null
  }

  /**
   * A miss in nameCache loads the class with Class.forName, which throws if no such class exists.
   * An uncached class is named after its last dot segment, so "java.util.List" gives "List".
   */
  def apply(name: String): JavaClass = nameCache.getOrElse(name, {
    val cls = Class.forName(name)
    if (cls == null) null
    else cache.getOrElse(cls, {
      val dotIndex = name.lastIndexOf(".")
      val n = if (dotIndex > 0) name.drop(dotIndex + 1) else name
      new JavaClass(n, cls)
    })
  })

  def apply(cls: Class[_]): JavaClass = javaToJavaClass(cls)

}
