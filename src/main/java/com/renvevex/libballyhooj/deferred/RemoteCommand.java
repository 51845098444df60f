/*
 * Sends a request in a background command whose Deferred resolves with the response, or rejects on
 * error or timeout.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class RemoteCommand extends Command<Response<?>> {
    public RemoteCommand(ExecutorService executor) { super(executor); }

    public Deferred build(RclMiddleMan middleMan, Request request, Integer timeoutSecs) {
        return runInBackground(() -> {
            // Waits up to timeoutSecs for the reply; a Throwable reply is rethrown, and a null
            // result is reported as a timeout.
            Object response = middleMan.sendRequest(request, timeoutSecs).poll(timeoutSecs.intValue(), TimeUnit.SECONDS);
            if (response instanceof Throwable) throw (Exception)response;
            else if (response == null) throw new Exception("Timed out of sent request");
            return (Response)response;
        });
    }
}
