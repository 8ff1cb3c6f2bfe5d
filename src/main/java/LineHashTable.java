/*
 * Maps image-plate points onto a 64 by 64 grid of cells, each holding a segment list and a frame
 * number that starts at -1. updateSize must run before ip2grid, since it sets the bounds the
 * mapping divides by.
 */
import java.awt.Dimension;
import java.awt.Point;

import javax.vecmath.Point3d;

public class LineHashTable
{
  
  protected class Cell
  {
    public LineSeg2dList _list;
    public int _frame_num;
    
    public Cell()
    {
      _list = new LineSeg2dList();
      _frame_num = -1;
    }
  }
  
  protected int WIDTH=64, HEIGHT=64;
  protected Cell[][] _cells;
  protected double _minx,_miny, _maxx,_maxy;
  
  public LineHashTable()
  {
    _cells = new Cell[WIDTH][HEIGHT];
    for (int x=0; x<WIDTH; x++)
    {
      for (int y=0; y<HEIGHT; y++)
      {
        _cells[x][y] = new Cell();
      }
    }
  }
  
  public void add(LineSeg2d line)
  {
  }
   
  public void ip2grid(Point3d pt, Point idx)
  {System.out.println(pt);
   System.out.println(_minx);
   System.out.println(_miny);
   System.out.println(_maxx);
   System.out.println(_maxy);
    // Each axis is scaled to [0,WIDTH], rounded and wrapped: with _minx 0 and _maxx 2, x=1 goes to
    // 32, x=2 wraps to 0, and x=-0.1 rounds to -3, which the next line turns into 61.
    idx.x = ((int)Math.round((pt.x-_minx) * WIDTH / (_maxx-_minx))) % WIDTH;
    if (idx.x < 0) idx.x += WIDTH;
    
    idx.y = ((int)Math.round((pt.y-_miny) * HEIGHT / (_maxy-_miny))) % HEIGHT;
    if (idx.y < 0) idx.y += HEIGHT;
    System.out.println(idx);
  }
  
  public void updateSize(ImplCanvas3D canvas3d)
  {
    Point3d pt=new Point3d();
    Dimension dim=canvas3d.getSize();
    
    // The bottom-left pixel gives the minimum corner, the top-right pixel the maximum.
    canvas3d.getPixelLocationInImagePlate(0, dim.height, pt);
    _minx = pt.x;
    _miny = pt.y;
    
    canvas3d.getPixelLocationInImagePlate(dim.width, 0, pt);
    _maxx = pt.x;
    _maxy = pt.y;
  }
  //--updateSize
  
}
