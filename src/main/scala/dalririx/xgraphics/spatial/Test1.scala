/*
 * Builds a Swing window whose only content is an FX3DPanel holding a helix, a sphere and two flat
 * shapes, and shows it from main. Both vals are lazy, so the scene is first built when main
 * touches mainWindow, whose contents force panel and thus createContents. The flat shapes pass
 * through makeBillBoard before they join the panel's contents.
 */
package dalririx.xgraphics.spatial

import scala.swing._
import scalafx.Includes._
import javafx.scene.{shape => fxs}
import javafx.scene.{paint => fxp}

object Test1 {
  
    lazy val panel = createContents()

    lazy val mainWindow: Frame = new Frame {
        title = "JavaFX 3D goes DalriRix"
        minimumSize = new Dimension(640, 480)
        // Closing the window exits the whole process rather than just hiding the frame.
        peer.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
        contents = panel
    }
    
    def createContents(): FX3DPanel = {
      val result = new FX3DPanel
      val helix = new Helix(100, 8, 150)
      helix.setMaterial(new fxp.PhongMaterial{setDiffuseColor(fxp.Color.DARKSEAGREEN); setSpecularColor(fxp.Color.LIGHTSEAGREEN)})
      helix.setTranslateX(45)
      helix.setTranslateY(-13)

      result.contents += helix
      val ellipse = new fxs.Ellipse(-100.0, 20.0, 50.0, 70.0)
      
      ellipse.setFill(fxp.Color.FIREBRICK) 
      result.makeBillBoard(ellipse)
      result.contents += ellipse
      
      val sphere = new fxs.Sphere(20)
      // The sphere sits at the ellipse's centre (-100, 20), so the two shapes overlap.
      sphere.setTranslateX(-100.0)
      sphere.setTranslateY(20.0)
      result.contents += sphere
      
      val polyline = new fxs.Polyline(-80.0, 90.0, 120.0, 90.0, 10.0, -120.0)
      polyline.setStroke(fxp.Color.ALICEBLUE)
      result.makeBillBoard(polyline)
      result.contents += polyline
      
      result
    }
    
    /**
     * Wraps the mesh from FX3DUtils in a MeshView with a pink Phong material; the caller must add
     * it to a scene.
     */
    def loadMeshFromFile(fileName: String):
    javafx.scene.Node = {
      val mesh = FX3DUtils.loadMeshFromFile(fileName)
      val result = new fxs.MeshView(mesh)
     
      result.setMaterial(new fxp.PhongMaterial{setDiffuseColor(fxp.Color.DEEPPINK); setSpecularColor(fxp.Color.PINK)})
      result
    }
    
    def main(args: Array[String]): Unit = {
        
        mainWindow.centerOnScreen()
        mainWindow.visible = true

        
    }
}
