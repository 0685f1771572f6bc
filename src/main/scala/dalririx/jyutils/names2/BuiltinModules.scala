/*
 * Declares a singleton object that has no members.
 */
package dalririx.jyutils.names2

object BuiltinModules {


}
