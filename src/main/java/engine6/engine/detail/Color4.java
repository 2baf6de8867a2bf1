package engine6.engine.detail;

import engine6.adapter.AdaEGL11;

public class Color4{
  public float red;
  public float green;
  public float blue;
  public float alpha;

  /**
   * Defaults to opaque white.
   */
  public Color4(){
    this.red = 1.0f;
    this.green = 1.0f;
    this.blue = 1.0f;
    this.alpha = 1.0f;
  }

  public void setRgbaFloats(float red, float green, float blue, float alpha){
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
  }

  public void setArgb(int color){
    // The top byte is ignored and alpha is fixed at 100. So 0x80FF8000 gives red 1.0, green about
    // 0.50, blue 0 and alpha 1.0.
    setRgbaBytes((color>>>16)&0xFF, (color>>>8)&0xFF, (color)&0xFF, 100);
  }

  // alpha is given in percent
  public void setRgbaBytes(int red, int green, int blue, int alpha){
    // Channels from 0 to 255 map to 0.0 to 1.0.
    this.red = ((float)red) / 255.0f;
    this.green = ((float)green) / 255.0f;
    this.blue = ((float)blue) / 255.0f;
    this.alpha = ((float)alpha) / 100.0f;
  }

  public Color4(int color){
    setArgb(color);
  }

  public void apply(AdaEGL11 adaEgl){
    adaEgl.glColor4f(red, green, blue, alpha);
  }

}
