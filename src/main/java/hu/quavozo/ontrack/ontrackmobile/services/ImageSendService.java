/*
 * Uploads the images held in ImageCache in the background. startImageSendServiceIfNotRunning
 * starts the service only when images are waiting, sending is allowed and Common's running flag is
 * clear. onStartCommand sets that flag and launches a SendingThread, and onDestroy clears it
 * again. The thread first waits for SPUtils' pending messages to drain. It then sends every cached
 * image, sleeps, rechecks the cache, and calls a listener after each round, so the service stops
 * itself once the cache is empty.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.database.ImageCache;
import hu.quavozo.ontrack.ontrackmobile.models.Image;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.IWaitingForThread;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.List;

public class ImageSendService extends Service {

    private static final String THREAD_NAME = "MINIMO-IMAGE-UPLOADER";
    private static final String TAG = "IMAGE_SEND";

    /**
     * Nothing is started when the cache is empty, when Utils forbids sending, or when the flag
     * shows a service already running.
     */
    public static void startImageSendServiceIfNotRunning(final Context context){
        if(ImageCache.imageCountInCache() > 0 && Utils.allowToSendImage() && !Common.isImageSendServiceRunning) {
            try {
                context.startService(new Intent(context, ImageSendService.class));
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed start gets one retry a second later, and a failure there is only
                // printed. This Handler binds to the calling thread's looper.
                new Handler().postDelayed(() -> {
                    try {
                        context.startService(new Intent(context, ImageSendService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command while the flag is set creates no second sending thread.
        if(!Common.isImageSendServiceRunning) {
            Log.i("IMG_SEND_SRV", "Starting...");
            Common.isImageSendServiceRunning = true;
            Common.cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Runs on the sending thread after each round and once at the end. stopSelf is issued
            // only when the cache is empty, so a round that leaves images behind keeps the service
            // alive.
            IWaitingForThread listener = result -> {
                if (ImageCache.imageCountInCache() == 0) {
                    ImageSendService.this.stopSelf();
                }
            };

            SendingThread sendingThread = new SendingThread(THREAD_NAME, listener);
            sendingThread.start();
        }

        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own; a later start comes through startImageSendServiceIfNotRunning.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets the next start call launch a fresh service and thread.
        Common.isImageSendServiceRunning = false;
        Log.i("IMG_SEND_SRV", "Destroyed.");
    }

    private static class SendingThread extends Thread {

        private final IWaitingForThread listener;

        public SendingThread(String name, IWaitingForThread listener) {
            super(name);

            this.listener = listener;
        }

        @Override
        public void run() {

            // Image upload waits until SPUtils reports no pending messages, polling once a second.
            while (SPUtils.hasMessages()) {
                Utils.sleep(1000);
            }

            int count = ImageCache.imageCountInCache();

            // In each round, if sending is allowed, every cached image is sent with a one-second
            // pause after each send; then 30 s pass before the count is reread. For example, 3
            // images take about 3 s of sending plus 30 s of waiting before the next check.
            while (count > 0) {

                Log.i(TAG, count + " images are waiting to be uploaded.");

                if (Utils.allowToSendImage()) {
                    List<Image> images = ImageCache.getImages();
                    for (Image image : images) {
                        Log.i(TAG, "Sending " + image.getType() + " image...");
                        // A null latitude, longitude or GPS date is sent as 0. Nothing in this
                        // loop removes an image; the loop ends only when the count reread from
                        // ImageCache reaches zero.
                        CommunicationServiceManager.getInstance().sendImage(
                                image.getTimestamp(),
                                image.getDepotId(),
                                image.getId(),
                                image.getShipmentId(),
                                image.getShipmentTaskId(),
                                image.getType(),
                                image.getBinaryData1(),
                                image.getBinaryData2(),
                                image.getBinaryData3(),
                                image.getFilename1(),
                                image.getFilename2(),
                                image.getFilename3(),
                                image.getStatusCode(),
                                image.getSubCode(),
                                image.getIdentityDocumentId(),
                                image.getLat() == null ? 0 : image.getLat(),
                                image.getLon() == null ? 0 : image.getLon(),
                                image.getGpsDate() == null ? 0 : image.getGpsDate());
                        Utils.sleep(1000);
                    }
                }
                Utils.sleep(30000);//Sleep 30 sec.
                count = ImageCache.imageCountInCache();
                listener.onResult(null);
            }

            // The final call also covers a cache that was already empty before the loop, so the
            // service still gets its chance to stop.
            listener.onResult(null);

        }
    }


}
