package dalririx.xgraphics.fxutils

import javafx.application._
import scalafx.Includes._
import javafx.scene.{paint => fx}
import java.awt.{Color => AWTColor}

import scala.language.implicitConversions

/**
 * Utilities for using JavaFX within the DalriRix graphics framework
 * 
 * See definitions fromFXT and onFXT
 * 
 */
object FXUtils {

  private class RunnableResult[T] {
    @volatile private var _hasResult: Boolean = false
    @volatile private var _result: T = _
    @volatile private var _error: Throwable = null
    
    def result: T = {
      // Polls every 10 ms until the setter has run on the JavaFX thread; what body threw is
      // thrown here.
      while (!_hasResult) Thread.sleep(10)
      if (_error != null) throw _error
      _result
    }
    
    def result_=(value: T) {
      // The value is stored before the flag is raised, since the getter returns as soon as the
      // flag is true.
      _result = value
      _hasResult = true
    }
    
    def exec(body: => T): T = {
      // On the JavaFX thread itself body runs at once, as a queued body would wait for this call.
      if (Platform.isFxApplicationThread) return body
      Platform.runLater(
        new Runnable {
          def run() {
            try result = body
            catch { case t: Throwable => _error = t; _hasResult = true }
          }
        }
      )
      // Blocks the caller until body has run on the JavaFX thread.
      result
    }
  }
  
  /**
   * Convert AWT Color to JavaFX Color
   */
  implicit def colorToColor(color: AWTColor): fx.Color = {
    val alpha = color.getAlpha
    // Alpha is scaled to 0..1 (128 gives about 0.502); fully opaque colors use the three-argument
    // rgb.
    if (alpha != 255)
      fx.Color.rgb(color.getRed, color.getGreen, color.getBlue, alpha.toDouble / 255)
    else
      fx.Color.rgb(color.getRed, color.getGreen, color.getBlue)
  }
  /**
   * Execute body on the JavaFX Application thread
   * 
   * @param body The code block to be executed
   */
  def onFXT(body: => Unit): Unit = {
    // Returns at once; body runs later on the JavaFX thread.
    Platform.runLater(
      new Runnable {
        def run() {
          body
        }
      }
    )
  }

  /**
   * Execute body on the JavaFX Application thread and return the
   * result to the caller (blocking). Especially useful for methods 
   * with return value.
   * 
   * @param T The type of the return value of body
   * @param body The computation to be executed on the JavaFX Application thread
   * @return The result of the body computation
   */
  def fromFXT[T](body: => T): T = {
    val result = new RunnableResult[T]
    result.exec(body)
  }
  
  def animate(rate: Int, body: () => Unit): Animator = new Animator(rate, body)
}
