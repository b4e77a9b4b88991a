/*
 * Renders a string as a QR code bitmap with ZXing. It builds encode hints, encodes the text into a
 * BitMatrix of the requested size, and maps each cell to the code colour or the background colour.
 * The pixels are copied into an ARGB_8888 bitmap. Empty text, a negative size or a WriterException
 * give null.
 */
package com.obbetix.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtil {

    @Nullable
    public static Bitmap createQrCode(String qrCodeStr, int height, int width) {
        // Defaults: UTF-8 text, error correction level H (the highest), a margin of 2 modules, and
        // black on white.
        return createQrCode(qrCodeStr, height, width, "UTF-8", "H", "2", Color.BLACK, Color.WHITE);
    }

    @Nullable
    public static Bitmap createQrCode(String qrCodeStr, int height, int width,
                                      @Nullable String characterSet, @Nullable String errorCorrectionLevel,
                                      @Nullable String margin, @ColorInt int qrCodeColor,
                                      @ColorInt int backgroundColor) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(qrCodeStr)) {
            return null;
        }

        // Only negative sizes are rejected here.
        if (height < 0 || width < 0) {
            return null;
        }

        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(characterSet)) {
                hst.put(EncodeHintType.CHARACTER_SET, characterSet);
            }

            // 容错率设置
            if (!TextUtils.isEmpty(errorCorrectionLevel)) {
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            }

            // 空白边距设置(设置的值不对，生成的图片会有白边)
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }

            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            QRCodeWriter writer = new QRCodeWriter();
            // encode takes width before height, while this method's parameters put height first.
            // The matrix is exactly width by height, so every get(x, y) in the loop below is in
            // range.
            BitMatrix matrix = writer.encode(qrCodeStr, BarcodeFormat.QR_CODE, width, height, hst);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[height * width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row-major. With width 200, point (x=3, y=2) lands at index
                    // 2*200+3 = 403.
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = qrCodeColor;// 二维码中黑色色块区域设置
                    } else {
                        pixels[y * width + x] = backgroundColor;// 二维码中白色色块区域设置
                    }
                }
            }

            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值 */
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width because each row of the array holds exactly one bitmap row.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
