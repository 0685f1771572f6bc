/*
 * Callback for a foreach over names that ends the enclosing search by returning the first name
 * whose lowercase form equals itemName.
 */
package dalririx.jyutils.names2

import scala.runtime.NonLocalReturnControl

final class DoFindName(outer: Name.Branch, itemName: String, nonLocalReturnKey: AnyRef) extends (Name => Unit){
  def apply(item: Name): Unit = {
    if(item.lc_name == itemName) throw new NonLocalReturnControl(nonLocalReturnKey, Some(item))
  }
}
