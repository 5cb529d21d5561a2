/*
 * Queues two signature images for a logged-in driver, one for a task the server knows and one for
 * an unknown task. The server is set to fail the first upload. After the send service starts, the
 * refused image leaves the cache and a message is raised. The failed image is sent again until the
 * cache is empty and the server holds exactly one image.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity2;
import hu.quavozo.ontrack.ontrackmobile.database.ImageCache;
import hu.quavozo.ontrack.ontrackmobile.models.Image;
import hu.quavozo.ontrack.ontrackmobile.services.ImageSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: queued images are uploaded, a failed upload is sent again, a refused one is dropped with a message. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    /**
     * Builds a signature image for the same shipment id and the given task, stamped with the
     * current time; no GPS fields are set.
     */
    private static Image image(String taskId) {
        Image image = new Image("f00000000000000000000001", taskId);
        image.setType("signature");
        image.setFilename1("signature.jpg");
        image.setBinaryData1("/9j/4AAQSkZJRgABAQ==");
        image.setTimestamp(System.currentTimeMillis());
        return image;
    }

    @Test
    public void failedUploadIsResentAndRefusedOneDropped() throws Exception {
        AppHost.loggedInDriver();
        AppHost.faults("{\"failUploads\":1}");
        ImageCache.addImage(image("f10000000000000000000001"));
        ImageCache.addImage(image("ffffffffffffffffffffffff")); // a task the server does not know
        // Index 0 is the first image added; no position was set, so its GPS date stays null.
        assertNull(ImageCache.getImages().get(0).getGpsDate()); // taken without a position
        ImageSendService.startImageSendServiceIfNotRunning(AppHost.app());

        // The unknown-task image is refused and removed first, leaving only the image whose upload
        // failed.
        assertTrue(AppHost.waitFor(() -> ImageCache.imageCountInCache() == 1, 20000)); // refused one dropped
        assertTrue(NotificationActivity2.hasMessages());
        // The longer limit leaves room for the second attempt before the cache empties.
        assertTrue(AppHost.waitFor(() -> ImageCache.imageCountInCache() == 0, 60000)); // failed one sent again
        // Only the retried image reached the server; the refused one never counts.
        assertEquals(1, AppHost.serverState().getJSONArray("images").length());
    }
}
