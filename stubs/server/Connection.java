package server;

import com.renvevex.libballyhooj.Signal;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.SignalException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Stand-in plumbing: one client connection of a stand-in server. A client's call "some_name" is
 * answered by the method remoteSomeName(Request, args..) that the subclass declares (found by
 * Signal, as the clients find theirs), run on the connection's thread while holding the World's
 * lock. A nil argument arrives as "". A handler that returns the queue of a call it passed on
 * answers with that call's answer, waited for after the lock is let go.
 */
abstract class Connection implements RclMiddleMan.RequestCallback {
    private static final int RELAY_TIMEOUT_SECONDS = 30;

    final World world;
    private RclMiddleMan rcl;
    private boolean connected;

    Connection(World world) {
        this.world = world;
    }

    /** Waits for the next client on the server socket and takes its connection. */
    void accept(ServerSocket server, ConnectionConfiguration config) throws IOException {
        rcl = new Accepting(this, config, server, () -> {
            synchronized (world) {
                closed();
            }
        });
        rcl.connect();
    }

    /** Runs under the World's lock when the connection has ended. */
    abstract void closed();

    /** Under the World's lock, which a request's handler holds while it pushes to this connection. */
    void stop() {
        synchronized (world) {
            rcl.closeRcl();
        }
    }

    /** Calls the client's remote method; the answer (or failure) arrives on the queue. */
    BlockingQueue<Object> call(Request request) {
        return rcl.sendRequest(request, RELAY_TIMEOUT_SECONDS);
    }

    void push(String method, Object... params) {
        call(new Request(method, params));
    }

    @Override
    public void processRequest(Request request, BlockingQueue<Object> queue) {
        Object[] params = request.getParams();
        Object[] args = new Object[params.length + 1];
        args[0] = request;
        for (int i = 0; i < params.length; i++) {
            args[i + 1] = params[i] == null ? "" : params[i];
        }
        Object answer;
        try {
            Signal signal = new Signal(this, remoteName(request.getMethod()), args);
            synchronized (world) {
                answer = signal.invoke();
            }
            if (answer instanceof BlockingQueue) {
                answer = relayed((BlockingQueue<?>) answer);
            }
        } catch (SignalException e) {
            answer = new BallyhooException(400, "No such method: " + request.getMethod());
        } catch (Exception e) {
            answer = e;
        }
        if (!(answer instanceof BallyhooException) && answer instanceof Exception) {
            Timber.w((Exception) answer, "%s failed", request.getMethod());
        }
        queue.add(answer);
    }

    private static Object relayed(BlockingQueue<?> queue) throws InterruptedException {
        Object answer = queue.poll(RELAY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (answer instanceof Response) {
            Object value = ((Response<?>) answer).getResponse();
            return value == null ? false : value;
        }
        return answer == null ? new BallyhooException(500, "No answer from the other side") : answer;
    }

    private static String remoteName(String method) {
        StringBuilder name = new StringBuilder("remote");
        for (String piece : method.split("_")) {
            if (!piece.isEmpty()) {
                name.append(Character.toUpperCase(piece.charAt(0))).append(piece.substring(1).toLowerCase());
            }
        }
        return name.toString();
    }

    @Override
    public boolean canConnect() {
        // One accepted socket per connection: once it ends, nothing may accept another for it.
        return !connected;
    }

    @Override
    public void onConnectedToServer() {
        connected = true;
    }

    @Override
    public void onConnectingToServer() {
    }

    @Override
    public void onProtocolError(String error) {
        Timber.w("Protocol error from a client: %s", error);
    }
}
