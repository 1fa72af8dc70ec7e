/*
 * Configures the Cast framework to use the default media receiver, a media notification with a
 * play/pause toggle and a stop-casting action, and an image picker for artwork. getCastOptions
 * builds the notification options first. It wraps them, together with the picker, in media
 * options, and wraps those in the cast options. The notification's target activity and the
 * expanded controller both use the activity class the application returns from
 * getLicensesActivityClass.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.R;

@SuppressWarnings("unused")
public class CastOptionsProvider implements OptionsProvider {

    @NonNull
    @Override
    public CastOptions getCastOptions(Context context) {
        // The application context is cast to IptvApplication, so this only works when the app's
        // Application class is of that type; any other type throws ClassCastException here.
        String licensesActivityName = ((IptvApplication) context.getApplicationContext())
                .getLicensesActivityClass().getName();

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                        MediaIntentReceiver.ACTION_STOP_CASTING), new int[]{0, 1})
                .setTargetActivityClassName(licensesActivityName)
                .setSmallIconDrawableResId(R.drawable.ic_stat_notify_tv)
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerCallback())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(licensesActivityName)
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions).build();
    }

    @Override
    public List getAdditionalSessionProviders(@NonNull Context context) {
        // No additional session providers are supplied.
        return null;
    }

    private static class ImagePickerCallback extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints type) {
            // Missing metadata, or metadata without images, yields no image rather than an exception.
            if (mediaMetadata == null || !mediaMetadata.hasImages())
                return null;

            List<WebImage> imageList = mediaMetadata.getImages();
            // With a single image, that image is always returned. With two or more images, hint
            // type 0 takes the first and any other hint type takes the second. For example, images
            // [a, b] with a non-zero hint type give b.
            return imageList.size() == 1 || type.getType() == 0 ?
                    imageList.get(0) : imageList.get(1);
        }
    }
}
