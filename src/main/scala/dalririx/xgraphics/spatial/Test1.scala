package dalririx.xgraphics.spatial

import scala.swing._
import scalafx.Includes._
import javafx.scene.{shape => fxs}
import javafx.scene.{paint => fxp}

object Test1 {
  
    /**
     * Lazy, so the panel is built only when mainWindow first needs it, inside main.
     */
    lazy val panel = createContents()

    lazy val mainWindow: Frame = new Frame {
        title = "JavaFX 3D goes DalriRix"
        minimumSize = new Dimension(640, 480)
        // Closing the window ends the whole JVM.
        peer.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
        contents = panel
    }
    
    def createContents(): FX3DPanel = {
      val result = new FX3DPanel
      val obj = new Helix(100, 8, 150)
      obj.setMaterial(new fxp.PhongMaterial{setDiffuseColor(fxp.Color.DARKSEAGREEN); setSpecularColor(fxp.Color.LIGHTSEAGREEN)})
      obj.setTranslateX(45)
      obj.setTranslateY(-13)

      result.contents += obj
      // Centre (-100, 20) with radii 50 and 70; the sphere below is moved to the same point.
      val obj2 = new fxs.Ellipse(-100.0, 20.0, 50.0, 70.0)
      
      obj2.setFill(fxp.Color.FIREBRICK) 
      result.makeBillBoard(obj2)
      result.contents += obj2
      
      val obj3 = new fxs.Sphere(20)
      obj3.setTranslateX(-100.0)
      obj3.setTranslateY(20.0)
      result.contents += obj3
      
      // Three points (-80,90), (120,90), (10,-120); a polyline is not closed back to its start.
      val obj4 = new fxs.Polyline(-80.0, 90.0, 120.0, 90.0, 10.0, -120.0)
      obj4.setStroke(fxp.Color.ALICEBLUE)
      result.makeBillBoard(obj4)
      result.contents += obj4
      
      result
    }
    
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
