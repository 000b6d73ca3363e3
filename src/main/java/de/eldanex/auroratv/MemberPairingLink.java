/*
 * Builds a square QR code for the member link page. The device code is URL-encoded as UTF-8 and
 * appended to the fixed page prefix. The result is then encoded with a one-module quiet zone and
 * UTF-8 as the character set.
 */
package de.eldanex.auroratv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code of the member page's link with the device code filled in.
 */
final class MemberPairingLink {
    static final String PAGE = "https://sync.example/mitglieder/link?code=";

    private MemberPairingLink() {}

    /**
     * size is used for both width and height, so the matrix is square. An encoder failure surfaces
     * as WriterException, and the checked UnsupportedEncodingException comes from URLEncoder.
     */
    static BitMatrix matrix(String code, int size) throws WriterException, UnsupportedEncodingException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); hints.put(EncodeHintType.MARGIN, 1);
        return new QRCodeWriter().encode(PAGE + URLEncoder.encode(code, "UTF-8"), BarcodeFormat.QR_CODE, size, size, hints);
    }
}
