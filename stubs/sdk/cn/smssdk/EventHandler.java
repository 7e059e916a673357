// Stand-in for the SMS verification SDK (its service can't be had here): receives SMSSDK's events.
package cn.smssdk;

public class EventHandler {

    /**
     * Called on the main thread after a request: event is SMSSDK.EVENT_*, result is
     * SMSSDK.RESULT_COMPLETE or RESULT_ERROR; on an error data is a Throwable whose message is a
     * JSON object with a "description".
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
