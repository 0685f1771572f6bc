package dalririx.gui

import org.fife.ui.rtextarea.RTextAreaEditorKit

object ExtEditorActions {

  /**
   * Acts on the focused text area when its event is null.
   */
  lazy val deletePrevCharAction = new RTextAreaEditorKit.DeletePrevCharAction
}
