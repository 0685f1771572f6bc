package dalririx.xgraphics.spatial

import javafx.embed.swing.JFXPanel
import javafx.scene._
import javafx.scene.transform.Rotate

import scala.collection.mutable.ArrayBuffer
import scala.swing.Component

import dalririx.xgraphics.fxutils.FXUtils.onFXT

/**
 * A JavaFX 3D scene inside a Swing component. Its origin lies at the panel's centre, and
 * dragging the mouse turns the scene about it.
 */
class FX3DPanel extends Component {

  override lazy val peer = new JFXPanel

  private val rotateX = new Rotate(-20, Rotate.X_AXIS)
  private val rotateY = new Rotate(30, Rotate.Y_AXIS)
  private val world = new Group()
  world.getTransforms.addAll(rotateX, rotateY)

  /**
   * The nodes of the scene; a node added here is shown.
   */
  val contents = new ArrayBuffer[Node] {
    override def +=(node: Node): this.type = {
      super.+=(node)
      onFXT { world.getChildren.add(node) }
      this
    }
  }

  onFXT {
    val light = new PointLight()
    light.getTransforms.add(new transform.Translate(-300, -400, -600))
    val centre = new Group(world, light, new AmbientLight(javafx.scene.paint.Color.gray(0.3)))
    val subScene = new SubScene(new Group(centre), 640, 480, true, SceneAntialiasing.BALANCED)
    subScene.setFill(javafx.scene.paint.Color.DARKSLATEGRAY)
    subScene.setCamera(new PerspectiveCamera())
    centre.translateXProperty.bind(subScene.widthProperty.divide(2))
    centre.translateYProperty.bind(subScene.heightProperty.divide(2))
    val scene = new Scene(new Group(subScene))
    subScene.widthProperty.bind(scene.widthProperty)
    subScene.heightProperty.bind(scene.heightProperty)

    var (lastX, lastY) = (0.0, 0.0)
    subScene.setOnMousePressed(new javafx.event.EventHandler[input.MouseEvent] {
      def handle(e: input.MouseEvent) { lastX = e.getSceneX; lastY = e.getSceneY }
    })
    subScene.setOnMouseDragged(new javafx.event.EventHandler[input.MouseEvent] {
      def handle(e: input.MouseEvent) {
        rotateY.setAngle(rotateY.getAngle - (e.getSceneX - lastX) / 2)
        rotateX.setAngle(rotateX.getAngle + (e.getSceneY - lastY) / 2)
        lastX = e.getSceneX
        lastY = e.getSceneY
      }
    })
    peer.setScene(scene)
  }

  /**
   * Keeps a flat node turned towards the viewer: it turns back about its centre by the scene's
   * rotation.
   */
  def makeBillBoard(node: Node) {
    val bounds = node.getBoundsInLocal
    val (x, y) = ((bounds.getMinX + bounds.getMaxX) / 2, (bounds.getMinY + bounds.getMaxY) / 2)
    val backY = new Rotate(0, x, y, 0, Rotate.Y_AXIS)
    val backX = new Rotate(0, x, y, 0, Rotate.X_AXIS)
    backY.angleProperty.bind(rotateY.angleProperty.negate())
    backX.angleProperty.bind(rotateX.angleProperty.negate())
    node.getTransforms.addAll(backY, backX)
  }
}
