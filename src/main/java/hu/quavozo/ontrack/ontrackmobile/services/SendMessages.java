/*
 * Sends the messages stored by SPUtils one at a time over CommunicationService, in the order
 * getTimeSortedMessages returns them, emitting each as a "clientEvent" and waiting for the
 * server's acknowledgement. The acknowledgement callback deletes the message from storage and from
 * inAir. If no acknowledgement arrives within a minute, the message stays stored and is sent again
 * on a later pass. Storage is reread after every attempt.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import android.util.Log;

import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * This thread actually not a listener thread,
 * it runs as long as there are messages for sending.
 *
 */

public class SendMessages implements Runnable {

    private static final String TAG = "MINIMO_SEND_MSG";
    /**
     * How long a sent message may wait for acknowledgement before it is released for re-sending:
     * 60 000 ms.
     */
    private static final long RE_SEND_TIMEOUT_MS = 60 * 1000;

    /**
     * Shared between this loop and the acknowledgement callback, hence the synchronized list.
     */
    private final List<String> inAir = Collections.synchronizedList(new ArrayList<>());
    private final CommunicationService communicationService;

    public SendMessages(CommunicationService communicationService) {
        this.communicationService = communicationService;
    }

    @Override
    public void run() {
        List<Map.Entry<String, JSONObject>> list = SPUtils.getTimeSortedMessages();
        // Exits only when storage and inAir are both empty or the thread is interrupted; while
        // disconnected, it polls once a second.
        while (!list.isEmpty() || !inAir.isEmpty()) {
            if (communicationService.isConnected()) {

                try {
                    // If storage is empty while an id is still in the air, get(0) throws and the
                    // catch below clears inAir, which lets the loop end.
                    Map.Entry<String, JSONObject> firstValue = list.get(0);
                    String messageId = firstValue.getKey();
                    JSONObject object = firstValue.getValue();
                    long sendTime = System.currentTimeMillis();
                    inAir.add(messageId);
                    communicationService.emit("clientEvent", (Object... objects) -> {
                        try {
                            Log.i(TAG, "Data received by server: " + object.opt("type") + ", " + object);
                            SPUtils.removeFromSP(messageId);
                            inAir.remove(messageId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, object);
                    // Polls every 500 ms. For example, a message sent at time t that is still
                    // unacknowledged after t + 60 000 ms is dropped from inAir, and the wait
                    // breaks; the stored copy is then sent again.
                    while (inAir.contains(messageId)) {
                        try {
                            Thread.sleep(500);
                            if (!inAir.contains(messageId)) {
                                break;
                            }
                            if (System.currentTimeMillis() > sendTime + RE_SEND_TIMEOUT_MS) {
                                Log.i(TAG, "Re-sending message: " + object.opt("type"));
                                inAir.remove(messageId);
                                break;
                            }
                            Log.i(TAG, "Message already sent, waiting for response or time out: " + object.opt("type"));
                        } catch (InterruptedException e) {
                            // Interruption ends the whole run, and any unacknowledged messages
                            // stay in storage.
                            return;
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only the current message is ever in the air; it stays stored for the next pass.
                    inAir.clear();
                }

            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Rereading after each attempt drops acknowledged messages and picks up newly stored
            // ones.
            list = SPUtils.getTimeSortedMessages();
        }
    }
}
