/*
 * Implements zxing's Reader for Aztec symbols. It builds a Detector on the image's black matrix
 * and first tries detect(false) plus decoding. When that gives no decoder result, it retries with
 * detect(true), which in zxing looks for a mirrored symbol. On success it can report the corner
 * points to a hint callback. It then wraps text, raw bytes, bit count and points in a Result with
 * byte-segment, error-correction and symbology metadata. If both tries fail, an exception from the
 * first try is thrown in preference to the second's. The reader keeps no state, so reset does
 * nothing.
 */
package barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {

  /**
   * Locates and decodes an Aztec code in an image.
   *
   * @return a Result representing the content encoded by the Aztec code
   * @throws NotFoundException if an Aztec code cannot be found
   * @throws FormatException if the code is malformed
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // Null hints means no result-point callback is invoked.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, FormatException {

    // First-attempt errors are kept so they can take precedence if the retry also fails.
    NotFoundException nfe = null;
    FormatException fe = null;
    DecoderResult decoderResult = null;
    ResultPoint[] points = null;
    // getBlackMatrix can throw NotFoundException here, outside both tries, and it propagates
    // directly.
    Detector detector = new Detector(image.getBlackMatrix());
    try {

      AztecDetectorResult detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new Decoder().decode(detectorResult);

    } catch (FormatException fex) {
      fe = fex;
    } catch (NotFoundException ex) {
      nfe = ex;
    }

    // The retry runs whenever no decoder result exists. That covers detection failing and
    // detection succeeding but decoding throwing; in the second case points is overwritten below.
    if (decoderResult == null) {
      try {

        // First attempt failed; retry with detect(true).
        AztecDetectorResult detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new Decoder().decode(detectorResult);

      } catch (FormatException | NotFoundException ex) {
        // Precedence is the first FormatException, then the first NotFoundException, then the
        // retry's error. For example, a first NotFound followed by a Format on retry throws the
        // NotFound.
        if (fe != null) {
          throw fe;
        }
        if (nfe != null) {
          throw nfe;
        }
        throw ex;
      }
    }

    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // points comes from whichever attempt decoded successfully, so it is non-null here.
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    Result result = new Result(decoderResult.getText(),
                               decoderResult.getRawBytes(),
                               decoderResult.getNumBits(),
                               points,
                               BarcodeFormat.AZTEC,
                               System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // AIM symbology identifier: "]z" plus the decoder's modifier, e.g. modifier 0 gives "]z0".
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());

    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

}
