package com.solvivia.damchannel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solvivia.damchannel.scene.TutorialActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/*
 * The app's start here, not a test: Robolectric stands in for the Android device and ApiServer (stubs/src) for the
 * backend. It launches the launcher activity (MainActivity) as Android would, then each activity that the app goes
 * on to start, prints each screen's class and saves a PNG of it (and of each further tutorial page) under
 * target/screens/.
 * Run: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppTestSupport.app(), MainActivity.class.getName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int step = 1; intent != null && step <= 20; step++) {
            Activity screen = AppTestSupport.launch(intent);
            String name = String.format("%02d-%s", step, screen.getClass().getSimpleName());
            save(screen, new File(dir, name + ".png"));
            // the tutorial's further pages, as a swipe shows them
            if (screen instanceof TutorialActivity) {
                ViewPager pager = screen.findViewById(R.id.view_pager);
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    pager.setCurrentItem(page, false);
                    ((TutorialActivity) screen).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
                    shadowOf(Looper.getMainLooper()).idle();
                    save(screen, new File(dir, name + "-" + (page + 1) + ".png"));
                }
            }
            intent = AppTestSupport.nextStartedActivity();
        }
    }

    private static void save(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getClass().getName() + " -> " + png);
    }
}
