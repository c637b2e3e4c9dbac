package cz.cysalix.zahradavobraze;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: runs the app under Robolectric with the stand-in servers and shows its home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.awaitLaunchReports();
        System.out.println("Obrazovka: " + Screens.texts(activity.getWindow().getDecorView()));
        System.out.println("Spuštění, která stand-in započítal: " + GardenServerStub.LAUNCHES.get());
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            System.out.println("Naplánovaná úloha " + job.getId() + ": " + job.getService().getClassName());
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            View root = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Obrazovka uložena do target/screen.png");
    }
}
