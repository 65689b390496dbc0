/*
 * A closed set with one constant, RGBA, at four bytes per pixel; the private constructor keeps
 * other layouts from being made.
 */
package game.data;

/** The byte order of decoded pixels (app.data.PngDecoder.decodeTo): RGBA is r, g, b, a. */
public class PixelLayout
{
  public static final PixelLayout RGBA = new PixelLayout(4);

  public final int bytesPerPixel;

  private PixelLayout(int bytesPerPixel)
  {
    this.bytesPerPixel = bytesPerPixel;
  }
}
