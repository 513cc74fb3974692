// Stands in for the cloud SDK's encrypted-image request for Fresco: a local file holding the
// 16-byte IV and then the cipher text is decrypted (once, on Fresco's fetch thread) into a temp
// file, which Fresco then decodes.
package com.tuya.imagepipeline.okhttp3;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptImageRequest extends ImageRequest {
    private final String algorithm;
    private final String fullAlgorithm;
    private final byte[] key;
    private File plain;

    public DecryptImageRequest(ImageRequestBuilder builder, String algorithm, String fullAlgorithm, byte[] key) {
        super(builder);
        this.algorithm = algorithm;
        this.fullAlgorithm = fullAlgorithm;
        this.key = key;
    }

    @Override
    public synchronized File getSourceFile() {
        File file = super.getSourceFile();
        if (plain == null) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                Cipher cipher = Cipher.getInstance(fullAlgorithm);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(data, 0, 16));
                File out = File.createTempFile("decrypted", ".jpg");
                out.deleteOnExit();
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    stream.write(cipher.doFinal(data, 16, data.length - 16));
                }
                plain = out;
            } catch (Exception e) {
                return file;
            }
        }
        return plain;
    }
}
