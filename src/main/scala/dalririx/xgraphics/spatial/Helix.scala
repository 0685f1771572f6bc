package dalririx.xgraphics.spatial

import javafx.scene.shape.{MeshView, TriangleMesh}

/**
 * A thin round tube wound `turns` times around the vertical axis at the given radius, over the
 * given height (centred on the origin).
 */
class Helix(radius: Double, turns: Int, height: Double) extends MeshView {

  private val tubeRadius = radius / 20
  private val steps = turns * 36
  private val sides = 12

  private val mesh = new TriangleMesh()
  for (i <- 0 to steps) {
    val t = i.toDouble / steps
    val a = 2 * math.Pi * turns * t
    val (cx, cy, cz) = (radius * math.cos(a), height * (t - 0.5), radius * math.sin(a))
    // The tube's cross-section spans the direction to the axis and the tangent's normal
    val (nx, nz) = (math.cos(a), math.sin(a))
    val (tx, ty, tz) = (-radius * 2 * math.Pi * turns * nz, height, radius * 2 * math.Pi * turns * nx)
    val tlen = math.sqrt(tx * tx + ty * ty + tz * tz)
    val (bx, by, bz) = (-nz * ty / tlen, (nz * tx - nx * tz) / tlen, nx * ty / tlen)
    for (j <- 0 until sides) {
      val phi = 2 * math.Pi * j / sides
      val (c, s) = (math.cos(phi) * tubeRadius, math.sin(phi) * tubeRadius)
      mesh.getPoints.addAll((cx + c * nx + s * bx).toFloat, (cy + s * by).toFloat, (cz + c * nz + s * bz).toFloat)
    }
  }
  mesh.getTexCoords.addAll(0f, 0f)
  for (i <- 0 until steps; j <- 0 until sides) {
    val p00 = i * sides + j
    val p01 = i * sides + (j + 1) % sides
    val p10 = p00 + sides
    val p11 = p01 + sides
    mesh.getFaces.addAll(p00, 0, p10, 0, p11, 0, p00, 0, p11, 0, p01, 0)
  }
  setMesh(mesh)
}
