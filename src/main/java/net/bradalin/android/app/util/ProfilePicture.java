package net.bradalin.android.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.Callable;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.TaskManager;

public class ProfilePicture {
    private static final ProfilePicture instance = new ProfilePicture();

    public interface ProfilePictureSetter {
        void set(Bitmap bitmap);
    }

    public static ProfilePicture getInstance() {
        return instance;
    }

    /**
     * Loads the user's picture from the server off the main thread, else the default drawable, and
     * hands it, scaled to size, to the setter on the main thread unless tasks was cancelled.
     */
    public void setImageViewBitmap(final BradalinApp app, TaskManager tasks, final ProfilePictureSetter setter,
                                   final String userId, final int size, final int defaultRes) {
        tasks.execute(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Bitmap bitmap = null;
                byte[] picture = app.api().getProfilePicture(userId);
                if (picture != null)
                    bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(app.getResources(), defaultRes);
                return Bitmap.createScaledBitmap(bitmap, size, size, true);
            }
        }, new TaskManager.Callback<Bitmap>() {
            @Override
            public void done(Bitmap bitmap) {
                if (bitmap != null)
                    setter.set(bitmap);
            }
        });
    }
}
