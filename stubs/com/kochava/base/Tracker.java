// Stand-in for the unserved analytics library com.kochava.base (Kochava Tracker), written from the
// app's calls. Events sent are kept in memory.
package com.kochava.base;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    public static final int EVENT_TYPE_PURCHASE = 6;

    static final List<Event> sentEvents = new ArrayList<>();

    /**
     * Only appends the event to the in-memory list; unlike the Kochava library, nothing is queued
     * or uploaded to its servers.
     */
    public static void sendEvent(Event event) {
        synchronized (sentEvents) {
            sentEvents.add(event);
        }
    }

    public static class Event {
        final int type;
        String name;
        String orderId;
        String receiptData;
        String receiptSignature;

        public Event(int type) {
            this.type = type;
        }

        public Event setName(String name) {
            this.name = name;
            return this;
        }

        public Event setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Event setGooglePlayReceipt(String data, String signature) {
            this.receiptData = data;
            this.receiptSignature = signature;
            return this;
        }
    }
}
