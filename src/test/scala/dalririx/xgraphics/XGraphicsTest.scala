package dalririx.xgraphics

import java.io.{ByteArrayInputStream, File, FilterInputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import javafx.application.Platform
import javafx.scene.{paint => fx}

import org.junit.Assert._
import org.junit.Test

import dalririx.xgraphics.fxutils.{DataInputStreamLE, FXUtils}
import dalririx.xgraphics.spatial.{FX3DUtils, Helix}

class XGraphicsTest {

  XGraphicsTest.toolkit

  // A chunk of a .3ds file: id, length including the 6 header bytes, then its data
  private def chunk(id: Int, data: Array[Byte]*): Array[Byte] = {
    val body = data.flatten.toArray
    val buffer = ByteBuffer.allocate(6 + body.length).order(ByteOrder.LITTLE_ENDIAN)
    buffer.putShort(id.toShort).putInt(6 + body.length).put(body).array()
  }

  private def le(shorts: Seq[Int], floats: Seq[Float] = Nil): Array[Byte] = {
    val buffer = ByteBuffer.allocate(2 * shorts.length + 4 * floats.length).order(ByteOrder.LITTLE_ENDIAN)
    shorts.foreach(s => buffer.putShort(s.toShort))
    floats.foreach(buffer.putFloat)
    buffer.array()
  }

  @Test(timeout = 20000) def loadMeshFrom3dsFile() {
    def triangle(name: String, x: Float) = chunk(0x4000, (name + "\u0000").getBytes("ASCII"),
      chunk(0x4100,
        chunk(0x4110, le(Seq(3)), le(Nil, Seq(x, 0, 0, x + 1, 0, 0, x, 1, 0))),
        chunk(0x4120, le(Seq(1, 0, 1, 2, 0)))))
    val file = File.createTempFile("mesh", ".3ds")
    Files.write(file.toPath, chunk(0x4D4D, chunk(0x0002, le(Seq(3, 0))),
      chunk(0x3D3D, chunk(0x3D3E, le(Seq(1, 2))), triangle("a", 0), triangle("b", 5))))
    val mesh = FX3DUtils.loadMeshFromFile(file.getPath)
    assertArrayEquals(Array[Float](0, 0, 0, 1, 0, 0, 0, 1, 0, 5, 0, 0, 6, 0, 0, 5, 1, 0), mesh.getPoints.toArray(null), 0f)
    assertArrayEquals(Array(0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0), mesh.getFaces.toArray(null))
    // An object name cut off by the end of the file
    Files.write(file.toPath, chunk(0x4D4D, chunk(0x3D3D, chunk(0x4000, "ab".getBytes("ASCII")))))
    assertEquals(0, FX3DUtils.loadMeshFromFile(file.getPath).getPoints.size)
  }

  @Test def numbersFromPartialReads() {
    val oneByteAtATime = new FilterInputStream(new ByteArrayInputStream(le(Seq(0x1234, 0x5678)))) {
      override def read(b: Array[Byte], off: Int, len: Int) = super.read(b, off, len min 1)
    }
    assertEquals(0x56781234, new DataInputStreamLE(oneByteAtATime).readInt())
  }

  @Test def helixSpansRadiusAndHeight() {
    val bounds = new Helix(100, 8, 150).getBoundsInLocal
    assertEquals(150, bounds.getHeight, 15)
    assertEquals(200, bounds.getWidth, 20)
    assertEquals(200, bounds.getDepth, 20)
    assertEquals(0, bounds.getMinX + bounds.getMaxX, 1)
  }

  @Test def animatorCallsItsBodyRepeatedly() {
    val calls = new AtomicInteger()
    val animator = FXUtils.animate(20, () => calls.incrementAndGet())
    Thread.sleep(1000)
    FXUtils.onFXT { animator.stop() }
    assertTrue(calls.get.toString, calls.get >= 3 && calls.get <= 25)
  }

  @Test def colorKeepsAlpha() {
    val color: fx.Color = FXUtils.colorToColor(new java.awt.Color(255, 0, 0, 128))
    assertEquals(128 / 255.0, color.getOpacity, 0.001)
    assertEquals(1.0, color.getRed, 0.001)
  }

  @Test(timeout = 20000) def fromFXTReturnsOrThrows() {
    assertEquals(2, FXUtils.fromFXT(FXUtils.fromFXT(1) + 1))
    try {
      FXUtils.fromFXT[Int](throw new IllegalStateException("on the JavaFX thread"))
      fail()
    } catch { case e: IllegalStateException => assertEquals("on the JavaFX thread", e.getMessage) }
  }
}

object XGraphicsTest {
  lazy val toolkit = Platform.startup(new Runnable { def run() {} })
}
