/*
 * Runs the start, photo and notice paths of the app end to end, with native graphics, against
 * GardenServerStub. That server counts launch reports and serves notice JSON from whatever file
 * its notice field names. Screens handles launching and the screen. The notice tests swap the
 * served file, then call NoticeStore.fetch or NoticeJobService directly. The launch count and the
 * notice file are static and shared by every test in the JVM. So counts are compared with a value
 * read at the start of the test, and each notice test sets the file it needs before fetching.
 */
package cz.cysalix.zahradavobraze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowJobService;

/** J1 start, J2 photograph the bed, J8 garden notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launchCountsScheduleAndAsksForNotifications() throws Exception {
        // Waits for reports left running by earlier tests, so the before count cannot change under
        // this test.
        Screens.awaitLaunchReports();
        int before = GardenServerStub.LAUNCHES.get();
        MainActivity activity = Screens.launch();
        Screens.awaitLaunchReports();
        assertEquals(before + 1, GardenServerStub.LAUNCHES.get());
        // getPendingJob gives null when no job has id 70814, and the next line would then throw.
        JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(70814);
        assertEquals(NoticeJobService.class.getName(), job.getService().getClassName());
        // The permission requested last must be POST_NOTIFICATIONS alone.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("Vyfoťte záhon."));
        // recreate rebuilds the activity as a configuration change does. The count must stay at
        // before + 1, so a rebuilt activity must not report another launch.
        activity.recreate();
        Screens.awaitLaunchReports();
        assertEquals(before + 1, GardenServerStub.LAUNCHES.get());
    }

    @Test
    public void cameraWritesThroughProviderAndPhotoIsStored() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.click(activity, "Vyfotit");
        // A cancelled camera result must leave no photo stored and keep the start prompt on
        // screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("photo", null));
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("Vyfoťte záhon."));

        Screens.click(activity, "Vyfotit");
        // The recorded start for the first click was consumed above, so this one is the second
        // click's camera intent.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output name has the same capture-<digits>.jpg form that givenPhoto stores.
        assertTrue(output.getLastPathSegment().matches("capture-[0-9]+\\.jpg"));
        // Writes a 64 by 48 JPEG through the provider, as a camera app would, before the OK result
        // is delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(output.getLastPathSegment(), activity.getPreferences(Context.MODE_PRIVATE).getString("photo", null));
        BedOutlineView outline = Screens.find(activity.getWindow().getDecorView(), BedOutlineView.class);
        // Width 64 shows that the outline view loaded the file written through the uri.
        assertEquals(64, outline.photo.getWidth());
        // The file is opened with mode r, so the write is expected to throw IOException.
        try (OutputStream write = new ParcelFileDescriptor.AutoCloseOutputStream(
                activity.getContentResolver().openFileDescriptor(output, "r"))) {
            write.write(0);
            throw new AssertionError("a read grant wrote the photo");
        } catch (IOException expected) {
            // the descriptor opens in the mode asked for
        }
        // capture-2.jpg has the allowed form but no file. Reading it must fail and must not create
        // the file.
        Uri missing = CaptureProvider.uri("capture-2.jpg");
        try {
            activity.getContentResolver().openInputStream(missing).close();
            throw new AssertionError("reading opened a missing photo");
        } catch (FileNotFoundException expected) {
            assertFalse(new File(activity.getFilesDir(), "capture-2.jpg").exists());
        }

        try {
            // A name outside the capture pattern is refused, even for writing.
            activity.getContentResolver().openOutputStream(CaptureProvider.uri("notes.txt")).close();
            throw new AssertionError("the provider opened notes.txt");
        } catch (FileNotFoundException expected) {
            // only capture-<digits>.jpg is served
        }
    }

    @Test
    public void noticeJobPostsANoticeOnce() throws Exception {
        GardenServerStub.start();
        Context context = RuntimeEnvironment.getApplication();
        // Grants the permission, so posting the notice is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        GardenServerStub.notice = Path.of("stubs", "notice.json");
        runJob();
        Notification posted = shadowOf(notifications).getNotification(711);
        assertEquals("Nastal čas sít ředkvičky a hrách.", shadowOf(posted).getContentText().toString());
        assertEquals(Uri.parse("https://notices.garden.example/jaro"), shadowOf(posted.contentIntent).getSavedIntent().getData());
        // After the notice is cleared, a second run must not post the same notice again.
        notifications.cancelAll();
        runJob();
        assertNull(shadowOf(notifications).getNotification(711));

        // This notice differs from the first in id, text and an http rather than https url, and it
        // is expected not to be posted.
        serve("{\"id\": \"zima\", \"text\": \"Zakryjte záhony.\", \"url\": \"http://notices.garden.example/\", \"expires\": 4102444800}");
        runJob();
        assertNull(shadowOf(notifications).getNotification(711));
    }

    @Test
    public void noticeChecks() throws Exception {
        GardenServerStub.start();
        // The large expiry passes. Changing it to 1000 below is rejected.
        String valid = "{\"id\": \"a-1\", \"text\": \"Text\", \"url\": \"https://x.example/\", \"expires\": 4102444800}";
        assertNotNull(fetched(valid));
        // An empty url is still accepted.
        assertNotNull(fetched(valid.replace("https://x.example/", "")));
        // Each rejected case makes one change to the valid notice: a space in the id, a blank
        // text, a 301-character text, an expiry of 1000, a url with user info, or a url with no
        // host.
        assertNull(fetched(valid.replace("a-1", "a 1")));
        assertNull(fetched(valid.replace("\"Text\"", "\"  \"")));
        assertNull(fetched(valid.replace("Text", "x".repeat(301))));
        assertNull(fetched(valid.replace("4102444800", "1000")));
        assertNull(fetched(valid.replace("https://x.example/", "https://user@x.example/")));
        assertNull(fetched(valid.replace("https://x.example/", "https:///path")));
        try {
            // Unlike the rejections above, which return null, an oversized body must throw.
            fetched(valid.replace("Text", "x".repeat(5000)));
            throw new AssertionError("an oversized notice was read");
        } catch (Exception expected) {
            // more than 4096 bytes aborts the fetch
        }
    }

    private static NoticeStore.Notice fetched(String json) throws Exception {
        serve(json);
        // Every fetch goes through the HTTPS server, so the file set by serve is used on this
        // request.
        return NoticeStore.fetch();
    }

    private static void serve(String json) throws Exception {
        Path file = Files.createTempFile("notice", ".json");
        Files.writeString(file, json);
        // notice is volatile, so the server's handler thread reads the new path.
        GardenServerStub.notice = file;
    }

    /** Runs the job as the scheduler does and waits until it calls jobFinished. */
    private static void runJob() throws Exception {
        NoticeJobService service = Robolectric.setupService(NoticeJobService.class);
        // onStartJob must return true, which tells the scheduler that work goes on after return.
        // The loop then polls every 50 ms for up to about 5 seconds.
        assertTrue(service.onStartJob(null));
        ShadowJobService shadow = shadowOf(service);
        for (int i = 0; i < 100 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadow.getIsJobFinished());
    }
}
