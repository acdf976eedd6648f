package co.pridania.thebudapp.manager;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The real App, with Robolectric's media player told that every sound the app registers is a
 * playable one-second clip (the host plays no sound files).
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        super.onCreate();
    }
}
