/*
 * Lays out several decoded images into one bordered RGB_565 grid, and applies numbered colour
 * effects to a bitmap. The static combine methods take ImageProxy lists and decode each image
 * through one shared int buffer and one scale-and-rotate matrix. Each decoded image is cropped to
 * the cell aspect ratio and its pixels are copied into the result cell by cell. An instance holds
 * the state for applyEffect: the image mode, size and orientation from its first call, plus three
 * lazily built vignetting filters whose rows and columns come from the mode tables. Call reset
 * when those inputs change so the filters are rebuilt for the new layout.
 */
package pelmero.actionsnap.base.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pelmero.actionsnap.base.model.ImageProxy;
import pelmero.actionsnap.base.model.ResultImageConfig;
import pelmero.actionsnap.imagelib.SunriseFilter;
import pelmero.imagelib.FastSpeiaFilter;
import pelmero.imagelib.GridVignettingFilter;
import pelmero.imagelib.HsvFilter;
import pelmero.imagelib.ImageUtil;
import pelmero.imagelib.caman.GammaFilter;
import pelmero.imagelib.caman.SepiaFilter;
import pelmero.imagelib.transfer.ColorBurnFilter;
import pelmero.imagelib.transfer.ColorDodgeFilter;
import pelmero.imagelib.transfer.ContrastFilter;
import pelmero.imagelib.transfer.Curve;
import pelmero.imagelib.transfer.CurvesFilter;
import pelmero.imagelib.transfer.FastLomoFilter;

public class Util {
  /**
   * Mode index whose table entries give one row and one column.
   */
  public static final int SINGLE_IMAGE_MODE = 4;
  private static final String TAG = "Gesture Util";
  /**
   * Parallel tables indexed by image mode: mode m lays out ROW[m] rows by COL[m] columns, so mode
   * 1 is 2 by 2 and mode 8 is 1 row by 4 columns. Valid modes run from 0 to 9.
   */
  private static int[] IMAGE_MODE_ROW_LIST =  {4, 2, 3, 1, 1, 4, 4, 3, 1, 2};
  private static int[] IMAGE_MODE_COL_LIST =  {1, 2, 3, 1, 1, 1, 2, 1, 4, 4};

  /**
   * Layout captured by the first initialize call; the vignetting filters read these fields when
   * they are built.
   */
  private int mImageMode;
  private int mW, mH;
  private int mOrientation;
  private boolean mInitialized = false;
  private GridVignettingFilter mVF1, mVF2, mVF3;

  /**
   * Only the first call after construction or reset takes effect. Later calls keep the earlier
   * values even if the bitmap size changed, so the cached filters stay matched to the values they
   * were built from.
   */
  private void initialize(int imageMode, int w, int h, int orientation) {
    if (!mInitialized) {
      mImageMode = imageMode;
      mW = w;
      mH = h;
      mOrientation = orientation;
      mInitialized = true;
    }
  }
  
  /**
   * Built on first use from the stored layout, so initialize must have run first, which
   * applyEffect ensures. The three getters differ only in the two values handed to setParam.
   */
  private GridVignettingFilter getVF1() {
    if (mVF1 == null) {
      mVF1 = new GridVignettingFilter();
      mVF1.setParam(0.6f, 0.8f);
      initVignettingFilterByImageMode(mVF1);
    }
    return mVF1;
  }
  
  private GridVignettingFilter getVF2() {
    if (mVF2 == null) {
      mVF2 = new GridVignettingFilter();
      mVF2.setParam(0.5f, 0.95f);
      initVignettingFilterByImageMode(mVF2);
    }
    return mVF2;
  }
  
  private GridVignettingFilter getVF3() {
    if (mVF3 == null) {
      mVF3 = new GridVignettingFilter();
      mVF3.setParam(0.4f, 1);
      initVignettingFilterByImageMode(mVF3);
    }
    return mVF3;
  }
  
  /**
   * Drops the cached filters and the captured layout so the next applyEffect records new values
   * and rebuilds the filters.
   */
  public void reset() {
    mVF1 = null;
    mVF2 = null;
    mVF3 = null;
    mInitialized = false;
  }

  /**
   * Wraps each URI in input order; an empty array gives an empty list.
   */
  public static List<ImageProxy> imageProxysFromUris(String[] uris) {
    ArrayList<ImageProxy> l = new ArrayList<ImageProxy>();
    for (String uri : uris) {
      l.add(new ImageProxy(uri, 1024));
    }
    return l;
  }

  /**
   * Stacks the first four images into one strip, side by side for odd orientations and top to
   * bottom for even ones, with 3-pixel borders. Returns null when fewer than four images are
   * given.
   */
  public static Bitmap combineBitmaps4x1(List<ImageProxy> images,
                                         ResultImageConfig config) {
    int[] buffer;
    Bitmap result;
    if (images.size() < 4)
      return null;

    ImageProxy ip = images.get(0);
    int[] imgSize;
    buffer = null;
    // One int buffer sized from the first image is handed to every proxy, so the four decodes
    // share it. When the first image needs no decode, the buffer stays null.
    if (ip.needDecode()) {
      int srcSize = ip.getWidth() * ip.getHeight();
      buffer = new int[srcSize];  // reusable buffer
      ip.setBuffer(buffer);
    }

    int ratio1 = config.ratio1;
    int ratio2 = config.ratio2;
    // Turns the configured ratio into cell proportions: ratio1 becomes the height at the
    // configured ratio and ratio2 a quarter of its width. If that call returned 1600 by 1200, the
    // cell ratio becomes 1200:400, and the second call gives the source size at that ratio.
    imgSize = ip.getBitmapSizeByRatio(ratio1, ratio2);
    ratio1 = imgSize[1];
    ratio2 = imgSize[0] / 4;

    imgSize = ip.getBitmapSizeByRatio(ratio1, ratio2);
    int ow = imgSize[0];
    int oh = imgSize[1];

    int orientation = config.orientation;
    int side = config.side;

    Matrix matrix = new Matrix();
    // Odd orientations rotate by 90 degrees times the orientation, so the width and height and the
    // two ratio terms are swapped to describe the rotated image.
    if (orientation % 2 == 1) {  // use portrait
      int t;
      t = ow;
      ow = oh;
      oh = t;
      t = ratio1;
      ratio1 = ratio2;
      ratio2 = t;
      matrix.postRotate(90f * orientation);
    }

    // figure out w and h
    int w, h;
    // The side length is split four ways along the strip. (a * b + c - 1) / c rounds up, so with w
    // = 250, ratio2 = 3 and ratio1 = 4, h = (750 + 3) / 4 = 188. If the derived side exceeds the
    // source, it is clamped and the other side is recomputed from it.
    if (orientation % 2 == 1) {
      w = ow;
      if (w > side / 4)
        w = side / 4;
      h = (w * ratio2 + ratio1 - 1) / ratio1;
      if (h > oh) {
        h = oh;
        w = (h * ratio1 + ratio2 - 1) / ratio2;
      }
    } else {
      h = oh;
      if (h > side / 4)
        h = side / 4;
      w = (h * ratio1 + ratio2 - 1) / ratio2;
      if (w > ow) {
        w = ow;
        h = (w * ratio2 + ratio1 - 1) / ratio1;
      }
    }

    // One uniform scale maps the source width onto the cell width. It is applied after the
    // rotation, which is why ow was swapped above.
    float scaleDown = w * 1f / ow;
    matrix.postScale(scaleDown, scaleDown);

    // prepare output bitmap
    int bw = 3;  // border width
    // Four cells need five borders along the strip and two across it.
    if (orientation % 2 == 1) {
      result = Bitmap.createBitmap(w * 4 + bw * 5, h + bw * 2, Bitmap.Config.RGB_565);
    } else {
      result = Bitmap.createBitmap(w + bw * 2, h * 4 + bw * 5, Bitmap.Config.RGB_565);
    }
    Log.d(TAG, String.format("result size %d %d", result.getWidth(), result.getHeight()));

    int xOffset = bw;
    int yOffset = bw;
    int[] pixels = null;
    for (int i = 0; i < 4; i ++) {
      ImageProxy ipi = images.get(i);
      ipi.setBuffer(buffer);
      Bitmap tmp = ipi.getBitmap(matrix);
      tmp = ImageUtil.cropCenter(tmp, ratio1, ratio2);
      int tmpW = tmp.getWidth();
      int tmpH = tmp.getHeight();
      Log.d(TAG, String.format("tmpWH %d %d, offset %d %d", tmpW, tmpH, xOffset, yOffset));
      // The pixel array is reused across cells and grows only when a cropped image needs more
      // room.
      if (pixels == null || pixels.length < tmpW * tmpH)
        pixels = new int[tmpW * tmpH];
      tmp.getPixels(pixels, 0, tmpW, 0, 0, tmpW, tmpH);
      // setPixels throws if the cropped image at this offset would run past the result bitmap, so
      // the crop must not exceed the computed cell size.
      result.setPixels(pixels, 0, tmpW, xOffset, yOffset, tmpW, tmpH);
      // Offsets advance by the cell size plus one border, not by the cropped size, so cells stay
      // on a fixed grid.
      if (orientation % 2 == 1) {
        xOffset += w + bw;
      } else {
        yOffset += h + bw;
      }
      // Each proxy is cleared once its pixels are copied, before the next one is decoded into the
      // shared buffer.
      ipi.clear();
    }

    return result;
  }

  /**
   * Lays out images in row-major order in a row by col grid with 3-pixel borders. Only the first
   * row * col images are used, and null is returned if there are fewer.
   */
  public static Bitmap combineBitmapsRxC(List<ImageProxy> images,
                                         int row, int col,
                                         ResultImageConfig config) {
    if (images.size() < row * col)
      return null;

    long start = System.currentTimeMillis();
    Log.d(TAG, String.format("allocated memory %d", Debug.getNativeHeapAllocatedSize()));

    int[] buffer;
    Bitmap result;
    ImageProxy ip = images.get(0);
    int[] imgSize;
    buffer = null;
    if (ip.needDecode()) {
      int srcSize = ip.getWidth() * ip.getHeight();
      buffer = new int[srcSize];  // reusable buffer
      ip.setBuffer(buffer);
    }

    int ratio1 = config.ratio1;
    int ratio2 = config.ratio2;

    int borderWidth = 3;
    int side = config.side;

    int orientation = config.orientation;

    Log.d(TAG, String.format("getBitmapSizeByRatio(%d, %d)", ratio1, ratio2));
    imgSize = ip.getBitmapSizeByRatio(ratio1, ratio2);
    int ow = imgSize[0];
    int oh = imgSize[1];
    // A negative ratio1 means the first image's own proportions become the cell ratio.
    if (ratio1 < 0) {  // use default aspect ratio
      ratio1 = ow;
      ratio2 = oh;
    }
    Log.d(TAG, "Orientation: " + orientation);
    Log.d(TAG, "Size: " + ow + ", " + oh + ", " + side + ", " + ratio1 + ", " + ratio2);

    // Odd orientations transpose the grid, so 2 rows by 3 columns become 3 rows by 2.
    if (orientation % 2 == 1) {  // use portrait
      int t = row;
      row = col;
      col = t;
    }

    Matrix matrix = new Matrix();
    // Even orientations are drawn rotated by a quarter turn, so the source size and ratio are
    // swapped into the rotated frame.
    if (orientation %2 == 0) {
      int t;
      t = ow;
      ow = oh;
      oh = t;
      t = ratio1;
      ratio1 = ratio2;
      ratio2 = t;
    }
    // Orientation 0 rotates 90 degrees and 2 rotates 270. Orientation 1 and any other value,
    // including 3, leave the image unrotated.
    switch (orientation) {
      case 0:
        matrix.postRotate(90);
        break;
      case 1:
        break;
      case 2:
        matrix.postRotate(270);
        break;
      default:
        matrix.postRotate(0);
        break;
    };

    // figure out w and h
    int w, h;
    {
      // The cell takes the smaller share of side, so the grid fits in side. For example, side=1000
      // with 2 columns and 3 rows gives min(500, 333) = 333.
      int s = Math.min(side / col, side / row);
      w = s;
      if (w > ow) {
        w = ow;
      }

      // Integer division truncates here. With s = 333, ow = 800 and ratio 3:4, w = 333 gives h =
      // 444, which exceeds s, so h becomes 333 and w becomes 333 * 3 / 4 = 249.
      h = w * ratio2 / ratio1;
      Log.d(TAG, String.format("wh %d %d", w, h));

      if (h > s) {
        h = s;
        w = h * ratio1 / ratio2;
      }
    }
    Log.d(TAG, String.format("wh %d %d", w, h));

    float scaleDown = w * 1f / ow;
    matrix.postScale(scaleDown, scaleDown);

    // prepare output bitmap
    Log.d(TAG, "Size: " + (w * col + (col + 1) * borderWidth) + ", " +
        (h * row + (row + 1) * borderWidth));
    // Each axis holds its cells plus one more border than the cell count.
    result = Bitmap.createBitmap(w * col + (col + 1) * borderWidth,
        h * row + (row + 1) * borderWidth,
        Bitmap.Config.RGB_565);
    Log.d(TAG, String.format("prepare result: %d", System.currentTimeMillis() - start));

    int xOffset = borderWidth;
    int yOffset = borderWidth;
    int[] pixels = null;
    Log.d(TAG, String.format("start loop: %d", System.currentTimeMillis() - start));
    for (int ir = 0; ir < row; ir ++) {
      for (int ic = 0; ic < col; ic ++) {
        // Row-major index: cell (ir, ic) takes image ir * col + ic.
        int i = ir * col + ic;
        ImageProxy ipi = images.get(i);
        ipi.setBuffer(buffer);
        Bitmap tmp = ipi.getBitmap(matrix);
        tmp = ImageUtil.cropCenter(tmp, ratio1, ratio2);
        int tmpW = tmp.getWidth();
        int tmpH = tmp.getHeight();
        if (pixels == null || pixels.length < tmpW * tmpH)
          pixels = new int[tmpW * tmpH];
        tmp.getPixels(pixels, 0, tmpW, 0, 0, tmpW, tmpH);
        result.setPixels(pixels, 0, tmpW, xOffset, yOffset, tmpW, tmpH);
        xOffset += w + borderWidth;
        ipi.clear();
        Log.d(TAG, String.format("time used for %d: %d", ir * col + ic, System.currentTimeMillis() - start));
      }
      // Each new row restarts at the left border and moves down by one cell height plus a border.
      xOffset = borderWidth;
      yOffset += h + borderWidth;
    }
    Log.d(TAG, String.format("total time used: %d", System.currentTimeMillis() - start));

    return result;
  }

  /**
   * Reads the effect, image mode and orientation from config and delegates.
   */
  public Bitmap applyEffect(Bitmap bmp, ResultImageConfig config, Bitmap target) {
    return applyEffect(bmp, config.effectMode, config.imageMode, config.orientation, target);
  }

  /**
   * Runs the filter chain for effectMode, reading bmp and writing into target. A null target is
   * replaced by a new ARGB_8888 bitmap of bmp's size. Mode 0 returns a fresh copy of bmp, and a
   * mode outside 0 to 19 returns target untouched.
   */
  public Bitmap applyEffect(Bitmap bmp, int effectMode, int imageMode, int orientation, Bitmap target) {
    if (target == null)
      target = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    int w = bmp.getWidth();
    int h = bmp.getHeight();
    // Records the layout for the vignetting filters; only the first call since construction or
    // reset counts.
    initialize(imageMode, w, h, orientation);
    if (effectMode == 0) {
      target = bmp.copy(Bitmap.Config.ARGB_8888, false);
    } else if (effectMode == 1) {  // lomo
      FastLomoFilter lf = new FastLomoFilter();
      target = lf.filter(bmp, target);
      // After the first stage, filters run in place on target, so each step sees the previous
      // step's output.
      target = getVF1().filter(target, target);
    } else if (effectMode == 2) {
      FastLomoFilter lf = new FastLomoFilter();
      lf.setColor1(0x3366dd);
      lf.setColor2(0x88ffee);
      target = lf.filter(bmp, target);
      target = getVF1().filter(target, target);
    } else if (effectMode == 3) {
      FastSpeiaFilter sf = new FastSpeiaFilter();
      target = sf.filter(bmp, target);
      target = getVF1().filter(target, target);
    } else if (effectMode == 4) {
      FastSpeiaFilter sf = new FastSpeiaFilter(0x764a4a);
      sf.setContrast(1.6f);
      target = sf.filter(bmp, target);
      target = getVF2().filter(target, target);
    } else if (effectMode == 5) {
      CurvesFilter cf = getCurvesFilter4();
      target = cf.filter(bmp, target);
      target = getVF3().filter(target, target);
    } else if (effectMode == 6) {
      CurvesFilter cf = getCurvesFilter1();
      target = cf.filter(bmp, target);
      target = getVF3().filter(target, target);
    } else if (effectMode == 7) {
      CurvesFilter cf = getCurvesFilter5();
      target = cf.filter(bmp, target);
      target = getVF2().filter(target, target);
    } else if (effectMode == 8) {  // sunrise
      SunriseFilter sf = new SunriseFilter();
      target = sf.filter(bmp, target);
      target = getVF2().filter(target, target);
    } else if (effectMode == 9) {
      SepiaFilter sf = new SepiaFilter(0.5f);
      GammaFilter gf = new GammaFilter(0.5f);
      target = sf.filter(bmp, target);
      target = gf.filter(target, target);
    } else if (effectMode == 10) {
      SepiaFilter sf = new SepiaFilter(1f);
      GammaFilter gf = new GammaFilter(0.85f);
      gf.initialize();
      ColorDodgeFilter cdf = new ColorDodgeFilter(0x3d6899, 1f);
      target = sf.filter(bmp, target);
      target = gf.filter(target, target);
      target = cdf.filter(target, target);
    } else if (effectMode == 11) {
      SepiaFilter sf = new SepiaFilter(0.9f);
      GammaFilter gf = new GammaFilter(0.2f);
      target = sf.filter(bmp, target);
      target = gf.filter(target, target);
    } else if (effectMode == 12) {
      ColorBurnFilter cbf = new ColorBurnFilter(0xffddb6, 0.5f);
      // Modes 12 and 13 vignette first and then apply their colour steps to the vignetted result.
      target = getVF3().filter(bmp, target);
      target = cbf.filter(target, target);
    } else if (effectMode == 13) {
      CurvesFilter cf = getCurvesFilter7();
      ContrastFilter crf = new ContrastFilter();
      SepiaFilter sf = new SepiaFilter(0.7f);
      target = getVF2().filter(bmp, target);
      target = sf.filter(target, target);
      target = cf.filter(target, target);
      target = crf.filter(target, target);
    } else if (effectMode == 14) {
      HsvFilter hf = new HsvFilter(0, 1, 1.5f);
      target = hf.filter(bmp, target);
      target = getVF1().filter(target, target);
    } else if (effectMode == 15) {
      HsvFilter hf = new HsvFilter(0, 0.4f, 1f);
      target = hf.filter(bmp, target);
      target = getVF1().filter(target, target);
    } else if (effectMode == 16) {
      // Modes 16 to 19, like 9 to 11, add no vignette.
      HsvFilter hf = new HsvFilter(10, 1, 1.2f);
      target = hf.filter(bmp, target);
    } else if (effectMode == 17) {
      HsvFilter hf = new HsvFilter(20, 1, 1.2f);
      target = hf.filter(bmp, target);
    } else if (effectMode == 18) {
      HsvFilter hf = new HsvFilter(0, 0.4f, 1.2f);
      target = hf.filter(bmp, target);
    } else if (effectMode == 19) {
      HsvFilter hf = new HsvFilter(0, 0.4f, 1.4f);
      target = hf.filter(bmp, target);
    }
    Log.d(TAG, String.format("done apply effect: allocated memory %d", Debug.getNativeHeapAllocatedSize()));
    return target;
  }

  /**
   * Deletes every file under path, recursing into subdirectories, but leaves the directories
   * themselves in place. Delete results are ignored, and true is returned whether or not path
   * exists. listFiles gives null for a non-directory or an I/O error, and then nothing is deleted.
   */
  public static boolean emptyDir(File path) {
    if(path.exists()) {
      File[] files = path.listFiles();
      if (files != null) {
        for(int i=0; i < files.length; i++) {
          if(files[i].isDirectory()) {
            emptyDir(files[i]);
          } else {
            files[i].delete();
          }
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Builds a three-curve filter whose knots are given as integers; each curve gets two knots.
   */
  public static CurvesFilter getCurvesFilter1() {
    CurvesFilter cf = new CurvesFilter();
    Curve[] c = new Curve[3];
    c[0] = new Curve();
    c[0].addIntKnot(66, 44);
    c[0].addIntKnot(161, 173);
    c[1] = new Curve();
    c[1].addIntKnot(46, 72);
    c[1].addIntKnot(134, 143);
    c[2] = new Curve();
    c[2].addIntKnot(32, 92);
    c[2].addIntKnot(103, 121);
    cf.setCurves(c);
    return cf;
  }

  /**
   * Uses fractional knots; only the first curve gets knots, and the other two stay plain curves.
   */
  public static CurvesFilter getCurvesFilter2() {
    CurvesFilter cf = new CurvesFilter();
    Curve[] c = new Curve[3];
    c[0] = new Curve();
    c[0].addKnot(0.189024f, 5f/64f);
    c[0].addKnot(0.850610f, 60f/64f);
    c[1] = new Curve();
    c[2] = new Curve();
    cf.setCurves(c);
    return cf;
  }

  public static CurvesFilter getCurvesFilter3() {
    CurvesFilter cf = new CurvesFilter();
    Curve[] c = new Curve[3];
    c[0] = new Curve();
    c[0].addIntKnot(49, 10);
    c[0].addIntKnot(87, 77);
    c[0].addIntKnot(205, 195);
    c[1] = new Curve();
    c[1].addIntKnot(56, 28);
    c[1].addIntKnot(168, 207);
    c[2] = new Curve();
    c[2].addIntKnot(24, 32);
    c[2].addIntKnot(148, 150);
    c[2].addIntKnot(207, 254);
    cf.setCurves(c);
    return cf;
  }

  /**
   * Only the third curve is shaped; the first two get no knots.
   */
  public static CurvesFilter getCurvesFilter4() {
    CurvesFilter cf = new CurvesFilter();
    Curve[] c = new Curve[3];
    c[0] = new Curve();
    c[1] = new Curve();
    c[2] = new Curve();
    c[2].addKnot(0.413415f, 23f/64f);
    c[2].addKnot(0.817073f, 0.648438f);
    cf.setCurves(c);
    return cf;
  }

  /**
   * Builds one curve and passes it alone through setCurve rather than setCurves.
   */
  public static CurvesFilter getCurvesFilter5() {
    CurvesFilter cf = new CurvesFilter();
    Curve c[] = new Curve[3];
    c[0] = new Curve();
    c[0] = new Curve();
    c[0].addKnot(0.335366f, 0.195312f);
    c[0].addKnot(0.704268f, 0.824219f);
    cf.setCurve(c[0]);
    return cf;
  }

  /**
   * Each of the three curves gets two integer knots.
   */
  public static CurvesFilter getCurvesFilter6() {
    CurvesFilter cf = new CurvesFilter();
    Curve[] c = new Curve[3];
    c[0] = new Curve();
    c[0].addIntKnot(71, 53);
    c[0].addIntKnot(128, 128);
    c[1] = new Curve();
    c[1].addIntKnot(64, 96);
    c[1].addIntKnot(128, 128);
    c[2] = new Curve();
    c[2].addIntKnot(58, 96);
    c[2].addIntKnot(188, 226);
    cf.setCurves(c);
    return cf;
  }

  /**
   * Only the third curve is shaped, with the same knots as the third curve of filter 6.
   */
  public static CurvesFilter getCurvesFilter7() {
    CurvesFilter cf = new CurvesFilter();
    Curve[] c = new Curve[3];
    c[0] = new Curve();
    c[1] = new Curve();
    c[2] = new Curve();
    c[2].addIntKnot(58, 96);
    c[2].addIntKnot(188, 226);
    cf.setCurves(c);
    return cf;
  }

  /**
   * Returns the table itself, not a copy, so a caller that writes into it changes every later
   * lookup.
   */
  public static int[] getImageModeRowList() {
    return IMAGE_MODE_ROW_LIST;
  }

  public static int[] getImageModeColList() {
    return IMAGE_MODE_COL_LIST;
  }

  /**
   * mode must lie in 0 to 9, or the array access throws ArrayIndexOutOfBoundsException.
   */
  public static int getImageModeRow(int mode) {
    return getImageModeRowList()[mode];
  }

  public static int getImageModeCol(int mode) {
    return getImageModeColList()[mode];
  }

  /**
   * Uses the layout captured by initialize, so it only gives a matching grid once initialize has
   * run.
   */
  private void initVignettingFilterByImageMode(GridVignettingFilter vf) {
    initVignettingFilterByImageMode(vf, mImageMode, mW, mH, mOrientation);
  }

  private void initVignettingFilterByImageMode(GridVignettingFilter vf, int imageMode, int w, int h, int orientation) {
    int r = getImageModeRow(imageMode);
    int c = getImageModeCol(imageMode);
    // Even orientations keep rows and columns as listed; odd ones swap them, as the combined
    // grid does.
    if (orientation % 2 == 0)
      vf.initialize(w, h, r, c);
    else
      vf.initialize(w, h, c, r);
  }
}
