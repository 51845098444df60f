package server;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.librcl.ReliableConnectionLayer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in plumbing: the servers' side of one connection. It speaks the protocol with the
 * project's RclMiddleMan, whose connect() here accepts the next client on the server socket
 * instead of dialling out; onClosed runs when that connection ends.
 */
public class Accepting extends RclMiddleMan {
    private final ServerSocket server;
    private final Runnable onClosed;

    public Accepting(RequestCallback callback, ConnectionConfiguration config, ServerSocket server,
                     Runnable onClosed) {
        super(callback, config);
        this.server = server;
        this.onClosed = onClosed;
    }

    @Override
    protected Socket openSocket() throws IOException {
        return server.accept();
    }

    /** Not synchronized: onClosed runs after the middleman's lock is let go. */
    @Override
    public void connectionClosed(ReliableConnectionLayer rcl, IOException cause) {
        super.connectionClosed(rcl, cause);
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
