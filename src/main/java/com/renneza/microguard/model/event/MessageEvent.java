package com.renneza.microguard.model.event;

/**
 * EventBus payload. BackgroundService reacts to "event_toggle_protection" and
 * "event_update_timeout".
 */
public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
