/*
 * Stand-in for the OpenTok Android SDK's Session (the SDK's build cannot load here): an
 * in-process video service. Sessions built with the same session id meet in one room when they
 * connect; each is told of the others' connections and streams, and the frames a publisher's
 * capturer provides go to the renderers of the subscribers of its stream. Listener calls arrive
 * on the main thread; frames arrive on the thread that provides them. The API key and the token
 * are not checked.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    /** Connected sessions by session id; every change to the rooms is made under this lock. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    /** Non-null while connected. */
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /** Only matters for a service behind a firewall; there is none in process. */
        public Builder setIpWhitelist(boolean ipWhitelist) {
            return this;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Joins the room of this session id: onConnected, then the connections and streams of those
     * already there. They are told of the new connection. Does nothing while connected.
     */
    public void connect(String token) {
        synchronized (ROOMS) {
            if (connection != null) {
                return;
            }
            connection = new Connection();
            List<Session> room = ROOMS.get(sessionId);
            if (room == null) {
                room = new ArrayList<>();
                ROOMS.put(sessionId, room);
            }
            post(() -> {
                if (sessionListener != null) sessionListener.onConnected(this);
            });
            for (Session other : room) {
                connectionCreated(other.connection);
                other.connectionCreated(connection);
                for (PublisherKit publisher : other.publishers) {
                    streamReceived(publisher.getStream());
                }
            }
            room.add(this);
        }
    }

    /**
     * Sends the publisher's stream to the others in the room and starts its capturer.
     */
    public void publish(PublisherKit publisher) {
        synchronized (ROOMS) {
            if (connection == null) {
                post(() -> publisher.reportError(new OpentokError(OpentokError.ErrorDomain.PublisherErrorDomain,
                        OpentokError.ErrorCode.SessionDisconnected, "session is not connected")));
                return;
            }
            if (publishers.contains(publisher)) {
                return;
            }
            Stream stream = new Stream(connection, publisher.getName());
            publishers.add(publisher);
            publisher.attach(this, stream);
            post(() -> publisher.streamCreated(stream));
            for (Session other : ROOMS.get(sessionId)) {
                if (other != this) {
                    other.streamReceived(stream);
                }
            }
        }
        publisher.startCapturer();
    }

    /**
     * Stops the publisher's capturer and drops its stream from the room; its subscribers get no
     * more frames.
     */
    public void unpublish(PublisherKit publisher) {
        Stream stream;
        synchronized (ROOMS) {
            if (!publishers.remove(publisher)) {
                return;
            }
            stream = publisher.getStream();
            publisher.detach();
            stream.subscribers.clear();
            post(() -> publisher.streamDestroyed(stream));
            List<Session> room = ROOMS.get(sessionId);
            for (Session other : room) {
                if (other != this) {
                    other.post(() -> {
                        if (other.sessionListener != null) other.sessionListener.onStreamDropped(other, stream);
                    });
                }
            }
        }
        publisher.stopCapturer();
    }

    /**
     * Starts handing the frames of the subscriber's stream to its renderer.
     */
    public void subscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            Stream stream = subscriber.getStream();
            OpentokError.ErrorCode failure = null;
            if (connection == null) {
                failure = OpentokError.ErrorCode.SessionDisconnected;
            } else if (!isPublished(stream)) {
                failure = OpentokError.ErrorCode.StreamNotFound;
            }
            if (failure != null) {
                OpentokError error = new OpentokError(OpentokError.ErrorDomain.SubscriberErrorDomain,
                        failure, "cannot subscribe to stream " + stream.getStreamId());
                post(() -> subscriber.reportError(error));
                return;
            }
            if (!stream.subscribers.contains(subscriber)) {
                subscriber.attach(this);
                subscribers.add(subscriber);
                stream.subscribers.add(subscriber);
                post(subscriber::connected);
            }
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            if (subscribers.remove(subscriber)) {
                subscriber.getStream().subscribers.remove(subscriber);
                post(subscriber::disconnected);
            }
        }
    }

    /**
     * Unpublishes, unsubscribes and leaves the room; the others are told the connection is gone.
     */
    public void disconnect() {
        synchronized (ROOMS) {
            if (connection == null) {
                return;
            }
            for (PublisherKit publisher : new ArrayList<>(publishers)) {
                unpublish(publisher);
            }
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
                unsubscribe(subscriber);
            }
            List<Session> room = ROOMS.get(sessionId);
            room.remove(this);
            if (room.isEmpty()) {
                ROOMS.remove(sessionId);
            }
            Connection gone = connection;
            connection = null;
            for (Session other : room) {
                other.post(() -> {
                    if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, gone);
                });
            }
            post(() -> {
                if (sessionListener != null) sessionListener.onDisconnected(this);
            });
        }
    }

    String getConnectionId() {
        Connection current = connection;
        return current == null ? null : current.getConnectionId();
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void connectionCreated(Connection created) {
        post(() -> {
            if (connectionListener != null) connectionListener.onConnectionCreated(this, created);
        });
    }

    private void streamReceived(Stream stream) {
        post(() -> {
            if (sessionListener != null) sessionListener.onStreamReceived(this, stream);
        });
    }

    private boolean isPublished(Stream stream) {
        for (Session session : ROOMS.get(sessionId)) {
            for (PublisherKit publisher : session.publishers) {
                if (publisher.getStream() == stream) {
                    return true;
                }
            }
        }
        return false;
    }
}
