/*
 * Maps the style "text/jython" to the library's Python token maker in the default factory.
 */
package dalririx.gui

import org.fife.ui.rsyntaxtextarea.{AbstractTokenMakerFactory, TokenMakerFactory}

object JythonTokenMaker {

  val SYNTAX_STYLE_JYTHON = "text/jython"

  def registerMe() {
    TokenMakerFactory.getDefaultInstance.asInstanceOf[AbstractTokenMakerFactory]
      .putMapping(SYNTAX_STYLE_JYTHON, "org.fife.ui.rsyntaxtextarea.modes.PythonTokenMaker")
  }
}
