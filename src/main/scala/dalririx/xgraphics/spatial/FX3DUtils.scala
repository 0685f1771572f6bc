/*
 * Builds one JavaFX TriangleMesh from a .3ds file. It walks the nested chunks of the file in a
 * single pass over the bytes held in memory, collecting points and faces into shared buffers.
 */
package dalririx.xgraphics.spatial

import java.io.ByteArrayInputStream
import java.nio.file.{Files, Paths}

import javafx.scene.shape.TriangleMesh

import scala.collection.mutable.ArrayBuffer

import dalririx.xgraphics.fxutils.DataInputStreamLE

object FX3DUtils {

  /**
   * Reads the triangle meshes of all objects in a 3D Studio (.3ds) file into one mesh.
   */
  def loadMeshFromFile(fileName: String): TriangleMesh = {
    val bytes = Files.readAllBytes(Paths.get(fileName))
    val stream = new ByteArrayInputStream(bytes)
    val in = new DataInputStreamLE(stream)
    // This is the number of bytes consumed so far, derived from what the stream has left.
    def position = bytes.length - stream.available
    val points = new ArrayBuffer[Float]
    val faces = new ArrayBuffer[Int]
    // Face indices count from the first point of their own object
    var firstPoint = 0

    // Each chunk starts with a 2-byte id and a 4-byte length, and the length counts those 6 bytes.
    // Fewer than 6 bytes before end stops the loop.
    def readChunks(end: Int) {
      while (position + 6 <= end) {
        val start = position
        val id = in.readUnsignedShort()
        val chunkEnd = start + in.readUnsignedInt()
        id match {
          // These ids only hold further chunks, which are read recursively up to chunkEnd.
          case 0x4D4D | 0x3D3D | 0x4100 => readChunks(chunkEnd)
          case 0x4000 =>
            // A zero-terminated string comes before this chunk's sub-chunks.
            in.skipASCIIZ()
            readChunks(chunkEnd)
          case 0x4110 =>
            // For example, after an object with 8 points, firstPoint is 8, and the next object's
            // face index 0 becomes point 8.
            firstPoint = points.length / 3
            for (_ <- 0 until 3 * in.readUnsignedShort()) points += in.readFloat()
          case 0x4120 =>
            for (_ <- 0 until in.readUnsignedShort()) {
              // Every corner uses texture index 0, the single coordinate added below.
              for (_ <- 0 until 3) faces ++= Seq(firstPoint + in.readUnsignedShort(), 0)
              in.readUnsignedShort() // flags
            }
          case _ =>
        }
        // This skips whatever the case left unread, including unknown chunks, so that the next
        // read starts at a chunk header.
        in.skip(chunkEnd - position)
      }
    }

    readChunks(bytes.length)
    val mesh = new TriangleMesh()
    mesh.getPoints.addAll(points.toArray: _*)
    mesh.getTexCoords.addAll(0f, 0f)
    mesh.getFaces.addAll(faces.toArray: _*)
    mesh
  }
}
