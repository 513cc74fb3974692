/*
 * Shows encrypted images through Fresco. The main setImageURI overload builds an image request for
 * the URI with the given rotation and with the disk cache disabled. It wraps that request in a
 * DecryptImageRequest together with the cipher names and key bytes. It then installs a new
 * controller that takes over from the current one. The two shorter overloads supply
 * AES/CBC/PKCS5Padding and either automatic rotation at render time or a fixed angle.
 */
package com.common.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tuya.imagepipeline.okhttp3.DecryptImageRequest;

/**
 * 加密图片显示
 */
public class HjjdDecryptImageView extends SimpleDraweeView {

    /**
     * Passed to DecryptImageRequest by the short overloads: the key algorithm name and the full
     * transformation string.
     */
    private static final String DEFAULT_ALGORITHM      = "AES";
    private static final String DEFAULT_FULL_ALGORITHM = "AES/CBC/PKCS5Padding";


    public HjjdDecryptImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public HjjdDecryptImageView(Context context) {
        super(context);
    }

    public HjjdDecryptImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HjjdDecryptImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HjjdDecryptImageView(Context context, AttributeSet attrs, int defStyle, int defStyleExtra) {
        super(context, attrs, defStyle, defStyleExtra);
    }

    /**
     * 解密  图片加载
     *
     * @param uri
     * @param password
     * @param rotationOptions
     */
    public void setImageURI(final String uri, String algorithm, String fullAlgorithm, byte[] password, RotationOptions rotationOptions) {
        try {
            // Disabling the disk cache means Fresco keeps no disk copy of this request's image.
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .setRotationOptions(rotationOptions)
                    .disableDiskCache();
            DecryptImageRequest decryptImageRequest = new DecryptImageRequest(imageRequestBuilder, algorithm, fullAlgorithm, password);

            // Passing the old controller lets Fresco reuse it while swapping in the new request;
            // the result is cast to the pipeline controller type.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(decryptImageRequest)
                    .setOldController(getController())
                    .build();
            setController(controller);
        } catch (Exception e) {
            // Any failure while building the request or controller, for example Uri.parse throwing
            // on a null uri, is only printed, and the view keeps its previous controller.
            e.printStackTrace();
        }
    }

    /**
     * 解密  图片加载
     *
     * @param uri
     * @param password
     */
    public void setImageURI(final String uri, byte[] password) {
        // Auto-rotate-at-render-time applies the rotation recorded in the image's metadata.
        setImageURI(uri, DEFAULT_ALGORITHM, DEFAULT_FULL_ALGORITHM, password, RotationOptions.autoRotateAtRenderTime());
    }


    /**
     * 解密  图片旋转加载
     *
     * @param uri
     * @param password
     * @param angle
     */
    public void setImageURI(final String uri, byte[] password, int angle) {
        // Rotates the decoded image by the given angle regardless of its metadata.
        setImageURI(uri, DEFAULT_ALGORITHM, DEFAULT_FULL_ALGORITHM, password, RotationOptions.forceRotation(angle));
    }
}
