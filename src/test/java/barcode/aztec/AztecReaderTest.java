/*
 * Checks that AztecReader decodes a symbol made by ZXing's AztecWriter and reports its result
 * points through the callback hint. It also checks that an image with no symbol throws
 * NotFoundException.
 */
package barcode.aztec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AztecReaderTest {

  /**
   * Builds a luminance image from the matrix row by row at index y * width + x, with set modules
   * as opaque black and all others as white, then binarizes it with HybridBinarizer.
   */
  private static BinaryBitmap image(BitMatrix matrix) {
    int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
    for (int y = 0; y < matrix.getHeight(); y++) {
      for (int x = 0; x < matrix.getWidth(); x++) {
        pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
  }

  @Test
  public void decodesWhatTheWriterMadeAndTellsEachPoint() throws Exception {
    BitMatrix code = new AztecWriter().encode("tag AA:BB:CC:DD:EE:01", BarcodeFormat.AZTEC, 120, 120);
    List<ResultPoint> told = new ArrayList<>();
    // The callback hint adds each point the reader reports to told, so the test can compare them
    // with the result.
    Result result = new AztecReader().decode(image(code),
        Collections.singletonMap(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) told::add));
    assertEquals("tag AA:BB:CC:DD:EE:01", result.getText());
    assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    assertEquals("]z0", result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    // Exactly four points are told, in the same order as the result's own points.
    assertEquals(4, told.size());
    assertArrayEquals(result.getResultPoints(), told.toArray());
  }

  @Test(expected = NotFoundException.class)
  public void blankImageHasNoCode() throws Exception {
    // A new 120 by 120 matrix has no set module, so the image is all white.
    new AztecReader().decode(image(new BitMatrix(120, 120)));
  }
}
