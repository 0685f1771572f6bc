package dalririx.xgraphics.fxutils

import javafx.animation.AnimationTimer

/**
 * Calls body `rate` times a second on the JavaFX thread, from its creation on.
 */
class Animator(rate: Int, body: () => Unit) extends AnimationTimer {

  private val interval = 1000000000L / rate
  private var lastCall = 0L

  override def handle(now: Long) {
    if (now - lastCall >= interval) {
      lastCall = now
      body()
    }
  }

  FXUtils.onFXT { start() }
}
